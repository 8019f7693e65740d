package com.fs.arpg;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (CharacterScreen, -6 in play) page by page, as a player reaches it: a new game
 * from the main menu, the treasure box on map 1 opened (it holds the starting kit: 布衣, 3 金创药,
 * 青元秘籍, 500 gold, 30 真元 and the side quest), then the menu keys. The shop is the one the
 * shop keeper 商人 opens (script op 50). Then the rules the pages rest on: refine costs by level,
 * the shop's gold arithmetic, equipping by slot and level.
 * <p>
 * The tests share one game (one JVM per class); each starts and ends in free play. The system
 * page test leaves for the main menu, so it runs last (names in ascending order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CharacterScreenTest {
	static final int SWORD = 200, WOOD_SWORD = 201, ARMOUR = 202, IRON_SWORD = 203, HP_POTION = 0,
			QI_POTION = 1, FANG = 300, RECIPE = 507, TALISMAN = 600;

	/** Each test starts in free play, even when the one before failed half way. */
	@Before
	public void inPlay() {
		for (int i = 0; i < 8 && (Game.navigator.cutsceneActive || screen().overlayOpen || boxState() != 0); i++) {
			Phone.frames(6);
			Phone.tap(boxState() == 0 ? Phone.SOFT2 : Phone.FIRE);
		}
	}

	@BeforeClass
	public static void newGameAndOpenTheBox() {
		Phone.start();
		// the main menu loads in steps; fire on 新游戏 once it takes keys
		for (int i = 0; i < 20 && Game.player == null; i++) {
			Phone.frames(3);
			Phone.press(Phone.FIRE);
		}
		Phone.waitFor("play", new Phone.Condition() {
			public boolean holds() {
				return Game.navigator != null && Game.navigator.gameState == 2 && Game.player != null
						&& Game.navigator.dialogOpen;
			}
		}, 20000);
		Phone.frames(4);
		Phone.press(Phone.FIRE); // the hero's first line
		ok(); // the key help
		// the box is two tiles down and two right of the start; open it from its left side
		walk(Phone.DOWN, 248);
		walk(Phone.RIGHT, 184);
		Phone.press(Phone.FIRE);
		ok(); // 布衣
		answer(true); // wear it now
		ok(); // 3 金创药
		ok(); // 500 gold
		ok(); // 30 真元
		ok(); // the side quest
		Phone.waitFor("the box script's end", new Phone.Condition() {
			public boolean holds() {
				return !Game.navigator.tooltip.isActive() && Game.activeListener == null;
			}
		}, 5000);
		assertEquals(500, Game.player.getMoney());
		assertEquals(30, Game.player.skillPoints);
	}

	// ------------------------------------------------------------------ the pages

	/** 角色: the page draws the worn pieces in their slots (weapon, armour, ornament). */
	@Test
	public void statusPageShowsTheWornPieces() {
		openPage(0);
		// the armour from the box is worn; nothing of the third slot's type exists in the game
		assertEquals(ARMOUR, Game.player.equippedItems[1].getId());
		assertNull(Game.player.equippedItems[2]);
		int[] empty = slotPixels(2);
		for (int slot = 0; slot < 2; slot++) {
			boolean worn = Game.player.equippedItems[slot] != null;
			assertEquals("slot " + slot + " shows what is worn", worn, !java.util.Arrays.equals(empty, slotPixels(slot)));
		}
		closeMenu();
	}

	/**
	 * 物品: the pieces by type (weapons before the armour), equip a weapon from the bag (stats
	 * follow), the level check message for one above the hero's level, use a potion, and 炼化 on a
	 * piece opens the refine page on it.
	 */
	@Test
	public void bagEquipsChecksTheLevelUsesAndRefines() {
		Game.player.addItem((short) WOOD_SWORD, true);
		Game.player.addItem((short) IRON_SWORD, true);
		int attack = Game.player.attack;
		openPage(1);
		InventoryItem[] cells = (InventoryItem[]) get(screen(), "gridCells");
		for (int i = 1; i < cells.length; i++) {
			assertTrue("by type at " + i, cells[i - 1].def.type <= cells[i].def.type);
		}
		pickCell(0, WOOD_SWORD);
		runAction(0); // 装备
		assertEquals(WOOD_SWORD, Game.player.equippedItems[0].getId());
		assertEquals(attack + 5, Game.player.attack);

		pickCell(0, IRON_SWORD);
		runAction(0);
		assertEquals("\u7384\u94c1\u5251\u9700\u8981\u7b49\u7ea75\u60a8\u5f53\u524d\u7b49\u7ea71\uff0c\u7b49\u7ea7\u4e0d\u591f\u65e0\u6cd5\u88c5\u5907\u3002",
				boxText());
		ok();
		assertEquals("the weapon worn stays", WOOD_SWORD, Game.player.equippedItems[0].getId());

		Game.player.hp = 10;
		int potions = Game.player.getItemAmount((short) HP_POTION);
		pickCell(1, HP_POTION);
		runAction(0); // 使用
		assertEquals(potions - 1, Game.player.getItemAmount((short) HP_POTION));
		assertEquals(110, Game.player.hp);

		pickCell(0, WOOD_SWORD);
		runAction(1); // 炼化
		assertEquals(3, screen().state);
		assertEquals(Boolean.FALSE, get(screen(), "browsing"));
		InventoryItem[] items = (InventoryItem[]) get(screen(), "items");
		assertEquals(WOOD_SWORD, items[((Integer) get(screen(), "selectedIndex")).intValue()].getId());
		closeMenu();
	}

	/**
	 * 法诀: a book's skill is learned for its 真元 cost (and only after the level before it);
	 * -6 wears the book browsed, which needs its manual.
	 */
	@Test
	public void skillPageLearnsForTheCostAndSwitchesBooks() {
		essenceAtLeast(2);
		int essence = Game.player.skillPoints;
		openPage(2);
		Phone.tap(Phone.DOWN); // 青元
		Phone.tap(Phone.SOFT1); // wear it: the manual came in the box
		assertEquals("\u6cd5\u8bc0\u66f4\u6362\u4e3a\u9752\u5143", boxText());
		ok();
		assertEquals(1, Game.player.bookIndex);
		Phone.tap(Phone.DOWN); // 玄天: no manual
		Phone.tap(Phone.SOFT1);
		assertEquals("\u8fd8\u672a\u5f97\u5230\u7384\u5929\u79d8\u7c4d\uff0c\u65e0\u6cd5\u88c5\u5907\u3002", boxText());
		ok();
		assertEquals(1, Game.player.bookIndex);
		Phone.tap(Phone.DOWN); // round to 天书
		Phone.tap(Phone.DOWN); // 青元
		Phone.tap(Phone.FIRE); // into its 3x3 grid, cell 0
		render();
		Phone.tap(Phone.RIGHT); // cell 1 (grade 2) before cell 0: refused
		Phone.tap(Phone.FIRE);
		assertTrue(boxText().startsWith("\u60a8\u672a\u5b66\u4e60\u6280\u80fd{\u9752\u5143\u5251\u6c14\u7b49\u7ea71}"));
		ok();
		Phone.tap(Phone.LEFT);
		Phone.tap(Phone.FIRE);
		answer(true); // 是否学习技能{青元剑气}？
		ok();
		assertTrue(Game.player.learnedSkills[9]);
		assertEquals(essence - Game.player.skillCosts[9], Game.player.skillPoints);
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.FIRE);
		answer(true);
		ok();
		assertTrue(Game.player.learnedSkills[10]);
		assertEquals(essence - Game.player.skillCosts[9] - 2, Game.player.skillPoints);
		closeMenu();
	}

	/** 炼化: pick a piece, confirm, the animation plays and the piece is one level up, paid in 真元. */
	@Test
	public void refinePageRefinesThePiecePicked() {
		InventoryItem armour = Game.player.getItem((short) ARMOUR);
		int level = armour.level;
		essenceAtLeast(5 * (level + 1));
		int essence = Game.player.skillPoints;
		openPage(3);
		Phone.tap(Phone.RIGHT); // 装备
		Phone.tap(Phone.FIRE);
		pickRefine(ARMOUR);
		render(); // the piece's detail lines
		assertEquals(5 * (level + 1), ((Integer) get(screen(), "qiCost")).intValue());
		Phone.tap(Phone.FIRE);
		assertEquals("\u786e\u8ba4\u662f\u5426\u7acb\u523b\u8fdb\u884c\u70bc\u5316", boxText());
		answer(true);
		assertTrue("the refine animation", screen().animating);
		assertEquals("\u70bc\u5316\u6210\u529f\uff0c{\u5e03\u8863}\u8fdb\u9636\u5230" + (level + 1) + "\u7ea7\u3002", resultText());
		ok();
		assertEquals(level + 1, armour.level);
		assertEquals(essence - 5 * (level + 1), Game.player.skillPoints);
		closeMenu();
	}

	/**
	 * 炼化, 符箓: a talisman recipe without its wolf fang offers the forced refine at double 真元;
	 * taking it makes the talisman and keeps the fangs the hero has (none).
	 */
	@Test
	public void refinePageOffersTheDoubleRefineWhenMaterialsLack() {
		essenceAtLeast(10);
		int essence = Game.player.skillPoints;
		int talismans = Game.player.getItemAmount((short) TALISMAN);
		assertEquals(0, Game.player.getItemAmount((short) FANG));
		openPage(3);
		Phone.tap(Phone.LEFT); // 符箓
		Phone.tap(Phone.FIRE);
		pickRefine(RECIPE);
		render();
		Phone.tap(Phone.FIRE);
		assertTrue(boxText().endsWith("\u9700\u8981\u6d88\u801710\u70b9}\u771f\u5143\u3002"));
		answer(true);
		assertEquals("\u70bc\u5316{\u70c8\u706b\u7b26\u4e00\u54c1}\u6210\u529f", resultText());
		ok();
		assertEquals(talismans + 1, Game.player.getItemAmount((short) TALISMAN));
		assertEquals(essence - 10, Game.player.skillPoints);
		assertEquals(0, Game.player.getItemAmount((short) FANG));
		assertNotNull("a talisman recipe is kept", Game.player.getItem((short) RECIPE));
		closeMenu();
	}

	/**
	 * 炼化, 装备 on a bag of a few things (no talisman recipes): the list still gets its
	 * placeholders; a blueprint made (青元图纸: 布衣, worn) selects its piece.
	 */
	@Test
	public void refinePageSelectsTheBlueprintsPieceOnceMade() {
		for (int id = RECIPE; id <= RECIPE + 20; id++) {
			Game.player.removeItem((short) id, 1);
		}
		try {
			Game.player.addItem((short) 505, 1, false);
			Game.player.addItem((short) FANG, 1, false);
			essenceAtLeast(5);
			openPage(3);
			Phone.tap(Phone.RIGHT); // 装备
			Phone.tap(Phone.FIRE);
			pickRefine(505);
			Phone.tap(Phone.FIRE);
			answer(true);
			assertEquals("\u70bc\u5316{\u5e03\u8863}\u6210\u529f", resultText());
			ok();
			InventoryItem[] items = (InventoryItem[]) get(screen(), "items");
			assertEquals(ARMOUR, items[intOf(screen(), "selectedIndex")].getId());
			closeMenu();
		} finally {
			for (int id = RECIPE; id <= RECIPE + 20; id++) {
				Game.player.addItem((short) id, 1, false);
			}
		}
	}

	/** 物品, 淬炼: a weapon takes a weapon talisman; its stats count while the weapon is worn. */
	@Test
	public void bagTempersAWeaponWithATalisman() {
		Game.player.addItem((short) WOOD_SWORD, true);
		Game.player.addItem((short) TALISMAN, 1, true);
		int talismans = Game.player.getItemAmount((short) TALISMAN);
		openPage(1);
		pickCell(0, WOOD_SWORD);
		if (Game.player.equippedItems[0] == null || Game.player.equippedItems[0].getId() != WOOD_SWORD) {
			runAction(0);
			pickCell(0, WOOD_SWORD);
		}
		int attack = Game.player.attack;
		runAction(2); // 淬炼: the talisman list
		assertEquals(8, screen().state);
		Phone.tap(Phone.FIRE);
		assertEquals("\u786e\u8ba4\u662f\u5426\u7acb\u523b\u8fdb\u884c\u6dec\u70bc", boxText());
		answer(true);
		assertEquals("\u6728\u5251\u6dec\u70bc\u6210\u529f", boxText());
		ok();
		assertEquals(1, screen().state);
		assertEquals(TALISMAN, Game.player.getItem((short) WOOD_SWORD).refineId);
		assertEquals(talismans - 1, Game.player.getItemAmount((short) TALISMAN));
		assertEquals(attack + 6, Game.player.attack);
		closeMenu();
	}

	/** 任务: the accepted main quest (from the village head) and side quest (from the box) open their details. */
	@Test
	public void questPageListsMainAndSideQuestsWithTheirDetails() {
		goTo(168, 200); // below the village head
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		talk(); // his request
		Phone.waitFor("the choices", new Phone.Condition() {
			public boolean holds() {
				return Game.navigator.choiceOpen;
			}
		}, 3000);
		Phone.frames(3);
		Phone.press('1'); // 愿意效劳
		talk(); // his thanks
		ok(); // 接受任务：狼患
		ok(); // the quest page tutorial's message
		Phone.waitFor("the tutorial's end", new Phone.Condition() {
			public boolean holds() {
				return !screen().tutorialActive && !Game.navigator.cutsceneActive;
			}
		}, 5000);
		openPage(4);
		Phone.tap(Phone.FIRE); // into the main list
		Phone.tap(Phone.FIRE); // the first main quest
		assertTrue("the main quest's detail", ((Boolean) get(screen(), "confirmPending")).booleanValue());
		render();
		BagEntry quest = (BagEntry) get(screen(), "chosenQuest");
		assertTrue(quest.isMain);
		assertEquals("\u72fc\u60a3", new String(quest.title));
		Phone.tap(Phone.SOFT2);
		Phone.tap(Phone.SOFT2); // out of the list
		Phone.tap(Phone.DOWN); // the side list
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.FIRE);
		quest = (BagEntry) get(screen(), "chosenQuest");
		assertFalse(quest.isMain);
		assertEquals("\u5907\u836f", new String(quest.title));
		assertTrue(((Boolean) get(screen(), "confirmPending")).booleanValue());
		closeMenu();
	}

	/** 地图: the minimap from /minimap, centred on the hero's map, scrolls with the keys within its bounds. */
	@Test
	public void mapPageScrollsTheMinimap() {
		openPage(5);
		char[][] names = (char[][]) get(screen(), "areaNames");
		assertEquals("\u9752\u4e91\u6751", new String(names[0]));
		assertEquals("\u540e\u5c71", new String(names[1]));
		assertEquals(0, intOf(screen(), "mapScrollX"));
		assertEquals(0, intOf(screen(), "mapScrollY"));
		Phone.hold(Phone.RIGHT, 18);
		Phone.hold(Phone.DOWN, 20);
		// the map is 380x420: right to 380 - 240 + 20, down to 420 - 320 + 80
		render();
		assertEquals(160, intOf(screen(), "mapScrollX"));
		assertEquals(180, intOf(screen(), "mapScrollY"));
		Phone.hold(Phone.LEFT, 3);
		int x = intOf(screen(), "mapScrollX");
		assertTrue("scrolled back left: " + x, x < 160 && x > 100);
		closeMenu();
	}

	/** 成就 (from the system page): the categories, the unlocked one first, and the points. */
	@Test
	public void achievementsPageShowsCategoriesAndPoints() {
		Achievements achievements = Achievements.getInstance();
		assertTrue("第一个支线 (the side quest from the box)", achievements.claimed[31]);
		assertEquals(1, Game.player.getRealm());
		assertTrue(Game.player.getMoney() >= 100);
		assertFalse("升级了！ (level 2) is locked at level 1, whatever the gold", achievements.claimed[0]);
		openPage(6);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.FIRE); // 成就
		assertEquals(7, screen().state);
		int points = 0;
		for (int i = 0; i < 64; i++) {
			if (achievements.claimed[i]) {
				points += achievements.pointValues[i];
			}
		}
		assertEquals(points, achievements.points);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN); // 任务
		int[] ids = (int[]) get(screen(), "achievementIds");
		assertEquals(31, ids[0]);
		Phone.tap(Phone.FIRE); // into the list
		render();
		assertEquals(Boolean.FALSE, get(screen(), "bookListActive"));
		Phone.tap(Phone.DOWN);
		assertEquals(1, intOf(screen(), "listIndex"));
		Phone.tap(Phone.SOFT2);
		Phone.tap(Phone.DOWN);
		Phone.tap(Phone.DOWN); // 记录: the records table
		assertNull(get(screen(), "achievementIds"));
		render();
		Phone.tap(Phone.SOFT2);
		assertEquals(6, screen().state);
		closeMenu();
	}

	/**
	 * The shop 商人 opens (script op 50): buy with a quantity, sell part of a stack, and "not
	 * enough gold" with its offer of the purchase menu's gold page (Menu.openMenu(1), step 12).
	 */
	@Test
	public void shopBuysSellsAndOffersGoldWhenShort() {
		openShop();
		set(Game.player, "money", 100); // what is left of the box's gold after other tests
		int money = 100;
		int potions = Game.player.getItemAmount((short) HP_POTION);
		Phone.tap(Phone.FIRE); // into the grid: 金创药
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.RIGHT); // quantity 2
		Phone.tap(Phone.FIRE);
		assertEquals("\u7269\u54c1\u8d2d\u4e70\u6210\u529f, \u5171\u82b1\u8d3940\u91d1", boxText());
		ok();
		assertEquals(money - 40, Game.player.getMoney());
		assertEquals(potions + 2, Game.player.getItemAmount((short) HP_POTION));

		Phone.tap(Phone.SOFT2); // the tabs
		Phone.tap(Phone.RIGHT); // 卖出
		assertEquals(10, screen().state);
		Phone.tap(Phone.FIRE);
		pickShopCell(HP_POTION);
		Phone.tap(Phone.FIRE); // the whole stack is offered
		render();
		assertEquals(potions + 2, intOf(screen(), "quantity"));
		for (int i = 0; i < potions + 1; i++) {
			Phone.tap(Phone.LEFT); // down to 1
		}
		Phone.tap(Phone.FIRE);
		answer(true); // 确认卖出吗?
		assertEquals("\u7269\u54c1\u5356\u51fa\u6210\u529f, \u83b7\u5f975\u91d1", boxText());
		ok();
		assertEquals(money - 40 + 5, Game.player.getMoney());
		assertEquals(potions + 1, Game.player.getItemAmount((short) HP_POTION));

		Phone.tap(Phone.SOFT2);
		Phone.tap(Phone.LEFT); // 买入
		Phone.tap(Phone.FIRE);
		int qi = Game.player.getItemAmount((short) QI_POTION);
		pickShopCell(QI_POTION); // 回气丹, 30
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.RIGHT); // 3 of them: 90, more than the 65 left
		Phone.tap(Phone.FIRE);
		assertEquals("\u91d1\u94b1\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u91d1\u5e01\uff1f", boxText());
		assertEquals(65, Game.player.getMoney());
		assertEquals(qi, Game.player.getItemAmount((short) QI_POTION));
		int mode = intOf(Game.actionMenu, "menuMode");
		answer(true);
		// without /sms.fs the purchase page itself fails (step 12); the shop hands over to it
		assertEquals("the purchase menu's gold page was asked for (was " + mode + ")", 1, intOf(Game.actionMenu, "menuMode"));
		closeShop();
	}

	/** The community page (state 11): the platform's message, and the left soft key's offer to enter the QQ community. */
	@Test
	public void communityPageShowsTheMessageAndOpensTheCommunity() {
		final int[] opened = new int[2];
		Platform platform = Game.platform;
		Game.platform = new Platform() {
			public void openCommunity(int type, int page) {
				opened[0] = type;
				opened[1] = page;
			}
		};
		try {
			Phone.tap(Phone.SOFT1);
			Game.navigator.showScreenMessage("\u793e\u533a\u6d88\u606f", 0); // what the platform SDK calls
			Phone.tap(Phone.FIRE);
			assertEquals(11, screen().state);
			assertTrue(screen().dirty);
			assertEquals("\u793e\u533a\u6d88\u606f", new String(screen().screenMessage));
			render();
			Phone.tap(Phone.SOFT1);
			assertEquals("\u662f\u5426\u8fdb\u5165qq\u793e\u533a\uff1f", boxText());
			answer(true);
			assertEquals(2, opened[0]);
			assertEquals(10, opened[1]);
			Phone.tap(Phone.SOFT2);
			assertEquals(0, screen().state);
			assertFalse(screen().dirty);
			closeMenu();
		} finally {
			Game.platform = platform;
		}
	}

	/** 系统: save opens the save prompt and saves; help shows the help text; 返回主菜单 asks and goes back. Runs last. */
	@Test
	public void systemPageSavesShowsHelpAndReturnsToTheMainMenu() {
		assertFalse(Game.hasSave());
		openPage(6);
		Phone.tap(Phone.FIRE); // 保存游戏
		assertEquals("\u662f\u5426\u4fdd\u5b58\u6e38\u620f\uff1f", boxText());
		answer(true);
		Phone.waitFor("the save", new Phone.Condition() {
			public boolean holds() {
				return Game.hasSave() && !screen().saving;
			}
		}, 5000);
		for (int i = 0; i < 4; i++) {
			Phone.tap(Phone.DOWN);
		}
		Phone.tap(Phone.FIRE); // 游戏帮助
		assertEquals(4, screen().cursorPos);
		assertSame(Game.helpText, screen().titleText);
		Phone.tap(Phone.SOFT2);
		Phone.tap(Phone.DOWN); // 返回主菜单
		Phone.tap(Phone.FIRE);
		assertEquals(new String(TextTable.getInstance().getText((short) 70)), boxText());
		answer(true);
		Phone.waitFor("the main menu", new Phone.Condition() {
			public boolean holds() {
				try {
					java.lang.reflect.Field f = FrameCounter.class.getDeclaredField("screens");
					f.setAccessible(true);
					return ((Object[]) f.get(null))[0] instanceof MainMenuScreen;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}, 5000);
	}

	// ------------------------------------------------------------------ the rules

	/**
	 * A piece in the bag's weapon slot is swapped out by the next weapon worn (its bonus goes,
	 * the armour slot stays); a piece needs the hero's level to reach its required level.
	 */
	@Test
	public void ruleEquippingSwapsThePieceOfItsSlotFromTheRequiredLevel() {
		Game.player.addItem((short) WOOD_SWORD, true);
		Game.player.addItem((short) SWORD, true);
		Game.player.addItem((short) IRON_SWORD, true);
		InventoryItem wood = Game.player.getItem((short) WOOD_SWORD);
		InventoryItem sword = Game.player.getItem((short) SWORD);
		InventoryItem armour = Game.player.equippedItems[1];
		openPage(1);
		pickCell(0, WOOD_SWORD);
		runAction(0);
		assertSame(wood, Game.player.equippedItems[0]);
		int attack = Game.player.attack;
		pickCell(0, SWORD);
		runAction(0);
		assertSame(sword, Game.player.equippedItems[0]);
		assertFalse(wood.equipped);
		assertSame("the armour slot keeps its piece", armour, Game.player.equippedItems[1]);
		int woodBonus = 5 + (wood.refineId == TALISMAN ? 6 : 0);
		int swordBonus = 15 + 15 * sword.level / 10;
		assertEquals(attack - woodBonus + swordBonus, Game.player.attack);

		set(Game.player, "level", 4);
		try {
			pickCell(0, IRON_SWORD);
			runAction(0);
			assertEquals("\u7384\u94c1\u5251\u9700\u8981\u7b49\u7ea75\u60a8\u5f53\u524d\u7b49\u7ea74\uff0c\u7b49\u7ea7\u4e0d\u591f\u65e0\u6cd5\u88c5\u5907\u3002",
					boxText());
			ok();
			assertSame(sword, Game.player.equippedItems[0]);
			set(Game.player, "level", 5);
			pickCell(0, IRON_SWORD);
			runAction(0);
			assertEquals(IRON_SWORD, Game.player.equippedItems[0].getId());
			assertFalse(sword.equipped);
		} finally {
			set(Game.player, "level", 1);
		}
		closeMenu();
	}

	/**
	 * Refining to level L costs 5 L 真元 (the table's cost times the level reached) and is refused
	 * below it; the sword 200 (离天) also needs the hero's level from refine level 6 on (40).
	 */
	@Test
	public void ruleRefineCostGrowsWithTheLevelAndTheSwordWaitsForTheHeroLevel() {
		Game.player.addItem((short) SWORD, true);
		InventoryItem sword = Game.player.getItem((short) SWORD);
		sword.level = 4;
		Game.player.skillPoints = 24;
		openPage(3); // 仙剑: the sword
		Phone.tap(Phone.FIRE);
		pickRefine(SWORD);
		assertEquals(25, intOf(screen(), "qiCost"));
		Phone.tap(Phone.FIRE);
		assertEquals("\u771f\u5143\u4e0d\u8db3\uff0c\u65e0\u6cd5\u70bc\u5316", boxText());
		ok();
		Game.player.skillPoints = 25;
		Phone.tap(Phone.FIRE);
		answer(true);
		assertEquals("\u70bc\u5316\u6210\u529f\uff0c{\u79bb\u5929}\u8fdb\u9636\u52305\u7ea7\u3002", resultText());
		assertEquals("the bag names it as the message does", "\u79bb\u5929", new String(sword.def.name));
		ok();
		assertEquals(5, sword.level);
		assertEquals(0, Game.player.skillPoints);
		assertEquals(30, intOf(screen(), "qiCost"));
		Game.player.skillPoints = 30;
		Phone.tap(Phone.FIRE);
		assertEquals("\u70bc\u53166\u7b49\u7ea7\u7684\u79bb\u5929\u4e3b\u89d2\u9700\u8981\u8fbe\u523040\u7ea7", boxText());
		ok();
		assertEquals(5, sword.level);
		assertEquals(30, Game.player.skillPoints);
		closeMenu();
	}

	/**
	 * The shop charges quantity times price, refused when that is more than the gold (one gold
	 * short) and allowed when it is all of it; it pays a quarter of the price per unit, rounded
	 * down per unit (回气丹, 30: 7 each).
	 */
	@Test
	public void ruleShopChargesQuantityTimesPriceAndPaysAQuarterPerUnit() {
		int held = Game.player.getItemAmount((short) QI_POTION);
		openShop();
		set(Game.player, "money", 59);
		Phone.tap(Phone.FIRE);
		pickShopCell(QI_POTION);
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.RIGHT); // 2 x 30
		Phone.tap(Phone.FIRE);
		assertEquals("\u91d1\u94b1\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u91d1\u5e01\uff1f", boxText());
		answer(false);
		assertEquals(59, Game.player.getMoney());
		set(Game.player, "money", 60);
		Phone.tap(Phone.FIRE);
		Phone.tap(Phone.RIGHT);
		Phone.tap(Phone.FIRE);
		ok();
		assertEquals(0, Game.player.getMoney());
		assertEquals(held + 2, Game.player.getItemAmount((short) QI_POTION));
		Phone.tap(Phone.SOFT2);
		Phone.tap(Phone.RIGHT); // 卖出
		Phone.tap(Phone.FIRE);
		pickShopCell(QI_POTION);
		Phone.tap(Phone.FIRE); // the whole stack
		for (int i = 0; i < held; i++) {
			Phone.tap(Phone.LEFT); // down to the 2 bought
		}
		assertEquals(2, intOf(screen(), "quantity"));
		Phone.tap(Phone.FIRE);
		answer(true);
		ok();
		assertEquals(14, Game.player.getMoney());
		assertEquals(held, Game.player.getItemAmount((short) QI_POTION));
		closeShop();
	}

	// ------------------------------------------------------------------ helpers

	static CharacterScreen screen() {
		return Game.navigator.sceneManager;
	}

	static Object get(Object o, String name) {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("no field " + name);
	}

	static int intOf(Object o, String name) {
		return ((Integer) get(o, name)).intValue();
	}

	static void set(Object o, String name, int value) {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				f.setInt(o, value);
				return;
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("no field " + name);
	}

	/** Walks to a row free of people and things (y 264), along it to x, then up or down to y. */
	static void goTo(int x, int y) {
		walk(Phone.DOWN, 264);
		walk(x < Game.player.x ? Phone.LEFT : Phone.RIGHT, x);
		walk(y < Game.player.y ? Phone.UP : Phone.DOWN, y);
	}

	/** Fire through the dialog lines shown. */
	static void talk() {
		Phone.waitFor("a dialog", new Phone.Condition() {
			public boolean holds() {
				return Game.navigator.dialogOpen;
			}
		}, 3000);
		for (int i = 0; i < 20 && Game.navigator.dialogOpen; i++) {
			Phone.frames(3);
			Phone.press(Phone.FIRE);
		}
		assertFalse(Game.navigator.dialogOpen);
	}

	/** Talks to the shop keeper (two tiles left of the start): his line, then his shop. */
	static void openShop() {
		goTo(152, 216);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.FIRE);
		talk();
		Phone.waitFor("the shop", new Phone.Condition() {
			public boolean holds() {
				return screen().overlayOpen;
			}
		}, 3000);
		assertEquals(9, screen().state);
	}

	static void closeShop() {
		for (int i = 0; i < 5 && screen().overlayOpen; i++) {
			Phone.tap(Phone.SOFT2);
		}
		assertFalse(screen().overlayOpen);
		Phone.waitFor("the shop script's end", new Phone.Condition() {
			public boolean holds() {
				return Game.activeListener == null || Game.activeListener.isFinished();
			}
		}, 3000);
	}

	static void pickShopCell(int itemId) {
		short[] shown = (short[]) get(screen(), "shownItems");
		int index = 0;
		while (index < shown.length && shown[index] != itemId) {
			index++;
		}
		while (intOf(screen(), "cursorIndex") < index) {
			Phone.tap(Phone.RIGHT);
		}
		while (intOf(screen(), "cursorIndex") > index) {
			Phone.tap(Phone.LEFT);
		}
		assertEquals(itemId, shown[intOf(screen(), "cursorIndex")]);
	}

	/** On the refine page, in a section's list: moves to the item. */
	static void pickRefine(int itemId) {
		assertEquals(Boolean.FALSE, get(screen(), "browsing"));
		InventoryItem[] items = (InventoryItem[]) get(screen(), "items");
		for (int i = 0; i < items.length && items[intOf(screen(), "selectedIndex")].getId() != itemId; i++) {
			Phone.tap(Phone.RIGHT);
		}
		assertEquals(itemId, items[intOf(screen(), "selectedIndex")].getId());
	}

	/** Waits for the refine animation's end and returns the result message. */
	static String resultText() {
		Phone.waitFor("the refine animation's end", new Phone.Condition() {
			public boolean holds() {
				return !screen().animating;
			}
		}, 10000);
		return boxText();
	}

	/** The box's 真元 is shared by the tests; one that needs more than is left gets it back. */
	static void essenceAtLeast(int amount) {
		if (Game.player.skillPoints < amount) {
			Game.player.skillPoints = 30;
		}
	}

	static int boxState() {
		return ((Integer) get(Game.navigator.tooltip, "state")).intValue();
	}

	static String boxText() {
		Phone.waitFor("a message", new Phone.Condition() {
			public boolean holds() {
				return boxState() != 0;
			}
		}, 3000);
		char[] text = (char[]) get(Game.navigator.tooltip, "text");
		return text == null ? null : new String(text);
	}

	/** Closes the message shown (fire, once the box takes keys). */
	static void ok() {
		Phone.waitFor("a message that takes keys", new Phone.Condition() {
			public boolean holds() {
				MessageBox box = Game.navigator.tooltip;
				return boxState() == 1 && !((Boolean) get(box, "opening")).booleanValue()
						&& ((Integer) get(box, "tick")).intValue() > 5;
			}
		}, 5000);
		Phone.press(Phone.FIRE);
	}

	/** Answers the yes/no choice shown. */
	static void answer(boolean yes) {
		Phone.waitFor("a choice that takes keys", new Phone.Condition() {
			public boolean holds() {
				return boxState() == 3 && !((Boolean) get(Game.navigator.tooltip, "opening")).booleanValue();
			}
		}, 5000);
		if (!yes) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
	}

	/** Holds a direction until the hero reaches the coordinate. */
	static void walk(final int key, final int target) {
		final boolean horizontal = key == Phone.LEFT || key == Phone.RIGHT;
		final boolean back = key == Phone.UP || key == Phone.LEFT;
		Game.canvas.keyPressed(key);
		Phone.waitFor("the hero at " + target, new Phone.Condition() {
			public boolean holds() {
				int v = horizontal ? Game.player.x : Game.player.y;
				return back ? v <= target : v >= target;
			}
		}, 5000);
		Game.canvas.keyReleased(key);
		Phone.frames(2);
	}

	/** -6 in play, then down to the page and into it. */
	static void openPage(int page) {
		assertFalse(Game.navigator.cutsceneActive);
		Phone.tap(Phone.SOFT1);
		assertTrue("the menu opens", Game.navigator.cutsceneActive);
		for (int i = 0; i < page; i++) {
			Phone.tap(Phone.DOWN);
		}
		Phone.tap(Phone.SOFT1);
		assertEquals(page, screen().state);
		assertTrue(screen().dirty);
	}

	static void closeMenu() {
		for (int i = 0; i < 6 && Game.navigator.cutsceneActive; i++) {
			Phone.tap(Phone.SOFT2);
		}
		assertFalse("back in play", Game.navigator.cutsceneActive);
	}

	/** In the bag: picks the tab and moves the grid cursor onto the item. */
	static void pickCell(int tab, int itemId) {
		if (!((Boolean) get(screen(), "inBag")).booleanValue()) {
			Phone.tap(Phone.SOFT2); // from the grid back to the tabs
		}
		while (((Integer) get(screen(), "activeTab")).intValue() < tab) {
			Phone.tap(Phone.RIGHT);
		}
		while (((Integer) get(screen(), "activeTab")).intValue() > tab) {
			Phone.tap(Phone.LEFT);
		}
		InventoryItem[] cells = (InventoryItem[]) get(screen(), "gridCells");
		int index = -1;
		for (int i = 0; i < cells.length; i++) {
			if (cells[i].getId() == itemId) {
				index = i;
			}
		}
		assertTrue("item " + itemId + " in tab " + tab, index >= 0);
		Phone.tap(Phone.FIRE); // into the grid, cell 0
		for (int i = 0; i < index; i++) {
			Phone.tap(Phone.RIGHT);
		}
		assertEquals(itemId, ((InventoryItem) get(screen(), "selectedItem")).getId());
	}

	/** Opens the item's action list and runs the line at that position. */
	static void runAction(int line) {
		Phone.tap(Phone.FIRE);
		assertTrue("the action list", screen().inSubMenu);
		for (int i = 0; i < line; i++) {
			Phone.tap(Phone.DOWN);
		}
		Phone.tap(Phone.FIRE);
	}

	/** Draws the page shown as Navigator draws it (a fault in it throws here, not in the emulator's paint). */
	static Image render() {
		Image image = Image.createImage(240, 320);
		Graphics g = image.getGraphics();
		if (screen().overlayOpen) {
			screen().paintOverlay(g);
		} else {
			screen().drawScreen(g);
		}
		return image;
	}

	/** The pixels of equipment slot i's icon box on the status page. */
	static int[] slotPixels(int slot) {
		Image image = render();
		int[] pixels = new int[16 * 16];
		image.getRGB(pixels, 0, 16, 18, 212 + slot * 24 + 2, 16, 16);
		return pixels;
	}
}
