/*
 * Draws every page of the in-game menu on a 320x240 canvas. While inactive, paint shows only the
 * seven-entry tab list with the entry at index state highlighted. While active, it calls
 * paintStage and then draws one page chosen by state: the refining cost panel, the skill-book grid
 * or the item detail view, with other states handed to their own drawers. The drawers read shared
 * fields such as items, currentIndex, subTab, cursorVisible, materials and descLines, which must
 * be consistent before paint runs. drawDescription is the one drawer here that writes a field,
 * descScroll, so the description scrolls a little on every frame. Blinking effects are driven by
 * the parity of GameCanvas.frameCounter.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AlchemyScreen {
    private byte[] refinePlayerLevels = {1, 1, 1, 1, 1, 40, 40, 50, 50};
    private ItemTemplate host;
    private int count;
    /**
     * False shows the tab list and true shows the page picked by state, so this flag decides which
     * half of paint runs.
     */
    boolean active = false;
    /**
     * Picks the page when active (0 to 8 in paint's switch) and the highlighted tab when inactive,
     * where only 0 to 6 match a visible entry.
     */
    int state = 1;
    private int scrollOffset;
    private int contentHeight;
    private boolean showingItemTip;
    private boolean sideListFocused;
    private boolean dirty2 = false;
    private boolean confirmOpen;
    private boolean animating;
    private Button selectedQuest;
    private boolean busy2;
    char[] titleText;
    char[] descChars;
    char[] defenseLabel;
    char[] buttonText;
    char[] labelConfirm;
    char[] backLabel;
    char[] cancelLabel2;
    char[] confirmLabel;
    char[] infoText;
    char[] labelPrev;
    private ItemSlot selectedItem;
    private Image barImage;
    private Image buttonImage;
    private Image lockImage;
    private Image imgIcon;
    private Image imgBorder;
    private Image activeTabImage;
    TextRenderer textRenderer;
    private Image levelCellsImage;
    private Image headerImage2;
    /**
     * Null makes drawCostPanel show the empty or locked page, and every other drawer here indexes
     * it with currentIndex without a null check.
     */
    private ItemSlot[] items = null;
    private boolean cursorVisible = true;
    /**
     * Index into skillTabNames (0 to 2); 0 draws the refine animation, 2 hides the level cells.
     */
    private int subTab = 0;
    private int currentIndex = 0;
    public boolean refineAnimating = false;
    private int craftLevel;
    private int materialCount;
    private ItemSlot[] materials;
    private int[] materialCounts;
    private int[] currentValues;
    private String[] labels;
    /**
     * Entry 0 is always drawn, entry 1 only when hasSecondLine is set, and the rest are detail
     * lines, so a non-null array needs at least one entry.
     */
    private String[] descLines = null;
    private int descLineCount = 0;
    /**
     * Pixel offset that drawDescription advances by 2 on each call while the text overflows.
     */
    private int descScroll = 0;
    private boolean hasSecondLine = false;
    /**
     * Seven names, matching the seven rows that the inactive paint loop draws.
     */
    private String[] mainTabNames = {"角色", "物品", "法诀", "炼化", "任务", "地图", "系统"};
    private int bookCursor;
    /**
     * Step of the frame animation drawn by drawStageFrame; steps 1 to 29 draw something.
     */
    private int animStage;
    /**
     * Row of levelCellsImage used for each reached level, so it needs an entry for every level
     * below the current item's level.
     */
    private int[] costTable;
    private String[] skillTabNames = {"仙剑", "装备", "符箓"};
    private Image frameImage1;
    private Image frameImage2;
    private Image frameImage3;
    private Image barGaugeImage;
    private Image cursorImage;
    private Image cellImage;
    private Image dividerImage;
    private Image skillIconSheet;
    private boolean selectingCell;
    private int bookTypeIndex;
    /**
     * Grid cell 0 to 8 in reading order: column is cellIndex % 3 and row is cellIndex / 3.
     */
    private int cellIndex;
    private String skillName;
    private String descString;
    private String hintString;
    private char[] inputText;
    /**
     * Indexed by bookTypeIndex, so its three entries match the three book frames on page 2.
     */
    private short[] itemIds = {502, 505, 506};
    /**
     * When set, page 2 highlights the book cell instead of a grid cell and shows only the input
     * text and a back label.
     */
    private boolean atEnd;
    private int cursorIndex;
    private ItemSlot bonusItem;
    private int highlightH;

    /**
     * Fills and outlines a 111x65 box at x 105 from y down, then places barImage and three
     * transformed copies just outside its corners; the right-hand copies sit at x 221, 5 px past
     * the box's right edge at 216 (105 + 111).
     */
    private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(16630121);
        graphics.fillRect(105, y, 111, 65);
        graphics.setColor(4604222);
        graphics.drawRect(105, y, 111, 65);
        graphics.drawImage(this.barImage, 100, y - 5, 0);
        DrawUtils.drawRegion(graphics, this.barImage, 0, 0, this.barImage.getWidth(), this.barImage.getHeight(), 1, 100, y + 65 + 5, 36);
        DrawUtils.drawRegion(graphics, this.barImage, 0, 0, this.barImage.getWidth(), this.barImage.getHeight(), 2, 221, y - 5, 24);
        DrawUtils.drawRegion(graphics, this.barImage, 0, 0, this.barImage.getWidth(), this.barImage.getHeight(), 3, 221, y + 65 + 5, 40);
    }

    /**
     * Draws one step of the frame animation named by animStage and returns false, or draws nothing
     * and returns true for any step outside 1 to 29, which lets a caller tell the sequence is
     * over. Steps 1 to 3 draw growing single-colour shapes centred near x 160, step 4 draws the
     * bare frame, step 5 a filled white box and steps 6 onward add the image and a label. In steps
     * 6 and 7 the label band is as wide as the text (30 px wider in step 7), e.g. 4 chars at
     * charWidth 12 give a band from x 136 to 184.
     */
    private boolean drawStageFrame(Graphics graphics, Image image, String text, int y, int imageY, int labelY) {
        graphics.setColor(14970120);
        int labelWidth;
        if(this.animStage == 1) {
            // Two 65-px strokes at the screen edges (x 0 and 255 to 320), 30 px below y.
            graphics.fillRect(0, y + 30, 65, 1);
            graphics.fillRect(255, y + 30, 65, 1);
            return false;
        } else if(this.animStage == 2) {
            // Two overlapping bars that form a cross around x 160 (123 + 74/2 = 160).
            graphics.fillRect(123, y - 9 + 30, 74, 19);
            graphics.fillRect(149, y - 16 + 30, 23, 32);
            return false;
        } else if(this.animStage == 3) {
            graphics.fillRect(146, y - 37 + 30, 28, 75);
            return false;
        } else if(this.animStage == 4) {
            this.drawFrame(graphics, 105, y, 111, 65);
            return false;
        } else if(this.animStage == 5) {
            // Outermost first, so each smaller fill stays visible inside the one before it.
            graphics.setColor(4803947);
            graphics.fillRect(103, y - 2, 115, 69);
            graphics.setColor(7962016);
            graphics.fillRect(104, y - 1, 113, 67);
            graphics.setColor(16777215);
            graphics.fillRect(105, y, 111, 65);
            return false;
        } else if(this.animStage == 6) {
            labelWidth = text.length() * this.textRenderer.charWidth();
            this.drawFrame(graphics, 105, y, 111, 65);
            graphics.drawImage(image, 160, imageY, 17);
            graphics.setColor(4786182);
            graphics.fillRect(160 - (labelWidth >> 1), labelY, labelWidth, 16);
            graphics.setColor(16513383);
            this.textRenderer.drawString(graphics, text, 160, labelY + 2, 17);
            return false;
        } else if(this.animStage == 7) {
            labelWidth = text.length() * this.textRenderer.charWidth() + 30;
            this.drawFrame(graphics, 105, y, 111, 65);
            graphics.drawImage(image, 160, imageY - 5, 17);
            graphics.setColor(4786182);
            graphics.fillRect(160 - (labelWidth >> 1), labelY, labelWidth, 16);
            graphics.setColor(16513383);
            this.textRenderer.drawString(graphics, text, 160, labelY + 2, 17);
            return false;
        } else if(this.animStage >= 8 && this.animStage < 30) {
            this.drawFrame(graphics, 105, y, 111, 65);
            graphics.setColor(8396315);
            graphics.fillRect(106, imageY - 2, 110, image.getHeight() + 4);
            graphics.drawImage(image, 160, imageY, 17);
            graphics.setColor(4786182);
            graphics.fillRect(115, labelY, 91, 16);
            graphics.setColor(16513383);
            this.textRenderer.drawString(graphics, text, 160, labelY + 2, 17);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Draws seven cells 26 px apart from x 66, then, 5 px lower, headerImage2 at x 55 and a
     * transformed copy at x 256. The bracketed dark box that follows uses fixed coordinates, so it
     * stays in place whatever y is.
     */
    private void drawCellRow(Graphics graphics, int y) {
        int i;
        for(i = 0; i < 7; ++i) {
            graphics.drawImage(this.cellImage, 66 + i * 26, y, 0);
        }

        y += 5;
        graphics.drawImage(this.headerImage2, 55, y, 0);
        DrawUtils.drawRegion(graphics, this.headerImage2, 0, 0, this.headerImage2.getWidth(), this.headerImage2.getHeight(), 2, 256, y, 0);
        graphics.setColor(857117);
        graphics.fillRect(140, 119, 40, 46);
        graphics.setColor(4096705);
        graphics.drawLine(139, 119, 139, 164);
        graphics.drawLine(180, 119, 180, 164);
        graphics.setColor(2707845);
        graphics.drawLine(140, 118, 179, 118);
        graphics.drawLine(140, 165, 179, 165);
        graphics.drawLine(136, 116, 136, 167);
        graphics.drawLine(183, 116, 183, 167);
        graphics.drawLine(137, 115, 145, 115);
        graphics.drawLine(137, 168, 146, 168);
        graphics.drawLine(174, 115, 182, 115);
        graphics.drawLine(174, 168, 182, 168);
    }

    /**
     * Draws descLines at x inside a clip of the given height, scrolling when the lines do not fit.
     * Lines take 16 px each, so with descLineCount 8 the text is 128 px tall, and with height 100
     * it scrolls. The offset then grows 2 px per call, and once it passes 128 it jumps to -128,
     * which restarts the text 128 px below y so it rises back into view.
     */
    private void drawDescription(Graphics graphics, int x, int y, int height) {
        if (this.descLines == null) {
            return;
        }
        int i = 0;
        int lineY = y;
        // Scroll the text when it is taller than the visible area
        if ((this.descLineCount << 4) > height) {
            lineY = y - this.descScroll;
            this.descScroll += 2;
            if (this.descScroll > (this.descLineCount << 4)) {
                this.descScroll = -(this.descLineCount << 4);
            }
        }
        // The clip spans the full width and only rows y to y + height, and it is reset to the
        // whole screen at the end so later drawing is not cut off.
        graphics.setClip(0, y, 320, height);
        this.textRenderer.drawColored(graphics, this.descLines[i], x, lineY, 0, 6278127, 0);
        lineY += 16;
        i++;
        if (this.hasSecondLine) {
            this.textRenderer.drawColored(graphics, this.descLines[i], x, lineY, 0, 6278127, 0);
            lineY += 16;
            i++;
        }
        // Item types 1 to 6 show each detail line as a label and a value split at a space, so
        // those lines need at least one space. Every other type shows plain text wrapped to 100
        // px, advancing by the height that drawWrapped returns.
        if (this.items[this.currentIndex].item.type < 7 && this.items[this.currentIndex].item.type != 0) {
            while (i < this.descLines.length) {
                String[] parts = DrawUtils.split(this.descLines[i], ' ');
                this.textRenderer.drawColored(graphics, parts[0], x, lineY, 0, 12616516, 0);
                this.textRenderer.drawColored(graphics, parts[1], x + this.textRenderer.stringWidth(parts[0]) + 6, lineY, 0, 13632012, 0);
                lineY += 16;
                i++;
            }
        } else {
            while (i < this.descLines.length) {
                graphics.setColor(12616516);
                int textHeight = this.textRenderer.drawWrapped(graphics, this.descLines[i].toCharArray(), x, lineY, 100);
                lineY += textHeight;
                i++;
            }
        }
        graphics.setClip(0, 0, 320, 240);
    }

    /**
     * Draws the refine page: background columns, the three sub-tabs, the essence cost and the
     * player's essence. It then draws either a fallback page or the current item's material rows,
     * level cells and soft-key labels.
     */
    private void drawCostPanel(Graphics graphics) {
        graphics.setColor(1385011);
        graphics.fillRect(100, 40, 5, 200);
        graphics.fillRect(215, 40, 5, 200);
        graphics.setColor(2175815);
        graphics.fillRect(105, 40, 110, 200);
        graphics.setColor(1187370);
        graphics.fillRect(110, 40, 2, 200);
        graphics.fillRect(208, 40, 2, 200);
        graphics.setColor(2119086);

        // 三个可切换的子页标签（仙剑/装备/符箓），选中项用小按钮框装饰
        for (int i = 0; i < 3; i++) {
            drawSlotFrame(graphics, 45 + i * 75, 42, 64);
            if (i == this.subTab) {
                // The selected tab shows imgBorder or activeTabImage depending on cursorVisible,
                // which also chooses the confirm or cancel label at the end.
                graphics.drawImage(this.cursorVisible ? imgBorder : activeTabImage, 45 + i * 75 + 8, 42 + 9, 0);
            }
            textRenderer.drawString(graphics, skillTabNames[i], 45 + i * 75 + 8 + (imgBorder.getWidth() >> 1), 42 + 10, 17);
        }

        graphics.setColor(10223589);
        textRenderer.drawString(graphics, "真元消耗", 132, 70, 0);
        textRenderer.drawString(graphics, "拥有真元", 122, 220, 0);
        graphics.setColor(16769043);
        textRenderer.drawString(graphics, "" + craftLevel, 187, 70, 0);
        textRenderer.drawString(graphics, "" + GameData.player.essence, 187, 220, 0);
        // With no items, sub-tab 0 gets the locked page and the other sub-tabs the empty page. A
        // current item of type 7 also gets the empty page. Each fallback returns early, showing
        // only the back label.
        if ((this.items == null && this.subTab != 0) || (this.items != null && this.items[this.currentIndex].item.type == 7)) {
            drawRefineEmpty(graphics);
            drawTwoLabels(graphics, null, this.backLabel);
            return;
        } else if (this.items == null) {
            drawLockedPage(graphics);
            drawTwoLabels(graphics, null, this.backLabel);
            return;
        }
        else if (this.subTab == 0) {
            drawRefineAnimation(graphics);
        } else {
            drawRefineResult(graphics);
        }
        // One row per material, 60 px apart from y 125: icon cell, centred name, then "have/need"
        // with the slash at centerX, the held count right-aligned against it and the required
        // count 7 px to its right.
        for (int i = 0; i < this.materialCount; i++) {
            int textY = 125 + i * 60 + this.cellImage.getHeight() + 2;
            int centerX = 60 + (this.cellImage.getWidth() >> 1);
            graphics.drawImage(this.cellImage, 60, 125 + i * 60, 0);
            this.materials[i].item.draw(graphics, 65, 125 + i * 60 + 3);
            // 绘制名称和数量
            graphics.setColor(5099435);
            String label = this.labels[i] + ":";
            textRenderer.drawString(graphics, label, centerX - (textRenderer.stringWidth(label) >> 1), textY, 0);
            textY += 13;
            graphics.setColor(16777213);
            // The pair turns red when fewer are held than required.
            if (this.currentValues[i] < this.materialCounts[i]) {
                graphics.setColor(16714284);
            }
            // For material 400, holding item 424 replaces the held count with "-".
            if (this.materials[i].item.id == 400) {
                if (GameData.player.hasItem((short) 424, 1)) {
                    textRenderer.drawString(graphics, "/", centerX, textY, 0);
                    String value = "-";
                    textRenderer.drawString(graphics, value, centerX - textRenderer.stringWidth(value), textY, 0);
                    value = this.materialCounts[i] + "";
                    textRenderer.drawString(graphics, value, centerX + 7, textY, 0);
                } else {
                    textRenderer.drawString(graphics, "/", centerX, textY, 0);
                    String value = this.currentValues[i] + "";
                    textRenderer.drawString(graphics, value, centerX - textRenderer.stringWidth(value), textY, 0);
                    value = this.materialCounts[i] + "";
                    textRenderer.drawString(graphics, value, centerX + 7, textY, 0);
                }
            } else {
                textRenderer.drawString(graphics, "/", centerX, textY, 0);
                String value = this.currentValues[i] + "";
                textRenderer.drawString(graphics, value, centerX - textRenderer.stringWidth(value), textY, 0);
                value = this.materialCounts[i] + "";
                textRenderer.drawString(graphics, value, centerX + 7, textY, 0);
            }

        }
        // Level cells come from the current item's max level, but a type-10 item uses bonusItem's
        // max level instead.
        int optionCount = this.items[this.currentIndex].getMaxLevel();
        if (this.items[this.currentIndex].item.type == 10) {
            optionCount = this.bonusItem.getMaxLevel();
        }
        // 符箓页以外显示等级格
        if (this.subTab != 2) {
            // Cells stack upward 20 px apart from startY. For 6 levels, startY is 152 + 3*20 - 20
            // = 192, giving cells at 192 down to 92. For 8 levels, it is 142 + 4*20 - 20 = 202,
            // with the top cell at 62.
            int startY = optionCount >= 8
                    ? 142 + (optionCount >> 1) * 20
                    : 152 + (optionCount >> 1) * 20;

            startY -= 20;
            int imgW = this.levelCellsImage.getWidth();
            // 图片按 4 行等分，每行对应一种格子状态
            int segH = this.levelCellsImage.getHeight() / 4;

            for (int i = 0; i < optionCount; i++) {
                // Type-10 items never show reached cells, and all other items fill cells below
                // their level from their costTable row.
                if (this.items[this.currentIndex].item.type != 10 && i < this.items[this.currentIndex].level) {
                    // 已达到的格按 costTable 取对应一行
                    DrawUtils.drawClip(graphics, levelCellsImage, 14, startY - 20 * i, 0, segH * this.costTable[i], imgW, segH);
                } else {
                    // 未达到的格显示为空
                    DrawUtils.drawClip(graphics, levelCellsImage, 14, startY - 20 * i, 0, 0, imgW, segH);
                }
            }
            // While refining, odd frames redraw the highest reached cell as empty, so it blinks.
            if (this.refineAnimating) {
                if ((GameCanvas.frameCounter & 1) == 1) {
                    // 最后一个已达到的格闪烁
                    DrawUtils.drawClip(graphics,
                            levelCellsImage, 14, startY - 20 * (this.items[this.currentIndex].level - 1), 0, 0, imgW, segH
                    );
                }
            }
        }
        if (this.cursorVisible) {
            drawTwoLabels(graphics, this.labelConfirm, this.backLabel);
        } else {
            drawTwoLabels(graphics, this.cancelLabel2, this.backLabel);
        }
    }
    

    /**
     * Shows the selected item: the cell row and grid, the item icon at 48,120 with a marker when
     * it is the instance in its equipped slot, and the centred name. The scrolling description is
     * drawn at x 224 in a 100-px area from y 100, followed by the soft-key labels.
     */
    private void drawItemDetail(Graphics graphics) {
        drawCellRow(graphics, 62);
        drawItemGrid(graphics, 62, this.selectedItem);
        graphics.drawImage(this.cellImage, 48, 120, 0);
        this.selectedItem.item.draw(graphics, 53, 123);
        // The equipped slot is found as type - 1 and compared by reference, so an identical but
        // separate ItemSlot does not get the marker.
        if (this.selectedItem.item.isEquipment() && GameData.player.equipped[this.selectedItem.item.type - 1] == this.selectedItem) {
            graphics.drawImage(this.buttonImage, 48 + this.cellImage.getWidth() - 2, 120 + this.cellImage.getHeight() - 3, 40);
        }
        graphics.setColor(16742224);
        // Subtraction binds before the shift, so the name is centred on the cell: a 30-px cell and
        // a 40-px title give 48 + (-10 >> 1) = 43.
        int nameX = 48 + (this.cellImage.getWidth() - textRenderer.titleWidth(this.selectedItem.item.name) >> 1);
        this.textRenderer.drawTitle(graphics, this.selectedItem.item.name, nameX, 120 + this.cellImage.getHeight() + 2, 0);
        this.drawDescription(graphics, 224, 100, 100);
        this.drawCenteredLabel(graphics, 220);
        this.drawTwoLabels(graphics, this.labelPrev, this.backLabel);
    }

    public final void paint(Graphics graphics) {
        if (!this.active) {
            Graphics g = graphics;
            AlchemyScreen self = this;
            int width = self.imgIcon.getWidth();
            int height = self.imgIcon.getHeight();
            int textX = 3 + (width >> 1) + 10;

            // Each tab is drawn 24 px below the last from y 45, using imgIcon plus a transformed
            // copy on its right half, with the label centred at textX.
            for(int i = 0; i < 7; ++i) {
                g.drawImage(self.imgIcon, 3, 45 + i * 24, 0);
                DrawUtils.drawRegion(g, self.imgIcon, 0, 0, width, height, 2, 3 + (width >> 1), 45 + i * 24, 0);
                if(i == self.state) {
                    g.setColor(16505387);
                } else {
                    g.setColor(9488585);
                }

                self.textRenderer.drawString(g, self.mainTabNames[i], textX, 45 + i * 24 + 10, 17);
            }

            return;
        } else {
            // The stage background is drawn before the page, so each page draws over it.
            this.paintStage(graphics, this.state);
            switch(this.state) {
            case 0:
                this.drawCharacterPanel(graphics);
                return;
            case 1:
                this.drawInventory(graphics);
                return;
            // Skill-book page: three book frames 62 px apart, each with one third of
            // barGaugeImage. buttonImage marks the player's selected book and the cursor marks
            // bookTypeIndex. A 3x3 skill grid sits to the right.
            case 2: {
                Graphics g = graphics;
                AlchemyScreen self = this;
                int width = self.barGaugeImage.getWidth();
                int rowHeight = self.barGaugeImage.getHeight() / 3;
                g.drawImage(self.frameImage1, 14, 44, 0);
                DrawUtils.drawClip(g, self.barGaugeImage, 24, 49, 0, 0, width, rowHeight);
                g.drawImage(self.frameImage2, 14, 44 + 62, 0);
                DrawUtils.drawClip(g, self.barGaugeImage, 24, 49 + 62, 0, rowHeight, width, rowHeight);
                g.drawImage(self.frameImage3, 14, 44 + 124, 0);
                DrawUtils.drawClip(g, self.barGaugeImage, 24, 49 + 124, 0, rowHeight << 1, width, rowHeight);
                g.drawImage(self.buttonImage, 36, 44 + GameData.player.selectedBook * 62 + 32, 0);
                // 光标闪烁偏移，选格时不闪烁
                int offset = GameCanvas.frameCounter & 1;
                if(self.selectingCell) {
                    offset = 0;
                }

                g.drawImage(self.cursorImage, 11 - offset, 44 + 62 * self.bookTypeIndex + 2, 24);
                DrawUtils.drawRegion(g, self.cursorImage, 0, 0, self.cursorImage.getWidth(), self.cursorImage.getHeight(), 2, 14 + self.frameImage1.getWidth() + 3 + offset, 44 + 62 * self.bookTypeIndex + 2, 0);
                g.setColor(2434642);
                g.fillRect(63, 56, 154, 130);
                g.setColor(6513847);
                g.drawRect(62, 55, 156, 132);
                g.setColor(0);
                g.drawRect(66, 59, 148, 122);
                g.setColor(6448054);
                g.fillRect(67, 60, 146, 1);
                g.fillRect(67, 60 + 30, 146, 1);
                g.fillRect(67, 60 + 60, 146, 1);
                g.setColor(3096710);
                g.fillRect(67, 60 + 27, 146, 1);
                g.fillRect(67, 60 + 30 + 27, 146, 1);
                g.fillRect(67, 60 + 60 + 27, 146, 1);
                int x = 74;

                // Grid cells sit at x 74, 127 and 180 (53 px apart) and y 62, 92 and 122, with
                // dividers drawn only after the first two columns.
                for(int column = 0; column <= 2; ++column) {
                    g.drawImage(self.cellImage, x, 62, 0);
                    g.drawImage(self.cellImage, x, 62 + 30, 0);
                    g.drawImage(self.cellImage, x, 62 + 60, 0);
                    if(column < 2) {
                        g.drawImage(self.dividerImage, x + 30, 62 + 4, 0);
                        g.drawImage(self.dividerImage, x + 30, 62 + 4 + 30, 0);
                        g.drawImage(self.dividerImage, x + 30, 62 + 4 + 60, 0);
                    }

                    x += 53;
                }

                int y = 63;

                for(int row = 0; row < 9; row += 3) {
                    int iconX = 77;

                    for(int column = 0; column < 3; ++column) {
                        // The 20-px source cell is chosen by column row/3 and row bookTypeIndex of
                        // skillIconSheet. The skill flag index is bookTypeIndex*9 + row + column, so
                        // learnedSkills needs at least 27 entries.
                        DrawUtils.drawClip(g, self.skillIconSheet, iconX, y, 20 * (row / 3), 20 * self.bookTypeIndex, 20, 20);
                        // E.g. bookTypeIndex 1, row 3 and column 2 read flag 14, and a cleared
                        // flag overlays the lock image.
                        if(!GameData.player.learnedSkills[row + self.bookTypeIndex * 9 + column]) {
                            g.drawImage(self.lockImage, iconX, y, 0);
                        }

                        iconX += 53;
                    }

                    y += 30;
                }

                ItemDef bookItem = GameData.getItem(self.itemIds[self.bookTypeIndex]);
                g.setColor(16151297);
                g.drawImage(self.cellImage, 95, 153, 0);
                bookItem.draw(g, 100, 157);
                self.textRenderer.drawText(g, bookItem.name, 125, 158);
                if(self.selectingCell && !self.atEnd) {
                    g.setColor(16775768);
                    // The highlight follows cellIndex, e.g. cellIndex 5 gives x 74 + 53*2 + 2 =
                    // 182 and y 62 + 30*1 = 92.
                    g.drawRect(74 + 53 * (self.cellIndex % 3) + 2, 62 + 30 * (self.cellIndex / 3), 22, 22);
                } else if(self.atEnd) {
                    g.setColor(16775768);
                    g.drawRect(95, 153, 22, 22);
                }

                g.setColor(193016);
                if(self.atEnd) {
                    self.textRenderer.drawRichText(g, self.inputText, 92, 226, 98, 16760146, 16711680, -1);
                    self.drawTwoLabels(g, null, self.backLabel);
                } else {
                    self.textRenderer.drawString(g, self.skillName, 226, 56, 0);
                    self.textRenderer.drawString(g, self.hintString, 226, 76, 20);
                    // The returned text height places descString below the rich text, so a longer
                    // text pushes it down.
                    int textHeight = self.textRenderer.drawRichText(g, self.inputText, 92, 226, 98, 16760146, 16711680, -1);
                    g.setColor(16777215);
                    self.textRenderer.drawString(g, "真元：" + GameData.player.essence, 80, 200, 0);
                    g.setColor(193016);
                    self.textRenderer.drawString(g, self.descString, 226, textHeight + 98 + 20, 0);
                    // Browsing shows three labels, while choosing a cell shows only confirm and
                    // back.
                    if(!self.selectingCell) {
                        self.drawThreeLabels(g, self.infoText, self.backLabel, self.labelConfirm);
                    } else {
                        self.drawTwoLabels(g, self.confirmLabel, self.backLabel);
                        return;
                    }
                }
                break;
            }
            case 3:
                this.drawCostPanel(graphics);
                return;
            case 4:
                this.drawQuestLog(graphics);
                return;
            case 5:
                this.drawMap(graphics);
                return;
            case 6:
                this.paintByState(graphics);
                return;
            case 7:
                this.drawTabs(graphics);
                return;
            // Item detail page; breaking here ends paint just as the other cases' returns do.
            case 8:
                this.drawItemDetail(graphics);
                break;
            default:
                break;
            }

        }
    }
}
