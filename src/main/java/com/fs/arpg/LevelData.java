package com.fs.arpg;

import java.io.DataInputStream;

public final class LevelData {
	/**
	 * Only types 1 to 5 and 7 map to a part; 6 and any other value return null.
	 */
	public Picture	getPart(int type) {
		switch(type){
			case 1:return this.mainPart;
			case 2:return this.subPart;
			case 3:return this.iconPart;
			case 4:return this.leftPart;
			case 5:return this.rightPart;
			case 7:return this.extraPart;
		}
		return null;
	}
	
	public Picture mainPart;
	public Picture subPart;
	private Picture leftPart;
	private Picture rightPart;
	private Picture extraPart;
	private Picture iconPart;
	public int startX;
	public int startY;
	public int endX;
	public int endY;
	public int flags;
	public int mode;
	public int level;
	public int count;
	public boolean locked;
	public boolean visible;
	public boolean hidden;
	public boolean enabled;
	public boolean solid;
	public boolean flipped;
	public short[] triggerData;
	Trigger[] entries;
	int counter;
	short extraValue;

	public LevelData() {
		enabled = true;
	}

	/**
	 * Reads must follow the file layout field by field; the bare reads skip values so later fields
	 * stay aligned. Any exception is swallowed, leaving the fields read so far set and the rest at
	 * their old values.
	 */
	final void load(String filename) {
		try {
			RoleManager roleLoader = RoleManager.getInstance();
			DataInputStream in = roleLoader.openRoleStream(filename);
			in.readShort();
			in.readUTF();
			mainPart = Picture.read(in);
			subPart = Picture.read(in);
			leftPart = Picture.read(in);
			rightPart = Picture.read(in);
			extraPart = Picture.read(in);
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
			visible = in.readBoolean();
			hidden = in.readBoolean();
			enabled = in.readBoolean();
			solid = in.readBoolean();
			flipped = in.readBoolean();
			iconPart = Picture.read(in);

			int triggerCount = in.readShort();
			// Five shorts per trigger record, e.g. 3 triggers give 15 slots; the last two come
			// from signed bytes.
			triggerData = new short[triggerCount * 5];
			for (int i = 0; i < triggerData.length; i = i + 5) {
				triggerData[i] = in.readShort();
				triggerData[i + 1] = in.readShort();
				triggerData[i + 2] = in.readShort();
				triggerData[i + 3] = (short) in.readByte();
				triggerData[i + 4] = (short) in.readByte();
			}

			int mapCount = in.readShort();
			entries = new Trigger[mapCount];
			Trigger m = null;
			for (int i = 0; i < mapCount; ++i) {
				m = new Trigger();
				m.load(in);
				entries[i] = m;
			}

			// Only op type 0 is kept, in counter; types 1 to 4 still consume their short so the
			// stream stays aligned.
			int operCount = in.readShort();
			for (int i = 0; i < operCount; ++i) {
				short operType = in.readShort();
				switch (operType) {
					case 0:
						counter = in.readShort();
						break;
					case 1:
						in.readShort();
						break;
					case 2:
						in.readShort();
						break;
					case 3:
						in.readShort();
						break;
					case 4:
						in.readShort();
						break;
				}
			}
			in.close();
		} catch (Exception ignored) {
		}
	}

	public final void process(Monster monsterList) {
		Monster m = monsterList;
		if (entries == null) {
			return;
		}
		// While an entry is running for m, advance it one step per call and start no other entry
		// until its last step finishes.
		if (m.dirty) {
			if (!this.entries[m.stepX].isStepDone(m)) {
				this.entries[m.stepX].runStep(m);
				return;
			}
			this.entries[m.stepX].finishStep(m);
			m.spawnX = -1;
			++m.stepY;
			if (m.stepY < this.entries[m.stepX].steps.length) {
				this.entries[m.stepX].beginStep(m);
				return;
			}
			m.dirty = false;
		}
		int entryCount = this.entries.length;
		for (int i = 0; i < entryCount; ++i) {
			// When visible is set, entries already marked fired for m are skipped.
			if (this.visible) {
				if (Trigger.hasFired(m, i)) {
					continue;
				}
			}
			// Cleared before matching so a non-zero value after beginStep comes only from this
			// entry; it then records the entry as fired with the ticks since the scene started.
			Trigger.pendingCode = 0;
			if (!this.entries[i].matches(m)) {
				continue;
			}
			m.dirty = true;
			m.stepX = i;
			m.stepY = 0;
			m.lastTick = FrameCounter.now;
			this.entries[i].beginStep(m);
			if (Trigger.pendingCode == 0) {
				break;
			}
			int timeSpent = (int) (FrameCounter.now - Game.scene.startTime);
			Trigger.markFired(m, i, timeSpent, Trigger.pendingCode);
			// At most one entry starts per call.
			break;
		}
	}
}
