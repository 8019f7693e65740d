package com.fs.arpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The quest registry (任务): every quest of the game by id, their progress and their save state.
 *
 * Definitions come from /task.dat (big-endian): short count, then count times {short type, the
 * quest's definition} (types: see create; definition layout: BagEntry and the subclass). The id of
 * a quest is its position in the file; scripts address quests by it: command 98 with code 1
 * accepts a quest, with code 0 fails it, command 25 hands it in (BagEntry.complete).
 */
public final class AchievementTracker {
	/** Step type codes of create and of the definition files. */
	private static final int TYPE_GROUP = 0;
	private static final int TYPE_COLLECT = 1;

	private static AchievementTracker instance;

	private BagEntry[] quests;

	public static AchievementTracker getInstance() {
		if (instance == null) {
			instance = new AchievementTracker();
		}
		return instance;
	}

	private AchievementTracker() {
		reset();
	}

	/**
	 * Makes an empty entry of the given type, to be filled by readFrom: 0 a TaskGroup (steps that
	 * must all be done), 1 a CollectTask (hold a number of an item).
	 */
	public static BagEntry create(int type) {
		switch (type) {
		case TYPE_GROUP:
			return new TaskGroup();
		case TYPE_COLLECT:
			return new CollectTask();
		default:
			throw new IllegalArgumentException("task type " + type);
		}
	}

	/**
	 * Reads the definitions again, so every quest starts unaccepted with no progress (new game,
	 * or before a save is loaded). A missing or broken file leaves the quests read so far.
	 */
	public final void reset() {
		BagEntry[] list = new BagEntry[0];
		try {
			DataInputStream in = DrawUtil.openResource("/task.dat");
			int count = in.readShort();
			list = new BagEntry[count];
			for (int i = 0; i < count; i++) {
				BagEntry quest = create(in.readShort());
				quest.readFrom(in);
				list[i] = quest;
			}
			in.close();
		} catch (Exception e) {
		}
		quests = list;
		for (int i = 0; i < quests.length; i++) {
			if (quests[i] != null) {
				quests[i].init();
				quests[i].accepted = false;
			}
		}
	}

	/** The quest with this id, or null when there is none. */
	public final BagEntry get(short id) {
		if (id < 0 || id >= quests.length) {
			return null;
		}
		return quests[id];
	}

	/** Every main quest, in id order (the quest page's upper list, unknown ones included). */
	public final BagEntry[] getMainQuests() {
		return select(true);
	}

	/** Every side quest in id order, or null when there is none (the lower list). */
	public final BagEntry[] getSideQuests() {
		BagEntry[] list = select(false);
		return list.length == 0 ? null : list;
	}

	private BagEntry[] select(boolean main) {
		int count = 0;
		for (int i = 0; i < quests.length; i++) {
			if (quests[i] != null && quests[i].isMain == main) {
				count++;
			}
		}
		BagEntry[] list = new BagEntry[count];
		count = 0;
		for (int i = 0; i < quests.length; i++) {
			if (quests[i] != null && quests[i].isMain == main) {
				list[count++] = quests[i];
			}
		}
		return list;
	}

	/**
	 * The map id the quest in progress leads to (the minimap marks it): the first main quest in
	 * progress, else the first side quest in progress; -1 when none leads anywhere.
	 */
	public final int getQuestMapId() {
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0; i < quests.length; i++) {
				BagEntry quest = quests[i];
				if (quest != null && quest.isMain == (pass == 0) && quest.isInProgress()
						&& quest.getResult() != 0) {
					return quest.getResult();
				}
			}
		}
		return -1;
	}

	/**
	 * Re-checks every accepted quest that is neither failed nor finished, for example after the
	 * inventory changed or a script moved things around.
	 */
	public final void refresh() {
		if (Game.player == null) {
			return;
		}
		for (int i = 0; i < quests.length; i++) {
			BagEntry quest = quests[i];
			if (quest != null && quest.isInProgress()) {
				quest.update();
			}
		}
	}

	/**
	 * Save layout: short quest count, int byte length, then each quest's state (BagEntry.save).
	 * The length lets readFrom stay aligned even if the definitions changed since.
	 */
	public final void writeTo(DataOutputStream out) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream body = new DataOutputStream(bytes);
			for (int i = 0; i < quests.length; i++) {
				if (quests[i] != null) {
					quests[i].save(body);
				}
			}
			body.close();
			byte[] data = bytes.toByteArray();
			out.writeShort(quests.length);
			out.writeInt(data.length);
			out.write(data);
		} catch (Exception e) {
		}
	}

	/**
	 * Restores the states written by writeTo onto the quests of the current definitions; call
	 * reset first. With a different quest count nothing is restored.
	 */
	public final void readFrom(DataInputStream in) {
		try {
			int count = in.readShort();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			if (count != quests.length) {
				return;
			}
			DataInputStream body = new DataInputStream(new ByteArrayInputStream(data));
			for (int i = 0; i < count; i++) {
				if (quests[i] != null) {
					quests[i].restore(body);
				}
			}
			body.close();
		} catch (Exception e) {
		}
	}
}
