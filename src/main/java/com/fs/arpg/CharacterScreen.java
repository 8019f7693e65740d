package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main menu screen: screen state and fields, reset, tip and label drawing, key handling
// and refining.
public final class CharacterScreen {
    // Player level required for each refine level of item 200.
    private byte[] costs = {1, 1, 1, 1, 1, 40, 40, 50, 50};
    private Lifecycle host;
    private int menuState;
    public String[] labels;
    private String[] bookNames = {"天书", "青元", "玄天"};
    boolean dirty = false;
    boolean dirty2;
    int state = 1;
    private int page;
    char[] titleText;
    private int scrollOffset;
    private int listHeight;
    private boolean active;
    private boolean active2;
    private int frame;
    private int bottomCursor;
    private int bottomScroll;
    private int selectedIndex2;
    private int firstVisible;
    private boolean locked = false;
    private BagEntry[] bagItems;
    private BagEntry[] equipItems;
    private boolean confirmPending;
    private boolean active3;
    private BagEntry player;
    private boolean canConfirm;
    char[] altName;
    char[] titleText2;
    char[] helpText;
    char[] costText;
    char[] armorLabel;
    char[] accessoryLabel;
    char[] rangeText;
    char[] damageText;
    char[] agilityLabel;
    char[] descText;
    char[] effectText;
    char[] luckLabel;
    char[] healthText;
    char[] maxLevelText;
    char[] costText2;
    char[] hintLabel;
    char[] dimText;
    char[] typeLabel;
    char[] equippedText;
    char[] confirmLabel;
    char[] bagTitle;
    char[] firstPaneText;
    char[] footerText2;
    char[] promptText;
    char[] closeText2;
    char[] buyText;
    char[] sellText;
    char[] footerText;
    char[] closeText;
    char[] backText;
    public char[] communityText;
    Image background;
    private InventoryItem[] gridCells;
    private InventoryItem selectedItem;
    private boolean inBag;
    private int visibleRows = 3;
    private int equippedIndex;
    Image frameImage;
    private Image arrowLeft;
    private Image tabImageOff;
    private Image arrowImage;
    private Image barEmpty;
    private Image cursorImage;
    private Image badgeImage;
    private Image dimOverlayImage;
    private Image dividerImage;
    Image backgroundImage;
    private Image iconImageA;
    private Image emptyCellImage;
    private Image borderImage;
    private Image barBackground;
    private Image levelBadgeImage;
    private Image barFillImage;
    private Image arrowImage2;
    private Image arrowUpImage;
    Image buttonImage;
    private Image buttonDownImage;
    private Animation animation;
    TextTable textLoader;
    BitmapFont textRenderer;
    MessageBox messageBox;
    private Menu activeDialog;
    private RoleManager gameState;
    private InputState inputState;
    ImageCache imageLoader;
    private SpriteLoader widgetHost;
    private int[] tabOrder = {0, 1, 2, 3, 4, 5, 6};
    private int menuCursor = 0;
    int cursorPos;
    char[] equipText;
    char[] strengthChars;
    char[] agilityChars;
    char[] refineText;
    char[] dismantleText;
    char[] attackChars;
    char[] defenseChars;
    private int activeTab;
    private int itemIndex;
    private char[] cachedTextA;
    private char[] cachedTextB;
    private int frameCounter;
    boolean inSubMenu;
    private int learnCount;
    private int stepCount;
    private char[] statusChars;
    private char[] tipText;
    private int layoutWidth;
    private int layoutHeight;
    private int[] cellOffsets;
    private Image barImage;
    private Image headerImage;
    private Image sideImageC;
    private Image sideImageD;
    private Animation panel;
    private Animation effectPanel;
    private InventoryItem[] items = null;
    private boolean browsing = true;
    private int categoryId = 0;
    private int selectedIndex = 0;
    private int bagOffset = 0;
    public boolean animating = false;
    private int animStep;
    short[] itemIds;
    char[][] equipSlots;
    short[] mapNodeWidths;
    short[] mapNodeHeights;
    int mapOriginX;
    int mapOriginY;
    private int budget;
    private int cursorY;
    int mapWidth;
    int mapHeight;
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
    private String[] tabNames = {"角色", "物品", "法诀", "炼化", "任务", "地图", "系统"};
    int indicatorStrip;
    private int barValue;
    private String[] tabLabels = {"装备", "物品", "材料"};
    short[] edgeFrom;
    short[] edgeTo;
    byte[] edgeKinds;
    private int craftId;
    private int listScroll;
    private int listIndex;
    /**
     * Field initialisers run before the constructor, and craftId is declared above with no value,
     * so this always uses craftId 0.
     */
    private int[] recipeCounts = RecipeTable.getInstance().getSortedIds(craftId);
    private boolean bookListActive = true;
    private int activeScroll;
    private int[] barFrames;
    private String[] sectionNames = {"仙剑", "装备", "符箓"};
    private Image iconA;
    private Image iconB;
    private Image iconC;
    private Image minimapImage;
    private Image characterSheet;
    private Image cursorFrame;
    private Image nameFrame;
    private Image slotDivider;
    private Image gauge;
    private boolean craftDone;
    private int bookType;
    private int columnIndex;
    private String[] skillNames;
    private String footerLeft;
    private String levelInfo;
    private String footerRight;
    private char[] blockedMessage;
    private short[] itemIds2 = {502, 505, 506};
    private boolean atLimit;
    boolean pendingRefresh;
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
    private int refundStacks;
    private int cursorIndex;
    private InventoryItem selectedItem2;
    private short pendingItemId;
    private char[] sellMessageA;
    private char[] descriptionText;
    private int priceValue;
    private InventoryItem craftResult;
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
    char[] scriptBody;
    int scriptIndex;
    int scriptArg;
    int scriptCount;

