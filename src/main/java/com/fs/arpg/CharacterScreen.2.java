package com.fs.arpg;
import javax.microedition.lcdui.Image;

public final class CharacterScreen {

    private byte[] levelSteps = {1, 1, 1, 1, 1, 40, 40, 50, 50};
    private MainGame game;
    public String[] menuLabels; // main menu labels
    private String[] bookNames = new String[] { "天书", "青元", "玄天" };
    boolean visible = false;
    int state = 1; // current sub-screen state
    private int page; // pagination page
    private int scrollOffset;
    private boolean active;
    private boolean refreshPending;
    private int frame;
    private int bottomCursor;
    private int bottomScroll;
    private int selectedIndex2;
    private int firstVisible;
    private boolean locked = false;
    private TrackerEntry[] bagItems;
    private TrackerEntry[] equipItems;
    private boolean confirmPending;
    char[] titleText;
    char[] bodyText;
    char[] footerText;
    char[] labelText;
    char[] valueText;
    private InventoryItem[] gridItems; // current grid item arr
    private InventoryItem selectedItem; // currently selected item
    private boolean inBag;
    private int equippedIndex;
    Image bgImage; // background image
    InfoPanel infoPanel;
    MessageBox messageBox;
    private InputState input;
    private int menuCursor = 0; // sub-menu cursor
    int cursorPos; // menu cursor
    private int activeTab;
    private int itemIndex; // selected item index
    private char[] cachedTextA; // cached formatted text line 1
    private char[] cachedTextB; // cached formatted text line 2
    private InventoryItem[] items = null; // item slots arr
    private boolean browsing = true;
    private int categoryId = 0;
    private int selectedIndex = 0;
    private int bagScroll = 0;
    short[] mapNodeIds; // map node region ids
    short[] mapNodeX; // map node x positions
    short[] mapNodeY; // map node y positions
    private int mapCursorEndX; // map view left edge
    private int mapCursorEndY; // map view top edge
    private int craftId;
    /**
     * Field initialisers run in order, so craftId is still 0 here.
     */
    private int[] recipeCounts = Achievements.getInstance().getSortedIds(craftId);
    private boolean craftDone;
    private int columnIndex;
    private int bookType;
    private int tick;

