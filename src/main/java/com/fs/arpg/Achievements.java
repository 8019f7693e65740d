package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Singleton holding achievement state. Arrays are indexed by achievement id (0..53), and claimed
 * and unlockTimes have 64 slots, so ids must stay below 64. It also keeps the play records that
 * the stats page shows (best damage, wealth and level, boss times) and the play time.
 */
public final class Achievements { //成就
	private int level;
	public int trackedGold;
	public int maxLevel;
	public int boss1Time;
	public int boss2Time;
	public int boss3Time;
	public int extraBossTime;
	private int itemCount;
	public int boss4Time;
	private int questCount;
	private int dungeonCount;
	private String[] statTexts = new String[9];
	private Hashtable savedCounters = new Hashtable();
	private String[] counterKeys = new String[] { 
	/* 0 */"升级", "买钱", "当前金钱", "花费金钱", "开锁", "开宝箱", 
	/* 6 */"支线任务", "主线任务", "任务",
	/* 9 */"杀死敌人", "复活一次", "获得武器", "获得防具", "武器防具神品", "真气回复",
	/* 15 */"生命回复", "使用神水", "发必杀技", "天书技能", "青元技能", "玄天技能", "所有技能",
	/* 22 */"连击数", "杀boss1", "杀boss2", "杀boss3", "杀boss4" };
	private long[] unlockTimes;
	public int points;
	long unlockedMask = 0;
	/**
	 * Seconds played, counted by check() while the game runs freely; saved with the achievements.
	 */
	public int playTime;
	private long lastCheckTime;
	private int playMillis;
	public String[] titles = new String[] { 
	/* 0 */"升级了！", "小试身手", "初露锋芒", "勤学苦练", "孜孜不倦", 
	/* 5 */"小有所成", "无与伦比", "登峰造极", "武学大师", "无欲无求", 
	/* 10 */"天下无双", "通晓天书", "通晓青元", "通晓玄天", "出神入化", 
	/* 15 */"一探究竟", "探囊取宝", "寻宝狂人", "武器达人", "防具达人",
	/* 20 */"无懈可击", "燃眉之急", "柳暗花明", "探囊妙手", "金山银山",
	/* 25 */"富可敌国", "一掷千金", "散尽家财", "手到擒来", "得心应手",
	/* 30 */"心灵手巧", "随心而动", "乐于助人", "乐善好施", "任劳任怨",
	/* 35 */"坚定不移", "十全十美", "以一敌百", "浑身是胆", "横扫千军",
	/* 40 */"神鬼乱舞", "伏虎英雄", "安渡冥河", "狐假虎威", "命不该绝",
	/* 45 */"行云流水", "连绵不绝", "生生不息","真气充盈","有如神助","毁天灭地","青梅竹马","师门情深","主仆同心"};
	private String[] descriptions = new String[] { 
	/* 0 */"等级达到2级。", "等级达到10级。", "等级达到20级。", "等级达到30级。", "等级达到40级。", "等级达到50级。", "等级达到60级。",
			"等级达到70级。", "等级达到80级。", "等级达到90级。", "等级达到100级。",
			/* 11 */"学习满所有天书系技能。", "学习满所有青元系技能。", "学习满所有玄天系技能。", "所有技能全部学习满。", 
			"开启第一个上锁的宝箱", "开启三十个宝箱", "开启五十个宝箱", "获得所有武器", "获得所有防具", "所有装备全部炼化为满级",
			/* 21 */"第一次购买金钱", "第一次得到升级材料", "开启破宝钥匙", "财富达到10万", "财富达到50万", "花费金钱10万", "花费金钱50万",
			/* 28 */"第一次开锁", "打开10个上锁宝箱", "打开30个上锁宝箱",
			/* 31 */"第一个支线", "完成10个支线任务", "完成所有支线任务", "完成10个主线任务", "完成所有主线任务", "完成所有任务",
			/* 37 */"杀死100个敌人", "杀死500个敌人。", "杀死1000个敌人。", "杀掉巨妖。", "杀掉虎头狮身兽。", "杀掉摆渡人", "杀掉火狐",
			"在游戏中复活一次。", 
			/* 45 */"连击数达到50", "连击数达到100", "使用100个回血药", "使用100个真气药", "使用30个神仙茶", "发100个必杀技",
			/* 51 */"所有对话后苏婉好感度最高", "所有对话后丁当好感度最高", "所有对话后小玉好感度最高"
			};

