/*
 * Draws three menu screens for the hero on a 320x240 canvas: a status panel with stats, equipment
 * and sect, a quest log with main and side lists or one quest's details and rewards, and an
 * inventory grid with a detail pane. Cursors, scroll offsets, focus flags, images and char[]
 * labels come from fields that are set outside these methods, and the draw methods only read them.
 * The exceptions are animTick, detailScrollY, hasItemReward, tipTitle and tipBody, which drawing
 * itself updates. Each clipped list or pane resets the clip to the full screen afterwards, so the
 * drawing that follows is not cut off.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screens: character status, quest log and inventory.
 */
public final class AlchemyScreen {
	private byte[] refinePlayerLevels = { 1, 1, 1, 1, 1, 40, 40, 50, 50 };
	private ScreenHost host;
	public String[] optionNames;
	private String[] bookTypeNames = { "\u5929\u4e66", "\u9752\u5143", "\u7384\u5929" };
	boolean active = false;
	boolean needsRefresh;
	int state = 1;
	/** First visible row of the inventory grid. */
	private int gridScrollRow;
	char[] tipText;
	private int selectedIndex;
	/**
	 * When this flag and sideListFocused are both false while the screen is active, the quest log
	 * draws listCursorImage beside the list chosen by listSelection instead of highlighting a row.
	 */
	private boolean mainListFocused;
	private boolean sideListFocused;
	/** Which quest list is selected: 0 = upper, 1 = lower. */
	private int listSelection;
	private int sideListCursor;
	private int sideListScroll;
	private int mainListCursor;
	private int mainListScroll;
	private boolean loaded = false;
	private Quest[] sideQuests;
	private Quest[] mainQuests;
	private boolean showingQuestDetail;
	private boolean showingItemTip;
	private Quest selectedQuest;
	private boolean hasItemReward;
	char[] mainQuestTag;
	char[] sideQuestTag;
	char[] rewardTitle;
	char[] expRewardLabel;
	char[] essenceRewardLabel;
	char[] moneyRewardLabel;
	char[] hpLabel;
	char[] mpLabel;
	char[] attackLabel;
	char[] defenseLabel;
	char[] critLabel;
	char[] dodgeLabel;
	char[] statusCompletedText;
	char[] statusInProgressText;
	char[] statusNotAcceptedText;
	char[] lockedQuestName;
	char[] statusFinishedText;
	char[] mainListTitle;
	char[] sideListTitle;
	char[] backLabel;
	char[] promptText;
	char[] hintText;
	char[] confirmLabel;
	char[] descriptionLabel;
	Image statFrameImage;
	private ItemSlot[] bagItems;
	private ItemSlot selectedItem;
	private boolean tabFocused;
	private Image slotCapImage;
	private Image slotEdgeImage;
	private Image smallDigitsImage;
	private Image numberFontImage;
	private Image listCursorImage;
	private Image equippedMarkImage;
	private Image lockedSkillImage;
	Image cellImage;
	private Image activeTabImage;
	private Image inactiveTabImage;
	Image panelImage;
	TextRenderer textRenderer;
	private int activeTab;
	private int cursorSlot;
	/**
	 * Vertical offset of the item detail text. drawInventory lowers it by one on each draw while
	 * the details overflow, and wraps it back to 84 once the text has scrolled past its end.
	 */
	private int detailScrollY;
	private char[] tipTitle;
	private char[] tipBody;
	/**
	 * Counts draws of the status panel. (animTick >> 1) % 4 picks the hero's animation frame, so
	 * each of the four frames stays on screen for two draws.
	 */
	private int animTick;
	boolean tooltipVisible;
	private char[] tooltipText;
	char[][] cityNames;
	private String[] equipTabNames = { "\u88c5\u5907", "\u7269\u54c1", "\u6750\u6599" };
	private int selectedSect;
	private Image sectBadgeTianshu;
	private Image sectBadgeQingyuan;
	private Image sectBadgeXuantian;
	private Image sectNameImage;
	private Image sectEmblemFrame;
	private Image sectEmblemImage;
	private int scrollOffset;
	private int scrollLimit;

