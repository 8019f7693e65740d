/*
 * Renders several screens onto a 320 by 240 Graphics: a scrolled city map of linked nodes, a
 * five-tab book list (or a stats table when the chosen category is empty), a locked notice, and
 * two refine pages built on a seven-slot item grid. The map reads the parallel city and link
 * arrays with scrollX and scrollY, and draws everything 45 pixels down. The two refine effects
 * share animStep and run one step per draw call. Their last step clears refineAnimating, reselects
 * the item and opens a message box, so those pages must keep being drawn for the effect to end.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the map, book list, stats and refine pages. The refine effects are step machines driven by
 * animStep while refineAnimating is set.
 */
public final class AlchemyScreen {
        /**
         * Only read when drawing the book list: while true, no cursor arrow is drawn under the row
         * at bookCursor.
         */
        private boolean bookListMode = true;
        private byte[] refinePlayerLevels = {
			1, 1, 1, 1, 1, 40, 40, 50, 50
        };
        private ItemTemplate host;
        private int slotCount;
        public String[] itemNames;
        boolean active = false;
        /**
         * drawItemGrid tests this value. In state 3 the highlight box shows only while
         * cursorVisible is false; in any other state it always shows.
         */
        int state = 1;
        private int page;
        private boolean confirmOpen;
        private boolean busy2;
        private boolean paused;
        private boolean finished;
        char[] titleText;
        char[] descChars;
        char[] buttonText;
        char[] cancelLabel;
        char[] labelConfirm;
        char[] backLabel;
        char[] confirmLabel;
        /**
         * Compared with cityIds, not with array indexes. The node whose id matches gets the banner
         * marker on the map.
         */
        private int markedCity;
        Image bannerImage;
        private Image smallDigitsImage;
        private Image numberFontImage;
        private Image cursorImage4;
        private Image buttonImage;
        Image cursorImage2;
        TextRenderer textRenderer;
        private SmsShop dialogHost;
        private Image levelCellsImage;
        private Image headerImage2;
        private Image iconSheet;
        private Image bottomImage;
        private AnimatedSprite energyBar;
        private AnimatedSprite infoPanel;
        /**
         * The list the refine grid pages through. currentIndex and subIndex index into it, so it
         * must be non-empty whenever a refine page is drawn.
         */
        private ItemSlot[] items = null;
        private boolean cursorVisible = true;
        /**
         * Passed to buildList when the list is rebuilt after a refine.
         */
        private int subTab = 0;
        /**
         * The selected slot, as an absolute index into items.
         */
        private int currentIndex = 0;
        /**
         * The index of the first of the seven grid slots shown. The highlight column is
         * currentIndex minus subIndex.
         */
        private int subIndex = 0;
        public boolean refineAnimating = false;
        /**
         * The step counter shared by both refine effects. Each draw call while refineAnimating is
         * set runs one case and usually increments it.
         */
        private int animStep;
        /**
         * cityIds, cityNames, cityX and cityY are parallel by index. cityX and cityY are node
         * centres in map space, because half the node size is subtracted before drawing.
         */
        short[] cityIds;
        char[][] cityNames;
        short[] cityX;
        short[] cityY;
        int mapNodeWidth;
        int mapNodeHeight;
    	/**
    	 * The map-space point shown at the screen's left edge and at the top of the map band.
    	 */
    	private int scrollX, scrollY;
        /**
         * The three link arrays are parallel by index: a start node, an end node and a shape code.
         * Shape 0 is a straight line, shapes 1 and 2 are elbows, and any other code draws nothing.
         */
        short[] linkStarts;
        short[] linkEnds;
        byte[] linkShapes;
        /**
         * The selected tab, from 0 to 4. bookList starts as the books of category 0.
         */
        private int bookIndex = 0;
        /**
         * bookScroll is the first of five visible rows. bookCursor is the selected position in
         * bookList and also picks which description is shown.
         */
        private int bookScroll = 0;
        private int bookCursor = 0;
        private int[] bookList = BookRegistry.instance().categoryBooks(bookIndex);
        /**
         * Reset to 0 at result steps 0 and 10 and incremented on every call at step 11.
         */
        private int animStage;
        private Image cellImage;
        private int cursorIndex;
        /**
         * Read by the refine result: it names the crafted item in the message and is the id the
         * cursor moves to after the list is rebuilt.
         */
        private ItemSlot bonusItem;

