package com.fs.arpg;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu's entries, each reached by keys from the start (one game per JVM, so the tests
 * run in name order and each starts where the one before left the game), then the rules they
 * rest on: the carousel order and the ranking rows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

	// ---- the rules (a menu of their own, not shown)

	@Test
	public void a1_rightStepsThroughTheCarouselAndLeftWalksItBack() {
		Phone.start();
		MainMenuScreen menu = new MainMenuScreen();
		int[] right = { 1, 7, 8, 2, 3, 4, 6, 5, 0 };
		for (int i = 0; i < right.length; i++) {
			menu.keyPressed(Phone.RIGHT);
			assertEquals("right press " + (i + 1), right[i], intOf(menu, "menuState"));
		}
		int[] left = { 5, 6, 4, 3, 2, 8, 7, 1, 0 };
		for (int i = 0; i < left.length; i++) {
			menu.keyPressed(Phone.LEFT);
			assertEquals("left press " + (i + 1), left[i], intOf(menu, "menuState"));
		}
	}

	@Test
	public void a2_setRankingsNumbersTheRowsAndDropsTheTextAfterTheLastHash() {
		Phone.start();
		MainMenuScreen menu = new MainMenuScreen();
		menu.setRankings("900|\u7532#|450|\u4e59#|1|cut off", 12);
		String[][] rows = (String[][]) get(menu, "rankings");
		assertEquals(2, rows.length);
		assertArrayEquals(new String[] { "1", "900", "\u7532" }, rows[0]);
		assertArrayEquals(new String[] { "2", "450", "\u4e59" }, rows[1]);
		// only the score top list (12) is taken
		menu.setRankings("5|x#", 11);
		assertSame(rows, get(menu, "rankings"));
	}

	// ---- the entries, by keys, as the game runs them

	@Test
	public void b1_withoutTheLinkFileTheRightSoftKeyOpensNoList() {
		MainMenuScreen menu = menu();
		assertFalse(boolOf(menu, "linksLoaded"));
		Phone.press(Phone.SOFT2);
		assertFalse(boolOf(menu, "inLinkList"));
		assertEquals(0, intOf(menu, "menuState"));
	}

	@Test
	public void b2_musicVolumeLeftAndRightChangeItAndItIsKept() {
		MainMenuScreen menu = menu();
		pressTo(menu, 2);
		Phone.press(Phone.FIRE);
		assertTrue(boolOf(menu, "inDialog"));
		MusicPlayer music = MusicPlayer.getInstance();
		int start = music.volume;
		Phone.press(Phone.RIGHT);
		assertEquals(start + 1, music.volume);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.SOFT2);
		assertFalse(boolOf(menu, "inDialog"));
		assertEquals(2, intOf(menu, "menuState"));
		Phone.press(Phone.FIRE);
		assertEquals(start - 1, music.volume);
		Phone.press(Phone.SOFT2);
	}

	@Test
	public void b3_helpScrollsAndAboutShowsItsShortTextUnscrolled() {
		final MainMenuScreen menu = menu();
		pressTo(menu, 3);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the help text drawn, longer than its window", new Phone.Condition() {
			public boolean holds() {
				return intOf(menu, "listHeight") > 170;
			}
		}, 3000);
		Phone.press(Phone.DOWN);
		assertEquals(16, intOf(menu, "listScrollY"));
		Phone.press(Phone.UP);
		assertEquals(0, intOf(menu, "listScrollY"));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.SOFT2);
		assertFalse(boolOf(menu, "inDialog"));
		assertEquals(0, intOf(menu, "listScrollY"));

		Phone.press(Phone.RIGHT);
		assertEquals(4, intOf(menu, "menuState"));
		Phone.press(Phone.FIRE);
		Phone.waitFor("the about text drawn, fitting its window", new Phone.Condition() {
			public boolean holds() {
				return intOf(menu, "listHeight") > 0 && intOf(menu, "listHeight") <= 170;
			}
		}, 3000);
		Phone.press(Phone.DOWN);
		assertEquals(0, intOf(menu, "listScrollY"));
		Phone.press(Phone.SOFT2);
	}

	@Test
	public void b4_continueWithoutASaveSaysThereIsNone() {
		MainMenuScreen menu = menu();
		pressTo(menu, 1);
		Phone.press(Phone.FIRE);
		MessageBox box = (MessageBox) get(menu, "dialog");
		assertTrue(box.isActive());
		assertEquals("\u60a8\u6ca1\u6709\u5b58\u6863", new String((char[]) get(box, "text")));
		Phone.frames(6);
		Phone.press(Phone.FIRE);
		assertFalse(box.isActive());
		assertSame(menu, screen());
	}

	@Test
	public void b5_onlineRankingDrawsTheRowsAndItsLeftSoftKeyGoesToTheCommunity() {
		final MainMenuScreen menu = menu();
		pressTo(menu, 8);
		Phone.press(Phone.FIRE);
		assertTrue(boolOf(menu, "inDialog"));
		String[][] rows = (String[][]) get(menu, "rankings");
		assertNotNull("the ranking reply arrived", rows);
		assertArrayEquals(new String[] { "1", "12800", "\u4e91\u4e2d\u5ba2" }, rows[0]);
		// the first row's score (12800) is drawn in black from x 60, y 70
		waitDrawn(menu, 240, "the first row", 60, 70, 40, 12);
		Phone.press(Phone.SOFT1);
		assertFalse(boolOf(menu, "inDialog"));
	}

	@Test
	public void c1_newGameWithoutASaveStartsThePlayScene() {
		MainMenuScreen menu = menu();
		int frameHeight = intOf(menu, "iconFrameHeight");
		assertFalse(Game.hasSave());
		pressTo(menu, 0);
		Phone.press(Phone.FIRE);
		play();
		// the new game released the menu's images; brought up again as the game brings a menu
		// up (resetScene), it loads them again
		FrameCounter.setScreen(menu);
		menu.resetScene();
		assertSame(menu, menu());
		assertNotNull(get(menu, "scrollBg"));
		assertEquals(frameHeight, intOf(menu, "iconFrameHeight"));
		Phone.press(Phone.FIRE);
		Navigator play = play();
		assertNotNull(Game.player);
		assertSame(play, Game.navigator);
	}

	@Test
	public void c2_newGameOverASaveAsksFirstNoReturnsAndYesStartsOver() {
		play();
		Player saved = saveAndReturnToMenu();
		MainMenuScreen menu = menu();
		assertEquals("the cursor starts on continue", 1, intOf(menu, "menuState"));
		pressTo(menu, 0);
		MessageBox box = (MessageBox) get(menu, "dialog");
		Phone.press(Phone.FIRE);
		assertTrue(box.isActive());
		assertEquals(120, box.mode);
		pressWhenOpen(box, Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertFalse(box.isActive());
		assertFalse(boolOf(menu, "inDialog"));
		assertSame(menu, screen());

		Phone.press(Phone.FIRE);
		pressWhenOpen(box, Phone.FIRE);
		play();
		assertNotSame("a new hero", saved, Game.player);
		assertEquals(1, Game.player.getRealm());
		assertEquals("one hero in the sprite layer", 1, playersIn(Game.spriteLayer));
	}

	@Test
	public void c3_continueLoadsTheSave() {
		play();
		returnToMenu();
		MainMenuScreen menu = menu();
		assertEquals(1, intOf(menu, "menuState"));
		Phone.press(Phone.FIRE);
		play();
		assertEquals(savedX, Game.player.x);
		assertEquals(savedY, Game.player.y);
		assertEquals(1, playersIn(Game.spriteLayer));
	}

	@Test
	public void c4_exitWithALoginUrlOpensTheLoginPanelWhoseLinkEndsTheGame() {
		play();
		returnToMenu();
		MainMenuScreen menu = menu();
		Game.loginUrl = "http://127.0.0.1:9/login";
		pressTo(menu, 5);
		Phone.press(Phone.FIRE);
		assertEquals(6, intOf(menu, "menuState"));
		assertTrue(boolOf(menu, "inDialog"));
		// its question is drawn in black from x 20, y 70
		waitDrawn(menu, 200, "the login question", 20, 70, 196, 12);
		// the loop stops, so no frames follow the key
		Game.canvas.keyPressed(Phone.SOFT1);
		Phone.waitFor("the main loop to end", new Phone.Condition() {
			public boolean holds() {
				return !Game.canvas.running;
			}
		}, 3000);
	}

	// ---- helpers

	private static int savedX, savedY;

	/** The play scene, once loaded, with the opening script clicked through. */
	private static Navigator play() {
		Phone.start();
		Phone.waitFor("the play scene", new Phone.Condition() {
			public boolean holds() {
				Object s = screen();
				// a loaded game takes keys once its area-name popup has gone (resumeLoaded)
				return s instanceof Navigator && ((Navigator) s).gameState == 2 && FrameCounter.depth == 1
						&& !((Navigator) s).resumeLoaded;
			}
		}, 20000);
		Navigator play = (Navigator) screen();
		for (int i = 0; i < 10 && (play.dialogOpen || Game.activeListener != null); i++)
			Phone.press(Phone.FIRE);
		return play;
	}

	/** Walks the hero, saves through the in-game menu's system page and goes back to the main menu. */
	private static Player saveAndReturnToMenu() {
		Phone.hold(Phone.DOWN, 4);
		openSystemPage();
		Phone.press(Phone.FIRE);
		pressWhenOpen((MessageBox) get(Game.navigator, "tooltip"), Phone.FIRE);
		Phone.waitFor("the save", new Phone.Condition() {
			public boolean holds() {
				return Game.hasSave() && !Game.navigator.sceneManager.saving;
			}
		}, 5000);
		savedX = Game.player.x;
		savedY = Game.player.y;
		Player hero = Game.player;
		leaveSystemPage();
		return hero;
	}

	private static void returnToMenu() {
		openSystemPage();
		leaveSystemPage();
	}

	/** The in-game menu's seventh tab (系统). */
	private static void openSystemPage() {
		Phone.tapAll(new int[] { Phone.SOFT1, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN,
				Phone.FIRE });
	}

	/** From the system page's first row: 返回主菜单, yes. */
	private static void leaveSystemPage() {
		Phone.tapAll(new int[] { Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE });
		pressWhenOpen((MessageBox) get(Game.navigator, "tooltip"), Phone.FIRE);
	}

	/** Presses the key once the box has finished opening (it takes no key before). */
	private static void pressWhenOpen(final MessageBox box, int key) {
		Phone.waitFor("the box open", new Phone.Condition() {
			public boolean holds() {
				return box.isActive() && !boolOf(box, "opening");
			}
		}, 3000);
		Phone.press(key);
	}

	private static int playersIn(Layer layer) {
		Object[] items = (Object[]) get(layer, "items");
		int n = 0;
		for (int i = 0; i < intOf(layer, "count"); i++)
			if (items[i] instanceof Player)
				n++;
		return n;
	}

	/** The main menu, once it has loaded. */
	private static MainMenuScreen menu() {
		Phone.start();
		Phone.waitFor("the main menu loaded", new Phone.Condition() {
			public boolean holds() {
				Object s = screen();
				return s instanceof MainMenuScreen && FrameCounter.depth == 1 && !boolOf(s, "needsInit");
			}
		}, 20000);
		return (MainMenuScreen) screen();
	}

	private static final int[] CYCLE = { 0, 1, 7, 8, 2, 3, 4, 6, 5 };

	/** Walks the carousel to the entry the shorter way round. */
	private static void pressTo(MainMenuScreen menu, int state) {
		int from = 0, to = 0;
		for (int i = 0; i < CYCLE.length; i++) {
			if (CYCLE[i] == intOf(menu, "menuState"))
				from = i;
			if (CYCLE[i] == state)
				to = i;
		}
		int steps = (to - from + CYCLE.length) % CYCLE.length;
		int key = Phone.RIGHT;
		if (steps > CYCLE.length / 2) {
			steps = CYCLE.length - steps;
			key = Phone.LEFT;
		}
		Phone.tapAll(keys(steps, key));
		assertEquals(state, intOf(menu, "menuState"));
	}

	/**
	 * Waits until the panel has grown to its height and the game has painted dark text (more than
	 * a few pixels; the device font is smoothed) into the box (while it grows, its black edge
	 * crosses the box).
	 */
	private static void waitDrawn(final MainMenuScreen menu, final int panelHeight, String what, final int x0,
			final int y0, final int w, final int h) {
		Phone.waitFor(what + " drawn", new Phone.Condition() {
			public boolean holds() {
				if (intOf(menu, "panelHeight") != panelHeight)
					return false;
				int[] screen = Phone.screen();
				int dark = 0;
				for (int y = y0; y < y0 + h; y++)
					for (int x = x0; x < x0 + w; x++)
						if ((screen[y * 240 + x] & 0xC0C0C0) == 0)
							dark++;
				return dark > 10;
			}
		}, 3000);
	}

	private static int[] keys(int n, int key) {
		int[] keys = new int[n];
		for (int i = 0; i < n; i++)
			keys[i] = key;
		return keys;
	}

	/** The scene at the bottom of the screen stack (main menu or play scene). */
	private static Object screen() {
		return ((Object[]) get(FrameCounter.class, "screens"))[0];
	}

	private static Object get(Object owner, String name) {
		try {
			Class c = owner instanceof Class ? (Class) owner : owner.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static int intOf(Object owner, String name) {
		return ((Integer) get(owner, name)).intValue();
	}

	private static boolean boolOf(Object owner, String name) {
		return ((Boolean) get(owner, name)).booleanValue();
	}
}
