/*
 * Runs one in-game menu screen that covers skill study, item refining, selling and buying through
 * confirmation boxes, and a scrollable city minimap. beginStudySkill and beginRefineItem open the
 * menu and set state; update advances Game.effect each tick and scrolls the map in state 5;
 * onMessageConfirmed acts on whatever messageBox.mode the last confirmation left behind. Every
 * path reads and changes the shared Game.player, Game.screen and messageBox. loadTexts, loadImages
 * and loadSkillDescriptions fill the strings, images, minimap tables and skill texts that the
 * drawing and skill code later index, so they must run first.
 */
package com.fs.arpg;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AlchemyScreen {
    private byte[] refinePlayerLevels =
            new byte[] {1, 1, 1, 1, 1, 40, 40, 50, 50};
    private ItemTemplate host;
    private int listOffset;
    public String[] itemNames;
    /**
     * One school name per bookTypeIndex value 0 to 2, parallel to itemIds below;
     * showSchoolMastered reads both with the same index.
     */
    private String[] bookNames =
            new String[] {"天书", "青元", "玄天"};
    boolean active = false;
    boolean busy;
    /**
     * Screen mode: starts at 1, beginStudySkill sets 3, beginRefineItem sets 8, and update scrolls
     * the minimap only while it is 5.
     */
    int state = 1;
    private int page;
    char[] glyphs;
    private int scrollOffset;
    private int contentHeight;
    private boolean showingItemTip;
    private boolean sideListFocused;
    private int listSelection;
    private int sideListCursor;
    private int sideListScroll;
    private int mainListCursor;
    private boolean dirty2 = false;
    private Button[] sideQuests;
    private Button[] mainQuests;
    private boolean confirmOpen;
    private boolean animating;
    private Button selectedQuest;
    char[] altLabel;
    char[] titleText;
    char[] descChars;
    char[] attackLabel;
    char[] countText;
    char[] defenseLabel;
    char[] hpLabel;
    char[] mpLabel;
    char[] atkLabel;
    char[] cancelChars;
    char[] nullChars;
    char[] luckLabel;
    char[] buttonText;
    char[] cancelLabel;
    char[] hintText;
    char[] activeTag;
    char[] bonusChars;
    char[] emptyText;
    char[] doneTag;
    char[] headerTitle;
    char[] footerText;
    char[] labelConfirm;
    char[] backLabel;
    char[] cancelLabel2;
    char[] confirmLabel;
    char[] infoText;
    char[] labelPrev;
    char[] hintTextAlt;
    char[] loadingText;
    char[] noticeChars;
    Image bgImage;
    private ItemSlot selectedItem;
    private int maxTabs = 3;
    private int markedCity;
    Image bannerImage;
    private Image barImage;
    private Image closeIcon;
    private Image smallDigitsImage;
    private Image numberFontImage;
    private Image cursorImage4;
    private Image buttonImage;
    private Image lockImage;
    private Image imgIcon;
    Image iconImage;
    private Image imgMark;
    private Image imgTransparent;
    private Image divider;
    private Image gaugeImage;
    private Image chargeImage;
    private Image headerImage;
    private Image imgBorder;
    private Image activeTabImage;
    Image cursorImage2;
    private Image cursorHighlight;
    private AnimatedSprite chargeAnimation;
    TextTable stringTable;
    TextRenderer textRenderer;
    MessageBox messageBox;
    private SmsShop dialogHost;
    private KeyState keyState;
    ImageLoader imageLoader;
    private PanelLayout panelLayout;
    char[] textTab1;
    char[] footerChars;
    char[] hintBarChars;
    char[] buttonChars;
    char[] caption1Chars;
    char[] caption2Chars;
    private int[] actionIds;
    private Image levelCellsImage;
    private Image headerImage2;
    private Image iconSheet;
    private Image bottomImage;
    private AnimatedSprite energyBar;
    private AnimatedSprite infoPanel;
    /**
     * The list shown on the current subTab, rebuilt by buildList in beginStudySkill; null until
     * that has run.
     */
    private ItemSlot[] items = null;
    private boolean cursorVisible = true;
    private int subTab = 0;
    /**
     * currentIndex points into items, and subIndex is the first index of the 7-entry page that
     * contains it.
     */
    private int currentIndex = 0;
    private int subIndex = 0;
    /**
     * cityIds, cityNames, cityX and cityY are parallel arrays with one entry per city, all sized
     * from the count read in loadTexts.
     */
    short[] cityIds;
    char[][] cityNames;
    short[] cityX;
    short[] cityY;
    int mapNodeWidth;
    int mapNodeHeight;
    private int scrollX;
    private int scrollY;
    /**
     * mapWidth and mapHeight start at 0 and are only raised while parsing, so they end as the
     * largest city x and y plus a margin of 20.
     */
    int mapWidth;
    int mapHeight;
    /**
     * linkStarts, linkEnds and linkShapes are parallel, one entry per link record in the minimap
     * stream.
     */
    short[] linkStarts;
    short[] linkEnds;
    byte[] linkShapes;
    private int bookCursor;
    private int animStage;
    private Image frameImage1;
    private Image frameImage2;
    private Image frameImage3;
    private Image frameImage4;
    private Image barGaugeImage;
    private Image cursorImage;
    private Image cellImage;
    private Image dividerImage;
    private Image skillIconSheet;
    /**
     * Selects a school of 9 skills; a skill's global index is bookTypeIndex * 9 plus its index
     * within the school.
     */
    private int bookTypeIndex;
    private String[] detailLines;
    private String skillName;
    private String descString;
    private String hintString;
    private char[] inputText;
    /**
     * Reward item per school, indexed by bookTypeIndex and handed out by showSchoolMastered.
     */
    private short[] itemIds =
            new short[] {502, 505, 506};
    /**
     * Units to sell when the slot being sold is a stack; a single item ignores it.
     */
    private int quantity;
    /**
     * firstRow and cursorIndex are the row and the column (0 to 5) of the sale grid selection that
     * case 5 of onMessageConfirmed steps back.
     */
    private int firstRow;
    private int cursorIndex;
    private ItemSlot itemToSell;
    private short pendingItemId;
    private char[] descriptionLine;
    private char[] detailLine;
    private int highlightH;

    /**
     * Chooses subTab from the item: skill id 200 gives 0, category 8 gives 2, category 10 with an
     * id from 507 to 527 gives 2, and anything else stays 1. For example, id 510 in category 10
     * picks tab 2. It then rebuilds items, moves the selection onto the matching entry, hides the
     * cursor, opens the menu and enters state 3.
     */
    final void beginStudySkill(short skillId) {
        int type = 1;
        // Looked up before the branches, but its def is only read when skillId is not 200.
        ItemSlot item = Game.player.getItem(skillId);
        if (skillId == 200) {
            type = 0;
        } else if (item.def.category == 8) {
            type = 2;
        } else if (item.def.category == 10
                && skillId >= 507
                && skillId < 528) {
            type = 2;
        }
        subTab = type;
        items = buildList(subTab);
        // If no entry matches, currentIndex keeps its earlier value, which must still be inside
        // the new list or the selectItem call fails.
        for (int i = 0; i < items.length; i++) {
            if (skillId == items[i].def.id) {
                currentIndex = i;
                // Rounds down to a multiple of 7; index 9 gives page start 7, index 6 gives 0.
                subIndex = currentIndex / 7 * 7;
                break;
            }
        }
        selectItem(items[currentIndex]);
        cursorVisible = false;
        Game.screen.menuOpen = true;
        active = true;
        state = 3;
    }

    /**
     * Refuses with a message when loadCraftItems returns null or an empty list; otherwise clears
     * dirty2, remembers the player's slot for itemId, opens the menu and enters state 8.
     */
    final void beginRefineItem(short itemId) {
        if (loadCraftItems(false) == null
                || loadCraftItems(false).length == 0) {
            messageBox.show("没有淬炼物品，无法淬炼");
            return;
        }
        dirty2 = false;
        selectedItem = Game.player.getItem(itemId);
        Game.screen.menuOpen = true;
        active = true;
        state = 8;
    }

    /**
     * Copies the first count names and resets list scrolling and animation; count larger than
     * names.length makes arraycopy throw.
     */
    public final void setItemNames(int count, String[] names) {
        listOffset = 0;
        animStage = 0;
        itemNames = new String[count];
        System.arraycopy(names, 0, itemNames, 0, count);
    }

    /**
     * Fills 27 entries from text ids 196 to 222, three schools of nine, which is the range
     * loadSkillInfo indexes.
     */
    public final void loadSkillDescriptions() {
        detailLines = new String[27];
        short textId = 196;
        for (int i = 0; i < 27; i++) {
            detailLines[i] =
                    new String(TextTable.getInstance().get(textId));
            textId++;
        }
    }

    /**
     * Reads entry bookTypeIndex * 9 + index, split on '|', taking the name from field 0 and the
     * description from field 1, so every entry needs at least two fields. For bookTypeIndex 1 and
     * index 4 it reads entry 13, labels it level 2 (4 % 3 + 1), and builds the cost text from text
     * 230 and skillCosts[13].
     */
    private void loadSkillInfo(int index) {
        String[] parts =
                DrawUtil.split(
                        detailLines[bookTypeIndex * 3 * 3 + index], '|');
        skillName = parts[0];
        inputText = parts[1].toCharArray();
        hintString = "等级" + (index % 3 + 1);
        descString =
                new StringBuffer()
                        .append(stringTable.get((short) 230))
                        .append(":")
                        .append(Game.player.skillCosts[bookTypeIndex * 3 * 3
                                + index])
                        .toString();
    }

    /**
     * Returns at the first unlearned skill of the current school; for bookTypeIndex 2 it checks
     * skills 18 to 26. Only when all nine are learned does it add the school's reward item and
     * show title followed by the mastery and crafting notes.
     */
    private void showSchoolMastered(char[] title) {
        int firstSkill = bookTypeIndex * 3 * 3;
        for (int i = firstSkill, size = i + 3 * 3; i < size; i++) {
            if (!Game.player.learnedSkills[i]) {
                return;
            }
        }
        ItemDef reward =
                Game.getItemDef(itemIds[bookTypeIndex]);
        Game.player.addItem(reward.id, true);
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(title)
                .append("&习得所有")
                .append(bookNames[bookTypeIndex])
                .append("技能,获得{")
                .append(reward.name)
                .append("}");
        sbuf.append("&")
                .append("剑谱、图纸可以炼化出相应的装备，威力无穷。进入{炼化}界面中，选择{装备}选项，可以找到获得的剑谱、图纸进行炼化。");
        messageBox.show(sbuf.toString());
    }

    /**
     * Dispatches on the mode the message box had when confirmed; modes with no case here,
     * including 11 set below, do nothing.
     */
    public final void onMessageConfirmed() {
        // An alias of this; both spellings reach the same fields.
        AlchemyScreen self = this;
        switch (messageBox.mode) {
            case 4:
                GameScene.returnToMenu();
                break;
            // Sells itemToSell at a quarter of its price per unit, shifting before multiplying, so
            // price 100 with quantity 3 on a stack pays 25 * 3 = 75 gold, and price 10 pays 2 per
            // unit.
            case 5: {
                if (self.itemToSell == null) {
                    break;
                }
                // Cleared so the detail text is rebuilt for whatever item is selected after the
                // sale.
                self.detailLine = null;
                self.descriptionLine = null;
                PlayerData playerData = Game.player;
                // A stacked slot sells quantity units at once; a single item always sells exactly
                // one.
                int count =
                        self.itemToSell.count > 1 ? self.quantity : 1;
                int price =
                        (self.itemToSell.def.getPrice() >> 2) * count;
                playerData.addGold(price);
                StringBuffer sbuf = new StringBuffer();
                sbuf.append("物品卖出成功, 获得");
                sbuf.append(price);
                sbuf.append("金");
                self.messageBox.show(sbuf.toString().toCharArray());
                // Count and price are taken before removal because removeItem can change or empty
                // the slot they come from.
                playerData.removeItem(
                        self.itemToSell.getKey(), count);
                // Sorting, a screen refresh and an event check follow removal so the grid and any
                // gold-based events see the new bag.
                playerData.sortBag();
                Game.screen.refresh();
                EventManager.getInstance().checkEvents();
                // Step the selection back when the sold item was the last one in view
                if (self.refreshSelection() == false) {
                    // cursorIndex is a column from 0 to 5. Stepping left from column 0 wraps to
                    // column 5 of the previous row, and nothing moves when the selection is
                    // already at row 0, column 0.
                    if (self.firstRow != 0 || self.cursorIndex != 0) {
                        self.cursorIndex--;
                        if (self.cursorIndex < 0) {
                            self.cursorIndex = 5;
                            self.firstRow--;
                            // Refreshes again for the row reached by wrapping; a plain step left
                            // within the row needs no second call here.
                            self.refreshSelection();
                        }
                    }
                }
                break;
            }
            // Clears any popup and, when a shop host is set, reopens its menu 1; both are
            // null-checked because either may be absent.
            case 8:
                if (Game.screen.popup != null) {
                    Game.screen.popup.setup(0, 0, null);
                }
                if (self.dialogHost != null) {
                    self.dialogHost.openMenu(1);
                }
                break;
            // Finishes learning a skill: resets skillProgress and skillStage before applySkills,
            // shows text 229 with the skill name, and bumps the overall record plus one per-school
            // record when bookTypeIndex is 0, 1 or 2.
            case 9: {
                Game.player.skillProgress = 0;
                Game.player.skillStage = 0;
                Game.player.applySkills();
                StringBuffer message = new StringBuffer();
                message.append(stringTable
                        .get((short) 229))
                        .append("{")
                        .append(skillName)
                        .append("}");
                messageBox.show(message.toString().toCharArray());

                Game.addRecord("所有技能", 1);
                if (bookTypeIndex == 0) {
                    Game.addRecord("天书技能", 1);
                }
                if (bookTypeIndex == 1) {
                    Game.addRecord("青元技能", 1);
                }
                if (bookTypeIndex == 2) {
                    Game.addRecord("玄天技能", 1);
                }

                // Passes the learn message as the title, so when the school is now complete its
                // mastery message begins with the same text.
                showSchoolMastered(message.toString().toCharArray());
                break;
            }
            // Costs 10 essence; with 9 or less nothing is deducted and a shortfall message
            // appears.
            case 15: {
                if (Game.player.essence >= 10) {
                    Game.player.essence -= 10;
                    Game.setRecord("激活玄天", 1);
                    messageBox.show("玄天法诀已经激活！");
                    break;
                }
                StringBuffer buf = new StringBuffer("真元不足，无法激活");
                messageBox.show(buf.toString());
                // In mode 2 without storyUnlocked only the message is shown; otherwise the box
                // switches to mode 11 and asks a purchase question.
                if (Game.mode == 2
                        && !SmsShop.storyUnlocked) {
                    messageBox.show(buf.toString());
                } else {
                    messageBox.mode = 11;
                    buf.append("，是否购买真元？");
                    messageBox.ask(buf.toString().toCharArray());
                }
                break;
            }
            case 111:
                refineItem();
                break;
            // Buys pendingItemId through the shared ItemSlot. A gold check guards every id, but
            // gold is only spent for ids 4 to 7 and 400, so any other id costs nothing.
            case 113: {
                ItemDef itemDef =
                        Game.getItemDef(pendingItemId);
                ItemSlot slot = ItemSlot.shared;
                slot.def = itemDef;
                int price = itemDef.getPrice();
                PlayerData playerData = Game.player;
                if (!playerData.hasGold(price)) {
                    showNotEnoughGold();
                } else {
                    switch (itemDef.id) {
                        case 4:
                            playerData.spendGold(price);
                            slot.use();
                            ItemSlot.hpBoosts++;
                            // updateStats runs before hp is set so maxHp already includes the new
                            // boost; case 5 does the same for mp.
                            playerData.updateStats();
                            playerData.hp = playerData.maxHp;
                            self.messageBox
                                    .show(
                                            "龙涎草购买并已使用, 生命上限增加"
                                                    .toCharArray());
                            break;
                        case 5:
                            playerData.spendGold(price);
                            slot.use();
                            ItemSlot.mpBoosts++;
                            playerData.updateStats();
                            playerData.mp = playerData.maxMp;
                            self.messageBox
                                    .show(
                                            "玉蟾液购买并已使用, 真气上限增加"
                                                    .toCharArray());
                            break;
                        case 6:
                            playerData.spendGold(price);
                            slot.use();
                            // Ids 6 and 7 only bump the static counters and do not call
                            // updateStats here.
                            ItemSlot.attackBoosts++;
                            self.messageBox
                                    .show(
                                            "罗汉果购买并已使用,攻击力增加10点"
                                                    .toCharArray());
                            break;
                        case 7:
                            playerData.spendGold(price);
                            slot.use();
                            ItemSlot.defenseBoosts++;
                            self.messageBox
                                    .show(
                                            "强身丸购买并已使用, 防御增加5点"
                                                    .toCharArray());
                            break;
                        case 400:
                            playerData.spendGold(price);
                            Game.player.addItem(itemDef.id, true);
                            self.messageBox.show(new StringBuffer("获得一个").append(itemDef.name).toString());
                            break;
                        default:
                            break;
                    }
                }

                // Runs after every case 113 confirmation, whether or not gold was spent.
                refreshSelection();
                break;
            }
            case 119:
                startRefine();
                break;
            case 130:
                startDoubleRefine();
                break;
            default:
                break;
        }
    }

    /**
     * Steps Game.effect once per call and drops it when finished; in state 5 it also scrolls the
     * map by 10 pixels per call for each held direction, accepting two key codes per direction.
     */
    public final void update() {
        int excess;
        if (Game.effect != null) {
            Game.effect.update();
            if (Game.effect.isFinished()) {
                Game.effect = null;
            }
        }
        switch (state) {
            case 5:
                // Scroll the minimap
                if (keyState.isPressed(10)
                        || keyState.isPressed(4)) {
                    // Left and up clamp at 0.
                    scrollX -= 10;
                    if (scrollX < 0) {
                        scrollX = 0;
                    }
                }
                if (keyState.isPressed(12)
                        || keyState.isPressed(6)) {
                    // Right scrolling only happens when the map is wider than 320; the limit is
                    // the excess plus 20, so mapWidth 500 allows scrollX up to 200.
                    if (mapWidth > 320) {
                        scrollX += 10;
                        excess = mapWidth - 320;
                        if (scrollX > excess + 20) {
                            scrollX = excess + 20;
                        }
                    }
                }
                if (keyState.isPressed(11)
                        || keyState.isPressed(2)) {
                    scrollY -= 10;
                    if (scrollY < 0) {
                        scrollY = 0;
                    }
                }
                if (keyState.isPressed(13)
                        || keyState.isPressed(8)) {
                    if (mapHeight > 240) {
                        scrollY += 10;
                        excess = mapHeight - 240;
                        // Down is limited to the excess plus 80; mapHeight 400 gives a limit of
                        // 240.
                        if (scrollY > excess + 80) {
                            scrollY = excess + 80;
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the school's skill badge at a fixed spot and skips drawing while Game.overlay is set.
     * It needs loadImages to have run, and getSkillProgressMax must not return 0 when progress is
     * nonzero.
     */
    public final void drawSkillBadge(Graphics g) {
        if (Game.overlay != null) {
            return;
        }
        int x = 289;
        int y = 168;
        int school = Game.player.school;
        g.drawImage(frameImage4, x + 4, y, 0);
        g.drawImage(cellImage, x + 2, y + 17, 0);
        // skillIconSheet is a 3x3 sheet; the badge uses column 0 and the row given by the school.
        int cellWidth = skillIconSheet.getWidth() / 3;
        int lineHeight =
                skillIconSheet.getHeight() / 3;
        DrawUtil.drawRegion(
                g, skillIconSheet, x + 5, y + 18, 0, school * lineHeight, cellWidth, lineHeight);
        g.setColor(0);
        // A black box behind a 4x5 digit region taken from x 4 of smallDigitsImage.
        g.fillRect(x + 19, y + 31, 6, 7);
        g.setColor(16776960);
        DrawUtil.drawRegion(
                g, smallDigitsImage, x + 20, y + 32, 4, 0, 4, 5);
        // Without the global unlock the first school is always drawn locked
        if (ScreenCallback.unlockAll || school != 0) {
            // The badge counts as locked until the school's first skill, index school * 9, is
            // learned.
            if (!Game.player.learnedSkills[school * 9]) {
                g.drawImage(
                        lockImage, x + 5, y + 18, 0);
            }
            if (Game.player.skillProgress != 0) {
                // The overlay covers the lower fillHeight rows of the cell. With lineHeight 16,
                // progress 3 and a maximum of 4, fillHeight is 12 and rows 4 to 15 are covered.
                int fillHeight =
                        lineHeight
                                * Game.player.skillProgress
                                / Game.player.getSkillProgressMax();
                DrawUtil.drawRegion(
                        g,
                        imgTransparent,
                        x + 5,
                        y + 18 + (lineHeight - fillHeight),
                        0,
                        lineHeight - fillHeight,
                        cellWidth,
                        fillHeight);
            }
        } else {
            g.drawImage(lockImage, x + 5, y + 18, 0);
        }
    }

    /**
     * Caches menu strings from fixed text ids, loads two images, then parses the /minimap stream
     * into the city and link tables.
     */
    public final void loadTexts() {
        backLabel = stringTable.get((short) 28);
        stringTable.get((short) 195);
        textTab1 = stringTable.get((short) 61);
        footerChars = stringTable.get((short) 62);
        hintBarChars = stringTable.get((short) 63);
        buttonChars = stringTable.get((short) 64);
        caption1Chars = stringTable.get((short) 65);
        caption2Chars = stringTable.get((short) 225);
        stringTable.get((short) 226);
        loadingText = stringTable.get((short) 68);
        glyphs = Game.blankText;
        nullChars = stringTable.get((short) 136);
        cancelChars = stringTable.get((short) 137);
        atkLabel = stringTable.get((short) 138);
        luckLabel = stringTable.get((short) 139);
        hintTextAlt = stringTable.get((short) 142);
        labelConfirm = stringTable.get((short) 27);
        cancelLabel2 = stringTable.get((short) 231);
        confirmLabel = stringTable.get((short) 106);
        hpLabel = stringTable.get((short) 133);
        mpLabel = stringTable.get((short) 134);
        infoText = stringTable.get((short) 52);
        labelPrev = stringTable.get((short) 50);
        altLabel = stringTable.get((short) 56);
        stringTable.get((short) 96);
        titleText = stringTable.get((short) 57);
        stringTable.get((short) 52);
        descChars = stringTable.get((short) 157);
        attackLabel = stringTable.get((short) 83);
        countText = stringTable.get((short) 232);
        defenseLabel = stringTable.get((short) 135);
        hintText = stringTable.get((short) 21);
        activeTag = stringTable.get((short) 22);
        bonusChars = stringTable.get((short) 98);
        doneTag = stringTable.get((short) 192);
        emptyText = stringTable.get((short) 97);
        noticeChars = stringTable.get((short) 146);
        headerTitle = stringTable.get((short) 223);
        footerText = stringTable.get((short) 224);
        cursorImage2 = imageLoader.load((short) 43);
        bannerImage = imageLoader.load((short) 44);
        buttonText = stringTable.get((short) 74);
        cancelLabel = stringTable.get((short) 158);
        try {
            // The stream holds two bytes, a city count, then per city an id, x and y as shorts and
            // a UTF name, then a link count with two shorts and a byte per link. The read order
            // must match the file exactly.
            DataInputStream dataInputStream = DrawUtil.openStream("/minimap");
            // Both sizes are read as signed bytes.
            mapNodeWidth = dataInputStream.readByte();
            mapNodeHeight = dataInputStream.readByte();
            short count = dataInputStream.readShort();
            this.cityIds = new short[count];
            cityX = new short[count];
            cityY = new short[count];
            this.cityNames = new char[count][];
            for (int i = 0; i < count; i++) {
                this.cityIds[i] = dataInputStream.readShort();
                short cx = dataInputStream.readShort();
                short cy = dataInputStream.readShort();
                char[] name =
                        dataInputStream.readUTF().toCharArray();
                this.cityNames[i] = name;
                cityX[i] = cx;
                cityY[i] = cy;
                if (mapWidth < cx) {
                    mapWidth = cx;
                }
                if (mapHeight < cy) {
                    mapHeight = cy;
                }
            }
            // Margin of 20 added once, after the largest coordinates are known.
            mapWidth += 20;
            mapHeight += 20;
            short linkCount = dataInputStream.readShort();
            linkStarts = new short[linkCount];
            linkEnds = new short[linkCount];
            linkShapes = new byte[linkCount];
            for (int i = 0; i < linkCount; i++) {
                linkStarts[i] = dataInputStream.readShort();
                linkEnds[i] = dataInputStream.readShort();
                linkShapes[i] = dataInputStream.readByte();
            }
            try {
                dataInputStream.close();
            } catch (Exception ex) {
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the screen's images, builds two solid overlay images and sets up three sprites;
     * drawSkillBadge depends on several of these.
     */
    public final void loadImages() {
        headerImage = imageLoader.load((short) 16);
        cursorHighlight = imageLoader.load((short) 65);
        // Six action slots, each starting at 0.
        actionIds = new int[6];
        smallDigitsImage = imageLoader.load((short) 60);
        numberFontImage = imageLoader.load((short) 60);
        buttonImage = imageLoader.load((short) 73);
        frameImage1 = imageLoader.load((short) 20);
        frameImage2 = imageLoader.load((short) 238);
        frameImage3 = imageLoader.load((short) 239);
        barGaugeImage = imageLoader.load((short) 28);
        cursorImage = imageLoader.load((short) 49);
        cellImage = imageLoader.load((short) 24);
        // Sized to cellImage so lockImage covers exactly one badge cell; every pixel gets the same
        // value, and alpha is processed.
        int[] rgb =
                new int[cellImage.getWidth()
                        * cellImage.getHeight()];
        for (int i = 0, len = rgb.length; i < len; i++) {
            rgb[i] = 1677721600;
        }
        lockImage =
                Image.createRGBImage(
                        rgb, cellImage.getWidth(), cellImage.getHeight(), true);
        dividerImage = imageLoader.load((short) 23);
        skillIconSheet = imageLoader.load((short) 214);
        frameImage4 = imageLoader.load((short) 262);
        gaugeImage = imageLoader.load((short) 64);
        divider = imageLoader.load((short) 32);
        imageLoader.load((short) 47);
        imageLoader.load((short) 40);
        imageLoader.load((short) 62);
        imgIcon = imageLoader.load((short) 30);
        rgb = new int[18 * 18];
        for (int i = 0, length = rgb.length; i < length; i++) {
            rgb[i] = 1677721600;
        }
        // The progress fill is cut from this 18x18 image, so a skillIconSheet cell must not exceed 18
        // pixels in either direction, or drawRegion will reject the region.
        imgTransparent =
                Image.createRGBImage(rgb, 18, 18, true);
        imgMark = imageLoader.load((short) 50);
        barImage = ImageLoader.getInstance().load((short) 38);
        closeIcon = ImageLoader.getInstance().load((short) 37);
        bgImage = imageLoader.load((short) 30);
        imgBorder = imageLoader.load((short) 31);
        activeTabImage = imageLoader.load((short) 266);
        iconImage = imageLoader.load((short) 67);
        cursorImage4 = imageLoader.load((short) 68);
        chargeImage = imageLoader.load((short) 39);
        levelCellsImage = imageLoader.load((short) 51);
        headerImage2 = imageLoader.load((short) 69);
        iconSheet = imageLoader.load((short) 53);
        bottomImage = imageLoader.load((short) 72);
        // Each sprite gets its layout from panelLayout.apply before its frame and position are set
        // and init runs; chargeAnimation keeps whatever position apply gave it.
        energyBar = new AnimatedSprite();
        panelLayout.apply((short) 12, energyBar);
        this.energyBar.frame = 0;
        this.energyBar.x = 160;
        this.energyBar.y = 200;
        this.energyBar.init();
        infoPanel = new AnimatedSprite();
        panelLayout.apply((short) 128, infoPanel);
        this.infoPanel.frame = 0;
        this.infoPanel.x = 160;
        this.infoPanel.y = 176;
        this.infoPanel.init();
        chargeAnimation = new AnimatedSprite();
        panelLayout.apply((short) 145, chargeAnimation);
        this.chargeAnimation.frame = 0;
        this.chargeAnimation.init();
    }

}
