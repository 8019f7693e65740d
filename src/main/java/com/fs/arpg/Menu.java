/*
 * Runs the in-game shop list and the pay-by-SMS purchases, with the carrier billing object `cost`
 * doing the sending. loadResources fills the texts, soft-key labels, images, the SMS product table
 * and two record stores (bought flags, and progress per product). openMenu(mode) picks product
 * `mode`, startSms asks `cost` to fill the product text (smsDescription, set through
 * changeSmsData) and opens the confirm dialog, and the yes prompt calls sendSmsCost. `cost` then
 * reports through remindProcess after each sent message and remindResult at the end; only code 0
 * gives the reward for menuMode and saves both records. The open* booleans choose what paint
 * draws, and keyPressed checks them in a fixed order: processing, reminder, message, confirm,
 * result, list.
 */
package com.fs.arpg;

import cost.Cost;
import cost.CostListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Shop and pay-per-SMS purchase menu (Game.actionMenu), drawn on the 240x320 screen. Purchases go
 * through the carrier billing SDK in package cost; only its remindResult code 0 grants a reward.
 */
public final class Menu implements CostListener {

    /**
     * The billing SDK. Package-private so that a test in com.fs.arpg can put another Cost here.
     */
    Cost cost = new Cost(this);

    /**
     * The shop list panel; it gets keys only when none of the dialogs below is open.
     */
    boolean menuOpen;
    /**
     * The product detail dialog that startSms opens; the left soft key on it opens the yes/no
     * prompt (subMenuOpen).
     */
    boolean confirmOpen;
    /**
     * The status message after a purchase; closing it with '5', FIRE or the left soft key resumes
     * the waiting script once.
     */
    private boolean messageOpen;

    /**
     * Only used to derive visibleLines below.
     */
    private int boxHeight = 80;

    /**
     * Computed once at construction from BitmapFont.smallFont. Example: a font 14 pixels high
     * gives (80 - 10) / 14 = 5 lines.
     */
    private int visibleLines = (boxHeight - 10) / BitmapFont.smallFont.getHeight();

    /**
     * Page shown of the paged text on the dialog, message, reminder and result screens; the text
     * is drawn shifted up by this many small-font lines, and each new text starts again at 0.
     */
    private int scrollOffset;

    /**
     * The script waiting on this menu (ScriptInterpreter opcode 61), told through onEvent.
     */
    public ScriptInterpreter callback;

    /**
     * Row labels: rows 1 to 6 are texts 85 to 90, row 0 is text 94.
     */
    private char[][] menuItems;
    /**
     * Highlighted row, 0 to menuCount - 1; up and down wrap around.
     */
    int menuIndex;

    /**
     * The openMenu mode for each row. Row 0 opens the item shop before openMenu is reached, so its
     * 0 is not used; row 1 gives mode 3, row 2 mode 6, up to row 6 giving mode 4.
     */
    private int[] menuActions = {0, 3, 6, 7, 5, 1, 4};

    /**
     * Seven rows, one per entry of menuActions.
     */
    private int menuCount = menuActions.length;

    /**
     * Shop soft-key labels, texts 27 and 28.
     */
    private char[] leftLabel;
    private char[] rightLabel;
    /**
     * The dialog soft-key labels, decoded from the UTF-8 byte arrays in CostListener; they stay
     * null when decoding fails, and drawSoftKey then draws no button.
     */
    private char[] sendLeftLabel;
    private char[] sendRightLabel;
    private char[] confirmLeftLabel;
    private char[] confirmRightLabel;

    /**
     * Text of the confirm dialog, copied from smsDescription by startSms.
     */
    private char[] dialogText;
    private char[] messageText;

    /**
     * The shared BitmapFont; its pageCount is read for scrolling and set back to 0 here whenever a
     * new paged text opens.
     */
    private BitmapFont textRenderer;

    /**
     * Number of products in the SMS table; each has one name and one or two variants.
     */
    private int smsCount;

    private char[][] smsNames;

    // Low 16 bits: index into the flat SMS arrays; 0x10000 set when a second variant exists.
    private int[] smsFlags;

    /**
     * Second header value of the table; it is only passed on to cost.cost.
     */
    private int smsCategoryCount;

    /**
     * Number, text, multiplier and price of each variant, all in flat order and indexed by the low
     * bits of smsFlags.
     */
    private char[][] smsNumbers;

    private char[][] smsContents;

    /**
     * A product's total is its unit price times its multiplier: what one purchase has to send in
     * all.
     */
    private int[] smsMultipliers;

    private int[] smsUnitPrices;

    /**
     * Per product (not flat index): the amount sent towards the current purchase. remindProcess
     * sets it back to 0 once it reaches the total.
     */
    private int[] smsProgress;

    /**
     * Running sum of every amount sent, for all products.
     */
    private int smsTotalProgress;

    /**
     * Product being bought; openMenu always sets it to the same number as the mode.
     */
    private int selectedSms;

    /**
     * One-time purchases, kept in the purchase record and read back at start.
     */
    static boolean expBoostBought;
    static boolean moneyBoostBought;
    static boolean fairyLockBought;
    static boolean storyUnlocked;

    /**
     * Read and written with the purchase record; nothing else in this class uses them.
     */
    private static int savedGold;
    private static int savedLevel;
    private static int savedSpirit;
    private static int savedTea;

    /**
     * Id of the purchase record that loadSaveData found; -1 until then, so the first saveData adds
     * a record and later calls overwrite it.
     */
    private int recordId = -1;

    /**
     * Set while a charge waits for the billing object; keyPressed ignores every key and paint
     * draws the wait box on top.
     */
    boolean processing;

    /**
     * Wait text; waitFrame (0 to 2) sets how many of its last three characters are drawn, which
     * animates them.
     */
    private char[] waitText;

    private int waitFrame = 0;

    /**
     * The progress screen remindProcess opens after each sent message; the left soft key sends on,
     * the right one stops.
     */
    boolean remindOpen;

    private char[] remindText;
    private char[] confirmPromptText;
    private char[] yesLabel;
    private char[] noLabel;