    public CharacterScreen(Lifecycle host, MessageBox messageBox, InputState inputState) {
        short[] codes = {21, 30, 127, 30, 115, 125, 34, 35, 36, 38};
        scriptBody = null;
        // The shared singletons are captured once here. activeDialog keeps whatever
        // GameState2.menu holds at construction.
        textRenderer = BitmapFont.getInstance();
        textLoader = TextTable.getInstance();
        activeDialog = GameState2.menu;
        gameState = RoleManager.getInstance();
        imageLoader = ImageCache.getInstance();
        widgetHost = SpriteLoader.getInstance();
        this.host = host;
        this.inputState = inputState;
        this.messageBox = messageBox;
    }

    public final void resetState() {
        updateCursor();
        dirty = false;
        // state is zeroed just before the switch, so this call always takes case 0 and only builds
        // the status line.
        state = 0;
        cursorPos = 0;
        CharacterScreen screen = this;
        switch (state) {
            case 0:
                screen.showStatusLine();
                return;
            case 1:
                screen.dirty = true;
                return;
            case 2:
                screen.dirty = true;
                return;
            case 4:
                screen.dirty = true;
                return;
            case 5:
                screen.dirty = true;
                screen.updateCursor();
                return;
            case 6:
                screen.menuCursor = 0;
                screen.dirty = true;
                return;
            case 7:
                screen.craftId = 0;
                screen.listIndex = 0;
                screen.listScroll = 0;
                screen.dirty = true;
                break;
            default:
                break;
        }
    }

    private void drawIconPanel(Graphics graphics, int x, int y, int extra) {
        DrawUtil.drawAt(graphics, background, x, y, 0, 0, 32, background.getHeight());
        DrawUtil.drawTransformed(graphics, background, 0, 0, 32, background.getHeight(), 2, x + 64, y, 24);
    }

    private void drawFilledPanel(Graphics graphics, int x, int y, int w, int h, int color) {
        // A colour of zero or below skips the fill and draws only the frame.
        if (color > 0) {
            graphics.setColor(color);
            graphics.fillRect(x, y, w, h);
        }
        drawFramedBox(graphics, x, y, w, h);
    }

