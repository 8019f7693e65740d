package com.fs.arpg;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * state selects the pane: selectSkill sets 3, updateScroll pans the map in 5, and beginRefine sets
 * 8. dirty and hud.needsRedraw are set together to request a repaint.
 */
public final class CharacterScreen
{
    private byte[] costs = {1, 1, 1, 1, 1, 40, 40, 50, 50};
    private Lifecycle host;
    private int menuState;
    public String[] labels;
    private String[] bookNames = {"天书", "青元", "玄天"};
    boolean dirty = false;
    int state = 1;
    private int frame;
    char[] titleText;
    private int rowOffset;
    private int rowCursor;
    private boolean active;
    private boolean active2;
    private int tick;
    private int bottomScroll;
    private boolean locked = false;
    private MenuEntry[] bagItems;
    private MenuEntry[] equipItems;
    private boolean active3;
    private boolean confirmPending;
    private MenuEntry currentEntry;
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
    Image background;
    private InventoryItem refineItem;
    private int pageCount = 3;
    private int pageIndex;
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
    private Image iconA2;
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
    MessageBox messageBox;
    private Menu activeDialog;
    private StatusPanel statusPanel;
    private InputState inputState;
    ImageCache imageLoader;
    private SpriteLoader widgetHost;
    private int[] tabOrder = {0, 1, 2, 3, 4, 5, 6};
    char[] statLabel;
    char[] levelLabel;
    char[] expLabel;
    char[] lifeLabel;
    char[] spiritLabel;
    char[] attackLabel;
    char[] defenseLabel;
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
    short[] edgeFrom;
    short[] edgeTo;
    byte[] edgeKinds;
    private int activeScroll;
    private Image iconA;
    private Image iconB;
    private Image iconC;
    private Image minimapImage;
    private Image characterSheet;
    private Image cursorFrame;
    private Image nameFrame;
    private Image slotDivider;
    private Image gauge;
    private int bookType;
    private String[] skillNames;
    private String footerLeft;
    private String levelInfo;
    private String footerRight;
    private char[] blockedMessage;
    private short[] itemIds2 = {502, 505, 506};
    private int quantity;
    private int refundStacks;
    private int cursorIndex;
    private InventoryItem selectedItem;
    private short pendingItemId;
    private char[] sellMessageA;
    private char[] descriptionText;

    /**
     * This selects itemId inside its slot list. Category 0 is used for id 200, and category 2 for
     * items whose def category is 8 or for category-10 ids 507 to 527. Every other item gets
     * category 1. For any id other than 200, findItem must return an entry, because its def is
     * read.
     */
    final void selectSkill(short itemId) {
        int category = 1;
        InventoryItem entry = GameState2.hero.findItem(itemId);
        if (itemId == 200) {
            category = 0;
        }
        else if (entry.def.category == 8) {
            category = 2;
        }
        else if (entry.def.category == 10 && itemId >= 507 && itemId < 528) {
            category = 2;
        }
        this.categoryId = category;
        this.items = this.buildSlotList(category);

        for (int i = 0; i < this.items.length; ++i)
        {
            if (itemId == this.items[i].def.id)
            {
                this.selectedIndex = i;
                // Lists show seven rows per page, so bagOffset is the start of the page holding
                // the selection, e.g. index 9 gives offset 7. If no entry matches, selectedIndex
                // keeps its previous value.
                this.bagOffset = (this.selectedIndex / 7) * 7;
                break;
            }
        }

        this.applyItemInfo(this.items[this.selectedIndex]);
        this.browsing = false;
        GameState2.hud.needsRedraw = true;
        this.dirty = true;
        this.state = 3;
    }

    /**
     * Refining state 8 is entered only when loadItemList(false) yields a non-empty list. Otherwise
     * only a message is shown and state is unchanged.
     */
    final void beginRefine(short itemId)
    {
        if (this.loadItemList(false) != null && this.loadItemList(false).length != 0)
        {
            this.locked = false;
            this.refineItem = GameState2.hero.findItem(itemId);
            GameState2.hud.needsRedraw = true;
            this.dirty = true;
            this.state = 8;
        }
        else
        {
            this.messageBox.showText("没有淬炼物品，无法淬炼");
        }
    }

    /**
     * Only the first count strings are copied, and count must not exceed lines.length or arraycopy
     * throws. Menu and scroll state restart at zero.
     */
    public final void setLines(int count, String[] lines) {
        this.menuState = 0;
        this.activeScroll = 0;
        this.labels = new String[count];
        System.arraycopy(lines, 0, this.labels, 0, count);
    }