    /**
     * Screen with the billing object's message for result code 3; the right soft key continues and
     * the left one gives up.
     */
    boolean resultOpen;

    private char[] resultText;

    private boolean smsRequested;

    private char[][] subMenuItems;

    /**
     * Cycles 0 to 5 once per drawn frame of the shop list.
     */
    private int animFrame;

    private int subMenuIndex;

    /**
     * The yes/no prompt drawn inside the confirm dialog.
     */
    boolean subMenuOpen;

    /**
     * Mode of the last openMenu; remindResult chooses the reward by it.
     */
    int menuMode;

    /**
     * Images 229 and 69 of the ImageCache: the panel corner and the row highlight icon.
     */
    private Image cornerImage;

    private Image iconImage;

    /**
     * First argument of changeSmsData; sendSmsCost adds it to the count of messages still to send.
     */
    private int extraCost;

    /**
     * Product text from changeSmsData. startSms and remindProcess read it right after
     * flashSmsData, so it must be non-null by then.
     */
    private String smsDescription;

    /**
     * When not 0, replaces the unit price as the amount one message sends and adds to the
     * progress.
     */
    private int priceOverride;

    /**
     * Open shop menu or consume requested SMS slot.
     */
    public final void openMenu(int mode) {
        menuMode = mode;
        smsRequested = false;

        // Runs on every open, before any product is picked.
        cost.initSmsData();

        // Text 113 is used as the name of a script variable, which is set to 1 when the story or
        // the skill unlock goes through.
        String entryMessage = new String(TextTable.getInstance().get((short) 113));

        // Modes 1 to 7 each start the product with the same number; mode 0 charges only while the
        // story is still locked.
        switch (mode) {
            case 0:
                // Story unlock.
                if (storyUnlocked) {
                    // Already unlocked: nothing is sent. The variable is set and a script paused
                    // on this menu is resumed.
                    Game.setVar(entryMessage, 1);
                    if (callback != null && callback.paused) {
                        callback.onEvent(0, 0, null);
                        return;
                    }
                    // With no paused script, the unlocked case ends with no screen opened.
                    break;
                } else {
                    selectedSms = 0;
                    startSms(selectedSms);
                    return;
                }
            case 1:
                // Gold.
                selectedSms = 1;
                startSms(selectedSms);
                return;
            case 2:
                // Revive.
                selectedSms = 2;
                startSms(selectedSms);
                return;
            case 3:
                // True essence.
                selectedSms = 3;
                startSms(selectedSms);
                return;
            case 4:
                // Immortal tea.
                selectedSms = 4;
                startSms(selectedSms);
                return;
            case 5:
                // Fairy lock skill.
                selectedSms = 5;
                startSms(selectedSms);
                return;
            case 6:
                // Experience boost.
                selectedSms = 6;
                startSms(selectedSms);
                return;
            case 7:
                // Money boost.
                selectedSms = 7;
                startSms(selectedSms);
                return;
            // An unknown mode opens nothing.
            default:
                return;
        }
    }

    /**
     * Sets the script variables of the purchases kept in the record, so scripts see them in a new
     * session; remindResult also calls it after buying the skill unlock.
     */
    public static void showUnlockHints() {
        if (fairyLockBought) {
            Game.setVar("\u5f00\u542f\u4ed9\u9501\u51b3", 1);
        }
        if (storyUnlocked) {
            Game.setVar("\u5168\u90e8\u5267\u60c5", 1);
        }
    }

    /**
     * Record layout: four booleans (exp boost, story, skill unlock, money boost), then four ints;
     * it must match saveData field for field.
     */
    private void loadSaveData() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("fishflyarpg5", true);
            int recordCount = recordStore.getNumRecords();
            // A new, empty store leaves the defaults and recordId at -1.
            if (recordCount == 0) {
                return;
            }
            RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
            while (true) {
                if (!enumeration.hasNextElement()) {
                    break;
                }
                // Kept so that saveData overwrites this same record.
                recordId = enumeration.nextRecordId();
                byte[] record = recordStore.getRecord(recordId);
                // A record with no data is skipped, and the next one is tried.
                if (record == null) {
                    continue;
                }
                ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
                DataInputStream dataInput = new DataInputStream(byteInput);
                expBoostBought = dataInput.readBoolean();
                storyUnlocked = dataInput.readBoolean();
                fairyLockBought = dataInput.readBoolean();
                moneyBoostBought = dataInput.readBoolean();
                savedGold = dataInput.readInt();
                savedLevel = dataInput.readInt();
                savedSpirit = dataInput.readInt();
                savedTea = dataInput.readInt();
                dataInput.close();
                byteInput.close();
                // Only the first record with data is read.
                break;
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the layout loadSaveData reads; any change to the order has to be made in both.
     */
    public final void saveData() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("fishflyarpg5", true);
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteOutput);

            dataOutput.writeBoolean(expBoostBought);
            dataOutput.writeBoolean(storyUnlocked);
            dataOutput.writeBoolean(fairyLockBought);
            dataOutput.writeBoolean(moneyBoostBought);
            dataOutput.writeInt(savedGold);
            dataOutput.writeInt(savedLevel);
            dataOutput.writeInt(savedSpirit);
            dataOutput.writeInt(savedTea);

            byte[] rms = byteOutput.toByteArray();

