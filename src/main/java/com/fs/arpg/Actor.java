package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/** Abstract base of everything that stands, walks and animates on the map: the hero (Player) and the monsters, NPCs and skill sprites (Monster). */
public abstract class Actor {
	public String name;
	/** Position of the feet on the map, in pixels. */
	public int x;
	public int y;
	/** Where the current step would take the actor; collision checks may shorten it. */
	public int nextX;
	public int nextY;
	/** 0 up, 1 down, 2 left, 3 right. */
	public int direction;
	/**
	 * What the actor is doing: 0 hero attack, 1 walk, 2 stand, 3 monster attack, 4 hurt, 5 stunned,
	 * 6 hero slide, 7 dying, 9 hero jump. applyState() shows the animation of the state.
	 */
	public int state;
	/** Pixels the actor moves this tick along its direction; 0 while it stands. */
	int step;
	/** Pixels per tick while walking (state 1) or jumping (state 9). */
	int moveSpeed = 4;
	public int hp;
	public int maxHp;
	public int attack;
	/** Takes part in the game (inactive actors are skipped by combat, talk and input). */
	public boolean active = true;
	/** In the scene: added to a display layer and counted by collision and focus. */
	public boolean visible;
	/** Not drawn (a follower under the hero, the hero during a cutscene). */
	public boolean hidden;
	/** Neither thinks nor moves: a scene animation plays, or a script holds the actor. */
	boolean frozen;
	/** Left the scene for good; no longer drawn. */
	boolean removed;
	boolean entering;
	boolean leaving;

	/** The action table of the current state (sequence per direction and variant). */
	AnimationSet animation;
	/** The sprite the sequences come from. */
	AnimationResource sprite;
	/** Column of the action table: a monster's facing (0 left of the player, 1 right), the hero's combo step. */
	int facing;
	int sequence;
	/** Entry of the sequence shown this tick. */
	byte frame;
	/** Entries in the current sequence. */
	int frameCount;
	/** The sprite images are loaded for the current animation; clearing it makes applyState load them again. */
	boolean cached;
	final Rect bounds = new Rect();

	/**
	 * A script animation (SI op 20) replaces the sprite and sequence for a while; the originals
	 * wait here until SI op 39 puts them back.
	 */
	AnimationResource savedSprite;
	int savedSequence;
	/** The script animation starts again at its end. */
	boolean looping;
	/** The script animation was cut short; its script is told at once. */
	boolean interrupted;
	/** The actor leaves the scene when its script animation ends. */
	boolean removeOnEvent;
	/** The end of the script animation counts for the script's wait. */
	boolean countHit;
	/** Script waiting for the script animation to end. */
	ScriptInterpreter owner;

	/** Scripted path (SI op 7), points packed x << 16 | y in pixels; null when none. */
	int[] path;
	int pathIndex;
	ScriptInterpreter pathOwner;
	/** Scripted walk (SI moveActors): tile points, the direction to face and whether to act at each. */
	int[] waypointX;
	int[] waypointY;
	int[] waypointFacing;
	boolean[] waypointActions;
	int waypointIndex;
	boolean walking;

	/** What the actor rides or carries along; checks use its position. */
	Actor follower;

	/** One game tick: input or AI, then movement. */
	public abstract void update();

	/** Draws the actor and whatever belongs to it, relative to the camera. */
	public abstract void render(Graphics g, int cameraX, int cameraY);

	/** Points animation at the action table of the current state. */
	abstract void selectAnimation();

	/** Called when the sequence of an ordinary animation has played to its end. */
	abstract void onAnimationEnd();

	/** The actor was hit by a hostile monster's attack area. */
	public void onHitByEnemy(Monster monster) {
	}

	/** The actor was hit by a projectile. */
	public void onHitByMover(Projectile projectile) {
	}

	/** Frees the sprites and scripts of an actor that leaves the game. */
	public void destroy() {
	}

	/** True while the actor's attack area hurts others. */
	public boolean isAttacking() {
		return state == 0;
	}

	/**
	 * Shows the animation of the current state from its start, and sets the walking step.
	 */
	public void applyState() {
		selectAnimation();
		resetAnimation(true);
		step = state == 1 || state == 9 ? moveSpeed : 0;
	}

