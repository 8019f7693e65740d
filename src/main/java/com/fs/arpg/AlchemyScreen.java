/*
 * Backs the alchemy and item screen: small drawing helpers paint soft-key cells, bordered panels,
 * the money line and a word-per-row popup menu, while handleKey runs the selected bag item's
 * action popup (refine, equip, study or discard). The popup shares state between drawing and
 * input: stepIndex is the highlighted row, stepCount bounds it, and actionIds maps each row to an
 * action. The refine path runs through checkRefine, which rejects bad requests or sets the message
 * box's confirm action code (119 for a plain confirm, 130 when a material is short and double
 * energy is offered). startRefine and startDoubleRefine then animate and update the item at
 * items[currentIndex]. listItemsByType filters the player's bag by page tab and sorts the result
 * by type and id.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AlchemyScreen {

    /**
     * Indexed by the item's current refine level in checkRefine for template id 200: levels 0 to 4
     * need player level 1, levels 5 and 6 need 40, and levels 7 and 8 need 50.
     */
    private byte[] refinePlayerLevels = {1, 1, 1, 1, 1, 40, 40, 50, 50};
    private ItemTemplate host;
    private int listOffset;
    
    public String[] itemNames;
    private String[] bookNames = { "天书", "青元", "玄天" };
    boolean active = false;
    boolean busy;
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
    private int mainListScroll;
    private boolean dirty2 = false;
    private Button[] sideQuests;
    private Button[] mainQuests;
    private boolean confirmOpen;
    private boolean animating;
    private Button selectedQuest;
    private boolean busy2;
    
    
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
    private ItemSlot[] bagItems;
    private ItemSlot selectedItem;
    private boolean loaded;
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
    private MapState mapState;
    private KeyState keyState;
    ImageLoader imageLoader;
    private PanelLayout panelLayout;
    private int[] menuOrder = {0, 1, 2, 3, 4,5,6};
    private int menuCursor = 0;
    int detailIndex;
    char[] textTab1;
    char[] footerChars;
    char[] hintBarChars;
    char[] buttonChars;
    char[] caption1Chars;
    char[] caption2Chars;
    private int activeTab;
    private int cursorSlot;

    private int detailCursor;
    private char[] hintBuffer;
    private char[] itemDesc;
    private int animTick;
    boolean editing;
    private int stepCount;
    private int stepIndex;
    private char[] effectText;
    private char[] centerTipChars;
    private int windowHeight;
    private int windowWidth;
    private int[] actionIds;
    private Image levelCellsImage;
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
    public boolean refineAnimating = false;
    private int animStep;
    short[] cityIds;
    char[][] cityNames;
    short[] cityX;
    short[] cityY;
    int mapNodeWidth;
    int mapNodeHeight;
    private int scrollX, scrollY;
    
    int mapWidth, mapHeight;
    
    private int craftLevel;
    private int materialCount;
    private ItemSlot[] materials;
    private int[] materialCounts;
    private int[] currentValues;
    private String[] labels;
    private String[] descLines = null;
    private int descLineCount = 0;
    private int textScroll = 0;
    private boolean hasSecondLine = false;
    
        private String[] mainTabNames = {
            "角色", "物品", "法诀", "炼化", "任务", "地图", "系统"
         };
       int loadingDots;

    
    private int gaugeLag;
    private String[] equipTabNames = { "装备", "物品", "材料" };
    short[] linkStarts;
    short[] linkEnds;
    byte[] linkShapes;
    private int bookIndex;
    private int bookScroll;
    private int bookCursor;
    /**
     * Field initializers run before the constructor body and in textual order, so bookIndex still
     * holds its default 0 here and this list is for book index 0.
     */
    private int[] bookList = BookRegistry.getInstance().getBookIds(bookIndex);
    private boolean bookListMode = true;
    private int animStage;
    private int[] costTable;
    private String[] skillTabNames = { "仙剑", "装备", "符箓" };
    private Image frameImage1;
    private Image frameImage2;
    private Image frameImage3;
    private Image frameImage4;
    private Image barGaugeImage;
    private Image cursorImage;
    private Image cellImage;
    private Image dividerImage;
    private Image skillIconSheet;
    private boolean selectingCell;
    private int bookTypeIndex;
    private int cellIndex;
    private String[] detailLines;
    private String skillName;
    private String descString;
    private String hintString;
    private char[] inputText;
    private short[] itemIds = { 502,505,506 };
    private boolean atEnd;
    boolean shopOpen;
    
    
    
    private short[] shownItems;
    private short[] allItemIds;
    private boolean quantityOpen;
    private char[] buyTitle;
    private char[] buyTitleAlt;
    private char[] sellTitle;
    private char[] sellTitleAlt;
    private char[] coinsLabel;
    private int quantity;
    private int maxQuantity;
    private int quantityX;
    private boolean arrowShifted;
    private boolean arrowLeft;
    private int firstRow;
    private int cursorIndex;
    private ItemSlot itemToSell;
    private short pendingItemId;
    private char[] descriptionLine;
    private char[] detailLine;
    private int shownPrice;
    private ItemSlot bonusItem;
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
    
    char[] lastChars;
    int extraA;
	int extraB;
	int extraC;

    /**
     * Only fetches the shared singletons and the global SMS shop, and keeps the host template,
     * message box and key state; no images or item lists are loaded here.
     */
    public AlchemyScreen(ItemTemplate host,  MessageBox messageBox, KeyState keyState) {
        short[] textIds = {21, 30, 127, 30, 115, 125, 34, 35, 36, 38};
        lastChars = null;
        textRenderer = TextRenderer.getInstance();
        stringTable = TextTable.getInstance();
        dialogHost = Game.smsShop;
        mapState = MapState.getInstance();
        imageLoader = ImageLoader.getInstance();
        panelLayout = PanelLayout.getInstance();
        
        this.host = host;
        this.keyState = keyState;
        this.messageBox = messageBox;
        
        
    }

    /**
     * Calls centerOnItem, then resets to state 0 with active false and detailIndex 0; since state
     * is assigned just before the switch, the case 0 branch runs and builds the status text.
     */
    public final void update() {
    	 centerOnItem();
    	this.active = false;
        this.state = 0;
        this.detailIndex = 0;
        switch (this.state) {
        case 0:
            buildStatusText();
            break;
        case 1:
            this.active = true;
            break;
        case 2:
            this.active = true;
            break;
        case 4:
            this.active = true;
            break;
        case 5:
            this.active = true;
            centerOnItem();
            break;
        case 6:
            this.menuCursor = 0;
            this.active = true;
            break;
        case 7:
            this.bookIndex = 0;
            this.bookCursor = 0;
            this.bookScroll = 0;
            this.active = true;
            break;
        default:
            break;
        
        }
		
    }

    /**
     * Draws the left 32-pixel strip of bgImage at x, then draws the same strip again through
     * drawRegion with transform 2 and anchor 24, positioned at x + 64.
     */
    private void drawSlotFrame(Graphics g, int x, int y, int w) {
   
        DrawUtil.drawImagePart(g, bgImage, x, y, 0, 0, 32, bgImage.getHeight());
        DrawUtil.drawRegion(g, bgImage, 0, 0, 32, bgImage.getHeight(), 2, x + 64, y, 24);
    }

    // 带边框和两侧角饰的面板，bgColor 大于 0 时先填充底色
    private void drawPanelBox(Graphics g, int x, int y, int w, int h, int bgColor) {
        // The fill is skipped when bgColor is 0 (black) or negative, so those values give an
        // outline-only panel.
        if (bgColor > 0) { g.setColor(bgColor); g.fillRect(x, y, w, h); }
        int insetX = 5, insetY = 3, imgW = barImage.getWidth(), imgH = barImage.getHeight();
        g.setColor(0x414040); g.drawRect(x, y, w, h);
        // Centres closeIcon on the top edge: with w 100 and an icon 20 wide, it lands at x + 40.
        g.drawImage(closeIcon, x + (w >> 1) - (closeIcon.getWidth() >> 1), y, 0);
        // The corner bar image sits 5 pixels left of and 3 above the panel; the mirrored copy is
        // right-anchored at x + w + 6, so the ornaments overhang both sides by about the same
        // amount.
        DrawUtil.drawImagePart(g, barImage, x - insetX, y - insetY, 0, 0, imgW, imgH);
        DrawUtil.drawRegion(g, barImage, 0, 0, imgW, imgH, 2, x + w + insetX + 1, y - insetY, 24);
    }

    /**
     * The left cell shows labelConfirm only when showFirst is set; the right cell always shows
     * backLabel.
     */
    public final void drawNameBar(Graphics g, boolean showFirst, boolean showSecond) {
        char[] text = null;
        if (showFirst) text = labelConfirm;
        drawTwoLabels(g, text, backLabel);
    }

    // 按锚点（36 左下、40 右下、33 底部居中）绘制软键底框
    private static void drawCell(Graphics g, int x, int y, int tag) {
        switch (tag) {
        // Each cell is 41 by 18, so the anchor shifts the top-left corner: tag 40 at (318, 238)
        // gives (277, 220), and tag 33 at (160, 238) gives (140, 220). Any other tag uses (x, y)
        // as the top-left corner.
        case 36: y -= 18; break;
        case 40: x -= 41; y -= 18; break;
        case 33: y -= 18; x -= 20; break;
        }
        g.setColor(0x491E66); g.fillRect(x, y, 41, 18);
        g.setColor(0x43C8B5); g.drawRect(x, y, 41, 18);
        // The graphics colour is left at 0xFFC8F5 when this returns.
        g.setColor(0xFFC8F5);
    }

    /**
     * A null label skips both its cell and its text. The text positions are fixed to sit inside
     * the cells at (2, 220) and (277, 220), which assumes a 320 by 240 screen.
     */
    private void drawTwoLabels(Graphics g, char[] leftText, char[] rightText) {
        if (leftText != null) {
            drawCell(g, 2, 238, 36);
            textRenderer.drawColoredText(g, leftText, 9, 223, 0x4F9E89, 0);
        }
        if (rightText != null) {
            drawCell(g, 318, 238, 40);
            textRenderer.drawColoredText(g, rightText, 285, 223, 0x4F9E89, 0);
        }
    }

    /**
     * Same layout as drawTwoLabels plus a centre cell at (140, 220) whose text starts at x 147.
     */
    private final void drawThreeLabels(Graphics g, char[] leftText, char[] rightText, char[] centerText) {
        if (leftText != null) {
            drawCell(g, 2, 238, 36);
            textRenderer.drawColoredText(g, leftText, 9, 223, 0x4F9E89, 0);
        }
        if (rightText != null) {
            drawCell(g, 318, 238, 40);
            textRenderer.drawColoredText(g, rightText, 285, 223, 0x4F9E89, 0);
        }
        if (centerText != null) {
            drawCell(g, 160, 238, 33);
            textRenderer.drawColoredText(g, centerText, 147, 223, 0x4F9E89, 0);
        }
    }

    /**
     * Formats text table entry 35, a colon and the player's level into a char array; at level 12
     * the result is the entry's text followed by ":12".
     */
    private final void buildStatusText() {
        char[] fullText;
        PlayerData player = Game.player;
        char[] nameChars = player.name.toCharArray();
        StringBuffer sb = new StringBuffer();
        stringTable.appendText((short) 35, sb);
        sb.append(':');
        sb.append(player.getLevel());
        fullText = (sb).toString().toCharArray();
    }

    private final void drawCenteredLabel(Graphics g, int y) {
        g.setColor(0xFAF1A2);
        // The colour set just above is set again by drawLabelWithIcon, which draws the money
        // centred on x 160.
        drawLabelWithIcon(g, 160, y);
    }

    private final void drawLabelWithIcon(Graphics g, int cx, int y) {
        g.setColor(0xFAF1A2);
        // Draws the player's money with its reference point at cx, and puts imgMark 25 pixels to
        // its left.
        textRenderer.drawValue(g, (Game.player).getMoney(), cx, y);
        g.drawImage(imgMark, cx - 25, y, 0);
    }

    public final void drawCenteredTooltip(Graphics g) {
        // Shift binds looser than subtraction, so this is (320 - windowWidth) / 2, which
        // centres the popup on the 320-wide screen. For example, windowWidth 100 gives bx 110.
        int bx = 320 - windowWidth >> 1;
        // Same rule for height on the 240-high screen: windowHeight 60 gives by 90.
        int by = 240 - windowHeight >> 1;
        // drawWrappedText returns at once on null, which is why the -7 key hides the popup just by
        // clearing centerTipChars.
        drawWrappedText(g, centerTipChars, bx - 8, by);
    }

    // 以空格分隔的选项逐行绘制成弹出菜单，高亮当前选中项
    private final void drawWrappedText(Graphics g, char[] text, int bx, int by) {
        if (text == null) return;
        // The box is 8 wider and 6 taller than the text area. If it would cross the right edge at
        // 320, it flips left by its own width plus 5: bx 280 with boxWidth 60 reaches 340, so bx
        // becomes 215.
        int boxWidth = windowWidth + 8;
        int boxHeight = windowHeight + 6;
        if (bx + boxWidth > 320) bx -= boxWidth + 5;
        g.setColor(0x6F7257); g.fillRect(bx, by, boxWidth, boxHeight);
        g.setColor(0x9EF91E);
        // The four lines frame the filled box one pixel outside it on every side, leaving the
        // corners unpainted.
        g.drawLine(bx, by - 1, bx + boxWidth - 1, by - 1);
        g.drawLine(bx, by + boxHeight, bx + boxWidth - 1, by + boxHeight);
        g.drawLine(bx - 1, by, bx - 1, by + boxHeight - 1);
        g.drawLine(bx + boxWidth, by, bx + boxWidth, by + boxHeight - 1);
        int lineY = by + 3;
        int row = 0;
        int wordLen;
        // Each pass measures one word up to the next space and then skips past that space, so
        // every word becomes its own 16-pixel row; row counts rows so it can be compared with
        // stepIndex.
        for (int i = 0, length = text.length; i < length; i += wordLen + 1) {
            wordLen = 0;
            for (int j = i; j < text.length && text[j] != ' '; j++) wordLen++;
            if (row == stepIndex) {
                // The highlight bar is 13 pixels tall and starts one pixel above the text line.
                g.setColor(0x2E3025); g.fillRect(bx, lineY - 1, boxWidth, 13);
                g.setColor(0xFEFEFE);
            } else {
                g.setColor(0xE6DC18);
            }
            int textWidth = textRenderer.getCharsWidth(text, i, wordLen);
            int textX = bx + 4 + 1;
            // Each word is centred inside the text area of width windowWidth.
            textRenderer.drawChars(g, text, i, wordLen, textX + (windowWidth - textWidth >> 1), lineY);
            lineY += 16;
            row++;
        }
    }

    
    
    /**
     * Keys -1 and 50 (the character code of '2') move up, -2 and 56 ('8') move down, and -5, 53
     * ('5') and -6 confirm. stepIndex stays within 0 to stepCount - 1.
     */
    public final void handleKey(int key) {
        AlchemyScreen self = this;
        switch (key) {
        case -1:
        case 50:
            if (self.stepIndex > 0) self.stepIndex--;
            break;
        case -2:
        case 56:
            if (self.stepIndex < self.stepCount - 1) self.stepIndex++;
            break;
        case -5:
        case 53:
        case -6:
            // With no selected item the confirm keys do nothing and editing stays set.
            if (self.selectedItem != null) {
                PlayerData player = Game.player;
                ItemSlot[] equipment = player.equipment;
                // getSlot is 1-based here: the item's equipment entry is read and written at slot
                // - 1.
                int slot = self.selectedItem.getSlot();
                short itemUid = self.selectedItem.getUid();
                // The highlighted row picks the action: 0 refine, 2 equip, 3 opens the refine page
                // on the item, 5 discard.
                switch (self.actionIds[self.stepIndex]) {
                case 0:
                	   // Tab 0 sets dirty2 true and tab 1 sets it false; on any other tab dirty2
                	   // keeps its last value, which is what loadCraftItems receives.
                	   if (self.activeTab == 0) self.dirty2 = true;
                       else if(self.activeTab == 1)self.dirty2 = false;
                      
                       						    // If the list is null or empty, the message shows
                       						    // and the method returns before editing is cleared;
                       						    // otherwise the screen moves to state 8.
                       						    if ( self.loadCraftItems( self.dirty2) == null ||  self.loadCraftItems( self.dirty2).length == 0) {
                       						    	 self.messageBox.show("没有符箓，无法淬炼");
                       						    	
                       						    	 return;
                       						    	 }
                       						self.state = 8;
                    break;

                case 2: {
                    ItemSlot old;
                    // Nothing changes if the item already occupies its slot.
                    if ((old = equipment[slot - 1]) != self.selectedItem) {
                        // A level shortfall shows a message naming both levels. The break only
                        // leaves the inner switch, so editing is still cleared below.
                        if (self.selectedItem.template.requiredLevel > Game.player.getLevel()) {
                            StringBuffer sb = new StringBuffer();
                            sb.append(self.selectedItem.template.name)
                              .append("需要等级").append(self.selectedItem.template.requiredLevel)
                              .append("您当前等级").append(Game.player.getLevel());
                            sb.append("，等级不够无法装备。");
                            self.messageBox.showChars(sb.toString().toCharArray());
                            break;
                        }
                        // The previous occupant is unequipped before the new item is equipped and
                        // stored, and updateStats then recomputes the player's stats from the
                        // changed slots.
                        if (old != null) {
                            old.unequip();
                        }
                        self.selectedItem.equip();
                        equipment[slot - 1] = self.selectedItem;
                        player.updateStats();
                    }
                    break;
                }

                case 3: 
                    // Uses the template id of the selected item, not its uid.
                    self.beginStudySkill(self.selectedItem.template.id);
                    break;
                case 5: 
                    // Removal is by uid, and the slot's update runs after removal.
                    player.removeItem(self.selectedItem.getUid());

                    self.selectedItem.update();

                    // itemUid was read before removal, so this checks the discarded item's id.
                    if (ItemSlot.isEquipped(itemUid)) {
                        player.refreshEquipment();
                    }

                    // 重新加载列表
                    self.loadLeftItems(self.activeTab);

                    ItemSlot[] list = self.bagItems;

                    // 重置光标
                    self.selectedItem = null;
                    // Clamps the cursor to the shorter list: cursorSlot 4 with 4 items left
                    // becomes 3, and an empty list gives -1, which leaves selectedItem null.
                    if (self.cursorSlot >= list.length) {
                        self.cursorSlot = list.length - 1;
                    }
                    if (self.cursorSlot != -1) {
                        self.selectedItem = list[self.cursorSlot];
                   
                        self.textRenderer.resetScroll();
                        self.detailCursor  = 0;
                    }
    	               // After a discard, the hero and the event manager both refresh so they
    	               // match the new bag contents.
    	               Game.hero.refresh();

	              EventManager.getInstance().refresh();
                    break;
                default:
                    break;
                }
                // Runs after every action row, including rows that match no case.
                self.editing = false;
            }
            break;
        case -7:
            // Cancel closes the popup without acting on the item.
            self.editing = false;
            self.centerTipChars = null;
            break;
        }
    }

    private void startDoubleRefine() {
        // Shift binds tighter than the comparison, so this needs at least twice craftLevel energy:
        // craftLevel 15 needs 30, and 29 shows the shortage message.
        if (Game.player.energy < craftLevel << 1) {
            messageBox.show("真元不足");
        } else {
			// refineAnimating works as a busy flag. checkRefine returns immediately while it is set,
			// so a second refine cannot start during the animation.
			refineAnimating = true;
			animStep = 0;
			// The energy bar animation plays only on sub-tab 0; the item is still refined on other
			// sub-tabs.
			if (subTab == 0) {
				energyBar.state = 1;
				energyBar.start();
			}
			ItemSlot item = items[currentIndex];
			// materials and materialCounts are parallel arrays: material i is consumed
			// materialCounts[i] times by template id.
			for (int i = 0, n = materials.length; i < n; i++)
				Game.player.consumeItem(materials[i].template.id, materialCounts[i], false);
			Game.player.energy -= craftLevel;
			item.update();
			// bonusItem is read only when the refined item is type 10, so it must be set before
			// refining such an item; the type-10 item is removed from the bag unless bonusItem is
			// type 8.
			if (item.template.type == 10 && bonusItem.template.type != 8)
				Game.player.removeItem(item.getUid());
		}
    }

    /**
     * Sets the same busy flag and animation as startDoubleRefine and updates the item, but
     * consumes no materials or energy within this method.
     */
    private void startRefine() {
        refineAnimating = true;
        animStep = 0;
        if (subTab == 0) {
            energyBar.state = 1;
            energyBar.start();
        }
        ItemSlot item = items[currentIndex];
        item.update();
        if (item.template.type == 10 && bonusItem.template.type != 8)
            Game.player.removeItem(item.getUid());
    }

    private void checkRefine() {
        // A request made while an animation runs is ignored silently.
        if (refineAnimating) return;
        // The checks run in order and only the first failure is reported. Type-10 items skip the
        // max-level test.
        if (items[currentIndex].template.type != 10 &&
            items[currentIndex].level >= items[currentIndex].getMaxLevel()) {
            messageBox.show("已达到最高级".toString());
        } else if (Game.player.energy < craftLevel) {
            messageBox.show("真元不足，无法炼化".toString());
            
        } else if (items[currentIndex].template.id == 200 &&
                   refinePlayerLevels[items[currentIndex].level] > Game.player.getLevel()) {
            StringBuffer sb = new StringBuffer();
            sb.append("炼化").append(items[currentIndex].level + 1)
              .append("等级的离天主角需要达到").append(refinePlayerLevels[items[currentIndex].level])
              .append("级");
            messageBox.show(sb.toString());
        } else {
            StringBuffer sb = null;
            for (int i = 0; i < materialCount; i++) {
                // A short material blocks the plain refine unless it is template 400 and the
                // player holds at least one item 424. The first short material opens the
                // double-energy confirm (code 130) quoting craftLevel × 2.
                if (currentValues[i] < materialCounts[i] && (materials[i].template.id != 400 || !Game.player.hasItem((short) 424, 1))) {
                    sb = new StringBuffer();
                    sb.append("缺少足够的").append(materials[i].template.name)
                      .append("，无法炼化。&")
                      .append("是否消耗{双倍真元}强行炼化？&需要消耗")
                      .append(craftLevel << 1).append("点}真元。");
                    messageBox.confirmAction = 130;
                    messageBox.showConfirm(sb.toString().toCharArray());
                    return;
                }
            }
            // Every material is sufficient here, so the plain confirm (code 119) is raised.
            messageBox.confirmAction = 119;
            messageBox.showConfirm("确认是否立刻进行炼化".toCharArray());
        }
    }
    
    
    
    // 按页签筛选背包物品：0 装备，1 物品，2 材料
    private static ItemSlot[] listItemsByType(int activeTab) {
        // The scratch array is sized to the whole bag, so it can hold every match; bag indices are
        // read from the last to the first.
        ItemSlot[] matches = new ItemSlot[Game.player.getItemCount()];

        int count = 0;

        // 倒序遍历
        for (int i = matches.length - 1; i >= 0; i--) {
            ItemSlot item = (ItemSlot) Game.player.bag.get(i);

            // A tab other than 0, 1 or 2 matches nothing and yields an empty array.
            switch (activeTab) {

                case 0:
                    if (item.template.isEquipment()) {
                        matches[count++] = item;
                    }
                    break;

                case 1:
                    if (item.template.type == 0
                          || item.template.type == 7
                             || item.template.type == 8) {
                        matches[count++] = item;
                    }
                    break;

                case 2:
                    if (item.template.type == 9) {
                        matches[count++] = item;
                    }
                    break;
            }
        }

        // 裁剪数组
        ItemSlot[] trimmed = new ItemSlot[count];
        // Only the first count entries are filled, so they are copied into an exact-size array.
        System.arraycopy(matches, 0, trimmed, 0, count);

        // 冒泡排序
        for (int i = 0; i < trimmed.length; i++) {
            for (int j = i + 1; j < trimmed.length; j++) {

                if (trimmed[i].template.type > trimmed[j].template.type
                    || trimmed[i].template.type == trimmed[j].template.type
                       && trimmed[i].template.id > trimmed[j].template.id) {
                    ItemSlot swap = trimmed[i];
                    trimmed[i] = trimmed[j];
                    trimmed[j] = swap;
                }
            }
        }

        return trimmed;
    }

  
}
