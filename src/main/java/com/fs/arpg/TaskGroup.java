/*
 * Groups child entries, each built by AchievementTracker.create from its type, into one quest
 * step. update returns at once if advance succeeds. Otherwise it updates every child, sets done
 * only if every child is done, and calls advance again. Paint, height, texts, init and apply go to
 * the children in order. Once done with a next, painting and height pass to next instead.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TaskGroup extends BagEntry {
	private BagEntry[] children;

	public TaskGroup() {
	}

	public final void readFrom(DataInputStream stream) throws IOException {
		super.readFrom(stream);

		// Each child is stored as its type short followed by its own readFrom data.
		int count = stream.readShort();
		this.children = new BagEntry[count];

		for (int i = 0; i < count; i++) {
			int entryType = stream.readShort();
			BagEntry entry = AchievementTracker.create(entryType);

			entry.readFrom(stream);
			this.children[i] = entry;
		}
	}

	/**
	 * Layout: three flags (accepted, failed, done), then each child's state in order, then a flag
	 * for whether next follows.
	 * restore must read in the same order, with children already built by readFrom.
	 */
	public final void save(DataOutputStream out) {
		try {
			out.writeBoolean(this.accepted);
			out.writeBoolean(this.failed);
			out.writeBoolean(this.done);

			int i = 0;

			for (int len = this.children.length; i < len; ++i) {
				this.children[i].save(out);
			}

			out.writeBoolean(this.next != null);

			if (this.next != null)
				this.next.save(out);
		} catch (Exception e) {
		}
	}

	public final void restore(DataInputStream in) {
		try {
			this.accepted = in.readBoolean();
			this.failed = in.readBoolean();
			this.done = in.readBoolean();

			int i = 0;

			for (int len = this.children.length; i < len; ++i) {
				// Children must already exist from readFrom, and read back in the order save wrote
				// them.
				this.children[i].restore(in);
			}

			if (in.readBoolean())
				this.next.restore(in);
		} catch (Exception e) {
		}
	}

	public final int getResult() {
		// The group's own result applies when there is no next or next's result is 0.
		if ((this.next == null) || (this.next.result == 0)) {
			return this.result;
		}

		if (!this.done) {
			int i = 0;

			for (int len = this.children.length; i < len; ++i) {
				// Reduces to a child that is not done and has a non-zero result; the first such
				// child's result wins.
				if (((this.children[i].done) || (this.children[i].getResult() != 0))
						&& (!this.children[i].done)) {
					return this.children[i].getResult();
				}
			}

			return this.result;
		}

		// Done with a next that has a result: next decides.
		return this.next.getResult();
	}

	public final void apply() {
		int i = 0;

		for (int len = this.children.length; i < len; ++i)
			this.children[i].apply();
	}

	public final String[] getTexts() {
		// The children together must return at most 20 lines for this buffer.
		String[] lines = new String[20];
		int count = 0;
		int i = 0;

		for (int len = this.children.length; i < len; ++i) {
			String[] sub = this.children[i].getTexts();

			// A child returning null adds no lines.
			if (sub == null) continue;
			System.arraycopy(sub, 0, lines, count, sub.length);
			count += sub.length;
		}

		String[] result = new String[count];
		System.arraycopy(lines, 0, result, 0, count);
		return result;
	}

	public final void init() {
		super.init();

		int i = 0;

		for (int len = this.children.length; i < len; ++i)
			this.children[i].init();
	}

	public final int paint(Graphics g, int x, int y, int width) {
		if ((this.done) && (this.next != null))
			return this.next.paint(g, x, y, width);

		int top = y;
		int i = 0;

		for (int len = this.children.length; i < len; ++i)
			y += this.children[i].paint(g, x, y, width);

		// Sum of the children's row heights, e.g. two CollectTask children give 42.
		return y - top;
	}

	public final int getHeight(int width) {
		if ((this.done) && (this.next != null))
			return this.next.getHeight(width);

		int height = 0;
		int i = 0;

		for (int len = this.children.length; i < len; ++i)
			height += this.children[i].getHeight(width);

		return height;
	}

	public final void update() {
		// A successful advance skips polling the children this call.
		if (advance()) return;

		// Any unfinished child clears this; a group with no children stays done.
		this.done = true;

		int i = 0;

		for (int len = this.children.length; i < len; ++i) {
			this.children[i].update();

			if (!this.children[i].done)
				this.done = false;
		}

		advance();
	}
}
