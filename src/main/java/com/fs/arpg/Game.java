package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * The game's global state, all static: the MIDlet and canvas, the scene objects, the display
 * layers, the table of named game variables, random numbers, item definitions and the save game
 * in the record store.
 */
public final class Game {
	/** Record store that holds the one save game, as its first record. */
	private static final String SAVE_STORE = "arpgsave";

	public static GameMidlet midlet;

	/** The canvas and its main loop (clearing canvas.running ends the game). */
	public static FrameCounter canvas;

	/** The community platform (online ranking, QQ community). */
	public static Platform platform;

	/** The desktop shortcut link of the login panel. */
	public static LinkProvider linkProvider;

	public static Navigator navigator;
	public static Player player;

	/** The scene script that runs now (scene script, NPC talk, a monster's death script). */
	public static ScriptInterpreter activeListener;

	/** The purchase menu (opened by the right soft key in play). */
	public static Menu actionMenu;

	/** The map of the scene; empty until a script loads one (a save can be loaded into it). */
	public static GameMap map = new GameMap();

	/** The flying stage while a script runs it, else null. */
	public static StageScene stage;

	/** The rhythm game while a script runs it, else null. */
	public static RhythmGame rhythmGame;

	/** Drawn under everything else of the scene. */
	public static Layer bottomLayer = new Layer();

	/** The hero, NPCs, monsters and boxes, in depth order. */
	public static Layer spriteLayer = new Layer();

	/** Drawn over the map's foreground: projectiles, items on the ground. */
	public static Layer topLayer = new Layer();

	/** Set while a script runs the sub-script it called (script op 27 sets it, its end clears it). */
	public static boolean skipping;

	/** Script flag that the scene-load command (script op 33) clears. */
	public static boolean waiting;

	/**
	 * Level records per scene (ScriptInterpreter.restoreStates), keyed by the decimal scene index:
	 * byte[] of short-length-prefixed records. Empty unless something puts records in.
	 */
	public static Hashtable savedStates = new Hashtable();

	/** Highest record index of savedStates that restoreStates applies. */
	public static int maxSaveIndex;

	/** The save game as read by loadSaveData or written by writeSave; null if there is none. */
	public static byte[] saveData;

	/**
	 * Carrier billing mode from the JAD property "Game-Mode" (default 0). 2: an offer's text must
	 * be read to its end before it is sent, and until the levels are bought a death offers a free
	 * revive; 21: purchases skip the confirmation screen.
	 */
	public static int gameMode;

	/** Carrier channel from the JAD property "Channel": 2 appends the "Term" property to link URLs. */
	public static int channel;

	/** Login page from the JAD property "Login-URL" (absent or "null": none). */
	public static String loginUrl;

	/** Name shown for the login link when there is no desktop link. */
	public static String defaultLinkName;

	/** Texts of the main menu's help and about panels. */
	public static char[] helpText;
	public static char[] aboutText;

	/**
	 * The game variables by name: script variables, flags, counters and statistics (the
	 * achievements read them). Values are Integers; an absent name reads as 0.
	 */
	private static Hashtable vars = new Hashtable();

	private static Random generator = new Random();

	private Game() {
	}

	public static int getVar(String name) {
		Integer value = (Integer) vars.get(name);
		return value == null ? 0 : value.intValue();
	}

	public static void setVar(String name, int value) {
		vars.put(name, new Integer(value));
	}

	/** Adds to a variable (a counter or statistic). */
	public static void addStat(String name, int amount) {
		setVar(name, getVar(name) + amount);
	}

	/** Forgets every variable (a new game). */
	public static void resetStats() {
		vars.clear();
	}

	/** A random number from min to max, both included (min when max is not above it). */
	public static int random(int min, int max) {
		if (max <= min) {
			return min;
		}
		return min + generator.nextInt(max - min + 1);
	}

	public static ItemDef getItem(short id) {
		return ItemDef.get(id);
	}

	/**
	 * Part of the save game: short count, then count x {UTF name, int value}. load reads the same.
	 */
	public static void save(DataOutputStream out) throws IOException {
		out.writeShort(vars.size());
		Enumeration names = vars.keys();
		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();
			out.writeUTF(name);
			out.writeInt(((Integer) vars.get(name)).intValue());
		}
	}

	public static void load(DataInputStream in) throws IOException {
		vars.clear();
		int count = in.readShort();
		for (int i = 0; i < count; i++) {
			String name = in.readUTF();
			setVar(name, in.readInt());
		}
	}

	/**
	 * Stores the save game in the record store (replacing the old one) and keeps it as saveData.
	 */
	public static void writeSave(byte[] data) {
		saveData = data;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(SAVE_STORE, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
		} finally {
			close(store);
		}
	}

	/** Reads the save game from the record store into saveData (null if there is none). */
	public static void loadSaveData() {
		saveData = null;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(SAVE_STORE, false);
			if (store.getNumRecords() > 0) {
				saveData = store.getRecord(1);
			}
		} catch (Exception e) {
		} finally {
			close(store);
		}
	}

	public static boolean hasSave() {
		return saveData != null && saveData.length > 0;
	}

	private static void close(RecordStore store) {
		if (store == null) {
			return;
		}
		try {
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
