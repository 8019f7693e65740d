/*
 * Runs a shop screen with a buy tab and a sell tab, and also steps a tutorial command stream.
 * drawPanel paints the tab pair, a two-row window of six-wide item slots, the selected item's text
 * and price, and an optional quantity selector. handleKey3 routes each key to the first open
 * layer: the SMS dialog host, the quantity selector, the message box, and otherwise the grid or
 * the tabs. After every cursor or list change, refreshSelection copies the selected item's text,
 * price and id into the fields that drawPanel and the confirm key read. shownItems starts null and
 * drawPanel reads its length, so setItemList must fill it before the first draw. runScript
 * consumes commands until one pauses it, and drawHighlight and drawPageText draw the per-frame
 * effects that this state drives.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The shop screen lists items in a grid of six per row. State 9 is the buy list and state 10 is
 * the sell list. The class also runs the command stream read through scriptReader.
 */
public final class AlchemyScreen {
    private byte[] refinePlayerLevels = {1, 1, 1, 1, 1, 40, 40, 50, 50};
    private ItemTemplate host;
    /**
     * Index into itemNames of the name whose frame animation drawPageText is playing.
     */
    private int listOffset;
    public String[] itemNames;
    boolean active = false;
    boolean busy;
    /**
     * Screen mode: 9 and 10 are the shop lists, while runScript's opcode 200 can switch it to 2,
     * 3, 4 or 5.
     */
    int state = 1;
    private int page;
    char[] glyphs;
    private boolean sideListFocused;
    private boolean dirty2 = false;
    private Button[] sideQuests;
    private boolean animating;
    private Button selectedQuest;
    char[] altLabel;
    char[] titleText;
    char[] descChars;
    char[] countText;
    Image bgImage;
    private ItemSlot[] bagItems;
    Image bannerImage;
    private Image smallDigitsImage;
    private Image numberFontImage;
    private Image cursorImage4;
    Image iconImage;
    private Image imgBorder;
    private Image activeTabImage;
    private Image cursorHighlight;
    TextTable stringTable;
    TextRenderer textRenderer;
    MessageBox messageBox;
    private SmsShop dialogHost;
    private KeyState keyState;
    private int[] menuOrder = {0, 1, 2, 3, 4, 5, 6};
    int detailIndex;
    private int scrollX;
    private int animStage;
    private boolean selectingCell;
    boolean shopOpen;
    /**
     * Item ids in the grid: the buy catalogue minus item 115, or on the sell tab one entry per
     * sellable bag slot, rebuilt on every refresh.
     */
    private short[] shownItems;
    /**
     * The unfiltered catalogue given to setItemList, kept so that switching back from the sell tab
     * restores the buy list.
     */
    private short[] allItemIds;
    private boolean quantityOpen;
    private char[] buyTitle;
    private char[] buyTitleAlt;
    private char[] sellTitle;
    private char[] sellTitleAlt;
    private char[] coinsLabel;
    /**
     * Amount in the selector, from 0 up to maxQuantity when buying or up to the slot's count when
     * selling.
     */
    private int quantity;
    /**
     * Upper bound for a buy quantity: 1 for categories 1 to 5, 1000 otherwise.
     */
    private int maxQuantity;
    private int quantityX;
    /**
     * Set by a quantity key and cleared by the next drawPanel, so one arrow is nudged 3 pixels for
     * a single frame; arrowLeft says which arrow.
     */
    private boolean arrowShifted;
    private boolean arrowLeft;
    /**
     * Grid row shown at the top of the two visible rows, so the window covers indexes firstRow*6
     * to firstRow*6+11.
     */
    private int firstRow;
    private int cursorIndex;
    /**
     * Owned bag slot under the cursor on the sell tab, or null when nothing is sellable.
     */
    private ItemSlot itemToSell;
    /**
     * Id of the selected buy item, written by refreshSelection and read by the confirm key and the
     * purchase.
     */
    private short pendingItemId;
    private char[] descriptionLine;
    private char[] detailLine;
    /**
     * Price shown next to the coins label: the full price when buying, a quarter of it when
     * selling.
     */
    private int shownPrice;
    boolean tutorialActive;
    int tutorialKey;
    ScriptReader scriptReader;
    boolean tutorialWaiting;
    int tutorialLength;
    int tutorialIndex;
    int tutorialStep;
    private int highlightX;
    private int highlightY;
    private int highlightW;
    private int highlightH;
    private boolean highlightOn;
    private int highlightPhase;

