package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the map, book list, stats and refine pages. The refine effects are step machines driven by
 * animStep while hasShortcut is set.
 */
public final class AlchemyScreen {
        private boolean bookListMode = true;
        private byte[] cooldownLevels = {
			(byte)1, (byte)1, (byte)1, (byte)1, (byte)1, (byte)40, (byte)40, (byte)50, (byte)50
        };
        private ItemTemplate host;
        private int slotCount;
        public String[] itemNames;
        boolean active = false;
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
        char[] hintText2;
        char[] confirmLabel;
        private int frameCount;
        Image bannerImage;
        private Image cursorImage3;
        private Image arrowUpImage;
        private Image cursorImage4;
        private Image buttonImage;
        Image cursorImage2;
        TextRenderer textRenderer;
        private SmsShop dialogHost;
        private Image barImage2;
        private Image headerImage2;
        private Image iconSheet;
        private Image bottomImage;
        private AnimatedSprite energyBar;
        private AnimatedSprite infoPanel;
        private ItemSlot[] items = null;
        private boolean cursorVisible = true;
        private int subTab = 0;
        private int currentIndex = 0;
        private int subIndex = 0;
        public boolean hasShortcut = false;
        private int animStep;
        short[] cityIds;
        char[][] cityNames;
        short[] cityX;
        short[] cityY;
        int baseRate;
        int cellHeight;
    	/**
    	 * Map scroll offsets, subtracted from city coordinates before drawing.
    	 */
    	private int scrollX, scrollY;
        short[] iconIdsA;
        short[] iconIdsB;
        byte[] flagBytes;
        private int bookIndex = 0;
        private int bookScroll = 0;
        private int bookCursor = 0;
        /**
         * The book list starts on category 0, matching bookIndex.
         */
        private int[] bookList = BookRegistry.instance().categoryBooks(bookIndex);
        private int animStage;
        private Image cellImage;
        private int cachedWidth;
        private ItemSlot bonusItem;