    /**
     * The 27 names are 3 books × 9 skills, read from consecutive text ids 196 to 222.
     */
    public final void loadSkillNames() {
        this.skillNames = new String[27];
        short textId = 196;

        for (int i = 0; i < 27; i++) {
            this.skillNames[i] = new String(TextTable.getInstance().getText(textId));
            textId++;
        }
    }

    /**
     * Each text entry is split on '|' as name and message, so it needs at least two parts. The
     * flat index is bookType × 9 + index, and index % 3 + 1 gives the level shown, e.g. index 4
     * shows level 2.
     */
    private void loadSkillInfo(int index) {
        char separator = '|';

        String[] parts = DrawUtil.split(this.skillNames[this.bookType * 3 * 3 + index], separator);
        this.footerLeft = parts[0];
        this.blockedMessage = parts[1].toCharArray();
        this.footerRight = new StringBuffer().append("等级").append(index % 3 + 1).toString();
        this.levelInfo = new StringBuffer().append(this.textLoader.getText((short)230)).append(":").append(GameState2.hero.skillLevels[this.bookType * 3 * 3 + index]).toString();
    }

    // Grants the book's reward once all nine skills of the current book are learned.
    private void announceSchoolMastered(char[] prefix) {
        // bookType must be 0 to 2, because bookNames and itemIds2 hold three entries each. Book 1,
        // for example, covers skills 9 to 17.
        int index = this.bookType * 3 * 3;
        int end = index + 9;
        for (; index < end; index++) {
            if (!GameState2.hero.skillLearned[index]) {
                return;
            }
        }
        ItemDef reward = GameState2.getItemDef(this.itemIds2[this.bookType]);
        GameState2.hero.addItem(reward.id, true);
        StringBuffer buffer = new StringBuffer();
        buffer.append(prefix).append("&\u4e60\u5f97\u6240\u6709").append(this.bookNames[this.bookType])
                .append("\u6280\u80fd,\u83b7\u5f97{").append(reward.name).append("}");
        buffer.append("&")
                .append("\u5251\u8c31\u3001\u56fe\u7eb8\u53ef\u4ee5\u70bc\u5316\u51fa\u76f8\u5e94\u7684\u88c5\u5907\uff0c\u5a01\u529b\u65e0\u7a77\u3002\u8fdb\u5165{\u70bc\u5316}\u754c\u9762\u4e2d\uff0c\u9009\u62e9{\u88c5\u5907}\u9009\u9879\uff0c\u53ef\u4ee5\u627e\u5230\u83b7\u5f97\u7684\u5251\u8c31\u3001\u56fe\u7eb8\u8fdb\u884c\u70bc\u5316\u3002");
        this.messageBox.showText(buffer.toString());
    }