    /**
     * Draws the whole shop frame and keeps no state of its own apart from clearing the one-frame
     * arrow nudge.
     */
    public final void drawPanel(Graphics gfx) {
        this.paintStage(gfx, 9);
        this.drawSlotFrame(gfx, 62, 42, 64);
        this.drawSlotFrame(gfx, 194, 42, 64);
        gfx.setColor(2119086);
        // The tab image depends on whether the grid has focus, and it is placed over whichever tab
        // matches state.
        Image tabImage = this.active ? this.activeTabImage : this.imgBorder;
        if(this.state == 9) {
            gfx.drawImage(tabImage, 70, 51, 0);
        } else {
            gfx.drawImage(tabImage, 202, 51, 0);
        }

        // Anchor 17 is Graphics.TOP | Graphics.HCENTER, so each label is centred on its tab using
        // half the border image's width.
        this.textRenderer.drawText(gfx, "\u5356\u51fa", 202 + (this.imgBorder.getWidth() >> 1), 53, 17);
        this.textRenderer.drawText(gfx, "\u4e70\u5165", 70 + (this.imgBorder.getWidth() >> 1), 53, 17);
        int x = 73;
        int y = 78;
        int column = 0;
        // Draws the cursor position against the list length, for example 5 and 14 when the sixth
        // of fourteen items is selected.
        this.textRenderer.drawCountPair(gfx, 248, 78, 46, this.cursorIndex, this.shownItems.length);
        int digitWidth = this.smallDigitsImage.getWidth() / 10;

        // two rows of six slots, starting at the first visible row
        for(int index = this.firstRow * 6; index < this.firstRow * 6 + 12; ++index) {
            gfx.drawImage(this.iconImage, x, y, 0);
            // Slots past the end of the list still draw their empty background, so the window
            // always shows twelve frames.
            if(this.shownItems.length != 0 && index < this.shownItems.length) {
                ItemDef itemDef = Game.getItemDef(this.shownItems[index]);
                itemDef.drawIcon(gfx, x + 1, y + 1);
                int count;
                // On the sell tab only, a stack count above 1 is printed in the slot's
                // bottom-right corner over a black strip.
                if(this.state == 10 && (count = Game.playerData.getItemCount(this.shownItems[index])) > 1) {
                    // The strip is sized for one digit below 10 and two digits otherwise; if the
                    // font strip is 60 pixels wide, a count of 12 gives (6 + 1) * 2 = 14 pixels,
                    // starting at x + 4.
                    int digits = count / 10 > 0?2:1;
                    int bgWidth = (this.numberFontImage.getWidth() / 10 + 1) * digits;
                    gfx.setColor(0);
                    gfx.fillRect(x + 18 - bgWidth, y + 11, bgWidth, this.numberFontImage.getHeight() + 2);
                    DrawUtil.drawNumber(gfx, count, this.numberFontImage, digitWidth, 0, x + 18, y + 12);
                }
            }

            // cursorIndex is the selected index into shownItems.
            if(this.active && this.cursorIndex == index) {
                gfx.setColor(16777215);
                gfx.drawImage(this.cursorImage4, x + 15, y + 15, 0);
            }

            // Slots are 30 pixels apart, and after the sixth the row wraps back to x 73 and moves
            // 28 pixels down.
            x += 30;
            ++column;
            if(column >= 6) {
                column = 0;
                x = 73;
                y += 28;
            }
        }

        gfx.setColor(10063438);
        gfx.drawRect(62, 70, 198, 65);
        gfx.drawRect(62, 140, 198, 60);
        // detailLine and descriptionLine are null while the grid has no focus or the list is
        // empty, so the text box stays blank.
        if(this.detailLine != null) {
            gfx.setColor(10640858);
            this.textRenderer.drawChars(gfx, this.detailLine, 67, 142);
            this.textRenderer.drawChars(gfx, this.coinsLabel, 198, 142);
            this.textRenderer.drawInt(gfx, this.shownPrice, 230, 142);
        }

        if(this.descriptionLine != null) {
            gfx.setColor(15038212);
            this.textRenderer.drawWrapped(gfx, this.descriptionLine, 67, 160, 188);
        }

        // quantity selector
        if(this.quantityOpen) {
            MessageBox.drawFrame(gfx, 57, 104, 200, 33);
            gfx.setColor(16777215);
            // Both the heading and the row label switch to their alternative strings on the sell
            // tab.
            char[] label = this.buyTitle;
            if(this.state == 10) {
                label = this.buyTitleAlt;
            }

            this.textRenderer.drawCharsRight(gfx, label, 160, 108);
            label = this.sellTitle;
            if(this.state == 10) {
                label = this.sellTitleAlt;
            }

            this.textRenderer.drawChars(gfx, label, 82, 120);
            // '<' sits left of the number and '>' sits quantityX + 2 pixels past its start, so the
            // right arrow moves as the number gets wider.
            int arrowX = 152;
            if(this.arrowShifted && this.arrowLeft) {
                arrowX -= 3;
                this.arrowShifted = false;
            }

            this.textRenderer.drawChar(gfx, '<', arrowX, 120);
            this.textRenderer.drawInt(gfx, this.quantity, 162, 120);
            arrowX = 162 + this.quantityX + 2;
            if(this.arrowShifted && !this.arrowLeft) {
                arrowX += 3;
                this.arrowShifted = false;
            }

            this.textRenderer.drawChar(gfx, '>', arrowX, 120);
        }

        this.drawCenteredLabel(gfx, 226);
        this.drawNameBar(gfx, true, true);
    }

