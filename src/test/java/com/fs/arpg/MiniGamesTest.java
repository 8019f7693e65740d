package com.fs.arpg;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/**
 * The mini-games and the tutorials as the shipped scripts start them in a new game: the trial
 * keeper (试炼使者 on map 1, /ts1.dat) offers the rhythm game (script op 86 0), the flying stage
 * (op 86 1 6, or the boss stage: op 86 1 0, 2, 3) and the controls tutorial (op 99 0, /t1); the
 * village head's quest runs the quest page tutorial (op 99 2, /t3). Then the rules they rest on:
 * the rhythm game's timing, the stage's damage, kill and boss ends (also run again on one stage)
 * and its revive prompt's 否.
 */
public class MiniGamesTest {
	private static final String KEEPER = "\u8bd5\u70bc\u4f7f\u8005";
	/** Set to 1 by a mini-game that is won (RhythmGame.render, StageScene.render). */
	private static final String WON = "\u6e38\u620f\u7ed3\u675f";

	@Before
	public void nextToTheKeeperInANewGame() {
		Phone.start();
		if (Game.player == null)
			newGame();
		untilFreePlay();
		// the keeper stands two tiles right of the start
		walkTo(RoleManager.getInstance().getEntity(KEEPER), Phone.RIGHT);
		Game.setVar(WON, 0);
	}

	private static void newGame() {
		waitUntil("the new game's first dialog", 30000, new Phone.Condition() {
			public boolean holds() {
				// 新游戏 is the menu's first entry; the menu takes keys once its loading is over
				Navigator nav = Game.navigator;
				if (nav == null)
					return false;
				if (nav.gameState == 0 && FrameCounter.depth == 1)
					Phone.press(Phone.FIRE);
				return nav.gameState == 2 && nav.dialogOpen;
			}
		});
	}

	/** Walks the hero up to the role until he faces it: RIGHT from its left, UP from below. */
	private static void walkTo(final Monster role, final int facing) {
		waitUntil("the hero in front of " + role.name, 5000, new Phone.Condition() {
			public boolean holds() {
				Player hero = Game.player;
				if (facing == Phone.RIGHT && hero.y != role.y)
					Phone.hold(hero.y < role.y ? Phone.DOWN : Phone.UP, 1);
				else if (facing == Phone.UP && hero.x != role.x)
					Phone.hold(hero.x < role.x ? Phone.RIGHT : Phone.LEFT, 1);
				else if (facing == Phone.RIGHT ? role.x - hero.x > 16 || hero.direction != 3
						: hero.y - role.y > 16 || hero.direction != 0)
					Phone.hold(facing, 1);
				else
					return true;
				return false;
			}
		});
	}

	@Test
	public void rhythmGameFromTheKeeperScoresTimedDigitsAndHandsTheEndBack() {
		talkToTheKeeper(1);
		final RhythmGame game = Game.rhythmGame;
		assertNotNull("op 86 0 made the rhythm game", game);
		assertTrue(Game.navigator.inCutscene);
		int[][] track = (int[][]) get(game, "track");
		assertEquals("selectTrack(2): four notes", 4, track.length);
		long start = ((Long) get(game, "startTime")).longValue();
		for (int i = 0; i < track.length; i++) {
			// press the shown digit 150 ms before its target time (the window is 200 ms either side)
			final long due = start + track[i][2] - 150;
			waitUntil("note " + i + "'s window", 5000, new Phone.Condition() {
				public boolean holds() {
					return System.currentTimeMillis() >= due;
				}
			});
			Phone.press('0' + track[i][1]);
			assertTrue("note " + i + " hit", track[i][3] >> 16 != 0);
		}
		waitUntil("the game's end", 2000, new Phone.Condition() {
			public boolean holds() {
				return Game.rhythmGame == null;
			}
		});
		assertEquals("all notes hit: won", 1, Game.getVar(WON));
		assertFalse(Game.navigator.inCutscene);
		assertScriptWentOnWith("\u8282\u594f\u8bd5\u70bc\u7ed3\u675f\uff01"); // 节奏试炼结束！
	}

