/*
 * Runs a screen with several pages, chosen by state, whose main job is refining items. resetState
 * prepares the page for the current state; page 1 loads the tab-0 item list into bagItems.
 * refineItem uses selectedItem and items[currentIndex], one as target and one as material
 * depending on selectedIsTarget. It then reloads the list and restores the cursor, page and
 * message. buildList assembles per-tab item arrays, sorted by category with usable items moved
 * forward, and centerOnItem scrolls the view to the city entry matching the current map.
 */
package com.fs.arpg;
import javax.microedition.lcdui.Image;

final public class AlchemyScreen {

    /**
     * Parallel arrays: entry i of cityIds, cityX and cityY describe one city, and centerOnItem
     * reads them together by index.
     */
    short[] cityIds;
    short[] cityX;
    short[] cityY;

    private int menuCursor = 0;

    // 当前页面状态
    int state = 1;

    private int cursorIndex;

    private int scrollX;
    private int scrollY;

    private int mainListScroll;

    private int mainListCursor;

    private KeyState keyState;

    Image iconImage;

    private Button[] sideQuests;
    private Button[] mainQuests;

    TextRenderer textRenderer;

    private boolean confirmOpen;

    private int bookIndex;

    private String[] bookNames = {"\u5929\u4e66", "\u9752\u5143", "\u7384\u5929"};

    /**
     * Runs during construction while bookIndex still holds its default 0, so it fetches the skills
     * for index 0; state 7 in resetState fetches them again.
     */
    private int[] bookList = BookRegistry.getInstance().getSkills(bookIndex);

    boolean active = false;
    private boolean sideListFocused;

    private boolean cursorVisible = true;

    private int subTab = 0;

    private int currentIndex = 0;

    private int subIndex = 0;

    private int markedCity;

    private int sideListCursor;

    private int sideListScroll;

    int detailIndex;

    char[] descChars;

    char[] titleText;

    char[] buttonText;

    char[] extraText;

    private boolean loaded;

    private int bookTypeIndex;

    private int cellIndex;

    private int detailCursor;

    MessageBox messageBox;

    private ItemTemplate host;

    private int listSelection;

    private boolean selectingCell;

    private boolean showingItemTip;

    private int page;

    public String[] itemNames;

    private byte[] refinePlayerLevels = {1, 1, 1, 1, 1, 40, 40, 50, 50};

    private char[] hintBuffer;

    private char[] itemDesc;

    private ItemSlot[] items = null;

    /**
     * Index into bagItems; refineItem moves it onto the refined target and uses it to derive page.
     */
    private int cursorSlot;

    private ItemSlot selectedItem;

    private ItemSlot[] bagItems;
    /**
     * Tab whose list is held in bagItems; refineItem sets it to 0 when the selected item was the
     * target, otherwise to 1.
     */
    private int activeTab;
    // 为 true 时左侧选中的物品是被淬炼的目标，右侧物品为材料
    private boolean selectedIsTarget = false;

    private void loadLeftItems(int tabIndex) {
        bagItems = listItemsByType(tabIndex);
    }