    /**
     * Handles keys for the shop, with two modes chosen by active: tab focus, where keys close the
     * shop, switch tabs or enter the grid, and grid focus, where keys pass to the first open
     * overlay.
     */
    public final void handleKey3(int keyCode) {
        if(!this.active) {
            switch(keyCode) {
                // Closing clears shopOpen and, if a scene changer is set, calls it with 100.
                case -7:
                    this.shopOpen = false;
                    if(Game.gameScene.sceneChanger != null) {
                        Game.gameScene.sceneChanger.handle(100, 0, null);
                    }
                    break;
                // Enters the grid with the text cleared, then refreshSelection fills it in for the
                // current cursor.
                case -6:
                case -5:
                case 53:
                    this.active = true;
                    this.descriptionLine = null;
                    this.detailLine = null;
                    this.refreshSelection();
                    break;
                // Either horizontal key toggles between the buy and sell tabs, and the cursor and
                // scroll go back to the first slot.
                case -4:
                case -3:
                case 52:
                case 54:
                    if(this.state == 9) {
                        this.state = 10;
                        this.loadSellableItems();
                    } else {
                        this.state = 9;
                        this.setItemList(this.allItemIds);
                    }

                    this.cursorIndex = 0;
                    this.firstRow = 0;
                    this.descriptionLine = null;
                    this.detailLine = null;
                    this.refreshSelection();
            }
        } else if(this.dialogHost.isUiOpen()) {
            this.dialogHost.keyPressed(keyCode);
        } else {
            if(this.quantityOpen) {
                switch(keyCode) {
                    case -7:
                        this.quantityOpen = false;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        this.quantityOpen = false;
                        // A quantity of 0 just closes the selector without a purchase or a prompt.
                        if(this.quantity != 0) {
                            if(this.state == 9) {
                                ItemDef itemDef = Game.getItemDef(this.pendingItemId);
                                // Cost is the quantity times the unit price, for example 3 at 120
                                // costs 360; if that exceeds the gold held, nothing is bought.
                                int cost = this.quantity * itemDef.getPrice();
                                PlayerData playerData = Game.playerData;
                                if(cost > playerData.getGold()) {
                                    this.showNotEnoughGold();
                                } else {
                                    playerData.spendGold(cost);
                                    playerData.addItem(this.pendingItemId, this.quantity, true);
                                    StringBuffer message;
                                    (message = new StringBuffer()).append("物品购买成功, 共花费");
                                    message.append(cost);
                                    message.append("金");
                                    this.messageBox.show(message.toString().toCharArray());
                                    // Refreshing after the purchase keeps the shown text and price
                                    // in line with the new bag contents.
                                    this.refreshSelection();
                                    Game.gameScene.resetSprites();
                                    EventManager.getInstance().dispatch();
                                }
                            } else {
                                // A sale with a quantity goes through a type 5 confirmation rather
                                // than being applied here.
                                this.messageBox.type = 5;
                                this.messageBox.showConfirm("确认卖出吗?".toCharArray());
                            }
                        }
                        break;
                    case -4:
                    case 54:
                        this.arrowLeft = false;
                        // When selling, the upper bound is the count in the slot rather than
                        // maxQuantity.
                        if(this.state == 10) {
                            if(this.quantity < this.itemToSell.count) {
                                ++this.quantity;
                                this.updateQuantityWidth();
                                this.arrowShifted = true;
                            }
                        } else if(this.quantity < this.maxQuantity) {
                            ++this.quantity;
                            this.updateQuantityWidth();
                            this.arrowShifted = true;
                        }
                        break;
                    case -3:
                    case 52:
                        this.arrowLeft = true;
                        // The quantity can drop to 0, which the confirm key treats as a cancel.
                        if(this.quantity > 0) {
                            --this.quantity;
                            this.updateQuantityWidth();
                            this.arrowShifted = true;
                        }
                }
            } else if(this.messageBox.isOpen()) {
                this.messageBox.onKey(keyCode);
            } else {
                // Grid focus with no overlay open: the keys move the cursor or act on the selected
                // item.
                switch(keyCode) {
                    case -7:
                        this.active = false;
                        this.descriptionLine = null;
                        this.detailLine = null;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if(this.state == 10) {
                            // An empty sell list leaves itemToSell null, so confirm does nothing.
                            if(this.itemToSell == null) {
                                break;
                            }

                            // Items of tier 3 or higher are refused with a message.
                            if(this.itemToSell.def.tier >= 3) {
                                this.messageBox.show("此物品不能卖出。");
                                break;
                            }

                            // A stack opens the selector preset to the whole stack; a single item
                            // goes straight to the confirmation.
                            if(this.itemToSell.count > 1) {
                                this.quantityOpen = true;
                                this.quantity = this.itemToSell.count;
                                this.updateQuantityWidth();
                                break;
                            }

                            this.messageBox.type = 5;
                            this.messageBox.showConfirm("确认卖出吗?".toCharArray());
                            break;
                        }

                        ItemSlot owned;
                        // Items of category 1 to 5 can only be owned once, so a second purchase is
                        // refused with their description.
                        if((owned = Game.playerData.findItem(this.pendingItemId)) != null && owned.def.category > 0 && owned.def.category <= 5) {
                            StringBuffer message;
                            (message = new StringBuffer()).append("您已经购买了").append(owned.def.description);
                            this.messageBox.show(message.toString());
                            break;
                        }

                        // these items are bought singly after a confirmation
                        boolean confirmOnly;
                        if(this.pendingItemId == 4 || this.pendingItemId == 5 || this.pendingItemId == 6 || this.pendingItemId == 7 || this.pendingItemId == 400) {
                            confirmOnly = true;
                        } else {
                            confirmOnly = false;
                        }

                        if(confirmOnly) {
                            StringBuffer message;
                            (message = new StringBuffer()).append("购买");
                            ItemDef itemDef = Game.getItemDef(this.pendingItemId);
                            message.append(itemDef.description);
                            message.append("需花费");
                            message.append(itemDef.getPrice());
                            message.append(", 确认购买吗");
                            // These fixed items skip the selector and confirm a single purchase at
                            // unit price under message type 113.
                            this.messageBox.type = 113;
                            this.messageBox.showConfirm(message.toString().toCharArray());
                        } else {
                            ItemDef itemDef = Game.getItemDef(this.pendingItemId);
                            // For other items the selector opens at 1, capped at 1 for categories
                            // 1 to 5 and at 1000 otherwise.
                            if(itemDef.category > 0 && itemDef.category <= 5) {
                                this.maxQuantity = 1;
                            } else {
                                this.maxQuantity = 1000;
                            }

                            this.quantityOpen = true;
                            this.quantity = 1;
                            this.updateQuantityWidth();
                        }
                        break;
                    case -4:
                    case 54:
                        // Moving right stops at the last item; when the cursor reaches the third
                        // row from firstRow the window scrolls one row, for example cursor 11 to
                        // 12 with firstRow 0 gives 12/6 - 0 = 2, so firstRow becomes 1.
                        if(this.shownItems.length != 0 && this.cursorIndex < this.shownItems.length - 1) {
                            ++this.cursorIndex;
                            if(this.cursorIndex / 6 - this.firstRow >= 2) {
                                ++this.firstRow;
                            }

                            this.refreshSelection();
                        }
                        break;
                    case -3:
                    case 52:
                        // Moving left stops at index 0 and scrolls up when the cursor passes above
                        // the first visible row.
                        if(this.firstRow != 0 || this.cursorIndex != 0) {
                            --this.cursorIndex;
                            if(this.cursorIndex < this.firstRow * 6) {
                                --this.firstRow;
                            }

                            this.refreshSelection();
                        }
                        break;
                    case -2:
                    case 56:
                        if(this.shownItems.length != 0) {
                            // Moving down jumps six slots when more than six remain, otherwise to
                            // the last item; with 14 items, cursor 7 goes to 13, and so does
                            // cursor 9.
                            if(this.shownItems.length - this.cursorIndex > 6) {
                                this.cursorIndex += 6;
                            } else {
                                this.cursorIndex = this.shownItems.length - 1;
                            }

                            if(this.cursorIndex / 6 - this.firstRow >= 2) {
                                ++this.firstRow;
                            }

                            this.refreshSelection();
                        }
                        break;
                    case -1:
                    case 50:
                        // From the top row, moving up goes to index 0; otherwise it moves back six
                        // and scrolls up a row if needed.
                        if(this.cursorIndex < 6) {
                            this.cursorIndex = 0;
                            this.refreshSelection();
                        } else {
                            this.cursorIndex -= 6;
                            if(this.cursorIndex < this.firstRow * 6) {
                                --this.firstRow;
                            }

                            this.refreshSelection();
                        }
                }
            }
        }
    }