	@Test
	public void rhythmGameEndsOnAWrongDigitInTheWindowAKeyTooEarlyOrNoKey() {
		// as op 86 0 sets it up, one game per case; a note's window is its time +-200 ms
		long end = playNote(1400);
		assertTrue("a wrong digit inside the window ends at once", end < 1600);
		end = playNote(600);
		assertTrue("a digit before the window ends at once", end < 800);
		end = playNote(-1);
		assertTrue("no key ends the game only after the window", end > 1700);
		// a digit pressed while the loop stands still (as pauseApp stops it) reaches the game
		// after the window; held down, it ends the game too
		RhythmGame game = new RhythmGame();
		game.selectTrack(0);
		Game.canvas.pause();
		Game.rhythmGame = game;
		Game.navigator.inCutscene = true;
		game.reset(1);
		Game.canvas.keyPressed('0');
		final long resume = System.currentTimeMillis() + 2000;
		waitUntil("the window's end", 3000, new Phone.Condition() {
			public boolean holds() {
				return System.currentTimeMillis() >= resume;
			}
		});
		Game.canvas.begin();
		Phone.frames(3);
		RhythmGame held = Game.rhythmGame;
		Game.canvas.keyReleased('0');
		assertNull("a key held after the window ends the game", held);
		assertFalse(Game.navigator.inCutscene);
		assertEquals("none was won", 0, Game.getVar(WON));
	}

	@Test
	public void flyingStageFromTheKeeperMovesWithDigitsAndArrowsAndEndsWhenTheHeroFalls() {
		flyingStage(1);
		StageScene stage = Game.stage;
		assertNotNull("op 86 1 6 made the stage", stage);
		assertTrue(Game.navigator.inMenu);
		assertEquals(6, ((Integer) get(stage, "gameState")).intValue());
		assertEquals("outside.mid", get(MusicPlayer.getInstance(), "track"));
		int x = ((Integer) get(stage, "heroX")).intValue();
		int y = ((Integer) get(stage, "heroY")).intValue();
		Phone.hold('4', 3);
		assertTrue("4 moves left", ((Integer) get(stage, "heroX")).intValue() < x);
		Phone.hold(Phone.RIGHT, 6);
		assertTrue("RIGHT moves right", ((Integer) get(stage, "heroX")).intValue() > x);
		Phone.hold('2', 3);
		assertTrue("2 moves up", ((Integer) get(stage, "heroY")).intValue() < y);
		Phone.hold(Phone.DOWN, 10);
		assertEquals("DOWN moves down to the bottom edge", 310, ((Integer) get(stage, "heroY")).intValue());
		// the next shot that hits ends stage 6 (the hero is left with 1 hp)
		Game.player.hp = 30;
		waitUntil("the hero shot down", 15000, new Phone.Condition() {
			public boolean holds() {
				return Game.stage == null;
			}
		});
		assertEquals(1, Game.player.hp);
		assertEquals("lost", 0, Game.getVar(WON));
		assertFalse(Game.navigator.inMenu);
		Game.player.hp = Game.player.maxHp;
		assertScriptWentOnWith("\u98de\u884c\u8bd5\u70bc\u7ed3\u675f\uff01"); // 飞行试炼结束！
	}

	@Test
	public void flyingStageBeamsHitWithTheHerosAttackAndFifteenKillsWin() {
		Game.player.bonusAttack += 1000;
		Game.player.recalcStats();
		try {
			flyingStage(1);
			final StageScene stage = Game.stage;
			waitUntil("an enemy shot down", 10000, new Phone.Condition() {
				public boolean holds() {
					aimAtAnEnemy(stage);
					return ((Integer) get(stage, "killCount")).intValue() > 0;
				}
			});
			Game.player.hp = Game.player.maxHp;
			int target = ((Integer) get(stage, "killTarget")).intValue();
			set(stage, "killCount", new Integer(target - 1));
			waitUntil("the fifteenth kill", 10000, new Phone.Condition() {
				public boolean holds() {
					if (Game.stage == null)
						return true;
					aimAtAnEnemy(stage);
					return false;
				}
			});
			// (the script's next op 86, which drops the stage, clears 游戏结束 again)
			assertEquals("ended by the kills", target, ((Integer) get(stage, "killCount")).intValue());
			assertTrue("not by a fall", Game.player.hp > 1);
			assertScriptWentOnWith("\u98de\u884c\u8bd5\u70bc\u7ed3\u675f\uff01");
		} finally {
			Game.player.bonusAttack -= 1000;
			Game.player.recalcStats();
			Game.player.hp = Game.player.maxHp;
		}
	}

