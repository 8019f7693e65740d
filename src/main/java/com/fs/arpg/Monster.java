package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Monster extends Actor {

	boolean active;

	private Script slot0;

	private Script slot1;

	private Script slot2;

	Script slot3;

	int targetId;

	private long startTime;

	MonsterTemplate template;

	Script target;

	private int mode;

	int flags;

	boolean friendly;

	public int hp;

	boolean dirty;

	private int attackPower;

	int hpPercent;

	int pauseTimer;

	private boolean checkedDeath;

	public static int[] levelStats;

	public static int levelCount;

	public static int statStride;

	int level;

	public String label;

	boolean waiting;

	boolean hidden;

	boolean blocked;

	boolean attacking;

	int defense;

	int moveSpeed;

	Behavior behavior;

	Behavior nextBehavior;

	int spawnX;

	int spawnY;

	int range;

	long lastTick;

	private Effect aura;

	int stepX;

	int stepY;

	// spawn position packed as (x << 16) | (y & 0xFFFF)
	int homePos;

	boolean introPlaying;

	Effect boundTarget;

	// marker icon strip, four frames side by side
	private Image shadowImage;

	/**
	 * Bit 7 of flags marks that kill rewards were handed out. The clear masks here and below are
	 * 8-bit, so clearing any flag also drops bits above 7. Bits 0, 1 and 2 are the quest, hint and
	 * done markers, bit 4 is dead and bit 5 is persistent.
	 */
	private void setRewarded(boolean yes) {
		if (yes) {
			flags |= 0x80;
		} else {
			flags &= 0x7f;
		}
	}

	public final void setPersistent(boolean c) {
		if (c) {
			flags |= 0x20;
		} else {
			flags &= 0xdf;
		}
	}

	public final boolean isPersistent() {
		return ((flags >> 5) & 1) == 1;
	}

	public final void setDead(boolean c) {
		if (c) {
			flags |= 0x10;
		} else {
			flags &= 0xef;
		}
	}

	private boolean isDead() {
		return ((flags >> 4) & 1) == 1;
	}

	public final void setQuestMarker(boolean c) {
		if (c) {
			flags |= 1;
		} else {
			flags &= 0xfe;
		}
	}

	public final void setHintMarker(boolean c) {
		if (c) {
			flags |= 2;
		} else {
			flags &= 0xfd;
		}
	}

	public final void setDoneMarker(boolean c) {
		if (c) {
			flags |= 4;
		} else {
			flags &= 0xfb;
		}
	}

	/**
	 * New monsters start persistent, with hpPercent at 100 and no target (-1). The aura animation
	 * is loaded once here and rewound after each intro.
	 */
	public Monster() {
		active = true;
		targetId = -1;
		mode = 1;
		hpPercent = 100;
		checkedDeath = true;
		aura = new Effect();

		this.shadowImage = ImageCache.getInstance()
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
	 * Integer percent, truncated: 37 of 120 gives 30. Negative health reads as 0.
	 */
	public final void updateHpPercent() {
		if (health < 0) {
			hpPercent = 0;
			return;
		}
		hpPercent = health * 100 / maxHealth;
	}

	/**
	 * Assigning slot 2 also snapshots the current position as homePos, so place the monster before
	 * setting it. Packing x=100, y=50 gives 0x00640032. remove2 unpacks both halves as unsigned,
	 * so only coordinates 0..65535 come back unchanged.
	 */
	public final void setSlot(Script slot, int slotIndex) {
		switch (slotIndex) {
			case 0:
				this.slot0 = slot;
				break;
			case 1:
				this.slot1 = slot;
				break;
			case 2:
				this.slot2 = slot;
				int encodedPos = x << 16;
				encodedPos = encodedPos | (y & 0xFFFF);
				this.homePos = encodedPos;
				break;
			case 3:
				this.slot3 = slot;
		}

	}

	/**
	 * Any index outside 0..3 yields null.
	 */
	public final Script getSlot(int slotIndex) {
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
	 * topLayer wins over bottomLayer when both are set. moveTo, placeAt, syncPosition, remove2 and
	 * removeFromLayer all choose the layer the same way, so the actor is moved and removed in the
	 * layer it was added to.
	 */
	public final void moveTo(int i1, int i2) {

		if (this.template.topLayer) {
			Game.topLayer.move(this, i1, i2);
			return;
		}
		if (this.template.bottomLayer) {
			Game.bottomLayer.move(
					this, i1, i2
					);
			return;
		}
		Game.middleLayer.move(this, i1, i2);
	}

	public final void updateAnimation() {

		this.animation = this.template.getAnimation(this.action);
	}

	/**
	 * While bound to an effect, the bounds come from that effect's current frame instead of the
	 * monster's own sprite.
	 */
	public final void renderOverlay(Rect rect) {
		if (boundTarget != null) {
			boundTarget.sprite.getFrameBounds(
					boundTarget.sequence, boundTarget.frame, rect
					);
			return;
		}

		sprite.getFrameBounds(sequence, frame, rect);
	}

	/**
	 * The bound effect follows the monster, and pauseTimer counts down on every call, even when
	 * the checks below skip drawing the monster.
	 */
	public final void render(Graphics g, int i2, int i3)
	{
		if (boundTarget != null)
		{
			boundTarget.x = x;
			boundTarget.y = y;
			boundTarget.render(g, i2, i3);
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

		if (!enabled)
		{
			return;
		}

		// While the intro plays, only the aura is drawn. On the call where it finishes, the aura
		// is rewound and the monster is drawn normally in that same call.
		if (introPlaying)
		{
			aura.x = x;
			aura.y = y;
			aura.drawSprite(g, i2, i3);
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

		// A type 3 behavior draws in place of the sprite and the markers.
		if (behavior != null
				&& behavior.type == 3)
		{
			behavior.draw(g, this);
			return;
		}

		drawSprite(g, i2, i3);

		// Markers appear only over non-friendly monsters, centred above their bounds. Strip frame
		// 1 is quest, 2 is done, 0 is hint and 3 is alwaysMarked, checked in that priority. With
		// no marker, the scene's bubble shows while nearPlayer.
		if (!friendly)
		{
			Graphics g2 = g;
			int sx = i2;
			int sy = i3;

			int frameWidth = this.shadowImage.getWidth() / 4;
			int frameHeight = this.shadowImage.getHeight();

			Rect rect = World.getInstance().entityRect;
			computeBounds(
					rect
					);

			int spriteX = this.x - sx;
			int spriteY = this.y - sy;

			boolean questMarked = ((this.flags & 1) == 1) ? true
					: false;
			if (questMarked)
			{
				DrawUtil.drawRegion(g2, shadowImage, spriteX - (frameWidth >> 1), spriteY
						- rect.getHeight() - frameHeight, frameWidth, 0, frameWidth, frameHeight);
			}
			else
			{
				boolean doneMarked = ((this.flags >> 2) & 1) == 1 ? true
						: false;
				if (doneMarked)
				{
					DrawUtil.drawRegion(g2, shadowImage, spriteX - (frameWidth >> 1), spriteY
							- rect.getHeight() - frameHeight, frameWidth << 1, 0, frameWidth, frameHeight);
				}
				else
				{
					boolean hintMarked = ((this.flags >> 1) & 1) == 1 ? true
							: false;
					if (hintMarked)
					{
						DrawUtil.drawRegion(g2, shadowImage, spriteX - (frameWidth >> 1), spriteY
								- rect.getHeight() - frameHeight, 0, 0, frameWidth, frameHeight);
					}
					else if (this.template.alwaysMarked)
					{
						DrawUtil.drawRegion(g2, shadowImage, spriteX - (frameWidth >> 1), spriteY
								- rect.getHeight() - frameHeight, frameWidth * 3, 0, frameWidth, frameHeight);
					}
					else if (this.nearPlayer)
					{
						Game.scene.bubble.x = this.x;
						Game.scene.bubble.y = this.y - rect.getHeight();
						Game.scene.bubble.render(
								g2, sx, sy
								);
						Game.scene.bubble.advance();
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
				&& (this.action == 7)
				&& (!checkedDeath))
		{
			checkedDeath = true;
			return;
		}
	}

	public final void remove2() {
		behavior = null;
		frozen = false;
		action = 2;
		health = maxHealth;
		x = (homePos >> 16 & 0xFFFF);
		y = (homePos & 0xFFFF);
		setDead(false);
		setRewarded(false);

		onActionChanged();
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
		Game.middleLayer.add(this);
	}

	public final void updateOverlap()
	{
		// An existing overlap is kept. A new one is searched only when none is set and action is
		// 2. Turning collision off clears it.
		if ((!World.collisionEnabled)
				|| (this.overlapping != null)
				|| (this.action != 2))
		{
			if (!World.collisionEnabled)
			{
				overlapping = null;
			}
		}
		else
		{
			World world = World.getInstance();
			overlapping = world.findOverlap(
					(Actor) this
					);
		}
	}

	public final void update()
	{
		// Nothing updates while a blocking script runs, while a locked animation restored by load
		// is in place, or during the intro.
		boolean inWakePoseOnly = (Game.scene.scriptRunning) && (Game.scene.scriptBlocking);

		if (inWakePoseOnly)
		{
			return;
		}

		if ((this.friendly) && (Game.player.dead))
		{
			return;
		}

		if (!(enabled))
		{
			return;
		}

		if (this.savedSprite != null)
		{
			return;
		}

		if (introPlaying)
		{
			return;
		}

		boolean dead = isDead();

		if (dead)
		{
			if ((this.friendly) && (Game.player.lockTarget != null)
					&& (Game.player.lockTarget.type == 4) && (Game.player.lockTarget.isRunning()))
			{
				Game.player.lockTarget.bind(null);
			}

			// Rewards wait while another script is unfinished and this monster has a death script,
			// so slot1 never replaces the active script. The dead branch is tried again on the
			// next update.
			if ((Game.activeScript != null) && (!Game.activeScript.isFinished())
					&& (this.slot1 != null))
			{
				return;
			}

			// This counter only counts monsters with friendly set.
			if (this.friendly) {
				Game.addCounter("\u6740\u6b7b\u654c\u4eba", 1);
			}

			setRewarded(true);

			// On a boss death, its position goes to BOSSX/BOSSY, the other friendly non-boss
			// actors and all items are cleared, and battle mode ends.
			if (this.template.isBoss)
			{
				Game.setVariable("BOSSX", x);
				Game.setVariable("BOSSY", y);
				World world = World.getInstance();

				Game.scene.endBossFight();

				world.currentBoss = null;

				ScreenEffects.reset();

				// The bound rereads size() and the index steps back after each removal, so if
				// removal moves a later actor into this slot it is still checked.
				for (int l_1 = 0; l_1 < world.actors.size(); l_1++)
				{
					Monster monster = world.actorArray[l_1];

					if ((!monster.template.isBoss) && (monster.friendly) && (monster.enabled))
					{
						world.removeActor(
								monster
								);
						monster.removeFromLayer();
						l_1--;
					}
				}

				for (int i_2 = 0; i_2 < world.itemCount; i_2++)
				{
					Item item = world.items[i_2];

					Game.topLayer.remove(
							item
							);

					item.active = false;
				}

				Game.player.inBattle = false;

				Game.scene.playSound(0);

				Game.player.action = 2;
				Game.player.onActionChanged();
				Game.scene.refreshHud();

				Records sm = Records.getInstance();

				// This is the number of seconds since this monster first thought. The cast applies
				// to the millisecond difference before the division.
				int i4 = (int) (System.currentTimeMillis() - this.startTime) / 1000;

				// A stored time of 0 means no record yet. Otherwise only an equal or faster time
				// replaces it. Id 21 keeps a time but adds no counter.
				switch (this.template.id)
				{
					case 20:
						Game.addCounter("\u6740boss3", 1);
						if ((sm.boss3Time != 0)
								&& (sm.boss3Time < i4))
						{
							break;
						}
						sm.boss3Time = i4;
						break;
					case 21:
						if ((sm.extraBossTime != 0)
								&& (sm.extraBossTime < i4))
						{
							break;
						}
						sm.extraBossTime = i4;
						break;
					case 23:
						Game.addCounter("\u6740boss2", 1);
						if ((sm.boss2Time != 0)
								&& (sm.boss2Time < i4))
						{
							break;
						}
						sm.boss2Time = i4;
						break;
					case 54:
						Game.addCounter("\u6740boss1", 1);
						if ((sm.boss1Time != 0)
								&& (sm.boss1Time < i4))
						{
							break;
						}
						sm.boss1Time = i4;
						break;
					case 67:
						Game.addCounter("\u6740boss4", 1);
						if ((sm.boss4Time != 0)
								&& (sm.boss4Time < i4))
						{
							break;
						}
						sm.boss4Time = i4;
						break;
					default:
						break;
				}

			}

			// Map 0 gives no exp, gold or drops.
			if (Game.map.id != 0)
			{
				Player player = Game.player;

				// Exp is tripled before the level penalty. 57 becomes 171, and a player 10 or more
				// levels above gets 171 / 5 = 34.
				int powerBonus = this.attackPower;

				if (GameConfig.tripleExp)
				{
					powerBonus *= 3;
				}

				int levelDelta = player.getLevel() - this.level;

				boolean heavyReduction = levelDelta >= 10;

				if (heavyReduction)
				{
					player.addExp(
							powerBonus / 5
							);
				}
				else
				{
					player.addExp(
							powerBonus
							);
				}

				// A 1% bonus is added before splitting into piles. 950 gold becomes 959, dropped
				// as two piles of 400 (id 1400) and one of 159 (id 1159).
				int totalGold = this.template.gold;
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
					// A level bound of 0 means no limit on that side.
					if ((dropTable[i + 3] == 0 || this.level >= dropTable[i + 3])
							&& (dropTable[i + 4] == 0 || this.level <= dropTable[i + 4]))
					{
						int roll = Game.random(
								0, 100
								);
						// Luck shrinks the roll before it is compared with the chance. A roll of
						// 50 with luck 20 gives 40, which drops against a chance of 40.
						if (roll - roll * Game.player.luck / 100 <= dropTable[i + 2])
						{
							short poolId = dropTable[i];
							ItemInfo damageSpec = Game.getItemInfo(
									this.template.dropTable[i]
									);
							Game.map.dropItem(
									poolId, this.x, this.y, damageSpec.spreadX, damageSpec.spreadY
									);
						}
					}
				}
			}

			// The death script restarts from the top. If it does not finish at once it becomes the
			// active script, which holds back other dead monsters that have a death script.
			if (this.slot1 == null)
			{
				return;
			}
			else
			{
				this.slot1.reset();
				this.slot1.run();
			}

			if (!this.slot1.isFinished())
			{
				Game.activeScript = this.slot1;
			}

			return;
		}

		if ((Game.activeScript != null) && (!Game.activeScript.isFinished()))
		{
			this.nearPlayer = false;
		}
		else
		{
			if ((this.friendly) || (!(enabled)))
			{
				this.nearPlayer = false;
			}
			else {
				Script attackComp = this.getSlot(0);
				if (attackComp == null)
				{
					this.nearPlayer = false;
				}
				else
				{
					int playerDir = Game.player.direction;
					int dx = this.x - Game.player.x;
					int dy = this.y - Game.player.y;
					// The player must face the monster from close by. Direction 0 needs the
					// monster above (dy -16..0), 1 below, 2 to the left and 3 to the right, with
					// the other axis within -16..15.
					boolean inRangeFacingPlayer = ((playerDir == 0) && ((dx >= -16) && (dx < 16)
							&& (dy >= -16) && (dy <= 0))) || ((playerDir == 1)
							&& ((dx >= -16) && (dx < 16) && (dy <= 16) && (dy >= 0)))
							|| ((playerDir == 2)
							&& ((dy >= -16) && (dy < 16) && (dx >= -16) && (dx <= 0)))
							|| ((playerDir == 3) && ((dy >= -16) && (dy < 16)) && (dx <= 16) && (dx >= 0));
					if (inRangeFacingPlayer)
					{
						// The bubble is rewound only on entering range, so it keeps animating
						// while the player stays.
						if (!nearPlayer)
						{
							nearPlayer = true;
							Rect innerRect = World.getInstance().entityRect;
							computeBounds(
									innerRect
									);
							Game.scene.bubble.x = this.x;
							Game.scene.bubble.y = this.y - innerRect.getHeight();
							Game.scene.bubble.resetAnimation();
						}
					}
					else
					{
						this.nearPlayer = false;
					}
				}
			}
		}

		// Inactive behaviors of types 2 and 3 are dropped. Other types stay even when inactive.
		if ((this.behavior != null) && (!this.behavior.active)
				&& ((this.behavior.type == 2) || (this.behavior.type == 3)))
		{
			this.behavior = null;
		}

		updateOverlap();

		// Behaviors update only while health is positive, and they still run when the monster is
		// frozen.
		if ((this.health > 0) && (this.behavior != null))
		{
			Behavior bb = this.behavior;
			bb.update(this);
		}

		if (frozen)
		{
			return;
		}

		// Friendly monsters think only during unpaused combat with the player alive, and not in
		// actions 3, 4, 5 or 7. A friendly boss may also think in action 4. Non-friendly monsters
		// think unless passive or the scene's focused actor.
		boolean shouldThink = (((!Game.player.dead) && (!this.template.isBoss) && (Game.scene.combatStart != 0L)
				&& (!Game.scene.combatPaused) && (this.action != 4) && (this.action != 7)
				&& (this.action != 3) && (this.action != 5) && (this.friendly))
				|| ((!Game.player.dead) && (this.template.isBoss) && (Game.scene.combatStart != 0L)
				&& (!Game.scene.combatPaused) && (this.action != 7) && (this.action != 3)
				&& (this.action != 5) && (this.friendly)) || ((!this.friendly) && (!this.template.passive) && (Game.scene.focusedActor != this)));
		if (shouldThink)
		{
			// The first think starts the clock used for boss clear times.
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
			boolean overlayVisible = this.template.topLayer;
			updateKnockback(overlayVisible, false);
		}
		else
		{
			if (this.stunned)
			{
				this.animation.apply(
						this
						);
				boolean overlayVisible2 = this.template.topLayer;
				updateStun(overlayVisible2, false);
			}
			else
			{
				this.animation.apply(
						this
						);
				int dir = this.direction;
				int moveX = this.speed;
				if ((moveX != 0) || (hasPendingMove()))
				{
					Monster monster4 = this;
					monster4.computeTarget(
							monster4, dir, moveX
							);

					if (monster4.holdPosition)
					{
						monster4.targetX = monster4.x;
						monster4.targetY = monster4.y;
					}

					// An all-zero area means unbounded. Otherwise the target must lie strictly
					// inside the box. A target on or past an edge cancels the step and switches to
					// action 2.
					if (((monster4.x != monster4.targetX) || (monster4.y != monster4.targetY))
							&& ((monster4.template.areaX != 0)
							|| (monster4.template.areaY != 0)
							|| (monster4.template.areaWidth != 0) || (monster4.template.areaHeight != 0)))
					{
						boolean outsideBounds = (monster4.targetX <= monster4.template.areaX)
								|| (monster4.targetX >= monster4.template.areaX
										+ monster4.template.areaWidth) || (monster4.targetY <= monster4.template.areaY)
								|| (monster4.targetY >= monster4.template.areaY
										+ monster4.template.areaHeight);
						if (outsideBounds)
						{
							monster4.targetX = monster4.x;
							monster4.targetY = monster4.y;
							monster4.action = 2;
							monster4.onActionChanged();
						}
					}

					// Monsters with ignoresTerrain skip the occupancy check and move straight in
					// their layer. Others go through the map's movement.
					if ((this.template.ignoresTerrain)
							|| (World.getInstance().isFreeFor(this, this.targetX, this.targetY)))
					{
						if (this.template.ignoresTerrain)
						{
							if (this.template.topLayer)
							{
								Game.topLayer.move(this, this.targetX, this.targetY);
								return;
							}
							if (this.template.bottomLayer)
							{
								Game.bottomLayer.move(this, this.targetX, this.targetY);
								return;
							}
							Game.middleLayer.move(this, this.targetX, this.targetY);
						}
						else
						{
							Game.map.moveActor(this, this.direction, this.x, this.y, this.targetX, this.targetY, this.template.topLayer, false);
						}
					}
				}
			}
		}
	}

	/**
	 * A sound plays only when the frame actually changed, so a held frame does not repeat it. A
	 * negative id means no sound.
	 */
	public final void updateLayer() {
		byte previous = this.frame;
		nextFrame();
		if (this.frame == previous)
		{
			return;
		}
		int layer = this.animation.soundAt(this.facing, this.frame);
		if (layer < 0)
		{
			return;
		}
		Game.scene.playSound(layer);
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
	 * Diagonal movers map 0 to up-left, 1 to down-right, 2 to down-left and 3 to up-right. From
	 * (100,100), direction 2 with distance 5 targets (95,105). Other direction values leave the
	 * target as it was.
	 */
	public final void computeTarget(Actor entity, int dir, int distance)
	{
		if (this.template.movementType == 1)
		{
			// diagonal movers step along both axes at once
			switch (dir)
			{
				case 0:
					this.targetY = (this.y - distance);
					this.targetX = (this.x - distance);
					return;
				case 1:
					this.targetY = (this.y + distance);
					this.targetX = (this.x + distance);
					return;
				case 2:
					this.targetY = (this.y + distance);
					this.targetX = (this.x - distance);
					return;
				case 3:
					this.targetY = (this.y - distance);
					this.targetX = (this.x + distance);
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
		Game.middleLayer.remove(this);
	}

	/**
	 * Tries up to four directions. Each passable one is taken only with a 30% chance, so a monster
	 * with open paths may still end idle (action 2).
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

				// Tiles are 16 px. The tile must be walkable even for monsters that ignore
				// terrain.
				if (!Game.map.isWalkable(this.targetX >> 4, this.targetY >> 4))
				{
					canMove = false;
				}
				else if (this.template.ignoresTerrain)
				{
					canMove = true;
				}
				else
				{
					canMove = World.getInstance().isFreeFor(this, this.targetX, this.targetY);
				}
			}

			if ((canMove)
					&& (Game.random(0, 100) < 30))
			{
				this.direction = candidate;
				this.action = 1;
				onActionChanged();
				return;
			}

			// pick one of the directions not yet tried at random
			blockedMask |= 1 << candidate;
			int pick = Game.random(1, remainingCount);
			remainingCount--;

			int idx = 0;
			for (int n = 0; n < 4; n++) {
				if ((blockedMask & 1 << n) == 0 && ++idx == pick)
				{
					candidate = n;
				}
			}
		}
		this.action = 2;
		this.onActionChanged();
	}

	final void startAnimation(boolean reload){
		if (reload)
		{
			AnimationManager mgr =
					AnimationManager.getInstance();
			mgr.load(
					this.animation.id, this
					);
		}
		// Multi-facing animations face the player, using 0 when the player is to the left.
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

	final void onAnimationEnd(){
		this.animation.apply(
				this
				);
		// The end of action 7, or of any animation on an already dead monster, sets the dead flag,
		// so the next update runs the reward branch. Actions 4 and 5 fall back to 2, and any other
		// action loops.
		if ((this.action == 7) || (isDead()))
		{
			setDead(true);
			this.attacking = false;
		}
		else if ((this.action == 4) || (this.action == 5))
		{
			this.action = 2;
			onActionChanged();
		} else {
			resetAnimation();
		}
	}

	public final void applyStats() {
		// A statTier outside 0..levelCount-2 uses the last row.
		int aggressivenessLevel = levelCount - 1;
		if ((this.template.statTier < levelCount - 1)
				&& (this.template.statTier >= 0))
		{
			aggressivenessLevel = this.template.statTier;
		}
		// each tier row: base/per-level pairs for hp, attack, defense, exp, then bonus threshold and bonus hp
		int offset = aggressivenessLevel * statStride;

		// A row starting 50, 10 gives 100 hp at level 5, and 120 with threshold 3 and bonus 4.
		// health and maxHealth are set together, so this also heals fully.
		this.maxHealth = (this.health = levelStats[offset] + this.level * levelStats[(offset + 1)]);
		this.attack = (levelStats[(offset + 2)] + this.level * levelStats[(offset + 3)]);
		this.defense = (levelStats[(offset + 4)] + this.level * levelStats[(offset + 5)]);
		this.attackPower = (levelStats[(offset + 6)] + this.level * levelStats[(offset + 7)]);
		if (this.level - levelStats[(offset + 8)] >= 0)
		{
			this.maxHealth = (this.health += levelStats[(offset + 9)] * this.level);
		}

		this.hpPercent = 100;
	}

	/**
	 * Only turns and starts walking (action 1). With no path, direction and action stay unchanged.
	 */
	public final void walkToward(int x, int y) {
		int type;
		type = Game.map.findDirection(this, this.x >> 4, this.y >> 4, x >> 4, y >> 4, this.template.ignoresTerrain
				);

		// 10 means no path was found
		if (type != 10)
		{
			this.direction = type;
			this.action = 1;
			onActionChanged();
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
		Game.middleLayer.move(
				this, this.x, this.y
				);
	}

	public final void placeAt(int x, int y) {
		if (this.template.topLayer)
		{
			Game.topLayer.move(this, x, y);
			return;
		}
		if (this.template.bottomLayer)
		{
			Game.bottomLayer.move(this, x, y);
			return;
		}
		Game.middleLayer.move(this, x, y);
	}

	/**
	 * Handles one axis per call, horizontal first. An axis closer than speed is snapped onto the
	 * target at once. Otherwise only the direction turns (3 right, 2 left, 1 down, 0 up), and the
	 * movement itself is left to update. Arrival switches to action 2.
	 */
	public final void stepToward(int x, int y) {
		int dx = x - this.x;
		int dy = y - this.y;
		if ((dx == 0) && (dy == 0))
		{
			if (this.action != 2)
			{
				this.action = 2;
				onActionChanged();
			}
			return;
		}

		if ((Math.abs(dx) < this.speed) && (dx != 0))
		{
			this.targetX = x;
			this.targetY = this.y;
			placeAt(this.targetX, this.targetY);
			dx = 0;
		}

		if ((Math.abs(dy) < this.speed) && (dy != 0))
		{
			this.targetY = y;
			this.targetX = this.x;
			placeAt(this.targetX, this.targetY);
			dy = 0;
		}

		if ((dx == 0) && (dy == 0))
		{
			if (this.action != 2)
			{
				this.action = 2;
				onActionChanged();
			}
			return;
		}

		if (dx != 0)
		{
			int dir = this.x < x ? 3 : 2;
			if (dir != this.direction)
			{
				this.direction = dir;
				onDirectionChanged();
			}
			return;
		}
		if (dy != 0)
		{
			int dir = this.y < y ? 1 : 0;
			if (dir != this.direction)
			{
				this.direction = dir;
				onDirectionChanged();
			}
			return;
		}
	}

	/**
	 * 0 and 1 swap, as do 2 and 3: a target facing 2 gives 3.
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
	 * The field order must match load exactly.
	 */
	public final void save(DataOutputStream d) throws IOException {
		d.writeShort(this.template.id);
		d.writeByte(this.level & 0xFF);

		// Non-friendly, non-passive monsters with a route are saved at their home position, so
		// they reload at spawn. Level is stored as an unsigned byte, 0..255.
		if ((this.friendly) || (this.template.passive) || (this.template.route == null) || (this.template.route.length == 0))
		{
			d.writeShort(this.x);
			d.writeShort(this.y);
		}
		else {
			d.writeShort((short) (this.homePos >> 16 & 0xFFFF));
			d.writeShort((short) (this.homePos & 0xFFFF));
		}

		d.writeByte(this.direction);

		d.writeUTF(this.name);

		d.writeBoolean(this.friendly);
		d.writeBoolean(this.enabled);
		d.writeBoolean(isPersistent());
		World.writeOptionalString(
				d, this.slot0
				);
		World.writeOptionalString(
				d, this.slot1
				);
		World.writeOptionalString(
				d, this.slot2
				);
		World.writeOptionalString(
				d, this.slot3
				);

		d.writeBoolean(this.active);
		d.writeShort(this.targetId);

		// A locked animation stores its id and sequence. load restores them and keeps the previous
		// sprite in savedSprite.
		if (this.savedSprite != null)
		{
			d.writeBoolean(true);
			d.writeShort(this.animation.id);
			d.writeShort((short) this.sequence);
			d.writeBoolean(this.mirrored);
			d.writeBoolean(this.reversed);
		}
		else
		{
			d.writeBoolean(false);
		}
	}

	public final void load(DataInputStream d) throws IOException {
		short roleId = d.readShort();
		this.template = World.getInstance().loadRoleById(
				roleId);

		this.level = (d.readByte() & 0xFF);

		this.x = d.readShort();
		this.y = d.readShort();
		this.direction = d.readByte();

		this.name = d.readUTF();

		this.friendly = d.readBoolean();
		this.enabled = d.readBoolean();
		boolean persistent = d.readBoolean();

		setPersistent(persistent);
		this.action = 2;
		this.onActionChanged();

		// applyStats needs the template and level read above. homePos is rebuilt from the loaded
		// position, which for routed monsters is the saved home.
		applyStats();
		this.homePos = (this.x << 16 | this.y & 0xFFFF);

		this.slot0 = World.readOptionalString(d);
		this.slot1 = World.readOptionalString(d);
		this.slot2 = World.readOptionalString(d);
		this.slot3 = World.readOptionalString(d);

		this.active = d.readBoolean();
		this.targetId = d.readShort();

		if (d.readBoolean())
		{
			short lockId = d.readShort();
			short lockCounter = d.readShort();
			this.mirrored = d.readBoolean();
			this.reversed = d.readBoolean();

			// The current sprite is kept before the locked animation loads over it, so release can
			// free both.
			this.savedSprite = this.sprite;
			this.savedSequence = this.sequence;

			AnimationManager freeMgr = AnimationManager.getInstance();
			freeMgr.load(
					lockId, this
					);

			this.sequence = lockCounter;
			this.applyFrame();
		}
	}

	public final void release(){
		// Escort, summon and pet templates, and movers of kind 1, keep their resources.
		if ((this.template == null)	|| (this.template == Game.scene.escortTemplate) || (this.template == null) || (this.template == Game.scene.summonTemplate) || (this.template == Game.scene.petTemplate))
		{return;}
		if ((this.template.mover).kind == 1)
		{ return;}
		this.action = 2;
		this.onActionChanged();
		World world =
				World.getInstance();

		AnimationResource roleType = (AnimationResource) AnimationManager.getInstance().table.get((short) this.resourceRef.id);
		short[] currentSet = roleType.singleImage ? new short[]{roleType.imageId} : roleType.imageIds;
		boolean unused = true;
		int count = world.actors.size();
		for (int i = 0; i < count; i++) {
			Monster existing = world.actorArray[i];
			if ((existing != this) && (existing.template != null) && (existing.template == this.template))
			{
				unused = false;
				break;
			}
		}
		// Images are evicted only when no other actor shares this template. Every other actor's
		// image ids are filtered out. The filtered array is zero-padded, so zeros are skipped, and
		// a zero first entry means nothing is left.
		if (unused)
		{
			// keep only the images no other actor still uses
			int count2 = world.actors.size();

			for (int i = 0; i < count2; i++) {
				Monster existing2 = world.actorArray[i];
				if ((existing2 != this) && (existing2.template != null))
				{
					short[] nextSet = new short[currentSet.length];
					int nextIndex = 0;

					AnimationResource otherType = (AnimationResource) AnimationManager.getInstance().table.get(
							(short) existing2.resourceRef.id);
					if (otherType.singleImage)
					{
						int i2 = 0;
						for (int len = currentSet.length; i2 < len; i2++)
						{
							if (currentSet[i2] != otherType.imageId)
							{
								nextSet[nextIndex++] = currentSet[i2];
							}
						}
						currentSet = nextSet;
					}
					else {
						short[] exclude = otherType.imageIds;
						int i2 = 0;
						for (int len = currentSet.length; i2 < len; i2++) {
							boolean matched = true;

							int j = 0;
							for (int len2 = exclude.length; j < len2; j++)
							{
								if (currentSet[i2] == exclude[j])
								{
									matched = false;
									break;
								}
							}
							if (matched)
							{
								nextSet[nextIndex++] = currentSet[i2];
							}
						}

						currentSet = nextSet;
					}

					if (currentSet[0] == 0)
					{ break;}
				}
			}
			int len2 = currentSet.length;
			for (int i2 = 0; i2 < len2; i2++) {
				if (currentSet[i2] != 0)
				{
					ImageCache.getInstance().evict(
							currentSet[i2]
							);
				}
			}
		}
		this.template = null;

		AnimationManager seqMgr = AnimationManager.getInstance();
		Sprite tpl = this.sprite;
		if (tpl != null)
		{
			AnimationResource seq = (AnimationResource) seqMgr.table.get(
					tpl.id
					);
			if (seq != null)
			{

				seqMgr.cache.remove(
						seq.cacheKey
						);
			}
		}

		if (this.savedSprite != null)
		{

			AnimationManager eft = AnimationManager.getInstance();
			eft.release(this.savedSprite);

			eft = AnimationManager.getInstance();
			eft.release(this.sprite);
		}
	}
}