    /**
     * pad holds the tag of the dialog that was last shown, so each case handles the follow-up to
     * one dialog.
     */
    public final void handleDialogResult() {
        StringBuffer buffer;
        switch(this.messageBox.pad) {
        case 3:
              GameState2.mainMenu.open(2, 10);
              return;
        case 4:
            Navigator.returnToTitle();
            return;
        case 5:
               if (this.selectedItem != null)
               {
                   this.descriptionText = null;
                   this.sellMessageA = null;
                   BagEntry hero = GameState2.hero;
                   // A single item sells as one unit, while a stack sells quantity units.
                   int count = 1;
                   if (this.selectedItem.count > 1)
                   {
                     count = this.quantity;
                   }

                   // Items sell for a quarter of their price.
                   int gold = (this.selectedItem.def.getPrice() >> 2) * count;
                   // The price is shifted before multiplying, so each unit rounds down on its own.
                   // Price 7 sells three units for 1 × 3 = 3 gold, and price 100 sells three for
                   // 25 × 3 = 75.
                   hero.addMoney(gold);
                   (buffer = new StringBuffer()).append("物品卖出成功, 获得");
                   buffer.append(gold);
                   buffer.append("金");
                   this.messageBox.show(buffer.toString().toCharArray());
                   // Removal comes only after the price and count have been read from
                   // selectedItem.
                   hero.removeItem(this.selectedItem.getItemId(), count);
                   hero.refreshQuickSlots();
                   GameState2.hud.updateCombat();
                   AchievementTracker.getInstance().update();

                   // If refreshSelection reports false and the cursor is not on slot 0 of page 0,
                   // the cursor steps back one slot. Stepping back from slot 0 lands on slot 5 of
                   // the previous page, so a page holds six slots.
                   if (!this.refreshSelection() && (this.refundStacks != 0 || this.cursorIndex != 0))
                   {
                       --this.cursorIndex;
                       if (this.cursorIndex < 0)
                       {
                         this.cursorIndex = 5;
                         --this.refundStacks;
                         this.refreshSelection();
                       }
                   }
                   return;
               }
               return;
        case 8:
              if (GameState2.hud.dialog != null)
              {
                  GameState2.hud.dialog.dispatch(0, 0, null);
              }

              if (this.activeDialog != null)
              {
                  this.activeDialog.select(1);
                  return;
              }
              break;
        case 9:
               // Charge and timer are cleared before resetSkill runs.
               GameState2.hero.skillCharge = 0;
               GameState2.hero.skillTimer = 0;
               GameState2.hero.resetSkill();
               (buffer = new StringBuffer()).append(this.textLoader.getText((short)229)).append("{").append(this.footerLeft).append("}");
               this.messageBox.show(buffer.toString().toCharArray());
               GameState2.addCounter("所有技能", 1);
               if (this.bookType == 0)
               {
                   GameState2.addCounter("天书技能", 1);
               }
               if (this.bookType == 1)
               {
                   GameState2.addCounter("青元技能", 1);
               }
               if (this.bookType == 2)
               {
                   GameState2.addCounter("玄天技能", 1);
               }
               // The learned-skill message is passed as the prefix of the mastery message.
               this.announceSchoolMastered(buffer.toString().toCharArray());
               return;
        case 15:
                // Activation costs 10 essence, and nothing is deducted when there is less.
                if (GameState2.hero.essence >= 10)
                {
                  GameState2.hero.essence -= 10;
                  GameState2.logEvent("激活玄天", 1);
                  this.messageBox.showText("玄天法诀已经激活！");
                  return;
                }

                buffer = new StringBuffer("真元不足，无法激活");
                this.messageBox.showText(buffer.toString());
                // In billing mode 2 with purchasing off, only the shortage text is shown and no
                // purchase is offered.
                if (GameState2.billingMode == 2 && !Menu.purchaseEnabled)
                {
                  this.messageBox.showText(buffer.toString());
                  break;
                }

                // pad is changed to 11 before showChoice, so the reply is reported under tag 11
                // rather than 15.
                this.messageBox.pad = 11;
                buffer.append("，是否购买真元？");
                this.messageBox.showChoice(buffer.toString().toCharArray());
                return;

    case 111:
               this.applyRecipeSelection();
               return;
    case 113:
             InventoryItem entry;
             // InventoryItem.shared is reused as a scratch entry, and its def is overwritten on
             // every purchase.
             ItemDef def = GameState2.getItemDef(this.pendingItemId);
             (entry = InventoryItem.shared).def = def;
             int price = def.getPrice();
             BagEntry owner;

             if (!(owner = GameState2.hero).hasMoney(price))
             {
                 this.showInsufficientFunds();
             }
             else
             {
                // Only ids 4, 5, 6, 7 and 400 spend money, and any other id costs nothing. Ids 4
                // to 7 are applied at once instead of entering the bag.
                switch(def.id)
                {
                        case 4:
                        owner.spendMoney(price);
                        entry.applyEffect();
                        ++InventoryItem.hpBoosts;
                        // recalcStats runs before the refill so that hp is set to the raised
                        // maximum.
                        owner.recalcStats();
                        owner.hp = owner.maxHp;
                        this.messageBox.show("龙涎草购买并已使用, 生命上限增加".toCharArray());
                        break;
                        case 5:
                        owner.spendMoney(price);
                        entry.applyEffect();
                        ++InventoryItem.mpBoosts;
                        owner.recalcStats();
                        owner.mp = owner.maxMp;
                        this.messageBox.show("玉蟾液购买并已使用, 真气上限增加".toCharArray());
                        break;
                        case 6:
                        owner.spendMoney(price);
                        entry.applyEffect();
                        ++InventoryItem.attackBoosts;
                        this.messageBox.show("罗汉果购买并已使用,攻击力增加10点".toCharArray());
                        break;
                        case 7:
                        owner.spendMoney(price);
                        entry.applyEffect();
                        ++InventoryItem.defenseBoosts;
                        this.messageBox.show("强身丸购买并已使用, 防御增加5点".toCharArray());
                        break;
                        case 400:
                        owner.spendMoney(price);
                        GameState2.hero.addItem(def.id, true);
                        this.messageBox.showText((new StringBuffer("获得一个")).append(def.name).toString());
                        break;
                        default:
                        break;
                    }
             }
             // This runs whether or not the purchase went through.
             this.refreshSelection();
             break;

    case 119:
             this.useRefineItem();
             return;

    case 130:
             this.applyRefine();
             return;
    default:
             break;
        }
    }