            // The first save adds a record and keeps its id; later saves replace it.
            if (recordId < 0) {
                recordId = recordStore.addRecord(rms, 0, rms.length);
            } else {
                recordStore.setRecord(recordId, rms, 0, rms.length);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Record 1 of its own store: a short count, one short per product, then the short total.
     */
    private void saveSmsData() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("smsCount", true);
            // setRecord needs record 1 to exist; in a new store the first record added gets id 1,
            // so a 2-byte placeholder is added first.
            if (recordStore.getNumRecords() == 0) {
                byte[] emptyRms = new byte[2];
                recordStore.addRecord(emptyRms, 0, emptyRms.length);
            }
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteOutput);
            dataOutput.writeShort(smsProgress.length);
            int length = smsProgress.length;
            for (int i = 0; i < length; i++) {
                dataOutput.writeShort(smsProgress[i]);
            }
            dataOutput.writeShort(smsTotalProgress);
            byte[] rms = byteOutput.toByteArray();
            recordStore.setRecord(1, rms, 0, rms.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces the zeroed progress array from loadSmsTable with the saved one, with the length
     * stored in the record.
     */
    private void loadSmsData() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("smsCount", true);
            // No record yet: the zeroed progress from loadSmsTable stays.
            if (recordStore.getNumRecords() == 0) {
                return;
            }
            byte[] rms = recordStore.getRecord(1);
            DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(rms));
            smsProgress = new int[dataInput.readShort()];
            int length = smsProgress.length;
            for (int i = 0; i < length; i++) {
                smsProgress[i] = dataInput.readShort();
            }
            smsTotalProgress = dataInput.readShort();
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Load shop text strings and previous purchase state.
     */
    public final void loadResources() {
        TextTable table = TextTable.getInstance();
        menuItems = new char[menuCount][];
        // Row i gets text i + 84, so rows 1 to 6 are texts 85 to 90.
        for (int i = 1; i < menuCount; i++) {
            menuItems[i] = table.get((short) (i + 84));
        }
        menuItems[0] = table.get((short) 94);
        leftLabel = table.get((short) 27);
        rightLabel = table.get((short) 28);
        textRenderer = BitmapFont.getInstance();
        table.get((short) 100);
        waitText = table.get((short) 107);
        table.get((short) 1);
        table.get((short) 2);
        confirmPromptText = "\u662f\u5426\u53d1\u9001".toCharArray();
        yesLabel = table.get((short) 108);
        noLabel = table.get((short) 109);

        // Soft-key labels are stored as UTF-8 byte arrays in CostListener.
        try {
            // If any decode fails, the labels from that one on stay null and their buttons are not
            // drawn.
            sendLeftLabel = new String(CostListener.sendLeftSoftKey, "UTF-8").toCharArray();
            sendRightLabel = new String(CostListener.sendRightSoftKey, "UTF-8").toCharArray();
            confirmLeftLabel = new String(CostListener.confirmLeftSoftKey, "UTF-8").toCharArray();
            confirmRightLabel = new String(CostListener.confirmRightSoftKey, "UTF-8").toCharArray();
        } catch (Exception ignored) {
        }

        // Image 229 is the panel corner and 69 the row highlight icon.
        ImageCache imageLoader = ImageCache.getInstance();
        cornerImage = imageLoader.getImage((short) 229);
        iconImage = imageLoader.getImage((short) 69);

        // The table has to come first: it creates smsProgress, which loadSmsData then replaces
        // with the saved values.
        loadSmsTable();
        loadSaveData();
        loadSmsData();
    }

    /**
     * Load the SMS product table from the "/sms.fs" resource.
     */
    private final void loadSmsTable() {
        try {
            // The resource bytes pass through DrawUtil.decode before they are parsed.
            byte[] raw = DrawUtil.readResource("/sms.fs");
            byte[] decoded = DrawUtil.decode(raw);
            ByteArrayInputStream byteInput = new ByteArrayInputStream(decoded);
            DataInputStream dataInput = new DataInputStream(byteInput);
            // Header: the number of products, then the value kept in smsCategoryCount.
            smsCount = dataInput.readShort();
            smsCategoryCount = dataInput.readShort();
            // Flat arrays have room for two variants per product and are trimmed to the real count
            // at the end.
            int flatCount = smsCount << 1;
            smsNames = new char[smsCount][];
            smsFlags = new int[smsCount];
            char[][] numbers = new char[flatCount][];
            char[][] contents = new char[flatCount][];
            int[] multipliers = new int[flatCount];
            int[] unitPrices = new int[flatCount];
            int flatIndex = 0;

            for (int category = 0; category < smsCount; category++) {
                smsNames[category] = dataInput.readUTF().toCharArray();
                numbers[flatIndex] = dataInput.readUTF().toCharArray();
                contents[flatIndex] = dataInput.readUTF().toCharArray();
                multipliers[flatIndex] = dataInput.readShort();
                unitPrices[flatIndex] = dataInput.readShort();
                // The low bits hold the flat index of the product's first variant.
                smsFlags[category] = flatIndex;
                flatIndex++;

                boolean hasSecondVariant = dataInput.readBoolean();
                // A second variant takes the next flat index and sets the 0x10000 bit.
                if (hasSecondVariant) {
                    numbers[flatIndex] = dataInput.readUTF().toCharArray();
                    contents[flatIndex] = dataInput.readUTF().toCharArray();
                    multipliers[flatIndex] = dataInput.readShort();
                    unitPrices[flatIndex] = dataInput.readShort();
                    smsFlags[category] |= 65536;
                    flatIndex++;
                }
            }

            // Progress starts at 0 per product, until loadSmsData overwrites it.
            smsProgress = new int[smsCount];
            // Trims the flat arrays to flatIndex entries. Example: three products, one with two
            // variants, give four.
            smsNumbers = new char[flatIndex][];
            System.arraycopy(numbers, 0, smsNumbers, 0, flatIndex);
            smsContents = new char[flatIndex][];
            System.arraycopy(contents, 0, smsContents, 0, flatIndex);
            smsMultipliers = new int[flatIndex];
            System.arraycopy(multipliers, 0, smsMultipliers, 0, flatIndex);
            smsUnitPrices = new int[flatIndex];
            System.arraycopy(unitPrices, 0, smsUnitPrices, 0, flatIndex);
        } catch (Exception ignored) {
        }
    }