	@Test
	public void bossStageTakesTheAttackLessHalfItsDefenseAndEndsWithTheBoss() {
		Game.player.bonusAttack += 100; // the boss lasts until it has fired (from tick 20)
		Game.player.recalcStats();
		try {
			flyingStage(2);
			final StageScene stage = Game.stage;
			assertNotNull("op 86 1 0, 2 and 3 made and ran the boss stage", stage);
			assertTrue(((Boolean) get(stage, "bossActive")).booleanValue());
			assertEquals("boss.mid", get(MusicPlayer.getInstance(), "track"));
			waitUntil("a beam on the boss", 5000, new Phone.Condition() {
				public boolean holds() {
					return ((Integer) get(stage, "bossHp")).intValue() < 60000;
				}
			});
			int damage = ((Integer) get(stage, "heroAttack")).intValue() - 100 / 2;
			assertEquals("each beam takes attack - defense/2", 0, (60000 - ((Integer) get(stage, "bossHp")).intValue()) % damage);
			set(stage, "bossHp", new Integer(1));
			waitUntil("the boss's fall", 10000, new Phone.Condition() {
				public boolean holds() {
					return Game.stage == null;
				}
			});
			assertTrue(((Boolean) get(stage, "bossDefeated")).booleanValue());
			assertScriptWentOnWith("\u98de\u884c\u8bd5\u70bc\u7ed3\u675f\uff01");
		} finally {
			Game.player.bonusAttack -= 100;
			Game.player.recalcStats();
			Game.player.hp = Game.player.maxHp;
		}
	}

	/** A script that runs the boss fight twice, then the kill stage twice, on one stage: each starts anew. */
	@Test
	public void aStageRunAgainStartsAnew() throws IOException {
		PlayTest.Asm a = new PlayTest.Asm();
		int[] subs = { 0, 2, 3, 2, 3, 1, 1, 5 }; // op 86 1 sub; 3 and 1 wait for the stage's end
		for (int i = 0; i < subs.length; i++) {
			DataOutputStream o = a.op(86);
			o.writeByte(1);
			o.writeByte(subs[i]);
			o.close();
		}
		ScriptInterpreter script = a.script();
		Game.player.bonusAttack += 100;
		Game.player.recalcStats();
		try {
			Game.activeListener = script;
			waitingAt(script, 3); // the first fight
			StageScene stage = Game.stage;
			set(stage, "bossHp", new Integer(1));
			waitingAt(script, 5); // the second fight
			assertTrue("the boss is whole again", ((Integer) get(stage, "bossHp")).intValue() > 30000);
			set(stage, "bossHp", new Integer(1));
			waitingAt(script, 6); // a kill stage
			Phone.frames(2);
			assertFalse("no boss in the kill stage", ((Boolean) get(stage, "bossActive")).booleanValue());
			set(stage, "killCount", get(stage, "killTarget"));
			waitingAt(script, 7); // the kill stage again
			Phone.frames(2);
			assertEquals("its kills count from 0", 0, ((Integer) get(stage, "killCount")).intValue());
			assertSame(stage, Game.stage);
			set(stage, "killCount", get(stage, "killTarget"));
			waitUntil("the stage dropped", 5000, new Phone.Condition() {
				public boolean holds() {
					return Game.stage == null;
				}
			});
		} finally {
			Game.player.bonusAttack -= 100;
			Game.player.recalcStats();
			Game.player.hp = Game.player.maxHp;
		}
	}

	/** Keeps the hero whole until the script waits after its command pc - 1. */
	private static void waitingAt(final ScriptInterpreter script, final int pc) {
		waitUntil("the script at " + pc, 15000, new Phone.Condition() {
			public boolean holds() {
				Game.player.hp = Game.player.maxHp;
				return script.pc == pc;
			}
		});
	}