        //======== map 绘制 ========//
        private final void drawMap(final javax.microedition.lcdui.Graphics g) {
            int currentCity;
            int index;
            // Links and nodes are clipped to the band from y 45 to 205 so they never paint over
            // the header or the footer legend.
            g.setClip(0, 45, 320, 160);
            g.setColor(6842697);
            for (int link = 0; link < this.linkStarts.length; link++) {
                short fromCity = this.linkStarts[link];
                short toCity = this.linkEnds[link];
                // The values in linkStarts and linkEnds are indexes into cityX and cityY, not city
                // ids. They get the same 45-pixel header offset as the nodes.
                final int x1 = this.cityX[fromCity] - this.scrollX;
                final int y1 = this.cityY[fromCity] - this.scrollY + 45;
                final int x2 = this.cityX[toCity] - this.scrollX;
                final int y2 = this.cityY[toCity] - this.scrollY + 45;
                // Shape 1 draws vertical then horizontal only when y1 >= y2; shape 2 does so only
                // when y1 < y2. In the other case the break falls through to the horizontal-first
                // elbow below. For example, shape 1 from (10,100) to (50,60) draws
                // (10,100)-(10,60), then (10,60)-(50,60).
                switch (this.linkShapes[link]) {
                    case 0: {
                        g.drawLine(x1, y1, x2, y2);
                        continue;
                    }
                    case 1: {
                        if (y1 < y2) {
                            break;
                        }
                        g.drawLine(x1, y1, x1, y2);
                        g.drawLine(x1, y2, x2, y2);
                        continue;
                    }
                    case 2: {
                        if (y1 >= y2) {
                            break;
                        }
                        g.drawLine(x1, y1, x1, y2);
                        g.drawLine(x1, y2, x2, y2);
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
                // 另一种折线：先横后竖
                g.drawLine(x1, y1, x2, y1);
                g.drawLine(x2, y1, x2, y2);
            }

            final int nodeWidth = this.mapNodeWidth;    // 节点宽
            final int nodeHeight = this.mapNodeHeight;   // 节点高
            final int halfWidth = nodeWidth >> 1;    // 节点半宽
            final int halfHeight = nodeHeight >> 1;   // 节点半高
            currentCity = Game.player.currentCity;
            for (index = 0; index < this.cityIds.length; index++) {
                Image image;
                image = null;
                final short cityId = this.cityIds[index];
                final int nodeX = this.cityX[index] - halfWidth;
                final int nodeY = this.cityY[index] - halfHeight;
                final int x = nodeX - this.scrollX;
                int y = nodeY - this.scrollY;
                // Nodes lying fully outside the screen are skipped. This test uses y before the
                // 45-pixel offset is added.
                if (x + nodeWidth < 0 || y + nodeHeight < 0 || x > 320 || y > 240) {
                    continue;
                }
                // The node for the player's current city gets a brighter fill and cursorImage2 as
                // its marker; other nodes get a plain fill and no marker yet.
                if (cityId == currentCity) {
                    image = this.cursorImage2;
                    g.setColor(14024559);
                } else {
                    g.setColor(4006191);
                }
                y += 45;
                g.fillRect(x, y, nodeWidth, nodeHeight);
                g.setColor(6842697);
                g.drawRect(x, y, nodeWidth, nodeHeight);
                if (cityId == currentCity) {
                    g.setColor(6892544);
                } else {
                    g.setColor(13422851);
                }
                final char[] name = this.cityNames[index];
                final int nameLength = name.length;
                // Names shorter than three chars are centred on one line at y+14. Longer names put
                // chars 0 to 2 at y+2 and the rest at y+16, each line centred on its own. A
                // five-char name therefore draws chars 0 to 2, then chars 3 and 4.
                if (nameLength < 3) {
                    final int textWidth = this.textRenderer.measureWidth(name);
                    // The shift binds after the minus, so this is (nodeWidth - textWidth) / 2. A
                    // 60-pixel node with 24-pixel text starts the text at x+18.
                    this.textRenderer.drawText(g, this.cityNames[index], x + (nodeWidth - textWidth >> 1), y + 14);
                } else {
                    final int textWidth = this.textRenderer.measureWidth(name, 0, 3);
                    this.textRenderer.drawText(g, name, 0, 3, x + (nodeWidth - textWidth >> 1), y + 2);
                    final int restWidth = this.textRenderer.measureWidth(name, 3, nameLength - 3);
                    this.textRenderer.drawText(g, name, 3, nameLength - 3, x + (nodeWidth - restWidth >> 1), y + 16);
                }
                // When the current city is also the node whose id equals markedCity, both markers
                // are drawn side by side. Otherwise the single marker is drawn at one fixed
                // offset.
                if (image != null && cityId == this.markedCity) {
                    g.drawImage(image, x + nodeWidth - 15, y + nodeHeight - 5, 3);
                    g.drawImage(this.bannerImage, x + nodeWidth - 4, y + nodeHeight - 5, 3);
                } else {
                    if (image == null && cityId == this.markedCity) {
                        image = this.bannerImage;
                    }
                    if (image != null) {
                        g.drawImage(image, x + nodeWidth - 7, y + nodeHeight - 5, 3);
                    }
                }
            }
            // The clip is restored to the full screen before the footer legend: the cursorImage2
            // marker with buttonText, then bannerImage with cancelLabel.
            g.setClip(0, 0, 320, 240);
            g.setColor(13488384);
            g.drawImage(this.cursorImage2, 45, 217, 0);
            this.textRenderer.drawText(g, this.buttonText, 63, 220);
            g.drawImage(this.bannerImage, 119, 218, 0);
            this.textRenderer.drawText(g, this.cancelLabel, 130, 220);
            // Only the first flag passed to drawNameBar differs, and it is true while the screen
            // is inactive.
            if (!this.active) {
                this.drawNameBar(g, true, true);
                return;
            }
            this.drawNameBar(g, false, true);
        }

        //======== tabs 绘制 ========//
        private void drawTabs(final Graphics g) {
            this.drawPanelBox(g, 106, 43, 170, 190, -1);
            final String[] tabNames = {"\u6210\u957f", "\u6536\u96c6", "\u4efb\u52a1", "\u884c\u52a8", "\u8bb0\u5f55"};
            // Tab i sits at y = 46 + 16i, so tab 3 sits at 94. The row matching bookIndex gets a
            // lighter fill, white text and headerImage2 drawn on both sides of it.
            for (int i = 0; i < tabNames.length; ++i) {
                final int tabY = 46 + (i << 4);
                int color;
                if ((color = ((this.bookIndex != i) ? 0 : (this.active ? 1 : 0))) != 0) {
                    color = 6106211;
                } else {
                    color = 1912142;
                }
                g.setColor(color);
                g.fillRect(30, tabY, 30, 15);
                if (this.bookIndex != i) {
                    g.setColor(1977676);
                    g.fillRect(30, tabY, 30, 15);
                    g.setColor(5600680);
                } else {
                    g.setColor(5975138);
                    g.fillRect(30, tabY, 30, 15);
                    g.setColor(16777215);
                    g.drawImage(this.headerImage2, 28, tabY + 1, 24);
                    DrawUtil.drawImageCells(g, this.headerImage2, 0, 0, this.headerImage2.getWidth(), this.headerImage2.getHeight(), 2, 62, tabY + 1, 0);
                }
                TextRenderer.instance().drawText(g, tabNames[i], 32, tabY + 1, 0);
            }
            this.drawTwoLabels(g, this.labelConfirm, this.backLabel);
            g.setColor(14852120);
            TextRenderer.instance().drawText(g, "\u6210\u5c31\u70b9", 30, 176, 0);
            g.setColor(16642469);
            final TextRenderer countRenderer = TextRenderer.instance();
            // The achievement count is turned into a string by appending it to an empty one.
            final String countText = new StringBuffer().append("").append(BookRegistry.instance().unlockedCount).toString();
            countRenderer.drawText(g, countText, 30, 192, 0);
            // With an empty or null book list, the list area falls through to the stats table
            // instead.
            if (this.bookList != null && this.bookList.length != 0) {
                // smallDigitsImage is a strip of ten equal digit cells.
                final int digitWidth = this.smallDigitsImage.getWidth() / 10;
                // Up to five rows are drawn, 24 pixels apart: with bookScroll 3, entry 5 is at y
                // 51 + 2*24 = 99. Positions past the end of the list are skipped.
                for (int j = this.bookScroll; j < this.bookScroll + 5; ++j) {
                    if (j < this.bookList.length) {
                        final boolean unlocked = BookRegistry.instance().bookUnlocked[this.bookList[j]];
                        g.setColor(unlocked ? 14721048 : 3093837);
                        final int rowY = 51 + (j - this.bookScroll) * 24;
                        // Each row is a two-tone box split 11 pixels down. Unlocked books use the
                        // warm colours and locked ones the grey colours.
                        if (unlocked) {
                            g.setColor(4006762);
                            g.fillRect(110, rowY + 1, 150, 22);
                            g.setColor(2626380);
                            g.fillRect(110, rowY + 1 + 11, 150, 11);
                            g.setColor(16094776);
                            g.drawRect(110, rowY + 1, 150, 22);
                            g.setColor(14611789);
                        } else {
                            g.setColor(4671303);
                            g.fillRect(110, rowY + 1, 150, 22);
                            g.setColor(3092271);
                            g.fillRect(110, rowY + 1 + 11, 150, 11);
                            g.setColor(9868950);
                            g.drawRect(110, rowY + 1, 150, 22);
                            g.setColor(12105912);
                        }
                        TextRenderer.instance().drawText(g, BookRegistry.instance().bookTitles[this.bookList[j]], 190, rowY + 6, 17);
                        final short iconValue = BookRegistry.instance().bookIcons[this.bookList[j]];
                        // Unlocked books draw their value with smallDigitsImage and locked ones
                        // with numberFontImage. The value 100 is drawn 2 pixels further right, at
                        // 256 instead of 254.
                        DrawUtil.drawDigits(g, iconValue, unlocked ? this.smallDigitsImage : this.numberFontImage, digitWidth, 0, ((iconValue == 100) ? 2 : 0) + 254, rowY + 11);
                        // Anchor 40 is bottom plus right, so the arrow hangs off the row's lower
                        // right corner. It is only drawn outside book-list mode.
                        if (j == this.bookCursor && !this.bookListMode) {
                            g.drawImage(this.cursorImage4, 263, rowY + 22, 40);
                        }
                    }
                }
                TextRenderer.drawPageIndicator(g, 265, 48, 120, this.bookCursor, this.bookList.length, 4214630);
                // bookCursor must be a valid index into bookList here. The description is wrapped
                // to 159 pixels below the divider at y 176.
                final char[] description = BookRegistry.instance().bookDescription(this.bookList[this.bookCursor]);
                g.setColor(3881787);
                g.fillRect(106, 176, 170, 1);
                g.setColor(16005390);
                TextRenderer.instance().drawWrapped(g, description, 115, 180, 159);
                // Returning here keeps the stats table from being drawn over the book list.
                return;
            }
            drawStats(g);
        }

        //======== 未获仙剑 ========//
        private void drawLockedPage(final Graphics graphics) {
            // energyBar is drawn and advanced on every call, so it animates while the locked page
            // is shown.
            this.energyBar.draw(graphics, 0, 0);
            this.energyBar.advance();
            final int width = this.levelCellsImage.getWidth();
            // levelCellsImage holds four equal bands stacked vertically. Only the top band is drawn,
            // once per row.
            final int bandHeight = this.levelCellsImage.getHeight() / 4;
            for (int i = 0; i < 9; ++i) {
                DrawUtil.drawImageRegion(graphics, this.levelCellsImage, 14, 30 + i * 20, 0, 0, width, bandHeight);
            }
            graphics.setColor(6409452);
            this.textRenderer.drawText(graphics, "\u8fd8\u672a\u83b7\u5f97\u4ed9\u5251", 220, 120, 0);
        }

        //======== refine animation 炼化 ========//
        private void drawRefineAnimation(final Graphics g) {
            // The two panels are drawn and advanced before the effect, so each effect step is
            // painted on top of them.
            this.infoPanel.draw(g, 0, 0);
            this.infoPanel.advance();
            this.energyBar.draw(g, 0, 0);
            this.energyBar.advance();
            // Each call runs one case and increments animStep, so a full refine takes fourteen
            // calls, from step 0 to step 13. Steps 0, 1, 3, 5 and 12 only advance the counter and
            // act as hold frames.
            if (this.refineAnimating) {
                this.drawDescription(g, 210, 120, 90);
                final AlchemyScreen alchemyScreen = this;
                g.setColor(16777215);
                switch (alchemyScreen.animStep) {
                    case 0:
                    case 3:
                    case 5:
                    case 12: {
                        alchemyScreen.animStep++;
                        return;
                    }
                    case 1: {
                        alchemyScreen.animStep++;
                        return;
                    }
                    case 2: {
                        for (int i = 0; i < 4; ++i) {
                            // Four random vertical strands: the first two start at x 130 plus a
                            // random offset, and the last two are shifted 42 pixels right. Each
                            // starts between y 70 and 82 and ends a random amount above y 180.
                            int x = 90 + Game.randomRange(0, 18) + 40;
                            if (i >= 2) {
                                x += 42;
                            }
                            final int top = 70 + Game.randomRange(0, 12);
                            g.drawLine(x, top, x, top + (180 - top - Game.randomRange(0, 18)));
                        }
                        alchemyScreen.animStep++;
                        return;
                    }
                    case 4: {
                        // White is still the current colour, so this flashes the whole screen
                        // white. It then moves energyBar to frame 2 and sets infoPanel to the
                        // frame that frameForLevel gives for the item's level.
                        g.fillRect(0, 0, 320, 240);
                        alchemyScreen.energyBar.frame = 2;
                        alchemyScreen.energyBar.reset();
                        alchemyScreen.infoPanel.frame = AlchemyScreen.frameForLevel(alchemyScreen.items[alchemyScreen.currentIndex].level);
                        alchemyScreen.infoPanel.reset();
                        alchemyScreen.animStep++;
                        return;
                    }
                    case 6:
                    case 7: {
                        // Steps 6 and 7 draw a white column from x 147 to 172 with three coloured
                        // edge lines on each side.
                        g.fillRect(147, 90, 26, 104);
                        g.setColor(16688792);
                        g.drawLine(146, 90, 146, 194);
                        g.drawLine(173, 90, 173, 194);
                        g.setColor(15406885);
                        g.drawLine(145, 90, 145, 193);
                        g.drawLine(174, 90, 174, 193);
                        g.setColor(7144714);
                        g.drawLine(144, 90, 144, 192);
                        g.drawLine(175, 90, 175, 192);
                        alchemyScreen.animStep++;
                        return;
                    }
                    case 8: {
                        // Three random full-height lines and six small random dots inside the
                        // column area.
                        for (int j = 0; j < 3; ++j) {
                            final int x;
                            g.drawLine((x = 97 + Game.randomRange(0, 44) + 40) - 1, 90, x - 1, 194);
                        }
                        for (int k = 0; k < 6; ++k) {
                            g.fillRoundRect(92 + Game.randomRange(0, 46) + 40, 136 + Game.randomRange(0, 40), 4, 4, 2, 2);
                        }
                        alchemyScreen.animStep++;
                        return;
                    }
                    case 9: {
                        // Steps 9 to 11 draw fixed streak segments higher each time: y 154 to 187,
                        // then 111 to 153, then 84 to 110.
                        g.drawLine(144, 155, 144, 187);
                        g.drawLine(145, 154, 145, 187);
                        g.drawLine(165, 162, 166, 187);
                        g.drawLine(166, 163, 166, 187);
                        g.drawLine(174, 156, 174, 187);
                        alchemyScreen.animStep++;
                        return;
                    }
                    case 10: {
                        g.drawLine(144, 118, 144, 150);
                        g.drawLine(145, 116, 145, 153);
                        g.drawLine(165, 111, 166, 150);
                        g.drawLine(166, 114, 166, 151);
                        g.drawLine(174, 120, 174, 145);
                        for (int l = 0; l < 16; ++l) {
                            g.fillRect(85 + Game.randomRange(0, 70), 90 + Game.randomRange(0, 60), 1, 1);
                        }
                        alchemyScreen.animStep++;
                        return;
                    }
                    case 11: {
                        g.drawLine(144, 84, 144, 110);
                        g.drawLine(166, 87, 166, 103);
                        g.drawLine(174, 84, 174, 109);
                        alchemyScreen.animStep++;
                        return;
                    }
                    // The last step restores the energy bar and reloads the item. Clearing
                    // refineAnimating ends the effect, so later calls draw only the description.
                    case 13: {
                        alchemyScreen.energyBar.frame = 0;
                        alchemyScreen.energyBar.reset();
                        alchemyScreen.selectItem(alchemyScreen.items[alchemyScreen.currentIndex]);
                        alchemyScreen.refineAnimating = false;
                        // The message is built after selectItem, using the level the slot holds
                        // after the refine.
                        final StringBuffer buffer = new StringBuffer();
                        buffer.append("\u70bc\u5316\u6210\u529f\uff0c{\u79bb\u5929}\u8fdb\u9636\u5230")
                                .append(alchemyScreen.items[alchemyScreen.currentIndex].level).append("\u7ea7\u3002");
                        Game.dialogHost.messageBox.show(buffer.toString());
                        break;
                    }
                }
                return;
            }
            this.drawDescription(g, 210, 120, 90);
        }

        //======== refine result 炼化 ========//
        private void drawRefineResult(Graphics g) {
            this.drawCellRow(g, 84);
            this.drawItemGrid(g, 84, this.items[this.currentIndex]);
            if (this.refineAnimating) {
                AlchemyScreen screen = this;
                // The effect covers one quadrant of iconSheet, the same size as the quadrant
                // drawItemGrid draws at (142,121).
                int halfWidth = this.iconSheet.getWidth() >> 1;
                int halfHeight = screen.iconSheet.getHeight() >> 1;
                g.setColor(5111807);
                // One case per call. Steps 0 and 10 reset animStage and step 9 is a hold frame.
                // Step 11 repeats until drawStageFrame returns true, and step 12 ends the effect.
                switch (screen.animStep) {
                    case 0: 
                    case 10: {
                        screen.animStep++;
                        screen.animStage = 0;
                        break;
                    }
                    case 1: {
                        // Step 1 draws a thin line down the centre at x 160, and step 2 widens it
                        // to a 6-pixel bar.
                        g.drawLine(160, 119, 160, 119 + halfHeight);
                        screen.animStep++;
                        break;
                    }
                    case 2: {
                        g.fillRect(157, 119, 6, halfHeight);
                        screen.animStep++;
                        break;
                    }
                    case 3: {
                        // Step 3 fills 8-pixel strips at the quadrant's left and right edges. Each
                        // strip throws three random sparks, 4 to 7 pixels long, inward toward the
                        // centre.
                        g.fillRect(141, 119, 8, halfHeight);
                        for (int k = 0; k < 3; ++k) {
                            g.fillRect(149, 123 + Game.randomRange(0, 36), 4 + Game.randomRange(0, 4), 1);
                        }
                        int stripWidth = 8;
                        int rightX = 141 + (screen.iconSheet.getWidth() >> 1) - stripWidth;
                        g.fillRect(rightX, 119, stripWidth, halfHeight);
                        for (int k = 0; k < 3; ++k) {
                            int sparkLength = 4 + Game.randomRange(0, 4);
                            g.fillRect(rightX - sparkLength, 123 + Game.randomRange(0, 36), sparkLength, 1);
                        }
                        screen.animStep++;
                        break;
                    }
                    case 4: {
                        g.drawLine(141, 119, 141, 119 + halfHeight - 1);
                        g.drawLine(141 + halfWidth - 1, 119, 141 + halfWidth - 1, 119 + halfHeight - 1);
                        screen.animStep++;
                        break;
                    }
                    case 5: {
                        g.setColor(16777215);
                        // Steps 5 to 8 collapse a white flash onto the quadrant's centre line at
                        // 119 + halfHeight/2. When halfHeight is 40, that line is y 139, and the
                        // step 6 bar covers y 134 to 143.
                        g.fillRect(141, 119, halfWidth, halfHeight);
                        screen.animStep++;
                        break;
                    }
                    case 6: {
                        g.setColor(16777215);
                        g.fillRect(141, 119 + (halfHeight >> 2), halfWidth, halfHeight >> 1);
                        g.fillRect(0, 119 + (halfHeight >> 1) - 5, 320, 10);
                        screen.animStep++;
                        break;
                    }
                    case 7: {
                        g.setColor(16777215);
                        g.fillRect(0, 119 + (halfHeight >> 1) - 4, 320, 8);
                        screen.animStep++;
                        break;
                    }
                    case 8: {
                        g.setColor(16777215);
                        g.drawLine(0, 119 + (halfHeight >> 1), 320, 119 + (halfHeight >> 1));
                        screen.animStep++;
                        break;
                    }
                    case 9: {
                        screen.animStep++;
                        break;
                    }
                    case 11: {
                        screen.animStage++;
                        // animStep stays at 11, and this call repeats on later frames, until
                        // drawStageFrame returns true.
                        if (!screen.drawStageFrame(g, screen.bottomImage, new String(screen.items[screen.currentIndex].template.name), 100, 104, 136)) break;
                        screen.animStep++;
                        break;
                    }
                    case 12: {
                        screen.refineAnimating = false;
                        StringBuffer message = new StringBuffer();
                        // A type 10 item names bonusItem in the message. Any other type names the
                        // item itself and its new level.
                        if (screen.items[screen.currentIndex].template.type == 10) {
                            message.append("\u70bc\u5316{").append(new String(screen.bonusItem.template.name)).append("}\u6210\u529f");
                        } else {
                            message.append("\u70bc\u5316\u6210\u529f\uff0c{").append(screen.items[screen.currentIndex].template.name)
                                    .append("}\u8fdb\u9636\u5230").append(screen.items[screen.currentIndex].level).append("\u7ea7\u3002");
                        }
                        // The message and the type test are read first because they need the slot
                        // at currentIndex from the list as it stood before the refine; buildList
                        // then replaces the list, and the same index may hold another item or be
                        // past its end.
                        boolean crafted = screen.items[screen.currentIndex].template.type == 10 && screen.bonusItem.template.type != 8;
                        screen.items = screen.buildList(screen.subTab);
                        // When a recipe was crafted, the cursor moves to the slot whose template
                        // id matches bonusItem, and the page start snaps down to a multiple of
                        // seven, so index 9 gives subIndex 7.
                        if (crafted) {
                            // If no slot has bonusItem's id, currentIndex keeps its old value.
                            for (int k = 0; k < screen.items.length; ++k) {
                                if (screen.items[k].template.id == screen.bonusItem.template.id) {
                                    screen.currentIndex = k;
                                    break;
                                }
                            }
                            screen.subIndex = screen.currentIndex / 7 * 7;
                        }
                        // currentIndex must still be within the rebuilt list, because selectItem
                        // receives the slot at that index.
                        screen.selectItem(screen.items[screen.currentIndex]);
                        Game.dialogHost.messageBox.show(message.toString());
                        break;
                    }
                }
            }
            // The description is drawn on every call, during the effect and after it ends.
            this.drawDescription(g, 210, 120, 90);
        }

        private static void drawStats(final Graphics g) {
            // The nine labels pair with statValues by index, so values must hold at least nine
            // entries. Rows are 15 pixels apart from y 46, and anchor 24 (top plus right)
            // right-aligns each value at x 267.
            final String[] values = BookRegistry.instance().statValues();
            final String[] labels = {"\u6700\u9ad8\u4f24\u5bb3", "\u6700\u9ad8\u8d22\u5bcc", "\u6700\u9ad8\u7b49\u7ea7", "\u6740\u6b7b\u654c\u4eba\u6570\u91cf", "\u51fb\u8d25\u5de8\u5996\u65f6\u95f4", "\u51fb\u8d25\u864e\u5934\u72ee\u8eab\u517d\u65f6\u95f4", "\u51fb\u8d25\u6446\u6e21\u4eba\u65f6\u95f4", "\u51fb\u8d25\u51a5\u5c06\u65f6\u95f4", "\u51fb\u8d25\u706b\u72d0\u65f6\u95f4"};
            for (int i = 0; i < labels.length; ++i) {
                g.setColor(2970690);
                g.fillRect(110, 46 + i * 15, 157, 13);
                g.setColor(16769157);
                TextRenderer.instance().drawText(g, labels[i], 116, 46 + i * 15 + 2, 0);
                TextRenderer.instance().drawText(g, values[i], 267, 46 + i * 15 + 2, 24);
            }
        }

        //======== empty 无炼化素材 ========//
        private void drawRefineEmpty(final Graphics graphics) {
            // Two empty cells are drawn at y 125 and 170, with three level bands at y 110, 130 and
            // 150. Only a type 7 item shows the grid and its name; otherwise a fixed notice is
            // wrapped into 90 pixels.
            this.drawCellRow(graphics, 84);
            for (int i = 0; i < 2; ++i) {
                graphics.drawImage(this.cellImage, 60, 125 + i * 45, 0);
            }
            final int width = this.levelCellsImage.getWidth();
            final int bandHeight = this.levelCellsImage.getHeight() / 4;
            for (int i = 0; i < 3; ++i) {
                DrawUtil.drawImageRegion(graphics, this.levelCellsImage, 14, 110 + i * 20, 0, 0, width, bandHeight);
            }
            if (this.items[this.currentIndex].template.type == 7) {
                this.drawItemGrid(graphics, 84, this.items[this.currentIndex]);
                this.textRenderer.drawWrappedColor(graphics, this.items[this.currentIndex].template.name, 220, 120, 90, 6409452, 0);
                return;
            }
            this.textRenderer.drawWrappedColor(graphics, "\u6ca1\u6709\u53ef\u70bc\u5316\u7684\u7269\u54c1".toCharArray(), 220, 120, 90, 6409452, 0);
        }

        //======== item grid 物品网格 ========//
        private void drawItemGrid(final Graphics graphics, final int y, final ItemSlot currentItem) {
            // numberFontImage holds ten equal digit cells.
            final int digitWidth = this.numberFontImage.getWidth() / 10;
            // Up to seven slots are shown, starting at subIndex, with icons 26 pixels apart from x
            // 71. With subIndex 7, i = 2 shows slot 9 at x 123.
            for (int i = 0; i < 7 && i + this.subIndex < this.items.length; ++i) {
                final ItemSlot slot = this.items[i + this.subIndex];
                slot.template.drawIcon(graphics, 66 + i * 26 + 5, y + 3);
                // A refinable slot gets the button marker when its template id equals that of the
                // template in Game.itemTable at index type - 1. Anchor 40 puts the marker at the
                // cell's lower right.
                if (slot.template.isRefinable()
                        && Game.itemTable.slots[slot.template.type - 1] != null
                        && Game.itemTable.slots[slot.template.type - 1].template.id == slot.template.id) {
                    graphics.drawImage(this.buttonImage, 66 + i * 26 + this.cellImage.getWidth() - 2, y + this.cellImage.getHeight() - 3, 40);
                }
                // Counts are only drawn when a slot holds more than one item.
                if (slot.count > 1) {
                    DrawUtil.drawDigits(graphics, slot.count, this.numberFontImage, digitWidth, 0, 66 + i * 26 + this.cellImage.getWidth() - 2, y + this.cellImage.getHeight() - 8);
                }
            }
            if (!this.cursorVisible || this.state != 3) {
                graphics.setColor(16187238);
                // The box sits in column currentIndex - subIndex. currentIndex 9 with subIndex 7
                // puts it at x 66 + 52 + 2 = 120.
                graphics.drawRect(66 + 26 * (this.currentIndex - this.subIndex) + 2, y, 21, 21);
            }
            // Template id 0 gets no quadrant image.
            if (currentItem.template.id == 0) {
                return;
            }
            int quadrant;
            // The sheet is split into 2 by 2 quadrants chosen by quadrant. Types 10 and 8 share quadrant
            // 3, and type 7 uses its subtype. quadrant = 3 picks column 1, row 1. Only values 0 to 3
            // fall inside the sheet.
            if ((quadrant = currentItem.template.type - 1) == 9 || quadrant == 7) {
                quadrant = 3;
            }
            if (quadrant == 6) {
                quadrant = currentItem.template.subtype;
            }
            final int quadrantWidth = this.iconSheet.getWidth() >> 1;
            final int quadrantHeight = this.iconSheet.getHeight() >> 1;
            // quadrant % 2 picks the column and quadrant / 2 the row, so quadrant 2 is drawn from
            // column 0, row 1.
            DrawUtil.drawImageRegion(graphics, this.iconSheet, 142, 121, quadrantWidth * (quadrant % 2), quadrantHeight * (quadrant / 2), quadrantWidth, quadrantHeight);
        }
}
