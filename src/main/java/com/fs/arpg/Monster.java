/*
 * Runs one map role, hostile or friendly: per-tick AI and movement, drawing with quest markers,
 * death rewards, and saving and loading its state. The constructor loads the shared marker strip
 * and intro aura, but a template must be set (directly or through load) before the layer and
 * movement methods, several of which read it without a null check. Each update tick passes a row
 * of gates, then either settles a death (stats, boss cleanup, exp, gold, drops, death script) or
 * computes the talk bubble, runs the behavior and template think, and moves the role by knockback,
 * stun or a normal step. Four script slots are written and read back in slot order.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Monster extends Actor {

	/**
	 * Slot 0: when it holds a script, update checks whether the player stands close enough to
	 * talk.
	 */
	private ScriptInterpreter slot0;

	/**
	 * Slot 1: the script reset and run once the role is found dead; while another listener script
	 * is still running, death handling waits.
	 */
	private ScriptInterpreter slot1;

	private ScriptInterpreter slot2;

	ScriptInterpreter slot3;

	/**
	 * Written and read as a short in save and load; -1 until something sets it.
	 */
	int targetId;

	/**
	 * Time of the first AI think, taken as the start of a boss fight when the kill time in seconds
	 * is computed.
	 */
	private long startTime;

	MonsterTemplate template;

	ScriptInterpreter target;

	/**
	 * Compared and set only through isMode and setMode; starts at 1.
	 */
	private int mode;

	/**
	 * Bit field: bit 0 quest marker, bit 1 hint marker, bit 2 done marker, bit 4 dead, bit 5
	 * persistent, bit 7 rewarded. The clearing masks are 8-bit, so clearing any flag also drops
	 * bits above 7.
	 */
	int flags;

	boolean hostile;

	boolean triggerRunning;

	private int expReward;

	/**
	 * Hp as a whole percent of maxHp, refreshed by updateHpPercent and reset to 100 by applyLevel.
	 */
	int hpPercent;

	/**
	 * Decremented once per render while a boundTarget is drawn.
	 */
	int pauseTimer;

	/**
	 * Starts true; render sets it true again when a boss in state 7 is drawn while it is false.
	 */
	private boolean checkedDeath;

	/**
	 * Stat tiers (LevelData level byte), rows of statStride: hp, attack, defense and exp as base
	 * and per-level pairs, then the bonus level and bonus hp per level (applyLevel). Nothing in
	 * the game loads a table, so these four tiers are built in: weak, normal, strong, boss.
	 */
	public static int[] levelStats = { 60, 12, 8, 2, 2, 1, 10, 3, 10, 5, 100, 20, 12, 3, 4, 1, 20, 5, 10, 8,
			200, 30, 18, 4, 6, 2, 40, 8, 10, 10, 800, 80, 25, 5, 10, 2, 150, 20, 5, 20 };

	/**
	 * Number of rows in levelStats; any statTier outside 0..levelCount-2 uses the last row.
	 */
	public static int levelCount = 4;

	/**
	 * Ints per levelStats row; applyLevel reads offsets 0..9 of the chosen row.
	 */
	public static int statStride = 10;

	/**
	 * Level used for stats, the exp reduction and the drop-table level limits; saved as one
	 * unsigned byte, so 0..255.
	 */
	int level;

	public String label;

	boolean waiting;

	boolean blocked;

	boolean attacking;

	int defense;

	Behavior behavior;

	Behavior nextBehavior;

	/**
	 * Fields below this point up to homePos are not read by the methods in this class.
	 */
	int stepTicks;

	int spawnY;

	int range;

	long lastTick;

	private Effect aura;

	int triggerIndex;

	int stepIndex;

	// spawn position packed as (x << 16) | (y & 0xFFFF)
	int homePos;

	boolean introPlaying;

	/**
	 * While set, render draws this effect at the monster's position instead of the monster's own
	 * overlay bounds, and renderOverlay takes its frame bounds.
	 */
	Effect boundTarget;

	// marker icon strip, four frames side by side
	private Image markerImage;

	/** The player stands right in front, so the talk bubble shows. */
	boolean nearPlayer;

	/** The scripts or the AI keep the monster on its spot. */
	boolean holdPosition;

	/** Another monster whose bounds hold this one's position (see updateOverlap). */
	Actor overlapping;

	/** Pushed back by a hit (hurt, state 4) or stunned (state 5) until that animation ends. */
	boolean knockedBack;

	boolean stunned;

	/** AI flags: roaming, chasing a foe, triggered by a script (a boss starts its fight), engaged in a fight. */
	boolean walking;

	boolean chasing;

	boolean alerted;

	boolean engaged;

	/** Hits and attacks pass through it. */
	boolean untargetable;

	boolean invincible;

	/** Hits do not interrupt it (no hurt or stun animation). */
	boolean superArmor;

	boolean noKnockback;

	/** AI timer, restarted when the monster is hit. */
	int timer;

	/** The last hit on it was critical (the HUD shows a big number). */
	boolean critical;

	/** The status its own hits may put on other monsters, and on the hero (hitEffect, used once). */
	Behavior statusSource;

	StatusEffect hitEffect;

	/** Attack kind 6 adds attackBonus percent to the damage it deals to the hero. */
	int attackType;

	int attackBonus;

	/** Whoever hit it last. */
	Actor attacker;

	/**
	 * Bit 7 of flags, set once a death has been settled in update and cleared again by respawn.
	 */
	private void setRewarded(boolean yes) {
		if (yes) {
			flags |= 0x80;
		} else {
			flags &= 0x7f;
		}
	}

	/**
	 * Bit 5 of flags; the constructor turns it on and save writes it as its own boolean.
	 */
	public final void setPersistent(boolean persistent) {
		if (persistent) {
			flags |= 0x20;
		} else {
			flags &= 0xdf;
		}
	}

	public final boolean isPersistent() {
		return ((flags >> 5) & 1) == 1;
	}

	public final void setDead(boolean dead) {
		if (dead) {
			flags |= 0x10;
		} else {
			flags &= 0xef;
		}
	}

	/**
	 * Bit 4 of flags; the death branch of update and onAnimationEnd both read it.
	 */
	private boolean isDead() {
		return ((flags >> 4) & 1) == 1;
	}

	public final void setQuestMarker(boolean shown) {
		if (shown) {
			flags |= 1;
		} else {
			flags &= 0xfe;
		}
	}

	public final void setHintMarker(boolean shown) {
		if (shown) {
			flags |= 2;
		} else {
			flags &= 0xfd;
		}
	}

	public final void setDoneMarker(boolean shown) {
		if (shown) {
			flags |= 4;
		} else {
			flags &= 0xfb;
		}
	}

	/**
	 * Starts active, with no target id, mode 1, full hpPercent and persistent on. It also loads
	 * the shared marker strip and puts the aura on sequence 0, which render plays as the intro.
	 */
	public Monster() {
		active = true;
		targetId = -1;
		mode = 1;
		hpPercent = 100;
		checkedDeath = true;
		aura = new Effect();

		this.markerImage = ImageCache.getInstance()
				.getImage((short) 0x63);

		AnimationManager mgr =
				AnimationManager.getInstance();

		mgr.load(
				(short) 0x6e, aura
				);
		aura.sequence = 0;
		aura.applyFrame();
		setPersistent(true);
	}

	/**
	 * Integer percent, for example hp 37 of maxHp 120 gives 3700 / 120 = 30. Any negative hp reads
	 * as 0 rather than a negative percent.
	 */
	public final void updateHpPercent() {
		if (hp < 0) {
			hpPercent = 0;
			return;
		}
		hpPercent = hp * 100 / maxHp;
	}

	/**
	 * Assigning slot 2 also snapshots the current position as homePos, so place the monster before
	 * setting it. Packing x=100, y=50 gives 0x00640032. respawn unpacks both halves as unsigned,
	 * so only coordinates 0..65535 come back unchanged.
	 */
	public final void setSlot(ScriptInterpreter script, int slotIndex) {
		switch (slotIndex) {
			case 0:
				this.slot0 = script;
				break;
			case 1:
				this.slot1 = script;
				break;
			case 2:
				this.slot2 = script;
				int encodedPos = x << 16;
				encodedPos = encodedPos | (y & 0xFFFF);
				this.homePos = encodedPos;
				break;
			case 3:
				this.slot3 = script;
		}

	}

	/**
	 * Any index outside 0..3 returns null.
	 */
	public final ScriptInterpreter getSlot(int slotIndex) {
		switch (slotIndex) {
			case 0:
				return slot0;
			case 1:
				return slot1;
			case 2:
				return slot2;
			case 3:
				return slot3;
		}

		return null;
	}

	/**
	 * topLayer wins over bottomLayer when both are set. moveTo, placeAt, syncPosition, respawn and
	 * removeFromLayer all choose the layer the same way, so the actor is moved and removed in the
	 * layer it was added to.
	 */
	public final void moveTo(int x, int y) {

		if (this.template.topLayer) {
			Game.topLayer.move(this, x, y);
			return;
		}
		if (this.template.bottomLayer) {
			Game.bottomLayer.move(
					this, x, y
					);
			return;
		}
		Game.spriteLayer.move(this, x, y);
	}

	/**
	 * Picks the template animation for the current state and the move speed for the current
	 * direction. Knockback survives only in state 4 and stun only in state 5, so a state change
	 * ends either one.
	 */
	final void selectAnimation() {

		if (this.template == null)
		{
			this.animation = null;
			return;
		}
		this.animation = this.template.getAnimation(this.state);
		this.moveSpeed = this.template.mover.distance(this.direction);
		this.knockedBack = this.knockedBack && this.state == 4;
		this.stunned = this.stunned && this.state == 5;
	}

	/**
	 * A bound effect supplies the bounds from its current sequence and frame; otherwise the Actor
	 * bounds are used.
	 */
	public final void renderOverlay(Rect rect) {
		if (boundTarget != null) {
			boundTarget.sprite.getFrameBounds(
					boundTarget.sequence, boundTarget.frame, rect
					);
			return;
		}

		super.renderOverlay(rect);
	}

	public final void render(Graphics g, int cameraX, int cameraY)
	{
		// The bound effect follows the monster, is drawn and advanced here, and the overlay bounds
		// are refreshed from it. Drawing then continues below unless one of the later gates
		// returns.
		if (boundTarget != null)
		{
			boundTarget.x = x;
			boundTarget.y = y;
			boundTarget.render(g, cameraX, cameraY);
			boundTarget.updateLayer();
			pauseTimer--;

			renderOverlay(
					bounds
					);
		}


		if (removed)
		{
			return;
		}

		if (!visible)
		{
			return;
		}

		if (this.template == null)
		{
			return;
		}

		// While the intro aura plays, the monster itself is not drawn: each frame the aura is
		// drawn and advanced until it finishes, then it is rewound and normal drawing resumes in
		// that same frame.
		if (introPlaying)
		{
			aura.x = x;
			aura.y = y;
			aura.drawSprite(g, cameraX, cameraY);
			if (aura.isFinished())
			{
				introPlaying = false;
				aura.resetAnimation();
			}
			else
			{
				aura.advance();

				return;
			}
		}

		// A type 3 behavior draws the monster itself in place of the normal sprite and markers.
		if (behavior != null
				&& behavior.type == 3)
		{
			behavior.draw(g, this);
			return;
		}

		draw(g, cameraX, cameraY);

		// Friendly roles get one marker, centered above the top of their bounds, chosen in
		// priority order: quest (frame 1), done (frame 2), hint (frame 0), template alwaysMarked
		// (frame 3), and otherwise the navigator's talk bubble when the player is near. A
		// 64-pixel-wide strip gives 16-pixel frames, so the quest frame starts at x 16, done at 32
		// and alwaysMarked at 48.
		if (!hostile)
		{
			int frameWidth = this.markerImage.getWidth() / 4;
			int frameHeight = this.markerImage.getHeight();

			Rect rect = RoleManager.getInstance().entityRect;
			getBounds(
					rect
					);

			int spriteX = this.x - cameraX;
			int spriteY = this.y - cameraY;

			boolean questMarked = (this.flags & 1) == 1;
			if (questMarked)
			{
				DrawUtil.drawRegion(g, markerImage, spriteX - (frameWidth >> 1), spriteY
						- rect.getHeight() - frameHeight, frameWidth, 0, frameWidth, frameHeight);
			}
			else
			{
				boolean doneMarked = ((this.flags >> 2) & 1) == 1;
				if (doneMarked)
				{
					DrawUtil.drawRegion(g, markerImage, spriteX - (frameWidth >> 1), spriteY
							- rect.getHeight() - frameHeight, frameWidth << 1, 0, frameWidth, frameHeight);
				}
				else
				{
					boolean hintMarked = ((this.flags >> 1) & 1) == 1;
					if (hintMarked)
					{
						DrawUtil.drawRegion(g, markerImage, spriteX - (frameWidth >> 1), spriteY
								- rect.getHeight() - frameHeight, 0, 0, frameWidth, frameHeight);
					}
					else if (this.template.alwaysMarked)
					{
						DrawUtil.drawRegion(g, markerImage, spriteX - (frameWidth >> 1), spriteY
								- rect.getHeight() - frameHeight, frameWidth * 3, 0, frameWidth, frameHeight);
					}
					else if (this.nearPlayer)
					{
						Game.navigator.markerAnim.x = this.x;
						Game.navigator.markerAnim.y = this.y - rect.getHeight();
						Game.navigator.markerAnim.render(
								g, cameraX, cameraY
								);
						// The shared bubble animation is drawn and then restarted on every frame
						// that the player stays near.
						Game.navigator.markerAnim.restart();
					}
				}
			}
		}

		if (behavior != null)
		{
			this.behavior.draw(
					g, this
					);
		}
		if ((this.template.isBoss)
				&& (this.state == 7)
				&& (!checkedDeath))
		{
			checkedDeath = true;
			return;
		}
	}

	/**
	 * Returns the role to full hp and idle state 2 at the home position packed by setSlot(2) or
	 * load. It clears the dead and rewarded bits and adds it back to the layer chosen from the
	 * template flags.
	 */
	public final void respawn() {
		behavior = null;
		frozen = false;
		state = 2;
		hp = maxHp;
		x = (homePos >> 16 & 0xFFFF);
		y = (homePos & 0xFFFF);
		setDead(false);
		setRewarded(false);

		applyState();
		if (this.template.topLayer)
		{
			Game.topLayer.add(this);
			return;
		}
		if (this.template.bottomLayer)
		{
			Game.bottomLayer.add(this);
			return;
		}
		Game.spriteLayer.add(this);
	}

	/**
	 * Looks for a new overlapping monster only when collisions are on, none is held yet and the
	 * role is idle (state 2). Once found, the overlap is kept until collisions are switched off.
	 */
	public final void updateOverlap()
	{
		if ((!RoleManager.collisionEnabled)
				|| (this.overlapping != null)
				|| (this.state != 2))
		{
			if (!RoleManager.collisionEnabled)
			{
				overlapping = null;
			}
		}
		else
		{
			RoleManager world = RoleManager.getInstance();
			overlapping = world.findOverlap(
					this
					);
		}
	}

	public final void update()
	{
		// A hero skill sprite without a role (key 7 of the second book) only carries its damage.
		if (this.template == null)
		{
			return;
		}
		// While the navigator is resuming with its data loaded, every role skips its tick.
		boolean inWakePoseOnly = (Game.navigator.resumeFlag) && (Game.navigator.resumeLoaded);

		if (inWakePoseOnly)
		{
			return;
		}

		if ((this.hostile) && (Game.player.dead))
		{
			return;
		}

		if (!(visible))
		{
			return;
		}

		// A locked animation, set up by load, suspends AI, movement and death handling.
		if (this.savedSprite != null)
		{
			return;
		}

		if (introPlaying)
		{
			return;
		}

		// Settles a death. While another listener script is running and this role has a death
		// script, it returns before any reward so the death can be settled on a later tick.
		if (isDead())
		{
			// A type 4 player buff that is active has its binding cleared when a hostile role
			// dies.
			if ((this.hostile) && (Game.player.activeBuff != null)
					&& (Game.player.activeBuff.type == 4) && (Game.player.activeBuff.active))
			{
				Game.player.activeBuff.bind(null);
			}

			if ((Game.activeListener != null) && (!Game.activeListener.isFinished())
					&& (this.slot1 != null))
			{
				return;
			}

			if (this.hostile) {
				Game.addStat("\u6740\u6b7b\u654c\u4eba", 1);
			}

			setRewarded(true);

			// A boss death stores its position in BOSSX/BOSSY, clears the focus, removes every
			// visible hostile non-boss role and all world items, ends the player's battle, sets
			// the player to idle and refreshes the actors.
			if (this.template.isBoss)
			{
				Game.setVar("BOSSX", x);
				Game.setVar("BOSSY", y);
				RoleManager world = RoleManager.getInstance();

				Game.navigator.resetCombo();

				world.focusEntity = null;

				for (int i = 0; i < world.entitiesByName.size(); i++)
				{
					Monster monster = world.entities[i];

					if ((!monster.template.isBoss) && (monster.hostile) && (monster.visible))
					{
						world.removeEntity(
								monster
								);
						monster.removeFromLayer();
						// Stepping the index back makes the loop check the same slot again after
						// the removal.
						i--;
					}
				}

				for (int i = 0; i < world.itemCount; i++)
				{
					InventoryItem item = world.items[i];

					Game.topLayer.remove(
							item
							);

					item.active = false;
				}

				Game.player.inBattle = false;

				Game.navigator.handleSceneCommand(0);

				Game.player.state = 2;
				Game.player.applyState();
				Game.navigator.refreshActors();

				Achievements achievements = Achievements.getInstance();

				// Each boss id keeps the fastest kill in seconds: a stored 0 counts as no record,
				// and a longer time leaves the record as it is.
				int seconds = (int) (System.currentTimeMillis() - this.startTime) / 1000;

				switch (this.template.id)
				{
					case 20:
						Game.addStat("\u6740boss3", 1);
						if ((achievements.boss3Time != 0)
								&& (achievements.boss3Time < seconds))
						{
							break;
						}
						achievements.boss3Time = seconds;
						break;
					case 21:
						if ((achievements.extraBossTime != 0)
								&& (achievements.extraBossTime < seconds))
						{
							break;
						}
						achievements.extraBossTime = seconds;
						break;
					case 23:
						Game.addStat("\u6740boss2", 1);
						if ((achievements.boss2Time != 0)
								&& (achievements.boss2Time < seconds))
						{
							break;
						}
						achievements.boss2Time = seconds;
						break;
					case 54:
						Game.addStat("\u6740boss1", 1);
						if ((achievements.boss1Time != 0)
								&& (achievements.boss1Time < seconds))
						{
							break;
						}
						achievements.boss1Time = seconds;
						break;
					case 67:
						Game.addStat("\u6740boss4", 1);
						if ((achievements.boss4Time != 0)
								&& (achievements.boss4Time < seconds))
						{
							break;
						}
						achievements.boss4Time = seconds;
						break;
					default:
						break;
				}

			}

			// Rewards are skipped on map id 0.
			if (Game.map.id != 0)
			{
				Player player = Game.player;

				int exp = this.expReward;

				if (Menu.expBoostBought)
				{
					exp *= 3;
				}

				// A player realm 10 or more above the monster level cuts exp to a fifth. For
				// example, expReward 25 with the boost gives 75, and realm 20 against level 5
				// (delta 15) yields 75 / 5 = 15.
				int levelDelta = player.getRealm() - this.level;

				boolean heavyReduction = levelDelta >= 10;

				if (heavyReduction)
				{
					player.addExp(
							exp / 5
							);
				}
				else
				{
					player.addExp(
							exp
							);
				}

				int totalGold = this.template.gold;
				// The template gold gains 1 percent, then is split into piles of 400. For example,
				// 850 gold becomes 858, dropped as 400, 400 and 58 (item ids 1400, 1400 and 1058).
				int remainingGold = totalGold + totalGold / 100;

				// gold drops are item ids 1000 + amount, at most 400 per pile
				while (remainingGold > 400) {
					Game.map.dropItem(
							(short) 1400, this.x, this.y, 80, 160
							);
					remainingGold -= 400;
				}
				if (remainingGold > 0)
				{
					Game.map.dropItem(
							(short) (remainingGold + 1000), this.x, this.y, 80, 160
							);
				}

				// drop table rows: item id, (unused), chance, min level, max level
				int elementLength = this.template.dropTable.length;
				for (int i = 0; i < elementLength; i += 5)
				{
					short[] dropTable = this.template.dropTable;
					// A min or max level of 0 means no limit on that side.
					if ((dropTable[i + 3] == 0 || this.level >= dropTable[i + 3])
							&& (dropTable[i + 4] == 0 || this.level <= dropTable[i + 4]))
					{
						int roll = Game.random(
								0, 100
								);
						// Luck shrinks the roll by its percent before comparing with the chance:
						// roll 60 with luck 25 gives 60 - 15 = 45, so a row with chance 45 or more
						// drops its item.
						if (roll - roll * Game.player.luck / 100 <= dropTable[i + 2])
						{
							short itemId = dropTable[i];
							ItemDef itemDef = Game.getItem(
									this.template.dropTable[i]
									);
							Game.map.dropItem(
									itemId, this.x, this.y, itemDef.spreadX, itemDef.spreadY
									);
						}
					}
				}
			}

			if (this.slot1 == null)
			{
				return;
			}
			else
			{
				// The death script is restarted from the beginning and run; if it does not finish
				// at once, it becomes the active listener that blocks other deaths and the talk
				// bubble.
				this.slot1.reset();
				this.slot1.execute();
			}

			if (!this.slot1.isFinished())
			{
				Game.activeListener = this.slot1;
			}

			return;
		}

		if ((Game.activeListener != null) && (!Game.activeListener.isFinished()))
		{
			this.nearPlayer = false;
		}
		else
		{
			if ((this.hostile) || (!(visible)))
			{
				this.nearPlayer = false;
			}
			else {
				ScriptInterpreter talkScript = this.getSlot(0);
				if (talkScript == null)
				{
					this.nearPlayer = false;
				}
				else
				{
					// The player must face the role from at most 16 pixels away. For dir 0 the
					// role's x offset must be in -16..15 and its y offset in -16..0; dir 1 mirrors
					// this on y, and dirs 2 and 3 do the same along x.
					int playerDir = Game.player.direction;
					int dx = this.x - Game.player.x;
					int dy = this.y - Game.player.y;
					boolean inRangeFacingPlayer = ((playerDir == 0) && ((dx >= -16) && (dx < 16)
							&& (dy >= -16) && (dy <= 0))) || ((playerDir == 1)
							&& ((dx >= -16) && (dx < 16) && (dy <= 16) && (dy >= 0)))
							|| ((playerDir == 2)
							&& ((dy >= -16) && (dy < 16) && (dx >= -16) && (dx <= 0)))
							|| ((playerDir == 3) && ((dy >= -16) && (dy < 16)) && (dx <= 16) && (dx >= 0));
					if (inRangeFacingPlayer)
					{
						// The bubble animation is placed above the role's bounds and reset only on
						// the tick the player first comes near.
						if (!nearPlayer)
						{
							nearPlayer = true;
							Rect innerRect = RoleManager.getInstance().entityRect;
							getBounds(
									innerRect
									);
							Game.navigator.markerAnim.x = this.x;
							Game.navigator.markerAnim.y = this.y - innerRect.getHeight();
							Game.navigator.markerAnim.reset();
						}
					}
					else
					{
						this.nearPlayer = false;
					}
				}
			}
		}

		// Finished behaviors of type 2 or 3 are dropped here; other types stay attached even when
		// inactive.
		if ((this.behavior != null) && (!this.behavior.active)
				&& ((this.behavior.type == 2) || (this.behavior.type == 3)))
		{
			this.behavior = null;
		}

		updateOverlap();

		if ((this.hp > 0) && (this.behavior != null))
		{
			this.behavior.update(this);
		}

		if (frozen)
		{
			return;
		}

		// Three cases run the AI. Hostile non-bosses think when not hurt, attacking, stunned or
		// dying (states 4, 3, 5, 7). Hostile bosses think in state 4 as well. Friendly roles think
		// unless passive or held by the navigator's focus. Both hostile cases also need a living
		// player, a recorded last action and unblocked input.
		boolean shouldThink = (((!Game.player.dead) && (!this.template.isBoss) && (Game.navigator.lastActionTime != 0L)
				&& (!Game.navigator.blockInput) && (this.state != 4) && (this.state != 7)
				&& (this.state != 3) && (this.state != 5) && (this.hostile))
				|| ((!Game.player.dead) && (this.template.isBoss) && (Game.navigator.lastActionTime != 0L)
				&& (!Game.navigator.blockInput) && (this.state != 7) && (this.state != 3)
				&& (this.state != 5) && (this.hostile)) || ((!this.hostile) && (!this.template.passive) && (Game.navigator.focusMonster != this)));
		if (shouldThink)
		{
			if (this.startTime == 0L)
			{
				this.startTime = System.currentTimeMillis();
			}
			this.template.think(this);
		}

		if (this.knockedBack)
		{
			this.animation.apply(
					this
					);
			updateKnockback(this.template.topLayer, false);
		}
		else
		{
			if (this.stunned)
			{
				this.animation.apply(
						this
						);
				updateStun(this.template.topLayer, false);
			}
			else
			{
				this.animation.apply(
						this
						);
				int dir = this.direction;
				int distance = this.step;
				// A step happens when the animation gave a step distance or a move is pending;
				// computeTarget fills nextX and nextY, and holdPosition then cancels the move.
				if ((distance != 0) || (hasPendingMove()))
				{
					this.computeTarget(
							this, dir, distance
							);

					if (this.holdPosition)
					{
						this.nextX = this.x;
						this.nextY = this.y;
					}

					// A template area of all zeros means no limit. Otherwise the edges are
					// exclusive: with areaX 100 and areaWidth 200, nextX must be 101..299, or the
					// move is dropped and the role goes idle.
					if (((this.x != this.nextX) || (this.y != this.nextY))
							&& ((this.template.areaX != 0)
							|| (this.template.areaY != 0)
							|| (this.template.areaWidth != 0) || (this.template.areaHeight != 0)))
					{
						boolean outsideBounds = (this.nextX <= this.template.areaX)
								|| (this.nextX >= this.template.areaX
										+ this.template.areaWidth) || (this.nextY <= this.template.areaY)
								|| (this.nextY >= this.template.areaY
										+ this.template.areaHeight);
						if (outsideBounds)
						{
							this.nextX = this.x;
							this.nextY = this.y;
							this.state = 2;
							this.applyState();
						}
					}

					// Roles that ignore terrain move straight through their layer; others go
					// through the map move, but only when the target spot is free of other roles.
					if ((this.template.ignoresTerrain)
							|| (RoleManager.getInstance().isFreeFor(this, this.nextX, this.nextY)))
					{
						if (this.template.ignoresTerrain)
						{
							if (this.template.topLayer)
							{
								Game.topLayer.move(this, this.nextX, this.nextY);
								return;
							}
							if (this.template.bottomLayer)
							{
								Game.bottomLayer.move(this, this.nextX, this.nextY);
								return;
							}
							Game.spriteLayer.move(this, this.nextX, this.nextY);
						}
						else
						{
							Game.map.moveActor(this, this.direction, this.x, this.y, this.nextX, this.nextY, this.template.topLayer, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Advances one frame; on a change of frame, the animation's sound entry for that facing and
	 * frame, when 0 or more, is passed on as a scene command.
	 */
	public final void updateLayer() {
		byte previous = this.frame;
		nextFrame();
		if (this.frame == previous)
		{
			return;
		}
		int sound = this.animation.soundAt(this.facing, this.frame);
		if (sound < 0)
		{
			return;
		}
		Game.navigator.handleSceneCommand(sound);
	}

	public final boolean isMode(int mode)
	{
		if (this.mode == mode)
		{
			return true;
		}
		return false;
	}

	public final void setMode(int mode) {
		if (this.mode == mode)
		{
			return;
		}
		this.mode = mode;
	}

	/**
	 * Movement type 1 steps diagonally along both axes. For example, distance 3 from (100, 100) in
	 * dir 2 gives (97, 103). Other types use the Actor step; a dir outside 0..3 leaves nextX and
	 * nextY as they are.
	 */
	public final void computeTarget(Actor entity, int dir, int distance)
	{
		if (this.template.movementType == 1)
		{
			// diagonal movers step along both axes at once
			switch (dir)
			{
				case 0:
					this.nextY = (this.y - distance);
					this.nextX = (this.x - distance);
					return;
				case 1:
					this.nextY = (this.y + distance);
					this.nextX = (this.x + distance);
					return;
				case 2:
					this.nextY = (this.y + distance);
					this.nextX = (this.x - distance);
					return;
				case 3:
					this.nextY = (this.y - distance);
					this.nextX = (this.x + distance);
					return;
			}

		}
		else
		{
			super.computeTarget(
					entity, dir, distance
					);
		}
	}

	public final void removeFromLayer() {
		if (this.template.topLayer)
		{
			Game.topLayer.remove(this);
			return;
		}
		if (this.template.bottomLayer)
		{
			Game.bottomLayer.remove(this);
			return;
		}
		Game.spriteLayer.remove(this);
	}

	/**
	 * Tries up to four directions. A direction must have a non-zero mover distance and a walkable
	 * target tile (16-pixel tiles), plus a free spot unless it ignores terrain. Even then it is
	 * taken only with a 30 percent roll, which starts a walk (state 1). Failed candidates are
	 * marked in blockedMask and the next one is drawn at random among the unmarked. After four
	 * failures the role goes idle.
	 */
	final void chooseWanderDirection() {
		int candidate = this.direction;
		int blockedMask = 0;
		int remainingCount = 4;

		for (int attempt = 0; attempt < 4; attempt++)
		{
			boolean canMove;
			int dist = this.template.mover.distance(candidate);
			if (dist == 0)
			{
				canMove = false;
			}
			else
			{
				computeTarget(this, candidate, dist);

				if (!Game.map.isWalkable(this.nextX >> 4, this.nextY >> 4))
				{
					canMove = false;
				}
				else if (this.template.ignoresTerrain)
				{
					canMove = true;
				}
				else
				{
					canMove = RoleManager.getInstance().isFreeFor(this, this.nextX, this.nextY);
				}
			}

			if ((canMove)
					&& (Game.random(0, 100) < 30))
			{
				this.direction = candidate;
				this.state = 1;
				applyState();
				return;
			}

			// pick one of the directions not yet tried at random
			blockedMask |= 1 << candidate;
			int pick = Game.random(1, remainingCount);
			remainingCount--;

			int idx = 0;
			for (int dir = 0; dir < 4; dir++) {
				if ((blockedMask & 1 << dir) == 0 && ++idx == pick)
				{
					candidate = dir;
				}
			}
		}
		this.state = 2;
		this.applyState();
	}

	/**
	 * Optionally reloads the current animation, then faces toward the player when the animation
	 * has more than one facing (0 when the player is to the left) and restarts the sequence for
	 * the direction and facing.
	 */
	final void resetAnimation(boolean reload){
		if (this.animation == null)
		{
			return;
		}
		if (reload)
		{
			AnimationManager mgr =
					AnimationManager.getInstance();
			mgr.load(
					this.animation.id, this
					);
		}
		if (this.animation.facingCount > 1)
		{
			this.facing = Game.player.x < this.x ? 0 : 1;
		}
		else
		{
			this.facing = 0;
		}

		this.sequence = this.animation.sequenceFor(this.direction, this.facing);
		resetAnimation();
	}

	/**
	 * At the end of a death animation (state 7) or when already dead, the role is marked dead,
	 * which update then settles. Hurt and stun (states 4 and 5) return to idle, and any other
	 * animation loops.
	 */
	final void onAnimationEnd(){
		this.animation.apply(
				this
				);
		if ((this.state == 7) || (isDead()))
		{
			setDead(true);
			this.attacking = false;
		}
		else if ((this.state == 4) || (this.state == 5))
		{
			this.state = 2;
			applyState();
		} else {
			resetAnimation();
		}
	}

	/**
	 * Stats grow linearly with level from the tier row. For example, tier 0 at level 5 gives hp 60
	 * + 5*12 = 120, attack 18, defense 7 and exp 25. At level 12 the bonus threshold 10 is
	 * reached, so hp becomes 60 + 144 + 5*12 = 264. Hp is refilled to maxHp.
	 */
	public final void applyLevel() {
		int tier = levelCount - 1;
		if ((this.template.statTier < levelCount - 1)
				&& (this.template.statTier >= 0))
		{
			tier = this.template.statTier;
		}
		// each tier row: base/per-level pairs for hp, attack, defense, exp, then bonus threshold and bonus hp
		int offset = tier * statStride;

		this.maxHp = (this.hp = levelStats[offset] + this.level * levelStats[(offset + 1)]);
		this.attack = (levelStats[(offset + 2)] + this.level * levelStats[(offset + 3)]);
		this.defense = (levelStats[(offset + 4)] + this.level * levelStats[(offset + 5)]);
		this.expReward = (levelStats[(offset + 6)] + this.level * levelStats[(offset + 7)]);
		if (this.level - levelStats[(offset + 8)] >= 0)
		{
			this.maxHp = (this.hp += levelStats[(offset + 9)] * this.level);
		}

		this.hpPercent = 100;
	}

	public final void walkToward(int x, int y) {
		int dir;
		// Path finding works on 16-pixel tiles, and the role only turns and starts walking; the
		// move itself happens in update.
		dir = Game.map.findDirection(this, this.x >> 4, this.y >> 4, x >> 4, y >> 4, this.template.ignoresTerrain
				);

		// 10 means no path was found
		if (dir != 10)
		{
			this.direction = dir;
			this.state = 1;
			applyState();
			return;
		}
	}

	public final void syncPosition() {
		if (this.template.topLayer)
		{
			Game.topLayer.move(
					this, this.x, this.y
					);
			return;
		}
		if (this.template.bottomLayer)
		{
			Game.bottomLayer.move(
					this, this.x, this.y
					);
			return;
		}
		Game.spriteLayer.move(
				this, this.x, this.y
				);
	}

	/**
	 * Unlike the other layer methods, this one tolerates a null template and then uses the sprite
	 * layer.
	 */
	public final void placeAt(int x, int y) {
		if (this.template != null && this.template.topLayer)
		{
			Game.topLayer.placeAt(this, x, y);
			return;
		}
		if (this.template != null && this.template.bottomLayer)
		{
			Game.bottomLayer.placeAt(this, x, y);
			return;
		}
		Game.spriteLayer.placeAt(this, x, y);
	}

	/**
	 * Each axis snaps straight to the target once it is nearer than moveSpeed: with moveSpeed 3
	 * and dx 2, the role is placed on the target x. It then only turns, x before y, without
	 * changing state; idle is set once both offsets reach 0.
	 */
	public final void stepToward(int x, int y) {
		int dx = x - this.x;
		int dy = y - this.y;
		if ((dx == 0) && (dy == 0))
		{
			if (this.state != 2)
			{
				this.state = 2;
				applyState();
			}
			return;
		}

		if ((Math.abs(dx) < this.moveSpeed) && (dx != 0))
		{
			this.nextX = x;
			this.nextY = this.y;
			placeAt(this.nextX, this.nextY);
			dx = 0;
		}

		if ((Math.abs(dy) < this.moveSpeed) && (dy != 0))
		{
			this.nextY = y;
			this.nextX = this.x;
			placeAt(this.nextX, this.nextY);
			dy = 0;
		}

		if ((dx == 0) && (dy == 0))
		{
			if (this.state != 2)
			{
				this.state = 2;
				applyState();
			}
			return;
		}

		if (dx != 0)
		{
			int dir = this.x < x ? 3 : 2;
			if (dir != this.direction)
			{
				this.direction = dir;
				applyDirection();
			}
			return;
		}
		if (dy != 0)
		{
			int dir = this.y < y ? 1 : 0;
			if (dir != this.direction)
			{
				this.direction = dir;
				applyDirection();
			}
			return;
		}
	}

	/**
	 * Swaps within the pairs 0/1 and 2/3, so the role faces against the other actor's direction (0
	 * becomes 1, 3 becomes 2).
	 */
	public final void faceOpposite(Actor target) {
		int dir = target.direction;
		if ((dir == 0) || (dir == 2))
		{
			this.direction = (target.direction + 1);
			return;
		}
		this.direction = (target.direction - 1);
	}

	/**
	 * Writes the record that load reads back field by field, so the order of writes here and reads
	 * there must match.
	 */
	public final void save(DataOutputStream out) throws IOException {
		out.writeShort(this.template.id);
		out.writeByte(this.level & 0xFF);

		// A friendly, non-passive role with a route saves its home position, so it reloads at the
		// start of its route rather than where it stood.
		if ((this.hostile) || (this.template.passive) || (this.template.route == null) || (this.template.route.length == 0))
		{
			out.writeShort(this.x);
			out.writeShort(this.y);
		}
		else {
			out.writeShort(this.homePos >> 16 & 0xFFFF);
			out.writeShort(this.homePos & 0xFFFF);
		}

		out.writeByte(this.direction);

		out.writeUTF(this.name);

		out.writeBoolean(this.hostile);
		out.writeBoolean(this.visible);
		out.writeBoolean(isPersistent());
		RoleManager.writeOptionalScript(
				out, this.slot0
				);
		RoleManager.writeOptionalScript(
				out, this.slot1
				);
		RoleManager.writeOptionalScript(
				out, this.slot2
				);
		RoleManager.writeOptionalScript(
				out, this.slot3
				);

		out.writeBoolean(this.active);
		out.writeShort(this.targetId);

		// A locked animation is saved as its animation id, sequence, looping and frozen flags.
		if (this.savedSprite != null)
		{
			out.writeBoolean(true);
			out.writeShort(this.animation.id);
			out.writeShort(this.sequence);
			out.writeBoolean(this.looping);
			out.writeBoolean(this.frozen);
		}
		else
		{
			out.writeBoolean(false);
		}
	}

	/**
	 * Rebuilds the role from a save record: template, level, position, direction and name, then
	 * the three flags; it goes idle and its stats are reset from the level before the script slots
	 * are read.
	 */
	public final void load(DataInputStream in) throws IOException {
		short roleId = in.readShort();
		this.template = RoleManager.getInstance().loadRoleById(
				roleId);

		this.level = (in.readByte() & 0xFF);

		this.x = in.readShort();
		this.y = in.readShort();
		this.direction = in.readByte();

		this.name = in.readUTF();

		this.hostile = in.readBoolean();
		this.visible = in.readBoolean();
		boolean persistent = in.readBoolean();

		setPersistent(persistent);
		this.state = 2;
		this.applyState();

		// applyLevel needs the template and level read above. homePos is rebuilt from the loaded
		// position, which for routed monsters is the saved home.
		applyLevel();
		this.homePos = (this.x << 16 | this.y & 0xFFFF);

		this.slot0 = RoleManager.readOptionalScript(in);
		this.slot1 = RoleManager.readOptionalScript(in);
		this.slot2 = RoleManager.readOptionalScript(in);
		this.slot3 = RoleManager.readOptionalScript(in);

		this.active = in.readBoolean();
		this.targetId = in.readShort();

		// To restore a locked animation, the current sprite and sequence are kept in savedSprite
		// and savedSequence, and the locked id and sequence are loaded over them.
		if (in.readBoolean())
		{
			short lockId = in.readShort();
			short lockSequence = in.readShort();
			this.looping = in.readBoolean();
			this.frozen = in.readBoolean();

			this.savedSprite = this.sprite;
			this.savedSequence = this.sequence;

			AnimationManager.getInstance().load(
					lockId, this
					);

			this.sequence = lockSequence;
			this.applyFrame();
		}
	}

	/**
	 * Releases resources unless the template is missing, is one of the navigator's own templates,
	 * or belongs to a mover of kind 1. If no other role shares this template, the image ids of its
	 * animation are reduced to those no other role's animation still uses. These are evicted from
	 * the image cache, with id 0 skipped. The template is then cleared and the sprite's cache
	 * entry removed.
	 */
	public final void destroy(){
		if ((this.template == null)	|| (this.template == Game.navigator.activeEffect) || (this.template == Game.navigator.overlayLayer) || (this.template == Game.navigator.mapLayer))
		{return;}
		if ((this.template.mover).kind == 1)
		{ return;}
		this.state = 2;
		this.applyState();
		RoleManager world =
				RoleManager.getInstance();

		AnimationResource ownResource = (AnimationResource) AnimationManager.getInstance().table.get(this.animation.id);
		short[] currentSet = ownResource.singleImage ? new short[]{ownResource.imageId} : ownResource.imageIds;
		boolean unused = true;
		int count = world.entitiesByName.size();
		for (int i = 0; i < count; i++) {
			Monster existing = world.entities[i];
			if ((existing != this) && (existing.template != null) && (existing.template == this.template))
			{
				unused = false;
				break;
			}
		}
		if (unused)
		{
			// keep only the images no other actor still uses
			int otherCount = world.entitiesByName.size();

			for (int i = 0; i < otherCount; i++) {
				Monster other = world.entities[i];
				if ((other != this) && (other.template != null))
				{
					short[] nextSet = new short[currentSet.length];
					int nextIndex = 0;

					AnimationResource otherResource = (AnimationResource) AnimationManager.getInstance().table.get(
							other.animation.id);
					if (otherResource.singleImage)
					{
						int k = 0;
						for (int len = currentSet.length; k < len; k++)
						{
							if (currentSet[k] != otherResource.imageId)
							{
								nextSet[nextIndex++] = currentSet[k];
							}
						}
						currentSet = nextSet;
					}
					else {
						short[] exclude = otherResource.imageIds;
						int k = 0;
						for (int len = currentSet.length; k < len; k++) {
							boolean matched = true;

							int j = 0;
							for (int len2 = exclude.length; j < len2; j++)
							{
								if (currentSet[k] == exclude[j])
								{
									matched = false;
									break;
								}
							}
							if (matched)
							{
								nextSet[nextIndex++] = currentSet[k];
							}
						}

						currentSet = nextSet;
					}

					// Survivors are packed to the front, so a 0 in the first slot means nothing is
					// left to evict.
					if (currentSet[0] == 0)
					{ break;}
				}
			}
			int len2 = currentSet.length;
			for (int i = 0; i < len2; i++) {
				if (currentSet[i] != 0)
				{
					ImageCache.getInstance().evict(
							currentSet[i]
							);
				}
			}
		}
		this.template = null;

		AnimationManager manager = AnimationManager.getInstance();
		AnimationResource ownSprite = this.sprite;
		if (ownSprite != null)
		{
			AnimationResource loaded = (AnimationResource) manager.table.get(
					ownSprite.id
					);
			if (loaded != null)
			{

				manager.cache.remove(
						loaded.cacheKey
						);
			}
		}

		// A locked role also releases both the saved and the current sprite.
		if (this.savedSprite != null)
		{

			AnimationManager.getInstance().release(this.savedSprite);

			AnimationManager.getInstance().release(this.sprite);
		}
	}

	/** Skill sprites of the hero do not block the way. */
	public final void setBlocking(boolean blocking) {
		this.blocked = blocking;
	}

	/**
	 * Turns toward whatever hit it; a hurt monster (state 4) is then pushed back and a stunned one
	 * (state 5) held until the animation ends.
	 */
	public final void setTarget(Actor attacker) {
		this.attacker = attacker;
		faceOpposite(attacker);
		this.knockedBack = this.state == 4;
		this.stunned = this.state == 5;
	}

	/**
	 * Clearing the flag mid-walk (state 1) drops the role to idle.
	 */
	public final void setWalking(boolean walking) {
		this.walking = walking;
		if (!walking && this.state == 1) {
			this.state = 2;
			applyState();
		}
	}

	/**
	 * Clearing the flag mid-attack (state 3) drops the role to idle.
	 */
	public final void setAttacking(boolean attacking) {
		this.attacking = attacking;
		if (!attacking && this.state == 3) {
			this.state = 2;
			applyState();
		}
	}

	public final void setChasing(boolean chasing) {
		this.chasing = chasing;
	}

	/** The role walks at all (its template is movable and does not stay where it is placed). */
	public final boolean canMove() {
		// Mover kind 1 is the same case destroy skips.
		return this.template != null && this.template.movable && this.template.mover.kind != 1;
	}

	/**
	 * One tick of being pushed back: two pixels away from the side it faces (it faces whoever hit
	 * it), through the layer when it ignores terrain, else through the map where the way is free.
	 */
	final void updateKnockback(boolean ignoreTerrain, boolean force) {
		if (this.noKnockback) {
			return;
		}
		this.nextX = this.x;
		this.nextY = this.y;
		// Direction 0 pushes toward larger y and direction 2 toward larger x, each 2 pixels. The
		// move is skipped when the target tile is not walkable or the spot is taken.
		switch (this.direction) {
			case 0:
				this.nextY += 2;
				break;
			case 1:
				this.nextY -= 2;
				break;
			case 2:
				this.nextX += 2;
				break;
			case 3:
				this.nextX -= 2;
				break;
		}
		if (this.template.ignoresTerrain) {
			placeAt(this.nextX, this.nextY);
		} else if (Game.map.isWalkable(this.nextX >> 4, this.nextY >> 4)
				&& RoleManager.getInstance().isFreeFor(this, this.nextX, this.nextY)) {
			Game.map.moveActor(this, this.direction, this.x, this.y, this.nextX, this.nextY, ignoreTerrain, force);
		}
	}

	/** One tick of a stun: the monster stays where it is until the stun animation ends. */
	final void updateStun(boolean ignoreTerrain, boolean force) {
		this.nextX = this.x;
		this.nextY = this.y;
	}
}