	/** A fall outside stage 6 asks for a revival and holds the stage; 否 ends the game as in play. */
	@Test
	public void bossStageFallPromptsARevivalAndNoEndsTheGame() {
		flyingStage(2);
		final StageScene stage = Game.stage;
		Game.player.hp = 1;
		waitUntil("the revive prompt", 15000, new Phone.Condition() {
			public boolean holds() {
				return stage.messageBox.isActive() && !((Boolean) get(stage.messageBox, "opening")).booleanValue();
			}
		});
		assertEquals(109, stage.messageBox.mode);
		int tick = ((Integer) get(stage, "tick")).intValue();
		Phone.frames(3);
		assertEquals("held", tick, ((Integer) get(stage, "tick")).intValue());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		final Navigator nav = Game.navigator;
		waitUntil("the closing text", 5000, new Phone.Condition() {
			public boolean holds() {
				return nav.textOverlay && ((Boolean) get(nav, "messageDone")).booleanValue();
			}
		});
		assertEquals(Player.storyText, new String((char[]) get(nav, "loadingText")));
		Phone.press(Phone.SOFT2);
		waitUntil("the main menu", 5000, new Phone.Condition() {
			public boolean holds() {
				return Game.navigator != nav;
			}
		});
		newGame();
		untilFreePlay();
		assertFalse("no stage in the new game", Game.navigator.inMenu);
	}

	@Test
	public void tutorialFromTheKeeperTakesOnlyTheRequiredKeyAndHandsTheEndBack() {
		talkToTheKeeper(3);
		final CharacterScreen screen = Game.navigator.sceneManager;
		assertTrue("op 99 0 runs /t1", screen.tutorialActive);
		assertEquals("a dialog first", 8, screen.tutorialMode);
		Phone.press(Phone.FIRE);
		Phone.frames(2);
		assertEquals("then a message", 203, screen.tutorialMode);
		Phone.press(Phone.DOWN);
		assertTrue("a message closes only with 5", Game.navigator.tooltip.isActive());
		Phone.press(Phone.FIRE);
		Phone.frames(2);
		assertEquals("then the wait for UP", 204, screen.tutorialMode);
		int step = screen.currentStep;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals("DOWN and 5 are refused", step, screen.currentStep);
		assertTrue(screen.waiting);
		Phone.press(Phone.UP);
		assertTrue("UP taken", screen.currentStep > step);
		untilFreePlay();
		assertFalse(screen.tutorialActive);
		assertNull("the end handed back once", Game.navigator.listener);
		Phone.frames(5);
		assertFalse("and no other talk started", Game.navigator.dialogOpen);
	}

	@Test
	public void questTutorialFromTheVillageHeadOpensThePageHighlightsItAndClosesIt() {
		walkTo(RoleManager.getInstance().getEntity("\u6751\u957f"), Phone.UP); // 村长
		Phone.press(Phone.FIRE);
		waitUntil("the quest page", 8000, new Phone.Condition() {
			public boolean holds() {
				Navigator nav = Game.navigator;
				if (nav.choiceOpen && !((Boolean) get(nav, "dialogClosed")).booleanValue())
					Phone.press('1'); // 愿意效劳: the quest, then op 99 2 (/t3)
				else if (nav.dialogOpen || nav.tooltip.isActive() && !nav.sceneManager.tutorialActive)
					Phone.press(Phone.FIRE);
				else
					Phone.frames(1);
				return nav.sceneManager.tutorialActive && nav.cutsceneActive;
			}
		});
		CharacterScreen screen = Game.navigator.sceneManager;
		assertEquals("/t3 opens the quest page (state 4)", 4, screen.state);
		Phone.frames(2);
		// the highlight (0, 40, 240, 120): two red frames, inset 0-3 px as they blink
		int[] shot = Phone.screen();
		boolean left = false;
		for (int x = 0; x < 5; x++)
			left |= (shot[100 * 240 + x] & 0xFFFFFF) == 0xFF0000;
		assertTrue("the highlight's left edge", left);
		Phone.press(Phone.FIRE);
		untilFreePlay();
		assertFalse("the end closes the page", Game.navigator.cutsceneActive);
		assertNull(Game.navigator.listener);
	}

	/** Steers the hero under the lowest enemy still above him (the beams go straight up). */
	private static void aimAtAnEnemy(StageScene stage) {
		int[][] enemies = (int[][]) get(stage, "hostileBullets");
		int x = -1, lowest = -1;
		for (int i = ((Integer) get(stage, "hostilePoolStart")).intValue(); i <= ((Integer) get(stage, "hostilePoolEnd"))
				.intValue(); i++) {
			int y = enemies[i][0] & 0xFFFF;
			if (enemies[i][4] >>> 24 != 0 && enemies[i][1] != 0 && y < 200 && y > lowest) {
				lowest = y;
				x = enemies[i][0] >> 16;
			}
		}
		int hero = ((Integer) get(stage, "heroX")).intValue();
		if (x >= 0 && Math.abs(x - hero) > 5)
			Phone.hold(x < hero ? Phone.LEFT : Phone.RIGHT, 1);
		else
			Phone.frames(1);
	}

