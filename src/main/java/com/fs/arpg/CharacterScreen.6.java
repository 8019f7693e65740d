package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen with several states; the shown code covers the shop, the tutorial highlight, a label
 * sequence and a scripted step runner. In the shop, state 9 is the buy list and state 10 the sell
 * list. While dirty is false, keys act on the buy and sell tabs; while it is true, keys act on the
 * item grid.
 */
public final class CharacterScreen {
    private byte[] costs = {1, 1, 1, 1, 1, 40, 40, 50, 50};
    private Lifecycle host;
    private int menuState;
    public String[] labels;
    boolean dirty = false;
    boolean dirty2;
    /**
     * 9 and 10 are the shop lists. Script records in runScript set 2, 3, 4 or 5.
     */
    int state = 1;
    private int page;
    char[] titleText;
    private int listOffset;
    private int listHeight;
    private boolean active2;
    private int frame;
    private boolean locked = false;
    private BagEntry[] bagItems;
    private boolean active3;
    private BagEntry player;
    char[] altName;
    char[] titleText2;
    char[] helpText;
    char[] costText;
    char[] armorLabel;
    char[] promptText;
    Image background;
    private InventoryItem[] gridCells;
    Image frameImage;
    private Image arrowImage;
    private Image barEmpty;
    private Image cursorImage;
    Image backgroundImage;
    private Image arrowImage2;
    private Image arrowUpImage;
    private Image buttonDownImage;
    TextTable textLoader;
    BitmapFont textRenderer;
    MessageBox messageBox;
    private Menu activeDialog;
    private RoleManager gameState;
    private InputState inputState;
    private int[] tabOrder = {0, 1, 2, 3, 4, 5, 6};
    int cursorPos;
    short[] itemIds;
    private int budget;
    private int activeScroll;
    private boolean craftDone;
    boolean listOpen;
    private short[] shownItems;
    private short[] allItems;
    private boolean showDialog;
    private char[] buyTitle;
    private char[] buyTitleAlt;
    private char[] sellTitle;
    private char[] sellTitleAlt;
    private char[] coinsLabel;
    private int quantity;
    private int maxQuantity;
    private int quantityX;
    private boolean quantityChanged;
    private boolean lastWasDecrease;
    /**
     * First visible grid row, in rows of 6. cursorIndex is an absolute index into shownItems, so
     * its row relative to the view is cursorIndex / 6 - scrollOffset.
     */
    private int scrollOffset;
    private int cursorIndex;
    private InventoryItem selectedItem2;
    private short pendingItemId;
    private char[] sellMessageA;
    private char[] descriptionText;
    private int priceValue;
    boolean refineMode;
    int scriptResult;
    ByteStreamReader scriptReader;
    boolean scriptPaused;
    int scriptLength;
    int scriptPos;
    int scriptOpcode;
    private int highlightX;
    private int highlightY;
    private int highlightW;
    private int highlightH;
    private boolean highlightOn;
    private int blinkPhase;