        //======== map 绘制 ========//
        private final void drawMap(final javax.microedition.lcdui.Graphics g) {
            int i;
            int i2;
            g.setClip(0, 45, 320, 160);
            g.setColor(6842697);
            Graphics graphics = g;
            for (int i7 = 0; i7 < this.iconIdsA.length; i7++) {
                short s = this.iconIdsA[i7];
                short s2 = this.iconIdsB[i7];
                // The values in iconIdsA and iconIdsB are indexes into cityX and cityY, not city
                // ids. They get the same 45-pixel header offset as the nodes.
                final int n25 = this.cityX[s] - this.scrollX;
                final int n26 = this.cityY[s] - this.scrollY + 45;
                final int n27 = this.cityX[s2] - this.scrollX;
                final int n28 = this.cityY[s2] - this.scrollY + 45;
                // A break here leaves only the switch and falls through to the
                // horizontal-then-vertical route below. A continue goes to the next link. So for
                // case 1 the route is vertical-first only when the first end is not above the
                // second, and case 2 is the reverse. Any other flag draws no link.
                switch (this.flagBytes[i7]) {
                    case 0: {
                        graphics.drawLine(n25, n26, n27, n28);
                        continue;
                    }
                    case 1: {
                        if (n26 < n28) {
                            break;
                        }
                        graphics.drawLine(n25, n26, n25, n28);
                        graphics.drawLine(n25, n28, n27, n28);
                        continue;
                    }
                    case 2: {
                        if (n26 >= n28) {
                            break;
                        }
                        graphics.drawLine(n25, n26, n25, n28);
                        graphics.drawLine(n25, n28, n27, n28);
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
                // 另一种折线：先横后竖
                graphics.drawLine(n25, n26, n27, n26);
                graphics.drawLine(n27, n26, n27, n28);
            }

            final int i13 = this.baseRate;    // 节点宽
            final int cellH = this.cellHeight;   // 节点高
            final int n34 = i13 >> 1;    // 节点半宽
            final int i14 = cellH >> 1;   // 节点半高
            i = Game.player.currentCity;
            Graphics graphics3;
            graphics3 = g;
            for (i2 = 0; i2 < this.cityIds.length; i2++) {
                Image image;
                image = null;
                final short n35 = this.cityIds[i2];
                final int n36 = this.cityX[i2] - n34;
                final int n37 = this.cityY[i2] - i14;
                final int n38 = n36 - this.scrollX;
                int n39 = n37 - this.scrollY;
                // Nodes that lie wholly outside a 320 by 240 box are skipped. The clip trims nodes
                // that are only partly visible.
                if (n38 + i13 < 0 || n39 + cellH < 0 || n38 > 320 || n39 > 240) {
                    continue;
                }
                if (n35 == i) {
                    image = this.cursorImage2;
                    graphics3.setColor(14024559);
                } else {
                    graphics3.setColor(4006191);
                }
                n39 += 45;
                graphics3.fillRect(n38, n39, i13, cellH);
                graphics3.setColor(6842697);
                graphics3.drawRect(n38, n39, i13, cellH);
                if (n35 == i) {
                    graphics3.setColor(6892544);
                } else {
                    graphics3.setColor(13422851);
                }
                final char[] name = this.cityNames[i2];
                final int length3 = name.length;
                // Names shorter than three chars go on one line. Longer names put the first three
                // chars at the top and the rest on a second line, each centred on its own.
                if (length3 < 3) {
                    final int n42 = this.textRenderer.measureWidth(name);
                    // Subtraction binds tighter than the shift, so this centres the text: a
                    // 60-pixel cell and 24-pixel text give an offset of 18.
                    this.textRenderer.drawText(graphics3, this.cityNames[i2], n38 + (i13 - n42 >> 1), n39 + 14);
                } else {
                    final int n42 = this.textRenderer.measureWidth(name, 0, 3);
                    this.textRenderer.drawText(g, name, 0, 3, n38 + (i13 - n42 >> 1), n39 + 2);
                    final int n43 = this.textRenderer.measureWidth(name, 3, length3 - 3);
                    this.textRenderer.drawText(g, name, 3, length3 - 3, n38 + (i13 - n43 >> 1), n39 + 16);
                }
                // When the current city is also the node whose id equals frameCount, both markers
                // are drawn side by side. Otherwise the single marker is drawn at one fixed
                // offset.
                if (image != null && n35 == this.frameCount) {
                    g.drawImage(image, n38 + i13 - 15, n39 + cellH - 5, 3);
                    g.drawImage(this.bannerImage, n38 + i13 - 4, n39 + cellH - 5, 3);
                } else {
                    if (image == null && n35 == this.frameCount) {
                        image = this.bannerImage;
                    }
                    if (image != null) {
                        g.drawImage(image, n38 + i13 - 7, n39 + cellH - 5, 3);
                    }
                }
            }
            // The clip must be reset before the footer is drawn. The map clip ends at y 205 (45 +
            // 160), so the hints at y 217 would not show.
            g.setClip(0, 0, 320, 240);
            g.setColor(13488384);
            g.drawImage(this.cursorImage2, 45, 217, 0);
            this.textRenderer.drawText(g, this.buttonText, 63, 220);
            g.drawImage(this.bannerImage, 119, 218, 0);
            this.textRenderer.drawText(g, this.cancelLabel, 130, 220);
            // The name bar's first flag is the inverse of active.
            if (!this.active) {
                this.drawNameBar(g, true, true);
                return;
            }
            this.drawNameBar(g, false, true);
        }

        //======== tabs 绘制 ========//
        private void drawTabs(final Graphics g) {
            this.drawPanelBox(g, 106, 43, 170, 190, -1);
            final Graphics g4 = g;
            final String[] array3 = {"\u6210\u957f", "\u6536\u96c6", "\u4efb\u52a1", "\u884c\u52a8", "\u8bb0\u5f55"};
            for (int i = 0; i < array3.length; ++i) {
                final int n97 = 46 + (i << 4);
                int n98;
                if ((n98 = ((this.bookIndex != i) ? 0 : (this.active ? 1 : 0))) != 0) {
                    n98 = 6106211;
                } else {
                    n98 = 1912142;
                }
                g4.setColor(n98);
                g.fillRect(30, n97, 30, 15);
                if (this.bookIndex != i) {
                    g4.setColor(1977676);
                    g.fillRect(30, n97, 30, 15);
                    g4.setColor(5600680);
                } else {
                    g4.setColor(5975138);
                    g.fillRect(30, n97, 30, 15);
                    g4.setColor(16777215);
                    // Anchor 24 is right-top, so the header image ends at x 28, just left of the
                    // tab.
                    g4.drawImage(this.headerImage2, 28, n97 + 1, 24);
                    DrawUtil.drawImageCells(g4, this.headerImage2, 0, 0, this.headerImage2.getWidth(), this.headerImage2.getHeight(), 2, 62, n97 + 1, 0);
                }
                TextRenderer.instance().drawText(g4, array3[i], 32, n97 + 1, 0);
            }
            this.drawTwoLabels(g4, this.labelConfirm, this.hintText2);
            g4.setColor(14852120);
            TextRenderer.instance().drawText(g4, "\u6210\u5c31\u70b9", 30, 176, 0);
            g4.setColor(16642469);
            final TextRenderer countRenderer = TextRenderer.instance();
            // Appending to an empty string turns the unlocked count into text.
            final String countText = new StringBuffer().append("").append(BookRegistry.instance().unlockedCount).toString();
            TextRenderer.instance();
            countRenderer.drawText(g4, countText, 30, 192, 0);
            if (this.bookList != null && this.bookList.length != 0) {
                // The digit strip holds ten equal glyphs, so one glyph is a tenth of the image
                // width.
                final int n99 = this.cursorImage3.getWidth() / 10;
                // Up to five rows are shown, starting at bookScroll, 24 pixels apart from y 51.
                // Each row is two-toned, split 11 pixels down.
                for (int j = this.bookScroll; j < this.bookScroll + 5; ++j) {
                    if (j < this.bookList.length) {
                        final boolean n100 = BookRegistry.instance().bookUnlocked[this.bookList[j]];
                        g4.setColor(n100 ? 14721048 : 3093837);
                        final int n101 = 51 + (j - this.bookScroll) * 24;
                        if (n100) {
                            g4.setColor(4006762);
                            g.fillRect(110, n101 + 1, 150, 22);
                            g4.setColor(2626380);
                            g.fillRect(110, n101 + 1 + 11, 150, 11);
                            g4.setColor(16094776);
                            g.drawRect(110, n101 + 1, 150, 22);
                            g4.setColor(14611789);
                        } else {
                            g4.setColor(4671303);
                            g.fillRect(110, n101 + 1, 150, 22);
                            g4.setColor(3092271);
                            g.fillRect(110, n101 + 1 + 11, 150, 11);
                            g4.setColor(9868950);
                            g.drawRect(110, n101 + 1, 150, 22);
                            g4.setColor(12105912);
                        }
                        TextRenderer.instance().drawText(g4, BookRegistry.instance().bookTitles[this.bookList[j]], 190, n101 + 6, 17);
                        final short n102 = BookRegistry.instance().bookIcons[this.bookList[j]];
                        // A value of exactly 100 is drawn 2 pixels further right.
                        DrawUtil.drawDigits(g4, n102, n100 ? this.cursorImage3 : this.arrowUpImage, n99, 0, ((n102 == 100) ? 2 : 0) + 254, n101 + 11);
                        // The row cursor is drawn only when bookListMode is off. Anchor 40 places
                        // its right-bottom corner at the point.
                        if (j == this.bookCursor && !this.bookListMode) {
                            g4.drawImage(this.cursorImage4, 263, n101 + 22, 40);
                        }
                    }
                }
                TextRenderer.instance();
                TextRenderer.drawPageIndicator(g4, 265, 48, 120, this.bookCursor, this.bookList.length, 4214630);
                // bookCursor must be a valid index into bookList here. An empty or null list
                // instead falls through to the stats page.
                final char[] description = BookRegistry.instance().bookDescription(this.bookList[this.bookCursor]);
                g4.setColor(3881787);
                g.fillRect(106, 176, 170, 1);
                g4.setColor(16005390);
                TextRenderer.instance().drawWrapped(g4, description, 115, 180, 159);
                return;
            }
            drawStats(g4);
        }

        //======== 未获仙剑 ========//
        private void drawLockedPage(final Graphics graphics) {
            this.energyBar.draw(graphics, 0, 0);
            this.energyBar.advance();
            final int width = this.barImage2.getWidth();
            // barImage2 holds four equal bands stacked vertically. Only the top band is drawn,
            // once per row.
            final int n32 = this.barImage2.getHeight() / 4;
            for (int i = 0; i < 9; ++i) {
                DrawUtil.drawImageRegion(graphics, this.barImage2, 14, 30 + i * 20, 0, 0, width, n32);
            }
            graphics.setColor(6409452);
            this.textRenderer.drawText(graphics, "\u8fd8\u672a\u83b7\u5f97\u4ed9\u5251", 220, 120, 0);
        }

        //======== refine animation 炼化 ========//
        private void drawRefineAnimation(final Graphics g) {
            // The panels are drawn and advanced before the switch so the effect strokes land on
            // top of them.
            this.infoPanel.draw(g, 0, 0);
            this.infoPanel.advance();
            this.energyBar.draw(g, 0, 0);
            this.energyBar.advance();
            if (this.hasShortcut) {
                this.drawDescription(g, 210, 120, 90);
                final Graphics graphics = g;
                final AlchemyScreen alchemyScreen = this;
                graphics.setColor(16777215);
                // Each call draws one step of the refine effect and advances animStep, so one step
                // plays per frame. Steps 0, 1, 3, 5 and 12 are blank pauses.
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
                            int n38 = 90 + Game.randomRange(0, 18) + 40;
                            if (i >= 2) {
                                n38 += 42;
                            }
                            final int n37 = 70 + Game.randomRange(0, 12);
                            graphics.drawLine(n38, n37, n38, n37 + (180 - n37 - Game.randomRange(0, 18)));
                        }
                        alchemyScreen.animStep++;
                        return;
                    }
                    // The colour is already white, so this frame flashes the whole screen. At the
                    // same time the two panels switch frames, and the info panel's frame is taken
                    // from the item level.
                    case 4: {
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
                        for (int j = 0; j < 3; ++j) {
                            final int n41;
                            g.drawLine((n41 = 97 + Game.randomRange(0, 44) + 40) - 1, 90, n41 - 1, 194);
                        }
                        for (int k = 0; k < 6; ++k) {
                            graphics.fillRoundRect(92 + Game.randomRange(0, 46) + 40, 136 + Game.randomRange(0, 40), 4, 4, 2, 2);
                        }
                        alchemyScreen.animStep++;
                        return;
                    }
                    case 9: {
                        graphics.drawLine(144, 155, 144, 187);
                        graphics.drawLine(145, 154, 145, 187);
                        graphics.drawLine(165, 162, 166, 187);
                        graphics.drawLine(166, 163, 166, 187);
                        graphics.drawLine(174, 156, 174, 187);
                        alchemyScreen.animStep++;
                        return;
                    }
                    case 10: {
                        graphics.drawLine(144, 118, 144, 150);
                        graphics.drawLine(145, 116, 145, 153);
                        graphics.drawLine(165, 111, 166, 150);
                        graphics.drawLine(166, 114, 166, 151);
                        graphics.drawLine(174, 120, 174, 145);
                        for (int l = 0; l < 16; ++l) {
                            graphics.fillRect(85 + Game.randomRange(0, 70), 90 + Game.randomRange(0, 60), 1, 1);
                        }
                        alchemyScreen.animStep++;
                        return;
                    }
                    case 11: {
                        graphics.drawLine(144, 84, 144, 110);
                        graphics.drawLine(166, 87, 166, 103);
                        graphics.drawLine(174, 84, 174, 109);
                        alchemyScreen.animStep++;
                        return;
                    }
                    // The last step restores the energy bar and reloads the item. Clearing
                    // hasShortcut ends the effect, so later calls draw only the description.
                    case 13: {
                        alchemyScreen.energyBar.frame = 0;
                        alchemyScreen.energyBar.reset();
                        alchemyScreen.selectItem(alchemyScreen.items[alchemyScreen.currentIndex]);
                        alchemyScreen.hasShortcut = false;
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
            if (this.hasShortcut) {
                Graphics graphics = g;
                AlchemyScreen screen = this;
                int halfWidth = this.iconSheet.getWidth() >> 1;
                int halfHeight = screen.iconSheet.getHeight() >> 1;
                graphics.setColor(5111807);
                // Same one-step-per-frame scheme. Steps 0 and 10 also reset animStage for the
                // stage drawing at step 11.
                switch (screen.animStep) {
                    case 0: 
                    case 10: {
                        screen.animStep++;
                        screen.animStage = 0;
                        break;
                    }
                    case 1: {
                        graphics.drawLine(160, 119, 160, 119 + halfHeight);
                        screen.animStep++;
                        break;
                    }
                    case 2: {
                        graphics.fillRect(157, 119, 6, halfHeight);
                        screen.animStep++;
                        break;
                    }
                    case 3: {
                        graphics.fillRect(141, 119, 8, halfHeight);
                        for (int k = 0; k < 3; ++k) {
                            graphics.fillRect(149, 123 + Game.randomRange(0, 36), 4 + Game.randomRange(0, 4), 1);
                        }
                        int stripWidth = 8;
                        // The right strip ends at the right edge of the half-sheet icon area
                        // starting at 141, and its sparks extend left into the icon.
                        int rightX = 141 + (screen.iconSheet.getWidth() >> 1) - stripWidth;
                        graphics.fillRect(rightX, 119, stripWidth, halfHeight);
                        for (int k = 0; k < 3; ++k) {
                            int sparkLength = 4 + Game.randomRange(0, 4);
                            graphics.fillRect(rightX - sparkLength, 123 + Game.randomRange(0, 36), sparkLength, 1);
                        }
                        screen.animStep++;
                        break;
                    }
                    case 4: {
                        graphics.drawLine(141, 119, 141, 119 + halfHeight - 1);
                        graphics.drawLine(141 + halfWidth - 1, 119, 141 + halfWidth - 1, 119 + halfHeight - 1);
                        screen.animStep++;
                        break;
                    }
                    case 5: {
                        graphics.setColor(16777215);
                        graphics.fillRect(141, 119, halfWidth, halfHeight);
                        screen.animStep++;
                        break;
                    }
                    case 6: {
                        graphics.setColor(16777215);
                        // Steps 6 to 8 narrow a white band centred on the icon's mid-height: 10
                        // pixels, then 8, then a single line.
                        graphics.fillRect(141, 119 + (halfHeight >> 2), halfWidth, halfHeight >> 1);
                        graphics.fillRect(0, 119 + (halfHeight >> 1) - 5, 320, 10);
                        screen.animStep++;
                        break;
                    }
                    case 7: {
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 119 + (halfHeight >> 1) - 4, 320, 8);
                        screen.animStep++;
                        break;
                    }
                    case 8: {
                        graphics.setColor(16777215);
                        graphics.drawLine(0, 119 + (halfHeight >> 1), 320, 119 + (halfHeight >> 1));
                        screen.animStep++;
                        break;
                    }
                    case 9: {
                        screen.animStep++;
                        break;
                    }
                    // Step 11 repeats every frame, raising animStage, until drawStageFrame returns
                    // true. Only then does the sequence go on.
                    case 11: {
                        screen.animStage++;
                        if (!screen.drawStageFrame(graphics, screen.bottomImage, new String(screen.items[screen.currentIndex].template.name), 100, 104, 136)) break;
                        screen.animStep++;
                        break;
                    }
                    case 12: {
                        screen.hasShortcut = false;
                        StringBuffer message = new StringBuffer();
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
                            for (int k = 0; k < screen.items.length; ++k) {
                                if (screen.items[k].template.id == screen.bonusItem.template.id) {
                                    screen.currentIndex = k;
                                    break;
                                }
                            }
                            screen.subIndex = screen.currentIndex / 7 * 7;
                        }
                        screen.selectItem(screen.items[screen.currentIndex]);
                        Game.dialogHost.messageBox.show(message.toString());
                        break;
                    }
                }
            }
            this.drawDescription(g, 210, 120, 90);
        }