    // 列出指定页签的物品；页签1会为空缺位置补上占位物品，满足条件的物品排在前面
    private ItemSlot[] buildList(int tabIndex) {
        // Each group starts with six open places, and every owned fixed item or owned id in the
        // group's range takes one. Whatever remains becomes placeholder entries; a count below
        // zero adds none.
        int empty0 = 6;
        int empty1 = 6;
        int empty2 = 6;
        int total = Game.player.itemCount();
        // Room for the bag plus the fixed entries: tab 1 adds at most 18 (fixed items and
        // placeholders, six per group), tab 2 at most 21 (ids 507 to 527).
        ItemSlot[] result = new ItemSlot[total + 21];
        int count = 0;
        int m;
        if (tabIndex == 1) {
            for (m = 0; m < 3; ++m) {
                if (Game.player.countOf((short)(500 + m)) != 0) {
                    result[count++] = new ItemSlot((short)(500 + m));
                    --empty0;
                }
            }
            for (m = 0; m < 3; ++m) {
                if (Game.player.countOf((short)(503 + m)) != 0) {
                    result[count++] = new ItemSlot((short)(503 + m));
                    --empty1;
                }
            }
            // The third fixed group has only id 506.
            for (m = 0; m <= 0; ++m) {
                if (Game.player.countOf((short)(506 + m)) != 0) {
                    result[count++] = new ItemSlot((short)(506 + m));
                    --empty2;
                }
            }
            for (m = 0; m < 6; ++m) {
                if (Game.player.countOf((short)(201 + m)) != 0) --empty0;
            }
            for (m = 0; m < 6; ++m) {
                if (Game.player.countOf((short)(207 + m)) != 0) --empty1;
            }
            for (m = 0; m < 6; ++m) {
                if (Game.player.countOf((short)(213 + m)) != 0) --empty2;
            }
        } else if (tabIndex == 2) {
            for (m = 0; m < 21; ++m) {
                if (Game.player.countOf((short)(507 + m)) != 0) {
                    result[count++] = new ItemSlot((short)(507 + m));
                }
            }
        }

        ItemSlot owned;
        // Tab 2 never scans the bag. Tab 0 takes bag items of kind 200, and tab 1 takes other
        // equipment.
        for (m = 0; m < total && tabIndex != 2; ++m) {
            owned = (ItemSlot)Game.player.inventory.get(m);
            if (tabIndex == 0 && owned.template.kind == 200) {
                result[count++] = owned;
            } else if (tabIndex == 1 && owned.template.isEquipment() && owned.template.kind != 200) {
                result[count++] = owned;
            }
        }

        // One placeholder id per group. For example, owning 500, 201 and 202 leaves empty0 at 3,
        // which adds three 528 entries.
        if (tabIndex == 1) {
            for (m = 0; m < empty0; ++m) {
                result[count++] = new ItemSlot((short)528);
            }
            for (m = 0; m < empty1; ++m) {
                result[count++] = new ItemSlot((short)529);
            }
            for (m = 0; m < empty2; ++m) {
                result[count++] = new ItemSlot((short)530);
            }
        }

        // An empty list is reported as null, not as a zero-length array.
        if (count == 0) {
            return null;
        } else {
            ItemSlot[] sorted = new ItemSlot[count];
            System.arraycopy(result, 0, sorted, 0, count);
            int length = sorted.length;

            // Exchange sort, ascending by category. A slot holding category 10 never swaps
            // anything out, so such an item stays wherever it lands.
            for (int i = 0; i < length; ++i) {
                for (int j = i + 1; j < length; ++j) {
                    if (sorted[i].template.category > sorted[j].template.category && sorted[i].template.category != 10) {
                        ItemSlot item = sorted[i];
                        sorted[i] = sorted[j];
                        sorted[j] = item;
                    }
                }
            }

            // 满足条件的物品依次移到前面，保持相对顺序
            ItemSlot[] ordered = sorted;
            m = ordered.length;

            // Each usable item shifts the unusable items before it back one place, stopping at the
            // nearest usable one, then takes the freed place. For example, [A-, B+, C-, D+]
            // becomes [B, A, C, D], then [B, D, A, C].
            for (int idx = 0; idx < m; ++idx) {
                ItemSlot current = ordered[idx];
                if (Game.player.isUsable(current.template, current.level)) {
                    int pos = 0;

                    for (int i = idx; i > 0; --i) {
                        if (Game.player.isUsable(ordered[i - 1].template, ordered[i - 1].level)) {
                            pos = i;
                            break;
                        } else {
                            ordered[i] = ordered[i - 1];
                        }
                    }

                    ordered[pos] = current;
                }
            }

            // ordered and sorted are the same array, so this returns the reordered list.
            return sorted;
        }
    }