    /**
     * Called after every change to quantity so that the '>' arrow in drawPanel follows the
     * number's width.
     */
    private void updateQuantityWidth() {
        // quantityX is the pixel offset of the '>' arrow after the quantity. It is
        // DrawUtil.digitWidth of the quantity times (charHeight + 2).
        this.quantityX = DrawUtil.digitWidth(this.quantity) * (this.textRenderer.charHeight + 2);
    }

    /**
     * In game mode 2, before the story is unlocked, only a plain message is shown; otherwise a
     * type 8 confirmation offers to buy gold.
     */
    private void showNotEnoughGold() {
        if(Game.gameMode == 2 && !SmsShop.storyUnlocked) {
            this.messageBox.show("金钱不足");
        } else {
            this.messageBox.type = 8;
            this.messageBox.showConfirm("金钱不足，是否购买金币？".toCharArray());
        }

    }

    /**
     * Rebuilds shownItems from the bag in two passes, first counting the slots of categories 9, 0
     * or 8 to size the array and then copying their ids in bag order.
     */
    private void loadSellableItems() {
        this.state = 10;
        int sellableCount = 0;
        int bagSize = Game.playerData.getBagSize();

        for(int i = 0; i < bagSize; ++i) {
            byte category = ((ItemSlot)Game.playerData.bagList.get(i)).def.category;
            if(category == 9 || category == 0 || category == 8) {
                ++sellableCount;
            }
        }

        this.shownItems = new short[sellableCount];
        int slot = 0;
        bagSize = Game.playerData.getBagSize();

        for(int i = 0; i < bagSize; ++i) {
            byte category = ((ItemSlot)Game.playerData.bagList.get(i)).def.category;
            if(category == 9 || category == 0 || category == 8) {
                this.shownItems[slot] = ((ItemSlot)Game.playerData.bagList.get(i)).def.id;
                ++slot;
            }
        }

    }