        private static void drawStats(final Graphics g) {
            final String[] array2 = BookRegistry.instance().statValues();
            // The nine labels pair with the first nine entries of statValues, so that array needs
            // at least nine. Values are right-aligned at x 267.
            final String[] array3 = {"\u6700\u9ad8\u4f24\u5bb3", "\u6700\u9ad8\u8d22\u5bcc", "\u6700\u9ad8\u7b49\u7ea7", "\u6740\u6b7b\u654c\u4eba\u6570\u91cf", "\u51fb\u8d25\u5de8\u5996\u65f6\u95f4", "\u51fb\u8d25\u864e\u5934\u72ee\u8eab\u517d\u65f6\u95f4", "\u51fb\u8d25\u6446\u6e21\u4eba\u65f6\u95f4", "\u51fb\u8d25\u51a5\u5c06\u65f6\u95f4", "\u51fb\u8d25\u706b\u72d0\u65f6\u95f4"};
            for (int i = 0; i < array3.length; ++i) {
                g.setColor(2970690);
                g.fillRect(110, 46 + i * 15, 157, 13);
                g.setColor(16769157);
                TextRenderer.instance().drawText(g, array3[i], 116, 46 + i * 15 + 2, 0);
                TextRenderer.instance().drawText(g, array2[i], 267, 46 + i * 15 + 2, 24);
            }
        }