    /**
     * Draws the shop: tabs, a 6x4 icon grid with a scroll bar, the name, price and description
     * box, and the quantity dialog on top when it is open.
     */
    public final void paint(Graphics graphics) {
        paintHeaderBar(graphics, 9);
        drawIconPanel(graphics, 22, 42, 64);
        drawIconPanel(graphics, 154, 42, 64);
        graphics.setColor(2119086);
        // The marker sits over the tab of the current list, at 30 for buy and 162 for sell. Its
        // image shows whether focus is in the grid.
        Image image = dirty ? arrowUpImage : arrowImage2;
        if (state == 9) {
            graphics.drawImage(image, 30, 51, 0);
        } else {
            graphics.drawImage(image, 162, 51, 0);
        }
        textRenderer.drawAlignedString(graphics, "\u5356\u51fa", 162 + (arrowImage2.getWidth() >> 1), 53, 17);
        textRenderer.drawAlignedString(graphics, "\u4e70\u5165", 30 + (arrowImage2.getWidth() >> 1), 53, 17);
        int x = 33;
        int y = 83;
        int col = 0;
        textRenderer.drawScrollBarDefault(graphics, 208, 83, 102, cursorIndex, shownItems.length);
        int digitWidth = arrowImage.getWidth() / 10;
        // Grid of 6 columns by 4 visible rows
        for (int idx = scrollOffset * 6; idx < scrollOffset * 6 + 24; idx++) {
            graphics.drawImage(backgroundImage, x, y, 0);
            // Cells past the end of the list still get their background, so the grid always shows
            // 24 slots even when the list is empty.
            if (shownItems.length != 0 && idx < shownItems.length) {
                ItemDef itemDef;
                (itemDef = Game.getItemDef(shownItems[idx])).drawIcon(graphics, x + 1, y + 1);
                int count;
                // Stack counts appear only in the sell list and only above 1. The backing box is
                // sized for 1 or 2 digits, e.g. count 7 gets one digit width and count 35 gets
                // two.
                if (state == 10 && (count = Game.player.countOf(shownItems[idx])) > 1) {
                    int digits = count / 10 > 0 ? 2 : 1;
                    int width = (barEmpty.getWidth() / 10 + 1) * digits;
                    graphics.setColor(0);
                    graphics.fillRect(x + 18 - width, y + 11, width, barEmpty.getHeight() + 2);
                    DrawUtil.drawNumber(graphics, count, barEmpty, digitWidth, 0, x + 18, y + 12);
                }
            }
            // The cursor is drawn only while focus is in the grid.
            if (dirty && cursorIndex == idx) {
                graphics.setColor(16777215);
                graphics.drawImage(cursorImage, x + 15, y + 15, 0);
            }
            x += 30;
            if (++col >= 6) {
                col = 0;
                x = 33;
                y += 28;
            }
        }
        graphics.setColor(10063438);
        graphics.drawRect(22, 75, 198, 120);
        graphics.drawRect(22, 205, 198, 80);
        if (descriptionText != null) {
            graphics.setColor(10640858);
            textRenderer.drawTextLine(graphics, descriptionText, 27, 207);
            textRenderer.drawTextLine(graphics, coinsLabel, 158, 207);
            textRenderer.drawNumber(graphics, priceValue, 190, 207);
        }
        if (sellMessageA != null) {
            graphics.setColor(15038212);
            textRenderer.drawWrappedText(graphics, sellMessageA, 27, 225, 188);
        }
        if (showDialog) {
            Graphics graphics1 = graphics;
            CharacterScreen screen = this;
            MessageBox.drawPanel(graphics1, 17, 144, 200, 33);
            graphics1.setColor(16777215);
            char[] label = screen.buyTitle;
            if (screen.state == 10) {
                label = screen.buyTitleAlt;
            }
            screen.textRenderer.drawCenteredLine(graphics1, label, 120, 148);
            char[] label2 = screen.sellTitle;
            if (screen.state == 10) {
                label2 = screen.sellTitleAlt;
            }
            screen.textRenderer.drawTextLine(graphics1, label2, 42, 160);
            // The arrow on the side of the last change is nudged 3 px for one frame.
            // quantityChanged is cleared as soon as it is used, so the nudge never repeats.
            int arrowX = 112;
            if (screen.quantityChanged && screen.lastWasDecrease) {
                arrowX -= 3;
                screen.quantityChanged = false;
            }
            screen.textRenderer.drawChar(graphics1, '<', arrowX, 160);
            screen.textRenderer.drawNumber(graphics1, screen.quantity, 122, 160);
            // The right arrow follows the number's pixel width. For example, quantity 25 with
            // narrowCharWidth 5 gives quantityX = 2 * 7 = 14, so the arrow is at 138.
            int arrowX2 = 122 + screen.quantityX + 2;
            if (screen.quantityChanged && !screen.lastWasDecrease) {
                arrowX2 += 3;
                screen.quantityChanged = false;
            }
            screen.textRenderer.drawChar(graphics1, '>', arrowX2, 160);
        }
        Graphics graphics1 = graphics;
        CharacterScreen screen = this;
        drawLabelAt(graphics1, 303);
        drawDialog(graphics, true, true);
    }

