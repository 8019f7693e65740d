package com.fs.arpg;

import static com.fs.arpg.PlayTest.answer;
import static com.fs.arpg.PlayTest.boxState;
import static com.fs.arpg.PlayTest.boxText;
import static com.fs.arpg.PlayTest.free;
import static com.fs.arpg.PlayTest.freePlay;
import static com.fs.arpg.PlayTest.get;
import static com.fs.arpg.PlayTest.nav;
import static com.fs.arpg.PlayTest.ok;
import static com.fs.arpg.PlayTest.walk;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Step 10, save and continue: the in-game menu's system page saves (prompt, Navigator gameState 4,
 * Game.writeSave) and loads (读取游戏, Navigator gameState 3) the game a player has made from the
 * main menu's new game: the box on map 1 opened (its kit: 布衣 worn, potions, a skill book, gold,
 * 真元, a side quest). The load brings back what the save wrote, read by each part's own load:
 * map, position, hero, bag and equipment, variables, quests, the actors of the map.
 * <p>
 * One game for the class (one JVM, record store in memory, so it starts without a save); the
 * tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
	static final short ARMOUR = 202;

	@BeforeClass
	public static void newGameAndOpenTheBox() {
		Phone.start();
		// the main menu loads in steps; fire on 新游戏 once it takes keys
		for (int i = 0; i < 20 && Game.player == null; i++) {
			Phone.frames(3);
			Phone.press(Phone.FIRE);
		}
		Phone.waitFor("the new game", () -> nav() != null && nav().gameState == 2 && nav().dialogOpen, 20000);
		freePlay();
		// the box is two tiles down and two right of the start; open it from its left side
		walk(Phone.DOWN, 248);
		walk(Phone.RIGHT, 184);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 20 && !free(); i++) {
			Phone.frames(3);
			if (boxState() == 3)
				Phone.press(Phone.FIRE); // yes, wear the 布衣 now
			else if (boxState() == 1)
				Phone.press(Phone.FIRE);
		}
		freePlay();
		assertNotNull("the 布衣 is worn", Game.player.equippedItems[1]);
	}

	/** Before any save, 读取游戏 says there is none and loads nothing. */
	@Test
	public void a_loadWithoutASaveSaysThereIsNone() {
		assertFalse(Game.hasSave());
		openSystemPage();
		Phone.tap(Phone.DOWN); // 读取游戏
		Phone.tap(Phone.FIRE);
		assertEquals("\u60a8\u6ca1\u6709\u5b58\u6863", boxText()); // 您没有存档
		assertEquals(2, nav().gameState);
		closeMenu();
	}

	/**
	 * Saved on map 1, then on to map 2 (variables, map, actors change), then loaded: map 1 again
	 * with its villagers and exit, the hero where he was, with the same stats (the worn 布衣's
	 * bonus once, not again on top of the loaded stats), bag, gold, skills, variables and quests.
	 */
	@Test
	public void b_saveThenLoadBringsTheGameBack() throws IOException {
		walk(Phone.UP, 232); // somewhere the game does not put him by itself
		byte[] hero = save(Game.player);
		byte[] map = save(Game.map);
		byte[] quests = save(AchievementTracker.getInstance());
		Hashtable vars = (Hashtable) ((Hashtable) get(Game.class, "vars")).clone();
		TreeSet actors = actors();
		int defense = Game.player.defense;
		assertEquals(1, Game.getVar("\u6728\u7bb1\u9752\u4e91\u6751")); // 木箱青云村: the box was opened

		openSystemPage();
		Phone.tap(Phone.FIRE); // 保存游戏
		answer(true);
		Phone.waitFor("the save", () -> Game.hasSave() && nav().gameState == 2 && !nav().sceneManager.saving, 5000);
		closeMenu();

		walk(Phone.LEFT, 168); // the path down to the exit
		walk(Phone.DOWN, 400);
		ok(); // 前往后山
		Phone.waitFor("map 2", () -> Game.map.id == 2 && nav().gameState == 2, 10000);
		freePlay();
		assertEquals(2, Game.getVar("\u573a\u666f")); // 场景

		openSystemPage();
		Phone.tap(Phone.DOWN); // 读取游戏
		Phone.tap(Phone.FIRE);
		answer(true);
		Phone.waitFor("the loaded game", () -> Game.map.id == 1 && nav().gameState == 2 && !nav().resumeLoaded, 10000);

		assertEquals("\u9752\u4e91\u6751", new String(nav().areaName)); // 青云村
		assertArrayEquals("the map file and its tile scripts", map, save(Game.map));
		assertEquals("the villagers, not the wolves", actors, actors());
		assertEquals(defense, Game.player.defense);
		assertArrayEquals("position, stats, skills, gold, bag, equipment", hero, save(Game.player));
		assertTrue("the worn piece can be taken off", Game.player.equippedItems[1].equipped);
		assertArrayEquals(quests, save(AchievementTracker.getInstance()));
		Hashtable loaded = (Hashtable) ((Hashtable) get(Game.class, "vars")).clone();
		assertEquals("the load marks itself", new Integer(1), loaded.remove("saveStatus"));
		assertEquals(vars, loaded);
		assertEquals("one hero in the sprite layer", 1, count(Game.spriteLayer, Game.player));
	}

	// ------------------------------------------------------------------ helpers

	/** What the part's own save method writes. */
	static byte[] save(Object part) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (part instanceof Player)
			((Player) part).save(out);
		else if (part instanceof GameMap)
			((GameMap) part).save(out);
		else
			((AchievementTracker) part).writeTo(out);
		return bytes.toByteArray();
	}

	/** Every actor of the map, as Monster.save writes it (name, place, scripts, ...). */
	static TreeSet actors() throws IOException {
		TreeSet set = new TreeSet();
		RoleManager roles = RoleManager.getInstance();
		for (int i = 0; i < roles.entitiesByName.size(); i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			roles.entities[i].save(new DataOutputStream(bytes));
			set.add(roles.entities[i].name + " " + Arrays.toString(bytes.toByteArray()));
		}
		return set;
	}

	static int count(Layer layer, Object item) {
		Object[] items = (Object[]) get(layer, "items");
		int n = 0;
		for (int i = 0; i < ((Integer) get(layer, "count")).intValue(); i++)
			if (items[i] == item)
				n++;
		return n;
	}

	/** The in-game menu (-6), down to its seventh tab (系统) and into it. */
	static void openSystemPage() {
		assertTrue(free());
		Phone.tapAll(new int[] { Phone.SOFT1, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN,
				Phone.FIRE });
		assertEquals(6, nav().sceneManager.state);
	}

	static void closeMenu() {
		for (int i = 0; i < 6 && !free(); i++) {
			if (nav().tooltip.isActive())
				ok();
			else
				Phone.tap(Phone.SOFT2);
		}
		assertTrue("free play", free());
	}
}
