package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CharacterScreen {
    private byte[] costs = {1, 1, 1, 1, 1, 40, 40, 50, 50};
    private Lifecycle host;
    private int menuState;
    public String[] labels;
    boolean dirty = false;
    boolean dirty2;
    int state = 1;
    private int scrollOffset;
    private int listHeight;
    private boolean active;
    private boolean active2;
    private int frame;
    private boolean locked = false;
    private BagEntry[] bagItems;
    private boolean confirmPending;
    private boolean active3;
    private BagEntry player;
    char[] titleText2;
    char[] helpText;
    char[] accessoryLabel;
    char[] healthText;
    char[] firstPaneText;
    char[] footerText2;
    char[] promptText;
    char[] closeText2;
    char[] buyText;
    char[] sellText;
    public char[] communityText;
    private InventoryItem selectedItem;
    private Image arrowLeft;
    private Image badgeImage;
    private Image dimOverlayImage;
    private Image dividerImage;
    private Image arrowImage2;
    private Image arrowUpImage;
    BitmapFont textRenderer;
    private Image barImage;
    private Image headerImage;
    private InventoryItem[] items = null;
    private boolean browsing = true;
    private int categoryId = 0;
    private int selectedIndex = 0;
    public boolean animating = false;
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
    /**
     * Seven entries, one per row of the tab list; the highlighted row is the one equal to state.
     */
    private String[] tabNames = {"角色", "物品", "法诀", "炼化", "任务", "地图", "系统"};
    private int activeScroll;
    private int[] barFrames;
    private String[] sectionNames = {"仙剑", "装备", "符箓"};
    private Image iconA;
    private Image iconB;
    private Image iconC;
    private Image characterSheet;
    private Image cursorFrame;
    private Image nameFrame;
    private Image slotDivider;
    private Image gauge;
    private boolean craftDone;
    private int bookType;
    private int columnIndex;
    private String footerLeft;
    private String levelInfo;
    private String footerRight;
    private char[] blockedMessage;
    /**
     * One item id per book, indexed by bookType.
     */
    private short[] itemIds2 = {502, 505, 506};
    private boolean atLimit;
    private InventoryItem craftResult;

    /**
     * Only y positions this box; it is always at x 65 and 111 by 65 pixels.
     */
    private void drawPanelFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(16630121);
        graphics.fillRect(65, y, 111, 65);
        graphics.setColor(4604222);
        graphics.drawRect(65, y, 111, 65);
        graphics.drawImage(arrowLeft, 60, y - 5, 0);
        // MIDP anchors: 36 is BOTTOM|LEFT, 24 is TOP|RIGHT and 40 is BOTTOM|RIGHT. The four corner
        // pieces reach 5 pixels past each side of the box.
        DrawUtil.drawTransformed(graphics, arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 1, 60, y + 65 + 5, 36);
        DrawUtil.drawTransformed(graphics, arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 2, 181, y - 5, 24);
        DrawUtil.drawTransformed(graphics, arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 3, 181, y + 65 + 5, 40);
    }

    /**
     * Draws the frame for the current activeScroll. Returns false when a value from 1 to 29 was
     * drawn, and true for any other value, when nothing is drawn.
     */
    private boolean drawModeFrame(Graphics graphics, Image image, String text, int y, int imageY, int textY) {
        graphics.setColor(14970120);
        if (activeScroll == 1) {
            graphics.fillRect(0, y + 30, 65, 1);
            graphics.fillRect(175, y + 30, 65, 1);
            return false;
        }
        if (activeScroll == 2) {
            graphics.fillRect(83, y - 9 + 30, 74, 19);
            graphics.fillRect(109, y - 16 + 30, 23, 32);
            return false;
        }
        if (activeScroll == 3) {
            graphics.fillRect(106, y - 37 + 30, 28, 75);
            return false;
        }
        if (activeScroll == 4) {
            drawPanelFrame(graphics, 65, y, 111, 65);
            return false;
        }
        if (activeScroll == 5) {
            graphics.setColor(16777215);
            graphics.fillRect(65, y, 111, 65);
            graphics.setColor(7962016);
            graphics.fillRect(64, y - 1, 113, 67);
            graphics.setColor(4803947);
            graphics.fillRect(63, y - 2, 115, 69);
            return false;
        }
        if (activeScroll == 6) {
            // The label backing is as wide as the text and centred on x 120. With 4 characters of
            // width 12 it spans 96 to 144.
            int textWidth = text.length() * textRenderer.charWidth();
            drawPanelFrame(graphics, 65, y, 111, 65);
            graphics.drawImage(image, 120, imageY, 17);
            graphics.setColor(4786182);
            graphics.fillRect(120 - (textWidth >> 1), textY, textWidth, 16);
            graphics.setColor(16513383);
            textRenderer.drawAlignedString(graphics, text, 120, textY + 2, 17);
            return false;
        }
        if (activeScroll == 7) {
            // Same as mode 6 but 30 pixels wider, 15 on each side, and the image sits 5 pixels
            // higher.
            int textWidth = text.length() * textRenderer.charWidth() + 30;
            drawPanelFrame(graphics, 65, y, 111, 65);
            graphics.drawImage(image, 120, imageY - 5, 17);
            graphics.setColor(4786182);
            graphics.fillRect(120 - (textWidth >> 1), textY, textWidth, 16);
            graphics.setColor(16513383);
            textRenderer.drawAlignedString(graphics, text, 120, textY + 2, 17);
            return false;
        }
        // Modes 8 to 29 share one layout with a fixed 91-pixel label backing from x 75.
        if (activeScroll >= 8 && activeScroll < 30) {
            drawPanelFrame(graphics, 65, y, 111, 65);
            graphics.setColor(8396315);
            graphics.fillRect(66, imageY - 2, 110, image.getHeight() + 4);
            graphics.drawImage(image, 120, imageY, 17);
            graphics.setColor(4786182);
            graphics.fillRect(75, textY, 91, 16);
            graphics.setColor(16513383);
            textRenderer.drawAlignedString(graphics, text, 120, textY + 2, 17);
            return false;
        }
        return true;
    }

    /**
     * Seven name frames sit 26 pixels apart from x 30. Only the frames and the header follow top;
     * the slot box below uses fixed screen coordinates.
     */
    private void drawTopBar(Graphics graphics, int top) {
        for (int col = 0; col < 7; col++) {
            graphics.drawImage(nameFrame, 30 + col * 26, top, 0);
        }
        int headerY = top + 5;
        graphics.drawImage(headerImage, 17, headerY, 0);
        DrawUtil.drawTransformed(graphics, headerImage, 0, 0, headerImage.getWidth(), headerImage.getHeight(), 2, 218, headerY, 0);
        graphics.setColor(857117);
        graphics.fillRect(100, 114, 40, 46);
        graphics.setColor(4096705);
        graphics.drawLine(99, 114, 99, 159);
        graphics.drawLine(140, 114, 140, 159);
        graphics.setColor(2707845);
        graphics.drawLine(100, 113, 139, 113);
        graphics.drawLine(100, 160, 139, 160);
        graphics.drawLine(96, 111, 96, 162);
        graphics.drawLine(143, 111, 143, 162);
        graphics.drawLine(97, 110, 105, 110);
        graphics.drawLine(97, 163, 106, 163);
        graphics.drawLine(134, 110, 142, 110);
        graphics.drawLine(134, 163, 142, 163);
    }

    /**
     * Draws detailLines at 16 pixels per line. detailLines needs at least one entry, or two when
     * hasExtraLine is set, and items[selectedIndex] must exist.
     */
    private void drawDetailText(Graphics graphics, int left, int top, int height) {
        if (detailLines == null) {
            return;
        }
        int lineY = top;
        // text taller than the box scrolls upwards and restarts from below once it has passed
        if (lineCount << 4 > height) {
            lineY = top - scrollPos;
            scrollPos += 2;
            // -lineCount << 4 parses as (-lineCount) << 4. With 5 lines the text is 80 pixels tall
            // and scrolls 2 pixels per frame; after passing 80 it restarts at -80, which places it
            // 80 pixels below top.
            if (scrollPos > lineCount << 4) {
                scrollPos = -lineCount << 4;
            }
        }
        int drawn = 0;
        // Clips to the box so scrolled lines stay inside it. Every exit restores the full 240 by
        // 320 clip.
        graphics.setClip(0, top, 240, height);
        textRenderer.drawColoredString(graphics, detailLines[0], 74, lineY, 0, 6278127, 0);
        lineY += 16;
        drawn++;
        if (hasExtraLine) {
            textRenderer.drawColoredString(graphics, detailLines[1], 74, lineY, 0, 6278127, 0);
            lineY += 16;
            drawn++;
        }
        // Categories 1 to 6 show label and value pairs. Each remaining line must hold a space,
        // since parts[1] is read. The value is drawn 6 pixels right of the label.
        if (items[selectedIndex].def.category < 7 && items[selectedIndex].def.category != 0) {
            for (; drawn < detailLines.length; drawn++) {
                String[] parts = DrawUtil.split(detailLines[drawn], ' ');
                textRenderer.drawColoredString(graphics, parts[0], 74, lineY, 0, 12616516, 0);
                textRenderer.drawColoredString(graphics, parts[1], 74 + textRenderer.stringWidth(parts[0]) + 6, lineY, 0, 13632012, 0);
                lineY += 16;
            }
            graphics.setClip(0, 0, 240, 320);
            return;
        }
        // Other categories wrap each line at 100 pixels, and drawWrapped's result advances lineY.
        for (; drawn < detailLines.length; drawn++) {
            graphics.setColor(12616516);
            lineY += textRenderer.drawWrapped(graphics, detailLines[drawn].toCharArray(), 74, lineY, 100);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    private void drawStatsPage(Graphics graphics) {
        graphics.setColor(1385011);
        graphics.fillRect(60, 40, 5, 280);
        graphics.fillRect(175, 40, 5, 280);
        graphics.setColor(2175815);
        graphics.fillRect(65, 40, 110, 280);
        graphics.setColor(1187370);
        graphics.fillRect(70, 40, 2, 280);
        graphics.fillRect(168, 40, 2, 280);
        graphics.setColor(2119086);
        for (int tab = 0; tab < 3; tab++) {
            drawIconPanel(graphics, 15 + tab * 75, 42, 64);
            if (tab == categoryId) {
                // The arrow marks categoryId, using arrowImage2 while browsing and arrowUpImage
                // otherwise. Labels are centred half an arrowImage2 width past the arrow position.
                graphics.drawImage(browsing ? arrowImage2 : arrowUpImage, 15 + tab * 75 + 8, 51, 0);
            }
            textRenderer.drawAlignedString(graphics, sectionNames[tab], 15 + tab * 75 + 8 + (arrowImage2.getWidth() >> 1), 52, 17);
        }
        graphics.setColor(10223589);
        textRenderer.drawAlignedString(graphics, "真元消耗", 92, 70, 0);
        textRenderer.drawAlignedString(graphics, "拥有真元", 82, 300, 0);
        graphics.setColor(16769043);
        textRenderer.drawAlignedString(graphics, new StringBuffer().append("").append(ingredientCount).toString(), 147, 70, 0);
        textRenderer.drawAlignedString(graphics, new StringBuffer().append("").append(GameState2.hero.essence).toString(), 147, 300, 0);
        // With no items, a non-zero category shows the refine hint and category 0 shows the empty
        // state. A selected item of category 7 also gets the hint. Both paths stop before the slot
        // and bar drawing, which read items.
        if (items == null && categoryId != 0 || items != null && items[selectedIndex].def.category == 7) {
            drawRefineHint(graphics);
            drawTwoLabels(graphics, null, footerText2);
            return;
        }
        if (items == null) {
            drawEmptyState(graphics);
            drawTwoLabels(graphics, null, footerText2);
            return;
        }
        if (categoryId == 0) {
            drawRefineAnimation(graphics);
        } else {
            drawRefineResult(graphics);
        }
        // Output slots stack 60 pixels apart at x 200. The value left of "/" turns red while
        // outputIcons[slot] is below costCounts[slot].
        for (int slot = 0; slot < outputCount; slot++) {
            int labelY = 182 + slot * 60 + nameFrame.getHeight() + 2;
            int centerX = 200 + (nameFrame.getWidth() >> 1);
            graphics.drawImage(nameFrame, 200, 182 + slot * 60, 0);
            costItems[slot].def.drawIcon(graphics, 205, 182 + slot * 60 + 3);
            graphics.setColor(5099435);
            String label = new StringBuffer().append(outputNames[slot]).append(":").toString();
            textRenderer.drawAlignedString(graphics, label, centerX - (textRenderer.stringWidth(label) >> 1), labelY, 0);
            labelY += 13;
            graphics.setColor(16777213);
            if (outputIcons[slot] < costCounts[slot]) {
                graphics.setColor(16714284);
            }
            // For item 400, while the hero holds item 424, a "-" replaces the left value.
            if (costItems[slot].def.id == 400 && GameState2.hero.hasItem((short) 424, 1)) {
                textRenderer.drawAlignedString(graphics, "/", centerX, labelY, 0);
                String dash = "-";
                textRenderer.drawAlignedString(graphics, dash, centerX - textRenderer.stringWidth(dash), labelY, 0);
                textRenderer.drawAlignedString(graphics, new StringBuffer().append("").append(costCounts[slot]).toString(), centerX + 7, labelY, 0);
            } else {
                textRenderer.drawAlignedString(graphics, "/", centerX, labelY, 0);
                String valueText = new StringBuffer().append("").append(outputIcons[slot]).toString();
                textRenderer.drawAlignedString(graphics, valueText, centerX - textRenderer.stringWidth(valueText), labelY, 0);
                textRenderer.drawAlignedString(graphics, new StringBuffer().append("").append(costCounts[slot]).toString(), centerX + 7, labelY, 0);
            }
        }
        // A category 10 item takes its bar count from craftResult. Category 2 draws no bars.
        int barCount = items[selectedIndex].slotCount();
        if (items[selectedIndex].def.category == 10) {
            barCount = craftResult.slotCount();
        }
        if (categoryId != 2) {
            // Bars stack upward 20 pixels apart from barBase. With 6 bars the base is 224 + 60 -
            // 20 = 264, so bars sit from 264 up to 164. From 8 bars the base starts at 215, so 8
            // bars give 275.
            int barBase = barCount >= 8 ? 215 + (barCount >> 1) * 20 : 224 + (barCount >> 1) * 20;
            barBase -= 20;
            int barWidth = barImage.getWidth();
            // barImage holds four frames stacked vertically. Frame 0 is the empty bar, and bars
            // below level take frame barFrames[bar], so barFrames needs barCount entries.
            int barFrameH = barImage.getHeight() / 4;
            for (int bar = 0; bar < barCount; bar++) {
                if (items[selectedIndex].def.category != 10 && bar < items[selectedIndex].level) {
                    DrawUtil.drawRegion(graphics, barImage, 19, barBase - 20 * bar, 0, barFrameH * barFrames[bar], barWidth, barFrameH);
                } else {
                    DrawUtil.drawRegion(graphics, barImage, 19, barBase - 20 * bar, 0, 0, barWidth, barFrameH);
                }
            }
            // On odd ticks the topmost filled bar, level - 1, is redrawn empty, so it blinks while
            // animating.
            if (animating && (FrameCounter.ticks & 1) == 1) {
                DrawUtil.drawRegion(graphics, barImage, 19, barBase - 20 * (items[selectedIndex].level - 1), 0, 0, barWidth, barFrameH);
            }
        }
        if (browsing) {
            drawTwoLabels(graphics, firstPaneText, footerText2);
            return;
        }
        drawTwoLabels(graphics, promptText, footerText2);
    }

    private void drawMemberDetail(Graphics graphics) {
        drawTopBar(graphics, 62);
        drawItemGrid(graphics, 62, selectedItem);
        graphics.drawImage(nameFrame, 198, 140, 0);
        selectedItem.def.drawIcon(graphics, 203, 143);
        // The badge marks the item held in equipment slot category - 1, so equipment categories
        // start at 1.
        if (selectedItem.def.isEquipment() && GameState2.hero.equippedItems[selectedItem.def.category - 1] == selectedItem) {
            graphics.drawImage(badgeImage, 198 + nameFrame.getWidth() - 2, 140 + nameFrame.getHeight() - 3, 40);
        }
        graphics.setColor(16742224);
        // Shift binds looser than minus, so this centres the name in the frame: a 30-pixel frame
        // and a 50-pixel name give 198 - 10 = 188.
        int textX = 198 + (nameFrame.getWidth() - textRenderer.textWidth(selectedItem.def.name) >> 1);
        textRenderer.drawText(graphics, selectedItem.def.name, textX, 140 + nameFrame.getHeight() + 2, 0);
        drawDetailText(graphics, 74, 180, 70);
        drawLabelAt(graphics, 300);
        drawTwoLabels(graphics, sellText, footerText2);
    }

    public final void drawScreen(Graphics graphics) {
        // While not dirty, only the seven-tab list is drawn. Rows are 24 pixels apart from y 122,
        // each divider is the image plus a transformed copy half a width to the right, and the row
        // equal to state is highlighted.
        if (!dirty) {
            Graphics g = graphics;
            CharacterScreen screen = this;
            int width = dividerImage.getWidth();
            int height = screen.dividerImage.getHeight();
            int labelX = 3 + (width >> 1) + 10;
            for (int row = 0; row < 7; row++) {
                g.drawImage(screen.dividerImage, 3, 122 + row * 24, 0);
                DrawUtil.drawTransformed(g, screen.dividerImage, 0, 0, width, height, 2, 3 + (width >> 1), 122 + row * 24, 0);
                if (row == screen.state) {
                    g.setColor(16505387);
                } else {
                    g.setColor(9488585);
                }
                screen.textRenderer.drawAlignedString(g, screen.tabNames[row], labelX, 122 + row * 24 + 10, 17);
            }
            return;
        }
        paintHeaderBar(graphics, state);
        // Values of state not listed here draw only the header bar.
        switch (state) {
            case 0:
                drawStatus(graphics);
                return;
            case 1:
                drawGrid(graphics);
                return;
            case 2: {
                Graphics g = graphics;
                CharacterScreen screen = this;
                drawFramedBox(g, 66, 45, 160, 240);
                int frameWidth = screen.characterSheet.getWidth();
                // characterSheet holds three frames stacked vertically, one per book row, and the
                // rows are 65 pixels apart.
                int frameHeight = screen.characterSheet.getHeight() / 3;
                g.drawImage(screen.iconA, 12, 62, 0);
                DrawUtil.drawRegion(g, screen.characterSheet, 22, 67, 0, 0, frameWidth, frameHeight);
                g.drawImage(screen.iconB, 12, 127, 0);
                DrawUtil.drawRegion(g, screen.characterSheet, 22, 132, 0, frameHeight, frameWidth, frameHeight);
                g.drawImage(screen.iconC, 12, 192, 0);
                DrawUtil.drawRegion(g, screen.characterSheet, 22, 197, 0, frameHeight << 1, frameWidth, frameHeight);
                g.drawImage(screen.badgeImage, 34, 62 + GameState2.hero.activeBook * 65 + 32, 0);
                // The cursor bobs one pixel each tick, with the left and right pieces moving in
                // opposite directions. It stays still once craftDone is set.
                int bob = FrameCounter.ticks & 1;
                if (screen.craftDone) {
                    bob = 0;
                }
                g.drawImage(screen.cursorFrame, 9 - bob, 62 + 65 * screen.bookType + 2, 24);
                DrawUtil.drawTransformed(g, screen.cursorFrame, 0, 0, screen.cursorFrame.getWidth(), screen.cursorFrame.getHeight(), 2, 12 + screen.iconA.getWidth() + 3 + bob, 64 + 65 * screen.bookType, 0);
                g.setColor(3881789);
                g.fillRect(66, 193, 160, 1);
                g.setColor(2434642);
                g.fillRect(69, 56, 154, 130);
                g.setColor(6513847);
                g.drawRect(68, 55, 156, 132);
                g.setColor(0);
                g.drawRect(72, 59, 148, 122);
                g.setColor(6448054);
                g.fillRect(73, 60, 146, 1);
                g.fillRect(73, 90, 146, 1);
                g.fillRect(73, 120, 146, 1);
                g.setColor(3096710);
                g.fillRect(73, 87, 146, 1);
                g.fillRect(73, 117, 146, 1);
                g.fillRect(73, 147, 146, 1);
                int columnX = 80;
                for (int col = 0; col <= 2; col++) {
                    g.drawImage(screen.nameFrame, columnX, 62, 0);
                    g.drawImage(screen.nameFrame, columnX, 92, 0);
                    g.drawImage(screen.nameFrame, columnX, 122, 0);
                    if (col < 2) {
                        g.drawImage(screen.slotDivider, columnX + 30, 66, 0);
                        g.drawImage(screen.slotDivider, columnX + 30, 96, 0);
                        g.drawImage(screen.slotDivider, columnX + 30, 126, 0);
                    }
                    columnX += 53;
                }
                int rowY = 63;
                // row steps 0, 3, 6, so row + cell runs 0 to 8 within a book. The slot index adds
                // bookType * 9, so unlockedSlots needs 27 entries for bookType 0 to 2.
                for (int row = 0; row < 9; row += 3) {
                    int cellX = 83;
                    for (int cell = 0; cell < 3; cell++) {
                        // The gauge sheet has 20-pixel cells: the column comes from the grid row
                        // and the sprite row from bookType.
                        DrawUtil.drawRegion(g, screen.gauge, cellX, rowY, 20 * (row / 3), 20 * screen.bookType, 20, 20);
                        if (!GameState2.hero.unlockedSlots[row + screen.bookType * 9 + cell]) {
                            g.drawImage(screen.dimOverlayImage, cellX, rowY, 0);
                        }
                        cellX += 53;
                    }
                    rowY += 30;
                }
                // itemIds2 has one entry per book, so bookType must stay within 0 to 2.
                ItemDef item = GameState2.itemDef(screen.itemIds2[screen.bookType]);
                g.setColor(16151297);
                g.drawImage(screen.nameFrame, 95, 153, 0);
                item.drawIcon(g, 100, 157);
                screen.textRenderer.drawTextAt(g, item.name, 125, 158);
                if (screen.craftDone && !screen.atLimit) {
                    g.setColor(16775768);
                    // columnIndex picks the cell: column columnIndex % 3, row columnIndex / 3,
                    // matching the 53 and 30 pixel grid steps.
                    g.drawRect(80 + 53 * (screen.columnIndex % 3) + 2, 62 + 30 * (screen.columnIndex / 3), 22, 22);
                } else if (screen.atLimit) {
                    g.setColor(16775768);
                    g.drawRect(95, 153, 22, 22);
                }
                g.setColor(193016);
                // At the limit only the message and the second label are shown. break ends the
                // switch, just as return would.
                if (screen.atLimit) {
                    screen.textRenderer.drawWrappedColored(g, screen.blockedMessage, 147, 75, 220, 16760146, 16711680, -1);
                    screen.drawTwoLabels(g, null, screen.footerText2);
                    break;
                }
                screen.textRenderer.drawAlignedString(g, screen.footerLeft, 75, 200, 0);
                // Anchor 24 is TOP|RIGHT, so footerRight ends at x 222.
                screen.textRenderer.drawAlignedString(g, screen.footerRight, 222, 200, 24);
                // The wrapped message height places levelInfo below it at textHeight + 240.
                int textHeight = screen.textRenderer.drawWrappedColored(g, screen.blockedMessage, 147, 75, 220, 16760146, 16711680, -1);
                g.setColor(16777215);
                screen.textRenderer.drawAlignedString(g, new StringBuffer().append("真元：").append(GameState2.hero.essence).toString(), 5, 257, 0);
                g.setColor(193016);
                screen.textRenderer.drawAlignedString(g, screen.levelInfo, 75, textHeight + 220 + 20, 0);
                if (!screen.craftDone) {
                    screen.drawThreeLabels(g, screen.buyText, screen.footerText2, screen.firstPaneText);
                    break;
                } else {
                    screen.drawTwoLabels(g, screen.closeText2, screen.footerText2);
                    return;
                }
            }
            case 3:
                drawStatsPage(graphics);
                return;
            case 4:
                drawPanels(graphics);
                return;
            case 5:
                drawSkillTree(graphics);
                return;
            case 6:
                paintByMode(graphics);
                return;
            case 7:
                drawMainMenu(graphics);
                return;
            case 8:
                drawMemberDetail(graphics);
                break;
            case 11: {
                Graphics g = graphics;
                CharacterScreen screen = this;
                g.setColor(13403974);
                BitmapFont.drawWrappedTextFast(g, screen.communityText, 30, 60, 180);
                screen.drawTwoLabels(g, "qq社区".toCharArray(), screen.footerText2);
                return;
            }
        }
    }
}