	/**
	 * Draws the status panel: six stat boxes, three equipment rows, the sect badge and emblem, and
	 * the money and essence lines.
	 */
	private final void drawCharacterPanel(Graphics graphics) {
		drawFrame(graphics, 0, 30);
		Game.hero.sprite.draw(graphics, 1, (animTick >> 1) % 4, 160, 146, Game.hero);
		animTick++;
		// The three arrays line up by index. Even indexes go in the left column (x 22) and odd
		// ones in the right column (x 212), over rows at y 74, 104 and 134.
		char[][] labels = { hpLabel, mpLabel, attackLabel, defenseLabel, critLabel, dodgeLabel };
		int[] values = { Game.hero.hp, Game.hero.mp, Game.hero.attack, Game.hero.defense, Game.hero.crit,
				Game.hero.dodge };
		int[] xs = { 22, 212, 22, 212, 22, 212 };
		int[] ys = { 74, 74, 104, 104, 134, 134 };
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < labels.length; i++) {
			graphics.drawImage(statFrameImage, xs[i], ys[i], 0);
			// Each stat box is the frame image, then a 10-pixel-wide strip taken from source x 20
			// beside it, then the whole frame again with transform 2 at an offset of width + 8.
			DrawUtil.drawRegion(graphics, statFrameImage, xs[i] + statFrameImage.getWidth(), ys[i], 20, 0, 10,
					statFrameImage.getHeight());
			DrawUtil.drawTransformedRegion(graphics, statFrameImage, 0, 0, statFrameImage.getWidth(),
					statFrameImage.getHeight(), 2, xs[i] + statFrameImage.getWidth() + 8, ys[i], 0);
			graphics.setColor(15980846);
			textRenderer.drawChars(graphics, labels[i], xs[i] + 12, ys[i] + 11);
			graphics.setColor(14374958);
			buffer.delete(0, buffer.length());
			// The buffer is cleared and reused for each stat. With six labels, labels.length >> 1
			// is 3, so only i = 4 and 5 get the suffix.
			buffer.append(values[i]);
			// the last two stats are percentages
			if (i > labels.length >> 1) {
				buffer.append("%");
			}
			textRenderer.drawString(graphics, buffer.toString(), xs[i] + 44, ys[i] + 11, 0);
		}
		// Rows for equipment[0] to equipment[2], each 23 pixels below the one before, starting at
		// y 168. Empty slots still draw their frame.
		for (int i = 0; i < 3; i++) {
			graphics.setColor(4276288);
			graphics.drawRect(85, 168 + i * 23, 20, 20);
			ItemSlot slot = Game.hero.equipment[i];
			int y = 168 + i * 23;
			graphics.setColor(1315860);
			graphics.fillRect(115, y, 90, 20);
			graphics.setColor(0);
			graphics.drawLine(115, y + 1, 205, y + 1);
			graphics.drawLine(115, y + 18, 205, y + 18);
			graphics.setColor(4276288);
			graphics.drawLine(115, y, 205, y);
			graphics.drawLine(115, y + 19, 205, y + 19);
			graphics.drawImage(slotEdgeImage, 160 - (slotEdgeImage.getWidth() >> 1), y, 0);
			graphics.drawImage(slotEdgeImage, 160 - (slotEdgeImage.getWidth() >> 1), y + 19, 0);
			graphics.drawImage(slotCapImage, 110, y - 3, 0);
			DrawUtil.drawTransformedRegion(graphics, slotCapImage, 0, 0, slotCapImage.getWidth(),
					slotCapImage.getHeight(), 2, 210, y - 3, 24);
			if (slot != null) {
				slot.template.drawIcon(graphics, 87, 168 + i * 23 + 2);
				graphics.setColor(ItemSlot.getQualityColor(slot.template.quality));
				// Subtraction binds tighter than >>, so this is (320 - width) / 2, which centres
				// the name on the screen. A 60-pixel name starts at x 130.
				textRenderer.drawChars(graphics, slot.template.name,
						320 - textRenderer.charsWidth(slot.template.name) >> 1, 168 + i * 23 + 5);
			}
		}
		int skillIndex = 0;
		int sect;
		Image badge;
		// Sect 0 uses skill index 0, sect 1 uses 9, and any other value uses 18. That index
		// selects the skillUnlocked entry that decides the lock overlay below.
		if ((sect = Game.hero.sect) == 0) {
			badge = sectBadgeTianshu;
		} else if (sect == 1) {
			skillIndex = 9;
			badge = sectBadgeQingyuan;
		} else {
			skillIndex = 18;
			badge = sectBadgeXuantian;
		}
		graphics.drawImage(badge, 30, 188, 0);
		int width = sectNameImage.getWidth();
		// The sect name image holds three frames stacked vertically, and the sect number chooses
		// the row. The emblem image below is cut into a 3x3 grid, and column 0 of the same row is
		// drawn.
		int frameHeight = sectNameImage.getHeight() / 3;
		DrawUtil.drawRegion(graphics, sectNameImage, 38, 193, 0, frameHeight * sect, width, frameHeight);
		graphics.drawImage(sectEmblemFrame, 32, 164, 0);
		int emblemWidth = sectEmblemImage.getWidth() / 3;
		int emblemHeight = sectEmblemImage.getHeight() / 3;
		DrawUtil.drawRegion(graphics, sectEmblemImage, 35, 165, 0, sect * emblemHeight, emblemWidth, emblemHeight);
		graphics.setColor(0);
		graphics.fillRect(49, 178, 6, 7);
		graphics.setColor(16776960);
		// Copies a 4x5 cell from source x 4 of smallDigitsImage onto the 6x7 black box filled just
		// before.
		DrawUtil.drawRegion(graphics, smallDigitsImage, 50, 179, 4, 0, 4, 5);
		if (!Game.hero.skillUnlocked[skillIndex]) {
			graphics.drawImage(lockedSkillImage, 35, 165, 0);
		}
		graphics.setColor(3457014);
		textRenderer.drawString(graphics,
				new StringBuffer().append("\u91d1\u94b1\uff1a").append(Game.hero.getMoney()).toString(), 226, 180, 0);
		textRenderer.drawString(graphics,
				new StringBuffer().append("\u771f\u5143\uff1a").append(Game.hero.essence).toString(), 226, 196, 0);
		drawNameBar(graphics, false, true);
	}

	/**
	 * Shows either one quest's details and rewards, when showingQuestDetail is set, or the main
	 * and side quest lists with their scroll bars.
	 */
	private final void drawQuestLog(Graphics graphics) {
		if (showingQuestDetail) {
			graphics.setColor(10063436);
			drawPanelBox(graphics, 6, 45, 184, 170, 0);
			char[] tag = sideQuestTag;
			if (selectedQuest.isMain) {
				tag = mainQuestTag;
			}
			graphics.setColor(16736546);
			textRenderer.drawChars(graphics, tag, 14, 48);
			graphics.setColor(911787);
			textRenderer.drawChars(graphics, selectedQuest.name, 46, 49);
			graphics.setColor(16121788);
			textRenderer.drawChars(graphics, descriptionLabel, 14, 62);
			// The description gets 138 pixels minus the height of the progress block, so the
			// progress still fits below. For example, a progress height of 30 leaves 108.
			// drawWrapped returns the height it used, and that height places the progress block.
			int maxHeight = 138 - selectedQuest.getProgressHeight(176);
			graphics.setColor(16121788);
			int textHeight = textRenderer.drawWrapped(graphics, selectedQuest.description, 14, 77, 176, maxHeight, 1);
			graphics.setColor(977321);
			selectedQuest.drawProgress(graphics, 14, textHeight + 77, 176);
			int y = 57;
			drawPanelBox(graphics, 195, 57, 120, 158, 0);
			graphics.setColor(16736801);
			textRenderer.drawChars(graphics, rewardTitle, 203, 45);
			int[] rewards = selectedQuest.rewards;
			hasItemReward = false;
			int length = rewards.length;
			for (int i = 0; i < length; i++) {
				StringBuffer buffer = new StringBuffer();
				// the top byte of a reward holds its type
				switch (rewards[i] >>> 24) {
				case 0: {
					graphics.setColor(16304407);
					// Experience, money and essence amounts take the low 16 bits of the reward
					// entry.
					buffer.append(expRewardLabel).append(':').append(rewards[i] & 0xffff);
					textRenderer.drawChars(graphics, buffer.toString().toCharArray(), 203, y + 6);
					break;
				}
				case 1: {
					graphics.setColor(1478399);
					buffer.append(moneyRewardLabel).append(':').append(rewards[i] & 0xffff);
					textRenderer.drawChars(graphics, buffer.toString().toCharArray(), 203, y + 6);
					break;
				}
				case 2: {
					graphics.setColor(977321);
					hasItemReward = true;
					// The item id is bits 8 to 23 and the amount is the low byte. For example,
					// 0x02001203 >> 8 is 0x020012, the short cast keeps 0x0012 = 18, and
					// 0x02001203 & 0xff gives 3.
					short itemId = (short) (rewards[i] >> 8);
					int amount = rewards[i] & 0xff;
					ItemTemplate item = Game.findItem(itemId);
					tipTitle = item.name;
					// For item types 1 and 2, the tip shows the attack or defense text from entry
					// 0 or 1 of getBonusTexts(1). Every other type shows the item's description.
					if (item.type != 1 && item.type != 2) {
						tipBody = item.description;
					} else {
						StringBuffer bonus = new StringBuffer();
						if (item.type == 1) {
							bonus.append(attackLabel);
							bonus.append(new ItemSlot(item).getBonusTexts(1)[0]);
						} else {
							bonus.append(defenseLabel);
							bonus.append(new ItemSlot(item).getBonusTexts(1)[1]);
						}
						tipBody = bonus.toString().toCharArray();
					}
					// The tip fields are overwritten for each item reward, so a quest with several
					// item rewards keeps only the last one's title and body for the tip panel.
					graphics.drawImage(cellImage, 203, y, 0);
					StringBuffer line = new StringBuffer();
					line.append(item.name).append(" ").append('X').append(amount);
					item.drawIcon(graphics, 205, y + 1);
					textRenderer.drawChars(graphics, line.toString().toCharArray(), 205 + cellImage.getWidth(), y + 3);
					break;
				}
				case 3: {
					graphics.setColor(16304407);
					buffer.append(essenceRewardLabel).append(':').append(rewards[i] & 0xffff);
					textRenderer.drawChars(graphics, buffer.toString().toCharArray(), 203, y + 6);
					break;
				}
				default:
					break;
				}
				// Every entry advances y by one cell height plus 1, so a reward of an unknown type
				// leaves an empty row.
				y += cellImage.getHeight() + 1;
			}
			// With an item reward and no tip open, the bar offers confirm and back. Otherwise the
			// default name bar is drawn.
			if (hasItemReward && !showingItemTip) {
				drawThreeLabels(graphics, confirmLabel, backLabel, null);
			} else {
				drawNameBar(graphics, false, true);
			}
			if (showingItemTip) {
				// The panel height is the body's wrapped height at width 220 plus 28 pixels for
				// the title and padding.
				drawPanelBox(graphics, 45, 115, 230, textRenderer.measureWrapped(tipBody, 220) + 16 + 2 + 10, 0);
				StringBuffer title = new StringBuffer();
				title.append(tipTitle);
				graphics.setColor(16313003);
				textRenderer.drawString(graphics, title.toString(), 160, 120, 17);
				textRenderer.drawParagraph(graphics, tipBody, 50, 138, 220);
			}
			return;
		}
		// Rows start at mainListScroll and are 22 pixels apart from y 68. The clip hides any row
		// that falls outside the 75-pixel panel.
		drawPanelBox(graphics, 46, 60, 230, 75, 0);
		graphics.setClip(46, 60, 230, 75);
		int y = 68;
		int index = mainListScroll;
		int length = mainQuests.length;
		for (; index < length; index++) {
			Quest quest = mainQuests[index];
			// The highlight appears only while the screen is active, the main list has focus and
			// the row is the cursor row.
			if (active && mainListFocused && index == mainListCursor) {
				DrawUtil.drawHighlight(graphics, 49, y + 4 - 3, 208, 18, 16765299);
			}
			graphics.setColor(15919300);
			// A quest that is not accepted, not completed and not finished shows lockedQuestName
			// in place of its real name. For the others, the accepted colour overrides the
			// completed-but-not-accepted colour.
			if (!quest.accepted && !quest.isCompleted() && !quest.finished) {
				graphics.setColor(15546624);
				textRenderer.drawChars(graphics, lockedQuestName, 59, y + 4 + 1);
			} else {
				if (!quest.accepted && quest.isCompleted()) {
					graphics.setColor(1412863);
				}
				if (quest.accepted) {
					graphics.setColor(11599380);
				}
				textRenderer.drawChars(graphics, quest.name, 59, y + 4 + 1);
			}
			// Later checks override earlier ones. Not accepted and not completed gives the
			// not-accepted text, accepted and not completed gives the in-progress text, and
			// finished overrides both.
			char[] status = statusCompletedText;
			if (!quest.accepted && !quest.isCompleted()) {
				status = statusNotAcceptedText;
			}
			if (quest.accepted && !quest.isCompleted()) {
				status = statusInProgressText;
			}
			if (quest.finished) {
				status = statusFinishedText;
			}
			int statusWidth = textRenderer.charsWidth(status);
			// The status is right-aligned so that it ends at x 252. The side list uses x 249.
			textRenderer.drawChars(graphics, status, 264 - statusWidth - 12, y + 4 + 1);
			y += 22;
		}
		graphics.setClip(0, 0, 320, 240);
		textRenderer.drawScrollBar(graphics, 263, 58, 75, mainListCursor, mainQuests.length);
		drawPanelBox(graphics, 46, 160, 230, 70, 0);
		// Without side quests the lower panel frame is still drawn, but its rows and scroll bar
		// are skipped.
		if (sideQuests != null) {
			graphics.setClip(46, 160, 230, 70);
			int sideY = 168;
			int sideIndex = sideListScroll;
			int sideLength = sideQuests.length;
			for (; sideIndex < sideLength; sideIndex++) {
				Quest quest = sideQuests[sideIndex];
				if (active && sideListFocused && sideIndex == sideListCursor) {
					DrawUtil.drawHighlight(graphics, 46, sideY + 4 - 3, 208, 18, 16765299);
				}
				graphics.setColor(15919300);
				if (!quest.accepted && !quest.isCompleted() && !quest.finished) {
					graphics.setColor(15546624);
					textRenderer.drawChars(graphics, lockedQuestName, 59, sideY + 4 + 1);
				} else {
					if (!quest.accepted && quest.isCompleted()) {
						graphics.setColor(1412863);
					}
					if (quest.accepted) {
						graphics.setColor(11599380);
					}
					textRenderer.drawChars(graphics, quest.name, 59, sideY + 4 + 1);
				}
				char[] status = statusCompletedText;
				// This gives the same result as the main list in a different order: any incomplete
				// quest first becomes in progress, then a quest that is not accepted switches to
				// the not-accepted text.
				if (!quest.isCompleted()) {
					status = statusInProgressText;
				}
				if (!quest.accepted && !quest.isCompleted()) {
					status = statusNotAcceptedText;
				}
				if (quest.finished) {
					status = statusFinishedText;
				}
				int statusWidth = textRenderer.charsWidth(status);
				textRenderer.drawChars(graphics, status, 264 - statusWidth - 15, sideY + 4 + 1);
				sideY += 22;
			}
			graphics.setClip(0, 0, 320, 240);
			textRenderer.drawScrollBar(graphics, 263, 160, 66, sideListCursor, sideQuests.length);
		}
		graphics.setColor(15031595);
		textRenderer.drawChars(graphics, mainListTitle, 56, 45);
		graphics.setColor(15505948);
		textRenderer.drawChars(graphics, sideListTitle, 56, 145);
		// Marks which list title is selected while neither list has taken focus. The cursor sits
		// at y 50 for the upper list and y 150 for the lower list.
		if (!mainListFocused && !sideListFocused && active) {
			graphics.setColor(16765299);
			if (listSelection == 0) {
				graphics.drawImage(listCursorImage, 91, 50, 0);
			}
			if (listSelection == 1) {
				graphics.drawImage(listCursorImage, 91, 150, 0);
			}
		}
		drawTwoLabels(graphics, confirmLabel, backLabel);
	}

	/**
	 * Draws three tabs, a 6x5 item grid and, for the selected item, a stat or description pane,
	 * plus an optional tooltip.
	 */
	private final void drawInventory(Graphics graphics) {
		graphics.setColor(2119086);
		for (int i = 0; i < 3; i++) {
			drawSlotFrame(graphics, 15 + i * 105, 46, 64);
			if (i == activeTab) {
				// Only the active tab gets an image, and it is the active or inactive one
				// depending on tabFocused.
				graphics.drawImage(tabFocused ? activeTabImage : inactiveTabImage, 15 + i * 105 + 8, 55, 0);
			}
			textRenderer.drawString(graphics, equipTabNames[i], 15 + i * 105 + 8 + (activeTabImage.getWidth() >> 1), 56,
					17);
		}
		drawPanelBox(graphics, 17, 83, 140, 122, 0);
		int cursorX = 0;
		int cursorY = 0;
		// Grid cells map to bag indexes row by row from gridScrollRow * 6. A scroll row of 2 makes
		// the first cell show bagItems[12], and cells past the end of the bag stay empty.
		int slotIndex = gridScrollRow * 6;
		int digitWidth = numberFontImage.getWidth() / 10;
		for (int row = 0; row < 5; row++) {
			for (int col = 0; col < 6; col++) {
				int x = 20 + col * 23;
				int y = 89 + row * 24;
				graphics.drawImage(cellImage, x, y, 0);
				if (bagItems != null && slotIndex < bagItems.length) {
					ItemSlot slot;
					(slot = bagItems[slotIndex]).template.drawIcon(graphics, x + 2, y + 2);
					// mark the item if it is the one currently equipped in its slot
					if (slot.template.isEquipment() && Game.hero.equipment[slot.template.type - 1] != null
							&& Game.hero.equipment[slot.template.type - 1].template.id == slot.template.id) {
						graphics.drawImage(equippedMarkImage, x + cellImage.getWidth() - 2,
								y + cellImage.getHeight() - 2, 40);
					}
					if (slot.count > 1) {
						// A count of 10 or more is drawn as two digits. For a count of 12, the
						// black backing is 2 * (digit width + 1) wide and ends at x + 18, where
						// drawNumber draws the number.
						int digits = slot.count / 10 > 0 ? 2 : 1;
						int countWidth = (numberFontImage.getWidth() / 10 + 1) * digits;
						graphics.setColor(0);
						graphics.fillRect(x + 18 - countWidth, y + 11, countWidth, numberFontImage.getHeight() + 2);
						DrawUtil.drawNumber(graphics, slot.count, numberFontImage, digitWidth, 0, x + 18, y + 12);
					}
				}
				// The cursor frame is drawn only while the grid, not the tab row, has focus. The
				// cell's position is saved so the tooltip can be placed next to it.
				if (!tabFocused && slotIndex == cursorSlot) {
					cursorX = x;
					cursorY = y;
					graphics.setColor(15662901);
					graphics.drawRect(x + 1, y + 1, cellImage.getWidth() - 3, cellImage.getHeight() - 3);
				}
				slotIndex++;
			}
		}
		// With no selected item, the detail pane and tooltip are skipped.
		if (this.selectedItem == null) {
			drawNameBar(graphics, true, true);
			return;
		}
		ItemSlot item = this.selectedItem;
		String[] stats;
		// The stats text splits on spaces into label and value pairs, and lines is the number of
		// pairs plus 4. With 8 tokens, lines is 8 and 160 >= 124, so the text scrolls and wraps
		// back to 84 once detailScrollY drops below -140.
		if ((stats = DrawUtil.split(item.getStatsText(), ' ')) != null) {
			int lines = (stats.length >> 1) + 4;
			// scroll the details when they do not fit the panel
			if (124 <= lines * 20) {
				detailScrollY--;
				if (detailScrollY < -(lines * 20 - 20)) {
					detailScrollY = 84;
				}
			}
		}
		drawPanelBox(graphics, 180, 83, 100, 124, 526370);
		graphics.setColor(ItemSlot.getQualityColor(item.template.quality));
		textRenderer.drawChars(graphics, item.template.name, 186, 94);
		// Types 1 to 6 list label/value pairs, grade and level inside a clip from y 114 to 207.
		// Type 0 and types 7 and above show only the wrapped description.
		if (item.template.type < 7 && item.template.type != 0) {
			graphics.setClip(0, 114, 320, 93);
			int y = 114 + detailScrollY;
			if (stats != null) {
				int length = stats.length;
				for (int i = 0; i < length; i += 2) {
					graphics.setColor(16747793);
					textRenderer.drawString(graphics, stats[i], 186, y, 0);
					graphics.setColor(14156801);
					textRenderer.drawString(graphics, stats[i + 1], 236, y, 0);
					y += 20;
				}
			}
			graphics.setColor(16747793);
			textRenderer.drawString(graphics, "\u7269\u54c1\u7b49\u7ea7", 186, y, 0);
			graphics.setColor(ItemSlot.getQualityColor(item.template.quality));
			textRenderer.drawString(graphics, item.template.getGradeName(), 236, y, 0);
			y += 20;
			graphics.setColor(16747793);
			textRenderer.drawString(graphics, "\u4f7f\u7528\u7b49\u7ea7", 186, y, 0);
			graphics.setColor(15007602);
			textRenderer.drawString(graphics, new StringBuffer().append("").append(item.template.levelRequirement).toString(),
					236, y, 0);
			y += 20;
			// The refinement row appears only on tab 0 and for types other than 3. It shows a
			// fixed text when the item is not refined, or the name of the refine item in that
			// item's quality colour.
			if (activeTab == 0 && item.template.type != 3) {
				graphics.setColor(16747793);
				textRenderer.drawString(graphics, "\u6dec\u70bc", 186, y, 0);
				graphics.setColor(15007602);
				if (!item.isRefined()) {
					textRenderer.drawString(graphics, "\u65e0", 186 + textRenderer.stringWidth("\u6dec\u70bc ") - 4, y, 0);
				} else {
					graphics.setColor(ItemSlot.getQualityColor(Game.findItem(item.refineItemId).quality));
					textRenderer.drawCharsAnchored(graphics, Game.findItem(item.refineItemId).name,
							186 + textRenderer.stringWidth("\u6dec\u70bc ") - 4, y, 20);
				}
			}
			graphics.setClip(0, 0, 320, 240);
		} else {
			graphics.setColor(15007602);
			textRenderer.drawWrapped(graphics, item.template.description, 186, 114, 95, 84, 1);
		}
		drawScrollMarkers(graphics, 165, 265);
		// While the screen is active, tab 2 gets the alternate name bar and returns before any
		// tooltip is drawn. On other tabs, the tooltip is drawn 15 pixels right of and 8 pixels
		// below the cursor cell.
		if (active) {
			if (activeTab == 2) {
				drawNameBar(graphics, false, true);
				return;
			}
			if (tooltipVisible) {
				drawWrappedText(graphics, tooltipText, cursorX + 15, cursorY + 8);
			}
		}
		drawNameBar(graphics, true, true);
	}
}