	/**
	 * Starts a rhythm game as op 86 0 does and presses a wrong digit at the given ms after the
	 * start (-1: none). Returns the game's time (ms) when it ended.
	 */
	private static long playNote(final long pressAt) {
		final RhythmGame game = new RhythmGame();
		game.selectTrack(0);
		Game.rhythmGame = game;
		Game.navigator.inCutscene = true;
		game.reset(1);
		final long start = ((Long) get(game, "startTime")).longValue();
		int[] note = ((int[][]) get(game, "track"))[0];
		if (pressAt >= 0) {
			waitUntil("the press time", 3000, new Phone.Condition() {
				public boolean holds() {
					return System.currentTimeMillis() - start >= pressAt;
				}
			});
			// (a key that the rhythm game takes is not queued for the hero)
			Phone.press(note[1] != 0 ? '0' : '2');
		}
		waitUntil("the game's end", 3000, new Phone.Condition() {
			public boolean holds() {
				return Game.rhythmGame == null;
			}
		});
		assertEquals("the note was not hit", 0, note[3] >> 16);
		assertFalse(Game.navigator.inCutscene);
		// the time of the judging that ended it
		return ((Integer) get(game, "elapsed")).intValue();
	}

	/** Talks to the keeper (the hero faces him) and picks a trial: 1 rhythm, 2 flying, 3 tutorial. */
	private static void talkToTheKeeper(int choice) {
		Phone.press(Phone.FIRE);
		choose(choice);
	}

	/** The flying trial, then its stage: 1 the kill stage, 2 the boss. */
	private static void flyingStage(int choice) {
		talkToTheKeeper(2);
		choose(choice);
	}

	private static void choose(int choice) {
		waitUntil("the keeper's choices", 5000, new Phone.Condition() {
			public boolean holds() {
				// the choices take keys once their panel has slid in
				if (Game.navigator.choiceOpen && !((Boolean) get(Game.navigator, "dialogClosed")).booleanValue())
					return true;
				if (Game.navigator.dialogOpen)
					Phone.press(Phone.FIRE);
				else
					Phone.frames(1);
				return false;
			}
		});
		Phone.press('0' + choice);
		Phone.frames(2);
	}

	/** The script that started the game went on: its message shows, then it ends. */
	private static void assertScriptWentOnWith(String message) {
		waitUntil("the script's message", 2000, new Phone.Condition() {
			public boolean holds() {
				return Game.navigator.tooltip.isActive();
			}
		});
		assertEquals(message, new String((char[]) get(Game.navigator.tooltip, "text")));
		untilFreePlay();
	}

	/** Closes dialogs and messages until no script runs. */
	private static void untilFreePlay() {
		waitUntil("free play", 10000, new Phone.Condition() {
			public boolean holds() {
				Navigator nav = Game.navigator;
				if (nav.dialogOpen || nav.tooltip.isActive())
					Phone.press(Phone.FIRE);
				else
					Phone.frames(1);
				return (Game.activeListener == null || Game.activeListener.isFinished()) && !nav.dialogOpen
						&& !nav.tooltip.isActive() && !nav.sceneManager.tutorialActive;
			}
		});
	}

	private static void waitUntil(String what, long millis, Phone.Condition condition) {
		try {
			Phone.waitFor(what, condition, millis);
		} catch (AssertionError e) {
			st("FAIL " + what);
			throw e;
		}
	}

	/** What a timed-out wait saw. */
	private static void st(String at) {
		Navigator n = Game.navigator;
		if (n == null || Game.player == null)
			return;
		System.err.println(at + ": tutorial " + n.sceneManager.tutorialActive + " step " + n.sceneManager.currentStep + " dialog "
				+ n.dialogOpen + " choices " + n.choiceOpen + " message " + n.tooltip.isActive() + " script "
				+ (Game.activeListener == null ? "-" : Game.activeListener.scriptName + ":" + Game.activeListener.pc) + " hero "
				+ Game.player.x + "," + Game.player.y + " menu " + n.cutsceneActive + " rhythm " + Game.rhythmGame + " stage "
				+ Game.stage);
	}

	static Object get(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