    public final void updateScroll()
    {
        // A finished effect is dropped here, so GameState2.effect becomes null once isFinished
        // reports true.
        if (GameState2.effect != null)
        {
            GameState2.effect.update();
            if (GameState2.effect.isFinished())
            {
                GameState2.effect = null;
            }
        }

        switch(this.state) {
        default:
            break;
        case 5:
            // Pan the world map with the direction keys, clamped to the map bounds.
            if (this.inputState.isKeyDown(10) || this.inputState.isKeyDown(4))
            {
                // Each update with the key held moves the view 10 pixels.
                this.budget -= 10;
                if (this.budget < 0)
                {
                    this.budget = 0;
                }
            }

            // Scrolling right or down is allowed only when the map is larger than the 240×320
            // view. Left and up only clamp at zero.
            if ((this.inputState.isKeyDown(12) || this.inputState.isKeyDown(6)) && this.mapWidth > 240)
            {
                this.budget += 10;
                // The right clamp allows 20 pixels past a 240-wide view, e.g. mapWidth 400 caps
                // budget at 180.
                if (this.budget > this.mapWidth - 240 + 20)
                {
                    this.budget = this.mapWidth - 240 + 20;
                }
            }

            if (this.inputState.isKeyDown(11) || this.inputState.isKeyDown(2))
            {
                this.cursorY -= 10;
                if (this.cursorY < 0)
                {
                    this.cursorY = 0;
                }
            }

            if ((this.inputState.isKeyDown(13) || this.inputState.isKeyDown(8)) && this.mapHeight > 320)
            {
                this.cursorY += 10;
                // The lower clamp allows 80 pixels past a 320-tall view, e.g. mapHeight 500 caps
                // cursorY at 260.
                if (this.cursorY > this.mapHeight - 320 + 80)
                {
                    this.cursorY = this.mapHeight - 320 + 80;
                }
            }
            break;
        }
    }

    public final void paintSpiritBar(Graphics g)
    {
        // Nothing is drawn while an overlay is present.
        if (GameState2.overlay == null)
        {
            int left = 209;
            int book = GameState2.hero.activeBook;
            g.drawImage(this.minimapImage, left + 4, 248, 0);
            g.drawImage(this.nameFrame, left + 2, 265, 0);
            // gauge is a 3×3 sheet. Only column 0 is drawn, and the row is the active book.
            int cellWidth = this.gauge.getWidth() / 3;
            int cellHeight = this.gauge.getHeight() / 3;
            DrawUtil.drawRegion(g, this.gauge, left + 5, 266, 0, book * cellHeight, cellWidth, cellHeight);
            g.setColor(0);
            g.fillRect(left + 19, 279, 6, 7);
            g.setColor(16776960);
            DrawUtil.drawRegion(g, this.arrowImage, left + 20, 280, 4, 0, 4, 5);
            // While fastMode is off, book 0 is always drawn dimmed and the charge cover is
            // skipped.
            if (!ScriptInterpreter.fastMode && book == 0)
            {
                g.drawImage(this.dimOverlayImage, left + 5, 266, 0);
                return;
            }

            // Other books stay dimmed until their first skill, at index book × 9, is learned.
            if (!GameState2.hero.skillLearned[book * 9])
            {
                g.drawImage(this.dimOverlayImage, left + 5, 266, 0);
            }

            // Cover the part of the icon that is still charging.
            if (GameState2.hero.skillCharge != 0)
            {
                // Multiplying before dividing keeps integer precision. With cellHeight 18 and a
                // charge of 5 out of 10, filled is 9, so the bottom 9 rows are covered.
                // maxSkillCharge must not be zero.
                int filled = cellHeight * GameState2.hero.skillCharge / GameState2.hero.maxSkillCharge();
                // emptyCellImage is 18×18, so this source region stays inside it only while a
                // gauge cell is at most 18 pixels tall.
                DrawUtil.drawRegion(g, this.emptyCellImage, left + 5, 266 + (cellHeight - filled), 0, cellHeight - filled, cellWidth, filled);
            }
        }
    }

