/*
 * Tracks one item-collection goal in a quest chain. readFrom loads the item, target and level.
 * update polls the player's held count on each call, posts a progress message when that count
 * changes, and sets done once the target is reached, then hands control on through advance or end.
 * paint and getHeight pass to next once done; otherwise they draw one 21-pixel row with the icon
 * and a have/target count. getTexts describes the item loss that apply carries out.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tracks how many of item itemId the player holds against targetCount; apply takes that many
 * away.
 */
public final class CollectTask extends BagEntry {
	private int itemId;
	private int minLevel;
	private int targetCount;
	/**
	 * Held count seen on the previous update; update compares the fresh count with it to decide
	 * whether to post a message.
	 */
	private int collected;

	public CollectTask() {
	}

	/**
	 * After the base fields come the item id, the target count and a one-byte minimum level, in that
	 * order.
	 */
	public final void readFrom(DataInputStream stream) throws IOException {
		super.readFrom(stream);
		this.itemId = stream.readInt();
		this.targetCount = stream.readInt();
		this.minLevel = stream.readByte();
	}

	public final String[] getTexts() {
		String[] lines = new String[1];
		ItemDef item = Game.getItem((short) this.itemId);
		StringBuffer sb = new StringBuffer();

		sb.append("失去");
		sb.append(item.name);
		sb.append(this.targetCount);
		sb.append('个');
		lines[0] = sb.toString();

		return lines;
	}

	public final void apply() {
		Game.player.removeItem((short) this.itemId, this.targetCount);
		Game.player.refreshPotions();
	}

	public final int paint(Graphics g, int x, int y, int width) {
		if (this.done) {
			// When done with no successor, drawing falls through and shows the full count.
			if (this.next != null) return this.next.paint(g, x, y, width);
		}
		y += 3;
		StringBuffer sb = new StringBuffer();
		ItemDef item = Game.getItem((short) this.itemId);
		int have = Game.player.getItemAmount((short) this.itemId);
		Image icon = Game.navigator.sceneManager.nameFrame;
		g.drawImage(icon, x, y, 0);
		item.drawIcon(g, x + 2, y + 2);

		// Shows the live count until the target is met, then clamps it: holding 7 of a target of 5
		// shows (5/5).
		if ((have < this.targetCount) && (!this.done)) {
			sb.append(item.name).append(" ").append('(').append(have).append('/').append(this.targetCount).append(')');
		} else {
			sb.append(item.name).append(" ").append('(').append(this.targetCount).append('/').append(this.targetCount).append(')');
		}
		BitmapFont.getInstance().drawTextLine(g, sb.toString().toCharArray(), x + icon.getWidth() + 3, y + 3);
		// Must match the 21 returned by getHeight.
		return 21;
	}

	public final int getHeight(int width) {
		if ((this.done) && (this.next != null)) {
			return this.next.getHeight(width);
		}
		return 21;
	}

	public final void update() {
		ItemDef item = Game.getItem((short) this.itemId);

		int have = Game.player.getItemAmount((short) this.itemId);
		// An item equipped at minLevel counts as one more held.
		if (Game.player.hasEquipped(item, this.minLevel)) {
			have++;
		}
		// An unchanged count at or above the target finishes the task; end() closes it when
		// nothing follows.
		if (have == this.collected) {
			if (this.collected >= this.targetCount) {
				this.done = true;
				if (this.next == null) {
					end();
					return;
				}
				if (advance()) {
					return;
				}
				return;
			} else {
				this.done = false;
			}
		} else {
			// The count changed but stayed at or above the target, e.g. 6 to 7 with a target of 5:
			// no message, only advance.
			if ((this.collected >= this.targetCount) && (have >= this.targetCount)) {
				this.done = true;
				advance();
				return;
			}
			this.collected = have;
			Game.navigator.enqueueMessage(new StringBuffer().append(Game.getItem((short) this.itemId).name).append(have).append("/").append(this.targetCount).toString().toCharArray());
			// Outside state 2, reaching the target only records it; done stays false until a later
			// update with an unchanged count takes the branch above.
			if ((this.collected >= this.targetCount) && (Game.navigator.gameState == 2)) {
				StringBuffer sb = new StringBuffer();
				sb.append("物品：").append(item.name).append("收集齐了!");
				Game.navigator.tooltip.showText(sb.toString());
				this.done = true;
				advance();
				return;
			}
			this.done = false;
		}
		if (advance());
	}
}
