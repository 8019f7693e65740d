/*
 * Runs the in-game menu. It covers a list of seven tabs (character, bag, skills, refining, quests,
 * map, system) and the page behind each, plus achievements, tempering, a buy/sell shop overlay, a
 * community page, banner notices and a scripted tutorial. The field state picks the page, and
 * dirty says whether that page is open or the tab list is showing. handleScreenKey and
 * handleOverlayKey route key codes to per-page handlers, drawScreen and paintOverlay draw, and
 * enterState resets a page as it opens. Yes/no questions go through messageBox with a numeric mode
 * tag and confirm acts on that tag, so a prompt and its follow-up must agree on the number.
 * initMenus and initPanels load the texts, images, minimap tables and animations the drawing code
 * reads, and refining and tempering share the items, selectedIndex and bagOffset fields, rebuilt
 * from Game.player's inventory.
 */
package com.fs.arpg;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main menu screen: screen state and fields, reset, tip and label drawing, key handling
// and refining.
public final class CharacterScreen {
    // Player level required for each refine level of item 200.
    private byte[] requiredRealms = {1, 1, 1, 1, 1, 40, 40, 50, 50};
    /**
     * Receives end() when a page is opened directly (selectSkill, beginRefine, tutorial sub-modes)
     * and begin() when the menu is left from the tab list, after tempering for a waiting listener,
     * or when the tutorial script ends.
     */
    private Lifecycle host;
    /**
     * Index into labels of the notice that paint is animating; showNotices resets it to 0 and
     * paint advances it when a banner finishes.
     */
    private int labelIndex;
    /**
     * Queued notice lines for paint; null means nothing is queued and paint returns at once.
     */
    public String[] labels;
    private String[] bookNames = {"天书", "青元", "玄天"};
    /**
     * false means the seven-entry tab list is showing and keys move between tabs; true means the
     * page for state is open and keys go to its handler. In the shop overlay the same flag means
     * the item grid has the focus instead of the buy/sell tabs.
     */
    boolean dirty = false;
    /**
     * While set, the system page draws the animated saving panel after its list and ignores the
     * confirm key.
     */
    boolean saving;
    /**
     * Page selector: 0 to 6 are the tabs named in tabNames, 7 is achievements, 8 tempering, 9 and
     * 10 the shop's buy and sell lists, 11 the community page.
     */
    int state = 1;
    /**
     * Top visible row of the bag grid; a row is 5 cells and 8 rows are visible, so page 2 shows
     * cells 10 to 49.
     */
    private int page;
    char[] titleText;
    /**
     * Shared by two pages: the help text's pixel scroll on the system page and the top visible row
     * of the shop grid. open(short[]) and the buy/sell switch reset it for the shop.
     */
    private int scrollOffset;
    /**
     * Full pixel height of the help text from its last draw; handleSystemKey uses it to decide
     * whether and how far the text may scroll.
     */
    private int listHeight;
    /**
     * The main quest list has the focus; mainCursor moves inside it and firstVisible is its top
     * row.
     */
    private boolean mainFocused;
    /**
     * The side quest list has the focus; bottomCursor moves inside it and bottomScroll is its top
     * row.
     */
    private boolean sideFocused;
    /**
     * Which quest list header the cursor marks while neither list has the focus: 0 main, 1 side.
     */
    private int questList;
    private int bottomCursor;
    private int bottomScroll;
    private int mainCursor;
    private int firstVisible;
    /**
     * Tempering role switch. When true (begun from bag tab 0), the bag item in selectedItem is the
     * target and items lists the materials; when false, items lists equipment targets and
     * selectedItem is the material.
     */
    private boolean locked = false;
    private BagEntry[] sideQuests;
    private BagEntry[] mainQuests;
    /**
     * The detail view of chosenQuest is open in the quest log.
     */
    private boolean confirmPending;
    /**
     * The item tip over the quest detail view is open; it can only be opened while canConfirm is
     * set.
     */
    private boolean rewardTipOpen;
    private BagEntry chosenQuest;
    /**
     * Recomputed by drawPanels on every frame: true while the shown quest has at least one item
     * reward.
     */
    private boolean canConfirm;
    char[] altName;
    char[] saveLabel;
    char[] helpText;
    char[] attackLabel;
    char[] armorLabel;
    char[] defenseLabel;
    char[] hpLabel;
    char[] qiLabel;
    char[] evasionLabel;
    char[] descText;
    char[] effectText;
    char[] criticalLabel;
    char[] currentAreaLegend;
    char[] markedAreaLegend;
    char[] costText2;
    char[] hintLabel;
    char[] dimText;
    char[] typeLabel;
    char[] equippedText;
    char[] confirmLabel;
    char[] bagTitle;
    char[] okKeyLabel;
    char[] backKeyLabel;
    char[] refineLabel;
    char[] learnLabel;
    char[] equipLabel;
    char[] temperLabel;
    char[] footerText;
    char[] savingText;
    char[] backText;
    /**
     * Message drawn on the state 11 page.
     */
    public char[] screenMessage;
    /**
     * Image 30, sliced by drawIconPanel into the tab and stat panels.
     */
    Image background;
    /**
     * Bag items of the active tab, sorted by type and id; loadSlots rebuilds it whenever the tab
     * or the bag changes.
     */
    private InventoryItem[] gridCells;
    /**
     * Bag item under the grid cursor, or null while the tabs have the focus. Tempering also reads
     * it as target or material, as locked says.
     */
    private InventoryItem selectedItem;
    /**
     * true while the three bag tabs have the focus, false while the grid does.
     */
    private boolean inBag;
    private int tabCount = 3;
    /**
     * Holds the map id from AchievementTracker.getQuestMapId; drawSkillTree marks the area node
     * with that id.
     */
    private int equippedIndex;
    Image frameImage;
    private Image arrowLeft;
    private Image tabImageOff;
    private Image levelDigits;
    private Image countDigits;
    private Image cursorImage;
    private Image badgeImage;
    private Image dimOverlayImage;
    private Image dividerImage;
    Image backgroundImage;
    private Image iconImageA;
    private Image emptyCellImage;
    private Image borderImage;
    private Image barBackground;
    private Image qiGaugeImage;
    private Image barFillImage;
    private Image arrowImage2;
    private Image arrowUpImage;
    Image buttonImage;
    private Image buttonDownImage;
    /**
     * Animation drawn over the qi gauge in paintStatusBars.
     */
    private Animation animation;
    TextTable textLoader;
    BitmapFont textRenderer;
    MessageBox messageBox;
    private Menu activeDialog;
    private RoleManager gameState;
    private InputState inputState;
    ImageCache imageLoader;
    private SpriteLoader widgetHost;
    /**
     * Row-to-entry map for the system list: drawPage picks a label and handleSystemKey an action
     * from the value at the cursor row, not from the row number.
     */
    private int[] systemEntries = {0, 1, 2, 3, 4, 5, 6};
    private int menuCursor = 0;
    /**
     * System sub-page: 0 the entry list, 3 the volume gauge, 4 the help text.
     */
    int cursorPos;
    char[] equipText;
    char[] loadLabel;
    char[] soundLabel;
    char[] helpLabel;
    char[] exitLabel;
    char[] achievementsLabel;
    char[] defenseChars;
    /**
     * Bag tab, passed to collectItemsByType as its category: 0 equipment, 1 item types 0, 7 and 8,
     * 2 type 9.
     */
    private int activeTab;
    /**
     * Cursor index into gridCells; it becomes -1 when the last item of a tab is used, and leaving
     * the grid resets it to 0.
     */
    private int itemIndex;
    private char[] rewardTipName;
    private char[] rewardTipText;
    /**
     * Draw counter for the hero's walking frame on the character page.
     */
    private int frameCounter;
    /**
     * The item action list (tipText) is open over the bag grid and takes the keys.
     */
    boolean inSubMenu;
    /**
     * Number of lines in the action list; actionCursor is the highlighted one.
     */
    private int actionCount;
    private int actionCursor;
    private char[] statusChars;
    /**
     * Space-separated action words, drawn one per line by drawTextBox.
     */
    private char[] tipText;
    private int tipHeight;
    private int tipWidth;
    /**
     * Action code per line of the list (0 temper, 2 equip, 3 refine, 4 close, 5 use); six slots,
     * more than the at most four lines that are built.
     */
    private int[] lineActions;
    private Image barImage;
    private Image headerImage;
    private Image sideImageC;
    private Image sideImageD;
    /**
     * Refine-page animation for category 0, loaded from sprite set 12; the refine code switches
     * its state and action fields.
     */
    private Animation panel;
    /**
     * Second category 0 refine animation, sprite set 128, whose state follows the item's level
     * through typeToFlag.
     */
    private Animation effectPanel;
    /**
     * Refine or temper list built by buildSlotList or loadItemList; null when a category has
     * nothing to show.
     */
    private InventoryItem[] items = null;
    /**
     * On the refine page, true while the three category tabs have the focus and false while the
     * item row does.
     */
    private boolean browsing = true;
    /**
     * Refine category 0, 1 or 2 in the order of sectionNames; it is also buildSlotList's type.
     */
    private int categoryId = 0;
    /**
     * Cursor into items; bagOffset is the first of the seven entries shown in the slot row.
     */
    private int selectedIndex = 0;
    private int bagOffset = 0;
    /**
     * A refine animation is playing; handleRefineKey ignores every key until its last step clears
     * this.
     */
    public boolean animating = false;
    /**
     * Step of the running refine animation, advanced once per draw by drawRefineAnimation or
     * drawRefineResult.
     */
    private int animStep;
    /**
     * Minimap tables from initMenus, parallel arrays indexed by node: area id, label and centre x
     * and y.
     */
    short[] areaIds;
    char[][] areaNames;
    short[] mapNodeX;
    short[] mapNodeY;
    /**
     * Box size of every node on the map, read as signed bytes.
     */
    int mapBoxWidth;
    int mapBoxHeight;
    /**
     * Top-left of the map view in map coordinates; updateCursor centres it and updateScreen pans
     * it.
     */
    private int mapScrollX;
    private int mapScrollY;
    /**
     * Largest node x and y plus a 20-pixel margin; updateScreen's pan limits use them.
     */
    int mapWidth;
    int mapHeight;
    /**
     * skillPoints a refine costs, set by applyItemInfo.
     */
    private int qiCost;
    /**
     * Cost materials of the selected refine: item, count needed, count owned when applyItemInfo
     * ran, and name; all four arrays hold costItemCount entries.
     */
    private int costItemCount;
    private InventoryItem[] costItems;
    private int[] costCounts;
    private int[] ownedCounts;
    private String[] costNames;
    /**
     * Lines of the refine or temper detail text; drawDetailText draws the first as the title.
     */
    private String[] detailLines = null;
    /**
     * Line count drawDetailText uses to decide whether to scroll; for descriptions it is an
     * estimate from the wrapped height.
     */
    private int lineCount = 0;
    /**
     * Pixel scroll of the detail text; it starts at -16 so the text first appears one line below
     * the top.
     */
    private int scrollPos = 0;
    /**
     * Set when the item is at its max level; the second detail line is then the max-level note and
     * is drawn in the title colour.
     */
    private boolean hasExtraLine = false;
    private String[] tabNames = {"角色", "物品", "法诀", "炼化", "任务", "地图", "系统"};
    /**
     * Number of trailing dots shown on the saving text, 0 to 3.
     */
    int saveStep;
    /**
     * HP value the white damage trail still reaches; 0 means it is unset.
     */
    private int hpTrail;
    private String[] tabLabels = {"装备", "物品", "材料"};
    /**
     * Map links as node index pairs plus a drawing kind per link.
     */
    short[] edgeFrom;
    short[] edgeTo;
    byte[] edgeKinds;
    /**
     * Achievement category 0 to 4; 4 is the records table, which has no id list.
     */
    private int achievementCategory;
    /**
     * First visible achievement row; listIndex is the cursor row.
     */
    private int listScroll;
    private int listIndex;
    /**
     * Field initialisers run before the constructor, and achievementCategory is declared above with no value,
     * so this always uses achievementCategory 0.
     */
    private int[] achievementIds = Achievements.getInstance().getSortedIds(achievementCategory);
    /**
     * true while the achievement category column has the focus, false while the list does.
     */
    private boolean bookListActive = true;
    /**
     * Step counter for drawModeFrame, shared by the notice banners and the refine result banner;
     * each caller increments it before drawing.
     */
    private int activeScroll;
    /**
     * Bar frame per refine level, 3 down to 1, built by applyItemInfo.
     */
    private int[] barFrames;
    private String[] sectionNames = {"仙剑", "装备", "符箓"};
    private Image iconA;
    private Image iconB;
    private Image iconC;
    private Image minimapImage;
    private Image characterSheet;
    private Image cursorFrame;
    Image nameFrame;
    private Image slotDivider;
    private Image gauge;
    /**
     * Skill page mode: true inside the 3x3 skill grid of bookType, false while choosing among the
     * three books.
     */
    private boolean skillGridOpen;
    /**
     * Book shown on the skill page, 0 to 2.
     */
    private int bookType;
    /**
     * Cell 0 to 8 in the current book's grid.
     */
    private int columnIndex;
    /**
     * 27 entries (3 books of 9 skills), each of the form name|description, filled by initHud.
     */
    private String[] skillNames;
    private String skillName;
    private String skillCostText;
    private String skillLevelText;
    /**
     * Description of the current skill, or the reward requirement text while rewardSelected is
     * set.
     */
    private char[] blockedMessage;
    /**
     * Reward item id per book, indexed by bookType.
     */
    private short[] bookRewardIds = {502, 505, 506};
    /**
     * The reward entry under the grid is selected instead of a cell.
     */
    private boolean rewardSelected;
    /**
     * The shop overlay is open; it is cleared when the overlay is closed from its tabs.
     */
    boolean overlayOpen;
    /**
     * Item ids in the current shop list; allItems keeps the list passed to open so switching back
     * to buying can rebuild it.
     */
    private short[] shownItems;
    private short[] allItems;
    /**
     * The shop's quantity dialog is showing and takes the keys.
     */
    private boolean showDialog;
    private char[] buyTitle;
    private char[] buyTitleAlt;
    private char[] sellTitle;
    private char[] sellTitleAlt;
    private char[] coinsLabel;
    /**
     * Chosen quantity: 0 up to maxQuantity when buying, or up to the stack size when selling.
     */
    private int quantity;
    private int maxQuantity;
    /**
     * Pixel width of quantity's digits, used to place the right arrow.
     */
    private int quantityWidth;
    /**
     * Set by a quantity change so the pressed arrow is nudged for one frame; lastWasDecrease picks
     * which arrow.
     */
    private boolean quantityChanged;
    private boolean lastWasDecrease;
    private int refundStacks;
    /**
     * Cursor in the shop grid, an index into shownItems.
     */
    private int cursorIndex;
    /**
     * Bag entry under the sell cursor, or null on an empty sell list.
     */
    private InventoryItem sellItem;
    /**
     * Item id under the buy cursor.
     */
    private short pendingItemId;
    private char[] shopItemText;
    private char[] shopItemName;
    /**
     * Price shown for the cursor item: full cost when buying, a quarter of it when selling.
     */
    private int priceValue;
    /**
     * Result item of the selected recipe, parsed from its attribute text.
     */
    private InventoryItem craftResult;
    /**
     * The tutorial script is running; updateTutorial does nothing while this is false.
     */
    boolean tutorialActive;
    /**
     * Key code a type 204 record waits for.
     */
    int requiredKey;
    /**
     * Tutorial script; records are read in sequence and never re-read.
     */
    ByteStreamReader scriptReader;
    /**
     * A record is waiting (dialog, message or key); updateTutorial returns at once until it is
     * cleared.
     */
    boolean waiting;
    /**
     * Total records in the script; currentStep counts the ones finished without waiting.
     */
    int scriptLength;
    int currentStep;
    int tutorialMode;
    /**
     * Tutorial highlight rectangle; highlightOn says whether paintTutorial draws it.
     */
    private int highlightX;
    private int highlightY;
    private int highlightW;
    private int highlightH;
    private boolean highlightOn;
    /**
     * Inset 0 to 3 of the blinking highlight.
     */
    private int blinkPhase;
    char[] marqueeText;
    int marqueeX;
    int marqueeY;
    int marqueeWidth;
    /**
     * Set while notices are queued and cleared by paint after the last banner ends.
     */
    boolean suppressNotices;
    BagEntry pendingTask;

    /**
     * Only the shared singletons and collaborators are stored here; texts, images and map data
     * come later from initMenus, initPanels and initHud.
     */
    public CharacterScreen(Lifecycle host, MessageBox messageBox, InputState inputState) {
        marqueeText = null;
        // The shared singletons are captured once here. activeDialog keeps whatever
        // Game.actionMenu holds at construction.
        textRenderer = BitmapFont.getInstance();
        textLoader = TextTable.getInstance();
        activeDialog = Game.actionMenu;
        gameState = RoleManager.getInstance();
        imageLoader = ImageCache.getInstance();
        widgetHost = SpriteLoader.getInstance();
        this.host = host;
        this.inputState = inputState;
        this.messageBox = messageBox;
    }

    /**
     * Returns to the tab list with the first tab highlighted: recentres the map on the current
     * area, clears dirty, and sets state and cursorPos to 0. updateCursor reads the minimap
     * tables, so initMenus must have run first.
     */
    public final void open() {
        updateCursor();
        dirty = false;
        state = 0;
        cursorPos = 0;
        switch (state) {
            case 0:
                this.showStatusLine();
                return;
            case 1:
                this.dirty = true;
                return;
            case 2:
                this.dirty = true;
                return;
            case 4:
                this.dirty = true;
                return;
            case 5:
                this.dirty = true;
                this.updateCursor();
                return;
            case 6:
                this.menuCursor = 0;
                this.dirty = true;
                return;
            case 7:
                this.achievementCategory = 0;
                this.listIndex = 0;
                this.listScroll = 0;
                this.dirty = true;
                break;
            default:
                break;
        }
    }

    /**
     * Draws a 64-pixel-wide panel from the first 32 columns of background: the slice at x and a
     * mirrored copy anchored TOP|RIGHT (24) whose right edge is at x + 64.
     */
    private void drawIconPanel(Graphics graphics, int x, int y, int extra) {
        DrawUtil.drawAt(graphics, background, x, y, 0, 0, 32, background.getHeight());
        DrawUtil.drawTransformed(graphics, background, 0, 0, 32, background.getHeight(), 2, x + 64, y, 24);
    }

    /**
     * A color of 0 or below skips the fill, so callers pass 0 or -1 to get only a frame over what
     * is already drawn.
     */
    private void drawFilledPanel(Graphics graphics, int x, int y, int w, int h, int color) {
        if (color > 0) {
            graphics.setColor(color);
            graphics.fillRect(x, y, w, h);
        }
        drawFramedBox(graphics, x, y, w, h);
    }

    /**
     * Outline of w by h at (x, y) with a tab image centred on the top edge, arrowLeft 5 left and 3
     * above the top-left corner, and a mirrored copy anchored TOP|RIGHT 6 pixels past the right
     * edge.
     */
    private final void drawFramedBox(Graphics graphics, int x, int y, int w, int h) {
        int width = arrowLeft.getWidth();
        int height = arrowLeft.getHeight();
        graphics.setColor(4276288);
        graphics.drawRect(x, y, w, h);
        graphics.drawImage(tabImageOff, x + (w >> 1) - (tabImageOff.getWidth() >> 1), y, 0);
        DrawUtil.drawAt(graphics, arrowLeft, x - 5, y - 3, 0, 0, width, height);
        DrawUtil.drawTransformed(graphics, arrowLeft, 0, 0, width, height, 2, x + w + 6, y - 3, 24);
    }

    /**
     * The left soft label is the ok text when showFirst is set and the right one the back text
     * when showSecond is set; a false flag leaves that side blank.
     */
    public final void drawScreenFrame(Graphics graphics, boolean showFirst, boolean showSecond) {
        char[] text = null;
        if (showFirst) {
            text = okKeyLabel;
        }
        drawTwoLabels(graphics, text, showSecond ? backKeyLabel : null);
    }

    /**
     * kind is a Graphics anchor: 36 is BOTTOM|LEFT, 40 BOTTOM|RIGHT, 33 BOTTOM|HCENTER. The 41 by
     * 18 box is shifted so (x, y) is that anchor point; kind 40 at (238, 318) draws the box from
     * (197, 300).
     */
    private static void drawButtonBackground(Graphics graphics, int x, int y, int kind) {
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

    /**
     * Left label in a box at the bottom-left corner and right label at the bottom-right, with
     * fixed text positions; a null label leaves its corner empty.
     */
    private void drawTwoLabels(Graphics graphics, char[] first, char[] second) {
        if (first != null) {
            drawButtonBackground(graphics, 2, 318, 36);
            textRenderer.drawShadowedText(graphics, first, 9, 303, 5217929, 0);
        }
        if (second != null) {
            drawButtonBackground(graphics, 238, 318, 40);
            textRenderer.drawShadowedText(graphics, second, 205, 303, 5217929, 0);
        }
    }

    /**
     * Same two corners as drawTwoLabels plus a centred third label, whose box spans x 100 to 141.
     */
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
        (player = Game.player).name.toCharArray();
        StringBuffer buffer = new StringBuffer();
        textLoader.appendText((short) 35, buffer);
        buffer.append(':');
        buffer.append(player.getRealm());
        buffer.toString().toCharArray();
    }

    /**
     * Draws the player's money on row y, centred on x 120.
     */
    private final void drawLabelAt(Graphics graphics, int y) {
        graphics.setColor(16445858);
        drawPlayerPanel(graphics, 120, y);
    }

    /**
     * The number starts at x and the coin icon sits 25 pixels to its left.
     */
    private final void drawPlayerPanel(Graphics graphics, int x, int y) {
        graphics.setColor(16445858);
        textRenderer.drawNumber(graphics, Game.player.getMoney(), x, y);
        graphics.drawImage(iconImageA, x - 25, y, 0);
    }

    /**
     * Draws the action list text tipText in a box centred on the 240 by 320 screen.
     */
    public final void drawCenteredTip(Graphics graphics) {
        // Subtraction binds tighter than the shift, so this is (240 - tipWidth) / 2. With
        // tipWidth 100 the box starts at x 70, then at 62 after the 8-pixel shift below.
        int x = 240 - tipWidth >> 1;
        // Vertical centring works the same way: tipHeight 48 puts the top at 136.
        int y = 320 - tipHeight >> 1;
        // drawTextBox takes x - 8 as the box's left edge.
        drawTextBox(graphics, tipText, x - 8, y);
    }