    public final void loadTexts() {
        this.footerText2 = this.textLoader.getText(((short)28));
        this.textLoader.getText(((short)195));
        this.statLabel = this.textLoader.getText((short)61);
        this.levelLabel = this.textLoader.getText((short)62);
        this.expLabel = this.textLoader.getText((short)63);
        this.lifeLabel = this.textLoader.getText((short)64);
        this.spiritLabel = this.textLoader.getText((short)65);
        this.attackLabel = this.textLoader.getText((short)225);
        this.defenseLabel = this.textLoader.getText((short)226);
        this.closeText = this.textLoader.getText((short)68);
        this.titleText = GameState2.defaultTitle;
        this.effectText = this.textLoader.getText((short)136);
        this.descText = this.textLoader.getText((short)137);
        this.agilityLabel = this.textLoader.getText((short)138);
        this.luckLabel = this.textLoader.getText((short)139);
        this.footerText = this.textLoader.getText((short)142);
        this.firstPaneText = this.textLoader.getText((short)27);
        this.promptText = this.textLoader.getText((short)231);
        this.closeText2 = this.textLoader.getText((short)106);
        this.rangeText = this.textLoader.getText((short)133);
        this.damageText = this.textLoader.getText((short)134);
        this.buyText = this.textLoader.getText((short)52);
        this.sellText = this.textLoader.getText((short)50);
        this.altName = this.textLoader.getText((short)56);
        this.textLoader.getText((short)96);
        this.titleText2 = this.textLoader.getText((short)57);
        this.textLoader.getText((short)52);
        this.helpText = this.textLoader.getText((short)157);
        this.costText = this.textLoader.getText((short)83);
        this.armorLabel = this.textLoader.getText((short)232);
        this.accessoryLabel = this.textLoader.getText((short)135);
        this.costText2 = this.textLoader.getText((short)21);
        this.hintLabel = this.textLoader.getText((short)22);
        this.dimText = this.textLoader.getText((short)98);
        this.equippedText = this.textLoader.getText((short)192);
        this.typeLabel = this.textLoader.getText((short)97);
        this.backText = this.textLoader.getText((short)146);
        this.confirmLabel = this.textLoader.getText((short)223);
        this.bagTitle = this.textLoader.getText((short)224);
        this.buttonImage = this.imageLoader.getImage((short)43);
        this.frameImage = this.imageLoader.getImage((short)44);
        this.healthText = this.textLoader.getText((short)74);
        this.maxLevelText = this.textLoader.getText((short)158);

        // Minimap data: a table of nodes followed by a table of links.
        try {
            // The layout is originX and originY as signed bytes and then a short node count. Each
            // node follows as a short id, a short x, a short y and a UTF label. After that come a
            // short link count and, per link, a short from, a short to and a byte kind. Any read
            // error ends loading silently, and fields assigned before the failure keep their
            // values.
            DataInputStream stream = DrawUtil.openResource("/minimap");
            this.mapOriginX = stream.readByte();
            this.mapOriginY = stream.readByte();
            short nodeCount = stream.readShort();
            this.itemIds = new short[nodeCount];
            this.mapNodeWidths = new short[nodeCount];
            this.mapNodeHeights = new short[nodeCount];
            this.equipSlots = new char[nodeCount][];

            short nodeX;
            short nodeY;
            int linkCount;
            for(int i = 0; i < nodeCount; ++i) {
                this.itemIds[i] = stream.readShort();
                nodeX = stream.readShort();
                nodeY = stream.readShort();
                this.equipSlots[i] = stream.readUTF().toCharArray();
                // mapNodeWidths holds each node's x, and mapNodeHeights holds its y.
                this.mapNodeWidths[i] = nodeX;
                this.mapNodeHeights[i] = nodeY;
                if (this.mapWidth < nodeX) {
                    this.mapWidth = nodeX;
                }

                if (this.mapHeight < nodeY) {
                    this.mapHeight = nodeY;
                }
            }

            // The map size is the largest node coordinate plus a 20-pixel margin, e.g. a largest x
            // of 380 gives mapWidth 400.
            this.mapWidth += 20;
            this.mapHeight += 20;
            linkCount = stream.readShort();
            this.edgeFrom = new short[linkCount];
            this.edgeTo = new short[linkCount];
            this.edgeKinds = new byte[linkCount];

            for(int i = 0; i < linkCount; ++i) {
                this.edgeFrom[i] = stream.readShort();
                this.edgeTo[i] = stream.readShort();
                this.edgeKinds[i] = stream.readByte();
            }

            try {
                stream.close();
            } catch (Exception e) {
            }

        } catch (Exception e) {
        }
    }