	private String[] rewardTexts = new String[] { 
	/* 0 */ "", "", "", "", "10000金", "", "", "", "", 
	/* 9 */ "", "10000金", "", "", "", "", 
	/* 15 */"", "", "", "", "", "", "", 
	/* 22 */"", "", "", "", "", "", "", 
	/* 29 */ "", "", "", "", "", 
	/* 34 */ "", "", "", "", "", "", 
	/* 40 */ "", "", "", "", "",
	/* 45 */ "", "", "", "", "", "", "", "", "", "", ""
	};
	/**
	 * Point award per achievement id, added once when that id is claimed.
	 */
	public short[] pointValues = new short[] { 10, 15, 20, 25, 30, 40, 50, 60,
			70, 80, 150, 30, 30, 30, 50, 10, 30, 50, 100, 100, 200, 50, 50, 50,
			50, 50, 50, 50, 100, 30, 50, 10, 30, 100, 10, 20, 50, 30, 50, 100,
			50, 100, 150, 25, 50, 75, 100, 50, 20, 30, 10, 10, 100, 150, 50, 50, 50 };
	public boolean[] claimed = new boolean[64];
	/**
	 * 完成达到多少检查
	 */
	private int[] firstIds = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	private short[] firstThresholds = { 2, 10, 20, 30, 40, 50, 60, 70, 80, 90,
			100 };
	private int[] secondIds = { 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22,
			23, 24, 25, 26, 27, 29, 30 };
	private int[] secondValues = { 9, 9, 9, 27, 1, 30, 50, 7, 6, 19, 1, 1, 1,
			100000, 500000, 100000, 500000, 10, 30 };
	private String[] secondKeys = { "天书技能", "青元技能", "玄天技能", "所有技能", "开锁",
			"开宝箱", "开宝箱", "获得武器", "获得防具", "武器防具神品", "买钱", "升级材料", "开启仙锁决",
			"当前金钱", "当前金钱", "花费金钱", "花费金钱", "开锁", "开锁" };

	private int[] thirdIds = { 31, 33, 37, 38, 39, 40, 41, 42, 43 };
	private int[] thirdValues = { 1, 6, 100, 500, 1000, 1, 1, 1, 1 };
	private String[] thirdKeys = { "支线任务", "支线任务", "杀死敌人", "杀死敌人", "杀死敌人",
			"杀boss1", "杀boss2", "杀boss3", "杀boss4" };

	private int[] fourthIds = { 44, 47, 48, 49, 50 };
	private int[] fourthValues = { 1, 100, 100, 30, 100 };
	private String[] fourthKeys = { "复活一次", "生命回复", "真气回复", "使用神水", "发必杀技" };

	private static Achievements instance;

	/**
	 * The instance is created on first call and reused afterwards.
	 */
	public static Achievements getInstance() {
		if (instance == null) {
			instance = new Achievements();
		}
		return instance;
	}

	private Achievements() {
		unlockTimes = new long[64];
	}

	public final String[] getStatTexts() {
		statTexts[0] = level + "";
		statTexts[1] = trackedGold + "";
		statTexts[2] = maxLevel + "";
		statTexts[3] = Game.getVar("杀死敌人") + "";
		statTexts[4] = boss1Time == 0 ? "无" : formatSeconds(boss1Time);
		statTexts[5] = boss2Time == 0 ? "无" : formatSeconds(boss2Time);
		statTexts[6] = boss3Time == 0 ? "无" : formatSeconds(boss3Time);
		statTexts[7] = extraBossTime == 0 ? "无" : formatSeconds(extraBossTime);
		statTexts[8] = boss4Time == 0 ? "无" : formatSeconds(boss4Time);
		return statTexts;
	}

	private static String formatSeconds(int seconds) {
		return seconds + "s";
	}

	/**
	 * Keeps the highest level seen. A lower value is ignored.
	 */
	public final void raiseLevel(int level) {
		if (this.level <= level) {
			this.level = level;
		}
	}