    /**
     * Opens the shop on the buy tab with the given catalogue, resetting the cursor and scroll.
     */
    public final void setItemList(short[] itemIds) {
        this.state = 9;
        this.shopOpen = true;
        this.shownItems = itemIds;
        this.allItemIds = itemIds;
        this.cursorIndex = 0;
        this.firstRow = 0;
        // item 115 is left out of the shown list
        boolean hasExcluded = false;
        int length = this.shownItems.length;

        for(int i = 0; i < length; ++i) {
            if(this.shownItems[i] == 115) {
                hasExcluded = true;
                break;
            }
        }

        if(hasExcluded) {
            // The filtered array is one shorter than the input and keeps the remaining ids in
            // their order.
            short[] filtered = new short[this.shownItems.length - 1];
            int slot = 0;

            for(int i = 0; i < this.shownItems.length; ++i) {
                if(this.shownItems[i] != 115) {
                    filtered[slot] = this.shownItems[i];
                    ++slot;
                }
            }

            this.shownItems = filtered;
            this.refreshSelection();
        }

        // The selector labels and the coins label are fetched from the string table only on the
        // first call and reused afterwards.
        if(this.buyTitle == null) {
            this.buyTitle = this.stringTable.getString((short)77);
            this.sellTitle = this.stringTable.getString((short)78);
            this.buyTitleAlt = this.stringTable.getString((short)79);
            this.sellTitleAlt = this.stringTable.getString((short)80);
            this.coinsLabel = this.stringTable.getString((short)32);
        }

        this.descriptionLine = null;
        this.detailLine = null;
        this.refreshSelection();
    }

