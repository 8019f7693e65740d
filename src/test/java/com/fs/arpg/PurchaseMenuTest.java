package com.fs.arpg;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import cost.Cost;

/**
 * The purchase menu (Menu, Game.actionMenu) in play: page 0 from the right soft key, the offers that
 * lead to a purchase page (shop gold, immortal tea, revive) and the gates that keep them off, and
 * what the billing SDK's answer grants. Without /sms.fs (hidden, not shipped) Menu has no product
 * table, so no purchase page opens and nothing ever reaches cost.Cost: the tests check that such a
 * purchase grants nothing and leaves the game usable, and give the SDK's answers themselves.
 * The tests share one game and run in name order (t7 leaves the hero dead).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseMenuTest {
	/** Menu.paint: the highlight of the selected row and the panel fill. */
	private static final int HIGHLIGHT = 0xFF261F31, PANEL = 0xFF4A7E34;

	private static void enterPlay() {
		if (Game.navigator == null)
			PlayTest.newGameFromTheMainMenu();
		// the opening line and the tutorial hint
		PlayTest.freePlay();
	}

	/** The screen pixel at the left end of menu row `row` (rows 21 px apart from y 88). */
	private static int rowPixel(int row) {
		return Phone.screen()[(88 + 21 * row + 7) * 240 + 40];
	}

	/** Waits for row `row` to show `color`: MicroEmulator paints on its own thread, a frame or more behind. */
	private static void assertRow(int row, int color) {
		Phone.waitFor("menu row " + row + " in " + Integer.toHexString(color), () -> rowPixel(row) == color, 2000);
	}

	private static String tooltipText() {
		try {
			java.lang.reflect.Field f = MessageBox.class.getDeclaredField("text");
			f.setAccessible(true);
			char[] text = (char[]) f.get(Game.navigator.tooltip);
			return text == null ? "" : new String(text);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static int teaCount() {
		InventoryItem tea = Game.player.getItem((short) 8);
		return tea == null ? 0 : tea.count;
	}

	@Test
	public void t1PageZeroOpensDrawsNavigatesAndCloses() {
		enterPlay();
		Menu menu = Game.actionMenu;
		Phone.press(Phone.SOFT2);
		assertTrue(menu.menuOpen);
		assertEquals(0, menu.menuIndex);
		assertRow(0, HIGHLIGHT);
		assertRow(6, PANEL);
		Phone.press(Phone.UP); // wraps to the last of the 7 rows
		assertEquals(6, menu.menuIndex);
		assertRow(0, PANEL);
		assertRow(6, HIGHLIGHT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(1, menu.menuIndex);
		assertRow(1, HIGHLIGHT);
		Phone.press(Phone.SOFT2);
		assertFalse(menu.isUiOpen());
		Phone.waitFor("the menu gone from the screen", () -> rowPixel(0) != HIGHLIGHT && rowPixel(0) != PANEL, 2000);
	}

	@Test
	public void t1bRowZeroOpensTheItemShop() {
		enterPlay();
		Phone.press(Phone.SOFT2);
		assertEquals(0, Game.actionMenu.menuIndex);
		Phone.press(Phone.FIRE);
		assertFalse(Game.actionMenu.menuOpen);
		assertTrue(Game.navigator.sceneManager.overlayOpen);
		Phone.press(Phone.SOFT2);
		Phone.frames(3);
		assertFalse(Game.navigator.sceneManager.overlayOpen);
	}

	@Test
	public void t2BoughtOrLockedRowsRefuseBeforeAnyPurchase() {
		enterPlay();
		Menu menu = Game.actionMenu;
		Menu.expBoostBought = true;
		try {
			menu.menuMode = 99;
			Phone.press(Phone.SOFT2);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE); // row 2: triple experience, bought once only
			assertEquals("\u5df2\u7ecf\u8d2d\u4e70\u4e86", tooltipText());
			Phone.frames(6);
			Phone.press(Phone.FIRE);
			for (int i = 0; i < 4; i++)
				Phone.press(Phone.DOWN);
			Phone.press(Phone.FIRE); // row 6: immortal tea, needs the super skill
			assertEquals("\u8fd8\u672a\u5f00\u542f", tooltipText());
			assertEquals(99, menu.menuMode);
			Phone.frames(6);
			Phone.press(Phone.FIRE);
			Phone.press(Phone.SOFT2);
			assertFalse(menu.isUiOpen());
		} finally {
			Menu.expBoostBought = false;
		}
	}

	@Test
	public void t3PurchaseThatCannotStartGrantsNothingAndTheMenuStaysUsable() {
		enterPlay();
		Menu menu = Game.actionMenu;
		int money = Game.player.getMoney();
		Phone.press(Phone.SOFT2);
		for (int i = 0; i < 5; i++)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE); // row 5: 30000 gold
		assertEquals(1, menu.menuMode);
		assertEquals(money, Game.player.getMoney());
		Phone.press(Phone.DOWN);
		assertEquals(6, menu.menuIndex);
		Phone.press(Phone.SOFT2);
		assertFalse(menu.isUiOpen());
	}

	@Test
	public void t4ShopOffersGoldOnlyWhilePurchasesAreOn() {
		enterPlay();
		Navigator nav = Game.navigator;
		Phone.hold(Phone.LEFT, 4);
		Phone.press(53); // talk to the shop keeper
		Phone.press(Phone.FIRE);
		Phone.frames(3);
		assertTrue(nav.sceneManager.overlayOpen);
		assertEquals(0, Game.player.getMoney());
		Phone.press(Phone.FIRE); // into the list
		Phone.press(Phone.FIRE); // the first item, quantity 1
		Phone.press(Phone.FIRE); // buy: not enough gold
		assertEquals(8, nav.tooltip.mode);
		assertEquals("\u91d1\u94b1\u4e0d\u8db3\uff0c\u662f\u5426\u8d2d\u4e70\u91d1\u5e01\uff1f", tooltipText());
		Game.actionMenu.menuMode = 99;
		Phone.frames(5);
		Phone.press(Phone.FIRE); // yes: the gold page
		assertEquals(1, Game.actionMenu.menuMode);
		assertEquals(0, Game.player.getMoney());
		Game.gameMode = 2;
		try {
			Phone.press(Phone.FIRE);
			Phone.press(Phone.FIRE);
			assertEquals("\u91d1\u94b1\u4e0d\u8db3", tooltipText());
			Phone.frames(6);
			Phone.press(Phone.FIRE);
			assertFalse(nav.tooltip.isActive());
		} finally {
			Game.gameMode = 0;
		}
		Phone.press(Phone.SOFT2);
		Phone.press(Phone.SOFT2);
		assertFalse(nav.sceneManager.overlayOpen);
	}

	@Test
	public void t5TeaIsOfferedOnlyWhilePurchasesAreOn() {
		enterPlay();
		Player player = Game.player;
		player.superSkillUnlocked = true;
		player.qi = 0;
		try {
			Phone.press(57); // the super skill, short of qi
			Phone.frames(5);
			assertEquals(116, Game.navigator.tooltip.mode);
			Game.actionMenu.menuMode = 99;
			Phone.press(Phone.FIRE); // yes: the tea page
			assertEquals(4, Game.actionMenu.menuMode);
			assertEquals(0, teaCount());
			Phone.frames(3);
			Game.gameMode = 2;
			Phone.press(57);
			Phone.frames(2);
			assertEquals("\u7075\u6c14\u4e0d\u8db3\u65e0\u6cd5\u53d1\u52a8\u5fc5\u6740\u6280\u3002", tooltipText());
			Phone.frames(6);
			Phone.press(Phone.FIRE);
		} finally {
			Game.gameMode = 0;
			player.superSkillUnlocked = false;
		}
	}

	/**
	 * No page reaches cost.cost without /sms.fs, so this gives Menu the SDK's answers itself: the
	 * stand-in's "not paid" grants nothing, "paid" (0) grants the reward of the page, and the bought
	 * flags come back from the record store on the next start.
	 */
	@Test
	public void t6OnlyAPaidAnswerGrantsThePagesReward() {
		enterPlay();
		Menu menu = Game.actionMenu;
		Player player = Game.player;
		// mode, gold, true essence, tea, levels it grants (2 is the revive)
		int[][] rewards = { { 1, 30000, 0, 0, 0 }, { 3, 0, 15, 0, 0 }, { 4, 0, 0, 15, 0 }, { 5, 10000, 0, 0, 0 },
				{ 6, 0, 0, 0, 0 }, { 7, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0 }, { 2, 5000, 3, 0, 3 } };
		try {
			for (int i = 0; i < rewards.length; i++) {
				int[] r = rewards[i];
				menu.menuMode = r[0];
				int money = player.getMoney(), essence = player.skillPoints, tea = teaCount(), level = player.getRealm();
				menu.remindResult(Cost.FAILED, Cost.FAILED_TEXT);
				assertEquals(money, player.getMoney());
				assertEquals(essence, player.skillPoints);
				assertEquals(tea, teaCount());
				assertEquals(level, player.getRealm());
				menu.remindResult(0, "");
				assertEquals("mode " + r[0], money + r[1], player.getMoney());
				assertEquals("mode " + r[0], essence + r[2], player.skillPoints);
				assertEquals("mode " + r[0], tea + r[3], teaCount());
				assertEquals("mode " + r[0], level + r[4], player.getRealm());
			}
			assertEquals(player.maxHp, player.hp);
			assertEquals(1, Game.getVar("\u590d\u6d3b\u4e00\u6b21"));
			assertEquals(1, Game.getVar("\u5168\u90e8\u5267\u60c5"));
			Menu.storyUnlocked = Menu.fairyLockBought = Menu.expBoostBought = Menu.moneyBoostBought = false;
			new Menu().loadResources(); // as at the next start
			assertTrue(Menu.storyUnlocked && Menu.fairyLockBought && Menu.expBoostBought && Menu.moneyBoostBought);
		} finally {
			Menu.storyUnlocked = Menu.fairyLockBought = Menu.expBoostBought = Menu.moneyBoostBought = false;
			menu.reset();
			for (int i = 0; i < 3 && Game.navigator.tooltip.isActive(); i++) {
				Phone.frames(6);
				Phone.press(Phone.FIRE);
			}
		}
	}

	@Test
	public void t7DeathRevivesFreeOnlyWhilePurchasesAreOff() {
		enterPlay();
		final Player player = Game.player;
		Phone.Condition prompt = new Phone.Condition() {
			public boolean holds() {
				return Game.navigator.tooltip.isActive() && Game.navigator.tooltip.mode == 109;
			}
		};
		Game.gameMode = 2;
		try {
			Game.actionMenu.menuMode = 99;
			player.hp = 0;
			Phone.waitFor("the free revive prompt", prompt, 3000);
			assertEquals("\u60a8\u8fd8\u672a\u5f00\u542f\u5173\u5361\uff0c\u662f\u5426\u514d\u8d39\u539f\u5730\u590d\u6d3b\uff1f",
					tooltipText());
			Phone.frames(5);
			Phone.press(Phone.FIRE);
			assertEquals(player.maxHp, player.hp);
			assertEquals(99, Game.actionMenu.menuMode);
		} finally {
			Game.gameMode = 0;
		}
		Phone.frames(3);
		int level = player.getRealm(), money = player.getMoney();
		player.hp = 0;
		Phone.waitFor("the revive offer", prompt, 3000);
		assertEquals(new String(TextTable.getInstance().get((short) 132)), tooltipText());
		Phone.frames(5);
		Phone.press(Phone.FIRE); // yes: the revive page
		assertEquals(2, Game.actionMenu.menuMode);
		assertEquals(0, player.hp);
		assertEquals(level, player.getRealm());
		assertEquals(money, player.getMoney());
	}
}
