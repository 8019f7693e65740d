/*
 * Builds the item lists for the alchemy screen, turns the selected entry's attribute string or
 * recipe into material arrays and description lines, and paints the stage header, the menu and
 * message views, and the player's status gauges. openList and loadCraftItems reset currentIndex to
 * 0 before filling bagItems, and the description builders then read bagItems[currentIndex], so a
 * list must be set before anything is described. selectItem fills recipeCost, materialCount and
 * the four material arrays together, and those arrays stay in step by index. The paint methods
 * read this state and change only their own frame counters and animations.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Item lists, item descriptions, and drawing of the stage header, gauges and menu.
public final class AlchemyScreen {

    private byte refinePlayerLevels[] = {1, 1, 1, 1, 1, 40,
            40, 50, 50};
    private ItemTemplate host;
    boolean active = false;
    boolean busy;
    int state = 1;
    Image bgImage;
    /**
     * Pixels the wrapped text in view 4 is scrolled up by.
     */
    private int scrollOffset;
    TextRenderer textRenderer;
    /**
     * Height returned by the last wrapped-text draw; the scroll bar's range is this minus 32.
     */
    private int contentHeight;
    private boolean sideListFocused;
    private Button selectedQuest;
    MessageBox messageBox;
    /**
     * Row of the view-0 menu that gets the highlight bar.
     */
    private int menuCursor = 0;
    /**
     * Chooses what paintByState draws: 0 the menu, 3 the message box, 4 the scrolling text; only 0
     * and unlisted values go on to the loading box.
     */
    int detailIndex;
    public String itemNames[];
    char glyphs[];
    char descChars[];
    char enageChars[];
    char promptChars[];
    char loadingText[];
    /**
     * Maps each menu row to the label it shows; the menu loop draws length - 1 rows, so entry 6 is
     * not drawn.
     */
    private int menuOrder[] = {
            0, 1, 2, 3, 4, 5, 6};
    private ItemSlot itemSlots[];
    private Image barImage;
    private Image smallDigitsImage;
    private Image numberFontImage;
    private Image divider;
    private Image gaugeImage;
    private Image chargeImage;
    private Image headerImage;
    private AnimatedSprite chargeAnimation;
    /**
     * The list the screen browses, indexed by currentIndex; the description builders read the
     * entry at currentIndex.
     */
    private ItemSlot bagItems[] = null;
    private int tabIndex = 0;
    private int currentIndex = 0;
    private int subIndex = 0;
    private AnimatedSprite energyBar;
    private AnimatedSprite infoPanel;
    char titleText[];
    char footerChars[];
    char hintBarChars[];
    char buttonChars[];
    char caption1Chars[];
    char caption2Chars[];
    private int recipeCost;
    private int materialCount;
    /**
     * materials, materialAmounts, ownedAmounts and materialNames all have length materialCount:
     * the item, the amount needed, the amount held, and its name.
     */
    private ItemSlot materials[];
    private int materialAmounts[];
    private int ownedAmounts[];
    private String materialNames[];
    /**
     * Description text split on '|'; descLineCount is usually the array length, but for plain
     * descriptions it is a wrapped-height count instead.
     */
    private String descLines[] = null;
    private int descLineCount = 0;
    private int descY = 0;
    /**
     * True when the item is at its maximum level, so the description shows current values and a
     * max-level note instead of next-level gains.
     */
    private boolean hasSecondLine = false;
    /**
     * Frame counter for the loading box, advanced by paintByState while busy.
     */
    int loadingDots;
    /**
     * Health value the white trailing segment of the health bar shrinks from after the player
     * loses health.
     */
    private int gaugeLag;
    /**
     * One entry per level up to the maximum, each 3, 2 or 1.
     */
    private int upgradeTiers[];
    private int auxCounter;
    /**
     * Item that a type-10 entry produces, parsed from its attributes.
     */
    private ItemSlot productItem;

    /**
     * Rebuilds bagItems for the given list type and selects its first entry; when the list is
     * null, clears the recipe state and switches the energy bar to action 2.
     */
    private void openList(int type) {
        currentIndex = 0;
        subIndex = 0;
        bagItems = buildList(type);
        if (bagItems == null) {
            recipeCost = 0;
            materialCount = 0;
            materials = null;
            materialAmounts = null;
            materialNames = null;
            energyBar.action = 2;
            energyBar.reset();
            return;
        }
        selectItem(bagItems[currentIndex]);
    }

    /**
     * Info panel action: 0 for level 9, 1 for every other level.
     */
    private static short frameForLevel(int level) {
        if (level == 9) {
            return 0;
        }
        return 1;
    }

    /**
     * Loads the recipe for item into the material arrays and builds its description. Type 10 reads
     * everything from its attribute string, type 7 clears recipe and description, and other types
     * read getRecipe, update the panels when tabIndex is 0, and also compute upgradeTiers.
     */
    private void selectItem(ItemSlot item) {
        if (item.template.type == 10) {
            // Attributes: product id, (ignored), cost, material count, then id/amount pairs
            int pos = 0;
            // For example "501 0 200 2 31 3 32 1" gives product 501, cost 200 and two materials: 3
            // of item 31 and 1 of item 32.
            String parts[] = DrawUtil.split(item.getAttributes(), ' ');
            productItem = new ItemSlot((short) Integer.parseInt(parts[0]));
            pos++;
            // The second field is parsed but its value is dropped; pos still moves past it.
            Integer.parseInt(parts[1]);
            pos++;
            recipeCost = Integer.parseInt(parts[2]);
            pos++;
            materialCount = Integer.parseInt(parts[3]);
            pos++;
            materials = new ItemSlot[materialCount];
            materialAmounts = new int[materialCount];
            ownedAmounts = new int[materialCount];
            materialNames = new String[materialCount];
            for (int k = 0; k < materialCount; k++) {
                short id = (short) Integer.parseInt(parts[pos]);
                materials[k] = new ItemSlot(id);
                pos++;
                materialAmounts[k] = (short) Integer.parseInt(parts[pos]);
                pos++;
                // The held count is taken when the item is selected, so it reflects the inventory
                // at that moment.
                ownedAmounts[k] = (short) Game.player.countItem(id);
                StringBuffer buf = new StringBuffer();
                buf.append(materials[k].template.name);
                materialNames[k] = buf.toString();
            }
            descLineCount = 0;
            descLines = null;
            hasSecondLine = false;
            // Three lines: the entry's name, a line naming the product, and the entry's
            // description.
            StringBuffer buf = new StringBuffer();
            buf.append(item.template.name).append('|');
            buf.append("生成物品").append(' ').append(productItem.template.name).append('|');
            buf.append(item.template.description).append('|');
            descLines = DrawUtil.split(buf.toString(), '|');
            descLineCount = descLines.length;
            return;
        }
        if (item.template.type == 7) {
            recipeCost = 0;
            materialCount = 0;
            materials = null;
            materialAmounts = null;
            materialNames = null;
            descLines = null;
            descLineCount = 0;
            return;
        }
        // Only tab 0 updates the info panel frame from the item's level and restarts the energy
        // bar at action 0.
        if (tabIndex == 0) {
            infoPanel.action = frameForLevel(bagItems[currentIndex].level);
            infoPanel.reset();
            energyBar.action = 0;
            energyBar.reset();
        }
        // Recipe: cost, material count, then id/amount pairs
        int recipe[] = item.getRecipe();
        recipeCost = recipe[0];
        materialCount = recipe[1];
        materials = new ItemSlot[materialCount];
        materialAmounts = new int[materialCount];
        ownedAmounts = new int[materialCount];
        materialNames = new String[materialCount];
        for (int k = 0; k < materialCount; k++) {
            // Material k sits at recipe[2k+2] with its amount at recipe[2k+3]; with two materials
            // the array is {cost, 2, id0, amt0, id1, amt1}.
            int id = recipe[(k << 1) + 2];
            materials[k] = new ItemSlot((short) id);
            materialAmounts[k] = recipe[(k << 1) + 3];
            ownedAmounts[k] = Game.player.countItem((short) id);
            StringBuffer buf = new StringBuffer();
            buf.append(materials[k].template.name);
            materialNames[k] = buf.toString();
        }
        buildUpgradeDescription(bagItems[currentIndex]);
        int maxLevel;
        int step;
        // step is a third of maxLevel, rounded up only when the remainder is 2, and at least 1.
        // For maxLevel 8 step is 3 and the tiers are 3,3,3,2,2,2,1,1; for maxLevel 7 step is 2,
        // giving 3,3,2,2,1,1,1.
        if ((step = (maxLevel = bagItems[currentIndex].getMaxLevel()) % 3 == 2
                ? (maxLevel + 1) / 3 : maxLevel / 3) <= 0) {
            step = 1;
        }
        upgradeTiers = new int[maxLevel];
        for (int k = 0; k < maxLevel; k++) {
            upgradeTiers[k] = 3 - k / step;
            // Keeps tiers at 1 or more once k / step passes 2, as in the last entry for maxLevel
            // 7.
            if (upgradeTiers[k] <= 0) {
                upgradeTiers[k] = 1;
            }
        }
    }

    /**
     * Builds an upgrade description from the attributes, which are space-separated name/value
     * pairs, comparing the current level with the next one.
     */
    private void buildUpgradeDescription(ItemSlot item) {
        descLineCount = 0;
        descLines = null;
        descY = -16;
        StringBuffer buf = new StringBuffer();
        String current[] = DrawUtil.split(item.getAttributes(), ' ');
        // At the maximum level the level is left as is, so both reads return the same values.
        if (item.level >= item.getMaxLevel()) {
            hasSecondLine = true;
        } else {
            hasSecondLine = false;
            item.level++;
        }
        // Attributes of the next level, read by raising the level for a moment
        String next[] = DrawUtil.split(item.getAttributes(), ' ');
        if (!hasSecondLine) {
            // Puts the level back so the item ends unchanged.
            item.level--;
        }
        buf.append(item.template.name).append('|');
        if (hasSecondLine) {
            buf.append("(已达到最高级)").append('|');
        }
        // Types 1 to 6 get stat lines, grade, use level and quench state; type 0 and types 7 and
        // up get the plain description.
        if (item.template.type < 7 && item.template.type != 0) {
            if (current != null && next != null) {
                // For current "A 10" and next "A 14" the line reads "A 10+4"; a name missing at
                // the current level counts as 0, and equal values show no "+".
                for (int x = 0, length = next.length; x < length; x += 2) {
                    if (hasSecondLine) {
                        buf.append(current[x]).append(' ');
                        buf.append(current[x + 1]);
                        buf.append('|');
                    } else {
                        buf.append(next[x]).append(' ');
                        int oldValue = 0;
                        int newValue = Integer.parseInt(next[x + 1]);
                        // Every current pair is scanned, so if a name repeats, the last match
                        // wins.
                        for (int m = 0; m < current.length; m += 2) {
                            if (next[x].equals(current[m])) {
                                oldValue = Integer.parseInt(current[m + 1]);
                            }
                        }
                        buf.append(oldValue);
                        if (newValue != oldValue) {
                            buf.append("+");
                            buf.append(newValue - oldValue);
                        }
                        buf.append('|');
                    }
                }
                buf.append("物品等级").append(' ').append(item.template.getGrade()).append('|');
                buf.append("使用等级").append(' ').append(item.template.useLevel).append('|');
                // The quench line reads bagItems[currentIndex], not item, so item must be that
                // entry. Types other than 3 that can be quenched show "无" when unquenched, or the
                // name of the quench template.
                if (bagItems[currentIndex].template.canQuench()
                        && bagItems[currentIndex].template.type != 3) {
                    buf.append("淬炼").append(' ');
                    if (!(bagItems[currentIndex].isQuenched())) {
                        buf.append("无").append('|');
                    } else {
                        buf.append(Game.getTemplate(bagItems[currentIndex].quenchId).name)
                                .append('|');
                    }
                }
                descLines = DrawUtil.split(buf.toString(), '|');
                descLineCount = descLines.length;
                return;
            }
            // Reached when either attribute split returns null, leaving only the name and, at max
            // level, the max-level note.
            descLines = DrawUtil.split(buf.toString(), '|');
            descLineCount = descLines.length;
            return;
        }
        buf.append(item.template.description).append('|');
        descLines = DrawUtil.split(buf.toString(), '|');
        // Here the count is the description's wrapped height at width 100 over 16-pixel lines,
        // plus 2; a 48-pixel description gives 3 + 2 = 5.
        descLineCount = textRenderer.measureHeight(item.template.description, 100) / 16;
        descLineCount += 2;
    }

    /**
     * Fills bagItems with the player's type-8 items when listGems is true, otherwise with list
     * type 0, and describes the first. It returns the list, or null when it is null or empty; an
     * empty array still stays in bagItems.
     */
    private ItemSlot[] loadCraftItems(boolean listGems) {
        currentIndex = 0;
        subIndex = 0;
        if (listGems) {
            bagItems = Game.player.itemsOfType(8);
        } else {
            bagItems = listItemsByType(0);
        }
        if (bagItems != null) {
            if (bagItems.length != 0) {
                buildSimpleDescription(bagItems[currentIndex]);
                return bagItems;
            }
        }
        return null;
    }

    /**
     * Like buildUpgradeDescription but lists only the current attributes, with no next-level
     * comparison.
     */
    private void buildSimpleDescription(ItemSlot item) {
        hasSecondLine = false;
        descLineCount = 0;
        descLines = null;
        descY = -16;
        StringBuffer buf = new StringBuffer();
        buf.append(item.template.name).append('|');
        if (item.template.type >= 7
                || item.template.type == 0) {
            buf.append(item.template.description).append('|');
            descLines = DrawUtil.split(buf.toString(), '|');
            descLineCount = textRenderer.measureHeight(item.template.description, 100) / 16;
            descLineCount += 2;
        } else {
            String parts[];
            if ((parts = DrawUtil.split(item.getAttributes(), ' ')) != null) {
                for (int x = 0, length = parts.length; x < length; x += 2) {
                    buf.append(parts[x]).append(' ');
                    buf.append(parts[x + 1]);
                    buf.append('|');
                }

            }
            buf.append("物品等级").append(' ').append(item.template.getGrade()).append('|');
            buf.append("使用等级").append(' ').append(item.template.useLevel).append('|');
            if (bagItems[currentIndex].template.canQuench()
                    && bagItems[currentIndex].template.type != 3) {
                buf.append("淬炼").append(' ');
                if (!(bagItems[currentIndex].isQuenched())) {
                    buf.append("无").append('|');
                } else {
                    buf.append(Game.getTemplate(this.bagItems[currentIndex].quenchId).name)
                            .append('|');
                }
            }
            descLines = DrawUtil.split(buf.toString(), '|');
            descLineCount = descLines.length;
        }
    }

    /**
     * Clears the screen and, unless stage is 10, draws the stage's frame of the header gauge with
     * a bar on each side and the dividers.
     */
    public final void paintStage(Graphics g, int stage) {
        DrawUtil.clearScreen(g, 0);
        if (stage == 10) {
            return;
        }
        // gaugeImage holds ten frames stacked vertically, so one frame is a tenth of its height.
        int w = gaugeImage.getWidth(), h = this.gaugeImage.getHeight()
                / 10;
        // Anchor 24 is RIGHT|TOP, so this bar ends 15 px left of the centred frame, and the
        // mirrored copy starts 15 px right of it; for w 100 those edges are x 95 and x 225.
        g.drawImage(barImage, 160 - (w >> 1) - 15, 3, 24);
        DrawUtil.drawRegion(g, barImage, 0, 0, barImage.getWidth(), barImage
                .getHeight(), Sprite.TRANS_MIRROR, 160 + (w >> 1) + 15,
                3, 0);
        DrawUtil
                .drawFrame(g, gaugeImage, 320 - w >> 1, 5, 0, stage * h, w, h);
        g.drawImage(divider, 0, 32, 0);
        // Only stage 5 gets the lower divider.
        if (stage == 5)
            g.drawImage(divider, 0, 209, 0);
    }

    private final void paintByState(Graphics g) {
        switch (detailIndex) {
            case 0 :
                // Draws six 146x20 boxes 28 px apart from y 60, each label centred across the
                // 320-px screen.
                for (int j = 0, top = 60, left = 87, width = 146, height = 20,
                         len = menuOrder.length - 1; j < len; j++) {
                    drawPanelBox(g, left, top, width, height, 0);
                    if (j == menuCursor)
                        DrawUtil.drawHighlight(g, left + 6, top + 4 - 4, width - 14,
                                height - 1, 0xFFD16F);
                    g.setColor(0xDDDFDE);
                    char label[] = null;
                    // Values 5 and 6 both show caption1Chars; unlisted values give null.
                    label = switch (menuOrder[j]) {
                        default :
                            yield null;
                        case 0 :
                            yield this.titleText;
                        case 1 :
                            yield this.footerChars;
                        case 2 :
                            yield this.caption2Chars;
                        case 3 :
                            yield this.hintBarChars;
                        case 4 :
                            yield this.buttonChars;
                        case 5 :
                            yield this.caption1Chars;
                        case 6 :
                            yield this.caption1Chars;
                    };
                    int x = 320 - textRenderer.stringWidth(label) >> 1;
                    textRenderer.drawChars(g, label, x, top + 4 + 1);
                    top += 28;
                }

                drawNameBar(g, true, true);
                break;
            case 3 :
                messageBox.paint(g, 0xFFFFFF, 0x057DE2, 0x09FD5F);
                drawNameBar(g, false, true);
                return;
            case 4 :
                g.setClip(20, 50, 280, 160);
                g.setColor(0xFFFFFF);
                // The clip limits the text to a 280x160 window, and scrollOffset moves its start
                // up.
                contentHeight = textRenderer.drawWrapped(g, glyphs, 20, 50 - scrollOffset, 280);
                g.setClip(0, 0, 320, 240);
                textRenderer.drawScrollBar(g, 310, 50, 160, scrollOffset, contentHeight - 32);
                drawNameBar(g, false, true);
                return;
            default :
                break;
        }
        // Loading box with a growing run of dots
        if (busy) {
            MessageBox.drawBox(g, 110, 120, 100, 24);
            g.setColor(0x403744);
            // loadingDots 0 shows the text without its last three characters and 3 shows all of
            // it, so the dots grow and then restart.
            textRenderer.drawSubstring(g, loadingText, 0,
                    loadingText.length - 3 + loadingDots, 160, 124);
            loadingDots++;
            if (loadingDots >= 4)
                loadingDots = 0;
        }
    }

    /**
     * Moves x right by about half the number's width, as computed below, then draws value with
     * DrawUtil.drawNumber.
     */
    private static void drawDigits(Graphics g, int value, Image digits, int digitWidth, int unused, int x, int y) {
       int count = DrawUtil.digitCount(value);
        // This shifts x right by half the digits' width, rounded down to half a digit. For
        // example, 123 with digitWidth 6 gives x + 6 + 3.
        int centered = x + (count>>1) * digitWidth + count % 2 * (digitWidth >> 1);
        DrawUtil.drawNumber(g, value, digits, digitWidth, 0, centered, y);
    }

    /**
     * Draws the 36-px status strip at y: health and mana bars up to 164 px wide, a white trail for
     * lost health, the charge icon, quick-slot items with counts, the level number and a
     * three-line experience bar.
     */
    public final void paintGauges(Graphics g, int x, int y) {
        int maxHp = Game.player.maxHp;
        int maxMp = Game.player.maxMp;
        int top = y + 2;
        int iconWidth = chargeImage.getWidth();
        int iconHeight = chargeImage.getHeight();
        //背景遮罩
        g.setColor(0);
        g.fillRect(0, y, 320, 36);
        // Scales hp and mp to 164 px with truncating division; hp 50 of 200 gives 41.
        int hpWidth = 164 * Game.player.hp / maxHp;
        int mpWidth = 164 * Game.player.mp / maxMp;

        if (hpWidth < 0) {
            hpWidth = 0;
        }
        if (hpWidth > 164) {
            hpWidth = 164;
        }
        int barLength = mpWidth;
        if (barLength > 164) {
            barLength = 164;
        }
        // A gaugeLag of 0, or one at or above max hp, is reset to hp so no stale trail is drawn.
        if (gaugeLag == 0) {
            gaugeLag = Game.player.hp;
        }
        if (gaugeLag >= Game.player.maxHp) {
            gaugeLag = Game.player.hp;
        }
        // hp falling from 180 to 120 of 200 draws a 49-px trail (147 - 98). gaugeLag then steps
        // 165, 150, 135, 120, so the trail shows for four frames.
        if (gaugeLag > Game.player.hp) {
            g.setColor(0xffffff);
            g.fillRect(75 + hpWidth, y + 5, 164 * gaugeLag / Game.player.maxHp - hpWidth,
                    5);

            gaugeLag -= 15;
            if (gaugeLag < Game.player.hp) {
                gaugeLag = Game.player.hp;
            }
        } else {
            gaugeLag = Game.player.hp;
        }
        g.setColor(0x0EC132);
        g.fillRect(75, y + 5, hpWidth, 5);
        g.setColor(0x1797F2);
        g.fillRect(75, y + 18, barLength, 5);
        // Below 100% the icon is clipped to fill from the bottom; at 100% it is drawn whole and
        // the charge animation advances a frame.
        if (Game.player.chargeActive) {
            if (Game.player.chargePercent < 100) {
                // The clip keeps only the bottom chargeHeight rows, so the icon fills from the bottom.
                // For example, iconHeight 30 at 50% shows the lower 15 rows.
                int chargeHeight = Game.player.chargePercent * iconHeight / 100;
                g.setClip(46, top + (iconHeight - chargeHeight), iconWidth, chargeHeight);
                g.drawImage(chargeImage, 46, top, 0);
                g.setClip(0, 0, 320, 240);
                chargeAnimation.animation.draw(g, 1, 0, 56, top + 25, chargeAnimation);
            } else {
                g.drawImage(chargeImage, 46, top, 0);
                g.drawImage(chargeImage, 46, top, 0);
                chargeAnimation.paint(g, -56, -top - 25);
                chargeAnimation.nextFrame();
            }
        }
        g.drawImage(headerImage, 0, y, 0);
        y += 3;
        // Each digit font holds ten equal-width digits side by side, so one digit is a tenth of
        // the image width.
        int slotDigitWidth = numberFontImage.getWidth() / 10;
        if (Game.player.quickSlot1 != null) {
            Game.player.quickSlot1.template.draw(g, 260, y);
            drawDigits(g, Game.player.quickSlot1.count, numberFontImage, slotDigitWidth, 0,
                    268, y + 18);
        }
        if (Game.player.quickSlot2 != null) {
            Game.player.quickSlot2.template.draw(g, 296, y);
            drawDigits(g, Game.player.quickSlot2.count, numberFontImage, slotDigitWidth, 0,
                    304, y + 18);
        }
        int levelDigitWidth = smallDigitsImage.getWidth() / 10;
        y += 26;
        int level = Game.player.getLevel();
        // The level's x grows with its digit count; level 12 with 5-px digits is drawn at x 24.
        DrawUtil.drawNumber(g, level, smallDigitsImage, levelDigitWidth, 0,
                14 + DrawUtil.digitCount(level) * levelDigitWidth, y);
        // With no experience, the experience bar is skipped.
        if (Game.player.exp == 0L) {
            return;
        }
        y++;
        // Long arithmetic keeps exp * 290 from overflowing; exp 500 of 2000 gives 72 px. Three
        // one-pixel lines in three shades make a 3-px bar.
        barLength = (int) (Game.player.exp * 290L / Game.player.expMax);
        g.setColor(0xFFFB9A);
        g.drawLine(28, y, 28 + barLength, y);
        y++;
        g.setColor(0xEDC96B);
        g.drawLine(28, y, 28 + barLength, y);
        y++;
        g.setColor(0xD6911C);
        g.drawLine(28, y, 28 + barLength, y);
    }

}