    /**
     * Copies the item under the cursor into descriptionLine, detailLine and shownPrice, plus
     * pendingItemId when buying or itemToSell when selling; it returns false only when the buy
     * cursor is past the end of the list.
     */
    private final boolean refreshSelection() {
        int index;
        StringBuffer buffer;
        if(this.state == 9) {
            if((index = this.cursorIndex) >= this.shownItems.length) {
                this.descriptionLine = null;
                this.detailLine = null;
                return false;
            } else {
                ItemDef itemDef = Game.getItemDef(this.shownItems[index]);
                // The buy list has no owned slot, so the shared scratch slot is pointed at the
                // definition just to build its display name.
                ItemSlot scratch = ItemSlot.scratch;
                scratch.def = itemDef;
                // Items outside categories 9, 0 and 8, other than ids 165 and 152, get their name,
                // display name and, when their level is non-zero, a level requirement suffix.
                if(itemDef.category != 9 && itemDef.category != 0 && itemDef.category != 8 && itemDef.id != 165 && itemDef.id != 152) {
                    (buffer = new StringBuffer()).append(itemDef.nameChars);
                    buffer.append(scratch.displayName()).append(scratch.def.level != 0?"(主角" + scratch.def.level + "级可用)":"");
                    this.descriptionLine = buffer.toString().toCharArray();
                } else {
                    this.descriptionLine = itemDef.nameChars;
                }

                this.detailLine = itemDef.description;
                this.pendingItemId = itemDef.id;
                this.shownPrice = itemDef.getPrice();
                return true;
            }
        } else {
            // The sell list is rebuilt on every refresh, so items sold or used elsewhere drop out
            // of it at once.
            this.loadSellableItems();
            if(this.shownItems.length == 0) {
                this.itemToSell = null;
                return true;
            } else {
                // If the list has shrunk under the cursor, the cursor steps back one slot and the
                // window scrolls up when that slot is above it.
                if(this.cursorIndex >= this.shownItems.length) {
                    --this.cursorIndex;
                    if(this.cursorIndex < this.firstRow * 6) {
                        --this.firstRow;
                    }
                }

                this.itemToSell = Game.playerData.findItem(this.shownItems[this.cursorIndex]);
                if(this.itemToSell.def.category != 9 && this.itemToSell.def.category != 0 && this.itemToSell.def.category != 8 && this.itemToSell.def.id != 165 && this.itemToSell.def.id != 152) {
                    (buffer = new StringBuffer()).append(this.itemToSell.def.nameChars);
                    buffer.append(this.itemToSell.displayName()).append(this.itemToSell.def.level != 0?"(主角" + this.itemToSell.def.level + "级可用)":"");
                    this.descriptionLine = buffer.toString().toCharArray();
                } else {
                    this.descriptionLine = this.itemToSell.def.nameChars;
                }

                this.detailLine = this.itemToSell.def.description;
                // items sell for a quarter of their price
                this.shownPrice = this.itemToSell.def.getPrice() >> 2;
                return true;
            }
        }
    }