	/**
	 * Shows the current animation in the current direction, keeping the entry reached.
	 */
	public void applyDirection() {
		if (animation == null) {
			return;
		}
		sequence = animation.sequenceFor(direction, facing);
		frameCount = sprite == null ? 0 : sprite.frameCount(sequence);
		if (frame >= frameCount) {
			frame = 0;
		}
	}

	public final void setDirection(int direction) {
		this.direction = direction;
		applyDirection();
	}

	/**
	 * Picks the sequence of the animation for direction and variant and starts it; reload (or a
	 * cleared cached) binds the animation's sprite first.
	 */
	void resetAnimation(boolean reload) {
		if (animation == null) {
			return;
		}
		if (reload || !cached || sprite == null) {
			AnimationManager.getInstance().load(animation.id, this);
			cached = true;
		}
		sequence = animation.sequenceFor(direction, facing);
		resetAnimation();
	}

	/** Starts the current sequence again from its first entry. */
	final void resetAnimation() {
		frame = 0;
		applyFrame();
	}

	/** Plays the current sequence from its start and lets the actor move again. */
	final void start() {
		frozen = false;
		resetAnimation();
	}

	/** Takes the length of the current sequence from the sprite (after sprite or sequence changed). */
	final void applyFrame() {
		frameCount = sprite == null ? 0 : sprite.frameCount(sequence);
		if (frame >= frameCount || frame < 0) {
			frame = 0;
		}
	}

	/**
	 * Advances one entry. At the end of the sequence a script animation holds, loops or reports to
	 * its script; an ordinary one calls onAnimationEnd.
	 */
	final void nextFrame() {
		if (sprite == null) {
			return;
		}
		if (frameCount == 0) {
			applyFrame();
		}
		if (frame + 1 < frameCount && !interrupted) {
			frame++;
			return;
		}
		if (savedSprite != null || owner != null) {
			// a script animation
			ScriptInterpreter script = owner;
			interrupted = false;
			if (looping) {
				frame = 0;
			} else if (frameCount > 0) {
				frame = (byte) (frameCount - 1);
			}
			if (script != null) {
				owner = null;
				script.onEvent(0, 0, this);
			}
			return;
		}
		onAnimationEnd();
	}

	/** One animation tick, called by the display layer. */
	public void updateLayer() {
		nextFrame();
	}

	/** Draws the current entry of the sprite at the actor's position. */
	void draw(Graphics g, int cameraX, int cameraY) {
		if (sprite != null && !hidden) {
			sprite.drawFrame(g, sequence, frame, x - cameraX, y - cameraY, null);
		}
	}

	/** Bounds of the current entry relative to x, y (empty without a sprite). */
	public void getBounds(Rect rect) {
		if (sprite == null) {
			rect.clear();
			return;
		}
		sprite.getFrameBounds(sequence, frame, rect);
	}

	/** The area the current entry hits, relative to x, y. */
	public void renderOverlay(Rect rect) {
		getBounds(rect);
	}

	/** Stops thinking and moving while a scene animation covers the play (Navigator's menu items). */
	public void freeze() {
		frozen = true;
	}

	public void unfreeze() {
		frozen = false;
	}

	public final boolean hasFollower() {
		return follower != null;
	}

	/** Starts or ends walking in through a map entrance; ending it stops on the spot unless keep. */
	final void setEntering(boolean on, boolean keep) {
		entering = on;
		if (!on && !keep) {
			nextX = x;
			nextY = y;
		}
	}

	/** Starts or ends walking out through a map exit; ending it stops on the spot unless keep. */
	final void setLeaving(boolean on, boolean keep) {
		leaving = on;
		if (!on && !keep) {
			nextX = x;
			nextY = y;
		}
	}