    private void refineItem() {
        // When selectedIsTarget is true, selectedItem is refined and items[currentIndex] is
        // consumed; when it is false the roles swap.
        ItemSlot target = this.selectedIsTarget ? this.selectedItem : this.items[this.currentIndex];
        ItemSlot material = !this.selectedIsTarget ? this.selectedItem : this.items[this.currentIndex];
        // equipped is indexed by getSlot() minus one.
        ItemSlot equippedItem = Game.player.equipped[target.getSlot() - 1];

        // 已装备的物品先卸下，淬炼后再重新装备
        if (target == equippedItem) {
            target.unequip();
            Game.player.equipped[target.getSlot() - 1] = null;
        }

        // Any earlier refinement is cleared, so a new material replaces it instead of stacking.
        if (target.isRefined()) {
            target.clearRefine();
        }

        material.applyTo(target);
        if (target == equippedItem) {
            target.equip();
            Game.player.equipped[target.getSlot() - 1] = target;
            Game.player.refreshStats();
        }

        Game.player.removeItem(material.getId());
        this.activeTab = this.selectedIsTarget ? 0 : 1;
        this.loadLeftItems(this.activeTab);

        // The target is found by reference in the reloaded list. If it is absent, cursorSlot keeps
        // its old value and is clamped below.
        for (int i = 0; i < this.bagItems.length; ++i) {
            if (this.bagItems[i] == target) {
                this.cursorSlot = i;
            }
        }

        if (this.cursorSlot >= this.bagItems.length) {
            this.cursorSlot = this.bagItems.length - 1;
        }

        this.selectedItem = this.bagItems[this.cursorSlot];
        this.textRenderer.reset();
        this.detailCursor = 0;
        // The first 30 slots are page 0, then six slots per page: slot 30 gives page 1, slot 36
        // gives 2 and slot 41 gives 2.
        if (this.cursorSlot >= 30) {
            this.page = (this.cursorSlot - 30) / 6 + 1;
        }

        // With a pending event, the event is fired with 200 and then cleared, and the state is
        // left unchanged. Without one, the screen returns to state 1. Both paths show the target's
        // name followed by a fixed suffix.
        if (Game.scene.pendingEvent != null) {
            Game.scene.waiting = false;
            Game.scene.pendingEvent.trigger(200, 0, null);
            Game.scene.pendingEvent = null;
            StringBuffer sb = new StringBuffer();
            sb.append(target.template.name).append("\u6dec\u70bc\u6210\u529f");
            this.messageBox.show(sb.toString());
            this.currentIndex = 0;
            this.subIndex = 0;
        } else {
            this.state = 1;
            StringBuffer sb = new StringBuffer();
            sb.append(target.template.name).append("\u6dec\u70bc\u6210\u529f");
            this.messageBox.show(sb.toString());
            this.currentIndex = 0;
            this.subIndex = 0;
        }
    }

    /**
     * 按当前状态重置并初始化对应页面的数据。
     */
    public final void resetState() {
        // Every state resets only its own page's fields; states outside 0 to 7 change nothing.
        switch (this.state) {
            case 0:
                this.buildStatusText();
                break;
            case 1:
                this.loaded = true;
                this.selectedItem = null;
                this.hintBuffer = null;
                this.itemDesc = null;
                this.activeTab = 0;
                this.textRenderer.reset();
                this.detailCursor = 0;
                this.loadLeftItems(0);
                break;
            case 2:
                this.bookTypeIndex = 0;
                this.cellIndex = 0;
                this.selectingCell = false;
                this.loadSkillInfo(this.cellIndex);
                break;
            case 3:
                this.cursorVisible = true;
                this.subTab = 0;
                this.openList(0);
                break;
            case 4:
                this.listSelection = 0;
                this.textRenderer.reset();
                AlchemyScreen screen = this;
                screen.mainQuests = EventManager.getInstance().getFirstItems();
                screen.mainListCursor = 0;
                screen.mainListScroll = 0;

                // Starts the main list at the first entry marked selected, or at 0 if none is.
                for (int i = 0; i < screen.mainQuests.length; ++i) {
                    if (screen.mainQuests[i].selected) {
                        screen.mainListScroll = i;
                        screen.mainListCursor = i;
                        break;
                    }
                }

                // Keeps three rows visible at the end of the list. With 10 entries and entry 9
                // selected, 9 >= 8, so the scroll becomes 7 and rows 7 to 9 are shown.
                if (screen.mainListScroll >= screen.mainQuests.length - 3 + 1) {
                    screen.mainListScroll = screen.mainQuests.length - 3;
                }

                screen.sideQuests = EventManager.getInstance().getSecondItems();
                screen.sideListScroll = 0;
                screen.sideListCursor = 0;
                screen.confirmOpen = false;
                screen.showingItemTip = false;
                break;
            case 5:
                this.keyState.index = 0;
                // markedCity takes the manager's current count.
                this.markedCity = EventManager.getInstance().getCount();
                break;
            case 6:
                this.detailIndex = 0;
                this.menuCursor = 0;
                break;
            case 7:
                this.bookIndex = 0;
                this.bookList = BookRegistry.getInstance().getSkills(this.bookIndex);
        }
    }

    public final void centerOnItem() {
        int mapId = Game.map.id;

        // Uses the first city whose id matches the current map id; with no match, the scroll
        // values stay as they were.
        for (int i = 0; i < this.cityIds.length; ++i) {
            if (this.cityIds[i] == mapId) {
                // Scroll puts the city 160 to the right of and 120 below the view's origin, never
                // going below 0. cityX 200 gives scrollX 40, while cityX 100 gives 0.
                int offset = this.cityX[i] - 160;
                this.scrollX = offset > 0 ? offset : 0;
                offset = this.cityY[i] - 120;
                this.scrollY = offset > 0 ? offset : 0;
                break;
            }
        }
    }
}
