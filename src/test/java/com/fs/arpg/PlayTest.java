package com.fs.arpg;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Step 08, play from the main menu's new game (script scene1_0) through the first map, with the
 * shipped data and the keys a player uses: walk, attack and skills, talk (dialog, story pages,
 * choices, a cutscene and its skip), the treasure box, the village head's quest, the exit to the
 * second map, the wolves there, and death. Then the rules these rest on: level-up, damage taken,
 * script jumps and map walkability.
 * <p>
 * The tests share one game (one JVM per class) and follow the story in name order: each starts
 * and ends in free play; the death test leaves for the main menu, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	static final String HERO = "\u6587\u6e05\u69d0", HEAD = "\u6751\u957f"; // 文清槐, 村长
	static final short ARMOUR = 202, BOOK_QINGYUAN = 126, FANG = 300, REWARD = 2; // 大还丹, the quest's reward
	static final int HEAD_X = 168, HEAD_Y = 184, PORTRAIT_NPC = 151, PORTRAIT_HERO = 150;

	@BeforeClass
	public static void newGameFromTheMainMenu() {
		Phone.start();
		// the main menu loads in steps; fire on 新游戏 once it takes keys
		for (int i = 0; i < 20 && Game.player == null; i++) {
			Phone.frames(3);
			Phone.press(Phone.FIRE);
		}
		Phone.waitFor("the new game's first line", () -> Game.navigator != null && Game.navigator.gameState == 2
				&& Game.player != null && Game.navigator.dialogOpen, 20000);
	}

	// ------------------------------------------------------------------ the jobs, in story order

	/** The new game runs scene1_0: map 1 (青云村), the hero's first line with his portrait, the key help. */
	@Test
	public void a_newGameStartsOnTheVillageMapWithTheIntro() {
		assertTrue(nav().dialogOpen);
		assertEquals(1, Game.map.id);
		assertEquals("\u9752\u4e91\u6751", new String(nav().areaName));
		assertEquals(HERO, new String(nav().statusText));
		assertEquals(PORTRAIT_HERO, nav().portraitId);
		assertEquals("scene1_0", Game.activeListener.scriptName);
		dialogNext();
		assertTrue(boxText().startsWith("\u65b9\u5411\u952e\u8d70\u52a8")); // 方向键走动…
		ok();
		freePlay();
		assertEquals(300, hero().hp);
	}

	/** Arrows walk 8 px a frame and turn the hero; the camera follows; walls stop him. */
	@Test
	public void b_walkFourWaysWithTheCameraFollowingAndWallsBlocking() {
		freePlay();
		// into the shopkeeper, standing on the start's row two tiles left: he stops beside him, then walks on
		Phone.hold(Phone.LEFT, 4);
		assertEquals("the shopkeeper stops him", 144, hero().x);
		Phone.hold(Phone.UP, 1);
		assertEquals(208, hero().y);
		int cameraY = nav().cameraY;
		goY(280); // open grass below the box
		assertTrue("the camera came along", nav().cameraY > cameraY);
		assertFollowed();
		int x = hero().x, y = hero().y;
		Phone.hold(Phone.UP, 3);
		assertEquals(0, hero().direction);
		assertEquals(y - 24, hero().y);
		assertFollowed();
		Phone.hold(Phone.DOWN, 3);
		assertEquals(1, hero().direction);
		assertEquals(y, hero().y);
		Phone.hold(Phone.LEFT, 3);
		assertEquals(2, hero().direction);
		assertEquals(x - 24, hero().x);
		assertFollowed();
		Phone.hold(Phone.RIGHT, 3);
		assertEquals(3, hero().direction);
		assertEquals(x, hero().x);
		// into the east wall: column 19 starts at x 304
		Phone.hold(Phone.RIGHT, 21);
		assertEquals("the east wall stops him", 296, hero().x);
		assertEquals("the camera at the map's right edge", Game.map.width - 240, nav().cameraX);
		assertFollowed();
	}

	/** The hero stays in the camera's inner area (100 px from the sides, 170 from the top, 130 from the bottom) unless the map ends. */
	static void assertFollowed() {
		int dx = hero().x - nav().cameraX, dy = hero().y - nav().cameraY;
		assertTrue("left " + dx, dx >= 100 || nav().cameraX == 0);
		assertTrue("right " + dx, 240 - dx >= 100 || nav().cameraX == Game.map.width - 240);
		assertTrue("top " + dy, dy >= 170 || nav().cameraY == 0);
		assertTrue("bottom " + dy, 320 - dy >= 130 || nav().cameraY == Game.map.height - 284);
	}

	/**
	 * Fire in front of the box (two right, two down of the start) runs its script: the item
	 * message box, equip it, the starting kit, then the side quest, whose taking is an
	 * achievement (第一个支线: 随心而动) shown as a notice.
	 */
	@Test
	public void c_treasureBoxGivesItsItemWithAMessage() {
		freePlay();
		goY(280);
		goX(184);
		goY(248);
		Phone.press(Phone.RIGHT); // facing the box at 200, 248
		assertEquals(3, hero().direction);
		Phone.press(Phone.FIRE);
		assertEquals("box_open", Game.activeListener.scriptName);
		assertTrue(boxText(), boxText().startsWith("\u83b7\u5f97 {\u5e03\u8863}")); // 获得 {布衣}
		ok();
		assertEquals(1, hero().getItemAmount(ARMOUR));
		answer(true); // wear it now
		ok(); // 3 金创药
		ok(); // 500 gold
		ok(); // 30 真元
		assertTrue(boxText().endsWith("\u5907\u836f")); // …接受任务：备药
		ok();
		Phone.waitFor("the box script's end", () -> Game.activeListener == null && !nav().tooltip.isActive(), 5000);
		assertEquals(ARMOUR, hero().equippedItems[1].getId());
		assertEquals(1, hero().getItemAmount(BOOK_QINGYUAN));
		assertEquals(1, Game.getVar("\u6728\u7bb1\u9752\u4e91\u6751")); // 木箱青云村: opened for good
		assertNull(RoleManager.getInstance().findBox("\u6728\u7bb1"));
		Phone.waitFor("the achievement notice", () -> notice("\u968f\u5fc3\u800c\u52a8"), 3000); // 随心而动
	}

	/**
	 * Fire attacks; 3 switches skill books (with the 青元 book from the box); 1 and 7 cast the
	 * book's two learned skills, each spending true qi and starting its own cooldown.
	 */
	@Test
	public void d_attackSkillKeysAndBookSwitch() {
		freePlay();
		goY(296); // open grass below the box
		Phone.press(Phone.FIRE);
		assertEquals("fire starts an attack", 0, hero().state);
		Phone.waitFor("the attack's end", () -> hero().state == 2 && !hero().busy, 3000);

		hero().removeItem(BOOK_QINGYUAN, 1);
		Phone.press('3');
		assertEquals("\u8fd8\u672a\u5f97\u5230\u9752\u5143\u79d8\u7c4d\uff0c\u65e0\u6cd5\u5207\u6362\u6280\u80fd\u3002", boxText());
		ok();
		assertEquals(0, hero().bookIndex);
		hero().addItem(BOOK_QINGYUAN, 1, false);
		Phone.press('3');
		assertEquals(1, hero().bookIndex);

		Phone.press('1');
		assertEquals("nothing learned: no cast", 2, hero().state);
		// the 法诀 page's confirm: 青元 tier 1 of key 1 (skill 9) and of key 7 (skill 15)
		hero().setSkillIndex(9);
		hero().learnSkill();
		hero().setSkillIndex(15);
		hero().learnSkill();
		int qi = hero().trueQi;
		Phone.press('1');
		assertEquals(qi - 50, hero().trueQi);
		assertTrue(hero().cooldownA > 0);
		assertTrue(skillSprites() > 0);
		Phone.press('1');
		assertEquals("key 1 cools down", qi - 50, hero().trueQi);
		Phone.waitFor("the cast's end", () -> hero().state == 2 && !hero().busy, 3000);
		Phone.press('7');
		assertEquals(qi - 130, hero().trueQi);
		assertTrue(hero().cooldownB > 0);
		Phone.waitFor("the cast's end", () -> hero().state == 2 && !hero().busy, 3000);
		Phone.waitFor("the sprites' end", () -> skillSprites() == 0, 5000);
	}

	/**
	 * 9 with full 灵气 starts the super skill: each stage shows a digit (the prompt animation
	 * 10 + digit) that must be pressed in time; a wrong key ends it; short of 灵气 it offers the
	 * 神仙茶 purchase. The flag that opens the super skill only comes from a save in this build
	 * (nothing sets Player.superSkillUnlocked), so the test sets it as Player.load does.
	 */
	@Test
	public void e_superSkillDigitPrompts() {
		freePlay();
		hero().superSkillUnlocked = true;
		hero().applySkills(); // what a loaded game runs: the stage effects (roles 104-106)
		hero().qi = 100;
		Phone.press('9');
		assertTrue(hero().superSkillActive);
		assertEquals(0, hero().qi);
		assertEquals(1, Game.getVar("\u53d1\u5fc5\u6740\u6280")); // 发必杀技
		for (int stage = 1; stage <= 2; stage++) {
			Phone.waitFor("the digit prompt", () -> hero().superSkillPrompt, 3000);
			int digit = ((Integer) get(hero(), "superSkillKey")).intValue();
			assertEquals(10 + digit, nav().bossKill.action);
			Phone.press('0' + digit);
			assertEquals(stage, ((Integer) get(hero(), "superSkillIndex")).intValue());
			assertNotNull(RoleManager.getInstance().getEntity("superSkill" + stage));
		}
		Phone.waitFor("the last stage's end", () -> !hero().superSkillActive, 5000);
		assertFalse(hero().busy);

		hero().qi = 100;
		Phone.press('9');
		Phone.waitFor("the digit prompt", () -> hero().superSkillPrompt, 3000);
		int digit = ((Integer) get(hero(), "superSkillKey")).intValue();
		Phone.press('0' + (digit + 1) % 10);
		assertFalse("a wrong key ends it", hero().superSkillActive);

		Phone.press('9');
		assertEquals(116, nav().tooltip.mode);
		answer(false);
		assertFalse(hero().superSkillActive);
	}

	/**
	 * The village head: fire in front of him opens the dialog with his portrait, then three
	 * choices. 2 (稍后再说) goes on to the story screen's pages, a cutscene whose camera pans to the
	 * south exit, a rolling text that -7 skips, and the camera's way back (choice 1: the quest test).
	 */
	@Test
	public void f_talkDialogStoryChoicesCutsceneAndSkip() {
		freePlay();
		talkToTheHead();
		int cameraY = nav().cameraY;
		assertEquals(HEAD, new String(nav().statusText));
		assertEquals(PORTRAIT_NPC, nav().portraitId);
		dialogNext();
		choices();
		assertEquals(3, ((char[][]) get(nav(), "choiceTexts")).length);
		Phone.press('2');
		Phone.waitFor("the answer", () -> nav().dialogOpen, 3000);
		assertTrue(new String(nav().dialogText).startsWith("\u90a3\u4f60\u5148")); // 那你先四处看看吧
		dialogNext();

		Phone.waitFor("the story screen", () -> flag("flashBlack"), 3000);
		String story = new String((char[]) get(nav(), "scrollText"));
		java.util.HashSet<Object> pages = new java.util.HashSet<Object>();
		for (int i = 0; i < 20 && !flag("textFinished"); i++) {
			pages.add(get(nav(), "textOffset"));
			Phone.press(Phone.FIRE); // the rest of the page, then the next one
		}
		assertEquals(story.split("\\$").length, pages.size());
		Phone.waitFor("the story's fade", () -> !flag("flashBlack"), 3000);

		Phone.waitFor("the camera pan", () -> flag("cameraMoving"), 3000);
		Phone.waitFor("the rolling text", () -> nav().overlayVisible, 5000);
		assertEquals(Game.map.height - nav().viewHeight, nav().cameraY); // down at the exit
		assertTrue("camera " + cameraY + " -> " + nav().cameraY, nav().cameraY > cameraY);
		assertTrue(new String(nav().skipLabel).startsWith("\u72fc\u738b\u591c\u591c")); // 狼王夜夜…
		Phone.press(Phone.FIRE);
		assertTrue("only -7 skips it", nav().overlayVisible);
		Phone.press(Phone.SOFT2);
		assertFalse("skipped before it rolled by", nav().overlayVisible);
		Phone.waitFor("the camera back at the hero", () -> Game.activeListener == null, 5000);
		assertTrue(nav().cameraY < Game.map.height - nav().viewHeight);
		freePlay();
	}

	/** Choice 1 takes the head's quest (AchievementTracker: in progress) and shows the quest page. */
	@Test
	public void g_questTakenFromTheHead() {
		freePlay();
		BagEntry quest = AchievementTracker.getInstance().get((short) 0);
		assertFalse(quest.accepted);
		talkToTheHead();
		dialogNext();
		choices();
		Phone.press('1');
		assertTrue(quest.accepted);
		assertTrue(quest instanceof CollectTask);
		assertTrue(quest.isInProgress());
		Phone.waitFor("the head's thanks", () -> nav().dialogOpen, 3000);
		dialogNext();
		assertEquals("\u63a5\u53d7\u4efb\u52a1\uff1a\u72fc\u60a3", boxText()); // 接受任务：狼患
		ok();
		Phone.waitFor("the quest page tutorial", () -> nav().sceneManager.tutorialActive && nav().sceneManager.state == 4, 3000);
		freePlay();
		assertEquals(1, AchievementTracker.getInstance().getQuestMapId()); // it leads to map 1
	}

	/** The exit tiles at the south edge run exit1: a message, then scene1_0 builds map 2 (后山). */
	@Test
	public void h_exitLeadsToTheSecondMap() {
		freePlay();
		goX(HEAD_X); // the path down to the exit
		Game.canvas.keyPressed(Phone.DOWN);
		Phone.waitFor("the exit's message", () -> nav().tooltip.isActive(), 5000);
		Game.canvas.keyReleased(Phone.DOWN);
		assertEquals("exit1", Game.activeListener.scriptName);
		assertEquals("\u524d\u5f80\u540e\u5c71", boxText()); // 前往后山
		ok();
		Phone.waitFor("map 2", () -> Game.map.id == 2 && nav().gameState == 2 && nav().dialogOpen, 10000);
		assertEquals("\u540e\u5c71", new String(nav().areaName));
		assertEquals(120, hero().x);
		assertEquals(40, hero().y);
		assertNotNull(RoleManager.getInstance().getEntity("\u5c71\u72fc1"));
		freePlay();
	}

	/**
	 * The wolves (sight 80) come at the hero and bite; fire hits them (damage numbers, combo);
	 * each dies and drops gold and a fang (the quest item) the hero picks up by walking over it;
	 * 25 experience a wolf. The third fang finishes the quest.
	 */
	@Test
	public void i_monstersChaseHitDieAndDropLoot() {
		freePlay();
		assertEquals(2, Game.map.id);
		// the wolf king (far south, sight 120) stays out of this fight
		RoleManager.getInstance().getEntity("\u72fc\u738b").frozen = true;
		walk(Phone.DOWN, 120);
		final Monster[] wolves = new Monster[3];
		for (int i = 0; i < 3; i++) {
			wolves[i] = RoleManager.getInstance().getEntity("\u5c71\u72fc" + (i + 1));
			wolves[i].placeAt(96 + 24 * i, 168);
		}
		final int hp = hero().hp;
		for (int i = 0; i < 100 && hero().hp >= hp; i++)
			Phone.frames(1);
		String where = "";
		for (int i = 0; i < 3; i++)
			where += " " + wolves[i].x + "," + wolves[i].y + ":" + wolves[i].state;
		assertTrue("a bite; hero " + hero().x + "," + hero().y + " wolves" + where, hero().hp < hp);
		int near = 48;
		for (int i = 0; i < 3; i++)
			near = Math.min(near, Math.abs(wolves[i].y - hero().y) + Math.abs(wolves[i].x - hero().x));
		assertTrue("they came closer (" + near + ")", near < 48);

		long exp = hero().expGained;
		int money = hero().getMoney();
		boolean numbers = false;
		for (int i = 0; i < 150 && !(dead(wolves[0]) && dead(wolves[1]) && dead(wolves[2])); i++) {
			Monster target = null;
			for (int k = 0; k < 3; k++)
				if (!dead(wolves[k]))
					target = wolves[k];
			if (!approach(target))
				Phone.press(Phone.FIRE);
			numbers |= ((Integer) get(nav(), "damageCount")).intValue() > 0;
		}
		Phone.waitFor("the wolves' deaths", () -> gone(wolves[0]) && gone(wolves[1]) && gone(wolves[2]), 3000);
		assertTrue("damage numbers shown", numbers);
		assertTrue("hits counted as a combo", Game.getVar("\u8fde\u51fb\u6570") > 0); // 连击数
		assertEquals(exp + 75, hero().expGained);
		assertEquals(1, hero().getRealm());

		// each wolf dropped a gold pile and a fang (some may be picked up already in the fight)
		RoleManager world = RoleManager.getInstance();
		for (int guard = 0; world.itemCount > 0 && guard < 12; guard++) {
			InventoryItem drop = world.items[0];
			for (int k = 1; k < world.itemCount; k++)
				if (distance(world.items[k]) < distance(drop))
					drop = world.items[k];
			goY(drop.y < 128 ? 96 : 168); // across on an open row above or below the pillars (x 48 and 176, y 112 to 143)
			goX(drop.x);
			if (drop.active)
				goY(drop.y);
			if (nav().tooltip.isActive()) {
				// 物品：狼牙收集齐了!, or 金创药 when a wolf's potion (one in five) makes up the side quest's five
				assertTrue(boxText(), boxText().matches("\u7269\u54c1\uff1a(\u72fc\u7259|\u91d1\u521b\u836f)\u6536\u96c6\u9f50\u4e86!"));
				ok();
			}
		}
		assertEquals(0, world.itemCount);
		assertEquals(3, hero().getItemAmount(FANG));
		assertEquals(money + 3 * 30, hero().getMoney());
		assertTrue("the fangs finish the quest", AchievementTracker.getInstance().get((short) 0).isFinished());
		freePlay();
	}

	/**
	 * Back through map 2's north exit to the village; the head takes the fangs (command 25):
	 * reward experience lifts the hero to level 2, shown as the 升级了！ achievement notice.
	 */
	@Test
	public void j_questHandedInBackInTheVillage() {
		freePlay();
		goX(120);
		Game.canvas.keyPressed(Phone.UP);
		Phone.waitFor("the exit's message", () -> nav().tooltip.isActive(), 5000);
		Game.canvas.keyReleased(Phone.UP);
		ok(); // 返回青云村
		Phone.waitFor("map 1", () -> Game.map.id == 1 && nav().gameState == 2 && Game.activeListener == null, 10000);
		freePlay();
		assertEquals(HERO_BACK_Y, hero().y);

		int money = hero().getMoney();
		talkToTheHead();
		assertTrue(new String(nav().dialogText).startsWith("\u8fd9\u5c31\u662f\u72fc\u7259")); // 这就是狼牙！
		dialogNext();
		assertTrue(boxText().endsWith(":\u72fc\u60a3")); // …:狼患
		assertEquals(0, hero().getItemAmount(FANG));
		assertEquals(2, hero().getRealm());
		assertEquals(money + 200, hero().getMoney());
		assertEquals(1, hero().getItemAmount(REWARD));
		ok();
		Phone.waitFor("the level-up achievement notice", () -> notice("\u5347\u7ea7\u4e86\uff01"), 3000); // 升级了！
		freePlay();
		talkToTheHead();
		assertTrue(new String(nav().dialogText).startsWith("\u591a\u8c22\u5c11\u4fa0\u4e3a\u6751\u5b50")); // 多谢少侠为村子除害
		dialogNext();
		freePlay();
	}

	static final int HERO_BACK_Y = 21 * 16 + 8; // scripts.py M1_BACK

	// ------------------------------------------------------------------ the rules

	/** Experience: 150 x level² to the next level, several levels from one gain; each level adds. */
	@Test
	public void r_levelUpThresholdsAndGains() {
		freePlay();
		Player h = hero();
		int level = h.getRealm();
		h.expGained = 0;
		int attack = h.baseAttack, points = h.skillPoints;
		h.addExp(150 * level * level - 1);
		assertEquals(level, h.getRealm());
		h.hp = 1;
		h.addExp(1);
		assertEquals(level + 1, h.getRealm());
		assertEquals(0, h.expGained);
		assertEquals(150 * (level + 1) * (level + 1), h.expToNextRealm);
		assertEquals(attack + 10, h.baseAttack);
		assertEquals(points + 1, h.skillPoints);
		assertEquals("a level refills hp", h.maxHp, h.hp);
		h.addExp(150 * (level + 1) * (level + 1) + 150 * (level + 2) * (level + 2) + 7);
		assertEquals(level + 3, h.getRealm());
		assertEquals(7, h.expGained);
	}

	/**
	 * A bite takes the attack minus the hero's defense, varied by a tenth at most; at least 1
	 * when the defense is higher; nothing while invulnerable.
	 */
	@Test
	public void s_damageTakenByTheHero() {
		freePlay();
		Player h = hero();
		int evasion = h.evasion;
		h.evasion = -50; // no dodge (the chance is evasion / 5 + 10 percent)
		try {
			Monster wolf = new Monster();
			wolf.attack = h.defense + 100;
			for (int i = 0; i < 20; i++) {
				h.hp = h.maxHp;
				h.onHitByEnemy(wolf);
				int taken = h.maxHp - h.hp;
				assertTrue("taken " + taken, taken >= 90 && taken <= 110);
			}
			wolf.attack = h.defense - 5;
			h.hp = h.maxHp;
			h.onHitByEnemy(wolf);
			assertEquals(h.maxHp - 1, h.hp);
			h.invulnerable = true;
			h.onHitByEnemy(wolf);
			assertEquals(h.maxHp - 1, h.hp);
		} finally {
			h.invulnerable = false;
			h.evasion = evasion;
			h.hp = h.maxHp;
		}
		Phone.waitFor("the hurt pose's end", () -> h.state == 2, 3000);
	}

	/**
	 * Commands 12 (go on when the condition holds, else jump forward), 75 (jump forward) and 62
	 * (go to a label); a jump backwards ends the script. Conditions: every term or any term,
	 * game variables (also as operand), quest states and items held.
	 */
	@Test
	public void t_scriptJumpsAndConditions() throws IOException {
		freePlay();
		Asm a = new Asm();
		a.set("a", 1); // 0
		a.ifNot(cond(false, var("a", 0, "1")), 3); // 1: holds, goes on
		a.set("r1", 1); // 2
		a.ifNot(cond(false, var("a", 0, "1"), var("a", 0, "2")), 5); // 3: one term fails: jumps
		a.set("r2", 1); // 4 (skipped)
		a.ifNot(cond(true, var("a", 0, "5"), var("a", 5, "b")), 7); // 5: a >= b (0) holds
		a.set("r3", 1); // 6
		a.jump(9); // 7
		a.set("r4", 1); // 8 (skipped)
		a.go("L"); // 9
		a.set("r5", 1); // 10 (skipped)
		a.label("L"); // 11
		a.set("r6", 1); // 12
		a.jump(0); // 13: backwards: the script ends
		a.set("r7", 1); // 14
		ScriptInterpreter s = a.script();
		s.execute();
		assertTrue(s.isFinished());
		assertEquals("1 0 1 0 0 1 0", Game.getVar("r1") + " " + Game.getVar("r2") + " " + Game.getVar("r3") + " "
				+ Game.getVar("r4") + " " + Game.getVar("r5") + " " + Game.getVar("r6") + " " + Game.getVar("r7"));

		// quest 0 is handed in (state 2), quest 7 does not exist (0); its reward is held, no fang
		assertEquals(1, evaluate(cond(false, quest(0, 0, "2"), quest(7, 0, "0"), item(REWARD, 5, "1"))));
		assertEquals(0, evaluate(cond(false, quest(0, 0, "2"), item(FANG, 4, "0"))));
		assertEquals(0, evaluate(cond(true, quest(0, 1, "2"), item(FANG, 4, "0"))));
		assertEquals(1, evaluate(cond(true, quest(0, 1, "2"), item(REWARD, 3, "1"), item(FANG, 2, "0"))));
		assertEquals(1, evaluate(cond(true)));
	}

	/** Walls, water and the map's outside are not walkable; grass, path and exits are. */
	@Test
	public void u_mapWalkability() {
		GameMap map1 = new GameMap("map1");
		assertEquals(20 * 16, map1.width);
		assertFalse(map1.isWalkable(0, 0)); // wall
		assertFalse(map1.isWalkable(19, 12));
		assertFalse(map1.isWalkable(3, 2)); // water
		assertTrue(map1.isWalkable(1, 1)); // grass
		assertTrue(map1.isWalkable(10, 5)); // path
		assertTrue(map1.isWalkable(10, 23)); // exit
		assertFalse(map1.isWalkable(8, 23));
		assertFalse(map1.isWalkable(-1, 5));
		assertFalse(map1.isWalkable(20, 5));
		assertFalse(map1.isWalkable(10, 24));
		GameMap map2 = new GameMap("map2");
		assertFalse(map2.isWalkable(3, 7)); // a rock
		assertTrue(map2.isWalkable(7, 0)); // the exit back
		assertFalse(map2.isWalkable(4, 16)); // a pond
	}

	/** Op 105 6 1 offers to wear 离天 also after an item message (op 30) in the same script. */
	@Test
	public void v_wearOfferAfterAnItemMessage() throws IOException {
		freePlay();
		Asm a = new Asm();
		DataOutputStream o = a.op(30); // 回气丹: its message, no prompt after it
		o.writeBoolean(true);
		o.writeShort(1);
		o.writeByte(1);
		o.writeByte(0);
		o.close();
		o = a.op(105);
		o.writeShort(6);
		o.writeShort(1);
		o.writeUTF("");
		o.close();
		Game.activeListener = a.script();
		ok();
		answer(false); // the offer
		freePlay();
	}

	/**
	 * Script pictures (op 51) moved by op 116 arrive, also on an axis less than its frame count
	 * off, and one that plays out on its way (close-on-use) counts as arrived; then choices with
	 * no portrait (op 115) open as choices. Keys pressed while the flying stage (op 86 1) is up
	 * stay with it: -6 does not open the in-game menu once the stage is gone.
	 */
	@Test
	public void v_picturesMoveChoicesWithoutAPortraitAndKeysInTheStage() throws IOException {
		freePlay();
		Asm a = new Asm();
		for (int i = 0; i < 2; i++) {
			DataOutputStream o = a.op(51);
			o.writeUTF("p" + i);
			o.writeShort(34); // the talk marker: 4 entries
			o.writeShort(0);
			o.writeShort(100);
			o.writeShort(100);
			o.write(new byte[] { 0, 0, (byte) i }); // not left, no wait; p1 closes on use
			o.close();
		}
		DataOutputStream o = a.op(116);
		o.writeShort(2);
		o.writeUTF("p0");
		o.writeShort(300);
		o.writeShort(103); // 3 px down in 20 frames: a zero step
		o.writeUTF("p1");
		o.writeShort(2100);
		o.writeShort(100);
		o.writeShort(20);
		o.close();
		o = a.op(115);
		o.writeUTF(HEAD);
		o.writeShort(0); // no portrait
		o.writeByte(2);
		o.writeUTF("x");
		o.writeUTF("y");
		o.close();
		o = a.op(52);
		o.writeUTF("p0");
		o.close();
		Game.activeListener = a.script();
		choices();
		assertFalse(nav().dialogOpen);
		Phone.press('2');
		Phone.waitFor("the script's end", () -> Game.activeListener == null, 3000);
		assertEquals(1, Game.getVar("talkIndex"));

		a = new Asm();
		o = a.op(86);
		o.write(new byte[] { 1, 0 }); // the stage, no wait
		o.close();
		o = a.op(8);
		o.writeUTF(HEAD);
		o.writeUTF("z");
		o.writeShort(0);
		o.write(new byte[] { 0, 1 });
		o.close();
		o = a.op(86);
		o.write(new byte[] { 1, 5 }); // drops it
		o.close();
		Game.activeListener = a.script();
		Phone.waitFor("the stage's line", () -> nav().inMenu && nav().dialogOpen && !flag("dialogClosed"), 5000);
		Phone.press(Phone.SOFT1);
		dialogNext();
		Phone.waitFor("the stage gone", () -> Game.stage == null, 3000);
		Phone.frames(3);
		assertFalse("-6 went to the stage alone", nav().cutsceneActive);
		freePlay();
	}

	/**
	 * At 0 hp the revive offer (text 132) opens; declining it shows the game-over text and -7
	 * goes back to the main menu. (Accepting opens the revive purchase, blocked: /sms.fs is not
	 * shipped.)
	 */
	@Test
	public void z_deathGameOverAndBackToTheMainMenu() {
		freePlay();
		hero().hp = 0;
		Phone.waitFor("the revive offer", () -> nav().tooltip.isActive(), 3000);
		assertEquals(109, nav().tooltip.mode);
		assertEquals(new String(TextTable.getInstance().get((short) 132)), boxText());
		answer(false);
		Phone.waitFor("the game-over screen", () -> nav().textOverlay && flag("messageDone"), 5000);
		assertEquals(Player.storyText, new String((char[]) get(nav(), "loadingText")));
		Phone.press(Phone.FIRE);
		assertTrue("only -7 leaves", nav().textOverlay);
		Phone.press(Phone.SOFT2);
		Phone.waitFor("the main menu", () -> bottomScreen() instanceof MainMenuScreen, 5000);
	}

	// ------------------------------------------------------------------ helpers

	static Navigator nav() {
		return Game.navigator;
	}

	static Player hero() {
		return Game.player;
	}

	static Object get(Object o, String name) {
		for (Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o instanceof Class ? null : o);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new RuntimeException("no field " + name);
	}

	static boolean flag(String navigatorField) {
		return ((Boolean) get(nav(), navigatorField)).booleanValue();
	}

	static Object bottomScreen() {
		return ((Object[]) get(FrameCounter.class, "screens"))[0];
	}

	static int boxState() {
		return ((Integer) get(nav().tooltip, "state")).intValue();
	}

	static String boxText() {
		Phone.waitFor("a message", () -> boxState() != 0, 3000);
		char[] text = (char[]) get(nav().tooltip, "text");
		return text == null ? null : new String(text);
	}

	/** Closes the message shown (fire, once the box takes keys). */
	static void ok() {
		Phone.waitFor("a message that takes keys", () -> boxState() == 1
				&& !((Boolean) get(nav().tooltip, "opening")).booleanValue()
				&& ((Integer) get(nav().tooltip, "tick")).intValue() > 5, 5000);
		Phone.press(Phone.FIRE);
	}

	/** Answers the yes/no choice shown. */
	static void answer(boolean yes) {
		Phone.waitFor("a choice that takes keys", () -> boxState() == 3
				&& !((Boolean) get(nav().tooltip, "opening")).booleanValue(), 5000);
		if (!yes)
			Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
	}

	/** Fire on the dialog line shown until it closes (the first press may only finish the text). */
	static void dialogNext() {
		final char[] line = nav().dialogText;
		for (int i = 0; i < 10 && nav().dialogOpen && nav().dialogText == line; i++) {
			Phone.frames(2);
			Phone.press(Phone.FIRE);
		}
		assertFalse("the line closes", nav().dialogOpen && nav().dialogText == line);
	}

	/** Waits for the choice list to take keys (its panel has slid in). */
	static void choices() {
		Phone.waitFor("the choices", () -> nav().choiceOpen && !flag("dialogClosed"), 3000);
	}

	/** Closes what scripts have open (lines, messages, tutorials) until the hero walks freely. */
	static void freePlay() {
		for (int i = 0; i < 40 && !free(); i++) {
			Phone.frames(2);
			if (nav().tooltip.isActive() && boxState() == 1)
				ok();
			else if (nav().dialogOpen || nav().sceneManager.tutorialActive)
				Phone.press(Phone.FIRE);
		}
		assertTrue("free play", free());
	}

	static boolean free() {
		return nav() != null && nav().gameState == 2 && (Game.activeListener == null || Game.activeListener.isFinished())
				&& !nav().dialogOpen && !nav().choiceOpen && !nav().tooltip.isActive()
				&& !nav().sceneManager.tutorialActive && !nav().cutsceneActive && !hero().busy
				&& !nav().resumeLoaded;
	}

	static void goX(int x) {
		if (hero().x != x)
			walk(hero().x < x ? Phone.RIGHT : Phone.LEFT, x);
	}

	static void goY(int y) {
		if (hero().y != y)
			walk(hero().y < y ? Phone.DOWN : Phone.UP, y);
	}

	/** Holds a direction until the hero reaches the coordinate or a message stops him. */
	static void walk(final int key, final int target) {
		final boolean horizontal = key == Phone.LEFT || key == Phone.RIGHT;
		final boolean back = key == Phone.UP || key == Phone.LEFT;
		Game.canvas.keyPressed(key);
		Phone.waitFor("the hero at " + target, () -> {
			int v = horizontal ? hero().x : hero().y;
			return (back ? v <= target : v >= target) || nav().tooltip.isActive();
		}, 5000);
		Game.canvas.keyReleased(key);
		Phone.frames(2);
	}

	/** Along the row below the villagers and the box, up the path to the head, then fire. */
	static void talkToTheHead() {
		if (hero().x != HEAD_X || hero().y > HEAD_Y + 24) {
			goY(272);
			goX(HEAD_X);
		}
		walk(Phone.UP, HEAD_Y + 16);
		assertEquals(0, hero().direction);
		Phone.press(Phone.FIRE);
		Phone.waitFor("the head's line", () -> nav().dialogOpen, 3000);
		assertEquals("npc_head", Game.activeListener.scriptName);
	}

	static boolean notice(String title) {
		String[] labels = nav().sceneManager.labels;
		if (labels == null)
			return false;
		for (int i = 0; i < labels.length; i++)
			if (title.equals(labels[i]))
				return true;
		return false;
	}

	static int skillSprites() {
		RoleManager world = RoleManager.getInstance();
		int n = 0;
		for (int i = 0; i < world.entitiesByName.size(); i++)
			if (world.entities[i].name.startsWith("attackSkill"))
				n++;
		return n;
	}

	static int distance(InventoryItem item) {
		return Math.abs(item.x - hero().x) + Math.abs(item.y - hero().y);
	}

	/** Died (state 7 played, rewards given) and removed from the roles. */
	static boolean gone(Monster m) {
		return RoleManager.getInstance().getEntity(m.name) == null;
	}

	static boolean dead(Monster m) {
		return m.hp <= 0 || RoleManager.getInstance().getEntity(m.name) == null;
	}

	/**
	 * One step (a one-frame press) toward the monster, or a turn to face it; false when the hero
	 * already stands next to it, facing it.
	 */
	static boolean approach(Monster m) {
		int dx = m.x - hero().x, dy = m.y - hero().y;
		int key = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? Phone.LEFT : Phone.RIGHT) : (dy < 0 ? Phone.UP : Phone.DOWN);
		int dir = key == Phone.UP ? 0 : key == Phone.DOWN ? 1 : key == Phone.LEFT ? 2 : 3;
		if (hero().direction == dir && Math.abs(dx) <= 24 && Math.abs(dy) <= 24)
			return false;
		Phone.press(key);
		return true;
	}

	// --- script assembler (layout: ScriptInterpreter's comment, scripts.py)

	static final class Asm {
		final ByteArrayOutputStream cmds = new ByteArrayOutputStream();
		final java.util.Vector<Object[]> labels = new java.util.Vector<Object[]>();
		int count;

		DataOutputStream op(int code) throws IOException {
			count++;
			DataOutputStream o = new DataOutputStream(new ByteArrayOutputStream()) {
				@Override
				public void close() throws IOException {
					byte[] body = ((ByteArrayOutputStream) out).toByteArray();
					new DataOutputStream(cmds).writeShort(body.length);
					cmds.write(body);
				}
			};
			o.writeByte(code);
			return o;
		}

		void set(String name, int value) throws IOException {
			DataOutputStream o = op(16);
			o.writeUTF(name);
			o.writeInt(value);
			o.close();
		}

		void ifNot(byte[] cond, int target) throws IOException {
			DataOutputStream o = op(12);
			o.write(cond);
			o.writeShort(target);
			o.close();
		}

		void jump(int target) throws IOException {
			DataOutputStream o = op(75);
			o.writeShort(target);
			o.close();
		}

		void go(String label) throws IOException {
			DataOutputStream o = op(62);
			o.writeUTF(label);
			o.close();
		}

		void label(String name) throws IOException {
			labels.add(new Object[] { name, Integer.valueOf(count) });
			DataOutputStream o = op(114);
			o.writeUTF(name);
			o.close();
		}

		ScriptInterpreter script() throws IOException {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeShort(labels.size());
			for (Object[] l : labels) {
				out.writeUTF((String) l[0]);
				out.writeShort(((Integer) l[1]).intValue());
			}
			out.writeShort(count);
			out.write(cmds.toByteArray());
			ScriptInterpreter s = new ScriptInterpreter();
			s.scriptName = "test";
			try {
				java.lang.reflect.Field data = ScriptInterpreter.class.getDeclaredField("scriptData");
				java.lang.reflect.Field reader = ScriptInterpreter.class.getDeclaredField("reader");
				data.setAccessible(true);
				reader.setAccessible(true);
				data.set(s, bytes.toByteArray());
				reader.set(s, new ByteStreamReader(bytes.toByteArray()));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			s.reset(); // reads the labels and steps over the command count, as a talk start does
			java.lang.reflect.Field length;
			try {
				length = ScriptInterpreter.class.getDeclaredField("codeLength");
				length.setAccessible(true);
				length.setInt(s, count);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return s;
		}
	}

	static byte[] cond(boolean any, byte[]... terms) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(terms.length);
		out.writeByte(any ? 1 : 0);
		for (byte[] t : terms)
			out.write(t);
		return bytes.toByteArray();
	}

	static byte[] var(String name, int op, String operand) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeUTF(name);
		out.writeByte(op);
		out.writeUTF(operand);
		return bytes.toByteArray();
	}

	static byte[] quest(int id, int op, String operand) throws IOException {
		return term(1, id, op, operand);
	}

	static byte[] item(int id, int op, String operand) throws IOException {
		return term(2, id, op, operand);
	}

	static byte[] term(int kind, int id, int op, String operand) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(kind);
		out.writeShort(id);
		out.writeByte(op);
		out.writeUTF(operand);
		return bytes.toByteArray();
	}

	static int evaluate(byte[] cond) {
		Condition c = new Condition();
		c.parse(new ByteStreamReader(cond));
		return c.evaluate();
	}
}