    private final void drawFramedBox(Graphics graphics, int x, int y, int w, int h) {
        int width = arrowLeft.getWidth();
        int height = arrowLeft.getHeight();
        graphics.setColor(4276288);
        graphics.drawRect(x, y, w, h);
        // The tab image is centred horizontally on the box's top edge.
        graphics.drawImage(tabImageOff, x + (w >> 1) - (tabImageOff.getWidth() >> 1), y, 0);
        DrawUtil.drawAt(graphics, arrowLeft, x - 5, y - 3, 0, 0, width, height);
        DrawUtil.drawTransformed(graphics, arrowLeft, 0, 0, width, height, 2, x + w + 6, y - 3, 24);
    }

    public final void drawDialog(Graphics graphics, boolean showFirst, boolean showSecond) {
        char[] text = null;
        if (showFirst) {
            // Without showFirst, only the right-hand label is drawn.
            text = firstPaneText;
        }
        Object o = null;
        drawTwoLabels(graphics, text, footerText2);
    }

    private static void drawButtonBackground(Graphics graphics, int x, int y, int kind) {
        // kind is a Graphics anchor: 36 is LEFT|BOTTOM, 40 is RIGHT|BOTTOM and 33 is
        // HCENTER|BOTTOM. The 41 by 18 box is shifted so that (x, y) becomes that point. For
        // example, (238, 318) with 40 fills x 197..238 and y 300..318.
        if (kind == 36) {
            y -= 18;
        }
        if (kind == 40) {
            x -= 41;
            y -= 18;
        }
        if (kind == 33) {
            y -= 18;
            x -= 20;
        }
        graphics.setColor(4791910);
        graphics.fillRect(x, y, 41, 18);
        graphics.setColor(4442293);
        graphics.drawRect(x, y, 41, 18);
        graphics.setColor(16763125);
    }

    private void drawTwoLabels(Graphics graphics, char[] first, char[] second) {
        if (first != null) {
            // The left label's box is anchored at its bottom-left corner and the right one's at
            // its bottom-right. Each text is drawn 15 pixels above the anchor's y.
            drawButtonBackground(graphics, 2, 318, 36);
            textRenderer.drawShadowedText(graphics, first, 9, 303, 5217929, 0);
        }
        if (second != null) {
            drawButtonBackground(graphics, 238, 318, 40);
            textRenderer.drawShadowedText(graphics, second, 205, 303, 5217929, 0);
        }
    }

    private final void drawThreeLabels(Graphics graphics, char[] first, char[] second, char[] third) {
        if (first != null) {
            drawButtonBackground(graphics, 2, 318, 36);
            textRenderer.drawShadowedText(graphics, first, 9, 303, 5217929, 0);
        }
        if (second != null) {
            drawButtonBackground(graphics, 238, 318, 40);
            textRenderer.drawShadowedText(graphics, second, 205, 303, 5217929, 0);
        }
        if (third != null) {
            drawButtonBackground(graphics, 120, 318, 33);
            textRenderer.drawShadowedText(graphics, third, 107, 303, 5217929, 0);
        }
    }

    private final void showStatusLine() {
        Player player;
        (player = GameState2.player).name.toCharArray();
        StringBuffer buffer = new StringBuffer();
        textLoader.appendText((short) 35, buffer);
        buffer.append(':');
        buffer.append(player.getRealm());
        buffer.toString().toCharArray();
    }

    private final void drawLabelAt(Graphics graphics, int y) {
        graphics.setColor(16445858);
        drawPlayerPanel(graphics, 120, y);
    }

    private final void drawPlayerPanel(Graphics graphics, int x, int y) {
        graphics.setColor(16445858);
        textRenderer.drawNumber(graphics, GameState2.player.getMoney(), x, y);
        // The money icon is drawn 25 pixels to the left of the number.
        graphics.drawImage(iconImageA, x - 25, y, 0);
    }