    /**
     * Plays each entry of itemNames in turn as a staged frame animation, advancing one stage per
     * call.
     */
    public final void drawPageText(Graphics gfx) {
        if(this.itemNames != null) {
            ++this.animStage;
            // Each name plays its frame animation. When that finishes, the next name starts from
            // stage 0. After the last one, the key state is cleared and the list is dropped.
            if(this.drawStageFrame(gfx, this.cursorHighlight, this.itemNames[this.listOffset], 101, 116, 147)) {
                if(this.listOffset < this.itemNames.length - 1) {
                    this.animStage = 0;
                    ++this.listOffset;
                    return;
                }

                this.keyState.value = 0;
                this.itemNames = null;
            }

        }
    }

    public final void drawHighlight(Graphics gfx) {
        // Draws only between script opcodes 201 and 202.
        if(this.highlightOn) {
            int left = this.highlightX + this.highlightPhase;
            int top = this.highlightY + this.highlightPhase;
            // highlightW and highlightH are the rectangle width and height set by script opcode
            // 201. Each frame the double red border shrinks inward by highlightPhase, which cycles
            // 0 to 3. At phase 2, a 100-wide box draws 96 wide at x + 2.
            int width = this.highlightW - (this.highlightPhase << 1);
            int height = this.highlightH - (this.highlightPhase << 1);
            gfx.setColor(16711680);
            gfx.drawRect(left, top, width, height);
            gfx.drawRect(left + 1, top + 1, width - 2, height - 2);
            ++this.highlightPhase;
            if(this.highlightPhase > 3) {
                this.highlightPhase = 0;
            }

        }
    }