    /**
     * Type 0 lists bag items with id 200, type 1 lists equipment plus placeholders, and type 2
     * lists only owned ids 507 to 527. Returns null when nothing qualifies.
     */
    private InventoryItem[] buildSlotList(int type) {
        // Each group is padded to six entries. For example, owning 500 and 501 plus two of 201 to
        // 206 leaves 6 - 2 - 2 = 2 placeholders of id 528. A negative count adds none.
        int needWeapon = 6;
        int needArmor = 6;
        int needRing = 6;
        int capacity = GameState2.player.getBagCount();
        InventoryItem[] filtered = new InventoryItem[capacity];
        int count = 0;

        if (type == 1) {
            for (int i = 0; i <= 2; i++) {
                if (GameState2.player.getItemCount((short) (500 + i)) != 0) {
                    filtered[count++] = new InventoryItem((short) (500 + i));
                    needWeapon--;
                }
            }
            for (int i = 0; i <= 2; i++) {
                if (GameState2.player.getItemCount((short) (503 + i)) != 0) {
                    filtered[count++] = new InventoryItem((short) (503 + i));
                    needArmor--;
                }
            }
            for (int i = 0; i <= 0; i++) {
                if (GameState2.player.getItemCount((short) (506 + i)) != 0) {
                    filtered[count++] = new InventoryItem((short) (506 + i));
                    needRing--;
                }
            }
            // Owned ids in these ranges lower the padding counts but are not listed from here.
            for (int i = 0; i <= 5; i++) {
                if (GameState2.player.getItemCount((short) (201 + i)) != 0) {
                    needWeapon--;
                }
            }
            for (int i = 0; i <= 5; i++) {
                if (GameState2.player.getItemCount((short) (207 + i)) != 0) {
                    needArmor--;
                }
            }
            for (int i = 0; i <= 5; i++) {
                if (GameState2.player.getItemCount((short) (213 + i)) != 0) {
                    needRing--;
                }
            }
        } else if (type == 2) {
            for (int i = 0; i <= 20; i++) {
                if (GameState2.player.getItemCount((short) (507 + i)) != 0) {
                    filtered[count++] = new InventoryItem((short) (507 + i));
                }
            }
        }

        // Type 2 skips the bag entirely.
        for (int i = 0; i < capacity && type != 2; i++) {
            InventoryItem item = (InventoryItem) GameState2.player.bag.get(i);
            if (type == 0 && item.info.id == 200) {
                filtered[count++] = item;
            } else if (type == 1 && item.info.isEquippable()
                    && item.info.id != 200) {
                filtered[count++] = item;
            }
        }

        // pad each group with placeholder items
        if (type == 1) {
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

        if (count == 0) {
            return null;
        }
        InventoryItem[] result = new InventoryItem[count];
        System.arraycopy(filtered, 0, result, 0, count);
        int n = result.length;
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                // Ascending sort by sortOrder; an entry with sortOrder 10 is never moved forward
                // from the slot it holds while it is the left element.
                if (result[i].info.sortOrder > result[j].info.sortOrder
                        && result[i].info.sortOrder != 10) {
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
            if (GameState2.player.canEquip(current.info, current.slot)) {
                int insertAt = 0;
                for (int j = i; j > 0; j--) {
                    if (GameState2.player.canEquip(sorted[j - 1].info,
                            sorted[j - 1].slot)) {
                        insertAt = j;
                        break;
                    }
                    sorted[j] = sorted[j - 1];
                }
                sorted[insertAt] = current;
            }
        }
        return result;
    }

    private void loadSlots(int tab) {
        gridItems = collectItemsByType(tab);
    }

    private void applyRecipeSelection() {
        // locked decides the direction: when set, the held item is the source and the slot item is
        // the destination, and the reverse otherwise.
        InventoryItem srcItem = locked ? selectedItem : items[selectedIndex];
        InventoryItem dstItem = !locked ? selectedItem : items[selectedIndex];
        // Slot indices are 1-based, hence the - 1.
        InventoryItem equippedBackup = GameState2.player.equipSlots[srcItem
                .getSlotIndex() - 1];
        // An equipped source is taken out of its slot before replaceWith and put back after it, so
        // equipment stats are rebuilt from the new state.
        if (srcItem == equippedBackup) {
            srcItem.unequip();
            GameState2.player.equipSlots[srcItem.getSlotIndex() - 1] = null;
        }
        if (srcItem.isEquipped()) {
            srcItem.detach();
        }
        dstItem.replaceWith(srcItem);
        if (srcItem == equippedBackup) {
            srcItem.equip();
            GameState2.player.equipSlots[srcItem
                    .getSlotIndex() - 1] = srcItem;
            GameState2.player.refreshEquipment();
        }
        GameState2.player.refreshItem(dstItem.getId());
        activeTab = locked ? 0 : 1;
        loadSlots(activeTab);
        // If srcItem is no longer listed, itemIndex keeps its old value and is clamped to the last
        // entry below.
        for (int i = 0; i < gridItems.length; i++) {
            if (gridItems[i] == srcItem) {
                itemIndex = i;
            }
        }
        if (itemIndex >= gridItems.length) {
            itemIndex = gridItems.length - 1;
        }
        selectedItem = gridItems[itemIndex];
        infoPanel.refresh();
        // Rows beyond the first 40 items are paged 5 at a time. For example, itemIndex 47 gives
        // page (47 - 40) / 5 + 1 = 2.
        if (itemIndex >= 40) {
            page = (itemIndex - 40) / 5 + 1;
        }
        // When a dialog started the action, it is closed with result 200 and state is left
        // unchanged. Otherwise the screen returns to state 1.
        if (GameState2.gameState.activeDialog != null) {
            GameState2.gameState.dialogOpen = false;
            GameState2.gameState.activeDialog.handleResult(200, 0, null);
            GameState2.gameState.activeDialog = null;
            messageBox.showText(srcItem.info.name + "淬炼成功");
            selectedIndex = 0;
            bagScroll = 0;
            return;
        }
        state = 1;
        messageBox.showText(srcItem.info.name + "淬炼成功");
        selectedIndex = 0;
        bagScroll = 0;
    }

    /**
     * Resets the cursors and data of the sub-screen chosen by state. It must run after state
     * changes.
     */
    public final void enterState() {
        switch (state) {
            case 0:
                showStatusLine();
                return;
            case 1:
                inBag = true;
                selectedItem = null;
                cachedTextA = null;
                cachedTextB = null;
                activeTab = 0;
                infoPanel.refresh();
                loadSlots(0);
                return;
            case 2:
                columnIndex = 0;
                bookType = 0;
                craftDone = false;
                loadSkillInfo(bookType);
                return;
            case 3:
                browsing = true;
                categoryId = 0;
                selectItemType(0);
                break;
            case 4: {
                frame = 0;
                infoPanel.refresh();
                equipItems = AchievementTracker.getInstance().getEquipEntries();
                selectedIndex2 = 0;
                firstVisible = 0;
                // The top of the list starts at the first equipped entry.
                int il = equipItems.length;
                for (int i = 0; i < il; i++) {
                    if (equipItems[i].equipped) {
                        firstVisible = i;
                        selectedIndex2 = i;
                        break;
                    }
                }
                // Keeps a window of 4 rows filled. For example, with 10 entries and the equipped
                // one at 8, firstVisible becomes 6.
                if (firstVisible >= equipItems.length - 4 + 1) {
                    firstVisible = equipItems.length - 4;
                }
                bagItems = AchievementTracker.getInstance().getBagEntries();
                bottomScroll = 0;
                bottomCursor = 0;
                confirmPending = false;
                active = false;
                return;
            }
            case 5:
                input.pendingKey = 0;
                equippedIndex = AchievementTracker.getInstance()
                        .getEquippedIndex();
                return;
            case 6:
                cursorPos = 0;
                menuCursor = 0;
                return;
            case 7:
                craftId = 0;
                recipeCounts = Achievements.getInstance()
                        .getSortedIds(craftId);
                return;
            default:
                break;
        }
    }

    /**
     * Puts the current region's node 120 px right of and 160 px below the view's top-left corner.
     * The edges are clamped only at 0. With no matching node the view stays where it was.
     */
    public final void updateCursor() {
        int i = GameState2.current.id;
        int count = mapNodeIds.length;
        for (int j = 0; j < count; j++) {
            if (mapNodeIds[j] == i) {
                mapCursorEndX = mapNodeX[j] - 120;
                if (mapCursorEndX < 0) {
                    mapCursorEndX = 0;
                }
                mapCursorEndY = mapNodeY[j] - 160;
                if (mapCursorEndY < 0) {
                    mapCursorEndY = 0;
                }
                return;
            }
        }
    }

}