    /**
     * Draws text as a framed list of its space-separated words, one 16-pixel line each, sized by
     * tipWidth and tipHeight rather than by the text. A null text draws nothing, which hides a
     * closed action list.
     */
    private final void drawTextBox(Graphics graphics, char[] text, int x, int y) {
        if (text == null) {
            return;
        }
        // The box is 8 pixels wider and 6 taller than the text area. With tipWidth 100 and
        // tipHeight 40 it is 108 by 46.
        int boxWidth = tipWidth + 8;
        int boxHeight = tipHeight + 6;
        // A box that would cross the right edge is moved to end 5 pixels left of x: x 200 with a
        // 108-wide box becomes x 87.
        if (x + boxWidth > 240) {
            x -= boxWidth + 5;
        }
        // Fill first, then a one-pixel border just outside the fill on all four sides, leaving the
        // four corner pixels open.
        graphics.setColor(7303767);
        graphics.fillRect(x, y, boxWidth, boxHeight);
        graphics.setColor(10418462);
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
            // Counts characters up to the next space or the end; the outer loop then skips that
            // space, so two spaces in a row give an empty line.
            for (int j = start; j < text.length && text[j] != ' '; j++) {
                wordLen++;
            }
            // actionCursor picks the highlighted line. handleKey keeps it within 0..actionCount-1.
            if (lineIndex == actionCursor) {
                graphics.setColor(3026981);
                // The highlight bar spans the whole box width and is 13 pixels tall, starting one
                // pixel above the text row.
                graphics.fillRect(x, lineY - 1, boxWidth, 13);
                graphics.setColor(16711422);
            } else {
                graphics.setColor(15129624);
            }
            // Each word is measured separately so it can be centred on its own line.
            int textWidth = textRenderer.measureTextRange(text, start, wordLen);
            // Each word is centred in the tipWidth-wide text area, which starts 5 pixels in
            // from the box's left edge.
            textRenderer.drawTextLines(graphics, text, start, wordLen, x + 4 + 1 + (tipWidth - textWidth >> 1), lineY);
            lineY += 16;
            lineIndex++;
        }
    }

    /**
     * Keys for the bag's item action list: -7 closes it, the confirm keys run the highlighted
     * line's action from lineActions, and -2/56 and -1/50 move the highlight.
     */
    public final void handleKey(int key) {
        switch (key) {
            case -7:
                // Clearing tipText makes drawTextBox skip the box.
                inSubMenu = false;
                tipText = null;
                return;
            case -6:
            case -5:
            case 53:
                {
                    // With no item under the cursor the confirm keys do nothing and the list stays
                    // open.
                    if (selectedItem != null) {
                        Player player;
                        InventoryItem[] equippedItems = (player = Game.player).equippedItems;
                        // getSlot is 1-based here: slot 1 is equippedItems[0].
                        int slot = this.selectedItem.getSlot();
                        short itemId = this.selectedItem.getId();
                        // lineActions maps the highlighted line to an action. 0 opens the item
                        // list (state 8), 2 equips, 3 opens the refine page on the item
                        // (selectSkill), and 5 uses the item.
                        switch (this.lineActions[this.actionCursor]) {
                            case 0:
                                // Tab 0 tempers with this item as the target and lists materials;
                                // tab 1 lists equipment with this item as the material.
                                // loadItemList builds the list either way.
                                if (this.activeTab == 0) {
                                    this.locked = true;
                                } else if (this.activeTab == 1) {
                                    this.locked = false;
                                }
                                // A non-empty list also leaves items, selectedIndex and the first
                                // entry's description ready for the state 8 page.
                                if (this.loadItemList(this.locked) != null && this.loadItemList(this.locked).length != 0) {
                                    this.state = 8;
                                    break;
                                }
                                this.messageBox.showText("没有符箓，无法淬炼");
                                // Returning here skips the inSubMenu reset below, so the list
                                // stays open behind the message.
                                return;
                            case 2:
                                {
                                    InventoryItem previous;
                                    // Choosing equip on the item already in its slot changes
                                    // nothing.
                                    if ((previous = equippedItems[slot - 1]) != this.selectedItem) {
                                        if (this.selectedItem.def.requiredLevel > Game.player.getRealm()) {
                                            StringBuffer buffer;
                                            (buffer = new StringBuffer()).append(this.selectedItem.def.name)
                                                    .append("需要等级").append(this.selectedItem.def.requiredLevel)
                                                    .append("您当前等级").append(Game.player.getRealm());
                                            buffer.append("，等级不够无法装备。");
                                            this.messageBox.show(buffer.toString().toCharArray());
                                            break;
                                        }
                                        // The old item is unequipped before the new one is
                                        // equipped, and stats are recalculated only after the slot
                                        // holds the new item.
                                        if (previous != null) {
                                            previous.unequip();
                                        }
                                        this.selectedItem.equip();
                                        equippedItems[slot - 1] = this.selectedItem;
                                        player.recalcStats();
                                    }
                                    break;
                                }
                            case 3:
                                this.selectSkill(this.selectedItem.def.id);
                                break;
                            case 5:
                                {
                                    // One unit leaves the bag before use() runs; consumables then
                                    // refresh the potion slots, the tab is rebuilt and the cursor
                                    // clamped. Using the last of six single items at index 5
                                    // leaves five items and index 4.
                                    player.removeOneItem(this.selectedItem.getId());
                                    this.selectedItem.use();
                                    if (InventoryItem.isConsumable(itemId)) {
                                        player.refreshPotions();
                                    }
                                    this.loadSlots(this.activeTab);
                                    this.selectedItem = null;
                                    if (this.itemIndex >= this.gridCells.length) {
                                        this.itemIndex = this.gridCells.length - 1;
                                    }
                                    // An emptied tab leaves itemIndex at -1 and selectedItem null.
                                    if (this.itemIndex != -1) {
                                        this.selectedItem = this.gridCells[this.itemIndex];
                                        this.textRenderer.resetScroll();
                                    }
                                    // Scene actors and achievements are refreshed because the bag
                                    // changed.
                                    Game.navigator.refreshActors();
                                    AchievementTracker.getInstance().refresh();
                                    break;
                                }
                            default:
                                break;
                        }
                        // Every path that reaches here closes the list, including the close action
                        // 4, which falls into the default case.
                        this.inSubMenu = false;
                    }
                    return;
                }
            case -2:
            case 56:
                // Moves the highlight down, stopping at the last of actionCount lines.
                if (actionCursor < actionCount - 1) {
                    actionCursor++;
                }
                return;
            case -1:
            case 50:
                if (actionCursor > 0) {
                    actionCursor--;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Forced refine, run by confirm for mode 130 after the shortage prompt. It requires
     * skillPoints of at least 2 x qiCost, starts the refine animation, calls addItem for every
     * cost item with its count and false, takes qiCost from skillPoints and uses the selected
     * item.
     */
    private void applyRefine() {
        // A forced refine needs qi of at least twice qiCost.
        if (Game.player.skillPoints < qiCost << 1) {
            messageBox.showText("真元不足");
            return;
        }
        // animating blocks refine-page keys, and the refine draw methods advance animStep from 0
        // on each draw.
        animating = true;
        animStep = 0;
        if (categoryId == 0) {
            // Category 0 switches the panel animation to state 1 for the refine effect.
            panel.state = 1;
            panel.start();
        }
        InventoryItem selected = items[selectedIndex];
        int length = costItems.length;
        for (int i = 0; i < length; i++) {
            Game.player.addItem(costItems[i].def.id, costCounts[i], false);
        }
        Game.player.skillPoints -= qiCost;
        selected.use();
        // A recipe (type 10) leaves the bag after use unless its result is type 8.
        if (selected.def.type == 10 && craftResult.def.type != 8) {
            Game.player.removeOneItem(selected.getId());
        }
    }

    /**
     * Plain refine, run by confirm for mode 119: the same animation start and recipe handling as
     * applyRefine, without the cost-item loop or a skillPoints change in this method.
     */
    private void useRefineItem() {
        animating = true;
        animStep = 0;
        if (categoryId == 0) {
            panel.state = 1;
            panel.start();
        }
        InventoryItem selected;
        (selected = items[selectedIndex]).use();
        if (selected.def.type == 10 && craftResult.def.type != 8) {
            Game.player.removeOneItem(selected.getId());
        }
    }

    /**
     * Checks run in order and the first failure shows a message and stops: animation running, max
     * level reached (recipes exempt), too little qi, the realm gate for item 200, then each
     * material. Passing all asks with mode 119; a missing material offers the forced refine with
     * mode 130 instead.
     */
    private void showRefineConfirm() {
        if (animating) {
            return;
        }
        if (items[selectedIndex].def.type != 10 && items[selectedIndex].level >= items[selectedIndex].getMaxLevel()) {
            messageBox.showText("已达到最高级");
            return;
        }
        if (Game.player.skillPoints < qiCost) {
            messageBox.showText("真元不足，无法炼化");
            return;
        }
        // InventoryItem 200 is gated by the player's realm. requiredRealms is indexed by the current refine level,
        // so an item at level 5 needs realm 40 to reach level 6.
        if (items[selectedIndex].def.id == 200 && requiredRealms[items[selectedIndex].level] > Game.player.getRealm()) {
            StringBuffer buffer = new StringBuffer("炼化").append(items[selectedIndex].level + 1)
                    .append("等级的离天主角需要达到")
                    .append(requiredRealms[items[selectedIndex].level]).append("级");
            messageBox.showText(buffer.toString());
            return;
        }
        for (int i = 0; i < costItemCount; i++) {
            // A shortage of item 400 does not count while the player holds at least one item 424;
            // drawStatsPage shows that slot's owned count as a dash.
            if (ownedCounts[i] < costCounts[i] && (costItems[i].def.id != 400 || !Game.player.hasItem((short) 424, 1))) {
                StringBuffer buffer;
                (buffer = new StringBuffer()).append("缺少足够的").append(costItems[i].def.name)
                        .append("，无法炼化。&")
                        .append("是否消耗{双倍真元}强行炼化？&需要消耗")
                        .append(qiCost << 1).append("点}真元。");
                // The mode is set differently for this shortage prompt than for the plain confirm
                // below.
                messageBox.mode = 130;
                messageBox.showChoice(buffer.toString().toCharArray());
                return;
            }
        }
        // Mode 119 makes confirm run useRefineItem.
        messageBox.mode = 119;
        messageBox.showChoice("确认是否立刻进行炼化".toCharArray());
    }

    // Category 0: equippable items, 1: item types 0, 7 and 8, 2: item type 9.
    private static InventoryItem[] collectItemsByType(int category) {
        int count;
        // Sized for the whole bag and trimmed after filtering.
        InventoryItem[] result = new InventoryItem[count = Game.player.getItemCount()];
        int resultCount = 0;
        // Walks the bag from its last entry; the sort below decides the final order.
        for (int index = count - 1; index >= 0; index--) {
            InventoryItem item = (InventoryItem) Game.player.items.valueAt(index);
            if (category == 0 && item.def.isEquipment()) {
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
        // trimmed holds exactly the matches, in the order they were found.
        InventoryItem[] trimmed = new InventoryItem[resultCount];
        System.arraycopy(result, 0, trimmed, 0, resultCount);
        int length = trimmed.length;
        // Sorted by type, and by id within a type.
        for (int i = 0; i < length; i++) {
            // An exchange sort: (type 2, id 5), (1, 9), (1, 3) becomes (1, 3), (1, 9), (2, 5).
            for (int j = i + 1; j < length; j++) {
                if (trimmed[i].def.type > trimmed[j].def.type
                        || trimmed[i].def.type == trimmed[j].def.type && trimmed[i].def.id > trimmed[j].def.id) {
                    InventoryItem swap = trimmed[i];
                    trimmed[i] = trimmed[j];
                    trimmed[j] = swap;
                }
            }
        }
        return trimmed;
    }

    /**
     * Builds the refine list for a category. Category 0 holds only bag item 200; category 1 holds
     * owned ids 500 to 506, the bag's other equipment and placeholder ids 528, 529 and 530;
     * category 2 holds owned ids 507 to 527. The result is sorted by type with entries passing
     * Game.player.hasEquipped moved to the front, and null is returned when it is empty.
     */
    private InventoryItem[] buildSlotList(int type) {
        // Each of the three groups starts with six places: owning 500, 201 and 202 leaves
        // needWeapon at 3, so three 528 placeholders are added.
        int needWeapon = 6;
        int needArmor = 6;
        int needRing = 6;
        int capacity = Game.player.getItemCount();
        // Owned ids and bag items are bag entries; the placeholders (at most 18) come on top.
        InventoryItem[] filtered = new InventoryItem[capacity + 18];
        int count = 0;

        if (type == 1) {
            for (int i = 0; i <= 2; i++) {
                // Owned ids in this range are listed as new InventoryItem objects built from the
                // id, not as the bag entries.
                if (Game.player.getItemAmount((short) (500 + i)) != 0) {
                    filtered[count++] = new InventoryItem((short) (500 + i));
                    needWeapon--;
                }
            }
            for (int i = 0; i <= 2; i++) {
                if (Game.player.getItemAmount((short) (503 + i)) != 0) {
                    filtered[count++] = new InventoryItem((short) (503 + i));
                    needArmor--;
                }
            }
            for (int i = 0; i <= 0; i++) {
                if (Game.player.getItemAmount((short) (506 + i)) != 0) {
                    filtered[count++] = new InventoryItem((short) (506 + i));
                    needRing--;
                }
            }
            // Ids 201 to 218 only use up places and are not added by these loops. A need count
            // that goes negative adds no placeholders, because the padding loops run while i <
            // need.
            for (int i = 0; i <= 5; i++) {
                if (Game.player.getItemAmount((short) (201 + i)) != 0) {
                    needWeapon--;
                }
            }
            for (int i = 0; i <= 5; i++) {
                if (Game.player.getItemAmount((short) (207 + i)) != 0) {
                    needArmor--;
                }
            }
            for (int i = 0; i <= 5; i++) {
                if (Game.player.getItemAmount((short) (213 + i)) != 0) {
                    needRing--;
                }
            }
        } else if (type == 2) {
            for (int i = 0; i <= 20; i++) {
                if (Game.player.getItemAmount((short) (507 + i)) != 0) {
                    filtered[count++] = new InventoryItem((short) (507 + i));
                }
            }
        }

        // Category 2 skips the bag; category 0 takes only item 200 and category 1 every other
        // equipment item.
        for (int i = 0; i < capacity && type != 2; i++) {
            InventoryItem item = (InventoryItem) Game.player.items.valueAt(i);
            if (type == 0 && item.def.id == 200) {
                filtered[count++] = item;
            } else if (type == 1 && item.def.isEquipment()
                    && item.def.id != 200) {
                filtered[count++] = item;
            }
        }

        // pad each group with placeholder items
        if (type == 1) {
            // Placeholders go after all real entries, in group order, before sorting.
            for (int i = 0; i < needWeapon; i++) {
                filtered[count++] = new InventoryItem((short) 528);
            }
            for (int i = 0; i < needArmor; i++) {
                filtered[count++] = new InventoryItem((short) 529);
            }
            for (int i = 0; i < needRing; i++) {
                filtered[count++] = new InventoryItem((short) 530);
            }
        }

        // selectItemType treats null as an empty category.
        if (count == 0) {
            return null;
        }
        InventoryItem[] result = new InventoryItem[count];
        System.arraycopy(filtered, 0, result, 0, count);
        int length = result.length;
        for (int i = 0; i < length; i++) {
            for (int j = i + 1; j < length; j++) {
                // Ascending sort by type; an entry with type 10 is never moved forward
                // from the slot it holds while it is the left element.
                if (result[i].def.type > result[j].def.type
                        && result[i].def.type != 10) {
                    InventoryItem tmp = result[i];
                    result[i] = result[j];
                    result[j] = tmp;
                }
            }
        }

        // move matching items ahead of the others, keeping their order
        InventoryItem[] sorted = result;
        int len = sorted.length;
        for (int i = 0; i < len; i++) {
            InventoryItem current = sorted[i];
            // Each equipped entry moves left past unequipped ones and stops behind the nearest
            // equipped one, keeping both groups in order: [A, B, C] with only C equipped becomes
            // [C, A, B]; with A and C equipped it becomes [A, C, B].
            if (Game.player.hasEquipped(current.def, current.level)) {
                int insertAt = 0;
                for (int j = i; j > 0; j--) {
                    if (Game.player.hasEquipped(sorted[j - 1].def,
                            sorted[j - 1].level)) {
                        insertAt = j;
                        break;
                    }
                    sorted[j] = sorted[j - 1];
                }
                sorted[insertAt] = current;
            }
        }
        // sorted is result itself, so returning result returns the reordered array.
        return result;
    }

    /**
     * The bag tab number doubles as the collectItemsByType category.
     */
    private void loadSlots(int tab) {
        gridCells = collectItemsByType(tab);
    }

    /**
     * Tempering, run by confirm for mode 111, with srcItem as the target and dstItem as the
     * material. An equipped target is taken out of its slot, an old temper is detached,
     * dstItem.replaceWith(srcItem) runs, and the target is re-equipped with stats recalculated.
     * One unit of the material then leaves the bag and the bag tab is reloaded with the cursor on
     * the target.
     */
    private void applyRecipeSelection() {
        InventoryItem srcItem = locked ? selectedItem : items[selectedIndex];
        InventoryItem dstItem = !locked ? selectedItem : items[selectedIndex];
        InventoryItem equippedBackup = Game.player.equippedItems[srcItem
                .getSlot() - 1];
        // Only a target that is the item in its slot is unequipped; it goes back into the slot
        // below once the change is done.
        if (srcItem == equippedBackup) {
            srcItem.unequip();
            Game.player.equippedItems[srcItem.getSlot() - 1] = null;
        }
        if (srcItem.isRefined()) {
            srcItem.detach();
        }
        dstItem.replaceWith(srcItem);
        if (srcItem == equippedBackup) {
            srcItem.equip();
            Game.player.equippedItems[srcItem
                    .getSlot() - 1] = srcItem;
            Game.player.recalcStats();
        }
        Game.player.removeOneItem(dstItem.getId());
        // Tab 0 when the temper began from the equipment tab (locked), otherwise tab 1.
        activeTab = locked ? 0 : 1;
        loadSlots(activeTab);
        // Finds the target in the rebuilt tab; if it is missing, itemIndex keeps its old value and
        // is only clamped.
        for (int i = 0; i < gridCells.length; i++) {
            if (gridCells[i] == srcItem) {
                itemIndex = i;
            }
        }
        if (itemIndex >= gridCells.length) {
            itemIndex = gridCells.length - 1;
        }
        selectedItem = gridCells[itemIndex];
        textRenderer.resetScroll();
        // Scrolls so the cursor row is the last visible one: index 47 gives page 2, showing cells
        // 10 to 49. Lower indexes keep the current page.
        if (itemIndex >= 40) {
            page = (itemIndex - 40) / 5 + 1;
        }
        // A waiting script listener gets event 200 and is dropped, and the host restarts via
        // begin(); otherwise the menu goes back to the bag page.
        if (Game.navigator.listener != null) {
            host.begin();
            Game.navigator.listener.onEvent(200, 0, null);
            Game.navigator.listener = null;
            messageBox.showText(new String(srcItem.def.name) + "淬炼成功");
            selectedIndex = 0;
            bagOffset = 0;
            return;
        }
        state = 1;
        messageBox.showText(new String(srcItem.def.name) + "淬炼成功");
        selectedIndex = 0;
        bagOffset = 0;
    }

    /**
     * Resets the page for the current state as it opens. Callers set state first and dirty
     * afterwards, so the page is ready before its first draw.
     */
    public final void enterState() {
        switch (state) {
            case 0:
                showStatusLine();
                return;
            case 1:
                // The bag opens on tab 0 with the tabs focused and nothing selected.
                inBag = true;
                selectedItem = null;
                rewardTipName = null;
                rewardTipText = null;
                activeTab = 0;
                textRenderer.resetScroll();
                loadSlots(0);
                return;
            case 2:
                // The skill page opens on book 0, cell 0, outside the grid.
                columnIndex = 0;
                bookType = 0;
                skillGridOpen = false;
                loadSkillInfo(bookType);
                return;
            case 3:
                // The refine page opens on category 0 with the tabs focused.
                browsing = true;
                categoryId = 0;
                selectItemType(0);
                break;
            case 4: {
                questList = 0;
                textRenderer.resetScroll();
                // Quest lists are fetched again on every entry.
                mainQuests = AchievementTracker.getInstance().getMainQuests();
                mainCursor = 0;
                firstVisible = 0;
                // The top of the list starts at the first quest in progress.
                int count = mainQuests.length;
                for (int i = 0; i < count; i++) {
                    if (mainQuests[i].isInProgress()) {
                        firstVisible = i;
                        mainCursor = i;
                        break;
                    }
                }
                // Keeps a window of 4 rows filled. For example, with 10 entries and the in-progress
                // one at 8, firstVisible becomes 6.
                if (firstVisible >= mainQuests.length - 4 + 1) {
                    firstVisible = mainQuests.length - 4;
                }
                // sideQuests may be null; handleQuestKey and drawQuestList check for that.
                sideQuests = AchievementTracker.getInstance().getSideQuests();
                bottomScroll = 0;
                bottomCursor = 0;
                confirmPending = false;
                mainFocused = false;
                return;
            }
            case 5:
                // Held keys are cleared as the map page opens.
                inputState.held = 0;
                equippedIndex = AchievementTracker.getInstance()
                        .getQuestMapId();
                return;
            case 6:
                cursorPos = 0;
                menuCursor = 0;
                return;
            case 7:
                // Achievements open on category 0 with the ids sorted for it.
                achievementCategory = 0;
                achievementIds = Achievements.getInstance()
                        .getSortedIds(achievementCategory);
                return;
            default:
                break;
        }
    }

    /**
     * Centres the map view on the node of the current map. The scroll is the node's centre minus
     * half the screen (120, 160), clamped at 0 but not at the far edge: a node at x 90 gives 0 and
     * one at x 300 gives 180. With no matching node the scroll stays as it was.
     */
    public final void updateCursor() {
        int mapId = Game.map.id;
        int count = areaIds.length;
        for (int j = 0; j < count; j++) {
            if (areaIds[j] == mapId) {
                mapScrollX = mapNodeX[j] - 120;
                if (mapScrollX < 0) {
                    mapScrollX = 0;
                }
                mapScrollY = mapNodeY[j] - 160;
                if (mapScrollY < 0) {
                    mapScrollY = 0;
                }
                return;
            }
        }
    }



	/**
	 * Loads a refine category and selects its first entry. An empty category clears the cost
	 * fields and puts the panel animation in state 2, which drawEmptyState shows for category 0.
	 */
	private void selectItemType(int type) {
		this.selectedIndex = 0;
		this.bagOffset = 0;
		items = buildSlotList(type);
		if (items == null) {
			qiCost = 0;
			costItemCount = 0;
			costItems = null;
			costCounts = null;
			costNames = null;
			panel.state = 2;
			panel.start();
			return;
		}
		applyItemInfo(this.items[this.selectedIndex]);

	}

	/**
	 * Returns 0 for 9 and 1 for anything else. Callers pass an item's refine level, so only level
	 * 9 gives 0.
	 */
	private static short typeToFlag(int type) {
		if (type == 9) {
			return 0;
		}

		return 1;
	}

	/**
	 * Fills the cost and detail fields by kind: recipes (type 10) parse their attribute text, type
	 * 7 clears everything, and the rest read getUpgradeMaterials, build the level comparison and
	 * compute barFrames.
	 */
	private void applyItemInfo(InventoryItem entry) {
		if (entry.def.type == 10) {
			int pos = 0;
			// Recipe attribute text is space separated: result id, one value that is read and
			// discarded, qiCost, costItemCount, then one id and count pair per output. For
			// example "12 0 1 2 30 1 31 4" means two costs: item 30 ×1 and item 31 ×4.
			String tokens[] = DrawUtil.split(entry.getAttributeText(),' ');
			this.craftResult = new InventoryItem((short)Integer.parseInt(tokens[pos]));
			pos++;
			// This token is parsed only to step past it.
			Integer.parseInt(tokens[pos]);
			pos++;
			this.qiCost = Integer.parseInt(tokens[pos]);
			pos++;
			this.costItemCount = Integer.parseInt(tokens[pos]);
			pos++;
			// All four cost arrays are sized from costItemCount, so the loop below keeps them
			// parallel.
			this.costItems = new InventoryItem[this.costItemCount];
			this.costCounts = new int[this.costItemCount];
			this.ownedCounts = new int[this.costItemCount];
			this.costNames = new String[this.costItemCount];
			for (int i = 0; i < this.costItemCount; i++) {
				short itemId = (short)Integer.parseInt(tokens[pos]);
				this.costItems[i] = new InventoryItem(itemId);
				pos++;
				// Counts are narrowed to short as they are parsed.
				this.costCounts[i] = (short)Integer.parseInt(tokens[pos]);
				pos++;
				// Owned counts are a snapshot; drawStatsPage and showRefineConfirm compare against
				// it, so a bag change needs another applyItemInfo.
				this.ownedCounts[i] = (short) Game.player.getItemAmount(itemId);
				StringBuffer buffer;
				(buffer = new StringBuffer()).append(this.costItems[i].def.name);
				this.costNames[i] = buffer.toString();
			}

			InventoryItem recipe = entry;
			this.lineCount = 0;
			this.detailLines = null;

			this.hasExtraLine = false;
			StringBuffer buffer;
			(buffer = new StringBuffer()).append(recipe.def.name).append('|');
			// Three detail lines follow: the recipe name, a fixed label with the result's name,
			// and the recipe's description.
			buffer.append("\u751f\u6210\u7269\u54c1").append(' ').append(this.craftResult.def.name).append('|');
			buffer.append(recipe.def.suffix).append('|');
			this.detailLines =DrawUtil.split(buffer.toString(),'|');
			this.lineCount = this.detailLines.length;
		} else if (entry.def.type == 7) {
			this.qiCost = 0;
			this.costItemCount = 0;
			this.costItems = null;
			this.costCounts = null;
			this.costNames = null;
			this.detailLines = null;
			this.lineCount = 0;
		} else {
			if (this.categoryId == 0) {
				// typeToFlag gets the item's level here, so the effect animation state is 0 at
				// level 9 and 1 otherwise.
				this.effectPanel.state = typeToFlag(this.items[this.selectedIndex].level);
				this.effectPanel.start();
				this.panel.state = 0;
				this.panel.start();
			}

			// The layout is [qiCost, costItemCount, id0, count0, id1, count1, ...]. For
			// output i, the id is at 2+2i and the count at 2+2i+1.
			int itemData[] = entry.getUpgradeMaterials();
			this.qiCost = itemData[0];
			this.costItemCount = itemData[1];
			this.costItems = new InventoryItem[this.costItemCount];
			this.costCounts = new int[this.costItemCount];
			this.ownedCounts = new int[this.costItemCount];
			this.costNames = new String[this.costItemCount];

			for (int i = 0; i < this.costItemCount; i++) {
				// For output 1 the id is itemData[4] and the count itemData[5].
				int itemId = itemData[2 + (i << 1)];
				this.costItems[i] = new InventoryItem((short) itemId);
				this.costCounts[i] = itemData[3 + (i << 1)];
				this.ownedCounts[i] = Game.player.getItemAmount((short) itemId);

				StringBuffer buffer;
				(buffer = new StringBuffer()).append(this.costItems[i].def.name);
				this.costNames[i] = buffer.toString();
			}

			// The detail text is built for the item at its current level before the bar table.
			buildItemDescription(this.items[this.selectedIndex]);
			final int maxLevel;
			int tierWidth;
			// Levels split into three tiers of tierWidth levels. maxLevel 9 gives 3 (levels 0-2
			// frame 3, 3-5 frame 2, 6-8 frame 1); maxLevel 8 rounds up to 3; maxLevel 7 gives 2,
			// and its last level clamps to frame 1.
			if ((maxLevel = this.items[this.selectedIndex].getMaxLevel()) % 3 == 2) {
				tierWidth = (maxLevel + 1) / 3;
			} else {
				tierWidth = maxLevel / 3;
			}
			
			// maxLevel 1 gives 0 here; raising it to 1 keeps the division below valid.
			if (tierWidth <= 0) {
				tierWidth = 1;
			}

			// tiers run 3, 2, 1 across the level range, never below 1
			this.barFrames = new int[maxLevel];
			int level = 0;

			int bar = 0;
			for (level = 0; level < maxLevel; level++) {
				bar = level / tierWidth;
				this.barFrames[level] = 3 - bar;
				if (this.barFrames[level] <= 0) {
					this.barFrames[level] = 1;
				}
			}
		}
	}

	/**
	 * Builds detail lines comparing the item's current level with the next: the title, a max-level
	 * note when no next level exists, one line per stat as name, current value and +difference,
	 * then grade, required level and temper. Descriptive kinds (type 0, and 7 or above) get their
	 * description instead.
	 */
	private void buildItemDescription(InventoryItem entry) {
		// scrollPos -16 makes drawDetailText start one line below the top.
		for (lineCount = 0, detailLines = null, scrollPos = -16; true;) {
			StringBuffer buf = new StringBuffer();
			String bonusTokens[] = DrawUtil.split(entry.getAttributeText(),' ');

			// read the next level's attributes by stepping the level up temporarily
			if (entry.level >= entry.getMaxLevel()) {
				hasExtraLine = true;
			} else {
				hasExtraLine = false;
				// level is raised only to read the next level's text and is lowered again right
				// after, before any return.
				entry.level++;
			}

			String nextTokens[] =DrawUtil.split(entry.getAttributeText(),' ');
			if (!hasExtraLine) {
				entry.level--;
			}

			buf.append(entry.def.name).append('|');

			if (hasExtraLine) {
				buf.append("(\u5df2\u8fbe\u5230\u6700\u9ad8\u7ea7)").append('|');
			}

			if (entry.def.type >= 7 || entry.def.type == 0) {
				buf.append(entry.def.suffix).append('|');
				detailLines = DrawUtil.split(buf.toString(),'|');
				// lineCount is the wrapped height in 16-pixel lines plus 2 for the title rows.
				lineCount = textRenderer.wrappedHeight(detailLines.toString().toCharArray(), 100)/16;
				lineCount += 2;

				return;
			}

			// Without attribute text only the title lines are kept.
			if (bonusTokens == null || nextTokens == null) {
				detailLines = DrawUtil.split(buf.toString(),'|');
				lineCount = detailLines.length;
				return;
			}

			// Tokens are name/value pairs, and the next level's list drives the lines.
			int tokenCount = nextTokens.length;

			for (int i = 0; i < tokenCount; i += 2) {
				// At max level the current pairs are shown unchanged.
				if (hasExtraLine) {
					buf.append(bonusTokens[i]).append(' ');
					buf.append(bonusTokens[i + 1]);
				} else {
					buf.append(nextTokens[i]).append(' ');
					int nextVal = Integer.parseInt(nextTokens[i + 1]);
					int curVal = 0;

					// The current value is found by name, and a stat new at the next level counts
					// as 0. Next 'X 12' with current 'X 10' gives 'X 10+2'; equal values get no +
					// part.
					for (int j = 0; j < bonusTokens.length; j += 2) {
						if (nextTokens[i].equals(bonusTokens[j])) {
							curVal = Integer.parseInt(bonusTokens[j + 1]);
						}
					}

					buf.append(curVal);

					if (nextVal != curVal) {
						buf.append("+");
						buf.append(nextVal - curVal);
					}
				}
				buf.append('|');
			}
			// Grade and required-level lines, each with a fixed label and a space before the
			// value.
			buf.append("\u7269\u54c1\u7b49\u7ea7").append(' ').append(entry.def.grade).append('|');
			buf.append("\u4f7f\u7528\u7b49\u7ea7").append(' ').append(entry.def.requiredLevel).append('|');
			// A temper line appears only for equipment other than type 3: the temper item's name,
			// or a fixed text when there is none.
			if (items[selectedIndex].def.isEquipment() && items[selectedIndex].def.type != 3) {
				buf.append("\u6dec\u70bc").append(' ');
				if (!items[selectedIndex].isRefined()) {
					buf.append("\u65e0").append('|');
				} else {
					buf.append(Game.getItem(items[selectedIndex].refineId).name).append('|');
				}
			}
			detailLines = DrawUtil.split(buf.toString(),'|');
			lineCount = detailLines.length;
			return;
		}
	}

	/**
	 * Loads the temper list: true lists Game.player.getQuestItems(8), false the bag's equipment.
	 * It resets the cursor, builds the first entry's description, and returns null for an empty
	 * list.
	 */
	private InventoryItem[] loadItemList(boolean equipped) {
		this.selectedIndex = 0;
		this.bagOffset = 0;
		if (equipped) {
			items = Game.player.getQuestItems(8);
		} else {
			items = collectItemsByType(0);
		}

		if (items != null && items.length != 0) {
			buildSimpleDescription(items[selectedIndex]);
			return items;
		}

		return null;
	}

	/**
	 * Like buildItemDescription, but with current values only and no next-level comparison or
	 * max-level line.
	 */
	private void buildSimpleDescription(InventoryItem entry) {
		hasExtraLine = false;
		lineCount = 0;
		detailLines = null;
		scrollPos = -16;
		StringBuffer buf = new StringBuffer();
		buf.append(entry.def.name).append('|');

		// Descriptive types show the description; lineCount is the wrapped height in 16-pixel
		// lines plus 2.
		if (entry.def.type >= 7 || entry.def.type == 0) {
			buf.append(entry.def.suffix).append('|');
			detailLines = DrawUtil.split(buf.toString(),'|');
			lineCount =  textRenderer.wrappedHeight(detailLines.toString().toCharArray(), 100)/16;
			lineCount += 2; 
			return;
		}

		String bonusTokens[] = DrawUtil.split(entry.getAttributeText(),' ');
		if (bonusTokens != null) {
			int len = bonusTokens.length;

			// Pairs become 'name value' lines, which drawDetailText splits on the space.
			for (int i = 0; i < len; i += 2) {
				buf.append(bonusTokens[i]).append(' ');
				buf.append(bonusTokens[i + 1]);
				buf.append('|');
			}
		}

		buf.append("\u7269\u54c1\u7b49\u7ea7").append(' ').append(entry.def.grade).append('|');
		buf.append("\u4f7f\u7528\u7b49\u7ea7").append(' ').append(entry.def.requiredLevel).append('|');
		if (items[selectedIndex].def.isEquipment() && items[selectedIndex].def.type != 3) {
			buf.append("\u6dec\u70bc").append(' ');
			if (!items[selectedIndex].isRefined()) {
				buf.append("\u65e0").append('|');
			} else {
				buf.append(Game.getItem(items[selectedIndex].refineId).name).append('|');
			}
		}

		detailLines = DrawUtil.split(buf.toString(),'|');
		lineCount = detailLines.length;
	}

	/**
	 * Clears the screen and, unless curMenuType is 10, draws the page title strip. barBackground
	 * stacks ten titles and curMenuType picks one: a 300-pixel sheet gives 30-pixel titles, and
	 * type 3 uses rows 90 to 119. A border line goes at y 32 and, except on pages 3 and 4, another
	 * at y 289.
	 */
	public final void paintHeaderBar(Graphics graphics, int curMenuType) {
		DrawUtil.fillBackground(graphics, 0);
		if (curMenuType == 10) {
			return;
		}

		int menuBackWidth = barBackground.getWidth();
		int menuBackHeight = barBackground.getHeight() / 10;
		// Anchor RIGHT|TOP ends the left ornament 15 pixels before the title's left edge.
		graphics.drawImage(this.arrowLeft, (120 - (menuBackWidth >> 1)) - 15, 3, Graphics.RIGHT | Graphics.TOP);
		// mirrored copy of the ornament on the right side
		DrawUtil.drawRegion(graphics, arrowLeft, 0, 0, this.arrowLeft.getWidth(), this.arrowLeft.getHeight(),2, 120 + (menuBackWidth >> 1) + 15, 3, 0);

		// The title is centred: (240 - width) / 2, at y 5.
		DrawUtil.drawRegion(graphics, barBackground, 240 - menuBackWidth >> 1, 5, 0, curMenuType * menuBackHeight, menuBackWidth, menuBackHeight);
		graphics.drawImage(borderImage, 0, 32, 0);
		if (curMenuType != 4 && curMenuType != 3) {
			graphics.drawImage(borderImage, 0, 289, 0);
		}
	}

	/**
	 * System page drawn by cursorPos: 0 the entry list, 3 the volume gauge, 4 the help text. The
	 * saving panel is drawn only after the list.
	 */
	private final void drawPage(Graphics graphics) {
		switch (cursorPos) {
		case 0: {
			int length = systemEntries.length;
			int y = 48;
			// Every systemEntries row is drawn, 32 pixels apart from y 48, even outside game mode
			// 2 where the cursor stops one row short.
			for (int i = 0; i < length; i++) {
				drawFilledPanel(graphics, 47, y, 146, 28, 0);
				if (i == menuCursor) {
					DrawUtil.fillSelection(graphics, 53, y + 8 - 4, 132, 19, 16765295);
				}
				graphics.setColor(14540766);
				// The highlight colour goes by row position, not by systemEntries, so rows 2 and 3
				// keep it when the order changes.
				if (i == 2 || i == 3) {
					graphics.setColor(16727101);
				}
				char[] label;
				// The label comes from the entry value at the row; 5 and 6 share the exit text.
				switch (systemEntries[i]) {
				case 0:
					label = saveLabel;
					break;
				case 1:
					label = loadLabel;
					break;
				case 2:
					label = achievementsLabel;
					break;
				case 3:
					label = soundLabel;
					break;
				case 4:
					label = helpLabel;
					break;
				case 5:
					label = exitLabel;
					break;
				case 6:
					label = exitLabel;
					break;
				default:
					label = null;
					break;
				}
				int labelWidth = textRenderer.measureText(label);
				// Centred on x 120: (240 - width) / 2.
				textRenderer.drawTextLine(graphics, label, 240 - labelWidth >> 1, y + 8 + 1);
				y += 32;
			}
			// break rather than return, so the saving panel below can cover the list.
			drawScreenFrame(graphics, true, true);
			break;
		}
		case 3:
			messageBox.drawGauge(graphics, 16777215, 359906, 654687);
			drawScreenFrame(graphics, false, true);
			return;
		case 4:
			// The help text is clipped to a 196 by 210 window and moved up by scrollOffset.
			graphics.setClip(20, 60, 196, 210);
			graphics.setColor(16777215);
			// drawWrappedText returns the full text height. Scrolling is limited to that height minus
			// 32.
			listHeight = textRenderer.drawWrappedText(graphics, titleText, 20, 60 - scrollOffset, 196);
			graphics.setClip(0, 0, 240, 320);
			// The scroll bar's range, listHeight - 32, matches handleSystemKey's scroll limit.
			textRenderer.drawScrollBarDefault(graphics, 226, 60, 210, scrollOffset, listHeight - 32);
			drawScreenFrame(graphics, false, true);
			return;
		default:
			break;
		}

		if (saving) {
			MessageBox.drawPanel(graphics, 70, 160, 100, 24);
			graphics.setColor(4208452);
			// loading text ends in three dots, shown zero to three at a time
			textRenderer.drawCenteredLines(graphics, savingText, 0, savingText.length - 3 + saveStep, 120, 164);
			// saveStep cycles 0, 1, 2, 3 once per draw.
			saveStep++;
			if (saveStep >= 4) {
				saveStep = 0;
			}
		}
	}

	private static void drawCenteredNumber(Graphics graphics, int value, Image digits, int digitWidth, int unused, int x, int y) {
		int digitCount = DrawUtil.digitCount(value);
		// drawDigits receives x plus half the digit run's width, keeping the odd half digit: 3
		// digits of 6 pixels give x + 6 + 3 = x + 9.
		DrawUtil.drawDigits(graphics, value, digits, digitWidth, 0, x + (digitCount >> 1) * digitWidth + digitCount % 2 * (digitWidth >> 1), y);
	}

	/**
	 * HUD strip 36 pixels tall from top: HP and true-qi bars 90 pixels wide at x 75, the qi gauge
	 * once the super skill is unlocked, the two potion slots with counts, the realm number, and an
	 * experience line. maxHp and maxTrueQi divide, so they must be non-zero.
	 */
	public final void paintStatusBars(Graphics graphics, int unused, int top) {
		int maxHp = Game.player.maxHp;
		int maxMp = Game.player.maxTrueQi;
		int gaugeY = top + 2;
		int gaugeWidth = qiGaugeImage.getWidth();
		int gaugeHeight = qiGaugeImage.getHeight();
		graphics.setColor(0);
		graphics.fillRect(0, top, 240, 36);
		// Bar widths scale to 90 pixels: hp 50 of 200 gives 22.
		int hpWidth = 90 * Game.player.hp / maxHp;
		int mpWidth = 90 * Game.player.trueQi / maxMp;
		if (hpWidth < 0) {
			hpWidth = 0;
		}
		if (hpWidth > 90) {
			hpWidth = 90;
		}
		if (mpWidth > 90) {
			mpWidth = 90;
		}
		// The trail starts at the current HP when unset and restarts whenever it reaches max HP.
		if (hpTrail == 0) {
			hpTrail = Game.player.hp;
		}
		if (hpTrail >= Game.player.maxHp) {
			hpTrail = Game.player.hp;
		}
		// white trail of lost hp shrinks by 15 each frame
		if (hpTrail > Game.player.hp) {
			graphics.setColor(16777215);
			// The white segment runs from the HP bar's end to the trail's width: maxHp 200, hp 100
			// and trail 160 give a 27-pixel segment from x 120, and the trail drops to 145 for the
			// next frame.
			graphics.fillRect(hpWidth + 75, top + 5, 90 * hpTrail / Game.player.maxHp - hpWidth, 5);
			hpTrail -= 15;
			if (hpTrail < Game.player.hp) {
				hpTrail = Game.player.hp;
			}
		} else {
			hpTrail = Game.player.hp;
		}
		graphics.setColor(966962);
		graphics.fillRect(75, top + 5, hpWidth, 5);
		graphics.setColor(1546226);
		graphics.fillRect(75, top + 18, mpWidth, 5);
		if (Game.player.superSkillUnlocked) {
			if (Game.player.qi < 100) {
				// Below 100 qi the gauge is revealed from the bottom: qi 40 with a 50-pixel gauge
				// shows its lower 20 rows.
				int filled = Game.player.qi * gaugeHeight / 100;
				graphics.setClip(46, gaugeY + (gaugeHeight - filled), gaugeWidth, filled);
				graphics.drawImage(qiGaugeImage, 46, gaugeY, 0);
				graphics.setClip(0, 0, 240, 320);
				animation.sprite.drawFrame(graphics, 1, 0, 56, gaugeY + 25, animation);
			} else {
				// At 100 qi the full gauge shows, and the animation plays and restarts on every
				// draw.
				graphics.drawImage(qiGaugeImage, 46, gaugeY, 0);
				graphics.drawImage(qiGaugeImage, 46, gaugeY, 0);
				animation.draw(graphics, -56, -gaugeY - 25);
				animation.restart();
			}
		}
		graphics.drawImage(barFillImage, 0, top, 0);
		int slotY = top + 3;
		// Digit sheets hold ten glyphs side by side.
		int countDigitWidth = countDigits.getWidth() / 10;
		// A potion slot shows only while Game.player holds that potion reference.
		if (Game.player.hpPotion != null) {
			Game.player.hpPotion.def.drawIcon(graphics, 186, slotY);
			drawCenteredNumber(graphics, Game.player.hpPotion.count, countDigits, countDigitWidth, 0, 194, slotY + 18);
		}
		if (Game.player.energyPotion != null) {
			Game.player.energyPotion.def.drawIcon(graphics, 216, slotY);
			drawCenteredNumber(graphics, Game.player.energyPotion.count, countDigits, countDigitWidth, 0, 224, slotY + 18);
		}
		int levelDigitWidth = levelDigits.getWidth() / 10;
		int level = Game.player.getRealm();
		DrawUtil.drawDigits(graphics, level, levelDigits, levelDigitWidth, 0, 14 + DrawUtil.digitCount(level) * levelDigitWidth, top + 29);
		// No experience line at all while expGained is 0.
		if (Game.player.expGained == 0L) {
			return;
		}
		int lineY = top + 30;
		// 210 pixels stand for a full realm; the multiply is done in long to avoid overflow.
		// expGained 500 of 1000 gives 105. expToNextRealm must be non-zero here.
		int expWidth = (int) (Game.player.expGained * 210L / Game.player.expToNextRealm);
		graphics.setColor(16776090);
		// Three one-pixel lines in three colours make the bar.
		graphics.drawLine(28, lineY, 28 + expWidth, lineY);
		lineY++;
		graphics.setColor(15583595);
		graphics.drawLine(28, lineY, 28 + expWidth, lineY);
		lineY++;
		graphics.setColor(14061852);
		graphics.drawLine(28, lineY, 28 + expWidth, lineY);
	}


    /**
     * Draws the area map of state 5: link lines, then a box with a label per area node, offset by
     * mapScrollX and mapScrollY inside a 240 by 240 view starting at y 45, then the legend and
     * soft labels.
     */
    private final void drawSkillTree(Graphics g) {
        // 视口裁剪：仅处理可见区域的节点
        final int vpL = 0;
        final int vpT = 45;
        final int vpW = 240, vpH = 240;
        int offX = mapScrollX;
        int offY = mapScrollY;
        g.setClip(vpL, vpT, vpW, vpH);

        // 画线 (0=直线 1/2=直角折线)
        g.setColor(0x686949);
        for (int edge = 0, edgeCount = edgeFrom.length; edge < edgeCount; edge++) {
            int from = edgeFrom[edge];
            int to = edgeTo[edge];
            // Node coordinates are box centres in map space; subtracting the scroll and adding the
            // view's top gives screen positions.
            int x1 = mapNodeX[from] - offX, y1 = mapNodeY[from] - offY + vpT;
            int x2 = mapNodeX[to] - offX, y2 = mapNodeY[to] - offY + vpT;
            switch (edgeKinds[edge]) {
                case 0: g.drawLine(x1, y1, x2, y2); break;
                // Kind 1 goes across then down when the target is lower, otherwise vertical first;
                // kind 2 does the reverse, so its corner sits on the other side.
                case 1:
                    if (y1 < y2) { g.drawLine(x1, y1, x2, y1); g.drawLine(x2, y1, x2, y2); }
                    else { g.drawLine(x1, y1, x1, y2); g.drawLine(x1, y2, x2, y2); }
                    break;
                case 2:
                    if (y1 < y2) { g.drawLine(x1, y1, x1, y2); g.drawLine(x1, y2, x2, y2); }
                    else { g.drawLine(x1, y1, x2, y1); g.drawLine(x2, y1, x2, y2); }
                    break;
            }
        }

        // 画格子
        final int BW = mapBoxWidth, BH = mapBoxHeight;
        // Half sizes turn a node's centre into its box's top-left.
        final int hbw = BW >> 1, hbh = BH >> 1;
        int currentId = Game.map.id;
        int nodeCount = areaIds.length;
        Image icon = null;
        for (int node = 0; node < nodeCount; node++, icon=null) {
            int areaId = areaIds[node];
            // mapBoxWidth and mapBoxHeight are the box width and height. Halving them moves from
            // the centre to the top-left corner.
            int sL = mapNodeX[node] - hbw, sT = mapNodeY[node] - hbh;
            int dx = sL - offX, dy = sT - offY;
            // Boxes wholly outside the view are skipped; the clip trims the ones that overlap its
            // edges.
            if (dx + BW < 0 || dy + BH < 0 || dx > vpW || dy > 320) continue;
            // The current area gets a light fill, dark text and the buttonImage marker.
            if (areaId == currentId) {
                icon = buttonImage;
                g.setColor(0xD5FF6F);
            }else {
                g.setColor(0x3D212F);
            }
            g.fillRect(dx, dy + vpT, BW, BH);
            g.setColor(0x686949);
            g.drawRect(dx, dy + vpT, BW, BH);

            char[] name;
            if (areaId == currentId) {
                g.setColor(0x692C00);
            } else {
                g.setColor(0xCCD103);
            }

            final int boxY=dy+vpT;
            // Labels shorter than three characters sit on one line at the box's middle; longer
            // ones put three characters on the first line and the rest on the second, so a
            // five-character name splits 3 and 2.
            if((name=areaNames[node]).length<3){
                textRenderer.drawTextLine(g,name,dx+((BW-(textRenderer.measureText(name)))>>1),boxY+14);
            }else{
                textRenderer.drawTextLines(g,name,0,3,dx+((BW-(textRenderer.measureTextRange(name,0,3)))>>1),boxY+2);
                textRenderer.drawTextLines(g,name,3,name.length-3,dx+((BW-(textRenderer.measureTextRange(name,3,name.length-3)))>>1),boxY+16);
            }
            if (icon != null) {
                // 当前节点同时也是标记节点
                if(areaId==equippedIndex){
                    g.drawImage(icon, dx + BW-15, dy + vpT + BH-5, Graphics.VCENTER | Graphics.HCENTER);
                    g.drawImage(frameImage, dx + BW-4, dy + vpT + BH-5, Graphics.VCENTER | Graphics.HCENTER);
                }else
                    g.drawImage(icon, dx + BW-7, dy + vpT + BH-5, Graphics.VCENTER | Graphics.HCENTER);
            }else if (areaId == equippedIndex)
                // 仅为标记节点
                g.drawImage(frameImage, dx + BW-7, dy + vpT + BH-5, Graphics.VCENTER | Graphics.HCENTER);
        }

        // The clip is widened back to the full screen for the legend.
        g.setClip(vpL, 0, 240, 320);
        // 绘制底部菜单组件
        g.setColor(0xCDD100);
        // Legend: the current-area marker and the marked-area frame, each with its caption.
        g.drawImage(buttonImage,45,297,0);
        textRenderer.drawTextLine(g, currentAreaLegend,63,300);
        g.drawImage(frameImage,119,298,0);
        textRenderer.drawTextLine(g, markedAreaLegend,130,300);
        if (!dirty) {
            drawScreenFrame(g, true, true);
        }else{
            drawScreenFrame(g, false, true);
        }
    }

    /**
     * Achievements page (state 7): five category tabs and the player's points on the left; on the
     * right six rows of the category's achievements from listScroll and the description of the row
     * at listIndex. With no ids the records table replaces the list.
     */
    private void drawMainMenu(Graphics g) {
        // 右侧面板
        drawFilledPanel(g,     65,  42, 170, 240, -1);

        String[] menuItems={"成长","收集","任务","行动","记录"};
        final int menuLen = menuItems.length;
        for(int i=0;i<menuLen;i++){
            int itemY=50+i*16;
            boolean selected=(achievementCategory==i)&&dirty;
            g.setColor(selected ? 0x5D2C63 : 0x1D2D4E);//深色
            g.fillRect(15,itemY,30,15);
            // The current category gets the light fill and ornaments on both sides.
            if(achievementCategory==i){
                g.setColor(0x5B2C62);//浅色
                g.fillRect(15,itemY,30,15);
                g.setColor(0xFFFFFF);
                g.drawImage(headerImage, 13, itemY +1, Graphics.RIGHT | Graphics.TOP);
                DrawUtil.drawRegion(g,headerImage,0,0,headerImage.getWidth(),headerImage.getHeight(),2,47,itemY+1,0);
            }else {
                g.setColor(0x1E2D4C);
                g.fillRect(15,itemY,30,15);
                g.setColor(0x5575A8);
            }
            BitmapFont.getInstance().drawAlignedString(g,menuItems[i],17, itemY+1,0);
        }
        drawTwoLabels(g, okKeyLabel, backKeyLabel);
        g.setColor(0xE2A018);
        BitmapFont.getInstance().drawAlignedString(g,"成就点",15,250,0);
        g.setColor(0xFDF1A5);
        // The total achievement points are drawn under their caption.
        BitmapFont.getInstance().drawAlignedString(g,""+Achievements.getInstance().points,15,266,0);
        // With no achievement ids the stats table is drawn instead. The early return also stops
        // achievementIds[listIndex] below from being read.
        if (achievementIds == null || achievementIds.length == 0) {
            drawStatsList(g);
            return;
        }
        int count=achievementIds.length;
        int digitWidth = levelDigits.getWidth() / 10;
        // Six rows 24 pixels apart from y 55; rows past the end of the ids are left empty.
        for (int index=listScroll; index < listScroll + 6;index++) {
            if (index < count) {
                Achievements achievements = Achievements.getInstance();
                int row = index - listScroll; // 相对列表中的位置
                // claimed picks the gold row style, otherwise the grey one.
                boolean achievementClaimed=achievements.claimed[achievementIds[index]];
                g.setColor(achievementClaimed?0xE0A018:0x2F354D);
                // 背景
                int rowY = 55 + row * 24;
                if(achievementClaimed){
                    g.setColor(0x3D236A);
                    g.fillRect(69, rowY + 1, 150, 22);
                    g.setColor(0x28134C);
                    g.fillRect(69, rowY + 1+11, 150, 11);
                    g.setColor(0xF59638);
                    g.drawRect(69, rowY + 1, 150, 22);
                    g.setColor(0xDEF54D);
                }else {
                    g.setColor(0x474747);
                    g.fillRect(69, rowY + 1, 150, 22);
                    g.setColor(0x2F2F2F);
                    g.fillRect(69, rowY + 1+11, 150, 11);
                    g.setColor(0x969696);
                    g.drawRect(69, rowY + 1, 150, 22);
                    g.setColor(0xB8B8B8);
                }
                // Anchor 17 (TOP|HCENTER) centres the title at x 148.
                BitmapFont.getInstance().drawAlignedString(g,achievements.titles[achievementIds[index]],148,rowY+6,17);

                short points = achievements.pointValues[achievementIds[index]];

                // Claimed rows use levelDigits and others countDigits (both image 60); the value
                // 100 is placed 2 pixels further right.
                DrawUtil.drawDigits(g,points,achievementClaimed?levelDigits:countDigits,digitWidth,0,points==100?215:213,rowY+11);
                // 选中行标记
                if (index == listIndex && bookListActive == false) {
                    // The row marker shows only while the list has the focus.
                    g.drawImage(cursorImage, 222, rowY + 22, Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
        }
        // 滚动条
        BitmapFont.getInstance().drawScrollBar(g, 224, 52, 144, listIndex, count, 0x404F66);
        // listIndex must lie within achievementIds here, or this lookup throws.
        char[] description=Achievements.getInstance().getDescription(achievementIds[listIndex]);

        g.setColor(0x3B3B3B);
        g.fillRect(65, 205, 170, 1);

        g.setColor(0xF4390E);
        // The description wraps within 159 pixels under the divider at y 205.
        BitmapFont.getInstance().drawWrappedText(g, description, 74, 211, 159);
    }

    /**
     * Records table for category 4: nine fixed labels on the left, each with the matching entry of
     * getStatTexts right-aligned (anchor 24) at x 226. getStatTexts must hold at least nine
     * entries.
     */
    private static void drawStatsList(Graphics g) {
        String[] leftLabels = {
                "最高伤害", "最高财富", "最高等级", "杀死敌人数量",
                "击败巨妖时间", "击败虎头狮身兽时间", "击败摆渡人时间",
                "击败冥将时间", "击败火狐时间"
        };
        String[] rightLabels = Achievements.getInstance().getStatTexts();
        final int count = leftLabels.length;
        for (int i = 0; i < count; i++) {
            // 背景
            g.setColor(0x2D5442);
            g.fillRect(69, 49 + i * 20, 157, 15);
            g.setColor(0xFFE085);
            BitmapFont.getInstance().drawAlignedString(g,leftLabels[i],75,49 + i * 20+2,0);
            BitmapFont.getInstance().drawAlignedString(g,rightLabels[i],226,49 + i * 20+2,24);
        }

    }

    /**
     * Category 0 with no item 200: the panel animation, nine empty bars and a fixed message.
     */
    private void drawEmptyState(Graphics g) {
        panel.render(g, 0, 0);
        panel.restart();
        // barImage stacks four bar frames; frame 0 at the top is the empty bar.
        final int rowHeight = barImage.getHeight() / 4;
        final int rowWidth = barImage.getWidth();
        for (int i = 0; i < 9; i++) {
            DrawUtil.drawClip(g, barImage, 19, 115 + 20 * i, 0, 0, rowWidth, rowHeight);
        }
        g.setColor(0x61CCEC);
        textRenderer.drawAlignedString(g, "还未获得仙剑", 74, 185, 0);
    }

    /**
     * Category 0 refine page: the two animations and the detail text, plus one animation step per
     * draw while animating. Steps 0, 1, 3, 5 and 12 only pause; 2 draws random lightning; 4
     * flashes white and switches the animations; 6 and 7 draw a glowing column; 8 adds sparks; 9
     * to 11 draw bolts rising upward; 13 reloads the item info, ends the animation and reports the
     * new level.
     */
    private void drawRefineAnimation(Graphics g) {
        effectPanel.render(g, 0, 0);
        effectPanel.restart();
        panel.render(g, 0, 0);
        panel.restart();
        if(animating){
            drawDetailText(g, 74, 185, 100);
            g.setColor(0xFFFFFF);
            switch (animStep){
                case 0:
                case 3:
                case 5:
                case 12:
                    animStep++;
                    break;
                case 2:
                    for (int i = 0; i < 4; i++){
                        // Four random vertical bolts, two in each of two bands 42 pixels apart.
                        int x = 90 + Game.random(0, 18);
                        if(i>=2)x+=42;
                        int y = 70 + Game.random(0, 12);
                        g.drawLine(x, y, x, y + (180 - y - Game.random(0, 18)));
                    }
                    animStep++;
                    break;
                case 1:
                    animStep++;
                    break;
                case 4:
                    g.fillRect(0, 0, 240, 320);
                    panel.action=2;
                    panel.restart();
                    // The effect animation takes typeToFlag of the item's level, as applyItemInfo
                    // does for its state.
                    effectPanel.action= typeToFlag(items[selectedIndex].level);
                    effectPanel.restart();
                    animStep++;
                    break;
                case 6:
                case 7:
                    g.fillRect(107,100,26, 104);
                    g.setColor(0xFEA698);
                    g.drawLine(106,100,106,204);
                    g.drawLine(133,100,133,204);
                    g.setColor(0xEB1725);
                    g.drawLine(105,100,105,203);
                    g.drawLine(134,100,134,203);
                    g.setColor(0x6D050A);
                    g.drawLine(104,100,104,202);
                    g.drawLine(135,100,135,202);
                    animStep++;
                    break;
                case 8:
                    for(int i=0;i<3;i++){
                        int x=97+Game.random(0,44);
                        g.drawLine(x-1,100,x-1,204);
                    }
                    for(int i=0;i<6;i++){
                        int dx=Game.random(0,46);
                        int dy=Game.random(0,40);
                        g.fillRoundRect(92+dx,136+dy,4,4,2,2);
                    }
                    animStep++;
                    break;
                case 9:
                    g.drawLine(104,155,104,187);g.drawLine(105,154,105,187);
                    g.drawLine(125,162,126,187);g.drawLine(126,163,126,187);
                    g.drawLine(134,156,134,187);
                    animStep++;
                    break;
                case 10:
                    g.drawLine(104,118,104,150);g.drawLine(105,116,105,153);
                    g.drawLine(125,111,126,150);g.drawLine(126,114,126,151);
                    g.drawLine(134,120,134,145);
                    for(int i=0;i<16;i++){g.fillRect(85+Game.random(0,70),90+Game.random(0,60),1,1);}
                    animStep++;
                    break;
                case 11:
                    g.drawLine(104,84,104,110);
                    g.drawLine(126,87,126,103);
                    g.drawLine(134,84,134,109);
                    animStep++;
                    break;
                case 13:
                    panel.action=0;
                    panel.restart();
                    // Costs and bars are reloaded for the new level before the message is shown.
                    applyItemInfo(items[selectedIndex]);
                    // 动画结束
                    animating = false;
                    StringBuffer message = new StringBuffer();
                    message.append("炼化成功，{离天}进阶到" + items[selectedIndex].level + "级。");
                    messageBox.showText(message.toString());
                    break;
            }
        }else {
            drawDetailText(g,74,185,100);
        }
    }

    /**
     * Refine page for a type 7 item or an empty category 1 or 2: the slot row, two material
     * frames, three empty bars, and either the item or a fixed message.
     */
    private void drawRefineHint(Graphics g) {
        // 顶部栏
        drawTopBar(g,84);
        for(int i=0;i<2;i++){g.drawImage(nameFrame,200,182+i*45,0);}
        final int rowHeight = barImage.getHeight() / 4;
        final int rowWidth = barImage.getWidth();
        for(int i=0;i<3;i++) {
            DrawUtil.drawClip(g, barImage, 19, 180+i*20, 0, 0, rowWidth, rowHeight);
        }
        // Only type 7 draws the slot row and the item name; the other case shows the no-items
        // text.
        if(items[selectedIndex].def.type==7){
            drawItemGrid(g,84,items[selectedIndex]);
            textRenderer.drawDialogText(g, items[selectedIndex].def.name, 74, 180, 90, 0x61CCEC, 0);
        }else{
            textRenderer.drawDialogText(g, "没有可炼化的物品".toCharArray(), 74, 180, 90, 0x61CCEC, 0);
        }
    }
    /**
     * Refine page for categories 1 and 2: slot row, large icon and details, plus a thirteen-step
     * effect while animating. Steps 1 to 8 build a beam over the large icon and a white flash, 0
     * and 10 reset activeScroll, 11 plays the drawModeFrame banner with the item's name until it
     * reports done, and 12 rebuilds the list and reports the result.
     */
    private void drawRefineResult(Graphics g) {
        // 顶部栏
        drawTopBar(g,84);
        drawItemGrid(g, 84, items[selectedIndex]);
        // 炼化动画
        if(animating){
            // w and h are one quarter of sideImageC, the size of the large icon.
            final int w = sideImageC.getWidth() >> 1;
            final int h = sideImageC.getHeight() >> 1;
            g.setColor(0x4DFFFF);
            switch (animStep){
                case 0:
                case 10:
                    activeScroll=0;
                    animStep++;
                    break;
                case 1:
                    g.drawLine(120, 116, 120, 116+h);
                    animStep++;
                    break;
                case 2:
                    g.fillRect(117, 116, 6, h);
                    animStep++;
                    break;
                case 3:
                    g.fillRect(101, 116, 8, h);
                    for(int i=0;i<3;i++){
                        g.fillRect(109,120+(Game.random(0,36)),4+Game.random(0,4), 1);
                    }
                    int bgx=101+(sideImageC.getWidth()>>1)-8;
                    g.fillRect(bgx, 116, 8, h);
                    for(int i=0;i<3;i++){
                        int length=4+Game.random(0,4);
                        g.fillRect(bgx-length,120+(Game.random(0,36)),length, 1);
                    }
                    animStep++;
                    break;
                case 4:
                    g.drawLine(101,116,101,116+h-1);
                    g.drawLine(101+w-1,116,101+w-1,116+h-1);
                    animStep++;
                    break;
                case 5:
                    g.setColor(0xFFFFFF);
                    g.fillRect(101, 116, w, h);
                    animStep++;
                    break;
                case 6:
                    g.setColor(0xFFFFFF);
                    g.fillRect(101, 116+(h>>2), w, h>>1);
                    g.fillRect(0, 116+(h>>1)-5, 240, 10);
                    animStep++;
                    break;
                case 7:
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 116+(h>>1)-4, 240, 8);
                    animStep++;
                    break;
                case 8:
                    g.setColor(0xFFFFFF);
                    g.drawLine(0, 116+(h>>1), 240, 116+(h>>1));
                    animStep++;
                    break;
                case 9:
                    animStep++;
                    break;
                case 11:
                    activeScroll++;
                    // drawModeFrame returns true when activeScroll reaches 30, so the banner draws
                    // 29 frames after the reset in step 10.
                    if(drawModeFrame(g,sideImageD,new String(items[selectedIndex].def.name),100,104,136)){
                        animStep++;
                    }
                    break;
                case 12:
                    // 动画结束
                    animating = false;
                    StringBuffer storyText = new StringBuffer();
                    if(items[selectedIndex].def.type==10){
                        storyText.append("炼化{").append(craftResult.def.name).append("}成功");
                    }else {
                        storyText.append("炼化成功，{");
                        storyText.append(items[selectedIndex].def.name);
                        storyText.append("}进阶到");
                        storyText.append(items[selectedIndex].level);
                        storyText.append("级。");
                    }
                    // The message above and this type read the old list before this rebuild,
                    // because the rebuild can put a different item at selectedIndex.
                    boolean crafted = items[selectedIndex].def.type==10;
                    // The list is rebuilt because a recipe may have left the bag and its result
                    // arrived.
                    items = buildSlotList(categoryId);
                    // 在新列表中找到合成出来的物品并设为选中
                    if(crafted&&craftResult.def.type!=8){
                        for(int i=0;i<items.length;i++){
                            if(items[i].def.id==craftResult.def.id){
                                selectedIndex=i;
                                break;
                            }
                        }
                        // The offset snaps to the block of seven holding the result: index 9 gives
                        // 7.
                        bagOffset = (selectedIndex / 7) * 7;
                    }
                    // Costs and details are reloaded for whatever entry is now selected.
                    applyItemInfo(items[selectedIndex]);
                    messageBox.showText(storyText.toString());
                    break;
            }
        }
        // The detail text is drawn on every frame, animating or not.
        drawDetailText(g, 74, 180, 110);
    }

    /**
     * Slot row of up to seven items from bagOffset, 26 pixels apart from x 30, with the equipped
     * badge and counts above 1, the selection box, and currentItem's large icon in the box below.
     */
    private void drawItemGrid(Graphics g, int y, InventoryItem currentItem) {
        int digitWidth = countDigits.getWidth() / 10;
        for (int i = 0; i < 7; i++) {
            // Stops early when fewer than seven items remain.
            if (i + bagOffset >= items.length) break;
            InventoryItem item = items[i + bagOffset];
            // 物品
            item.def.drawIcon(g, 30 + i * 26+5,y+3);
            // 已装备标记
            if (item.def.isEquipment() && Game.player.equippedItems[item.def.type - 1] != null) {
                // The badge marks an item whose id matches the one equipped in its type's slot
                // (type - 1).
                if(Game.player.equippedItems[item.def.type - 1].def.id == item.def.id){
                    g.drawImage(badgeImage, 30 + i * 26 + nameFrame.getWidth() - 2, y+nameFrame.getHeight()-3, Graphics.RIGHT | Graphics.BOTTOM);
                }
            }
            // 数量
            if(item.count>1)DrawUtil.drawDigits(g,item.count,countDigits,digitWidth,0,30 + i * 26+nameFrame.getWidth()-2,y+nameFrame.getHeight()-8);
        }
        // 选中
        if(browsing==false||state!=3){
            // The selection box is hidden only while browsing the refine tabs; every other page
            // shows it.
            g.setColor(0xF6FF66);
            g.drawRect(30 + 26 * (selectedIndex - bagOffset) + 2, y, 21, 21);
        }
        // Id 0 has no large icon.
        if (currentItem.def.id == 0) return;
        // 按类别绘制大图标
        int cell=currentItem.def.type-1;
        // Types 10 and 8 share cell 3, and type 7 picks its cell by variant. The cell sits at
        // column cell % 2 and row cell / 2, so cell 3 is the bottom-right quarter.
        if(cell==9||cell==7)cell=3;
        if(cell==6)cell=currentItem.def.variant;
        final int cellWidth=sideImageC.getWidth()>>1;
        final int cellHeight=sideImageC.getHeight()>>1;
        // sideImageC is split into 2 by 2 quarters, cell 0 top-left; type 2 (cell 1) uses the
        // top-right quarter.
        DrawUtil.drawClip(g, sideImageC, 102, 116,cellWidth*(cell%2),cellHeight*(cell/2),cellWidth,cellHeight);
    }



    /**
     * Banner frame: a 111 by 65 box at x 65 and row y, with the corner ornament drawn four ways
     * (transforms 0 to 3 with anchors TOP|LEFT, BOTTOM|LEFT, TOP|RIGHT and BOTTOM|RIGHT).
     */
    private void drawPanelFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(16630121);
        graphics.fillRect(65, y, 111, 65);
        graphics.setColor(4604222);
        graphics.drawRect(65, y, 111, 65);
        graphics.drawImage(arrowLeft, 60, y - 5, 0);
        DrawUtil.drawTransformed(graphics, arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 1, 60, y + 65 + 5, 36);
        DrawUtil.drawTransformed(graphics, arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 2, 181, y - 5, 24);
        DrawUtil.drawTransformed(graphics, arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 3, 181, y + 65 + 5, 40);
    }

    /**
     * One step of a growing banner picked by activeScroll: 1 two side lines, 2 a cross, 3 a
     * vertical bar, 4 the empty frame, 5 a white flash with borders, 6 and 7 the image with a text
     * bar sized to the text, 8 to 29 the settled frame with a fixed text bar. It returns false
     * after drawing a step and true for any other value, which callers take as finished.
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
            // The width assumes every character is wide: 4 characters with a wide width of 12 give
            // 48.
            int textWidth = text.length() * textRenderer.getWideWidth();
            drawPanelFrame(graphics, 65, y, 111, 65);
            graphics.drawImage(image, 120, imageY, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(4786182);
            graphics.fillRect(120 - (textWidth >> 1), textY, textWidth, 16);
            graphics.setColor(16513383);
            textRenderer.drawAlignedString(graphics, text, 120, textY + 2, 17);
            return false;
        }
        if (activeScroll == 7) {
            int textWidth = text.length() * textRenderer.getWideWidth() + 30;
            drawPanelFrame(graphics, 65, y, 111, 65);
            graphics.drawImage(image, 120, imageY - 5, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(4786182);
            graphics.fillRect(120 - (textWidth >> 1), textY, textWidth, 16);
            graphics.setColor(16513383);
            textRenderer.drawAlignedString(graphics, text, 120, textY + 2, 17);
            return false;
        }
        if (activeScroll >= 8 && activeScroll < 30) {
            drawPanelFrame(graphics, 65, y, 111, 65);
            graphics.setColor(8396315);
            graphics.fillRect(66, imageY - 2, 110, image.getHeight() + 4);
            graphics.drawImage(image, 120, imageY, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(4786182);
            graphics.fillRect(75, textY, 91, 16);
            graphics.setColor(16513383);
            textRenderer.drawAlignedString(graphics, text, 120, textY + 2, 17);
            return false;
        }
        return true;
    }

    /**
     * Seven slot frames along top and header ornaments at both sides, then a box for the large
     * icon at fixed coordinates, whatever top is.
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
     * Draws detailLines clipped to height pixels from top: the title, the max-level note when
     * hasExtraLine, then for equipment each 'name value' line in two colours, and for other types
     * wrapped text.
     */
    private void drawDetailText(Graphics graphics, int left, int top, int height) {
        if (detailLines == null) {
            return;
        }
        int lineY = top;
        // text taller than the box scrolls upwards and restarts from below once it has passed
        if (lineCount << 4 > height) {
            // Text taller than the box starts at top - scrollPos and climbs 2 pixels per draw.
            // With 10 lines in a 100-pixel box it runs from scrollPos -16 up to 160, then jumps to
            // -160 and enters from below.
            lineY = top - scrollPos;
            scrollPos += 2;
            if (scrollPos > lineCount << 4) {
                scrollPos = -lineCount << 4;
            }
        }
        int drawn = 0;
        // The clip cuts the scrolling text to the box height.
        graphics.setClip(0, top, 240, height);
        textRenderer.drawShadowedString(graphics, detailLines[0], 74, lineY, 0, 6278127, 0);
        lineY += 16;
        drawn++;
        if (hasExtraLine) {
            textRenderer.drawShadowedString(graphics, detailLines[1], 74, lineY, 0, 6278127, 0);
            lineY += 16;
            drawn++;
        }
        if (items[selectedIndex].def.type < 7 && items[selectedIndex].def.type != 0) {
            for (; drawn < detailLines.length; drawn++) {
                // Each line must contain a space because parts[1] is read; the value starts 6
                // pixels after the name.
                String[] parts = DrawUtil.split(detailLines[drawn], ' ');
                textRenderer.drawShadowedString(graphics, parts[0], 74, lineY, 0, 12616516, 0);
                textRenderer.drawShadowedString(graphics, parts[1], 74 + textRenderer.measureString(parts[0]) + 6, lineY, 0, 13632012, 0);
                lineY += 16;
            }
            // The clip is reset on both return paths.
            graphics.setClip(0, 0, 240, 320);
            return;
        }
        // Other categories wrap each line at 100 pixels, and drawWrappedText's result advances lineY.
        for (; drawn < detailLines.length; drawn++) {
            graphics.setColor(12616516);
            lineY += textRenderer.drawWrappedText(graphics, detailLines[drawn].toCharArray(), 74, lineY, 100);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Refine page (state 3): the three category tabs, qi cost and owned qi, one of the hint,
     * empty, category 0 or category 1/2 views, then the material slots, the level bars and the
     * soft labels.
     */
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
                // The arrow marks categoryId, and its image tells whether the tabs have the focus.
                graphics.drawImage(browsing ? arrowImage2 : arrowUpImage, 15 + tab * 75 + 8, 51, 0);
            }
            textRenderer.drawAlignedString(graphics, sectionNames[tab], 15 + tab * 75 + 8 + (arrowImage2.getWidth() >> 1), 52, 17);
        }
        graphics.setColor(10223589);
        textRenderer.drawAlignedString(graphics, "真元消耗", 92, 70, 0);
        textRenderer.drawAlignedString(graphics, "拥有真元", 82, 300, 0);
        graphics.setColor(16769043);
        textRenderer.drawAlignedString(graphics, new StringBuffer().append("").append(qiCost).toString(), 147, 70, 0);
        textRenderer.drawAlignedString(graphics, new StringBuffer().append("").append(Game.player.skillPoints).toString(), 147, 300, 0);
        // Order matters: a type 7 item or an empty category 1 or 2 uses the hint view, so only an
        // empty category 0 reaches drawEmptyState.
        if (items == null && categoryId != 0 || items != null && items[selectedIndex].def.type == 7) {
            drawRefineHint(graphics);
            drawTwoLabels(graphics, null, backKeyLabel);
            return;
        }
        if (items == null) {
            drawEmptyState(graphics);
            drawTwoLabels(graphics, null, backKeyLabel);
            return;
        }
        if (categoryId == 0) {
            drawRefineAnimation(graphics);
        } else {
            drawRefineResult(graphics);
        }
        // Output slots stack 60 pixels apart at x 200. The value left of "/" turns red while
        // ownedCounts[slot] is below costCounts[slot].
        for (int slot = 0; slot < costItemCount; slot++) {
            int labelY = 182 + slot * 60 + nameFrame.getHeight() + 2;
            int centerX = 200 + (nameFrame.getWidth() >> 1);
            graphics.drawImage(nameFrame, 200, 182 + slot * 60, 0);
            costItems[slot].def.drawIcon(graphics, 205, 182 + slot * 60 + 3);
            graphics.setColor(5099435);
            String label = new StringBuffer().append(costNames[slot]).append(":").toString();
            textRenderer.drawAlignedString(graphics, label, centerX - (textRenderer.measureString(label) >> 1), labelY, 0);
            labelY += 13;
            graphics.setColor(16777213);
            if (ownedCounts[slot] < costCounts[slot]) {
                graphics.setColor(16714284);
            }
            // Item 400 shows a dash as its owned count while item 424 is held, matching
            // showRefineConfirm's exemption.
            if (costItems[slot].def.id == 400 && Game.player.hasItem((short) 424, 1)) {
                textRenderer.drawAlignedString(graphics, "/", centerX, labelY, 0);
                String dash = "-";
                textRenderer.drawAlignedString(graphics, dash, centerX - textRenderer.measureString(dash), labelY, 0);
                textRenderer.drawAlignedString(graphics, new StringBuffer().append("").append(costCounts[slot]).toString(), centerX + 7, labelY, 0);
            } else {
                textRenderer.drawAlignedString(graphics, "/", centerX, labelY, 0);
                String valueText = new StringBuffer().append("").append(ownedCounts[slot]).toString();
                textRenderer.drawAlignedString(graphics, valueText, centerX - textRenderer.measureString(valueText), labelY, 0);
                textRenderer.drawAlignedString(graphics, new StringBuffer().append("").append(costCounts[slot]).toString(), centerX + 7, labelY, 0);
            }
        }
        // One bar per level: the item's maxLevel, or for a recipe the result's.
        int barCount = items[selectedIndex].getMaxLevel();
        if (items[selectedIndex].def.type == 10) {
            barCount = craftResult.getMaxLevel();
        }
        if (categoryId != 2) {
            // Bars stack upward 20 pixels apart from barBase: 9 levels give barBase 275 and the
            // top bar at 115; 6 levels give 264 and 164.
            int barBase = barCount >= 8 ? 215 + (barCount >> 1) * 20 : 224 + (barCount >> 1) * 20;
            barBase -= 20;
            int barWidth = barImage.getWidth();
            int barFrameH = barImage.getHeight() / 4;
            for (int bar = 0; bar < barCount; bar++) {
                // Levels already reached use their tier frame from barFrames; recipes and
                // unreached levels use the empty frame 0.
                if (items[selectedIndex].def.type != 10 && bar < items[selectedIndex].level) {
                    DrawUtil.drawRegion(graphics, barImage, 19, barBase - 20 * bar, 0, barFrameH * barFrames[bar], barWidth, barFrameH);
                } else {
                    DrawUtil.drawRegion(graphics, barImage, 19, barBase - 20 * bar, 0, 0, barWidth, barFrameH);
                }
            }
            // While animating, the bar of the current level blinks empty on odd ticks.
            if (animating && (FrameCounter.ticks & 1) == 1) {
                DrawUtil.drawRegion(graphics, barImage, 19, barBase - 20 * (items[selectedIndex].level - 1), 0, 0, barWidth, barFrameH);
            }
        }
        // Browsing shows the ok label; the item row shows the refine label.
        if (browsing) {
            drawTwoLabels(graphics, okKeyLabel, backKeyLabel);
            return;
        }
        drawTwoLabels(graphics, refineLabel, backKeyLabel);
    }

    /**
     * Tempering page (state 8): the list's slot row, the held item's icon with its equipped badge
     * and centred name, the list item's details, money, and the temper and back labels.
     */
    private void drawMemberDetail(Graphics graphics) {
        drawTopBar(graphics, 62);
        // The large icon shows selectedItem, while the slot row and the details follow items and
        // selectedIndex.
        drawItemGrid(graphics, 62, selectedItem);
        graphics.drawImage(nameFrame, 198, 140, 0);
        selectedItem.def.drawIcon(graphics, 203, 143);
        if (selectedItem.def.isEquipment() && Game.player.equippedItems[selectedItem.def.type - 1] == selectedItem) {
            graphics.drawImage(badgeImage, 198 + nameFrame.getWidth() - 2, 140 + nameFrame.getHeight() - 3, Graphics.RIGHT | Graphics.BOTTOM);
        }
        graphics.setColor(16742224);
        int textX = 198 + (nameFrame.getWidth() - textRenderer.measureText(selectedItem.def.name) >> 1);
        textRenderer.drawAlignedText(graphics, selectedItem.def.name, textX, 140 + nameFrame.getHeight() + 2, 0);
        drawDetailText(graphics, 74, 180, 70);
        drawLabelAt(graphics, 300);
        drawTwoLabels(graphics, temperLabel, backKeyLabel);
    }

    /**
     * With no page open, draws the seven tab names down the left with the current state
     * highlighted; otherwise the page's title strip and the page itself. The skill page (state 2)
     * is drawn inline below.
     */
    public final void drawScreen(Graphics graphics) {
        if (!dirty) {
            Graphics g = graphics;
            int width = dividerImage.getWidth();
            int height = this.dividerImage.getHeight();
            int labelX = 3 + (width >> 1) + 10;
            // Each row is a divider plus its mirrored half, 24 pixels apart from y 122.
            for (int row = 0; row < 7; row++) {
                g.drawImage(this.dividerImage, 3, 122 + row * 24, 0);
                DrawUtil.drawTransformed(g, this.dividerImage, 0, 0, width, height, 2, 3 + (width >> 1), 122 + row * 24, 0);
                if (row == this.state) {
                    g.setColor(16505387);
                } else {
                    g.setColor(9488585);
                }
                this.textRenderer.drawAlignedString(g, this.tabNames[row], labelX, 122 + row * 24 + 10, 17);
            }
            return;
        }
        paintHeaderBar(graphics, state);
        switch (state) {
            case 0:
                drawStatus(graphics);
                return;
            case 1:
                drawGrid(graphics);
                return;
            case 2: {
                Graphics g = graphics;
                drawFramedBox(g, 66, 45, 160, 240);
                int frameWidth = this.characterSheet.getWidth();
                // characterSheet stacks the three book names; frame i is drawn beside book i's
                // icon.
                int frameHeight = this.characterSheet.getHeight() / 3;
                g.drawImage(this.iconA, 12, 62, 0);
                DrawUtil.drawRegion(g, this.characterSheet, 22, 67, 0, 0, frameWidth, frameHeight);
                g.drawImage(this.iconB, 12, 127, 0);
                DrawUtil.drawRegion(g, this.characterSheet, 22, 132, 0, frameHeight, frameWidth, frameHeight);
                g.drawImage(this.iconC, 12, 192, 0);
                DrawUtil.drawRegion(g, this.characterSheet, 22, 197, 0, frameHeight << 1, frameWidth, frameHeight);
                // The badge marks the equipped book, 65 pixels per book.
                g.drawImage(this.badgeImage, 34, 62 + Game.player.bookIndex * 65 + 32, 0);
                // The cursor bobs one pixel each tick, with the left and right pieces moving in
                // opposite directions. It stays still once skillGridOpen is set.
                int bob = FrameCounter.ticks & 1;
                if (this.skillGridOpen) {
                    bob = 0;
                }
                // Cursor pieces sit on both sides of the chosen book's icon, 65 pixels per book.
                g.drawImage(this.cursorFrame, 9 - bob, 62 + 65 * this.bookType + 2, Graphics.RIGHT | Graphics.TOP);
                DrawUtil.drawTransformed(g, this.cursorFrame, 0, 0, this.cursorFrame.getWidth(), this.cursorFrame.getHeight(), 2, 12 + this.iconA.getWidth() + 3 + bob, 64 + 65 * this.bookType, 0);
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
                // Three columns of slot frames 53 pixels apart, three rows 30 apart, with dividers
                // between columns.
                int columnX = 80;
                for (int col = 0; col <= 2; col++) {
                    g.drawImage(this.nameFrame, columnX, 62, 0);
                    g.drawImage(this.nameFrame, columnX, 92, 0);
                    g.drawImage(this.nameFrame, columnX, 122, 0);
                    if (col < 2) {
                        g.drawImage(this.slotDivider, columnX + 30, 66, 0);
                        g.drawImage(this.slotDivider, columnX + 30, 96, 0);
                        g.drawImage(this.slotDivider, columnX + 30, 126, 0);
                    }
                    columnX += 53;
                }
                int rowY = 63;
                // row steps 0, 3, 6 as the first skill of each grid row, and the skill index is
                // row + bookType * 9 + cell: book 1, second row, third cell is 14. All three cells
                // of a row draw the same 20-pixel icon, at column row / 3 and row bookType of the
                // gauge sheet.
                for (int row = 0; row < 9; row += 3) {
                    int cellX = 83;
                    for (int cell = 0; cell < 3; cell++) {
                        DrawUtil.drawRegion(g, this.gauge, cellX, rowY, 20 * (row / 3), 20 * this.bookType, 20, 20);
                        // Unlearned skills are covered by the translucent overlay.
                        if (!Game.player.learnedSkills[row + this.bookType * 9 + cell]) {
                            g.drawImage(this.dimOverlayImage, cellX, rowY, 0);
                        }
                        cellX += 53;
                    }
                    rowY += 30;
                }
                // bookRewardIds has one entry per book, so bookType must stay within 0 to 2.
                ItemDef item = Game.getItem(this.bookRewardIds[this.bookType]);
                g.setColor(16151297);
                // The book's reward item sits below the grid.
                g.drawImage(this.nameFrame, 95, 153, 0);
                item.drawIcon(g, 100, 157);
                this.textRenderer.drawTextLine(g, item.name, 125, 158);
                // The yellow box marks the grid cell at column columnIndex % 3 and row columnIndex
                // / 3 (cell 5 draws at x 188, y 92), or the reward slot.
                if (this.skillGridOpen && !this.rewardSelected) {
                    g.setColor(16775768);
                    g.drawRect(80 + 53 * (this.columnIndex % 3) + 2, 62 + 30 * (this.columnIndex / 3), 22, 22);
                } else if (this.rewardSelected) {
                    g.setColor(16775768);
                    g.drawRect(95, 153, 22, 22);
                }
                g.setColor(193016);
                if (this.rewardSelected) {
                    // With the reward selected only its requirement text and the back label are
                    // drawn.
                    this.textRenderer.drawColoredWrappedText(g, this.blockedMessage, 147, 75, 220, 16760146, 16711680, -1);
                    this.drawTwoLabels(g, null, this.backKeyLabel);
                    break;
                }
                // Skill name on the left at y 200.
                this.textRenderer.drawAlignedString(g, this.skillName, 75, 200, 0);
                // Anchor 24 is TOP|RIGHT, so skillLevelText ends at x 222.
                this.textRenderer.drawAlignedString(g, this.skillLevelText, 222, 200, 24);
                // The wrapped message height places skillCostText below it at textHeight + 240.
                int textHeight = this.textRenderer.drawColoredWrappedText(g, this.blockedMessage, 147, 75, 220, 16760146, 16711680, -1);
                g.setColor(16777215);
                this.textRenderer.drawAlignedString(g, new StringBuffer().append("真元：").append(Game.player.skillPoints).toString(), 5, 257, 0);
                g.setColor(193016);
                this.textRenderer.drawAlignedString(g, this.skillCostText, 75, textHeight + 220 + 20, 0);
                // The book view offers equip, back and open; the grid view learn and back.
                if (!this.skillGridOpen) {
                    this.drawThreeLabels(g, this.equipLabel, this.backKeyLabel, this.okKeyLabel);
                    break;
                } else {
                    this.drawTwoLabels(g, this.learnLabel, this.backKeyLabel);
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
                drawPage(graphics);
                return;
            case 7:
                drawMainMenu(graphics);
                return;
            case 8:
                drawMemberDetail(graphics);
                break;
            case 11: {
                Graphics g = graphics;
                g.setColor(13403974);
                // Community page: the message wrapped within 180 pixels and a fixed community
                // label on the left soft key.
                BitmapFont.drawWrappedTextFast(g, this.screenMessage, 30, 60, 180);
                this.drawTwoLabels(g, "qq社区".toCharArray(), this.backKeyLabel);
                return;
            }
        }
    }


    /**
     * Shop overlay (state 9 buy, 10 sell): two tabs with an arrow on the active list, a 6 by 4
     * grid of the list from row scrollOffset, the item's name, price and text, and the quantity
     * dialog when it is open.
     */
    public final void paintOverlay(Graphics graphics) {
        paintHeaderBar(graphics, 9);
        drawIconPanel(graphics, 22, 42, 64);
        drawIconPanel(graphics, 154, 42, 64);
        graphics.setColor(2119086);
        // The arrow image shows whether the grid (dirty) or the tabs have the focus.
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
        // The scroll bar follows cursorIndex over the whole list.
        textRenderer.drawScrollBarDefault(graphics, 208, 83, 102, cursorIndex, shownItems.length);
        int digitWidth = countDigits.getWidth() / 10;
        // Grid of 6 columns by 4 visible rows
        for (int idx = scrollOffset * 6; idx < scrollOffset * 6 + 24; idx++) {
            graphics.drawImage(backgroundImage, x, y, 0);
            // All 24 cells draw their background; only existing entries get icons.
            if (shownItems.length != 0 && idx < shownItems.length) {
                ItemDef itemDef;
                (itemDef = Game.getItem(shownItems[idx])).drawIcon(graphics, x + 1, y + 1);
                int count;
                // Counts are drawn only in the sell list and only above 1, on a black strip sized
                // for one or two digits.
                if (state == 10 && (count = Game.player.getItemAmount(shownItems[idx])) > 1) {
                    int digits = count / 10 > 0 ? 2 : 1;
                    int width = (countDigits.getWidth() / 10 + 1) * digits;
                    graphics.setColor(0);
                    graphics.fillRect(x + 18 - width, y + 11, width, countDigits.getHeight() + 2);
                    DrawUtil.drawDigits(graphics, count, countDigits, digitWidth, 0, x + 18, y + 12);
                }
            }
            // The cursor shows only while the grid has the focus.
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
        // Frames for the grid area and the detail area.
        graphics.drawRect(22, 75, 198, 120);
        graphics.drawRect(22, 205, 198, 80);
        if (shopItemName != null) {
            graphics.setColor(10640858);
            textRenderer.drawTextLine(graphics, shopItemName, 27, 207);
            textRenderer.drawTextLine(graphics, coinsLabel, 158, 207);
            textRenderer.drawNumber(graphics, priceValue, 190, 207);
        }
        if (shopItemText != null) {
            graphics.setColor(15038212);
            textRenderer.drawWrappedText(graphics, shopItemText, 27, 225, 188);
        }
        if (showDialog) {
            MessageBox.drawPanel(graphics, 17, 144, 200, 33);
            graphics.setColor(16777215);
            char[] label = this.buyTitle;
            if (this.state == 10) {
                label = this.buyTitleAlt;
            }
            this.textRenderer.drawCenteredLine(graphics, label, 120, 148);
            char[] prompt = this.sellTitle;
            if (this.state == 10) {
                prompt = this.sellTitleAlt;
            }
            this.textRenderer.drawTextLine(graphics, prompt, 42, 160);
            int arrowX = 112;
            // The pressed arrow jumps 3 pixels outward for one draw after a change; clearing
            // quantityChanged here limits the nudge to one frame.
            if (this.quantityChanged && this.lastWasDecrease) {
                arrowX -= 3;
                this.quantityChanged = false;
            }
            this.textRenderer.drawChar(graphics, '<', arrowX, 160);
            this.textRenderer.drawNumber(graphics, this.quantity, 122, 160);
            // The right arrow follows the number's pixel width. For example, quantity 25 with
            // narrowCharWidth 5 gives quantityWidth = 2 * 7 = 14, so the arrow is at 138.
            int rightArrowX = 122 + this.quantityWidth + 2;
            if (this.quantityChanged && !this.lastWasDecrease) {
                rightArrowX += 3;
                this.quantityChanged = false;
            }
            this.textRenderer.drawChar(graphics, '>', rightArrowX, 160);
        }
        drawLabelAt(graphics, 303);
        drawScreenFrame(graphics, true, true);
    }

    /**
     * Shop keys. With the tabs focused, -7 closes the overlay (telling a listener event 100),
     * confirm enters the grid and left/right switch buy and sell. With the grid focused, an open
     * action menu, then the quantity dialog, then an active messageBox take the keys before the
     * grid does.
     */
    public final void handleOverlayKey(int key) {
        if (!dirty) {
            switch (key) {
                case -7:
                    overlayOpen = false;
                    // The listener is told but not dropped here.
                    if (Game.navigator.listener != null) {
                        Game.navigator.listener.onEvent(100, 0, null);
                        return;
                    }
                    return;
                case -6:
                case -5:
                case 53:
                    {
                        dirty = true;
                        shopItemText = null;
                        shopItemName = null;
                        // Loads the details of the item under the cursor as the grid gains the
                        // focus.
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
                            // Going back to buying filters the original list again.
                            open(allItems);
                        }
                        cursorIndex = 0;
                        scrollOffset = 0;
                        shopItemText = null;
                        shopItemName = null;
                        refreshSelection();
                        return;
                    }
                default:
                    return;
            }
        }
        if (activeDialog.isUiOpen()) {
            activeDialog.keyPressed(key);
            return;
        }
        if (showDialog) {
            switch (key) {
                case -7:
                    this.showDialog = false;
                    break;
                case -6:
                case -5:
                case 53:
                    this.showDialog = false;
                    if (this.quantity != 0) {
                        if (this.state == 9) {
                            ItemDef item = Game.getItem(this.pendingItemId);
                            // Total price is quantity times unit cost: 3 at 50 costs 150.
                            int cost = this.quantity * item.cost;
                            Player player = Game.player;
                            if (cost > player.getMoney()) {
                                this.showInsufficientFunds();
                                break;
                            }
                            player.spendMoney(cost);
                            // Money is spent before the items are added.
                            player.addItem(this.pendingItemId, this.quantity, true);
                            StringBuffer buffer;
                            (buffer = new StringBuffer())
                                    .append("\u7269\u54c1\u8d2d\u4e70\u6210\u529f, \u5171\u82b1\u8d39");
                            buffer.append(cost);
                            buffer.append("\u91d1");
                            this.messageBox.show(buffer.toString().toCharArray());
                            // The details are read again after the purchase.
                            this.refreshSelection();
                            Game.navigator.refreshActors();
                            AchievementTracker.getInstance().refresh();
                            return;
                        }
                        // Selling does not happen here. It goes through the choice box with mode 5,
                        // the same one used for single-item sales below.
                        this.messageBox.mode = 5;
                        this.messageBox.showChoice("\u786e\u8ba4\u5356\u51fa\u5417?".toCharArray());
                        return;
                    }
                    break;
                case -4:
                case 54:
                    this.lastWasDecrease = false;
                    if (this.state == 10) {
                        // Selling cannot exceed the stack; buying stops at maxQuantity.
                        if (this.quantity < this.sellItem.count) {
                            this.quantity++;
                            this.updateQuantityWidth();
                            this.quantityChanged = true;
                        }
                        return;
                    }
                    if (this.quantity < this.maxQuantity) {
                        this.quantity++;
                        this.updateQuantityWidth();
                        this.quantityChanged = true;
                    }
                    return;
                case -3:
                case 52:
                    this.lastWasDecrease = true;
                    // Quantity can go down to 0, and confirming 0 just closes the dialog.
                    if (this.quantity > 0) {
                        this.quantity--;
                        this.updateQuantityWidth();
                        this.quantityChanged = true;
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
        switch (key) {
            case -7:
                // Back from the grid returns the focus to the tabs and clears the details.
                this.dirty = false;
                this.shopItemText = null;
                this.shopItemName = null;
                break;
            case -6:
            case -5:
            case 53:
                {
                    if (this.state == 10) {
                        if (this.sellItem != null) {
                            // Items of grade 3 or more cannot be sold.
                            if (this.sellItem.def.grade >= 3) {
                                this.messageBox.showText("\u6b64\u7269\u54c1\u4e0d\u80fd\u5356\u51fa\u3002");
                                return;
                            }
                            // A stack opens the quantity dialog at its full count; a single item
                            // goes straight to the mode 5 question.
                            if (this.sellItem.count > 1) {
                                this.showDialog = true;
                                this.quantity = this.sellItem.count;
                                this.updateQuantityWidth();
                                return;
                            }
                            this.messageBox.mode = 5;
                            this.messageBox.showChoice("\u786e\u8ba4\u5356\u51fa\u5417?".toCharArray());
                            return;
                        }
                        break;
                    }
                    InventoryItem item;
                    // An item of type 1 to 5 already in the bag cannot be bought again.
                    if ((item = Game.player.getItem(this.pendingItemId)) != null && item.def.type > 0 && item.def.type <= 5) {
                        StringBuffer buffer;
                        (buffer = new StringBuffer()).append("\u60a8\u5df2\u7ecf\u8d2d\u4e70\u4e86").append(item.def.name);
                        this.messageBox.showText(buffer.toString());
                        return;
                    }
                    // Items 4, 5, 6, 7 and 400 skip the quantity dialog and ask a yes/no question
                    // showing the unit price, with mode 113.
                    if ((this.pendingItemId != 4 && this.pendingItemId != 5 && this.pendingItemId != 6 && this.pendingItemId != 7 && this.pendingItemId != 400 ? 0 : 1) != 0) {
                        StringBuffer buffer = new StringBuffer();
                        ItemDef itemDef = Game.getItem(this.pendingItemId);
                        buffer.append("\u8d2d\u4e70");
                        buffer.append(itemDef.name);
                        buffer.append("\u9700\u82b1\u8d39");
                        buffer.append(itemDef.cost);
                        buffer.append(", \u786e\u8ba4\u8d2d\u4e70\u5417");
                        this.messageBox.mode = 113;
                        this.messageBox.showChoice(buffer.toString().toCharArray());
                        return;
                    }
                    ItemDef itemDef;
                    // Types 1 to 5 can be bought one at a time, everything else up to 1000.
                    if ((itemDef = Game.getItem(this.pendingItemId)).type > 0 && itemDef.type <= 5) {
                        this.maxQuantity = 1;
                    } else {
                        this.maxQuantity = 1000;
                    }
                    this.showDialog = true;
                    this.quantity = 1;
                    this.updateQuantityWidth();
                    return;
                }
            case -4:
            case 54:
                if (this.shownItems.length != 0 && this.cursorIndex < this.shownItems.length - 1) {
                    this.cursorIndex++;
                    // Moving past the fourth visible row scrolls one row: cursor 24 at scroll 0 is
                    // row 4, so scrollOffset becomes 1.
                    if (this.cursorIndex / 6 - this.scrollOffset >= 4) {
                        this.scrollOffset++;
                    }
                    this.refreshSelection();
                    return;
                }
                break;
            case -3:
            case 52:
                {
                    // Left at the very first cell does nothing; elsewhere it goes back one cell,
                    // across row ends.
                    if (this.scrollOffset == 0 && this.cursorIndex == 0) {
                        break;
                    }
                    this.cursorIndex--;
                    if (this.cursorIndex < this.scrollOffset * 6) {
                        this.scrollOffset--;
                    }
                    this.refreshSelection();
                    return;
                }
            case -2:
            case 56:
                if (this.shownItems.length != 0) {
                    // Down moves a full row when more than six items follow, otherwise to the last
                    // item: with 10 items, cursor 5 goes to 9.
                    if (this.shownItems.length - this.cursorIndex > 6) {
                        this.cursorIndex += 6;
                    } else {
                        this.cursorIndex = this.shownItems.length - 1;
                    }
                    if (this.cursorIndex / 6 - this.scrollOffset >= 4) {
                        this.scrollOffset++;
                    }
                    this.refreshSelection();
                    return;
                }
                break;
            case -1:
            case 50:
                {
                    // Up from the first row goes to cell 0.
                    if (this.cursorIndex < 6) {
                        this.cursorIndex = 0;
                        this.refreshSelection();
                        return;
                    }
                    this.cursorIndex -= 6;
                    if (this.cursorIndex < this.scrollOffset * 6) {
                        this.scrollOffset--;
                    }
                    this.refreshSelection();
                    return;
                }
            default:
                break;
        }
    }

    private void updateQuantityWidth() {
        // Width of quantity's digits with 2 pixels of spacing per digit.
        quantityWidth = DrawUtil.digitCount(quantity) * (textRenderer.narrowCharWidth + 2);
    }

    private void showInsufficientFunds() {
        // In Game.gameMode 2 with the coin shop off there is nothing to offer, so only a message is
        // shown. Otherwise a choice with mode 8 is shown.
        if (Game.gameMode == 2 && !Menu.storyUnlocked) {
            messageBox.showText("\u91d1\u94b1\u4e0d\u8db3");
            return;
        }
        messageBox.mode = 8;
        messageBox.showChoice("\u91d1\u94b1\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u91d1\u5e01\uff1f".toCharArray());
    }

    /**
     * Sell list: bag items of types 9, 0 and 8, counted in one pass and copied in a second. It
     * also sets state 10, so refreshSelection rebuilding the list keeps the sell state.
     */
    private void buildSellList() {
        state = 10;
        int count = 0;
        int itemCount = Game.player.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            byte type;
            if ((type = ((InventoryItem) Game.player.items.valueAt(i)).def.type) == 9 || type == 0 || type == 8) {
                count++;
            }
        }
        shownItems = new short[count];
        int filled = 0;
        int itemCount2 = Game.player.getItemCount();
        for (int i = 0; i < itemCount2; i++) {
            byte type;
            if ((type = ((InventoryItem) Game.player.items.valueAt(i)).def.type) == 9 || type == 0 || type == 8) {
                shownItems[filled] = ((InventoryItem) Game.player.items.valueAt(i)).def.id;
                filled++;
            }
        }
    }

    /**
     * Opens the shop on the buy list for items: resets the cursor, drops item 115 from the shown
     * list, loads the dialog texts on first use and shows the first item's details.
     */
    public final void open(short[] items) {
        this.state = 9;
        overlayOpen = true;
        this.shownItems = items;
        // allItems keeps the list as given, so switching back from selling filters it again.
        allItems = items;
        cursorIndex = 0;
        scrollOffset = 0;
        int found = 0;
        int length = this.shownItems.length;
        for (int i = 0; i < length; i++) {
            if (this.shownItems[i] == 115) {
                found = 1;
                break;
            }
        }
        // InventoryItem 115 is left out of the shown list
        if (found != 0) {
            short[] filtered = new short[this.shownItems.length - 1];
            int filled = 0;
            int sourceLength = this.shownItems.length;
            for (int i = 0; i < sourceLength; i++) {
                if (this.shownItems[i] != 115) {
                    filtered[filled] = this.shownItems[i];
                    filled++;
                }
            }
            this.shownItems = filtered;
            this.refreshSelection();
        }
        // Dialog titles are read from the text table once and kept afterwards.
        if (buyTitle == null) {
            buyTitle = textLoader.getText((short) 77);
            sellTitle = textLoader.getText((short) 78);
            buyTitleAlt = textLoader.getText((short) 79);
            sellTitleAlt = textLoader.getText((short) 80);
            coinsLabel = textLoader.getText((short) 32);
        }
        shopItemText = null;
        shopItemName = null;
        refreshSelection();
    }

    /**
     * Fills the name, price and description for the cursor. In the buy state it returns false and
     * clears the text when the cursor is past the list. That happens with an empty list, and
     * refreshSelection is called then from open, from handleOverlayKey and from this method.
     */
    private final boolean refreshSelection() {
        if (state == 9) {
            int index;
            if ((index = this.cursorIndex) >= this.shownItems.length) {
                this.shopItemText = null;
                this.shopItemName = null;
                return false;
            }
            ItemDef itemDef = Game.getItem(this.shownItems[index]);
            InventoryItem item;
            (item = new InventoryItem(itemDef)).def = itemDef;
            // Buyable equipment-like items get their description, describe()'s text and a
            // required-level note when that level is non-zero; types 9, 0 and 8 and ids 165 and
            // 152 show only their description.
            if (itemDef.type != 9 && itemDef.type != 0 && itemDef.type != 8 && itemDef.id != 165 && itemDef.id != 152) {
                StringBuffer buffer;
                (buffer = new StringBuffer()).append(itemDef.suffix);
                buffer.append(item.describe())
                        .append(item.def.requiredLevel != 0
                        ? new StringBuffer().append("(\u4e3b\u89d2").append(item.def.requiredLevel).append("\u7ea7\u53ef\u7528)")
                        .toString() : "");
                this.shopItemText = buffer.toString().toCharArray();
            } else {
                this.shopItemText = itemDef.suffix;
            }
            this.shopItemName = itemDef.name;
            this.pendingItemId = itemDef.id;
            this.priceValue = itemDef.cost;
            return true;
        }
        // In the sell state the list is rebuilt on every call, so sold-out stacks disappear.
        buildSellList();
        if (this.shownItems.length == 0) {
            this.sellItem = null;
            return true;
        }
        // After a stack vanished the cursor steps back one cell, scrolling back a row if it left
        // the view.
        if (this.cursorIndex >= this.shownItems.length) {
            this.cursorIndex--;
            if (this.cursorIndex < this.scrollOffset * 6) {
                this.scrollOffset--;
            }
        }
        // sellItem is the bag entry itself, so its count follows the bag.
        this.sellItem = Game.player.getItem(this.shownItems[this.cursorIndex]);
        if (this.sellItem.def.type != 9 && this.sellItem.def.type != 0 && this.sellItem.def.type != 8 && this.sellItem.def.id != 165 && this.sellItem.def.id != 152) {
            StringBuffer buffer;
            (buffer = new StringBuffer()).append(this.sellItem.def.suffix);
            buffer.append(this.sellItem.describe())
                    .append(this.sellItem.def.requiredLevel != 0
                    ? new StringBuffer().append("(\u4e3b\u89d2").append(this.sellItem.def.requiredLevel).append("\u7ea7\u53ef\u7528)")
                    .toString() : "");
            this.shopItemText = buffer.toString().toCharArray();
        } else {
            this.shopItemText = this.sellItem.def.suffix;
        }
        this.shopItemName = this.sellItem.def.name;
        // Items sell for a quarter of their price
        this.priceValue = this.sellItem.def.cost >> 2;
        return true;
    }

    /**
     * Plays queued notices one after another through drawModeFrame on buttonDownImage. Each runs
     * until drawModeFrame reports done, then the next starts from activeScroll 0; after the last,
     * pending presses are cleared and the queue released.
     */
    public final void paint(Graphics graphics) {
        if (labels == null) {
            return;
        }
        activeScroll++;
        if (!drawModeFrame(graphics, buttonDownImage, labels[labelIndex], 141, 156, 187)) {
            return;
        }
        if (labelIndex < labels.length - 1) {
            activeScroll = 0;
            labelIndex++;
            return;
        }
        // inputState.pressed is zeroed once the last notice finishes.
        this.inputState.pressed = 0;
        labels = null;
        suppressNotices = false;
    }

    /**
     * Red double frame that shrinks by 1 pixel per side on each draw and snaps back after 3: a
     * width of 100 draws 100, 98, 96, 94, then 100 again.
     */
    public final void paintTutorial(Graphics graphics) {
        if (highlightOn) {
            int x = highlightX + blinkPhase;
            int y = highlightY + blinkPhase;
            int width = highlightW - (blinkPhase << 1);
            int height = highlightH - (blinkPhase << 1);
            graphics.setColor(16711680);
            graphics.drawRect(x, y, width, height);
            graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
            blinkPhase++;
            if (blinkPhase > 3) {
                blinkPhase = 0;
            }
        }
    }

    /**
     * Plays tutorial records until one waits or the script ends. Each record starts with a skipped
     * short and a mode byte: 8 opens a navigator dialog, 200 runs a sub-command, 201 and 202 set
     * and clear the highlight, 203 shows a message with a scroll value, and 204 waits for
     * requiredKey.
     */
    public final void updateTutorial() {
        if (!tutorialActive) {
            return;
        }
        if (waiting) {
            return;
        }
        // Records 8, 203 and 204 set waiting and return before currentStep is advanced. Later
        // calls do nothing until waiting is cleared.
        while (currentStep < scriptLength) {
            scriptReader.readShort();
            // The mode byte is read unsigned, so values up to 255 such as 200 to 204 come out
            // positive.
            tutorialMode = scriptReader.readByte() & 0xff;
            switch (tutorialMode) {
                case 8:
                    {
                        waiting = true;
                        Navigator navigator;
                        (navigator = Game.navigator).statusText = this.scriptReader.readString().toCharArray();
                        navigator.dialogText = this.scriptReader.readString().toCharArray();
                        navigator.portraitId = this.scriptReader.readShort();
                        navigator.portraitFrame = this.scriptReader.readByte();
                        navigator.dialogReady = this.scriptReader.readBool();
                        navigator.openDialog();
                        navigator.keyState.pressed = 0;
                        break;
                    }
                case 200:
                    {
                        // Sub-modes 0, 2, 3 and 4 end the host and enter states 3, 4, 5 and 2.
                        // Mode 3 also calls updateCursor and adds 50 to mapScrollX. Mode 41 only sets
                        // skillGridOpen.
                        switch (scriptReader.readShort()) {
                            case 0:
                                this.host.end();
                                this.state = 3;
                                this.enterState();
                                this.dirty = true;
                                break;
                            case 2:
                                this.host.end();
                                this.state = 4;
                                this.enterState();
                                this.dirty = true;
                                break;
                            case 3:
                                this.host.end();
                                this.state = 5;
                                this.enterState();
                                this.dirty = true;
                                this.updateCursor();
                                // The map view ends 50 pixels right of the centred position.
                                this.mapScrollX += 50;
                                break;
                            case 4:
                                this.host.end();
                                this.state = 2;
                                this.enterState();
                                this.dirty = true;
                                break;
                            case 41:
                                this.skillGridOpen = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 201:
                    {
                        highlightX = this.scriptReader.readShort();
                        this.highlightY = this.scriptReader.readShort();
                        this.highlightW = this.scriptReader.readShort();
                        this.highlightH = this.scriptReader.readShort();
                        // paintTutorial draws the rectangle while highlightOn is set.
                        this.highlightOn = true;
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
                        String text = scriptReader.readString();
                        short value = this.scriptReader.readShort();
                        this.messageBox.showText(text);
                        // The record's value goes into the message box's scrollY.
                        this.messageBox.scrollY = value;
                        this.waiting = true;
                        break;
                    }
                case 204:
                    {
                        waiting = true;
                        this.requiredKey = this.scriptReader.readShort();
                        // Four shorts after the key code are read and discarded.
                        this.scriptReader.readShort();
                        this.scriptReader.readShort();
                        this.scriptReader.readShort();
                        this.scriptReader.readShort();
                        break;
                    }
                default:
                    break;
            }
            if (waiting) {
                return;
            }
            // currentStep counts only records that did not wait.
            currentStep++;
        }
        // Clearing tutorialActive stops updateTutorial from running again. The listener gets event 0 once
        // and is then dropped, so it cannot fire twice.
        tutorialActive = false;
        this.host.begin();
        this.dirty = false;
        if (Game.navigator.listener != null) {
            Game.navigator.listener.onEvent(0, 0, null);
            Game.navigator.listener = null;
        }
    }


    /**
     * This selects itemId inside its slot list. Category 0 is used for id 200, and category 2 for
     * items whose def category is 8 or for category-10 ids 507 to 527. Every other item gets
     * category 1. For any id other than 200, getItem must return an entry, because its def is
     * read.
     */
    final void selectSkill(short itemId) {
        int category = 1;
        InventoryItem entry = Game.player.getItem(itemId);
        if (itemId == 200) {
            category = 0;
        }
        else if (entry.def.type == 8) {
            category = 2;
        }
        else if (entry.def.type == 10 && itemId >= 507 && itemId < 528) {
            category = 2;
        }
        this.categoryId = category;
        // categoryId and items follow the item's category before the search.
        this.items = this.buildSlotList(category);

        // If the id is not in the list, selectedIndex keeps its previous value.
        for (int i = 0; i < this.items.length; ++i)
        {
            if (itemId == this.items[i].def.id)
            {
                this.selectedIndex = i;
                this.bagOffset = (this.selectedIndex / 7) * 7;
                break;
            }
        }

        this.applyItemInfo(this.items[this.selectedIndex]);
        // Opens the refine page with the item row focused, after ending the host.
        this.browsing = false;
        host.end();
        this.dirty = true;
        this.state = 3;
    }

    /**
     * Entry to tempering with itemId as the material: lists the bag's equipment as targets and
     * opens state 8 only when that list is non-empty.
     */
    final void beginRefine(short itemId)
    {
        if (this.loadItemList(false) != null && this.loadItemList(false).length != 0)
        {
            this.locked = false;
            // The material is the bag entry for itemId, with locked false.
            this.selectedItem = Game.player.getItem(itemId);
            host.end();
            this.dirty = true;
            this.state = 8;
        }
        else
        {
            this.messageBox.showText("没有淬炼物品，无法淬炼");
        }
    }

    /**
     * Queues the first count lines as notices for paint and sets suppressNotices until they
     * finish; count must not exceed lines.length.
     */
    public final void showNotices(int count, String[] lines) {
        this.labelIndex = 0;
        this.activeScroll = 0;
        this.labels = new String[count];
        System.arraycopy(lines, 0, this.labels, 0, count);
        this.suppressNotices = true;
    }

    /**
     * Reads the 27 skill entries (3 books of 9) from text ids 196 to 222.
     */
    public final void initHud() {
        this.skillNames = new String[27];
        short textId = 196;

        for (int i = 0; i < 27; i++) {
            this.skillNames[i] = new String(TextTable.getInstance().getText(textId));
            textId++;
        }
    }

    /**
     * Loads entry index of the current book: name and description from the entry split on '|', a
     * level text of index % 3 + 1 (index 4 is level 2), and a cost line from text 230 and
     * skillCosts.
     */
    private void loadSkillInfo(int index) {
        char separator = '|';

        String[] parts = DrawUtil.split(this.skillNames[this.bookType * 3 * 3 + index], separator);
        this.skillName = parts[0];
        this.blockedMessage = parts[1].toCharArray();
        this.skillLevelText = new StringBuffer().append("等级").append(index % 3 + 1).toString();
        this.skillCostText = new StringBuffer().append(this.textLoader.getText((short)230)).append(":").append(Game.player.skillCosts[this.bookType * 3 * 3 + index]).toString();
    }

    // Grants the book's reward once all nine skills of the current book are learned.
    private void announceSchoolMastered(char[] prefix) {
        // bookType must be 0 to 2, because bookNames and bookRewardIds hold three entries each. Book 1,
        // for example, covers skills 9 to 17.
        int index = this.bookType * 3 * 3;
        // The book's nine skills start at bookType * 9; any unlearned one returns without a
        // reward.
        int end = index + 9;
        for (; index < end; index++) {
            if (!Game.player.learnedSkills[index]) {
                return;
            }
        }
        ItemDef reward = Game.getItem(this.bookRewardIds[this.bookType]);
        // The reward is added, then announced after prefix, which is the learn message.
        Game.player.addItem(reward.id, true);
        StringBuffer buffer = new StringBuffer();
        buffer.append(prefix).append("&\u4e60\u5f97\u6240\u6709").append(this.bookNames[this.bookType])
                .append("\u6280\u80fd,\u83b7\u5f97{").append(reward.name).append("}");
        buffer.append("&")
                .append("\u5251\u8c31\u3001\u56fe\u7eb8\u53ef\u4ee5\u70bc\u5316\u51fa\u76f8\u5e94\u7684\u88c5\u5907\uff0c\u5a01\u529b\u65e0\u7a77\u3002\u8fdb\u5165{\u70bc\u5316}\u754c\u9762\u4e2d\uff0c\u9009\u62e9{\u88c5\u5907}\u9009\u9879\uff0c\u53ef\u4ee5\u627e\u5230\u83b7\u5f97\u7684\u5251\u8c31\u3001\u56fe\u7eb8\u8fdb\u884c\u70bc\u5316\u3002");
        this.messageBox.showText(buffer.toString());
    }

    /**
     * messageBox.mode holds the tag of the dialog that was last shown, so each case handles the follow-up to
     * one dialog.
     */
    public final void confirm() {
        StringBuffer buffer;
        // Modes handled: 3 community, 4 back to title, 5 sell, 8 buy coins, 9 learn a skill, 15
        // activate book 2, 111 temper, 113 instant buy, 119 refine, 130 forced refine; any other
        // tag does nothing.
        switch(this.messageBox.mode) {
        case 3:
              // Mode 3 comes from the community page; the platform is asked to open its community
              // page with arguments 2 and 10.
              Game.platform.openCommunity(2, 10);
              return;
        case 4:
            // The scene is torn down first, as on the game-over path (Navigator.checkGameOverFlag):
            // otherwise the layers keep this game's hero and actors into the next one.
            Game.navigator.resetScene();
            Navigator.returnToMainMenu();
            return;
        // Mode 5 comes from the sell question, for a single item or after the quantity dialog.
        case 5:
               if (this.sellItem != null)
               {
                   this.shopItemName = null;
                   this.shopItemText = null;
                   Player hero = Game.player;
                   // A single item sells one; a stack sells the dialog's quantity.
                   int count = 1;
                   if (this.sellItem.count > 1)
                   {
                     count = this.quantity;
                   }

                   // Items sell for a quarter of their price.
                   int gold = (this.sellItem.def.cost >> 2) * count;
                   // A cost of 50 sells for 12 each, 36 for three.
                   hero.addMoney(gold);
                   (buffer = new StringBuffer()).append("物品卖出成功, 获得");
                   buffer.append(gold);
                   buffer.append("金");
                   this.messageBox.show(buffer.toString().toCharArray());
                   // Removal comes only after the price and count have been read from
                   // sellItem.
                   hero.removeItem(this.sellItem.getId(), count);
                   // Potions, actors and achievements are refreshed because the bag changed.
                   hero.refreshPotions();
                   Game.navigator.refreshActors();
                   AchievementTracker.getInstance().refresh();

                   // In the sell state refreshSelection rebuilds the list and clamps the cursor
                   // itself.
                   if (!this.refreshSelection() && (this.scrollOffset != 0 || this.cursorIndex != 0))
                   {
                       --this.cursorIndex;
                       if (this.cursorIndex < 0)
                       {
                         this.cursorIndex = 5;
                         --this.scrollOffset;
                         this.refreshSelection();
                       }
                   }
                   return;
               }
               return;
        // Mode 8 comes from showInsufficientFunds.
        case 8:
              // A waiting listener gets event 0 before the action menu opens page 1.
              if (Game.navigator.listener != null)
              {
                  Game.navigator.listener.onEvent(0, 0, null);
              }

              if (this.activeDialog != null)
              {
                  this.activeDialog.openMenu(1);
                  return;
              }
              break;
        // Mode 9 comes from the skill grid's learn question.
        case 9:
               // Charge and timer are cleared before learnSkill runs.
               Game.player.cooldownA = 0;
               Game.player.cooldownB = 0;
               // learnSkill acts on the index stored by setSkillIndex in handleSkillKey.
               Game.player.learnSkill();
               (buffer = new StringBuffer()).append(this.textLoader.getText((short)229)).append("{").append(this.skillName).append("}");
               this.messageBox.show(buffer.toString().toCharArray());
               // Counters: one for all skills and one per book.
               Game.addStat("所有技能", 1);
               if (this.bookType == 0)
               {
                   Game.addStat("天书技能", 1);
               }
               if (this.bookType == 1)
               {
                   Game.addStat("青元技能", 1);
               }
               if (this.bookType == 2)
               {
                   Game.addStat("玄天技能", 1);
               }
               // The learn message becomes the prefix of a possible mastery announcement.
               this.announceSchoolMastered(buffer.toString().toCharArray());
               return;
        // Mode 15 comes from handleSkillKey while book 2 is not yet activated.
        case 15:
                // Activation costs 10 skillPoints and sets the game variable handleSkillKey checks
                // for book 2.
                if (Game.player.skillPoints >= 10)
                {
                  Game.player.skillPoints -= 10;
                  Game.setVar("激活玄天", 1);
                  this.messageBox.showText("玄天法诀已经激活！");
                  return;
                }

                buffer = new StringBuffer("真元不足，无法激活");
                this.messageBox.showText(buffer.toString());
                // In game mode 2 with the coin shop off only the message shows; otherwise a
                // purchase is offered.
                if (Game.gameMode == 2 && !Menu.storyUnlocked)
                {
                  this.messageBox.showText(buffer.toString());
                  break;
                }

                // The mode is changed to 11 before showChoice, so the reply is reported under tag 11
                // rather than 15.
                this.messageBox.mode = 11;
                buffer.append("，是否购买真元？");
                this.messageBox.showChoice(buffer.toString().toCharArray());
                return;

    // Mode 111 comes from handleTemperKey.
    case 111:
               this.applyRecipeSelection();
               return;
    // Mode 113 comes from the instant-buy question for ids 4, 5, 6, 7 and 400.
    case 113:
             InventoryItem entry;
             ItemDef def = Game.getItem(this.pendingItemId);
             (entry = new InventoryItem(def)).def = def;
             int price = def.cost;
             Player owner;

             // Without enough money the coin purchase is offered instead.
             if (!(owner = Game.player).hasMoney(price))
             {
                 this.showInsufficientFunds();
             }
             else
             {
                // Ids 4 and 5 set HP or true qi to the recalculated maximum after use; 6 and 7 are
                // used at once; 400 goes into the bag instead.
                switch(def.id)
                {
                        case 4:
                        owner.spendMoney(price);
                        entry.use();
                        owner.recalcStats();
                        owner.hp = owner.maxHp;
                        this.messageBox.show("龙涎草购买并已使用, 生命上限增加".toCharArray());
                        break;
                        case 5:
                        owner.spendMoney(price);
                        entry.use();
                        owner.recalcStats();
                        owner.trueQi = owner.maxTrueQi;
                        this.messageBox.show("玉蟾液购买并已使用, 真气上限增加".toCharArray());
                        break;
                        case 6:
                        owner.spendMoney(price);
                        entry.use();
                        this.messageBox.show("罗汉果购买并已使用,攻击力增加10点".toCharArray());
                        break;
                        case 7:
                        owner.spendMoney(price);
                        entry.use();
                        this.messageBox.show("强身丸购买并已使用, 防御增加5点".toCharArray());
                        break;
                        case 400:
                        owner.spendMoney(price);
                        Game.player.addItem(def.id, true);
                        this.messageBox.showText((new StringBuffer("获得一个")).append(def.name).toString());
                        break;
                        default:
                        break;
                    }
             }
             // Details are read again after every outcome, including the insufficient-money path.
             this.refreshSelection();
             break;

    // Mode 119 is the plain refine question from showRefineConfirm.
    case 119:
             this.useRefineItem();
             return;

    // Mode 130 is the shortage variant of that question.
    case 130:
             this.applyRefine();
             return;
    default:
             break;
        }
    }

    public final void updateScreen()
    {
        // Only the map page (state 5) has per-frame work.
        switch(this.state) {
        default:
            break;
        case 5:
            // Pan the world map with the direction keys, clamped to the map bounds.
            if (this.inputState.isPressed(10) || this.inputState.isPressed(4))
            {
                // 10 pixels per frame, not below 0.
                this.mapScrollX -= 10;
                if (this.mapScrollX < 0)
                {
                    this.mapScrollX = 0;
                }
            }

            // Panning right needs a map wider than the screen.
            if ((this.inputState.isPressed(12) || this.inputState.isPressed(6)) && this.mapWidth > 240)
            {
                this.mapScrollX += 10;
                // The right clamp allows 20 pixels past a 240-wide view, e.g. mapWidth 400 caps
                // mapScrollX at 180.
                if (this.mapScrollX > this.mapWidth - 240 + 20)
                {
                    this.mapScrollX = this.mapWidth - 240 + 20;
                }
            }

            if (this.inputState.isPressed(11) || this.inputState.isPressed(2))
            {
                this.mapScrollY -= 10;
                if (this.mapScrollY < 0)
                {
                    this.mapScrollY = 0;
                }
            }

            // Panning down needs a map taller than the screen.
            if ((this.inputState.isPressed(13) || this.inputState.isPressed(8)) && this.mapHeight > 320)
            {
                this.mapScrollY += 10;
                // The lower clamp allows 80 pixels past a 320-tall view, e.g. mapHeight 500 caps
                // mapScrollY at 260.
                if (this.mapScrollY > this.mapHeight - 320 + 80)
                {
                    this.mapScrollY = this.mapHeight - 320 + 80;
                }
            }
            break;
        }
    }

    /**
     * HUD badge of the equipped book at the bottom right, drawn only while the action menu is
     * closed: background, frame, the book's emblem from the gauge sheet, a 4 by 5 glyph from
     * levelDigits, then dimming or the cooldown cover.
     */
    public final void drawTopBar(Graphics g)
    {
        if (!Game.actionMenu.isUiOpen())
        {
            int left = 209;
            int book = Game.player.bookIndex;
            g.drawImage(this.minimapImage, left + 4, 248, 0);
            g.drawImage(this.nameFrame, left + 2, 265, 0);
            // The gauge sheet is 3 by 3; column 0, row book is the emblem.
            int cellWidth = this.gauge.getWidth() / 3;
            int cellHeight = this.gauge.getHeight() / 3;
            DrawUtil.drawRegion(g, this.gauge, left + 5, 266, 0, book * cellHeight, cellWidth, cellHeight);
            g.setColor(0);
            g.fillRect(left + 19, 279, 6, 7);
            g.setColor(16776960);
            DrawUtil.drawRegion(g, this.levelDigits, left + 20, 280, 4, 0, 4, 5);
            // While bookUnlocked is off, book 0 is always drawn dimmed and the charge cover is
            // skipped.
            if (!ScriptInterpreter.bookUnlocked && book == 0)
            {
                g.drawImage(this.dimOverlayImage, left + 5, 266, 0);
                return;
            }

            // Dimmed until the book's first skill (index book * 9) is learned.
            if (!Game.player.learnedSkills[book * 9])
            {
                g.drawImage(this.dimOverlayImage, left + 5, 266, 0);
            }

            // Cover the part of the icon that is still charging.
            if (Game.player.cooldownA != 0)
            {
                // Multiplying before dividing keeps integer precision. With cellHeight 18 and a
                // charge of 5 out of 10, filled is 9, so the bottom 9 rows are covered.
                // getSkillCooldown must not return zero.
                int filled = cellHeight * Game.player.cooldownA / Game.player.getSkillCooldown();
                DrawUtil.drawRegion(g, this.emptyCellImage, left + 5, 266 + (cellHeight - filled), 0, cellHeight - filled, cellWidth, filled);
            }
        }
    }

    /**
     * Loads the menu texts and the minimap tables. It must run before open or updateCursor, which
     * read areaIds.
     */
    public final void initMenus() {
        this.backKeyLabel = this.textLoader.getText(((short)28));
        this.textLoader.getText(((short)195));
        this.equipText = this.textLoader.getText((short)61);
        this.loadLabel = this.textLoader.getText((short)62);
        this.soundLabel = this.textLoader.getText((short)63);
        this.helpLabel = this.textLoader.getText((short)64);
        this.exitLabel = this.textLoader.getText((short)65);
        this.achievementsLabel = this.textLoader.getText((short)225);
        this.defenseChars = this.textLoader.getText((short)226);
        this.savingText = this.textLoader.getText((short)68);
        // The help page draws Game.helpText.
        this.titleText = Game.helpText;
        this.effectText = this.textLoader.getText((short)136);
        this.descText = this.textLoader.getText((short)137);
        this.evasionLabel = this.textLoader.getText((short)138);
        this.criticalLabel = this.textLoader.getText((short)139);
        this.footerText = this.textLoader.getText((short)142);
        this.okKeyLabel = this.textLoader.getText((short)27);
        this.refineLabel = this.textLoader.getText((short)231);
        this.learnLabel = this.textLoader.getText((short)106);
        this.hpLabel = this.textLoader.getText((short)133);
        this.qiLabel = this.textLoader.getText((short)134);
        this.equipLabel = this.textLoader.getText((short)52);
        this.temperLabel = this.textLoader.getText((short)50);
        this.altName = this.textLoader.getText((short)56);
        this.textLoader.getText((short)96);
        this.saveLabel = this.textLoader.getText((short)57);
        this.textLoader.getText((short)52);
        this.helpText = this.textLoader.getText((short)157);
        this.attackLabel = this.textLoader.getText((short)83);
        this.armorLabel = this.textLoader.getText((short)232);
        this.defenseLabel = this.textLoader.getText((short)135);
        this.costText2 = this.textLoader.getText((short)21);
        this.hintLabel = this.textLoader.getText((short)22);
        this.dimText = this.textLoader.getText((short)98);
        this.equippedText = this.textLoader.getText((short)192);
        this.typeLabel = this.textLoader.getText((short)97);
        this.backText = this.textLoader.getText((short)146);
        this.confirmLabel = this.textLoader.getText((short)223);
        this.bagTitle = this.textLoader.getText((short)224);
        // buttonImage marks the current area and frameImage the marked one on the map.
        this.buttonImage = this.imageLoader.getImage((short)43);
        this.frameImage = this.imageLoader.getImage((short)44);
        this.currentAreaLegend = this.textLoader.getText((short)74);
        this.markedAreaLegend = this.textLoader.getText((short)158);

        // Minimap data: a table of nodes followed by a table of links.
        try {
            // The layout is the box width and height as signed bytes and then a short node count. Each
            // node follows as a short id, a short x, a short y and a UTF label. After that come a
            // short link count and, per link, a short from, a short to and a byte kind. Any read
            // error ends loading silently, and fields assigned before the failure keep their
            // values.
            DataInputStream stream = DrawUtil.openResource("/minimap");
            this.mapBoxWidth = stream.readByte();
            this.mapBoxHeight = stream.readByte();
            // A count read as negative makes the allocation below throw, which ends loading
            // through the outer catch.
            short nodeCount = stream.readShort();
            this.areaIds = new short[nodeCount];
            this.mapNodeX = new short[nodeCount];
            this.mapNodeY = new short[nodeCount];
            this.areaNames = new char[nodeCount][];

            short nodeX;
            short nodeY;
            int linkCount;
            for(int i = 0; i < nodeCount; ++i) {
                this.areaIds[i] = stream.readShort();
                nodeX = stream.readShort();
                nodeY = stream.readShort();
                this.areaNames[i] = stream.readUTF().toCharArray();
                // mapNodeX holds each node's x, and mapNodeY holds its y.
                this.mapNodeX[i] = nodeX;
                this.mapNodeY[i] = nodeY;
                // mapWidth and mapHeight track the largest node x and y.
                if (this.mapWidth < nodeX) {
                    this.mapWidth = nodeX;
                }

                if (this.mapHeight < nodeY) {
                    this.mapHeight = nodeY;
                }
            }

            // A 20-pixel margin lets updateScreen pan a little past the last node.
            this.mapWidth += 20;
            this.mapHeight += 20;
            linkCount = stream.readShort();
            this.edgeFrom = new short[linkCount];
            this.edgeTo = new short[linkCount];
            this.edgeKinds = new byte[linkCount];

            // Link endpoints are node indexes into the arrays above.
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

    /**
     * Loads the images of every page, builds two translucent overlays and sets up the three
     * animations.
     */
    public final void initPanels()
    {
        this.barFillImage = this.imageLoader.getImage((short) 16);
        this.buttonDownImage = this.imageLoader.getImage((short) 65);
        this.lineActions = new int[6];

        // Both digit sheets load image 60.
        this.levelDigits = this.imageLoader.getImage((short) 60);
        this.countDigits = this.imageLoader.getImage((short) 60);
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
            // 0x64000000 in ARGB is black at alpha 100 of 255, so an icon stays visible under it.
            pixels[i] = 1677721600;
        }

        // processAlpha true keeps that alpha.
        this.dimOverlayImage = Image.createRGBImage(pixels, this.nameFrame.getWidth(), this.nameFrame.getHeight(), true);
        this.slotDivider = this.imageLoader.getImage((short) 23);
        this.gauge = this.imageLoader.getImage((short) 214);
        this.minimapImage = this.imageLoader.getImage((short) 262);
        this.barBackground = this.imageLoader.getImage((short) 64);
        this.borderImage = this.imageLoader.getImage((short) 32);
        this.imageLoader.getImage((short) 47);
        this.imageLoader.getImage((short) 40);
        int[] cellPixels;
        int cellPixelCount;

        this.imageLoader.getImage((short) 62);
        this.dividerImage = this.imageLoader.getImage((short) 30);
        // 18 by 18 = 324 pixels in the same shade; drawTopBar(Graphics) draws part of it as the
        // cooldown cover.
        cellPixels = new int[324];
        cellPixelCount = cellPixels.length;
        for(int i = 0; i < cellPixelCount; ++i)
        {
            cellPixels[i] = 1677721600;
        }

        this.emptyCellImage = Image.createRGBImage(cellPixels, 18, 18, true);

        this.iconImageA = this.imageLoader.getImage((short) 50);
        this.arrowLeft = ImageCache.getInstance().getImage((short) 38);
        this.tabImageOff = ImageCache.getInstance().getImage((short) 37);

        this.background = this.imageLoader.getImage((short) 30);

        this.arrowImage2 = this.imageLoader.getImage((short) 31);
        this.arrowUpImage = this.imageLoader.getImage((short) 266);
        this.backgroundImage = this.imageLoader.getImage((short) 67);
        this.cursorImage = this.imageLoader.getImage((short) 68);
        this.qiGaugeImage = this.imageLoader.getImage((short) 39);
        this.barImage = this.imageLoader.getImage((short) 51);
        this.headerImage = this.imageLoader.getImage((short) 69);
        this.sideImageC = this.imageLoader.getImage((short) 53);
        this.sideImageD = this.imageLoader.getImage((short) 72);

        this.panel = new Animation();
        // The refine panel animation: sprite set 12 at (120, 200).
        this.widgetHost.load((short) 12, this.panel);
        this.panel.frame = 0;
        this.panel.x = 120;
        this.panel.y = 200;
        this.panel.start();

        this.effectPanel = new Animation();
        // The effect animation: sprite set 128 at (120, 176).
        this.widgetHost.load((short) 128, this.effectPanel);
        this.effectPanel.frame = 0;
        this.effectPanel.x = 120;
        this.effectPanel.y = 176;
        this.effectPanel.start();

        this.animation = new Animation();
        // The qi gauge animation: sprite set 145.
        this.widgetHost.load((short) 145, this.animation);
        this.animation.frame = 0;
        this.animation.start();
    }

    /**
     * Keys while the menu is shown (Navigator passes them while cutsceneActive).
     * With no page open (dirty false) the keys only move through
     * the seven tabs (states 0 to 6, wrapping), open the highlighted one or close the menu. With a
     * page open, each state has its own key map. 50, 52, 53, 54 and 56 are the keypad digits 2, 4,
     * 5, 6 and 8; each is paired with a negative code that has the same effect.
     */
    public final void handleScreenKey(int keyCode) {
        if (!dirty) {
            switch (keyCode) {
                case -7:
                    // Back from the tab list leaves the menu.
                    host.begin();
                    return;
                case -6:
                case -5:
                case 53:
                    // enterState runs before dirty is set, so the page is reset before its first
                    // draw.
                    enterState();
                    dirty = true;
                    return;
                case -2:
                case 56:
                    // Tabs wrap: down from 6 goes to 0, up from 0 to 6.
                    if (state < 6) {
                        state++;
                    } else {
                        state = 0;
                    }
                    return;
                case -1:
                case 50:
                    if (state > 0) {
                        state--;
                    } else {
                        state = 6;
                    }
                    return;
                default:
                    return;
            }
        }
        switch (state) {
            case 0:
                // The character page reacts only to back.
                if (keyCode == -7) {
                    dirty = false;
                }
                return;
            case 1:
                handleBagKey(keyCode);
                return;
            case 2:
                handleSkillKey(keyCode);
                return;
            case 3:
                handleRefineKey(keyCode);
                return;
            case 4:
                handleQuestKey(keyCode);
                return;
            case 5:
                // The map page only handles back here; panning happens in updateScreen.
                if (keyCode == -7) {
                    dirty = false;
                }
                return;
            case 6:
                handleSystemKey(keyCode);
                return;
            case 7:
                handleAchievementKey(keyCode);
                return;
            case 8:
                handleTemperKey(keyCode);
                return;
            case 11:
                // The community page: the left soft key asks before leaving for the community
                // (confirm case 3), the right one closes the page.
                if (keyCode == -7) {
                    dirty = false;
                    state = 0;
                } else if (keyCode == -6) {
                    messageBox.mode = 3;
                    messageBox.showChoice("\u662f\u5426\u8fdb\u5165qq\u793e\u533a\uff1f".toCharArray());
                }
                return;
            default:
                return;
        }
    }

    /**
     * State 1, the bag: while inSubMenu the item's action list takes the keys (handleKey). While
     * inBag the focus is on the three tabs; otherwise on the grid of 5 columns, 8 rows of which
     * are visible, page being the top row.
     */
    private void handleBagKey(int keyCode) {
        if (inSubMenu) {
            handleKey(keyCode);
            return;
        }
        if (inBag) {
            // Every key in tab view resets the grid cursor, so entering a tab starts at cell 0.
            itemIndex = 0;
            switch (keyCode) {
                case -7:
                    // Back from the tabs closes the bag page.
                    dirty = false;
                    // The listener is cleared right after it is told, so it fires at most once.
                    if (Game.navigator.listener != null) {
                        Game.navigator.listener.onEvent(0, 0, null);
                        Game.navigator.listener = null;
                    }
                    return;
                case -6:
                case -5:
                case 53:
                    // Nothing happens on an empty tab, because gridCells[itemIndex] would be out
                    // of range.
                    if (gridCells.length != 0) {
                        inBag = false;
                        // Reloads the tab and selects its first item.
                        loadSlots(activeTab);
                        selectedItem = gridCells[itemIndex];
                        textRenderer.resetScroll();
                    }
                    return;
                case -4:
                case 54:
                    // Tabs stop at 0 and 2 instead of wrapping.
                    if (activeTab < tabCount - 1) {
                        activeTab++;
                        loadSlots(activeTab);
                    }
                    return;
                case -3:
                case 52:
                    if (activeTab > 0) {
                        activeTab--;
                        loadSlots(activeTab);
                    }
                    return;
                default:
                    return;
            }
        }
        // Back from the grid returns to the tabs with cursor and scroll reset.
        if (keyCode == -7) {
            textRenderer.resetScroll();
            selectedItem = null;
            itemIndex = 0;
            page = 0;
            inBag = true;
            return;
        }
        if (gridCells.length == 0) {
            return;
        }
        switch (keyCode) {
            case -6:
            case -5:
            case 53:
                // Item 30 and type 7 items never open the action list.
                if (selectedItem != null && selectedItem.def.id != 30 && selectedItem.def.type != 7) {
                    // statusChars is cleared as the list opens.
                    statusChars = null;
                    int type = selectedItem.def.type;
                    inSubMenu = true;
                    actionCursor = 0;
                    StringBuffer buffer = new StringBuffer();
                    int count = 0;
                    // Types 1 and 2 get three actions, 3 to 5 two, 0 and 8 one. Type 9 gets none,
                    // every other type only the closing action added below. lineActions holds the
                    // action of each line for handleKey.
                    switch (type) {
                        case 0:
                            textLoader.appendText((short) 54, buffer);
                            buffer.append(' ');
                            // Type 0 offers use, action 5.
                            lineActions[0] = 5;
                            count++;
                            break;
                        case 1:
                        case 2:
                            textLoader.appendText((short) 52, buffer);
                            buffer.append(' ');
                            // Types 1 and 2 offer equip (2), refine (3) and temper (0).
                            lineActions[0] = 2;
                            count++;
                            textLoader.appendText((short) 231, buffer);
                            buffer.append(' ');
                            lineActions[1] = 3;
                            count++;
                            textLoader.appendText((short) 50, buffer);
                            buffer.append(' ');
                            lineActions[2] = 0;
                            count++;
                            break;
                        case 3:
                        case 4:
                        case 5:
                            textLoader.appendText((short) 52, buffer);
                            buffer.append(' ');
                            // Types 3 to 5 offer equip and refine only.
                            lineActions[0] = 2;
                            count++;
                            textLoader.appendText((short) 231, buffer);
                            buffer.append(' ');
                            lineActions[1] = 3;
                            count++;
                            break;
                        case 8:
                            textLoader.appendText((short) 50, buffer);
                            buffer.append(' ');
                            // Type 8 offers temper only.
                            lineActions[0] = 0;
                            count++;
                            break;
                        case 9:
                            inSubMenu = false;
                            return;
                        default:
                            break;
                    }
                    // Every list ends with the close line, action 4, handled by handleKey's
                    // default case.
                    textLoader.appendText((short) 53, buffer);
                    lineActions[count] = 4;
                    count++;
                    actionCount = count;
                    tipText = buffer.toString().toCharArray();
                    // drawTextBox takes tipWidth as the box width (two wide characters) and
                    // tipHeight as its height, 16 pixels per action.
                    tipHeight = actionCount << 4;
                    tipWidth = textRenderer.getWideWidth() << 1;
                }
                break;
            case -4:
            case 54:
                // Right stops at the last item.
                if (itemIndex < gridCells.length - 1) {
                    itemIndex++;
                    // 40 cells (8 rows of 5) are visible and page is the top row, so moving onto
                    // cell 40 at page 0 scrolls one row down.
                    if (itemIndex - page * 5 >= 40) {
                        page++;
                    }
                }
                break;
            case -3:
            case 52:
                if (itemIndex > 0) {
                    itemIndex--;
                    // Moving above the top visible row scrolls back one row.
                    if (itemIndex < page * 5) {
                        page--;
                    }
                }
                break;
            case -2:
            case 56:
                // Near the end a full row step jumps to the last item instead.
                if (itemIndex < gridCells.length - 5) {
                    // Down adds a row of 5; with 23 items index 17 goes to 22, and 18 or 19 jump
                    // to 22 as well.
                    itemIndex += 5;
                } else if (gridCells.length - itemIndex <= 5) {
                    itemIndex = gridCells.length - 1;
                }
                if (itemIndex - page * 5 >= 40) {
                    page++;
                }
                break;
            case -1:
            case 50:
                // Up moves a row only from the second row down.
                if (itemIndex >= 5) {
                    itemIndex -= 5;
                    if (itemIndex < page * 5) {
                        page--;
                    }
                }
                break;
            default:
                break;
        }
        // Every key in grid view reselects the item under the cursor and restarts its text.
        selectedItem = gridCells[itemIndex];
        textRenderer.resetScroll();
    }

    /**
     * State 2, the skills: skillGridOpen is the cell view of the current book (bookType), with
     * columnIndex the cell 0 to 8 of its 3x3 grid and rewardSelected the book's reward entry below it.
     */
    private void handleSkillKey(int keyCode) {
        if (skillGridOpen) {
            switch (keyCode) {
                // Leaving the grid resets to cell 0 with the reward deselected.
                case -7:
                    skillGridOpen = false;
                    rewardSelected = false;
                    columnIndex = 0;
                    loadSkillInfo(columnIndex);
                    return;
                case -6:
                case -5:
                case 53:
                    if (!rewardSelected) {
                        // A skill's index is bookType * 9 + columnIndex; only the first failing
                        // check shows its message.
                        int index = bookType * 3 * 3 + columnIndex;
                        // In order: already learned, the first three cells of book 0 while skill 0
                        // is unlearned, the book's manual item (125, 126 or 127; book 0 only from
                        // cell 3), then book 2's activation variable.
                        if (Game.player.learnedSkills[index]) {
                            messageBox.show(textLoader.getText((short) 228));
                            return;
                        } else if (bookType == 0 && columnIndex < 3 && !Game.player.learnedSkills[0]) {
                            messageBox.showText("\u6559\u5b66\u8fc7\u7a0b\u4e2d\u4e0d\u80fd\u5b66\u4e60\u6280\u80fd\u3002");
                            return;
                        } else if (bookType == 0 && Game.player.getItemAmount((short) 125) == 0 && columnIndex >= 3) {
                            messageBox.showText("\u6ca1\u6709{\u5929\u4e66\u79d8\u7c4d}\u65e0\u6cd5\u4e60\u5f97\u6b64\u6280\u80fd\u3002");
                            return;
                        } else if (bookType == 1 && Game.player.getItemAmount((short) 126) == 0) {
                            messageBox.showText("\u6ca1\u6709{\u9752\u5143\u79d8\u7c4d}\u65e0\u6cd5\u4e60\u5f97\u6b64\u6280\u80fd\u3002");
                            return;
                        } else if (bookType == 2 && Game.player.getItemAmount((short) 127) == 0) {
                            messageBox.showText("\u6ca1\u6709{\u7384\u5929\u79d8\u7c4d}\u65e0\u6cd5\u4e60\u5f97\u6b64\u6280\u80fd\u3002");
                            return;
                        } else if (bookType == 2 && Game.getVar("\u6fc0\u6d3b\u7384\u5929") == 0) {
                            // Book 2 is activated once through a confirmation (confirm case 15)
                            // before any of its skills can be learned.
                            messageBox.mode = 15;
                            messageBox.showChoice("\u6fc0\u6d3b\u7384\u5929\u6cd5\u8bc0\u9700\u898110\u4e2a\u771f\u5143\uff0c\u662f\u5426\u6fc0\u6d3b\uff1f".toCharArray());
                            return;
                        }
                        // Each skill level needs the level before it of the same skill.
                        if (columnIndex % 3 != 0) {
                            // Cells 1, 2, 4, 5, 7 and 8 need the previous cell's skill: cell 5
                            // needs cell 4.
                            int previous = index - 1;
                            if (!Game.player.learnedSkills[previous]) {
                                StringBuffer buffer = new StringBuffer("\u60a8\u672a\u5b66\u4e60\u6280\u80fd{");
                                buffer.append(DrawUtil.split(skillNames[previous], '|')[0]).append("\u7b49\u7ea7").append(previous % 3 + 1)
                                        .append("}\u4e0d\u80fd\u4e60\u5f97").append(skillName).append(skillLevelText);
                                messageBox.showText(buffer.toString());
                                return;
                            }
                        }
                        // Learning costs skillCosts[index] of 真元.
                        if (Game.player.skillCosts[index] > Game.player.skillPoints) {
                            messageBox.show(textLoader.getText((short) 190));
                            return;
                        }
                        // The chosen skill is recorded before the confirmation (confirm case 9)
                        // opens.
                        Game.player.setSkillIndex(index);
                        StringBuffer buffer = new StringBuffer("\u662f\u5426\u5b66\u4e60\u6280\u80fd{").append(skillName).append("}\uff1f");
                        // Mode 9 makes confirm call learnSkill.
                        messageBox.mode = 9;
                        messageBox.showChoice(buffer.toString().toCharArray());
                    }
                    return;
                case -4:
                case 54:
                    // Right steps through the cells in order, row by row.
                    columnIndex++;
                    // Moving right past cell 8 stays on 8 and shows the reward entry instead.
                    if (columnIndex > 8) {
                        columnIndex = 8;
                        rewardSelected = true;
                        blockedMessage = new StringBuffer("\u9700\u8981\u4e60\u5f97{").append(bookNames[bookType])
                                .append("\u79d8\u7c4d\u4e0a\u7684\u5168\u90e8\u6280\u80fd}\u624d\u53ef\u83b7\u5f97\u6b64\u795e\u5668\u56fe\u7eb8\u3002").toString().toCharArray();
                        return;
                    }
                    loadSkillInfo(columnIndex);
                    return;
                case -3:
                case 52:
                    columnIndex--;
                    // Left from the reward returns to cell 8; left from cell 0 wraps to 8.
                    if (rewardSelected) {
                        rewardSelected = false;
                        columnIndex = 8;
                    } else if (columnIndex < 0) {
                        columnIndex = 8;
                    }
                    loadSkillInfo(columnIndex);
                    return;
                case -2:
                case 56:
                    // Down moves one grid row (3 cells); from the bottom row it goes to the reward
                    // entry.
                    if (columnIndex < 6) {
                        // Down adds 3 within the first two rows.
                        columnIndex += 3;
                        loadSkillInfo(columnIndex);
                        return;
                    }
                    rewardSelected = true;
                    blockedMessage = new StringBuffer("\u9700\u8981\u4e60\u5f97{").append(bookNames[bookType])
                            .append("\u79d8\u7c4d\u4e0a\u7684\u5168\u90e8\u6280\u80fd}\u624d\u53ef\u83b7\u5f97\u6b64\u795e\u5668\u56fe\u7eb8\u3002").toString().toCharArray();
                    return;
                case -1:
                case 50:
                    // Up from the reward returns to the grid at the current cell.
                    if (rewardSelected) {
                        rewardSelected = false;
                    } else if (columnIndex >= 3) {
                        columnIndex -= 3;
                    }
                    loadSkillInfo(columnIndex);
                    return;
                default:
                    return;
            }
        }
        switch (keyCode) {
            case -7:
                dirty = false;
                return;
            case -6:
                // Books 1 and 2 need their manual in the bag before they can be equipped; book 0
                // always can.
                if (bookType == 1 && !Game.player.hasItem((short) 126, 1) || bookType == 2 && !Game.player.hasItem((short) 127, 1)) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append("\u8fd8\u672a\u5f97\u5230").append(bookNames[bookType]).append("\u79d8\u7c4d\uff0c\u65e0\u6cd5\u88c5\u5907\u3002");
                    messageBox.showText(buffer.toString());
                    return;
                }
                // The book is switched first, then the skill bonuses and stats follow it.
                Game.player.dirty = true;
                // Equipping a book sets Game.player's dirty flag and bookIndex before skills and
                // stats are recomputed.
                Game.player.bookIndex = bookType;
                messageBox.showText(new StringBuffer().append("\u6cd5\u8bc0\u66f4\u6362\u4e3a").append(bookNames[bookType]).toString());
                Game.player.applySkills();
                Game.player.recalcStats();
                return;
            case -5:
            case 53:
                // Opening the grid keeps the current cell.
                skillGridOpen = true;
                return;
            case -2:
            case 56:
                columnIndex = 0;
                // Books wrap 0 to 2, and the cell resets to 0.
                bookType++;
                if (bookType > 2) {
                    bookType = 0;
                }
                loadSkillInfo(columnIndex);
                return;
            case -1:
            case 50:
                columnIndex = 0;
                bookType--;
                if (bookType < 0) {
                    bookType = 2;
                }
                loadSkillInfo(columnIndex);
                return;
            default:
                return;
        }
    }

    /**
     * State 3, refining: while browsing, left and right switch the three categories (仙剑, 装备,
     * 符箓); otherwise the keys move through the category's items, seven of them visible from
     * bagOffset. Nothing reacts while a refine animation plays.
     */
    private void handleRefineKey(int keyCode) {
        if (animating) {
            return;
        }
        if (browsing) {
            switch (keyCode) {
                case -7:
                    dirty = false;
                    if (Game.navigator.listener != null) {
                        Game.navigator.listener.onEvent(0, 0, null);
                        Game.navigator.listener = null;
                    }
                    return;
                case -6:
                case -5:
                case 53:
                    // The item row is entered only when the category has items.
                    if (items != null) {
                        browsing = false;
                    }
                    return;
                case -4:
                case 54:
                    // Categories wrap, and each change reloads the list with its first item
                    // selected.
                    categoryId++;
                    if (categoryId > 2) {
                        categoryId = 0;
                    }
                    selectItemType(categoryId);
                    return;
                case -3:
                case 52:
                    categoryId--;
                    if (categoryId < 0) {
                        categoryId = 2;
                    }
                    selectItemType(categoryId);
                    return;
                default:
                    return;
            }
        }
        switch (keyCode) {
            case -7:
                // Returning to the tabs tells a waiting listener event 0 and drops it.
                browsing = true;
                if (Game.navigator.listener != null) {
                    Game.navigator.listener.onEvent(0, 0, null);
                    Game.navigator.listener = null;
                }
                return;
            case -6:
            case -5:
            case 53:
                // Type 7 items cannot be refined here.
                if (items[selectedIndex].def.type != 7) {
                    showRefineConfirm();
                }
                return;
            case -4:
            case 54:
                // Right moves on; past the end it wraps to the first item with the view reset.
                selectedIndex++;
                // Seven items are visible from bagOffset; past the end the cursor wraps to 0.
                if (selectedIndex - bagOffset >= 7) {
                    bagOffset++;
                }
                if (selectedIndex > items.length - 1) {
                    selectedIndex = 0;
                    bagOffset = 0;
                }
                // Costs and details follow every cursor move.
                applyItemInfo(items[selectedIndex]);
                return;
            case -3:
            case 52:
                selectedIndex--;
                if (selectedIndex < bagOffset) {
                    bagOffset--;
                }
                if (selectedIndex < 0) {
                    selectedIndex = items.length - 1;
                    // Left from the first item wraps to the last and shows the final seven: 10
                    // items give index 9 and offset 3.
                    bagOffset = items.length > 7 ? selectedIndex - 7 + 1 : 0;
                }
                applyItemInfo(items[selectedIndex]);
                return;
            default:
                return;
        }
    }

    /**
     * State 4, the quest log. confirmPending is the detail view of the chosen quest (chosenQuest) and
     * rewardTipOpen the item tip over it, offered when canConfirm is set. Without either, questList picks
     * the main (0) or side (1) list, and mainFocused or sideFocused puts the focus into that list (4 rows
     * visible from firstVisible or bottomScroll).
     */
    private void handleQuestKey(int keyCode) {
        // In the detail view only back (closes it) and -6 (opens the reward tip when there is one)
        // react.
        if (confirmPending && !rewardTipOpen) {
            if (keyCode == -7) {
                confirmPending = false;
            }
            if (keyCode == -6 && canConfirm) {
                rewardTipOpen = true;
            }
            return;
        }
        // With the tip open only back reacts.
        if (confirmPending && rewardTipOpen) {
            if (keyCode == -7) {
                rewardTipOpen = false;
            }
            return;
        }
        switch (keyCode) {
            case -7:
                // Back leaves the page when no list has the focus; otherwise it leaves the list
                // and resets the side list's cursor.
                if (!sideFocused && !mainFocused) {
                    dirty = false;
                    return;
                }
                sideFocused = false;
                mainFocused = false;
                bottomCursor = 0;
                bottomScroll = 0;
                return;
            case -2:
            case 56:
                if (!mainFocused && !sideFocused) {
                    // Without focus, down and up pick the list header, clamped to 0 and 1.
                    questList++;
                    if (questList > 1) {
                        questList = 1;
                    }
                    return;
                }
                if (mainFocused) {
                    if (mainCursor < mainQuests.length - 1) {
                        mainCursor++;
                        // Keeps a four-row window: a cursor past the window's last row scrolls it
                        // by one.
                        if (firstVisible + 4 - 1 < mainCursor) {
                            firstVisible++;
                        }
                    }
                    return;
                }
                if (sideQuests != null && bottomCursor < sideQuests.length - 1) {
                    bottomCursor++;
                    if (bottomScroll + 4 - 1 < bottomCursor) {
                        bottomScroll++;
                    }
                }
                return;
            case -6:
            case -5:
            case 53:
                textRenderer.resetScroll();
                // Confirm with no focus enters the picked list; the side list only if it exists.
                if (!mainFocused && !sideFocused) {
                    if (questList == 0) {
                        mainFocused = true;
                    }
                    if (questList == 1 && sideQuests != null) {
                        sideFocused = true;
                    }
                    return;
                }
                // Only quests that were accepted open their details; unknown ones stay closed.
                if (mainFocused && mainCursor < mainQuests.length) {
                    chosenQuest = mainQuests[mainCursor];
                } else if (sideFocused && sideQuests != null && bottomCursor < sideQuests.length) {
                    chosenQuest = sideQuests[bottomCursor];
                } else {
                    return;
                }
                // Only accepted or finished quests open the detail view.
                if (chosenQuest.accepted || chosenQuest.isFinished()) {
                    confirmPending = true;
                }
                return;
            case -1:
            case 50:
                if (!mainFocused && !sideFocused) {
                    questList--;
                    if (questList < 0) {
                        questList = 0;
                    }
                    return;
                }
                if (mainFocused && mainCursor > 0) {
                    mainCursor--;
                    if (mainCursor < firstVisible) {
                        firstVisible = mainCursor;
                    }
                    return;
                }
                if (sideFocused && sideQuests != null && bottomCursor > 0) {
                    bottomCursor--;
                    if (bottomCursor < bottomScroll) {
                        bottomScroll = bottomCursor;
                    }
                }
                return;
            default:
                return;
        }
    }

    /**
     * State 6, the system page. cursorPos 0 is the list (systemEntries rows, menuCursor), 3 the sound
     * volume and 4 the help text. Save opens the save prompt (Navigator.onConfirm 10), load the
     * load prompt (6), the last entries the return-to-title prompt (confirm case 4).
     */
    private void handleSystemKey(int keyCode) {
        switch (cursorPos) {
            case 0: {
                // Outside game mode 2 the cursor reaches one entry fewer.
                int listSize = systemEntries.length;
                if (Game.gameMode != 2) {
                    listSize--;
                }
                switch (keyCode) {
                    case -7:
                        dirty = false;
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // While saving, the confirm key is ignored.
                        if (!saving) {
                            char[] text;
                            switch (systemEntries[menuCursor]) {
                                case 0:
                                    // Text 185 replaces the save prompt when saving is blocked.
                                    text = textLoader.getText((short) 185);
                                    // A running script or the tutorial keeps the game from being
                                    // saved; only the message is shown.
                                    if (Game.activeListener != null && !Game.activeListener.isFinished()) {
                                        messageBox.show(text);
                                        // The navigator's listener is dropped when a running
                                        // script blocks the save.
                                        Game.navigator.listener = null;
                                    } else if (tutorialActive) {
                                        messageBox.show(text);
                                    } else {
                                        messageBox.mode = 10;
                                        messageBox.showChoice(textLoader.getText((short) 182));
                                    }
                                    break;
                                case 1:
                                    if (!Game.hasSave()) {
                                        messageBox.show("\u60a8\u6ca1\u6709\u5b58\u6863".toCharArray());
                                    } else {
                                        messageBox.host = Game.navigator;
                                        messageBox.mode = 6;
                                        messageBox.showChoice(textLoader.getText((short) 104));
                                    }
                                    break;
                                case 2:
                                    // The achievement page replaces the system page, and its back
                                    // key returns to state 6.
                                    state = 7;
                                    break;
                                case 3:
                                    cursorPos = 3;
                                    break;
                                case 4:
                                    cursorPos = 4;
                                    break;
                                case 5:
                                case 6:
                                    messageBox.mode = 4;
                                    messageBox.showChoice(textLoader.getText((short) 70));
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                    case -2:
                    case 56:
                        // The cursor stops at the last reachable row; there is no wrap.
                        if (menuCursor < listSize - 1) {
                            menuCursor++;
                        }
                        return;
                    case -1:
                    case 50:
                        if (menuCursor > 0) {
                            menuCursor--;
                        }
                        return;
                    default:
                        return;
                }
            }
            case 3:
                switch (keyCode) {
                    case -7:
                        cursorPos = 0;
                        return;
                    case -4:
                    case 54:
                        MusicPlayer.getInstance().volumeUp();
                        return;
                    case -3:
                    case 52:
                        MusicPlayer.getInstance().volumeDown();
                        return;
                    default:
                        return;
                }
            case 4:
                switch (keyCode) {
                    case -7:
                        cursorPos = 0;
                        return;
                    case -2:
                    case 56:
                        // The help text scrolls only when it is taller than its 210-pixel window,
                        // 16 pixels a step, and stops at listHeight - 32.
                        if (listHeight > 210) {
                            scrollOffset += 16;
                            if (scrollOffset >= listHeight - 32) {
                                scrollOffset = listHeight - 32;
                            }
                        }
                        return;
                    case -1:
                    case 50:
                        if (listHeight > 210) {
                            scrollOffset -= 16;
                            if (scrollOffset < 0) {
                                scrollOffset = 0;
                            }
                        }
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * State 7, the achievements (reached from the system page): up and down pick one of five
     * categories (achievementCategory; 4 is the records table, which has no list), confirm enters the list,
     * where six rows are visible from listScroll.
     */
    private void handleAchievementKey(int keyCode) {
        if (bookListActive) {
            switch (keyCode) {
                case -7:
                    // Back resets achievements to category 0 and returns to the system page.
                    achievementCategory = 0;
                    achievementIds = Achievements.getInstance().getSortedIds(achievementCategory);
                    listScroll = 0;
                    listIndex = 0;
                    state = 6;
                    return;
                case -6:
                case -5:
                case 53:
                    // The list opens only when the category has ids; category 4 has none.
                    if (achievementIds != null) {
                        bookListActive = false;
                        listScroll = 0;
                        listIndex = 0;
                    }
                    return;
                case -2:
                case 56:
                    // Down stops at 4, the records table, which has no ids.
                    if (achievementCategory < 4) {
                        achievementCategory++;
                    }
                    if (achievementCategory == 4) {
                        achievementIds = null;
                    } else {
                        achievementIds = Achievements.getInstance().getSortedIds(achievementCategory);
                    }
                    listScroll = 0;
                    listIndex = 0;
                    return;
                case -1:
                case 50:
                    if (achievementCategory > 0) {
                        achievementCategory--;
                    }
                    // Up reloads the ids for the new category, leaving the records table.
                    achievementIds = Achievements.getInstance().getSortedIds(achievementCategory);
                    listScroll = 0;
                    listIndex = 0;
                    return;
                default:
                    return;
            }
        }
        switch (keyCode) {
            case -7:
                bookListActive = true;
                return;
            case -2:
            case 56:
                if (achievementIds != null && listIndex < achievementIds.length - 1) {
                    // The list scrolls when the cursor is on the sixth visible row before moving:
                    // listScroll 0 with listIndex 5 gives listScroll 1 and listIndex 6.
                    if (listIndex - listScroll >= 5) {
                        listScroll++;
                    }
                    listIndex++;
                }
                return;
            case -1:
            case 50:
                if (achievementIds != null && listIndex > 0) {
                    // Moving up from the top visible row scrolls back one row.
                    if (listScroll == listIndex) {
                        listScroll--;
                    }
                    listIndex--;
                }
                return;
            default:
                return;
        }
    }

    /**
     * State 8, tempering (淬炼): the held item (selectedItem) and the list item (items,
     * selectedIndex) are target and material, as locked says. After the checks below the choice
     * is asked with mode 111, and confirm case 111 runs applyRecipeSelection.
     */
    private void handleTemperKey(int keyCode) {
        switch (keyCode) {
            case -7:
                // Back returns to the bag with the list cursor reset, and tells a waiting listener
                // event 200 once.
                state = 1;
                selectedIndex = 0;
                bagOffset = 0;
                if (Game.navigator.listener != null) {
                    Game.navigator.listener.onEvent(200, 0, null);
                    Game.navigator.listener = null;
                }
                return;
            case -6:
            case -5:
            case 53: {
                InventoryItem target = locked ? selectedItem : items[selectedIndex];
                InventoryItem material = !locked ? selectedItem : items[selectedIndex];
                // The target's type must equal the material's targetType + 1, and the target's
                // refine level must reach the material's requiredLevel.
                if (target.def.type != material.def.targetType + 1) {
                    // The material names its target type: targetType 0 accepts type 1 targets.
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(material.def.name).append("\u53ea\u80fd\u7ed9{");
                    String name;
                    switch (material.def.targetType + 1) {
                        case 0: name = "\u666e\u901a\u7269\u54c1"; break;
                        case 1: name = "\u6b66\u5668"; break;
                        case 2: name = "\u9632\u5177"; break;
                        case 3: name = "\u5934\u76d4"; break;
                        case 4: name = "\u62a4\u81c2"; break;
                        case 5: name = "\u62a4\u9774"; break;
                        case 6: name = "\u6b66\u5c06\u5361"; break;
                        case 8: name = "\u5b9d\u77f3"; break;
                        case 9: name = "\u6750\u6599"; break;
                        case 10: name = "\u56fe\u7eb8"; break;
                        default: name = null; break;
                    }
                    buffer.append(name).append("}\u6dec\u70bc\u3002");
                    messageBox.showText(buffer.toString());
                } else if (target.level < material.def.requiredLevel) {
                    StringBuffer buffer = new StringBuffer();
                    buffer.append(target.def.name).append("\u7684\u7269\u54c1\u7b49\u7ea7\u6ca1\u6709\u8fbe\u5230{")
                            .append(material.def.requiredLevel).append("\u7ea7}\uff0c\u65e0\u6cd5\u6dec\u70bc\u3002");
                    messageBox.showText(buffer.toString());
                } else {
                    // An already tempered target gets its own warning; both answer as case 111.
                    messageBox.mode = 111;
                    if (target.isRefined()) {
                        messageBox.showChoice("\u9009\u62e9\u6dec\u70bc\u4f1a{\u8986\u76d6\u539f\u6709\u7684\u6dec\u70bc\u6548\u679c}\uff0c\u662f\u5426\u7ee7\u7eed".toCharArray());
                    } else {
                        messageBox.showChoice("\u786e\u8ba4\u662f\u5426\u7acb\u523b\u8fdb\u884c\u6dec\u70bc".toCharArray());
                    }
                }
                return;
            }
            case -4:
            case 54:
                selectedIndex++;
                if (selectedIndex - bagOffset >= 7) {
                    bagOffset++;
                }
                if (selectedIndex > items.length - 1) {
                    selectedIndex = 0;
                    bagOffset = 0;
                }
                // Details follow the list cursor.
                buildSimpleDescription(items[selectedIndex]);
                return;
            case -3:
            case 52:
                selectedIndex--;
                if (selectedIndex < bagOffset) {
                    bagOffset--;
                }
                if (selectedIndex < 0) {
                    selectedIndex = items.length - 1;
                    bagOffset = items.length > 7 ? selectedIndex - 7 + 1 : 0;
                }
                buildSimpleDescription(items[selectedIndex]);
                return;
            default:
                return;
        }
    }

    /**
     * State 0, the character page (laid out for the
     * 240x320 screen): the hero in the middle, the book badge on the left and money and 真元 on
     * the right, six stats in two columns, then the three equipment slots.
     */
    private final void drawStatus(Graphics graphics) {
        drawFramedBox(graphics, 6, 40, 228, 246);
        // The hero walks on the spot: the frame advances every second draw, four frames long.
        if (Game.player.sprite != null) {
            // frameCounter >> 1 halves the rate: frames 0, 0, 1, 1, 2, 2, 3, 3, then 0 again.
            Game.player.sprite.drawFrame(graphics, 1, (frameCounter >> 1) % 4, 120, 124, null);
        }
        frameCounter++;
        char[][] statLabels = {hpLabel, qiLabel, attackLabel, defenseLabel, criticalLabel, evasionLabel};
        int[] values = {Game.player.hp, Game.player.trueQi, Game.player.attack, Game.player.defense, Game.player.critical,
                Game.player.evasion};
        // Two stats per row, left at x 12 and right at x 126, rows 24 apart.
        int[] xs = {12, 126, 12, 126, 12, 126};
        int[] ys = {134, 134, 158, 158, 182, 182};
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < statLabels.length; i++) {
            drawIconPanel(graphics, xs[i], ys[i], 64);
            graphics.setColor(15980846);
            textRenderer.drawTextLine(graphics, statLabels[i], xs[i] + 8, ys[i] + 4);
            graphics.setColor(14374958);
            buffer.delete(0, buffer.length());
            buffer.append(values[i]);
            // The last two stats are percentages.
            if (i > statLabels.length >> 1) {
                buffer.append("%");
            }
            textRenderer.drawAlignedString(graphics, buffer.toString(), xs[i] + 52, ys[i] + 4, 0);
        }
        // Three equipment slots from y 212, 24 apart, drawn whether filled or not.
        for (int i = 0; i < 3; i++) {
            int y = 212 + i * 24;
            graphics.setColor(4276288);
            graphics.drawRect(16, y, 20, 20);
            InventoryItem slot = Game.player.equippedItems[i];
            graphics.setColor(1315860);
            graphics.fillRect(46, y, 178, 20);
            graphics.setColor(0);
            graphics.drawLine(46, y + 1, 224, y + 1);
            graphics.drawLine(46, y + 18, 224, y + 18);
            graphics.setColor(4276288);
            graphics.drawLine(46, y, 224, y);
            graphics.drawLine(46, y + 19, 224, y + 19);
            graphics.drawImage(tabImageOff, 135 - (tabImageOff.getWidth() >> 1), y, 0);
            graphics.drawImage(tabImageOff, 135 - (tabImageOff.getWidth() >> 1), y + 19, 0);
            graphics.drawImage(arrowLeft, 41, y - 3, 0);
            DrawUtil.drawTransformed(graphics, arrowLeft, 0, 0, arrowLeft.getWidth(), arrowLeft.getHeight(), 2, 229, y - 3, 24);
            if (slot != null) {
                slot.def.drawIcon(graphics, 18, y + 2);
                graphics.setColor(InventoryItem.colorFor(slot.def.grade));
                // Names centre on x 135, the middle of the slot strip: a 48-pixel name starts at x
                // 111.
                textRenderer.drawTextLine(graphics, slot.def.name, 270 - textRenderer.measureText(slot.def.name) >> 1, y + 5);
            }
        }
        // The book badge: each book's skills start 9 slots apart, and the badge is dimmed until
        // the book's first skill is learned.
        int skillIndex = 0;
        int book;
        Image badge;
        // Book 0's skills start at 0, book 1's at 9, book 2's at 18.
        if ((book = Game.player.bookIndex) == 0) {
            badge = iconA;
        } else if (book == 1) {
            skillIndex = 9;
            badge = iconB;
        } else {
            skillIndex = 18;
            badge = iconC;
        }
        graphics.drawImage(badge, 12, 70, 0);
        int nameWidth = characterSheet.getWidth();
        int nameHeight = characterSheet.getHeight() / 3;
        // The book name strip that matches the badge.
        DrawUtil.drawRegion(graphics, characterSheet, 20, 75, 0, nameHeight * book, nameWidth, nameHeight);
        graphics.drawImage(nameFrame, 14, 46, 0);
        int emblemWidth = gauge.getWidth() / 3;
        int emblemHeight = gauge.getHeight() / 3;
        DrawUtil.drawRegion(graphics, gauge, 17, 47, 0, book * emblemHeight, emblemWidth, emblemHeight);
        graphics.setColor(0);
        graphics.fillRect(31, 60, 6, 7);
        graphics.setColor(16776960);
        DrawUtil.drawRegion(graphics, levelDigits, 32, 61, 4, 0, 4, 5);
        if (!Game.player.learnedSkills[skillIndex]) {
            graphics.drawImage(dimOverlayImage, 17, 47, 0);
        }
        graphics.setColor(3457014);
        // Money and 真元 are right-aligned at x 228.
        textRenderer.drawAlignedString(graphics, new StringBuffer().append("\u91d1\u94b1\uff1a").append(Game.player.getMoney()).toString(), 228, 50, 24);
        textRenderer.drawAlignedString(graphics, new StringBuffer().append("\u771f\u5143\uff1a").append(Game.player.skillPoints).toString(), 228, 68, 24);
        drawScreenFrame(graphics, false, true);
    }

    /**
     * State 1, the bag (laid out for 240x320): three tabs, a
     * grid of 5 columns and 8 visible rows starting at row page, and the selected item's details
     * beside it. inBag keeps the focus on the tabs; inSubMenu shows the item's action list.
     */
    private final void drawGrid(Graphics graphics) {
        graphics.setColor(2119086);
        for (int tab = 0; tab < 3; tab++) {
            drawIconPanel(graphics, 15 + tab * 75, 42, 64);
            if (tab == activeTab) {
                graphics.drawImage(inBag ? arrowImage2 : arrowUpImage, 15 + tab * 75 + 8, 51, 0);
            }
            textRenderer.drawAlignedString(graphics, tabLabels[tab], 15 + tab * 75 + 8 + (arrowImage2.getWidth() >> 1), 52, 17);
        }
        // Grid panel holding 8 rows of 5 cells from y 80, 24 pixels per row.
        drawFilledPanel(graphics, 6, 74, 122, 204, 0);
        int cursorX = 0;
        int cursorY = 0;
        // The grid is 5 columns wide, so one row of scroll skips 5 cells; 8 rows show 40 cells.
        int cell = page * 5;
        int digitWidth = countDigits.getWidth() / 10;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 5; col++) {
                int x = 10 + col * 23;
                int y = 80 + row * 24;
                graphics.drawImage(nameFrame, x, y, 0);
                // Cells past the end of the bag are drawn empty.
                if (gridCells != null && cell < gridCells.length) {
                    InventoryItem item = gridCells[cell];
                    item.def.drawIcon(graphics, x + 2, y + 2);
                    // The item equipped in its slot is marked.
                    if (item.def.isEquipment() && Game.player.equippedItems[item.def.type - 1] != null
                            && Game.player.equippedItems[item.def.type - 1].def.id == item.def.id) {
                        graphics.drawImage(badgeImage, x + nameFrame.getWidth() - 2, y + nameFrame.getHeight() - 2, Graphics.RIGHT | Graphics.BOTTOM);
                    }
                    if (item.count > 1) {
                        // One digit below 10, two otherwise, on a black strip right-aligned at
                        // x + 18.
                        int digits = item.count / 10 > 0 ? 2 : 1;
                        int countWidth = (countDigits.getWidth() / 10 + 1) * digits;
                        graphics.setColor(0);
                        graphics.fillRect(x + 18 - countWidth, y + 11, countWidth, countDigits.getHeight() + 2);
                        DrawUtil.drawDigits(graphics, item.count, countDigits, digitWidth, 0, x + 18, y + 12);
                    }
                }
                // The cursor cell is kept for the action list drawn after the grid.
                if (!inBag && cell == itemIndex) {
                    cursorX = x;
                    cursorY = y;
                    graphics.setColor(15662901);
                    graphics.drawRect(x + 1, y + 1, nameFrame.getWidth() - 3, nameFrame.getHeight() - 3);
                }
                cell++;
            }
        }
        if (gridCells != null && gridCells.length > 40) {
            // The scroll bar shows only beyond 40 cells; its range is the row count less 7, so 47
            // items make 10 rows and a range of 3.
            textRenderer.drawScrollBarDefault(graphics, 130, 74, 204, page, (gridCells.length + 4) / 5 - 7);
        }
        // Without a selection only the soft labels are added.
        if (selectedItem == null) {
            drawScreenFrame(graphics, true, true);
            return;
        }
        InventoryItem item = selectedItem;
        drawFilledPanel(graphics, 140, 74, 94, 204, 526370);
        // The name colour follows the item's grade.
        graphics.setColor(InventoryItem.colorFor(item.def.grade));
        textRenderer.drawTextLine(graphics, item.def.name, 145, 80);
        // Equipment (types 1 to 6) lists its stats, the grade, the level needed and the temper;
        // every other type shows its description. Text taller than the panel scrolls.
        StringBuffer buffer = new StringBuffer();
        if (item.def.type < 7 && item.def.type != 0) {
            String[] stats = DrawUtil.split(item.getAttributeText(), ' ');
            if (stats != null) {
                int length = stats.length;
                // i + 1 < length drops a trailing unpaired token.
                for (int i = 0; i + 1 < length; i += 2) {
                    buffer.append(stats[i]).append(' ').append(stats[i + 1]).append('|');
                }
            }
            buffer.append("\u7269\u54c1\u7b49\u7ea7 ").append(item.def.grade).append('|');
            buffer.append("\u4f7f\u7528\u7b49\u7ea7 ").append(item.def.requiredLevel).append('|');
            // The temper line is shown on the first tab only, and not for type 3.
            if (activeTab == 0 && item.def.type != 3) {
                buffer.append("\u6dec\u70bc ");
                if (!item.isRefined()) {
                    buffer.append("\u65e0");
                } else {
                    buffer.append(Game.getItem(item.refineId).name);
                }
            }
        } else {
            buffer.append(item.def.suffix);
        }
        graphics.setColor(15007602);
        // The text scrolls inside an 86 by 174 area beside the grid.
        textRenderer.drawScrollingText(graphics, buffer.toString().toCharArray(), 145, 100, 86, 174, 0);
        if (dirty) {
            // The third tab has no actions, so it never shows the action list.
            if (activeTab == 2) {
                drawScreenFrame(graphics, false, true);
                return;
            }
            if (inSubMenu) {
                // The action list opens beside the cursor cell, 15 right and 8 down.
                drawTextBox(graphics, tipText, cursorX + 15, cursorY + 8);
            }
        }
        drawScreenFrame(graphics, true, true);
    }

    /**
     * State 4, the quest log (laid out for 240x320): the main quests above and
     * the side quests below, four rows each; confirmPending shows the chosen quest's description,
     * progress and rewards, and rewardTipOpen the tip of an item reward.
     */
    private final void drawPanels(Graphics graphics) {
        if (confirmPending) {
            BagEntry quest = chosenQuest;
            drawFilledPanel(graphics, 8, 40, 224, 148, 0);
            graphics.setColor(16736546);
            // A main or side tag, then the title, description, progress and rewards.
            textRenderer.drawAlignedString(graphics, quest.isMain ? "\u4e3b\u7ebf" : "\u652f\u7ebf", 14, 44, 0);
            graphics.setColor(911787);
            textRenderer.drawTextLine(graphics, quest.title, 48, 45);
            graphics.setColor(16121788);
            textRenderer.drawAlignedString(graphics, "\u63cf\u8ff0", 14, 60, 0);
            // The progress block is taken off the text area so it still fits below.
            int maxHeight = 110 - quest.getHeight(208);
            graphics.setClip(14, 76, 212, maxHeight);
            int textHeight = textRenderer.drawWrappedText(graphics, quest.description, 14, 76, 208);
            graphics.setClip(0, 0, 240, 320);
            if (textHeight > maxHeight) {
                textHeight = maxHeight;
            }
            graphics.setColor(977321);
            // Progress is drawn right under the text, whose height is capped at maxHeight.
            quest.paint(graphics, 14, 76 + textHeight, 208);
            drawFilledPanel(graphics, 8, 196, 224, 90, 0);
            graphics.setColor(16736801);
            textRenderer.drawAlignedString(graphics, "\u5956\u52b1", 14, 200, 0);
            int[] rewards = quest.rewards;
            int y = 216;
            // Set again on every frame: the confirm key is offered only while an item reward is
            // there to inspect.
            canConfirm = false;
            int length = rewards == null ? 0 : rewards.length;
            for (int i = 0; i < length; i++) {
                StringBuffer buffer = new StringBuffer();
                // The top byte of a reward is its type; exp, money and 真元 keep the amount in the
                // low 16 bits, an item its id in bits 8 to 23 and the count in the low byte.
                switch (rewards[i] >>> 24) {
                    case 0:
                        graphics.setColor(16304407);
                        buffer.append("\u7ecf\u9a8c:").append(rewards[i] & 0xffff);
                        textRenderer.drawAlignedString(graphics, buffer.toString(), 14, y + 4, 0);
                        break;
                    case 1:
                        graphics.setColor(1478399);
                        buffer.append("\u91d1\u94b1:").append(rewards[i] & 0xffff);
                        textRenderer.drawAlignedString(graphics, buffer.toString(), 14, y + 4, 0);
                        break;
                    case 2: {
                        graphics.setColor(977321);
                        canConfirm = true;
                        // For example 0x02007B03 is type 2, item 0x7B and count 3.
                        short itemId = (short) (rewards[i] >> 8);
                        int amount = rewards[i] & 0xff;
                        ItemDef item = Game.getItem(itemId);
                        // With several item rewards the tip shows the last one.
                        rewardTipName = item.name;
                        rewardTipText = item.suffix;
                        graphics.drawImage(nameFrame, 14, y, 0);
                        item.drawIcon(graphics, 16, y + 1);
                        buffer.append(item.name).append(" X").append(amount);
                        textRenderer.drawTextLine(graphics, buffer.toString().toCharArray(), 16 + nameFrame.getWidth(), y + 3);
                        break;
                    }
                    case 3:
                        graphics.setColor(16304407);
                        buffer.append("\u771f\u5143:").append(rewards[i] & 0xffff);
                        textRenderer.drawAlignedString(graphics, buffer.toString(), 14, y + 4, 0);
                        break;
                    default:
                        break;
                }
                // Rows advance by the slot frame's height plus 1.
                y += nameFrame.getHeight() + 1;
            }
            // The ok label is offered only while an item reward can be inspected and the tip is
            // closed.
            if (canConfirm && !rewardTipOpen) {
                drawTwoLabels(graphics, okKeyLabel, backKeyLabel);
            } else {
                drawScreenFrame(graphics, false, true);
            }
            if (rewardTipOpen && rewardTipText != null) {
                // The tip is as tall as the wrapped text plus 28 pixels for the title.
                drawFilledPanel(graphics, 12, 110, 216, textRenderer.wrappedHeight(rewardTipText, 204) + 28, 0);
                graphics.setColor(16313003);
                textRenderer.drawCenteredLine(graphics, rewardTipName, 120, 115);
                textRenderer.drawWrappedText(graphics, rewardTipText, 18, 133, 204);
            }
            return;
        }
        // Main list panel at y 56 and side list panel at y 172, each with its own window and
        // cursor.
        drawQuestList(graphics, mainQuests, 56, firstVisible, mainCursor, mainFocused);
        drawQuestList(graphics, sideQuests, 172, bottomScroll, bottomCursor, sideFocused);
        graphics.setColor(15031595);
        textRenderer.drawAlignedString(graphics, "\u4e3b\u7ebf\u4efb\u52a1", 16, 40, 0);
        graphics.setColor(15505948);
        textRenderer.drawAlignedString(graphics, "\u652f\u7ebf\u4efb\u52a1", 16, 156, 0);
        // The list cursor shows only while neither list has the focus.
        if (!mainFocused && !sideFocused && dirty) {
            // The header cursor marks the picked list.
            graphics.drawImage(cursorImage, 88, questList == 0 ? 42 : 158, 0);
        }
        drawTwoLabels(graphics, okKeyLabel, backKeyLabel);
    }

    /**
     * One quest list of the quest log in a panel at y: four rows 22 pixels apart from scroll, the
     * row at cursor highlighted while focused. A quest not yet accepted shows as ???; the status
     * text on the right says where it stands (not accepted, in progress, done, failed).
     */
    private void drawQuestList(Graphics graphics, BagEntry[] quests, int top, int scroll, int cursor, boolean focused) {
        // The panel is drawn even for a null list.
        drawFilledPanel(graphics, 8, top, 224, 92, 0);
        if (quests == null) {
            return;
        }
        // Rows past the fourth are clipped by the 92-pixel panel.
        graphics.setClip(8, top, 224, 92);
        int y = top + 4;
        int length = quests.length;
        // enterState can leave the scroll below 0 when there are fewer than four quests.
        for (int index = scroll < 0 ? 0 : scroll; index < length; index++) {
            BagEntry quest = quests[index];
            // The highlight shows only while the list has the focus.
            if (focused && index == cursor) {
                DrawUtil.fillSelection(graphics, 11, y, 208, 18, 16765299);
            }
            graphics.setColor(15919300);
            // A quest not yet accepted shows as ??? instead of its name.
            if (!quest.accepted && !quest.isFinished()) {
                graphics.setColor(15546624);
                textRenderer.drawAlignedString(graphics, "\uff1f\uff1f\uff1f", 20, y + 2, 0);
            } else {
                if (quest.isFinished()) {
                    graphics.setColor(1412863);
                }
                if (quest.isInProgress()) {
                    graphics.setColor(11599380);
                }
                textRenderer.drawTextLine(graphics, quest.title, 20, y + 2);
            }
            String status = "\u672a\u63a5\u53d7";
            if (quest.isInProgress()) {
                status = "\u8fdb\u884c\u4e2d";
            }
            if (quest.isFinished()) {
                status = "\u5df2\u5b8c\u6210";
            }
            // Failed is checked last, so it overrides every other status.
            if (quest.failed) {
                status = "\u5931\u8d25";
            }
            textRenderer.drawAlignedString(graphics, status, 214, y + 2, 24);
            y += 22;
        }
        graphics.setClip(0, 0, 240, 320);
        // The scroll bar places cursor over the whole list length.
        textRenderer.drawScrollBarDefault(graphics, 224, top, 92, cursor, length);
    }
}