    /**
     * Key handling order: tabs while dirty is false, then activeDialog, then the quantity dialog,
     * then messageBox, and only then grid navigation. The first one that applies takes the key.
     */
    public final void handleKey3(int key) {
        if (!dirty) {
            switch (key) {
                case -7:
                    listOpen = false;
                    if (Game.navigator.listener != null) {
                        // Closing the shop tells the navigator's listener with event 100.
                        Game.navigator.listener.onEvent(100, 0, null);
                        return;
                    }
                    return;
                case -6:
                case -5:
                case 53:
                    {
                        dirty = true;
                        sellMessageA = null;
                        descriptionText = null;
                        refreshSelection();
                        return;
                    }
                case -4:
                case -3:
                case 52:
                case 54:
                    {
                        // Switch between the buy list and the sell list
                        if (this.state == 9) {
                            this.state = 10;
                            buildSellList();
                        } else {
                            this.state = 9;
                            open(allItems);
                        }
                        cursorIndex = 0;
                        scrollOffset = 0;
                        sellMessageA = null;
                        descriptionText = null;
                        refreshSelection();
                        return;
                    }
                default:
                    return;
            }
        }
        if (activeDialog.isActive()) {
            activeDialog.onKey(key);
            return;
        }
        if (showDialog) {
            int keyCode = key;
            CharacterScreen screen = this;
            switch (keyCode) {
                case -7:
                    screen.showDialog = false;
                    break;
                case -6:
                case -5:
                case 53:
                    screen.showDialog = false;
                    // A quantity of 0 closes the dialog and does nothing else.
                    if (screen.quantity != 0) {
                        if (screen.state == 9) {
                            CharacterScreen screen2 = screen;
                            ItemDef item = Game.getItemDef(screen.pendingItemId);
                            // Cost is quantity times unit price, e.g. 3 at 40 costs 120. If that
                            // is more than the player's money, nothing is spent or added.
                            int cost = screen2.quantity * item.getPrice();
                            Player player = Game.player;
                            if (cost > player.getMoney()) {
                                screen2.showInsufficientFunds();
                                break;
                            }
                            player.spendMoney(cost);
                            player.addItem(screen2.pendingItemId, screen2.quantity, true);
                            StringBuffer buffer;
                            (buffer = new StringBuffer())
                                    .append("\u7269\u54c1\u8d2d\u4e70\u6210\u529f, \u5171\u82b1\u8d39");
                            buffer.append(cost);
                            buffer.append("\u91d1");
                            screen2.messageBox.show(buffer.toString().toCharArray());
                            screen2.refreshSelection();
                            Game.navigator.refresh();
                            AchievementTracker.getInstance().update();
                            return;
                        }
                        // Selling does not happen here. It goes through the choice box with pad 5,
                        // the same one used for single-item sales below.
                        screen.messageBox.pad = 5;
                        screen.messageBox.showChoice("\u786e\u8ba4\u5356\u51fa\u5417?".toCharArray());
                        return;
                    }
                    break;
                case -4:
                case 54:
                    screen.lastWasDecrease = false;
                    if (screen.state == 10) {
                        // Selling is capped at the stack held. Buying is capped at maxQuantity,
                        // which was set when the dialog opened.
                        if (screen.quantity < screen.selectedItem2.count) {
                            screen.quantity++;
                            screen.updateQuantityWidth();
                            screen.quantityChanged = true;
                        }
                        return;
                    }
                    if (screen.quantity < screen.maxQuantity) {
                        screen.quantity++;
                        screen.updateQuantityWidth();
                        screen.quantityChanged = true;
                    }
                    return;
                case -3:
                case 52:
                    screen.lastWasDecrease = true;
                    if (screen.quantity > 0) {
                        screen.quantity--;
                        screen.updateQuantityWidth();
                        screen.quantityChanged = true;
                    }
                    return;
                default:
                    break;
            }
            return;
        }
        if (messageBox.isActive()) {
            messageBox.onKey(key);
            return;
        }
        int keyCode = key;
        CharacterScreen screen = this;
        switch (keyCode) {
            case -7:
                screen.dirty = false;
                screen.sellMessageA = null;
                screen.descriptionText = null;
                break;
            case -6:
            case -5:
            case 53:
                {
                    if (screen.state == 10) {
                        if (screen.selectedItem2 != null) {
                            // Items of grade 3 or more are refused for sale.
                            if (screen.selectedItem2.def.grade >= 3) {
                                screen.messageBox.showText("\u6b64\u7269\u54c1\u4e0d\u80fd\u5356\u51fa\u3002");
                                return;
                            }
                            // A stack opens the quantity dialog starting at the whole stack. A
                            // single item goes straight to confirmation.
                            if (screen.selectedItem2.count > 1) {
                                screen.showDialog = true;
                                screen.quantity = screen.selectedItem2.count;
                                screen.updateQuantityWidth();
                                return;
                            }
                            screen.messageBox.pad = 5;
                            screen.messageBox.showChoice("\u786e\u8ba4\u5356\u51fa\u5417?".toCharArray());
                            return;
                        }
                        break;
                    }
                    InventoryItem item;
                    // An owned item of type 1 to 5 cannot be bought again.
                    if ((item = Game.player.findItem(screen.pendingItemId)) != null && item.def.type > 0 && item.def.type <= 5) {
                        StringBuffer buffer;
                        (buffer = new StringBuffer()).append("\u60a8\u5df2\u7ecf\u8d2d\u4e70\u4e86").append(item.def.name);
                        screen.messageBox.showText(buffer.toString());
                        return;
                    }
                    CharacterScreen screen2 = screen;
                    // Items 4, 5, 6, 7 and 400 skip the quantity dialog and ask a yes/no question
                    // showing the unit price, with pad 113.
                    if ((screen.pendingItemId != 4 && screen2.pendingItemId != 5 && screen2.pendingItemId != 6 && screen2.pendingItemId != 7 && screen2.pendingItemId != 400 ? 0 : 1) != 0) {
                        StringBuffer buffer = new StringBuffer();
                        ItemDef itemDef = Game.getItemDef(screen.pendingItemId);
                        buffer.append("\u8d2d\u4e70");
                        buffer.append(itemDef.name);
                        buffer.append("\u9700\u82b1\u8d39");
                        buffer.append(itemDef.getPrice());
                        buffer.append(", \u786e\u8ba4\u8d2d\u4e70\u5417");
                        screen.messageBox.pad = 113;
                        screen.messageBox.showChoice(buffer.toString().toCharArray());
                        return;
                    }
                    ItemDef itemDef;
                    // Types 1 to 5 can be bought only one at a time. Everything else allows up to
                    // 1000.
                    if ((itemDef = Game.getItemDef(screen.pendingItemId)).type > 0 && itemDef.type <= 5) {
                        screen.maxQuantity = 1;
                    } else {
                        screen.maxQuantity = 1000;
                    }
                    screen.showDialog = true;
                    screen.quantity = 1;
                    screen.updateQuantityWidth();
                    return;
                }
            case -4:
            case 54:
                if (screen.shownItems.length != 0 && screen.cursorIndex < screen.shownItems.length - 1) {
                    screen.cursorIndex++;
                    // The view shows 4 rows, so moving the cursor onto a fifth visible row scrolls
                    // down by one.
                    if (screen.cursorIndex / 6 - screen.scrollOffset >= 4) {
                        screen.scrollOffset++;
                    }
                    screen.refreshSelection();
                    return;
                }
                break;
            case -3:
            case 52:
                {
                    // At the first item, moving left does nothing. The cursor never goes below 0.
                    if (screen.scrollOffset == 0 && screen.cursorIndex == 0) {
                        break;
                    }
                    screen.cursorIndex--;
                    if (screen.cursorIndex < screen.scrollOffset * 6) {
                        screen.scrollOffset--;
                    }
                    screen.refreshSelection();
                    return;
                }
            case -2:
            case 56:
                if (screen.shownItems.length != 0) {
                    // Moving down goes 6 items or clamps to the last item. For example, with 10
                    // items, cursor 3 goes to 9 and cursor 4 also goes to 9.
                    if (screen.shownItems.length - screen.cursorIndex > 6) {
                        screen.cursorIndex += 6;
                    } else {
                        screen.cursorIndex = screen.shownItems.length - 1;
                    }
                    if (screen.cursorIndex / 6 - screen.scrollOffset >= 4) {
                        screen.scrollOffset++;
                    }
                    screen.refreshSelection();
                    return;
                }
                break;
            case -1:
            case 50:
                {
                    // From the top row, moving up jumps to item 0. The scroll is already 0 there.
                    if (screen.cursorIndex < 6) {
                        screen.cursorIndex = 0;
                        screen.refreshSelection();
                        return;
                    }
                    screen.cursorIndex -= 6;
                    if (screen.cursorIndex < screen.scrollOffset * 6) {
                        screen.scrollOffset--;
                    }
                    screen.refreshSelection();
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Pixel width of the quantity number, e.g. 3 digits with narrowCharWidth 5 gives 21. paint
     * uses this to place the right arrow.
     */
    private void updateQuantityWidth() {
        quantityX = DrawUtil.digitCount(quantity) * (textRenderer.narrowCharWidth + 2);
    }

    private void showInsufficientFunds() {
        // In Game.mode 2 with the coin shop off there is nothing to offer, so only a message is
        // shown. Otherwise a choice with pad 8 is shown.
        if (Game.mode == 2 && !Menu.coinShopEnabled) {
            messageBox.showText("\u91d1\u94b1\u4e0d\u8db3");
            return;
        }
        messageBox.pad = 8;
        messageBox.showChoice("\u91d1\u94b1\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u91d1\u5e01\uff1f".toCharArray());
    }

    /**
     * Two passes, first counting and then filling, so the array is sized exactly. Only types 9, 0
     * and 8 are listed for sale. One id is added per inventory entry, in inventory order.
     */
    private void buildSellList() {
        state = 10;
        int count = 0;
        int itemCount = Game.player.itemCount();
        for (int i = 0; i < itemCount; i++) {
            byte type;
            if ((type = ((InventoryItem) Game.player.items.get(i)).def.type) == 9 || type == 0 || type == 8) {
                count++;
            }
        }
        shownItems = new short[count];
        int n = 0;
        int itemCount2 = Game.player.itemCount();
        for (int i2 = 0; i2 < itemCount2; i2++) {
            byte type2;
            if ((type2 = ((InventoryItem) Game.player.items.get(i2)).def.type) == 9 || type2 == 0 || type2 == 8) {
                shownItems[n] = ((InventoryItem) Game.player.items.get(i2)).def.id;
                n++;
            }
        }
    }

    /**
     * Enters the buy list. The given array is kept in allItems so that switching back from sell
     * restores it, including item 115.
     */
    public final void open(short[] items) {
        this.state = 9;
        listOpen = true;
        this.shownItems = items;
        allItems = items;
        cursorIndex = 0;
        scrollOffset = 0;
        CharacterScreen screen = this;
        int found = 0;
        int length = screen.shownItems.length;
        for (int i = 0; i < length; i++) {
            if (screen.shownItems[i] == 115) {
                found = 1;
                break;
            }
        }
        // Item 115 is left out of the shown list
        if (found != 0) {
            // The copy is one shorter than the source, so it holds exactly one 115 removed.
            short[] filtered = new short[screen.shownItems.length - 1];
            int n = 0;
            int length1 = screen.shownItems.length;
            for (int i2 = 0; i2 < length1; i2++) {
                if (screen.shownItems[i2] != 115) {
                    filtered[n] = screen.shownItems[i2];
                    n++;
                }
            }
            screen.shownItems = filtered;
            screen.refreshSelection();
        }
        // Texts are loaded once, on first open, and reused afterwards.
        if (buyTitle == null) {
            buyTitle = textLoader.getText((short) 77);
            sellTitle = textLoader.getText((short) 78);
            buyTitleAlt = textLoader.getText((short) 79);
            sellTitleAlt = textLoader.getText((short) 80);
            coinsLabel = textLoader.getText((short) 32);
        }
        sellMessageA = null;
        descriptionText = null;
        refreshSelection();
    }

    /**
     * Fills the name, price and description for the cursor. In the buy state it returns false and
     * clears the text when the cursor is past the list. That happens with an empty list, and
     * refreshSelection is called then from open, from handleKey3 and from this method.
     */
    private final boolean refreshSelection() {
        if (state == 9) {
            CharacterScreen screen = this;
            int index;
            if ((index = this.cursorIndex) >= screen.shownItems.length) {
                screen.sellMessageA = null;
                screen.descriptionText = null;
                return false;
            }
            ItemDef itemDef = Game.getItemDef(screen.shownItems[index]);
            InventoryItem item;
            (item = InventoryItem.shared).def = itemDef;
            // Types 9, 0 and 8, and ids 165 and 152, show only their description. Other items add
            // stats and, when requiredLevel is not 0, a level suffix.
            if (itemDef.type != 9 && itemDef.type != 0 && itemDef.type != 8 && itemDef.id != 165 && itemDef.id != 152) {
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(itemDef.description);
                buffer.append(item.statsText())
                        .append(item.def.requiredLevel != 0
                        ? new StringBuffer().append("(\u4e3b\u89d2").append(item.def.requiredLevel).append("\u7ea7\u53ef\u7528)")
                        .toString() : "");
                screen.sellMessageA = buffer.toString().toCharArray();
            } else {
                screen.sellMessageA = itemDef.description;
            }
            screen.descriptionText = itemDef.name;
            screen.pendingItemId = itemDef.id;
            screen.priceValue = itemDef.getPrice();
            return true;
        }
        CharacterScreen screen = this;
        // The sell list is rebuilt on every refresh, so entries removed from the inventory drop
        // out of the grid.
        buildSellList();
        if (screen.shownItems.length == 0) {
            screen.selectedItem2 = null;
            return true;
        }
        // After the list shrinks, the cursor steps back one and the scroll follows if the cursor
        // leaves the view.
        if (screen.cursorIndex >= screen.shownItems.length) {
            screen.cursorIndex--;
            if (screen.cursorIndex < screen.scrollOffset * 6) {
                screen.scrollOffset--;
            }
        }
        screen.selectedItem2 = Game.player.findItem(screen.shownItems[screen.cursorIndex]);
        if (screen.selectedItem2.def.type != 9 && screen.selectedItem2.def.type != 0 && screen.selectedItem2.def.type != 8 && screen.selectedItem2.def.id != 165 && screen.selectedItem2.def.id != 152) {
            StringBuffer buffer;
            (buffer = new StringBuffer()).append(screen.selectedItem2.def.description);
            buffer.append(screen.selectedItem2.statsText())
                    .append(screen.selectedItem2.def.requiredLevel != 0
                    ? new StringBuffer().append("(\u4e3b\u89d2").append(screen.selectedItem2.def.requiredLevel).append("\u7ea7\u53ef\u7528)")
                    .toString() : "");
            screen.sellMessageA = buffer.toString().toCharArray();
        } else {
            screen.sellMessageA = screen.selectedItem2.def.description;
        }
        screen.descriptionText = screen.selectedItem2.def.name;
        // Items sell for a quarter of their price
        screen.priceValue = screen.selectedItem2.def.getPrice() >> 2;
        return true;
    }

    /**
     * Shows labels one after another. Each label advances once drawModeFrame reports it finished,
     * and activeScroll counts frames for the current label.
     */
    public final void paintDialog(Graphics graphics) {
        if (labels == null) {
            return;
        }
        activeScroll++;
        boolean finished;
        if (!(finished = drawModeFrame(graphics, buttonDownImage, labels[menuState], 141, 156, 187))) {
            return;
        }
        if (menuState < labels.length - 1) {
            activeScroll = 0;
            menuState++;
            return;
        }
        InputState input;
        (input = this.inputState).key = 0;
        labels = null;
    }

    /**
     * Two nested red frames inset by blinkPhase, which cycles 0 to 3 on each paint. For example, a
     * rect of 10,10,40,20 at phase 2 draws at 12,12,36,16.
     */
    public final void paintHighlight(Graphics graphics) {
        if (highlightOn) {
            int hx = highlightX;
            int hy = this.highlightY;
            int hw = this.highlightW;
            int hh = this.highlightH;
            int width = hw;
            int yy = hy;
            int xx = hx;
            Graphics graphics1 = graphics;
            CharacterScreen screen = this;
            int x1 = xx + screen.blinkPhase;
            int y1 = yy + screen.blinkPhase;
            int w1 = width - (screen.blinkPhase << 1);
            int h1 = hh - (screen.blinkPhase << 1);
            graphics1.setColor(16711680);
            graphics1.drawRect(x1, y1, w1, h1);
            graphics1.drawRect(x1 + 1, y1 + 1, w1 - 2, h1 - 2);
            CharacterScreen screen2 = this;
            blinkPhase++;
            if (screen2.blinkPhase > 3) {
                screen2.blinkPhase = 0;
            }
        }
    }

    /**
     * Runs script records until one pauses. Each record is a short that is skipped, an opcode
     * byte, then operands. Every case must read exactly its operands so the next record lines up.
     */
    public final void runScript() {
        if (!refineMode) {
            return;
        }
        if (scriptPaused) {
            return;
        }
        // Records 8, 203 and 204 set scriptPaused and return before scriptPos is advanced. Later
        // calls do nothing until scriptPaused is cleared.
        while (scriptPos < scriptLength) {
            scriptReader.readShort();
            scriptOpcode = scriptReader.readByte() & 0xff;
            switch (scriptOpcode) {
                case 8:
                    {
                        CharacterScreen screen = this;
                        scriptPaused = true;
                        Navigator navigator;
                        (navigator = Game.navigator).speakerName = screen.scriptReader.readString().toCharArray();
                        navigator.speechText = screen.scriptReader.readString().toCharArray();
                        navigator.speakerId = screen.scriptReader.readShort();
                        navigator.speechStyle = (short) screen.scriptReader.readByte();
                        navigator.dialogReady = screen.scriptReader.readBoolean();
                        navigator.openDialog();
                        InputState keyState;
                        (keyState = navigator.keyState).key = 0;
                        break;
                    }
                case 200:
                    {
                        CharacterScreen screen = this;
                        short mode;
                        // Sub-modes 0, 2, 3 and 4 end the host and enter states 3, 4, 5 and 2.
                        // Mode 3 also calls updateCursor and adds 50 to budget. Mode 41 only sets
                        // craftDone.
                        switch (mode = scriptReader.readShort()) {
                            case 0:
                                screen.host.end();
                                screen.state = 3;
                                screen.enterState();
                                screen.dirty = true;
                                break;
                            case 2:
                                screen.host.end();
                                screen.state = 4;
                                screen.enterState();
                                screen.dirty = true;
                                break;
                            case 3:
                                screen.host.end();
                                screen.state = 5;
                                screen.enterState();
                                screen.dirty = true;
                                screen.updateCursor();
                                screen.budget += 50;
                                break;
                            case 4:
                                screen.host.end();
                                screen.state = 2;
                                screen.enterState();
                                screen.dirty = true;
                                break;
                            case 41:
                                screen.craftDone = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 201:
                    {
                        CharacterScreen screen = this;
                        highlightX = screen.scriptReader.readShort();
                        screen.highlightY = screen.scriptReader.readShort();
                        screen.highlightW = screen.scriptReader.readShort();
                        screen.highlightH = screen.scriptReader.readShort();
                        screen.highlightOn = true;
                        break;
                    }
                case 202:
                    highlightOn = false;
                    highlightX = 0;
                    highlightY = 0;
                    highlightW = 0;
                    highlightH = 0;
                    break;
                case 203:
                    {
                        CharacterScreen screen = this;
                        String text = scriptReader.readString();
                        short value = screen.scriptReader.readShort();
                        screen.messageBox.showText(text);
                        screen.messageBox.scrollOffset = value;
                        screen.scriptPaused = true;
                        break;
                    }
                case 204:
                    {
                        CharacterScreen screen = this;
                        scriptPaused = true;
                        screen.scriptResult = screen.scriptReader.readShort();
                        // The four shorts are read only to keep the reader aligned on the next
                        // record.
                        screen.scriptReader.readShort();
                        screen.scriptReader.readShort();
                        screen.scriptReader.readShort();
                        screen.scriptReader.readShort();
                        break;
                    }
                default:
                    break;
            }
            if (scriptPaused) {
                return;
            }
            scriptPos++;
        }
        CharacterScreen screen = this;
        // Leaving refineMode stops runScript from running again. The listener gets event 0 once
        // and is then dropped, so it cannot fire twice.
        refineMode = false;
        screen.host.begin();
        screen.dirty = false;
        if (Game.navigator.listener != null) {
            Game.navigator.listener.onEvent(0, 0, null);
            Game.navigator.listener = null;
        }
    }
}