    /**
     * Runs tutorial commands from scriptReader until the count is reached or a command sets
     * tutorialWaiting; it does nothing while inactive or paused.
     */
    public final void runScript() {
        if(!this.tutorialActive) {
            return;
        }
        if(this.tutorialWaiting) {
            return;
        }
        // tutorialIndex counts the commands already run and tutorialLength is the total. Each command begins
        // with a short that is skipped, then an opcode byte. The reader is sequential, so every
        // case must consume exactly its own fields, in order.
        while (this.tutorialIndex < this.tutorialLength) {
            this.scriptReader.readShort();
            this.tutorialStep = this.scriptReader.readByte() & 255;
            switch (this.tutorialStep) {
                // Opcode 8 fills the scene's level fields from two strings, a short, a byte and a
                // boolean, then starts the level, clears keys and pauses.
                case 8:
                    this.tutorialWaiting = true;
                    GameScene scene = Game.gameScene;
                    scene.subtitleText = this.scriptReader.readString().toCharArray();
                    scene.loadingText = this.scriptReader.readString().toCharArray();
                    scene.levelId = this.scriptReader.readShort();
                    scene.nextLevelId = (short) this.scriptReader.readByte();
                    scene.transitionForward = this.scriptReader.readBoolean();
                    scene.startLevel();
                    scene.keyState.value = 0;
                    break;
                case 200:
                    // Opcode 200 reads a sub-command: 0, 2, 3 and 4 prepare the host and switch to
                    // states 3, 4, 5 and 2, while 41 only sets selectingCell.
                    switch (this.scriptReader.readShort()) {
                        case 0:
                            this.host.prepare();
                            this.state = 3;
                            this.resetState();
                            this.active = true;
                            break;
                        case 2:
                            this.host.prepare();
                            this.state = 4;
                            this.resetState();
                            this.active = true;
                            break;
                        case 3:
                            this.host.prepare();
                            this.state = 5;
                            this.resetState();
                            this.active = true;
                            // Sub-command 3 also centres on the current item and then moves the
                            // scroll 50 further.
                            this.centerOnItem();
                            this.scrollX += 50;
                            break;
                        case 4:
                            this.host.prepare();
                            this.state = 2;
                            this.resetState();
                            this.active = true;
                            break;
                        case 41:
                            this.selectingCell = true;
                            break;
                        default:
                            break;
                    }
                    break;
                // Opcode 201 reads x, y, width and height for the red box drawn by drawHighlight
                // and turns it on.
                case 201:
                    this.highlightX = this.scriptReader.readShort();
                    this.highlightY = this.scriptReader.readShort();
                    this.highlightW = this.scriptReader.readShort();
                    this.highlightH = this.scriptReader.readShort();
                    this.highlightOn = true;
                    break;
                case 202:
                    this.highlightOn = false;
                    this.highlightX = 0;
                    this.highlightY = 0;
                    this.highlightW = 0;
                    this.highlightH = 0;
                    break;
                // Opcode 203 shows a message, stores the following short in the box's extra field
                // and pauses.
                case 203:
                    String text = this.scriptReader.readString();
                    short extra = this.scriptReader.readShort();
                    this.messageBox.show(text);
                    this.messageBox.extra = extra;
                    this.tutorialWaiting = true;
                    break;
                // Opcode 204 keeps the first short as tutorialKey, discards four more and pauses.
                case 204:
                    this.tutorialWaiting = true;
                    this.tutorialKey = this.scriptReader.readShort();
                    this.scriptReader.readShort();
                    this.scriptReader.readShort();
                    this.scriptReader.readShort();
                    this.scriptReader.readShort();
                    break;
                // An opcode not listed here reads nothing past its opcode byte.
                default:
                    break;
            }

            // A pausing command returns before tutorialIndex advances. The loop resumes once tutorialWaiting is
            // cleared.
            if (this.tutorialWaiting) {
                return;
            }

            ++this.tutorialIndex;
        }

        // Once every command has run, the tutorial ends, the host finishes, the screen is
        // deactivated and any scene changer is called with 0.
        this.tutorialActive = false;
        this.host.finish();
        this.active = false;
        if (Game.gameScene.sceneChanger != null) {
            Game.gameScene.sceneChanger.handle(0, 0, null);
            // Clearing the scene changer means it is called only once.
            Game.gameScene.sceneChanger = null;
        }
    }

}