	/**
	 * Sets nextX/nextY one step of distance pixels along dir from the current position. While a
	 * scripted path or walk is under way, it steers toward the next point instead.
	 */
	void computeTarget(Actor actor, int dir, int distance) {
		if (actor.hasPendingMove()) {
			actor.steer();
			return;
		}
		actor.nextX = actor.x;
		actor.nextY = actor.y;
		switch (dir) {
		case 0:
			actor.nextY -= distance;
			break;
		case 1:
			actor.nextY += distance;
			break;
		case 2:
			actor.nextX -= distance;
			break;
		case 3:
			actor.nextX += distance;
			break;
		default:
			break;
		}
	}

	/** True while a scripted path or walk has points left. */
	public final boolean hasPendingMove() {
		return path != null || walking && waypointX != null;
	}

	/**
	 * Walks the points in order (pixels) and tells the script when the last one is reached (SI
	 * op 7 counts the finished paths).
	 */
	public final void pathTo(ScriptInterpreter script, int[] xs, int[] ys) {
		int count = xs.length < ys.length ? xs.length : ys.length;
		if (count == 0) {
			if (script != null) {
				script.onEvent(0, 0, this);
			}
			return;
		}
		path = new int[count];
		for (int i = 0; i < count; i++) {
			path[i] = xs[i] << 16 | ys[i] & 0xFFFF;
		}
		pathIndex = 0;
		pathOwner = script;
		state = 1;
		applyState();
	}

	/**
	 * Turns toward the next point of the scripted path or walk and sets nextX/nextY at most
	 * moveSpeed closer; on reaching a point goes on to the following one.
	 */
	private void steer() {
		int tx;
		int ty;
		if (path != null) {
			tx = path[pathIndex] >> 16 & 0xFFFF;
			ty = path[pathIndex] & 0xFFFF;
		} else {
			// walk points are tiles; the actor stands in the middle of the tile
			tx = (waypointX[waypointIndex] << 4) + 8;
			ty = (waypointY[waypointIndex] << 4) + 8;
		}
		if (state == 2) {
			// walk to the point rather than glide
			state = 1;
			applyState();
		}
		int dx = tx - x;
		int dy = ty - y;
		int speed = moveSpeed > 0 ? moveSpeed : 4;
		nextX = x;
		nextY = y;
		if (dx != 0) {
			int dir = dx > 0 ? 3 : 2;
			if (dir != direction) {
				direction = dir;
				applyDirection();
			}
			nextX += Math.abs(dx) <= speed ? dx : dx > 0 ? speed : -speed;
		} else if (dy != 0) {
			int dir = dy > 0 ? 1 : 0;
			if (dir != direction) {
				direction = dir;
				applyDirection();
			}
			nextY += Math.abs(dy) <= speed ? dy : dy > 0 ? speed : -speed;
		}
		if (nextX == tx && nextY == ty) {
			arrive();
		}
	}

	/** The actor reaches the point it steered to (its move to nextX/nextY follows). */
	private void arrive() {
		if (path != null) {
			pathIndex++;
			if (pathIndex < path.length) {
				return;
			}
			path = null;
			ScriptInterpreter script = pathOwner;
			pathOwner = null;
			stopWalking();
			if (script != null) {
				script.onEvent(0, 0, this);
			}
			return;
		}
		int i = waypointIndex;
		if (waypointFacing != null && i < waypointFacing.length && waypointFacing[i] >= 0 && waypointFacing[i] <= 3) {
			direction = waypointFacing[i];
		}
		boolean act = waypointActions != null && i < waypointActions.length && waypointActions[i];
		waypointIndex++;
		if (waypointIndex < waypointX.length && waypointIndex < waypointY.length) {
			if (act) {
				applyDirection();
			}
			return;
		}
		walking = false;
		waypointX = null;
		waypointY = null;
		if (act) {
			state = actionState();
			applyState();
		} else {
			stopWalking();
		}
		// SI moveActors waits for every named actor (onEvent case 107)
		ScriptInterpreter script = Game.navigator != null ? Game.navigator.listener : null;
		if (script != null) {
			script.onEvent(0, 0, this);
		}
	}

	private void stopWalking() {
		if (state == 1) {
			state = 2;
			applyState();
		} else {
			applyDirection();
		}
	}

	/** The state a scripted walk shows at a point marked for an action: the actor's attack. */
	int actionState() {
		return 3;
	}
}
