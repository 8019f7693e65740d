package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharacterScreen {
	private byte costs[] = {1,1,1,1,1,40,40,50,50};
	private Lifecycle host;
	public String menuNames[];
	boolean menuOpen = false;
	boolean showLoading;
	int mode = 1;
	char[] helpText;
	private int scrollOffset;
	private int textHeight;
	private boolean dirty;
	private int frameCounter;
	private ScreenPanel panel;
	char[] promptText;
	char[] infoText;
	char[] okText;
	char[] backText;
	char[] loadingText;
	Image win;
	private InventoryItem[] slotItems;
	private Image tab_a;
	private Image levelDigits;
	private Image countDigits;
	private Image bor;
	private Image base;
	private Image gaugeImage;
	private Image statusFrame;
	private Animation gaugeEffect;
	TextRenderer textRenderer;
	MessageBox messageBox;
	private int[] menuOrder = {0, 1, 2, 3, 4, 5, 6};
	private int menuCursor = 0;
	int view;
	char[] firstEntryLabel;
	char[] secondEntryLabel;
	char[] fifthEntryLabel;
	char[] sixthEntryLabel;
	char[] seventhEntryLabel;
	char[] thirdEntryLabel;
	char[] fourthEntryLabel;
	private Animation softKeyAnim;
	private Animation effectPanel;
	private InventoryItem[] items = null;
	private int categoryId = 0;
	private int selectedIndex = 0;
	private int listTop = 0;
	private int ingredientCount;
	private int outputCount;
	private InventoryItem[] costItems;
	private int[] costCounts;
	private int[] outputIcons;
	private String[] outputNames;
	private String[] detailLines = null;
	private int lineCount = 0;
	private int scrollPos = 0;
	private boolean hasExtraLine = false;
	int loadingDotFrame;
	private int hpTrail;
	private int[] levelTiers;
	private InventoryItem craftResult;

	private void selectItemType(int type) {
		this.selectedIndex = 0;
		this.listTop = 0;
		items = buildSlotList(type);
		// With no list, all cost state is cleared so nothing stale is drawn for the previous
		// category.
		if (items == null) {
			ingredientCount = 0;
			outputCount = 0;
			costItems = null;
			costCounts = null;
			outputNames = null;
			softKeyAnim.state = 2;
			softKeyAnim.refresh();
			return;
		}
		applyItemInfo(this.items[this.selectedIndex]);

	}

	private static short typeToFlag(int type) {
		if (type == 9) {
			return 0;
		}

		return 1;
	}

	private void applyItemInfo(InventoryItem entry) {
		if (entry.info.type == 10) {
			InventoryItem item2 = entry;
			CharacterScreen CharScreen=this;
			int i1 = 0;
			// Recipe attribute text is space separated: result id, one value that is read and
			// discarded, ingredientCount, outputCount, then one id and count pair per output. For
			// example "12 0 1 2 30 1 31 4" means two costs: item 30 ×1 and item 31 ×4.
			String as[] = DrawUtil.split(item2.getAttributeText(),' ');
			CharScreen.craftResult = new InventoryItem((short)Integer.parseInt(as[i1]));
			i1++;
			Integer.parseInt(as[i1]);
			i1++;
			CharScreen.ingredientCount = Integer.parseInt(as[i1]);
			i1++;
			CharScreen.outputCount = Integer.parseInt(as[i1]);
			i1++;
			CharScreen.costItems = new InventoryItem[CharScreen.outputCount];
			CharScreen.costCounts = new int[CharScreen.outputCount];
			CharScreen.outputIcons = new int[CharScreen.outputCount];
			CharScreen.outputNames = new String[CharScreen.outputCount];
			for (int k1 = 0; k1 < CharScreen.outputCount; k1++) {
				short itemId = (short)Integer.parseInt(as[i1]);
				CharScreen.costItems[k1] = new InventoryItem(itemId);
				i1++;
				CharScreen.costCounts[k1] = (short)Integer.parseInt(as[i1]);
				i1++;
				// The owned count is cast to short, so counts above 32767 wrap.
				CharScreen.outputIcons[k1] = (short) GameState2.player.countItem(itemId);
				StringBuffer buffer;
				(buffer = new StringBuffer()).append(CharScreen.costItems[k1].info.name);
				CharScreen.outputNames[k1] = buffer.toString();
			}

			InventoryItem recipe = entry;
			CharacterScreen screen = this;
			screen.lineCount = 0;
			screen.detailLines = null;

			screen.hasExtraLine = false;
			StringBuffer buffer;
			(buffer = new StringBuffer()).append(recipe.info.name).append('|');
			// Detail text is split on '|', so any name or description containing '|' produces
			// extra lines.
			buffer.append("\u751f\u6210\u7269\u54c1").append(' ').append(screen.craftResult.info.name).append('|');
			buffer.append(recipe.info.description).append('|');
			screen.detailLines =DrawUtil.split(buffer.toString(),'|');
			screen.lineCount = this.detailLines.length;
		} else if (entry.info.type == 7) {
			this.ingredientCount = 0;
			this.outputCount = 0;
			this.costItems = null;
			this.costCounts = null;
			this.outputNames = null;
			this.detailLines = null;
			this.lineCount = 0;
		} else {
			if (this.categoryId == 0) {
				// The selected item's level, not its type, is passed to typeToFlag.
				this.effectPanel.state = typeToFlag(this.items[this.selectedIndex].level);
				this.effectPanel.refresh();
				this.softKeyAnim.state = 0;
				this.softKeyAnim.refresh();
			}

			// The layout is [ingredientCount, outputCount, id0, count0, id1, count1, ...]. For
			// output i, the id is at 2+2i and the count at 2+2i+1.
			int itemData[] = entry.getUpgradeMaterials();
			this.ingredientCount = itemData[0];
			this.outputCount = itemData[1];
			this.costItems = new InventoryItem[this.outputCount];
			this.costCounts = new int[this.outputCount];
			this.outputIcons = new int[this.outputCount];
			this.outputNames = new String[this.outputCount];

			for (int i = 0; i < this.outputCount; i++) {
				int itemId = itemData[2 + (i << 1)];
				this.costItems[i] = new InventoryItem((short) itemId);
				this.costCounts[i] = itemData[3 + (i << 1)];
				this.outputIcons[i] = GameState2.player.countItem((short) itemId);

				StringBuffer buffer;
				(buffer = new StringBuffer()).append(this.costItems[i].info.name);
				this.outputNames[i] = buffer.toString();
			}

			buildItemDescription(this.items[this.selectedIndex]);
			final int totalFrames;
			int bn;
			// A maximum level that leaves remainder 2 rounds the tier width up. With 8 levels the
			// width is 3, so levels 0-2 get tier 3, 3-5 tier 2 and 6-7 tier 1. With 10 levels the
			// width is also 3, so level 9 computes tier 0 and is raised to 1.
			if ((totalFrames = this.items[this.selectedIndex].getMaxLevel()) % 3 == 2) {
				bn = (totalFrames + 1) / 3;
			} else {
				bn = totalFrames / 3;
			}
			
			// Fewer than 2 levels gives a width of 0, which would divide by zero below.
			if (bn <= 0) {
				bn = 1;
			}

			// tiers run 3, 2, 1 across the level range, never below 1
			this.levelTiers = new int[totalFrames];
			int i1 = 0;

			int kf2 = bn, bar = 0;
			for (i1 = 0; i1 < totalFrames; i1++) {
				bar = i1 / kf2;
				this.levelTiers[i1] = 3 - bar;
				if (this.levelTiers[i1] <= 0) {
					this.levelTiers[i1] = 1;
				}
			}
		}
	}

	private void buildItemDescription(InventoryItem entry) {
		// The loop body runs once, because every path ends in return. scrollPos starts at -16.
		for (lineCount = 0, detailLines = null, scrollPos = -16; true;) {
			StringBuffer buf = new StringBuffer();
			String bonusTokens[] = DrawUtil.split(entry.getAttributeText(),' ');

			// read the next level's attributes by stepping the level up temporarily
			if (entry.level >= entry.getMaxLevel()) {
				hasExtraLine = true;
			} else {
				hasExtraLine = false;
				// The level is raised only to read the next level's text and is restored right
				// after. At max level both token arrays hold the current values.
				entry.level++;
			}

			String nextTokens[] =DrawUtil.split(entry.getAttributeText(),' ');
			if (!hasExtraLine) {
				entry.level--;
			}

			buf.append(entry.info.name).append('|');

			if (hasExtraLine) {
				buf.append("(\u5df2\u8fbe\u5230\u6700\u9ad8\u7ea7)").append('|');
			}

			if (entry.info.type >= 7 || entry.info.type == 0) {
				buf.append(entry.info.description).append('|');
				detailLines = DrawUtil.split(buf.toString(),'|');
				lineCount = textRenderer.measureHeight(detailLines.toString().toCharArray(), 100)/16;
				lineCount += 2;

				return;
			}

			if (bonusTokens == null || nextTokens == null) {
				detailLines = DrawUtil.split(buf.toString(),'|');
				lineCount = detailLines.length;
				return;
			}

			int len2 = nextTokens.length;

			// Tokens are name/value pairs, so an odd count would read past the end. Names missing
			// from the current level count as 0. For example, current "atk 10" and next "atk 14"
			// print "atk 10+4"; equal values print no "+".
			for (int i = 0; i < len2; i += 2) {
				if (hasExtraLine) {
					buf.append(bonusTokens[i]).append(' ');
					buf.append(bonusTokens[i + 1]);
				} else {
					buf.append(nextTokens[i]).append(' ');
					int nextVal = Integer.parseInt(nextTokens[i + 1]);
					int curVal = 0;

					for (int j = 0; j < bonusTokens.length; j += 2) {
						if (nextTokens[i].equals(bonusTokens[j])) {
							curVal = Integer.parseInt(bonusTokens[j + 1]);
						}
					}

					buf.append(curVal);

					if (nextVal != curVal) {
						buf.append("+");
						buf.append(nextVal - curVal);
					}
				}
				buf.append('|');
			}
			buf.append("\u7269\u54c1\u7b49\u7ea7").append(' ').append(entry.info.getGrade()).append('|');
			buf.append("\u4f7f\u7528\u7b49\u7ea7").append(' ').append(entry.info.requiredLevel).append('|');
			// The refine line reads the selected list entry, not the argument, so entry should be
			// items[selectedIndex].
			if (items[selectedIndex].info.isRefinable() && items[selectedIndex].info.type != 3) {
				buf.append("\u6dec\u70bc").append(' ');
				if (!items[selectedIndex].isRefined()) {
					buf.append("\u65e0").append('|');
				} else {
					buf.append(GameState2.getItemInfo(items[selectedIndex].refineId).name).append('|');
				}
			}
			detailLines = DrawUtil.split(buf.toString(),'|');
			lineCount = detailLines.length;
			return;
		}
	}

	private InventoryItem[] loadItemList(boolean equipped) {
		this.selectedIndex = 0;
		this.listTop = 0;
		if (equipped) {
			items = GameState2.player.getItemsByKind(8);
		} else {
			items = collectItemsByType(0);
		}

		// An empty list is treated the same as no list.
		if (items != null && items.length != 0) {
			buildSimpleDescription(items[selectedIndex]);
			return items;
		}

		return null;
	}

	private void buildSimpleDescription(InventoryItem entry) {
		hasExtraLine = false;
		lineCount = 0;
		detailLines = null;
		scrollPos = -16;
		StringBuffer buf = new StringBuffer();
		buf.append(entry.info.name).append('|');

		if (entry.info.type >= 7 || entry.info.type == 0) {
			buf.append(entry.info.description).append('|');
			detailLines = DrawUtil.split(buf.toString(),'|');
			lineCount =  textRenderer.measureHeight(detailLines.toString().toCharArray(), 100)/16;
			lineCount += 2; 
			return;
		}

		String bonusTokens[] = DrawUtil.split(entry.getAttributeText(),' ');
		if (bonusTokens != null) {
			int len = bonusTokens.length;

			for (int i = 0; i < len; i += 2) {
				buf.append(bonusTokens[i]).append(' ');
				buf.append(bonusTokens[i + 1]);
				buf.append('|');
			}
		}

		buf.append("\u7269\u54c1\u7b49\u7ea7").append(' ').append(entry.info.getGrade()).append('|');
		buf.append("\u4f7f\u7528\u7b49\u7ea7").append(' ').append(entry.info.requiredLevel).append('|');
		if (items[selectedIndex].info.isRefinable() && items[selectedIndex].info.type != 3) {
			buf.append("\u6dec\u70bc").append(' ');
			if (!items[selectedIndex].isRefined()) {
				buf.append("\u65e0").append('|');
			} else {
				buf.append(GameState2.getItemInfo(items[selectedIndex].refineId).name).append('|');
			}
		}

		detailLines = DrawUtil.split(buf.toString(),'|');
		lineCount = detailLines.length;
	}

	public final void drawHeader(Graphics graphics, int curMenuType) {
		DrawUtil.fillScreen(graphics, 0);
		if (curMenuType == 10) {
			return;
		}

		int menuBackWidth = base.getWidth();
		// The base image stacks 10 equal rows, one per menu type, and curMenuType picks the row.
		int menuBackHeight = base.getHeight() / 10;
		// 120 is the centre of the 240-pixel screen. The ornament's right edge sits 15 px left of
		// the banner.
		graphics.drawImage(this.tab_a, (120 - (menuBackWidth >> 1)) - 15, 3, Graphics.RIGHT | Graphics.TOP);
		// mirrored copy of the ornament on the right side
		DrawUtil.drawRegion(graphics, tab_a, 0, 0, this.tab_a.getWidth(), this.tab_a.getHeight(),2, 120 + (menuBackWidth >> 1) + 15, 3, 0);

		// Subtraction binds before the shift, so this is (240 - width) / 2, which centres the
		// banner.
		DrawUtil.drawImagePart(graphics, base, 240 - menuBackWidth >> 1, 5, 0, curMenuType * menuBackHeight, menuBackWidth, menuBackHeight);
		graphics.drawImage(bor, 0, 32, 0);
		// Types 3 and 4 have no bottom border.
		if (curMenuType != 4 && curMenuType != 3) {
			graphics.drawImage(bor, 0, 289, 0);
		}
	}

	private final void drawPage(Graphics graphics) {
		switch (view) {
		case 0: {
			int length = menuOrder.length;
			int y = 48;
			for (int i = 0; i < length; i++) {
				drawPanel(graphics, 47, y, 146, 28, 0);
				if (i == menuCursor) {
					DrawUtil.fillSelection(graphics, 53, y + 8 - 4, 132, 19, 16765295);
				}
				graphics.setColor(14540766);
				// The highlight colour goes by row position, not by menuOrder, so rows 2 and 3
				// keep it when the order changes.
				if (i == 2 || i == 3) {
					graphics.setColor(16727101);
				}
				char[] label;
				switch (menuOrder[i]) {
				case 0:
					label = firstEntryLabel;
					break;
				case 1:
					label = secondEntryLabel;
					break;
				case 2:
					label = thirdEntryLabel;
					break;
				case 3:
					label = fourthEntryLabel;
					break;
				case 4:
					label = fifthEntryLabel;
					break;
				case 5:
					label = sixthEntryLabel;
					break;
				case 6:
					label = seventhEntryLabel;
					break;
				default:
					label = null;
					break;
				}
				int labelWidth = textRenderer.stringWidth(label);
				// Centred as (240 - labelWidth) / 2. A label left null by the default branch is
				// still measured and drawn.
				textRenderer.drawChars(graphics, label, 240 - labelWidth >> 1, y + 8 + 1);
				y += 32;
			}
			drawSoftKeys(graphics, true, true);
			break;
		}
		case 3:
			messageBox.draw(graphics, 16777215, 359906, 654687);
			drawSoftKeys(graphics, false, true);
			return;
		case 4:
			graphics.setClip(20, 60, 196, 210);
			graphics.setColor(16777215);
			// drawWrapped returns the full text height. Scrolling is limited to that height minus
			// 32.
			textHeight = textRenderer.drawWrapped(graphics, helpText, 20, 60 - scrollOffset, 196);
			graphics.setClip(0, 0, 240, 320);
			textRenderer.drawScrollBar(graphics, 226, 60, 210, scrollOffset, textHeight - 32);
			drawSoftKeys(graphics, false, true);
			return;
		default:
			break;
		}

		if (showLoading) {
			MessageBox.drawBox(graphics, 70, 160, 100, 24);
			graphics.setColor(4208452);
			// loading text ends in three dots, shown zero to three at a time
			textRenderer.drawCentered(graphics, loadingText, 0, loadingText.length - 3 + loadingDotFrame, 120, 164);
			loadingDotFrame++;
			if (loadingDotFrame >= 4) {
				loadingDotFrame = 0;
			}
		}
	}

	private static void drawCenteredNumber(Graphics graphics, int value, Image digits, int digitWidth, int unused, int x, int y) {
		int digitCount = DrawUtil.digitCount(value);
		// x is moved right by about half the number's width. For 3 digits 6 px wide that is 1*6 +
		// 1*3 = 9, which is half of 18.
		DrawUtil.drawNumber(graphics, value, digits, digitWidth, 0, x + (digitCount >> 1) * digitWidth + digitCount % 2 * (digitWidth >> 1), y);
	}

	public final void drawStatusBar(Graphics graphics, int unused, int top) {
		int maxHp = GameState2.player.maxHp;
		int maxMp = GameState2.player.maxMp;
		int gaugeY = top + 2;
		int gaugeWidth = gaugeImage.getWidth();
		int gaugeHeight = gaugeImage.getHeight();
		graphics.setColor(0);
		graphics.fillRect(0, top, 240, 36);
		// Bars are 90 px at full; maxHp and maxMp must be nonzero. With hp 50 of 200 the bar is 22
		// px.
		int hpWidth = 90 * GameState2.player.hp / maxHp;
		int mpWidth = 90 * GameState2.player.mp / maxMp;
		if (hpWidth < 0) {
			hpWidth = 0;
		}
		if (hpWidth > 90) {
			hpWidth = 90;
		}
		if (mpWidth > 90) {
			mpWidth = 90;
		}
		// A zero trail or one at or above max hp restarts the trail at the current hp.
		if (hpTrail == 0) {
			hpTrail = GameState2.player.hp;
		}
		if (hpTrail >= GameState2.player.maxHp) {
			hpTrail = GameState2.player.hp;
		}
		// white trail of lost hp shrinks by 15 each frame
		if (hpTrail > GameState2.player.hp) {
			graphics.setColor(16777215);
			// The white strip runs from the end of the hp bar to where the trail maps on the same
			// 90-pixel scale.
			graphics.fillRect(hpWidth + 75, top + 5, 90 * hpTrail / GameState2.player.maxHp - hpWidth, 5);
			hpTrail -= 15;
			if (hpTrail < GameState2.player.hp) {
				hpTrail = GameState2.player.hp;
			}
		} else {
			hpTrail = GameState2.player.hp;
		}
		graphics.setColor(966962);
		graphics.fillRect(75, top + 5, hpWidth, 5);
		graphics.setColor(1546226);
		graphics.fillRect(75, top + 18, mpWidth, 5);
		if (GameState2.player.specialEnabled) {
			if (GameState2.player.specialCharge < 100) {
				// The clip shows only the bottom part of the gauge. With height 40 and charge 50,
				// 20 px are drawn starting at gaugeY + 20.
				int filled = GameState2.player.specialCharge * gaugeHeight / 100;
				graphics.setClip(46, gaugeY + (gaugeHeight - filled), gaugeWidth, filled);
				graphics.drawImage(gaugeImage, 46, gaugeY, 0);
				graphics.setClip(0, 0, 240, 320);
				gaugeEffect.sprite.drawFrame(graphics, 1, 0, 56, gaugeY + 25, gaugeEffect);
			} else {
				graphics.drawImage(gaugeImage, 46, gaugeY, 0);
				graphics.drawImage(gaugeImage, 46, gaugeY, 0);
				gaugeEffect.draw(graphics, -56, -gaugeY - 25);
				gaugeEffect.nextFrame();
			}
		}
		graphics.drawImage(statusFrame, 0, top, 0);
		int slotY = top + 3;
		// Each digit strip holds 10 equal-width glyphs.
		int countDigitWidth = countDigits.getWidth() / 10;
		if (GameState2.player.leftQuickItem != null) {
			GameState2.player.leftQuickItem.info.drawIcon(graphics, 186, slotY);
			drawCenteredNumber(graphics, GameState2.player.leftQuickItem.count, countDigits, countDigitWidth, 0, 194, slotY + 18);
		}
		if (GameState2.player.rightQuickItem != null) {
			GameState2.player.rightQuickItem.info.drawIcon(graphics, 216, slotY);
			drawCenteredNumber(graphics, GameState2.player.rightQuickItem.count, countDigits, countDigitWidth, 0, 224, slotY + 18);
		}
		int levelDigitWidth = levelDigits.getWidth() / 10;
		int level = GameState2.player.getLevel();
		DrawUtil.drawNumber(graphics, level, levelDigits, levelDigitWidth, 0, 14 + DrawUtil.digitCount(level) * levelDigitWidth, top + 29);
		// Zero exp skips the bar and also the division by expToNext.
		if (GameState2.player.exp == 0L) {
			return;
		}
		int lineY = top + 30;
		// The long multiply keeps exp * 210 from overflowing int. Full exp spans 210 px.
		int expWidth = (int) (GameState2.player.exp * 210L / GameState2.player.expToNext);
		graphics.setColor(16776090);
		graphics.drawLine(28, lineY, 28 + expWidth, lineY);
		lineY++;
		graphics.setColor(15583595);
		graphics.drawLine(28, lineY, 28 + expWidth, lineY);
		lineY++;
		graphics.setColor(14061852);
		graphics.drawLine(28, lineY, 28 + expWidth, lineY);
	}
}