    public final void drawCenteredTip(Graphics graphics) {
        // Subtraction binds tighter than the shift, so this is (240 - layoutHeight) / 2. Here
        // layoutHeight serves as the tip's width and layoutWidth as its height. With layoutHeight
        // 100 the box starts at x 70, then at 62 after the 8-pixel shift below.
        int x = 240 - layoutHeight >> 1;
        int y = 320 - layoutWidth >> 1;
        drawTextBox(graphics, tipText, x - 8, y);
    }

    private final void drawTextBox(Graphics graphics, char[] text, int x, int y) {
        if (text == null) {
            return;
        }
        int contentWidth;
        // The box is 8 pixels wider and 6 taller than the text area. With layoutHeight 100 and
        // layoutWidth 40 it is 108 by 46.
        int boxWidth = (contentWidth = layoutHeight) + 8;
        int boxHeight = layoutWidth + 6;
        // A box that would run past the 240-pixel right edge is moved to the left of x instead,
        // with a 5-pixel gap.
        if (x + boxWidth > 240) {
            x -= boxWidth + 5;
        }
        graphics.setColor(7303767);
        graphics.fillRect(x, y, boxWidth, boxHeight);
        graphics.setColor(10418462);
        // The four border lines sit one pixel outside the filled rectangle, so the frame never
        // covers the fill.
        graphics.drawLine(x, y - 1, x + boxWidth - 1, y - 1);
        graphics.drawLine(x, y + boxHeight, x + boxWidth - 1, y + boxHeight);
        graphics.drawLine(x - 1, y, x - 1, y + boxHeight - 1);
        graphics.drawLine(x + boxWidth, y, x + boxWidth, y + boxHeight - 1);
        int lineY = y + 3;
        int lineIndex = 0;
        int length = text.length;
        int wordLen;
        // Space-separated words are drawn one per line; the selected line is highlighted.
        for (int start = 0; start < length; start += wordLen + 1) {
            wordLen = 0;
            // A run of spaces yields zero-length words, and each of them takes its own empty line.
            // start then steps past the word and one space.
            for (int j = start; j < text.length && text[j] != ' '; j++) {
                wordLen++;
            }
            // stepCount picks the highlighted line. handleKey keeps it within 0..learnCount-1.
            if (lineIndex == stepCount) {
                graphics.setColor(3026981);
                graphics.fillRect(x, lineY - 1, boxWidth, 13);
                graphics.setColor(16711422);
            } else {
                graphics.setColor(15129624);
            }
            int textWidth = textRenderer.measureTextRange(text, start, wordLen);
            // Each word is centred in the layoutHeight-wide text area, which starts 5 pixels in
            // from the box's left edge.
            textRenderer.drawTextLines(graphics, text, start, wordLen, x + 4 + 1 + (layoutHeight - textWidth >> 1), lineY);
            lineY += 16;
            lineIndex++;
        }
    }

