package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A quest, or one step of a quest, as the quest log and the scripts see it (CollectTask and
 * TaskGroup are the kinds of steps). Steps chain through next: when a step is done the next one
 * takes over, and the quest is finished when the last step of the chain is done.
 *
 * Definition layout (read by readFrom, big-endian, strings as UTF): UTF title ("" for a step that
 * is not a quest of its own), UTF description, boolean isMain, short result (the map id the step
 * leads to, 0 = none), byte n and n int rewards (see rewards), boolean hasNext and, if set, short
 * type (see AchievementTracker.create) followed by the next step's own definition. A subclass's
 * fields follow these.
 */
public abstract class BagEntry {
	/** Quest name shown in the log and in the script notices. */
	public char[] title;
	public char[] description;
	/** Main quest (主线任务) or side quest (支线任务). */
	public boolean isMain;
	/** The map id (minimap node) this step leads to, 0 = none; see getResult. */
	public int result;
	/**
	 * Given when a script hands the quest in (complete). The top byte is the kind: 0 experience, 1
	 * money, 3 真元 (skill points), each with the amount in the low 16 bits; 2 an item, id in
	 * bits 8-23 and count in the low byte.
	 */
	public int[] rewards;
	/** The step that follows this one, or null for the last step. */
	public BagEntry next;

	/** The quest is known to the player: a script accepted it or it failed (shown in the log). */
	public boolean accepted;
	public boolean failed;
	/** The objectives of this step are met. */
	public boolean done;

	public void readFrom(DataInputStream stream) throws IOException {
		this.title = stream.readUTF().toCharArray();
		this.description = stream.readUTF().toCharArray();
		this.isMain = stream.readBoolean();
		this.result = stream.readShort();
		this.rewards = new int[stream.readUnsignedByte()];
		for (int i = 0; i < this.rewards.length; i++)
			this.rewards[i] = stream.readInt();
		if (stream.readBoolean()) {
			this.next = AchievementTracker.create(stream.readShort());
			this.next.readFrom(stream);
		}
	}

	/**
	 * State layout, mirrored by restore: accepted, failed, done, then whether next follows and its
	 * state. The definition itself is not saved; restore needs an entry built by readFrom.
	 */
	public void save(DataOutputStream out) {
		try {
			out.writeBoolean(this.accepted);
			out.writeBoolean(this.failed);
			out.writeBoolean(this.done);
			out.writeBoolean(this.next != null);
			if (this.next != null)
				this.next.save(out);
		} catch (Exception e) {
		}
	}

	public void restore(DataInputStream in) {
		try {
			this.accepted = in.readBoolean();
			this.failed = in.readBoolean();
			this.done = in.readBoolean();
			if (in.readBoolean())
				this.next.restore(in);
		} catch (Exception e) {
		}
	}

	/**
	 * Starts the step over: progress and failure are cleared. Whether it is accepted is left as
	 * it is.
	 */
	public void init() {
		this.done = false;
		this.failed = false;
	}

	/** Re-checks the progress of this step; may set done and hand over to next (see advance). */
	public abstract void update();

	/** Applies what handing the step in costs, for example takes the collected items. */
	public abstract void apply();

	/** Texts telling what handing the step in costs, or null. */
	public abstract String[] getTexts();

	/** Draws the progress of the current step at (x, y) within width; returns the height used. */
	public abstract int paint(Graphics g, int x, int y, int width);

	public abstract int getHeight(int width);

	/**
	 * The map id of the step now in progress: this one, or a following one once this is done.
	 */
	public int getResult() {
		if (this.done && this.next != null)
			return this.next.getResult();
		return this.result;
	}

	/**
	 * When this step is done and another follows, the next step takes over: it becomes accepted
	 * and is updated. Returns true when it did, so the caller leaves its own progress alone.
	 */
	protected boolean advance() {
		if (!this.done || this.next == null)
			return false;
		this.next.accepted = true;
		this.next.update();
		return true;
	}

	/**
	 * The last step of the chain is done: the quest is finished and no longer needs updates (see
	 * isFinished).
	 */
	protected void end() {
		this.done = true;
	}

	/** True when the last step of the chain is done. */
	public final boolean isFinished() {
		BagEntry last = this;
		while (last.next != null)
			last = last.next;
		return last.done;
	}

	/** Accepted, and neither failed nor finished. */
	public final boolean isInProgress() {
		return this.accepted && !this.failed && !isFinished();
	}

	/**
	 * A script hands the quest in (script command 25): every step of the chain applies its cost
	 * (for example hands over the collected items) and counts as done, then the rewards are given.
	 */
	public void complete() {
		for (BagEntry step = this; step != null; step = step.next) {
			step.apply();
			step.done = true;
		}
		Player player = Game.player;
		for (int i = 0; rewards != null && i < rewards.length; i++) {
			int amount = rewards[i] & 0xffff;
			switch (rewards[i] >>> 24) {
			case 0:
				player.addExp(amount);
				break;
			case 1:
				player.addMoney(amount);
				break;
			case 2:
				player.addItem((short) (rewards[i] >> 8), rewards[i] & 0xff, true);
				break;
			case 3:
				// 真元 is stat 11 (skill points)
				player.addStatValue(11, amount);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Key handling while this quest's notice is on screen. Returns true when the key closes it:
	 * confirm (FIRE, '5'), either soft key, or the confirm code 200 that dialogs pass on.
	 */
	public boolean handleKey(int key) {
		return key == -5 || key == 53 || key == -6 || key == -7 || key == 200;
	}
}