    /**
     * Render active SMS shop UI.
     */
    public final void paint(Graphics graphics) {
        // Layers are drawn in order: the list, the result screen, the dialog or message, the
        // reminder, and the wait box last so it is on top.
        if (menuOpen) {
            // Panel at 32, 50, 176 by 220, with the soft keys in its bottom corners.
            drawPanel(graphics, 32, 50, 176, 220);
            drawBottomBar(graphics, 32, 50, 176, 220, leftLabel, rightLabel);

            // Menu entries.
            int lineY = 88;
            // Rows are 21 pixels apart starting at y 88, so the seventh row sits at 88 + 6 * 21 =
            // 214.
            for (int index = 0; index < menuCount; index++) {
                // The highlighted row gets a bar and the icon at x 52, plus the icon drawn with
                // transform 2 and anchor 24 (top, right) at x 188.
                if (index == menuIndex) {
                    graphics.setColor(2498353);
                    graphics.fillRect(36, lineY - 1, 169, 16);
                    graphics.drawImage(iconImage, 52, lineY, 0);
                    DrawUtil.drawRegion(graphics, iconImage, 0, 0, iconImage.getWidth(), iconImage.getHeight(), 2, 188, lineY, 24);
                    graphics.setColor(15490572);
                } else {
                    graphics.setColor(16309045);
                }
                textRenderer.drawCenteredLine(graphics, menuItems[index], 120, lineY);
                lineY += 21;
            }
            animFrame++;
            if (animFrame >= 6) {
                animFrame = 0;
            }
            // The item shop opened from row 0 is drawn over the panel while open.
            if (Game.navigator.sceneManager.overlayOpen) {
                Game.navigator.sceneManager.paintOverlay(graphics);
            }
        }

        // Full-screen frame and fill, with the message wrapped to 230 pixels.
        if (resultOpen) {
            graphics.setColor(0);
            graphics.drawRect(0, 0, 240, 320);
            graphics.setColor(4100866);
            graphics.drawRect(1, 1, 238, 318);
            graphics.drawRect(2, 2, 236, 316);
            graphics.setColor(2370090);
            graphics.fillRect(3, 3, 234, 314);
            graphics.setColor(9554832);
            BitmapFont.drawWrappedTextFast(graphics, resultText, 5, 5, 230);
            drawBottomBar(graphics, 0, 0, 240, 320, confirmLeftLabel, confirmRightLabel);
        }

        // The confirm dialog and the message share the full-screen frame; the message has one
        // centred button.
        if (confirmOpen || messageOpen) {
            drawTitleBar(graphics, 0, 320);
            if (messageOpen) {
                graphics.setColor(6970711);
                textRenderer.drawPagedText(graphics, messageText, 10, 20, 265, 20 - scrollOffset * BitmapFont.smallFont.getHeight(), 220, 16764721, 4203265, true);
                drawSoftKey(graphics, leftLabel, 102, 290);
            } else {
                textRenderer.drawPagedText(graphics, dialogText, 15, 20, 265, 20 - scrollOffset * BitmapFont.smallFont.getHeight(), 220, 16764721, 4203265, true);
                // In game mode 2 the send buttons appear only on the last page; before that only
                // the right label is drawn. Example: pageCount 3 shows the send keys at
                // scrollOffset 2, not at 1. keyPressed applies the same test to the left soft key.
                if (Game.gameMode == 2 && textRenderer.pageCount != 0 && !(textRenderer.pageCount != 0 && scrollOffset >= textRenderer.pageCount - 1)) {
                    drawBottomBar(graphics, 0, 0, 240, 320, null, rightLabel);
                } else {
                    drawBottomBar(graphics, 0, 0, 240, 320, sendLeftLabel, sendRightLabel);
                }

                // The yes/no prompt is drawn over the dialog text in a 50-pixel band.
                if (subMenuOpen) {
                    int promptWidth = textRenderer.measureText(confirmPromptText);
                    // A 50-pixel strip at y 135 holds the yes/no prompt; its text rows at 148 and
                    // 160 fall inside the fill.
                    drawTitleBar(graphics, 135, 50);
                    graphics.setColor(16777215);
                    // Centred on the 240-pixel width: the subtraction binds before the shift, so
                    // this is (240 - promptWidth) / 2.
                    textRenderer.drawTextLine(graphics, confirmPromptText, 240 - promptWidth >> 1, 148);
                    textRenderer.drawTextLine(graphics, yesLabel, 3, 160);
                    textRenderer.drawTextLine(graphics, noLabel, 213, 160);
                }
            }
        }

        if (remindOpen) {
            drawTitleBar(graphics, 0, 320);
            textRenderer.drawPagedText(graphics, remindText, 15, 20, 265, 20 - scrollOffset * BitmapFont.smallFont.getHeight(), 220, 16764721, 4203265, true);
            // The reminder uses the same last-page rule as the dialog.
            if (Game.gameMode == 2 && textRenderer.pageCount != 0 && !(textRenderer.pageCount != 0 && scrollOffset >= textRenderer.pageCount - 1)) {
                drawBottomBar(graphics, 0, 0, 240, 320, null, rightLabel);
            } else {
                drawBottomBar(graphics, 0, 0, 240, 320, sendLeftLabel, sendRightLabel);
            }
        }

        if (processing) {
            if (processing) {
                graphics.setColor(16777215);
                graphics.fillRect(68, 158, 104, 15);
                graphics.setColor(3943975);
                graphics.fillRect(70, 160, 100, 11);
                graphics.setColor(16777215);
                // The length passed is waitText.length - 3 + waitFrame. Example: a 6-character
                // text is drawn with 3, then 4, then 5 characters.
                textRenderer.drawCenteredLines(graphics, waitText, 0, waitText.length - 3 + waitFrame, 120, 160);
                waitFrame++;
                if (waitFrame >= 3) {
                    waitFrame = 0;
                }
            }
        }
    }