        //======== empty 无炼化素材 ========//
        private void drawRefineEmpty(final Graphics graphics) {
            this.drawCellRow(graphics, 84);
            for (int i = 0; i < 2; ++i) {
                graphics.drawImage(this.cellImage, 60, 125 + i * 45, 0);
            }
            final int width = this.barImage2.getWidth();
            final int n22 = this.barImage2.getHeight() / 4;
            for (int i = 0; i < 3; ++i) {
                DrawUtil.drawImageRegion(graphics, this.barImage2, 14, 110 + i * 20, 0, 0, width, n22);
            }
            // Both branches read items at currentIndex, so the list must be non-null with a valid
            // index. A type 7 item still shows its grid and name.
            if (this.items[this.currentIndex].template.type == 7) {
                this.drawItemGrid(graphics, 84, this.items[this.currentIndex]);
                this.textRenderer.drawWrappedColor(graphics, this.items[this.currentIndex].template.name, 220, 120, 90, 6409452, 0);
                return;
            }
            this.textRenderer.drawWrappedColor(graphics, "\u6ca1\u6709\u53ef\u70bc\u5316\u7684\u7269\u54c1".toCharArray(), 220, 120, 90, 6409452, 0);
        }

        //======== item grid 物品网格 ========//
        private void drawItemGrid(final Graphics graphics, final int n, final ItemSlot itemSlot) {
            final int n2 = this.arrowUpImage.getWidth() / 10;
            // At most seven slots are shown, starting at subIndex, 26 pixels apart. The loop also
            // stops at the end of the list.
            for (int i = 0; i < 7 && i + this.subIndex < this.items.length; ++i) {
                final ItemSlot itemSlot2 = this.items[i + this.subIndex];
                itemSlot2.template.drawIcon(graphics, 66 + i * 26 + 5, n + 3);
                // The badge shows when the itemTable slot for this type, indexed by type minus
                // one, holds a template with the same id.
                if (itemSlot2.template.isRefinable()
                        && Game.itemTable.slots[itemSlot2.template.type - 1] != null
                        && Game.itemTable.slots[itemSlot2.template.type - 1].template.id == itemSlot2.template.id) {
                    graphics.drawImage(this.buttonImage, 66 + i * 26 + this.cellImage.getWidth() - 2, n + this.cellImage.getHeight() - 3, 40);
                }
                if (itemSlot2.count > 1) {
                    DrawUtil.drawDigits(graphics, itemSlot2.count, this.arrowUpImage, n2, 0, 66 + i * 26 + this.cellImage.getWidth() - 2, n + this.cellImage.getHeight() - 8);
                }
            }
            // The frame is always drawn outside state 3. In state 3 it shows only while
            // cursorVisible is false.
            if (!this.cursorVisible || this.state != 3) {
                graphics.setColor(16187238);
                graphics.drawRect(66 + 26 * (this.currentIndex - this.subIndex) + 2, n, 21, 21);
            }
            // Template id 0 is an empty slot, so no sheet icon is drawn.
            if (itemSlot.template.id == 0) {
                return;
            }
            int n6;
            // The sheet is split into 2 by 2 quadrants chosen by n6. Types 10 and 8 share quadrant
            // 3, and type 7 uses its subtype. n6 = 3 picks column 1, row 1. Only values 0 to 3
            // fall inside the sheet.
            if ((n6 = itemSlot.template.type - 1) == 9 || n6 == 7) {
                n6 = 3;
            }
            if (n6 == 6) {
                n6 = itemSlot.template.subtype;
            }
            final int n7 = this.iconSheet.getWidth() >> 1;
            final int n8 = this.iconSheet.getHeight() >> 1;
            DrawUtil.drawImageRegion(graphics, this.iconSheet, 142, 121, n7 * (n6 % 2), n8 * (n6 / 2), n7, n8);
        }
}
