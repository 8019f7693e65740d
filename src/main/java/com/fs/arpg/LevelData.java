package com.fs.arpg;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * The monster part of a role file, read after the RoleData parts (layout at the top of RoleData):
 *   AnimationSet x5   actions 1 walk, 2 idle, 4 hurt, 5 stun, 7 die (AnimationSet.read layout)
 *   short startX, startY, endX, endY   the area the monster stays in (all 0 = anywhere)
 *   short (skipped); byte (skipped)
 *   short flags       bits: 0 alwaysMarked, 1 isBoss (boss fight), 2 passive, 3 ignoresTerrain
 *                     (see MonsterTemplate)
 *   ubyte mode        movement type: 0 straight, 1 diagonal
 *   short (skipped)
 *   byte  level       stat tier, the row of Monster.levelStats
 *   byte  count       1 = an NPC created by a script starts inactive
 *   boolean locked, triggersOnce (each trigger fires once per monster), hidden, enabled (an enemy),
 *           solid (top layer, not knocked back), flipped (bottom layer)
 *   AnimationSet      action 3 attack
 *   short n; n x {short itemId, short (unused), short chance%, byte minLevel, byte maxLevel}  drops
 *   short m; m x Trigger (layout at the top of Trigger)
 *   short k; k x {short type, short value}: 0 gold, 1 attackMode, 2 moveKind, 3 moveStep (pixels
 *           per walking update), 4 sightRange (pixels), 5 one route point (tileX << 8 | tileY)
 */
public class LevelData extends RoleData {
	/**
	 * Only types 1 to 5 and 7 map to a part; 6 and any other value return null.
	 */
	public AnimationSet	getPart(int type) {
		switch(type){
			case 1:return this.walkPart;
			case 2:return this.idlePart;
			case 3:return this.attackPart;
			case 4:return this.hurtPart;
			case 5:return this.stunPart;
			case 7:return this.dyingPart;
		}
		return null;
	}
	
	public AnimationSet walkPart;
	public AnimationSet idlePart;
	private AnimationSet hurtPart;
	private AnimationSet stunPart;
	private AnimationSet dyingPart;
	private AnimationSet attackPart;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public int flags;
	public int mode;
	public int level;
	public int count;
	public boolean locked;
	public boolean triggersOnce;
	public boolean hidden;
	public boolean enabled;
	public boolean solid;
	public boolean flipped;
	public short[] dropData;
	Trigger[] entries;
	int counter;
	short extraValue;
	// op types 1 to 5 of the role file's op list
	int attackMode;
	int moveKind;
	int moveStep;
	int sightRange;
	Vector routePoints = new Vector();

	public LevelData() {
		enabled = true;
	}

	/**
	 * Reads must follow the file layout field by field; the bare reads skip values so later fields
	 * stay aligned. Any exception is swallowed, leaving the fields read so far set and the rest at
	 * their old values.
	 */
	public void load(String filename) {
		try {
			DataInputStream in = RoleManager.getInstance().openRoleStream(filename);
			read(in);
			walkPart = AnimationSet.read(in);
			idlePart = AnimationSet.read(in);
			hurtPart = AnimationSet.read(in);
			stunPart = AnimationSet.read(in);
			dyingPart = AnimationSet.read(in);
			startX = in.readShort();
			startY = in.readShort();
			endX = in.readShort();
			endY = in.readShort();
			in.readShort();
			in.read();
			flags = in.readShort();
			mode = in.read();
			in.readShort();
			level = in.readByte();
			count = in.readByte();
			locked = in.readBoolean();
			triggersOnce = in.readBoolean();
			hidden = in.readBoolean();
			enabled = in.readBoolean();
			solid = in.readBoolean();
			flipped = in.readBoolean();
			attackPart = AnimationSet.read(in);

			int dropCount = in.readShort();
			// Five shorts per drop record, e.g. 3 drops give 15 slots; the last two come
			// from signed bytes.
			dropData = new short[dropCount * 5];
			for (int i = 0; i < dropData.length; i = i + 5) {
				dropData[i] = in.readShort();
				dropData[i + 1] = in.readShort();
				dropData[i + 2] = in.readShort();
				dropData[i + 3] = in.readByte();
				dropData[i + 4] = in.readByte();
			}

			int triggerCount = in.readShort();
			entries = new Trigger[triggerCount];
			Trigger trigger = null;
			for (int i = 0; i < triggerCount; ++i) {
				trigger = new Trigger();
				trigger.load(in);
				entries[i] = trigger;
			}

			// Op type 0 is kept in counter (the gold), 1 to 4 in the params below, and each type 5
			// adds one route point.
			int operCount = in.readShort();
			for (int i = 0; i < operCount; ++i) {
				short operType = in.readShort();
				switch (operType) {
					case 0:
						counter = in.readShort();
						break;
					case 1:
						attackMode = in.readShort();
						break;
					case 2:
						moveKind = in.readShort();
						break;
					case 3:
						moveStep = in.readShort();
						break;
					case 4:
						sightRange = in.readShort();
						break;
					case 5:
						routePoints.addElement(new Integer(in.readShort()));
						break;
				}
			}
			in.close();
		} catch (Exception ignored) {
		}
	}

	public final void process(Monster monster) {
		if (entries == null) {
			return;
		}
		// While an entry is running for the monster, advance it one step per call and start no other entry
		// until its last step finishes.
		if (monster.triggerRunning) {
			if (!this.entries[monster.triggerIndex].isStepDone(monster)) {
				this.entries[monster.triggerIndex].runStep(monster);
				return;
			}
			this.entries[monster.triggerIndex].finishStep(monster);
			monster.stepTicks = -1;
			++monster.stepIndex;
			if (monster.stepIndex < this.entries[monster.triggerIndex].steps.length) {
				this.entries[monster.triggerIndex].beginStep(monster);
				return;
			}
			monster.triggerRunning = false;
		}
		int entryCount = this.entries.length;
		for (int i = 0; i < entryCount; ++i) {
			// When triggersOnce is set, entries already marked fired for the monster are skipped.
			if (this.triggersOnce) {
				if (Trigger.hasFired(monster, i)) {
					continue;
				}
			}
			// Cleared before matching so a non-zero value after beginStep comes only from this
			// entry; it then records the entry as fired with the ticks since the scene started.
			Trigger.pendingCode = 0;
			if (!this.entries[i].matches(monster)) {
				continue;
			}
			monster.triggerRunning = true;
			monster.triggerIndex = i;
			monster.stepIndex = 0;
			monster.lastTick = FrameCounter.now;
			this.entries[i].beginStep(monster);
			if (Trigger.pendingCode == 0) {
				break;
			}
			int timeSpent = (int) (FrameCounter.now - Game.navigator.lastActionTime);
			Trigger.markFired(monster, i, timeSpent, Trigger.pendingCode);
			// At most one entry starts per call.
			break;
		}
	}
}