    public final void handleKey(int key) {
        switch (key) {
            // -7 closes the menu and drops the tip text without running any action.
            case -7:
                inSubMenu = false;
                tipText = null;
                return;
            case -6:
            // -6, -5 and the '5' key (53) all run the highlighted action. Nothing happens when no
            // item is selected.
            case -5:
            case 53:
                {
                    CharacterScreen screen = this;
                    if (selectedItem != null) {
                        Player player;
                        InventoryItem[] equippedItems = (player = GameState2.player).equippedItems;
                        int slot = screen.selectedItem.getSlot();
                        short itemId = screen.selectedItem.getId();
                        // cellOffsets maps the highlighted line to an action. 0 opens the item
                        // list (state 8), 2 equips, 3 re-enters handleKey with the item's
                        // definition id, and 5 uses the item.
                        switch (screen.cellOffsets[screen.stepCount]) {
                            case 0:
                                if (screen.activeTab == 0) {
                                    screen.locked = true;
                                } else if (screen.activeTab == 1) {
                                    screen.locked = false;
                                }
                                // When the list is null or empty, a message is shown and the
                                // method returns without clearing inSubMenu, so the menu stays
                                // open.
                                if (screen.loadItemList(screen.locked) != null && screen.loadItemList(screen.locked).length != 0) {
                                    screen.state = 8;
                                    break;
                                }
                                screen.messageBox.showText("没有符箓，无法淬炼");
                                return;
                            case 2:
                                {
                                    InventoryItem previous;
                                    // slot is 1-based here. An item that already fills its slot is
                                    // left as is.
                                    if ((previous = equippedItems[slot - 1]) != screen.selectedItem) {
                                        // The required level is compared against the realm. A
                                        // failed check still falls through to closing the submenu.
                                        if (screen.selectedItem.def.level > GameState2.player.getRealm()) {
                                            StringBuffer buffer;
                                            (buffer = new StringBuffer()).append(screen.selectedItem.def.name)
                                                    .append("需要等级").append(screen.selectedItem.def.level)
                                                    .append("您当前等级").append(GameState2.player.getRealm());
                                            buffer.append("，等级不够无法装备。");
                                            screen.messageBox.show(buffer.toString().toCharArray());
                                            break;
                                        }
                                        // The previous item is unequipped before the new one is
                                        // stored, and stats are recalculated only after both
                                        // steps.
                                        if (previous != null) {
                                            previous.unequip();
                                        }
                                        screen.selectedItem.equip();
                                        equippedItems[slot - 1] = screen.selectedItem;
                                        player.recalcStats();
                                    }
                                    break;
                                }
                            case 3:
                                screen.handleKey(screen.selectedItem.def.id);
                                break;
                            case 5:
                                {
                                    player.useItemById(screen.selectedItem.getId());
                                    screen.selectedItem.use();
                                    if (InventoryItem.isConsumable(itemId)) {
                                        player.refreshQuickSlots();
                                    }
                                    int index = screen.activeTab;
                                    CharacterScreen screen2 = screen;
                                    screen.loadSlots(index);
                                    screen2.selectedItem = null;
                                    // Using an item can shrink the grid, so the index is clamped
                                    // to the last cell. On an empty grid it becomes -1, and
                                    // selectedItem stays null.
                                    if (screen2.itemIndex >= screen2.gridCells.length) {
                                        screen2.itemIndex = screen2.gridCells.length - 1;
                                    }
                                    if (screen2.itemIndex != -1) {
                                        screen2.selectedItem = screen2.gridCells[screen2.itemIndex];
                                        screen2.textRenderer.resetScroll();
                                    }
                                    GameState2.roleManager.refresh();
                                    AchievementTracker.getInstance().refresh();
                                    break;
                                }
                            default:
                                break;
                        }
                        // This is reached after every action except the empty-list return above.
                        screen.inSubMenu = false;
                    }
                    return;
                }
            case -2:
            case 56:
                // Moves the highlight down, stopping at the last of learnCount lines.
                if (stepCount < learnCount - 1) {
                    stepCount++;
                }
                return;
            case -1:
            case 50:
                // Moves the highlight up, stopping at line 0.
                if (stepCount > 0) {
                    stepCount--;
                }
                return;
            default:
                return;
        }
    }

    private void applyRefine() {
        // A forced refine needs qi of at least twice ingredientCount.
        if (GameState2.player.qi < ingredientCount << 1) {
            messageBox.showText("真元不足");
            return;
        }
        animating = true;
        animStep = 0;
        if (categoryId == 0) {
            panel.state = 1;
            panel.start();
        }
        InventoryItem selected = items[selectedIndex];
        int length = costItems.length;
        for (int i = 0; i < length; i++) {
            GameState2.player.addItem(costItems[i].def.id, costCounts[i], false);
        }
        GameState2.player.qi -= ingredientCount;
        selected.use();
        // Type 10 items are also consumed by id, unless the craft result has type 8.
        if (selected.def.type == 10 && craftResult.def.type != 8) {
            GameState2.player.useItemById(selected.getId());
        }
    }