	/**
	 * Record layout, which readFrom must mirror: 64 × (long time, boolean claimed), then points
	 * and eleven ints in this order, then a short entry count and that many (UTF key, short value)
	 * pairs, then the play time (int).
	 */
	public final void writeTo(DataOutputStream out) {
		try {
			int len = unlockTimes.length;
			for (int i = 0; i < len; i++) {
				out.writeLong(unlockTimes[i]);
				out.writeBoolean(claimed[i]);
			}
			out.writeInt(points);
			out.writeInt(level);
			out.writeInt(trackedGold);
			out.writeInt(maxLevel);
			out.writeInt(boss1Time);
			out.writeInt(boss2Time);
			out.writeInt(boss3Time);
			out.writeInt(extraBossTime);
			out.writeInt(itemCount);
			out.writeInt(boss4Time);
			out.writeInt(questCount);
			out.writeInt(dungeonCount);
			// Refresh every counter from Game.getVar before writing, so the stored map reflects
			// current values.
			len = counterKeys.length;
			int value;
			for (int i = 0; i < len; i++) {
				value = Game.getVar(counterKeys[i]);
				savedCounters.put(counterKeys[i], new Integer(value));
			}
			// Counts only positive entries, using the same value > 0 test as the write loop below, so
			// the short count equals the pairs actually written.
			int pairCount = 0;
			Enumeration counterValues = savedCounters.elements();
			while (counterValues.hasMoreElements()) {
				value = ((Integer) counterValues.nextElement()).intValue();
				if (value > 0)
					pairCount++;
			}
			out.writeShort(pairCount);
			Enumeration savedKeys = savedCounters.keys();

			String key;
			while (savedKeys.hasMoreElements()) {
				key = (String) savedKeys.nextElement();
				value = ((Integer) savedCounters.get(key)).intValue();
				if (value > 0) {
					out.writeUTF(key);
					// Values above 32767 do not fit in the short and come back altered on read.
					out.writeShort((short) value);
				}
			}
			out.writeInt(playTime);
		} catch (Exception ex) {

		}
	}

	public final void readFrom(DataInputStream in) {
		try {
			int len = unlockTimes.length;
			for (int i = 0; i < len; i++) {
				unlockTimes[i] = in.readLong();

				claimed[i] = in.readBoolean();
			}
			points = in.readInt();
			level = in.readInt();
			trackedGold = in.readInt();
			maxLevel = in.readInt();
			boss1Time = in.readInt();
			boss2Time = in.readInt();
			boss3Time = in.readInt();
			extraBossTime = in.readInt();
			itemCount = in.readInt();
			boss4Time = in.readInt();
			questCount = in.readInt();
			dungeonCount = in.readInt();

			// Read pairs are merged into savedCounters. Keys absent from the stream keep whatever
			// value they had.
			short pairCount = in.readShort();
			String key;
			int value;
			for (int i = 0; i < pairCount; i++) {
				key = in.readUTF();
				value = in.readShort();
				savedCounters.put(key, new Integer(value));
			}
			playTime = in.readInt();
		} catch (Exception ex) {

		}
	}

	/**
	 * Id ranges by the tables' last ids: ids 0–10 get no progress part, 11–30 use the second
	 * tables, 31–43 the third, and 44 and up the fourth.
	 */
	public final char[] getDescription(int id) {
		StringBuffer text = new StringBuffer();
		text.append(descriptions[id]);
		if (id >= this.firstIds.length) {
			if (id <= this.secondIds[this.secondIds.length - 1]) {
				int i = indexOf(id, this.secondIds);
				// The "(key/target)" hint appears only for an id in the table (28 is not), for
				// targets above 2 and only until the achievement is claimed.
				if (this.secondIds[i] == id && this.secondValues[i] > 2 && !this.claimed[id]) {
					text.append("&").append("(")
							.append(Game.getVar(this.secondKeys[i]))
							.append("/").append(this.secondValues[i]).append(
									")");
				}
			} else if (id <= this.thirdIds[this.thirdIds.length - 1]) {
				int i = indexOf(id, this.thirdIds);
				if (this.thirdValues[i] > 2 && !this.claimed[id]) {
					text.append("&").append("(")
							.append(Game.getVar(this.thirdKeys[i])).append(
									"/").append(this.thirdValues[i]).append(")");
				}
			} else {
				int i = indexOf(id, this.fourthIds);
				if (this.fourthValues[i] > 2 && !this.claimed[id]) {
					text.append("&").append("(")
							.append(Game.getVar(this.fourthKeys[i]))
							.append("/").append(this.fourthValues[i]).append(
									")");
				}
			}
		}
		if (rewardTexts[id].length() > 0) {
			text.append("&奖励：").append(rewardTexts[id]);
		}
		return text.toString().toCharArray();
	}

	/**
	 * Returns 0, not -1, when id is absent, so a caller then reads the first entry's data.
	 */
	private static int indexOf(int id, int[] ids) {
		int len = ids.length;
		for (int i = 0; i < len; i++) {
			if (id == ids[i])
				return i;
		}
		return 0;
	}