    /**
     * Draw the framed menu panel with mirrored corner pieces and banded edges.
     */
    private final void drawPanel(Graphics graphics, int x, int y, int width, int height) {
        // The corner image is drawn four times, with anchors 0, 24 (top right), 36 (bottom left)
        // and 40 (bottom right), so each copy sits inside its corner.
        int cornerWidth = cornerImage.getWidth();
        int cornerHeight = cornerImage.getHeight();
        graphics.setColor(4881972);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(4407618);
        graphics.drawRect(x - 1, y - 1, width + 2, height + 2);
        graphics.setColor(14466189);
        graphics.drawRect(x, y, width, height);

        // Corner pieces.
        graphics.drawImage(cornerImage, x, y, 0);
        DrawUtil.drawRegion(graphics, cornerImage, 0, 0, cornerWidth, cornerHeight, 2, x + width, y, 24);
        DrawUtil.drawRegion(graphics, cornerImage, 0, 0, cornerWidth, cornerHeight, 1, x, y + height, 36);
        DrawUtil.drawRegion(graphics, cornerImage, 0, 0, cornerWidth, cornerHeight, 3, x + width, y + height, 40);

        // Top and bottom bands between the corners.
        int lineLeft = cornerWidth + x;
        int lineRight = x + width - cornerWidth;
        int bottom = y + height;
        graphics.setColor(3089689);
        graphics.drawLine(lineLeft, y, lineRight, y);
        graphics.drawLine(lineLeft, bottom - 1, lineRight, bottom - 1);
        graphics.setColor(14198652);
        graphics.drawLine(lineLeft, y + 1, lineRight, y + 1);
        graphics.drawLine(lineLeft, bottom - 2, lineRight, bottom - 2);
        graphics.setColor(8605230);
        graphics.drawLine(lineLeft, y + 2, lineRight, y + 2);
        graphics.drawLine(lineLeft, bottom - 3, lineRight, bottom - 3);
        graphics.setColor(3351581);
        graphics.drawLine(lineLeft, y + 3, lineRight, y + 3);
        graphics.drawLine(lineLeft, bottom - 4, lineRight, bottom - 4);
        graphics.setColor(4337698);
        graphics.drawLine(lineLeft, y + 4, lineRight, y + 4);
        graphics.drawLine(lineLeft, bottom - 5, lineRight, bottom - 5);
        graphics.setColor(7631228);
        graphics.drawLine(lineLeft, y + 5, lineRight, y + 5);
        graphics.drawLine(lineLeft, bottom - 6, lineRight, bottom - 6);
        graphics.drawLine(lineLeft, y + 6, lineRight, y + 6);
        graphics.drawLine(lineLeft, bottom - 7, lineRight, bottom - 7);
        graphics.setColor(8408878);
        graphics.drawLine(lineLeft, y + 9, lineRight, y + 9);
        graphics.drawLine(lineLeft, bottom - 10, lineRight, bottom - 10);
        graphics.setColor(3351836);
        graphics.drawLine(lineLeft, y + 10, lineRight, y + 10);
        graphics.drawLine(lineLeft, bottom - 11, lineRight, bottom - 11);
    }

    /**
     * Draw the left and right soft-key buttons at the bottom of a panel.
     */
    private final void drawBottomBar(Graphics graphics, int x, int y, int width, int height, char[] leftLabel, char[] rightLabel) {
        graphics.setColor(16777215);
        // Buttons sit 30 pixels above the bottom edge and 6 pixels in from each side. On the full
        // 240x320 screen the right button starts at 240 - 6 - 37 = 197, y 290.
        int buttonY = y + height - 30;

        drawSoftKey(graphics, leftLabel, x + 6, buttonY);
        drawSoftKey(graphics, rightLabel, x + width - 6 - 37, buttonY);
    }

    /**
     * Render one soft-key button; nothing is drawn for a null label.
     */
    private final void drawSoftKey(Graphics graphics, char[] label, int x, int y) {
        // A null label, such as the hidden left key on non-last pages, draws no button.
        if (label == null) {
            return;
        }
        // Outer border.
        graphics.setColor(4268801);
        graphics.drawRect(x, y, 37, 19);

        // Dark inset border.
        graphics.setColor(0);
        graphics.drawRect(x + 1, y + 1, 35, 17);

        // Button face.
        graphics.setColor(15113249);
        graphics.fillRect(x + 2, y + 2, 34, 16);

        // Label.
        int labelWidth = textRenderer.measureText(label);
        // Centres the label on the 37-pixel button: the subtraction binds before the shift, so
        // this is (37 - labelWidth) / 2.
        textRenderer.drawShadowedText(graphics, label, x + (37 - labelWidth >> 1), y + 5, 16379310, 0);
    }

    /**
     * Draw the full-width banded container used by dialogs and prompts.
     */
    private static void drawTitleBar(Graphics graphics, int top, int height) {
        // Top edge rules.
        int y = top;
        graphics.setColor(1712964);
        graphics.fillRect(0, top, 240, 2);
        y += 2;
        graphics.setColor(16283729);
        graphics.drawLine(0, y, 240, y);
        graphics.setColor(9522749);
        y++;
        graphics.fillRect(0, y, 240, 5);
        graphics.setColor(0);
        y += 5;
        graphics.drawLine(0, y, 240, y);

        // Main panel fill.
        graphics.setColor(3489341);
        y++;
        graphics.drawLine(0, y, 240, y);
        y++;
        graphics.setColor(5858146);
        graphics.fillRect(0, y, 240, height - 10);

        // Bottom rule.
        int bottom = top + height - 9;
        graphics.setColor(3489341);
        graphics.drawLine(0, bottom, 240, bottom);
        bottom++;
        graphics.setColor(0);
        graphics.drawLine(0, bottom, 240, bottom);
        bottom++;
        graphics.setColor(9522749);
        graphics.fillRect(0, bottom, 240, 5);
        bottom += 5;
        graphics.setColor(16283729);
        graphics.drawLine(0, bottom, 240, bottom);
        graphics.setColor(1712964);
        bottom++;
        graphics.fillRect(0, bottom, 240, 2);
    }