    public final void loadImages()
    {
        this.barFillImage = this.imageLoader.getImage((short) 16);
        this.buttonDownImage = this.imageLoader.getImage((short) 65);
        this.cellOffsets = new int[6];

        this.arrowImage = this.imageLoader.getImage((short) 60);
        this.barEmpty = this.imageLoader.getImage((short) 60);
        this.badgeImage = this.imageLoader.getImage((short) 73);
        this.iconA = this.imageLoader.getImage((short) 20);
        this.iconB = this.imageLoader.getImage((short) 238);
        this.iconC = this.imageLoader.getImage((short) 239);
        this.characterSheet = this.imageLoader.getImage((short) 28);
        this.cursorFrame = this.imageLoader.getImage((short) 49);
        this.nameFrame = this.imageLoader.getImage((short) 24);

        int[] pixels = new int[this.nameFrame.getWidth() * this.nameFrame.getHeight()];       // Dark image mask for when skills are not owned.
        int pixelCount = pixels.length;
        for(int i = 0; i < pixelCount; ++i) {
            // 1677721600 is 0x64000000, which is black at alpha 100 out of 255. createRGBImage
            // keeps that alpha because processAlpha is true. The array is sized to nameFrame, so
            // the mask matches that frame exactly.
            pixels[i] = 1677721600;
        }

        this.dimOverlayImage = Image.createRGBImage(pixels, this.nameFrame.getWidth(), this.nameFrame.getHeight(), true);
        this.slotDivider = this.imageLoader.getImage((short) 23);
        this.gauge = this.imageLoader.getImage((short) 214);
        this.minimapImage = this.imageLoader.getImage((short) 262);
        this.barBackground = this.imageLoader.getImage((short) 64);
        this.borderImage = this.imageLoader.getImage((short) 32);
        this.imageLoader.getImage((short) 47);
        this.imageLoader.getImage((short) 40);
        int[] pixels2;
        int pixelCount2;

        this.imageLoader.getImage((short) 62);
        this.dividerImage = this.imageLoader.getImage((short) 30);
        // 324 is 18 × 18, the size of emptyCellImage below.
        pixels2 = new int[324];
        pixelCount2 = pixels2.length;
        for(int i = 0; i < pixelCount2; ++i)
        {
            pixels2[i] = 1677721600;
        }

        this.emptyCellImage = Image.createRGBImage(pixels2, 18, 18, true);

        this.iconA2 = this.imageLoader.getImage((short) 50);
        this.arrowLeft = ImageCache.getInstance().getImage((short) 38);
        this.tabImageOff = ImageCache.getInstance().getImage((short) 37);

        // This is the same image id 30 as dividerImage.
        this.background = this.imageLoader.getImage((short) 30);

        this.arrowImage2 = this.imageLoader.getImage((short) 31);
        this.arrowUpImage = this.imageLoader.getImage((short) 266);
        this.backgroundImage = this.imageLoader.getImage((short) 67);
        this.cursorImage = this.imageLoader.getImage((short) 68);
        this.levelBadgeImage = this.imageLoader.getImage((short) 39);
        this.barImage = this.imageLoader.getImage((short) 51);
        this.headerImage = this.imageLoader.getImage((short) 69);
        this.sideImageC = this.imageLoader.getImage((short) 53);
        this.sideImageD = this.imageLoader.getImage((short) 72);

        this.panel = new Animation();
        this.widgetHost.load((short) 12, this.panel);
        this.panel.frame = 0;
        this.panel.x = 120;
        this.panel.y = 200;
        this.panel.start();

        this.effectPanel = new Animation();
        this.widgetHost.load((short) 128, this.effectPanel);
        this.effectPanel.frame = 0;
        this.effectPanel.x = 120;
        this.effectPanel.y = 176;
        this.effectPanel.start();

        this.animation = new Animation();
        this.widgetHost.load((short) 145, this.animation);
        this.animation.frame = 0;
        this.animation.start();
    }
}