	public final void reset() {
		claimed = new boolean[64];
		unlockTimes = new long[64];
		for (int i = 0; i < 64; i++) {
			// Default times run 64 down to 1, so under the descending sort in getSortedIds,
			// unlocked-equal entries keep ascending id order.
			unlockTimes[i] = 64 - i;
		}
		points = 0;
		level = 0;
		trackedGold = 0;
		maxLevel = 0;
		boss1Time = 0;
		boss2Time = 0;
		boss3Time = 0;
		extraBossTime = 0;
		itemCount = 0;
		boss4Time = 0;
		questCount = 0;
		dungeonCount = 0;
		savedCounters.clear();
		playTime = 0;
	}

	/**
	 * group selects 0–3. Any other value leaves sortedIds null. The result is ordered by
	 * unlockTimes, largest first.
	 */
	public final int[] getSortedIds(int group) {
		int[] sortedIds = null;
		if (group == 0) {
			sortedIds = new int[firstIds.length];
			System.arraycopy(firstIds, 0, sortedIds, 0, sortedIds.length);
		}
		if (group == 1) {
			sortedIds = new int[secondIds.length];
			System.arraycopy(secondIds, 0, sortedIds, 0, sortedIds.length);
		}
		if (group == 2) {
			sortedIds = new int[thirdIds.length];
			System.arraycopy(thirdIds, 0, sortedIds, 0, sortedIds.length);
		}
		if (group == 3) {
			sortedIds = new int[fourthIds.length];
			System.arraycopy(fourthIds, 0, sortedIds, 0, sortedIds.length);
		}
		int len = sortedIds.length;
		for (int i = 0; i < len; i++) {
			for (int j = i + 1; j < len; j++) {
				if (unlockTimes[sortedIds[i]] < unlockTimes[sortedIds[j]]) {
					// XOR swap is valid here because j > i, so the two slots are never the same
					// element.
					sortedIds[i] ^= sortedIds[j];
					sortedIds[j] ^= sortedIds[i];
					sortedIds[i] ^= sortedIds[j];
				}
			}
		}
		return sortedIds;
	}

	/**
	 * Unlocks each unclaimed id whose value from Game.getVar reaches its threshold. claimed
	 * stops a second award of points or reward.
	 */
	private void checkGroup(int[] ids, String[] keys, int[] thresholds) {
		int len = ids.length;
		for (int i = 0; i < len; i++) {
			if (!claimed[ids[i]]) {
				if (Game.getVar(keys[i]) >= thresholds[i]) {
					unlockTimes[ids[i]] = FrameCounter.now;
					claimed[ids[i]] = true;
					grantReward(ids[i]);
					// 1L because ids go past 31 and an int shift would wrap.
					unlockedMask |= (1L << ids[i]);
					points += pointValues[ids[i]];
				}
			}
		}
	}

	/**
	 * Called once per free-play frame: counts the play time, then checks every achievement. A gap
	 * of a second or more between calls (menus, scripts, pauses) is not counted.
	 */
	public final void check() {
		long now = System.currentTimeMillis();
		long gap = now - lastCheckTime;
		if (lastCheckTime != 0 && gap > 0 && gap < 1000) {
			playMillis += (int) gap;
			playTime += playMillis / 1000;
			playMillis %= 1000;
		}
		lastCheckTime = now;
		checkAll();
	}

	public final void checkAll() {
		// Cleared first, so the mask holds only ids unlocked during this pass.
		unlockedMask = 0;
		int len = firstIds.length;
		for (int i = 0; i < len; i++) {
			if (!claimed[firstIds[i]]) {
				if (Game.player.getRealm() >= firstThresholds[i]) {
					unlockTimes[firstIds[i]] = FrameCounter.now;
					claimed[firstIds[i]] = true;
					grantReward(firstIds[i]);
					unlockedMask |= (1L << firstIds[i]);
					points += pointValues[firstIds[i]];
				}
			}
		}
		checkGroup(secondIds, secondKeys, secondValues);
		checkGroup(thirdIds, thirdKeys, thirdValues);
		checkGroup(fourthIds, fourthKeys, fourthValues);
	}

	/**
	 * Only ids 4 and 10 pay out, matching their rewardTexts entries.
	 */
	private static void grantReward(int id) {
		switch (id) {
		case 4:
		case 10:
			Game.player.addMoney(10000);
			Game.navigator.enqueueMessage("获得10000金".toCharArray());
			break;
		default:
			break;
		}
	}
}