    /**
     * Handle input for the active SMS shop state.
     */
    public final void keyPressed(int keyCode) {
        // While a charge is pending every key is dropped, so a second send cannot start.
        if (processing) {
            return;
        }

        if (remindOpen) {
            // Reminder prompt.
            switch (keyCode) {
                // '2' and UP scroll back a page, '8' and DOWN forward, only while the text has
                // pages.
                case 50:
                case -1:
                    // Scroll up.
                    if (textRenderer.pageCount != 0 && scrollOffset > 0) {
                        scrollOffset--;
                    }
                    break;
                case 56:
                case -2:
                    // Scroll down.
                    if (textRenderer.pageCount != 0 && scrollOffset < textRenderer.pageCount - 1) {
                        scrollOffset++;
                    }
                    break;
                // Right soft key: tells the billing object to stop sending.
                case -7:
                    cost.continueCost(false);
                    break;
                case -6:
                    // Same last-page rule as paint. Sending on sets processing until the billing
                    // object answers through remindProcess or remindResult.
                    if (Game.gameMode != 2 || textRenderer.pageCount == 0 || scrollOffset >= textRenderer.pageCount - 1) {
                        cost.continueCost(true);
                        processing = true;
                    }
                default:
                    break;
            }
        } else {
            if (messageOpen) {
                switch (keyCode) {
                    // The script is resumed once and forgotten, so it cannot be resumed twice.
                    case 53:
                    case -5:
                    case -6:
                        messageOpen = false;
                        if (callback != null) {
                            callback.onEvent(0, 0, null);
                            callback = null;
                        }
                    default:
                        break;
                }
            } else {
                if (confirmOpen) {
                    // Confirmation modal with optional yes/no sub menu.
                    if (processing) {
                        return;
                    }
                    if (subMenuOpen) {
                        switch (keyCode) {
                            // "No" closes only the prompt; the dialog stays open.
                            case -7:
                                // No.
                                subMenuOpen = false;
                                break;
                            case -6:
                                // Yes: send the SMS.
                                switch (menuMode) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        sendSmsCost();
                                    default:
                                        subMenuOpen = false;
                                }
                        }
                    } else {
                        switch (keyCode) {
                            case 56:
                            case -2:
                                // Down.
                                if (textRenderer.pageCount != 0 && scrollOffset < textRenderer.pageCount - 1) {
                                    scrollOffset++;
                                }
                                break;
                            case 50:
                            case -1:
                                // Up.
                                if (textRenderer.pageCount != 0 && scrollOffset > 0) {
                                    scrollOffset--;
                                }
                                break;
                            case -7:
                                // Cancel.
                                confirmOpen = false;
                                smsRequested = false;
                                subMenuItems = null;
                                subMenuIndex = 0;
                                if (callback != null) {
                                    callback.onEvent(0, 0, null);
                                    callback = null;
                                }
                                if (menuMode == 2) {
                                    showRevivePrompt(new String(TextTable.getInstance().get((short) 132)));
                                }
                            default:
                                break;
                            // Opens the yes/no prompt only past the last-page check, and restarts
                            // the page state for the prompt.
                            case -6:
                                // Open the send confirmation.
                                if (Game.gameMode != 2 || textRenderer.pageCount == 0 || scrollOffset >= textRenderer.pageCount - 1) {
                                    subMenuOpen = true;
                                    textRenderer.pageCount = 0;
                                    scrollOffset = 0;
                                }
                        }
                    }
                } else {
                    if (resultOpen) {
                        switch (keyCode) {
                            // The keys here are the other way round from the reminder: right
                            // continues sending, left gives up.
                            case -7:
                                cost.continueCost(true);
                                processing = true;
                                break;
                            case -6:
                                cost.giveUpCost();
                            default:
                                break;
                        }
                    } else {
                        if (menuOpen) {
                            // An open tooltip, and then the item shop overlay, take the keys
                            // before the list does.
                            if (Game.navigator.tooltip.isActive()) {
                                Game.navigator.tooltip.onKey(keyCode);
                                return;
                            }
                            if (Game.navigator.sceneManager.overlayOpen) {
                                Game.navigator.sceneManager.handleOverlayKey(keyCode);
                                return;
                            }
                            switch (keyCode) {
                                case -7:
                                    menuOpen = false;
                                    break;
                                case 50:
                                case -1:
                                    // Wraps: up from row 0 goes to row 6, down from row 6 to row
                                    // 0.
                                    if (menuIndex > 0) {
                                        menuIndex--;
                                    } else {
                                        menuIndex = menuCount - 1;
                                    }
                                    break;
                                case 56:
                                case -2:
                                    if (menuIndex < menuCount - 1) {
                                        menuIndex++;
                                    } else {
                                        menuIndex = 0;
                                    }
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    // Row 0 opens the item shop. Rows 2 to 4 are one-time
                                    // purchases and are refused once bought, and row 6 needs the
                                    // player's superSkillUnlocked.
                                    switch (menuIndex) {
                                        case 0:
                                            Menu.openItemShop();
                                            menuOpen = false;
                                            return;
                                        case 2:
                                            if (expBoostBought) {
                                                Game.navigator.tooltip.showText("\u5df2\u7ecf\u8d2d\u4e70\u4e86");
                                                return;
                                            }
                                            break;
                                        case 3:
                                            if (moneyBoostBought) {
                                                Game.navigator.tooltip.showText("\u5df2\u7ecf\u8d2d\u4e70\u4e86");
                                                return;
                                            }
                                            break;
                                        case 4:
                                            if (fairyLockBought) {
                                                Game.navigator.tooltip.showText("\u5df2\u7ecf\u8d2d\u4e70\u4e86");
                                                return;
                                            }
                                            break;
                                        case 6:
                                            if (!Game.player.superSkillUnlocked) {
                                                Game.navigator.tooltip.showText("\u8fd8\u672a\u5f00\u542f");
                                                return;
                                            }
                                            break;
                                    }

                                    // Reached only after the checks above; row 1 and row 5 always
                                    // get here.
                                    openMenu(menuActions[menuIndex]);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Open the hero overlay with a fixed list of entries.
     */
    public static void openItemShop() {
        Navigator navigator = Game.navigator;
        // Nine fixed entries, then ids 401 to 423 (23 of them), fill indices 9 to 31: exactly the
        // 32 slots.
        short[] entries = new short[32];
        entries[0] = 30;
        entries[1] = 2;
        entries[2] = 3;
        entries[3] = 0;
        entries[4] = 1;
        entries[5] = 4;
        entries[6] = 5;
        entries[7] = 6;
        entries[8] = 7;
        int index = 9;

        for (int i = 401; i <= 423; i++) {
            entries[index] = (short) i;
            index++;
        }
        navigator.sceneManager.open(entries);
    }

    /**
     * Show a simple status message after costs or local operations.
     */
    private final void showMessage(char[] text) {
        // Starts the text from its first page.
        messageText = text;
        messageOpen = true;
        textRenderer.pageCount = 0;
        scrollOffset = 0;
    }

    /**
     * Start an SMS provider transaction for the selected SMS slot.
     */
    private final void sendSmsCost() {
        processing = true;
        waitFrame = 0;
        // Amount of one message: the first variant's unit price unless priceOverride is set; it
        // must not be 0, since it divides below.
        int price = getUnitPrice(selectedSms);
        if (priceOverride != 0) {
            price = priceOverride;
        }
        int total = getUnitPrice(selectedSms) * getMultiplier(selectedSms);
        int progress = smsProgress[selectedSms];
        // Messages still to send for this purchase, plus extraCost. Example: unit price 2,
        // multiplier 4, progress 2 give (8 - 2) / 2 = 3.
        int sentSegments = (total - progress) / price + extraCost;
        int slot = selectedSms;
        int totalProgress = smsTotalProgress;
        int categoryCount = smsCategoryCount;
        String content = new String(smsContents[smsFlags[selectedSms] & '\uffff']);
        cost.cost(price, sentSegments, slot, totalProgress, categoryCount, content,
                new StringBuffer("sms://").append(smsNumbers[smsFlags[selectedSms] & '\uffff']).toString());
    }

    /**
     * Prepare the selected SMS slot and either show details or auto-send it.
     */
    private void startSms(int selectedSms) {
        this.selectedSms = selectedSms;
        StringBuffer nameBuffer = new StringBuffer().append(smsNames[selectedSms]);
        int unitPrice = getUnitPrice(selectedSms);
        int multiplier = getMultiplier(selectedSms);
        int progress = smsProgress[selectedSms];
        int smsUnitPrice = smsUnitPrices[selectedSms];
        // Passes the name, product, total (unit price times multiplier), progress and
        // smsUnitPrices[selectedSms], then shows the smsDescription that results.
        cost.flashSmsData(nameBuffer, selectedSms, unitPrice * multiplier, progress, smsUnitPrice);
        dialogText = smsDescription.toCharArray();
        // Game mode 21 sends at once, with no dialog and no prompt.
        if (Game.gameMode == 21) {
            sendSmsCost();
        } else {
            confirmOpen = true;
            textRenderer.pageCount = 0;
            scrollOffset = 0;
        }
    }

    /** Get the price per SMS for an SMS index. */
    private int getUnitPrice(int smsIndex) {
        // Reads the first variant, through the low 16 bits of the product's flags.
        return smsUnitPrices[smsFlags[smsIndex] & '\uffff'];
    }

    /** Get the SMS multiplier for an SMS index. */
    private int getMultiplier(int smsIndex) {
        return smsMultipliers[smsFlags[smsIndex] & '\uffff'];
    }

    /**
     * @return {@code true} when a shop UI is active.
     */
    public final boolean isUiOpen() {
        // The yes/no prompt and the wait box are not counted, since they show only inside these
        // screens.
        return menuOpen || confirmOpen || messageOpen || remindOpen || resultOpen;
    }

    /**
     * Closes every shop screen and drops a pending charge, for a new game and after saving.
     */
    public final void reset() {
        // menuMode, callback and the purchase flags are left as they are.
        menuOpen = false;
        confirmOpen = false;
        subMenuOpen = false;
        messageOpen = false;
        remindOpen = false;
        resultOpen = false;
        processing = false;
    }

    /**
     * Asks the revive question again under mode 109, which the box owner's onConfirm answers: the
     * flying stage's own box while it is shown (Navigator.inMenu), else the navigator's tooltip.
     */
    private static void showRevivePrompt(String text) {
        // Picks the box that shows the question. Mode 109 tells the box owner's onConfirm which
        // question it is answering.
        MessageBox box = Game.navigator.inMenu ? Game.stage.messageBox : Game.navigator.tooltip;
        box.mode = 109;
        box.showChoice(text.toCharArray());
    }

    /**
     * Record a sent SMS for the selected slot and show the progress reminder.
     */
    public final void remindProcess(int transactionType, int code, int detail) {
        // Advance the SMS progress counter after a successful charge.
        smsProgress[selectedSms] += priceOverride == 0 ? getUnitPrice(selectedSms) : priceOverride;
        if (smsProgress[selectedSms] >= getMultiplier(selectedSms) * getUnitPrice(selectedSms)) {
            smsProgress[selectedSms] = 0;
        }

        // Accumulate the total amount sent.
        smsTotalProgress += priceOverride == 0 ? getUnitPrice(selectedSms) : priceOverride;

        // Saved at once, so the progress survives quitting in the middle of a purchase.
        saveSmsData();
        StringBuffer nameBuffer = new StringBuffer().append(smsNames[selectedSms]);
        int unitPrice = getUnitPrice(selectedSms);
        int multiplier = getMultiplier(selectedSms);
        int progress = smsProgress[selectedSms];
        int smsUnitPrice = smsUnitPrices[selectedSms];
        // Refreshes the product text so the reminder shows the new progress.
        cost.flashSmsData(nameBuffer, selectedSms, unitPrice * multiplier, progress, smsUnitPrice);
        remindText = smsDescription.toCharArray();
        // The reminder replaces the dialog and the result screen, and ends the wait.
        processing = false;
        confirmOpen = false;
        resultOpen = false;
        remindOpen = true;
        textRenderer.pageCount = 0;
        scrollOffset = 0;
    }

    /**
     * Handle the final SMS transaction response and apply the successful reward.
     */
    public final void remindResult(int resultCode, String resultMessage) {
        // Code 0 gives the reward, codes 1, 2 and 4 are failures, code 3 shows the billing
        // message, and any other code changes nothing.
        switch (resultCode) {
            case 0:
                // Success: apply the purchased reward before closing the UI.
                processing = false;
                remindOpen = false;
                confirmOpen = false;
                resultOpen = false;

                Player playerData = Game.player;
                Navigator gameScene = Game.navigator;
                String entryMessage = new String(TextTable.getInstance().get((short) 113));
                // Rewards by mode: 0 story, 1 gold, 2 revive, 3 true essence, 4 item 8, 5 skill
                // unlock, 6 and 7 permanent boosts.
                switch (menuMode) {
                    case 0:
                        // Story unlock.
                        Game.setVar(entryMessage, 1);
                        storyUnlocked = true;
                        StringBuffer rewardMessage = new StringBuffer();
                        rewardMessage.append("\u5f00\u542f\u5168\u90e8\u5267\u60c5\uff0c\u8d60\u900120000\u91d1\uff0c3\u4e2a\u957f\u751f\u4e39\uff0c3\u4e2a\u5929\u9999\u9732\uff0c3\u4e2a\u795e\u4ed9\u8336\u3002");
                        Game.setVar("\u5168\u90e8\u5267\u60c5", 1);
                        gameScene.tooltip.show(rewardMessage.toString().toCharArray());
                        break;
                    case 1:
                        // 30000 Gold.
                        playerData.addMoney(30000);
                        gameScene.tooltip.show("\u83b7\u5f9730000\u91d1".toCharArray());
                        // Tells the scene's listener with event 200 that gold was bought.
                        if (Game.navigator.listener != null) {
                            Game.navigator.listener.onEvent(200, 0, null);
                        }
                        Game.setVar("\u4e70\u94b1", 1);
                        break;
                    case 2:
                        // Revive: three levels and 5000 gold.
                        Game.player.startInvulnerable(50);
                        StringBuffer levelMessage = new StringBuffer();
                        playerData.advanceLevels(3);
                        // Stats are recalculated before hp is refilled, so maxHp already counts
                        // the three new levels.
                        playerData.recalcStats();
                        playerData.addMoney(5000);
                        levelMessage.append("\u8fde\u53473\u7ea7,").append("\u83b7\u5f975000\u91d1");
                        playerData.hp = playerData.maxHp;
                        Game.setVar("\u590d\u6d3b\u4e00\u6b21", 1);
                        // The rhythm game (Navigator.inCutscene) shows its messages in this same box.
                        gameScene.tooltip.show(levelMessage.toString().toCharArray());
                        break;
                    case 3:
                        // True essence.
                        playerData.skillPoints += 15;
                        gameScene.tooltip.show("\u83b7\u5f9715\u4e2a\u771f\u5143".toCharArray());
                        break;
                    case 4:
                        // Fifteen of item 8.
                        playerData.addItem((short) 8, 15, true);
                        gameScene.tooltip.show("\u83b7\u5f9715\u4e2a\u795e\u4ed9\u8336".toCharArray());
                        break;
                    case 5:
                        // Unlock the Xuantian skill plus a gold reward.
                        Game.setVar(entryMessage, 1);
                        fairyLockBought = true;
                        showUnlockHints();
                        playerData.addMoney(10000);
                        StringBuffer rewardMessage2 = new StringBuffer();
                        rewardMessage2.append("\u5f00\u542f\u7384\u5929\u5fa1\u5b9d\u8bc0\uff0c\u8d60\u900110000\u91d1\u3002");
                        gameScene.tooltip.show(rewardMessage2.toString().toCharArray());
                        break;
                    case 6:
                        // Permanent experience boost.
                        expBoostBought = true;
                        gameScene.tooltip.show("\u5f00\u542f\u4e09\u500d\u7ecf\u9a8c".toCharArray());
                        break;
                    case 7:
                        // Permanent money boost.
                        moneyBoostBought = true;
                        gameScene.tooltip.show("\u5f00\u542f\u4e09\u500d\u91d1\u94b1".toCharArray());
                        break;
                }
                // Both records are saved after any reward, then the message with text 101 opens;
                // closing it resumes the waiting script.
                saveData();
                saveSmsData();
                showMessage(TextTable.getInstance().get((short) 101));
                return;
            case 1:
            case 2:
            case 4:
                // A failed revive closes every shop screen and asks the revive question again,
                // with text 132 after the failure text.
                if (menuMode == 2) {
                    menuOpen = false;
                    confirmOpen = false;
                    messageOpen = false;
                    remindOpen = false;
                    resultOpen = false;
                    StringBuffer failMessage = new StringBuffer();
                    failMessage.append("\u77ed\u4fe1\u53d1\u9001\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u60a8\u7684\u624b\u673a\u662f\u5426\u7981\u6b62\u4e86Java\u7a0b\u5e8f\u53d1\u9001\u77ed\u4fe1\u529f\u80fd\uff1b\u60a8\u7684\u624b\u673a\u5361\u662f\u5426\u6709\u8db3\u591f\u7684\u4f59\u989d\u3002").append(TextTable.getInstance().get((short) 132));
                    showRevivePrompt(failMessage.toString());
                } else {
                    // A failed story unlock resumes the script with no message, and the callback
                    // is kept.
                    if (menuMode == 0) {
                        processing = false;
                        remindOpen = false;
                        confirmOpen = false;
                        resultOpen = false;
                        if (callback != null) {
                            callback.onEvent(0, 0, null);
                        }
                    } else {
                        processing = false;
                        remindOpen = false;
                        confirmOpen = false;
                        resultOpen = false;
                        showMessage(TextTable.getInstance().get((short) 102));
                    }
                }
                return;
            // Shows the billing object's message on the result screen from its first page.
            case 3:
                processing = false;
                remindOpen = false;
                confirmOpen = false;
                resultOpen = true;
                resultText = resultMessage.toCharArray();
                textRenderer.pageCount = 0;
                scrollOffset = 0;
            default:
                break;
        }
    }

    /**
     * Configure the SMS metadata/cost for the pending or selected shop action.
     */
    public final void changeSmsData(int priceIndex, String dialogText, int priceOverride) {
        // Sets the extra message count, the product text and the price override used by the next
        // startSms, sendSmsCost and remindProcess.
        extraCost = priceIndex;
        smsDescription = dialogText;
        this.priceOverride = priceOverride;
    }

}