    private void useRefineItem() {
        animating = true;
        animStep = 0;
        if (categoryId == 0) {
            panel.state = 1;
            panel.start();
        }
        InventoryItem selected;
        (selected = items[selectedIndex]).use();
        // Type 10 items are also consumed by id, unless the craft result has type 8.
        if (selected.def.type == 10 && craftResult.def.type != 8) {
            GameState2.player.useItemById(selected.getId());
        }
    }

    private void showRefineConfirm() {
        // Requests are ignored while a refine animation is still playing.
        if (animating) {
            return;
        }
        // Type 10 items skip the maximum-level check.
        if (items[selectedIndex].def.type != 10 && items[selectedIndex].level >= items[selectedIndex].getMaxLevel()) {
            messageBox.showText("已达到最高级".toString());
            return;
        }
        if (GameState2.player.qi < ingredientCount) {
            messageBox.showText("真元不足，无法炼化".toString());
            return;
        }
        // Item 200 is gated by the player's realm. costs is indexed by the current refine level,
        // so an item at level 5 needs realm 40 to reach level 6.
        if (items[selectedIndex].def.id == 200 && costs[items[selectedIndex].level] > GameState2.player.getRealm()) {
            StringBuffer buffer = new StringBuffer("炼化").append(items[selectedIndex].level + 1)
                    .append("等级的离天主角需要达到")
                    .append(costs[items[selectedIndex].level]).append("级");
            messageBox.showText(buffer.toString());
            return;
        }
        for (int i = 0; i < outputCount; i++) {
            // Only the first shortage found is reported, and the player is offered a forced refine
            // at double qi. A shortage of item 400 is waived while the player holds one item 424.
            if (outputIcons[i] < costCounts[i] && (costItems[i].def.id != 400 || !GameState2.player.hasItem((short) 424, 1))) {
                StringBuffer buffer;
                (buffer = new StringBuffer()).append("缺少足够的").append(costItems[i].def.name)
                        .append("，无法炼化。&")
                        .append("是否消耗{双倍真元}强行炼化？&需要消耗")
                        .append(ingredientCount << 1).append("点}真元。");
                // pad is set differently for this shortage prompt than for the plain confirm
                // below.
                messageBox.pad = 130;
                messageBox.showChoice(buffer.toString().toCharArray());
                return;
            }
        }
        messageBox.pad = 119;
        messageBox.showChoice("确认是否立刻进行炼化".toCharArray());
    }

    // Category 0: equippable items, 1: item types 0, 7 and 8, 2: item type 9.
    private static InventoryItem[] collectItemsByType(int category) {
        int count;
        // The array is sized for the whole inventory, then trimmed to the number of matches below.
        InventoryItem[] result = new InventoryItem[count = GameState2.player.getItemCount()];
        int resultCount = 0;
        // The inventory is walked from the last item to the first.
        for (int index = count - 1; index >= 0; index--) {
            InventoryItem item = (InventoryItem) GameState2.player.items.get(index);
            if (category == 0 && item.def.isEquippable()) {
                result[resultCount] = item;
                resultCount++;
            } else if (category == 1 && (item.def.type == 0 || item.def.type == 7 || item.def.type == 8)) {
                result[resultCount] = item;
                resultCount++;
            } else if (category == 2 && item.def.type == 9) {
                result[resultCount] = item;
                resultCount++;
            }
        }
        InventoryItem[] trimmed = new InventoryItem[resultCount];
        System.arraycopy(result, 0, trimmed, 0, resultCount);
        int length = trimmed.length;
        for (int i = 0; i < length; i++) {
            for (int j = i + 1; j < length; j++) {
                if (trimmed[i].def.type > trimmed[j].def.type || trimmed[i].def.id != 0) {
                    InventoryItem swap = trimmed[i];
                    trimmed[i] = trimmed[j];
                    trimmed[j] = swap;
                }
            }
        }
        return trimmed;
    }
}
