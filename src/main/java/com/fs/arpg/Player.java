/*
 * Keeps the hero's stats, bag, equipment and learned skills, and drives the hero each frame.
 * update reads input, regenerates, auto-uses potions, starts attacks, skills, slides and jumps,
 * moves through the sprite layer and fires map scripts; onAnimationEnd closes each action and
 * returns the hero to state 2. Hits arrive through onHitByEnemy and onHitByMover and can end in
 * die, while rollAttack and castSkill produce the hero's own damage. Derived values are rebuilt by
 * recalcStats from base, bonus and skill-percent fields, so code that changes those fields calls
 * it afterwards. loadRole must run before save or load, since both use the bodyParts, animation
 * lists and part ids it builds.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player extends Actor {
	/**
	 * Looping overlay loaded from animation 84 in loadRole; render draws it at the hero while
	 * invulnerable, and startInvulnerable restarts it.
	 */
	private Animation popup;
	public static String storyText = "缘起，缘尽，何时了……||莫非谢无华又要身隔两界不能再续前缘了吗?|执仙剑，诛妖魔|重返修真界|打破因果轮回的枷锁！";
	/**
	 * Ring of captured sprite pixels for attack sequences 16 to 19, created with capacity 3 when
	 * an attack starts in update and filled and drawn in render.
	 */
	private AfterImageBuffer afterImages;
	/**
	 * Set by die so that a second call does nothing; cleared by load and on every update frame
	 * that runs with hp above zero.
	 */
	boolean dead;
	/**
	 * True during a slide or jump; movement then skips the blocking test and moves by step plus
	 * slideOffset.
	 */
	boolean moving;
	/**
	 * Refreshed from the map after each move or blocked move; update starts a slide or a jump from
	 * these flags.
	 */
	private boolean canSlide;
	private boolean canJump;
	/**
	 * Target tile from Game.map.getJumpTarget, in the packed form that onAnimationEnd unpacks.
	 */
	private int jumpTarget;
	short[] dropIds;
	int dropX;
	int dropY;
	ScriptInterpreter deathDialog;
	int skillPoints;
	private int pendingSkill;
	/**
	 * Frame counters that update lowers toward zero; the key-1 cast (slotB) sets cooldownA and the
	 * key-7 cast (slotA) sets cooldownB.
	 */
	int cooldownA;
	int cooldownB;
	/**
	 * Per-frame step sizes for a slide, filled in update: four steps of 10 px, then distance % 10.
	 */
	private int[] slideSteps;
	/**
	 * Frames left in the slide; slideTotal keeps the starting count so the slide code can tell how
	 * many frames have passed.
	 */
	private byte slideCounter;
	private byte slideTotal;
	private int slideOffset;
	int defense;
	/**
	 * Spent by active skills and kept in 0..maxTrueQi by addTrueQi; separate from qi, the 0..100
	 * gauge of the super skill.
	 */
	int trueQi;
	/**
	 * Added together with skillQiRegen to trueQi once every 32 frames in update.
	 */
	int qiRegen;
	private int skillQiRegen;
	int spiritRegen;
	int maxTrueQi;
	private int accuracy;
	int critical;
	int evasion;
	private int level = 1;
	long expGained;
	/**
	 * Experience needed for the next level, 150 * level * level; levelUp and recalcStats both set
	 * it again.
	 */
	long expToNextRealm = 150L;
	/**
	 * Percent cut from the damage that is left after defense is subtracted, in both hit handlers.
	 */
	int defensePercent;
	/**
	 * Animation sets from loadRole, indexed [mode][state]; selectAnimation picks the entry for the
	 * current mode and state.
	 */
	private AnimationSet[][] bodyParts;
	/**
	 * Row of bodyParts in use. In mode 1 isActive and isAttacking are false; in mode 2 isAttacking
	 * is always true.
	 */
	int mode;
	/**
	 * Read by loadRole. Entries 0 to 2 are the skill-cast animations and entry 3 is the super
	 * skill, as chosen in update.
	 */
	SkillAnimation[] attackAnims;
	SkillAnimation[] skillAnims;
	/**
	 * Additive stat bonuses, saved and loaded; recalcStats adds them to the base values.
	 */
	int bonusHp;
	int bonusQi;
	int bonusAttack;
	int bonusDefense;
	int bonusCritical;
	int bonusAccuracy;
	int bonusEvasion;
	/**
	 * Saved and loaded as unsigned bytes, so only values 0..255 survive a save.
	 */
	int progressStep;
	public int progressStage;
	/**
	 * Growth values. levelUp raises baseAttack and baseDefense on every level, and baseCritical
	 * and baseEvasion under the rules it keeps.
	 */
	int baseHp = 300;
	int baseQi = 260;
	int baseAttack = 25;
	int baseDefense = 5;
	int baseCritical = 10;
	int baseAccuracy = 20;
	int baseEvasion = 10;
	int hpRecovery;
	int qiRecovery;
	/**
	 * Set by the action key in onKey; onAnimationEnd then runs the next combo step even when the
	 * attack key is up.
	 */
	boolean comboQueued;
	/**
	 * Ends in update once invulnerableTime ticks have passed since invulnerableStart. While it is
	 * set, hits and negative addTrueQi calls are ignored.
	 */
	boolean invulnerable = false;
	int invulnerableStart;
	int invulnerableTime;
	/**
	 * Bag keyed by item id with one entry per id; stackable items carry a count.
	 */
	SortedShortMap items;
	/**
	 * Six slots. Equipment of definition type t goes in slot t - 1, as removeItem and useItem
	 * index it.
	 */
	InventoryItem[] equippedItems = new InventoryItem[6];
	private String[] textCache;
	/**
	 * Active skill book, 0..2. It selects a nine-entry block of the skill tables and the effect
	 * templates that reloadSkillEffects loads.
	 */
	public int bookIndex = 0;
	/**
	 * 1 after a key-1 cast and 7 after a key-7 cast; castSkill reads it to choose the damage slot
	 * and the layout.
	 */
	private int selectedSkill = 0;
	/**
	 * When set, the next reloadSkillEffects call reloads the effect templates for bookIndex and
	 * clears the flag.
	 */
	public boolean dirty;
	/**
	 * Set by applySkills: slotB is the highest learned skill among the first three of the book's
	 * nine, and slotA among the last three.
	 */
	private int slotA;
	private int slotB;
	public SkillAnimation currentAnim;
	public int attackPercent;
	int skillCritical;
	int skillEvasion;
	int skillAccuracy;
	/**
	 * Blocks input in update and onKey while an action plays; onAnimationEnd, endSuperSkill and
	 * playTalkAnim clear it.
	 */
	boolean busy;
	boolean superSkillActive;
	private int superSkillIndex = 0;
	private int superSkillCount = 3;
	/**
	 * Key the player must press next, a random value 0..9; the bossKill animation shows action 10
	 * + key.
	 */
	private int superSkillKey = -1;
	/**
	 * -1 when idle. During a prompt it counts frames, and a count above 30 ends the super skill.
	 */
	private int superSkillTimer = -1;
	boolean superSkillPrompt = false;
	private boolean attackReady;
	public StatusEffect onHitEffect;
	public StatusEffect activeBuff;
	private int skillHpPercent;
	private int skillQiPercent;
	private int skillPartBonus;
	private int skillDamageBonus;
	private int skillDefensePercent;
	private int skillAttackPercent;
	private int expPercent;
	private int reservedValue;
	private int reservedIndex = -1;
	private int money = 0;
	private int iron = 0;
	/**
	 * Potions used automatically by autoRestoreHp, autoRestoreTrueQi, autoUseQi and update;
	 * refreshPotions picks them again from the bag.
	 */
	InventoryItem hpPotion;
	InventoryItem energyPotion;
	private InventoryItem spiritPotion;
	private RoleManager sprites = null;
	private SpriteLoader spriteLoader;
	public boolean superSkillUnlocked = false;
	/**
	 * Super-skill gauge, capped at 100 by addQi. A super skill needs the full 100 and resets the
	 * gauge to 0.
	 */
	int qi = 0;
	/**
	 * Amount still to be added to qi; update moves it over 2 per frame.
	 */
	int qiRestore = 0;
	/**
	 * Set when an HP potion is auto-used; render plays Navigator.menuAnim at the hero once and
	 * then clears it.
	 */
	public boolean showHealEffect;
	/**
	 * HP before the latest hit, set just before damage; autoRestoreHp raises it when a potion
	 * heals above it.
	 */
	private int lastHp;
	/**
	 * Reset to -1 at the end of each update; the super-skill prompt treats any other value as a
	 * press.
	 */
	private int pointerX = -1;
	private int pointerY = -1;
	/**
	 * Screen point of the next super-skill prompt, chosen at random by nextSuperSkill and copied
	 * to bossKill.
	 */
	private int markX = 0;
	private int markY = 0;
	/**
	 * Skill-point cost of each skill: three books of nine skills, each book made of three groups
	 * of three.
	 */
	public int[] skillCosts = {0, 2, 5, 3, 6, 9, 5, 8, 12, 0, 2, 5, 3, 6, 9, 5, 8, 12,
			0, 2, 5, 3, 6, 9, 5, 8, 12};
	/**
	 * Sized from skillCosts so that every skill table lines up by skill index.
	 */
	public boolean[] learnedSkills = new boolean[skillCosts.length];
	/**
	 * Passive bonus kind for the six passive skills of each book, indexed bookIndex * 6 + l in
	 * applySkills: 0 attack %, 1 defense %, 2 qi %, 4 hp %, 6 critical, 9 qi regen.
	 */
	private byte[] skillBonusTypes = {0, 0, 0, 6, 6, 6, 1, 1, 1, 4, 4, 4, 9, 9, 9, 2, 2, 2};
	/**
	 * trueQi spent to cast each skill, indexed by skill index.
	 */
	private short[] skillQiCosts = {20, 40, 70, 0, 0, 0, 80, 100, 120, 50, 65, 85, 0, 0, 0, 80, 100, 120, 95, 110, 125, 0, 0, 0, 120, 130, 150};
	/**
	 * Cooldown in frames after a cast, indexed by skill index.
	 */
	private byte[] skillCooldowns = {10, 10, 10, 0, 0, 0, 30, 30, 30, 10, 10, 10, 0, 0, 0, 50, 50, 50, 20, 20, 20, 0, 0, 0, 30, 30, 30};
	/**
	 * Per skill: percent of attack dealt by casts (flat damage for skills 9 to 11 in
	 * calcSkillDamage), and the amount a passive bonus adds.
	 */
	private int[] skillValues = {200, 250, 300, 10, 5, 5, 5, 5, 5, 1000, 1200, 1600, 10, 5, 5, 10, 10, 10, 200, 250, 300, 10, 2, 1, 1, 10, 10};
	/**
	 * Set by levelUp at levels 40 and 50; update shows storyChars once no map script is running.
	 */
	private boolean storyPending;
	private char[] storyChars;
	/** The hero's role (role1.dat); SpriteLoader.templates gives its body-part image ids. */
	RoleData template;
	/** Body-part images, one per part id (getEquipIds). */
	Image[] partImages;
	/** Percent by which the drop rolls of the monsters the hero kills shrink (Monster.update). */
	int luck;
	/** Lowers the upper bound of the scripts' random numbers (script op 102). */
	int randomHighCut;
	/** A boss fight runs; the boss's death ends it. */
	boolean inBattle;
	/** Set while the hero is transformed: the action table and sequence to return to (Navigator.resetScene). */
	AnimationSet savedAnimation;
	int savedAction;
	boolean transformed;
	/** Scripted walk (script ops 100 and 101): route tiles packed tileX << 8 | tileY, then the point to reach. */
	short[] walkPath;
	int startX;
	int startY;
	/** The status a weapon hit may put on monsters, and the weapon kind (0: criticals x1.5, others x2). */
	Behavior weaponStatus;
	int weaponType;

	/**
	 * Gets the shared caches and managers, makes a 60-entry bag, and starts visible in state 2,
	 * the idle state that update returns to when no key is held.
	 */
	public Player() {
		ImageCache.getInstance();
		sprites = RoleManager.getInstance();
		spriteLoader = SpriteLoader.getInstance();
		items = new SortedShortMap(60);
		moveSpeed = 8;
		state = 2;
		visible = true;
	}

	public final int getItemCount() {
		return items.size();
	}

	public final void addMoney(int amount) {
		money += amount;
	}

	/**
	 * Records the amount in the spending stat. The balance is not checked here; hasMoney is the
	 * separate check.
	 */
	public final void spendMoney(int amount) {
		Game.addStat("花费金钱", amount);
		money -= amount;
	}

	public final boolean hasMoney(final int amount) {
		if (money >= amount) {
			return true;
		}
		return false;
	}

	public final int getMoney() {
		return money;
	}

	/**
	 * Each step is a full level-up, which includes refilling HP and true qi.
	 */
	public final void advanceLevels(int times) {
		for (int i = 0; i < times; ++i) {
			levelUp();
		}
	}

	public final int getRealm() {
		return level;
	}

	public final void dropItems() {
		final GameMap map = Game.map;
		final int len = dropIds.length;
		for (int i = 0; i < len; ++i) {
			final ItemDef item = Game.getItem(dropIds[i]);
			if (item == null) {
				// Without a template, a negative id is dropped as item 1400 once per 50: -120
				// gives three drops. dropIds must be set before this call and is null
				// afterwards.
				while (dropIds[i] < 0) {
					map.dropItem((short) 1400, dropX, dropY, 96, 80);
					dropIds[i] += 50;
				}
			} else {
				map.dropItem(item.id, dropX, dropY, item.spreadX, item.spreadY);
			}
		}
		dropIds = null;
	}

	public final void addQi(final int amount) {
		qi += amount;
		if (qi >= 100) {
			qi = 100;
		}
	}

	/**
	 * The save layout is positional, and load reads it back field for field. ScriptInterpreter.bookUnlocked
	 * and the InventoryItem booster counts are static but travel with the player.
	 */
	public final void save(final DataOutputStream dataOutputStream) throws IOException {
		int length = attackAnims.length;
		for (int i = 0; i < length; ++i) {
			dataOutputStream.writeBoolean(attackAnims[i].unlocked);
		}
		length = skillAnims.length;
		for (int i = 0; i < length; ++i) {
			dataOutputStream.writeBoolean(skillAnims[i].unlocked);
		}
		length = learnedSkills.length;
		for (int i = 0; i < length; ++i) {
			dataOutputStream.writeBoolean(learnedSkills[i]);
		}
		dataOutputStream.writeUTF(name);
		dataOutputStream.writeShort(x);
		dataOutputStream.writeShort(y);
		dataOutputStream.writeByte(direction);
		dataOutputStream.writeByte(skillPoints);
		dataOutputStream.writeBoolean(superSkillUnlocked);
		dataOutputStream.writeBoolean(ScriptInterpreter.bookUnlocked);
		dataOutputStream.writeByte(bookIndex);
		dataOutputStream.writeShort(bodyParts[mode][1].getPart(0));
		dataOutputStream.writeShort(skillAttackPercent);
		dataOutputStream.writeShort(reservedValue);
		dataOutputStream.writeShort(expPercent);
		dataOutputStream.writeShort(reservedIndex);
		dataOutputStream.writeShort(qiRegen);
		dataOutputStream.writeShort(spiritRegen);
		dataOutputStream.writeShort(hp);
		dataOutputStream.writeInt(defense);
		dataOutputStream.writeShort(defensePercent);
		dataOutputStream.writeInt(trueQi);
		dataOutputStream.writeInt(maxTrueQi);
		dataOutputStream.writeShort(accuracy);
		dataOutputStream.writeShort(critical);
		dataOutputStream.writeShort(evasion);
		dataOutputStream.writeShort(level);
		dataOutputStream.writeLong(expGained);
		dataOutputStream.writeShort(bonusHp);
		dataOutputStream.writeShort(bonusQi);
		dataOutputStream.writeShort(bonusAttack);
		dataOutputStream.writeShort(bonusDefense);
		dataOutputStream.writeShort(bonusCritical);
		dataOutputStream.writeShort(bonusAccuracy);
		dataOutputStream.writeShort(bonusEvasion);
		dataOutputStream.writeByte(progressStage);
		dataOutputStream.writeByte(progressStep);
		dataOutputStream.writeShort(baseHp);
		dataOutputStream.writeShort(baseQi);
		dataOutputStream.writeInt(baseAttack);
		dataOutputStream.writeInt(baseDefense);
		dataOutputStream.writeShort(baseCritical);
		dataOutputStream.writeShort(baseAccuracy);
		dataOutputStream.writeShort(baseEvasion);
		dataOutputStream.writeShort(hpRecovery);
		dataOutputStream.writeShort(qiRecovery);
		dataOutputStream.writeInt(money);
		dataOutputStream.writeByte(skillPartBonus);
		final short[] equipIds = this.getEquipIds();
		for (int i = 0; i < equipIds.length; ++i) {
			dataOutputStream.writeShort(equipIds[i]);
		}
		final int count = items.size();
		dataOutputStream.writeShort(count);
		for (int i = 0; i < count; ++i) {
			final InventoryItem item = (InventoryItem) items.valueAt(i);
			item.save(dataOutputStream);
		}
		length = this.equippedItems.length;
		for (int i = 0; i < length; ++i) {
			if (equippedItems[i] == null) {
				dataOutputStream.writeBoolean(false);
			} else {
				dataOutputStream.writeBoolean(true);
				dataOutputStream.writeShort(equippedItems[i].def.id);
			}
		}
		dataOutputStream.writeShort(InventoryItem.maxHpBoostsTaken);
		dataOutputStream.writeShort(InventoryItem.maxQiBoostsTaken);
		dataOutputStream.writeShort(InventoryItem.attackBoostsTaken);
		dataOutputStream.writeShort(InventoryItem.defenseBoostsTaken);
	}

	/**
	 * Returns the template's own array, so changes that load makes to it persist; gives an empty
	 * array when loadRole set no parts.
	 */
	private short[] getEquipIds() {
		if (template.partIds == null) {
			return new short[0];
		}
		return template.partIds;
	}

	/**
	 * Preset 99 puts a level-9 item 200 in slot 0 without adding it to the bag. Preset 1 empties
	 * slots 0 and 1, equips item 201 and adds it to the bag. Any other value returns before
	 * recalcStats.
	 */
	final void equipPreset(final int preset) {
		if (preset == 99) {
			if (equippedItems[0] != null) {
				equippedItems[0].unequip();
				equippedItems[0] = null;
			}
			final InventoryItem item = new InventoryItem(Game.getItem((short) 200));
			item.level = 9;
			equippedItems[0] = item;
			equippedItems[0].equip();
		} else {
			if (preset != 1) {
				return;
			}
			if (equippedItems[0] != null) {
				equippedItems[0].unequip();
				equippedItems[0] = null;
			}
			if (equippedItems[1] != null) {
				equippedItems[1].unequip();
				equippedItems[1] = null;
			}
			equippedItems[0] = new InventoryItem(Game.getItem((short) 201));
			equippedItems[0].equip();
			final InventoryItem item = equippedItems[0];
			// Same bag insert as addItem: a unique item is stored and counted by type, and a
			// stackable one joins an existing stack or becomes a new entry.
			if (!item.isStackable()) {
				items.put(item.getId(), item);
				if (item.def.type == 2) {
					Game.addStat("获得防具", 1);
				}
				if (item.def.type == 1) {
					Game.addStat("获得武器", 1);
				}
				if (item.def.type == 9) {
					Game.addStat("升级材料", 1);
				}
			} else {
				final InventoryItem existing = (InventoryItem) items.get(item.getId());
				if (existing != null) {
					++existing.count;
				} else {
					items.put(item.getId(), item);
					refreshPotions();
				}
			}
		}
		this.recalcStats();
	}

	/**
	 * The expPercent bonus is taken from the experience already stored, before amount is added.
	 * The loop can give several levels: at level 1 with 0 stored, 700 passes 150 (level 2, 550
	 * left), then 600 is needed and the loop stops.
	 */
	public final void addExp(final int amount) {
		expGained += expGained * expPercent / 100L;
		expGained += amount;
		while (expGained >= expToNextRealm) {
			expGained -= expToNextRealm;
			levelUp();
		}
	}

	/**
	 * Gives one skill point and fixed growth, rebuilds stats, then refills HP and true qi. Below
	 * level 10, critical and evasion grow on every level. From level 10 they grow on one level in
	 * each interval, and only while both are under 25. expToNextRealm becomes 150 * level * level,
	 * which is 600 at level 2.
	 */
	private void levelUp() {
		this.level++;
		if (level == 40 || level == 50) {
			String message = "修为提升，可以继续炼化仙剑离天了！";
			storyPending = true;
			storyChars = message.toCharArray();
		}
		final Achievements records = Achievements.getInstance();
		if (records.maxLevel <= level) {
			records.maxLevel = level;
		}
		skillPoints++;
		baseAttack += 10;
		baseDefense += 5;
		if (level < 10) {
			baseCritical++;
			baseEvasion++;
		} else if (baseCritical < 25 && baseEvasion < 25) {
			// At level 13 the interval is 13 / 10 + 1 = 2 and 13 % 2 == 1, so both rise; at level
			// 12 they do not.
			final int interval = level / 10 + 1;
			if (level % interval == interval - 1) {
				baseCritical++;
				baseEvasion++;
			}
		}
		expToNextRealm = 150 * level * level;
		Game.navigator.showMessageAnim();
		this.recalcStats();
		hp = maxHp;
		trueQi = maxTrueQi;
		lastHp = hp;
	}

	/**
	 * Returns level, stats, experience and skill percents to new-game values. It gives one each of
	 * items 507 to 527 without counting them in the stats, and clears the game stats and
	 * achievements before rebuilding the derived stats.
	 */
	public final void resetForNewGame() {
		level = 1;
		bookIndex = 0;
		skillHpPercent = 0;
		skillQiPercent = 0;
		skillDefensePercent = 0;
		skillAttackPercent = 0;
		reservedValue = 0;
		expPercent = 0;
		reservedIndex = -1;
		hp = 300;
		trueQi = 260;
		defense = 0;
		maxTrueQi = 300;
		maxHp = 260;
		accuracy = 0;
		critical = 0;
		evasion = 0;
		expGained = 0L;
		expToNextRealm = 150L;
		bonusHp = 0;
		bonusQi = 0;
		bonusAttack = 0;
		bonusDefense = 0;
		bonusCritical = 0;
		bonusAccuracy = 0;
		bonusEvasion = 0;
		baseAttack = 25;
		baseDefense = 10;
		baseCritical = 12;
		baseAccuracy = 20;
		baseEvasion = 12;
		activeBuff = null;
		currentAnim = null;
		dead = false;
		for (int i = 507; i <= 527; ++i) {
			addItem((short) i, 1, false);
		}
		Game.resetStats();
		Achievements.getInstance().reset();
		resetSkillBonuses();
		this.recalcStats();
	}

	/**
	 * Reads fields in exactly the order save writes them; a change to either method needs the same
	 * change in the other.
	 */
	public final void load(final DataInputStream dataInputStream) throws IOException {
		dead = false;
		invulnerable = false;
		activeBuff = null;
		int length = this.attackAnims.length;
		for (int i = 0; i < length; ++i) {
			attackAnims[i].unlocked = dataInputStream.readBoolean();
		}
		length = this.skillAnims.length;
		for (int i = 0; i < length; ++i) {
			skillAnims[i].unlocked = dataInputStream.readBoolean();
		}
		this.learnedSkills = new boolean[this.skillCosts.length];
		length = this.learnedSkills.length;
		for (int i = 0; i < length; ++i) {
			learnedSkills[i] = dataInputStream.readBoolean();
		}
		name = dataInputStream.readUTF();
		// The saved position is applied through the sprite layer, not written straight into x and
		// y.
		this.pathTo(dataInputStream.readShort(), dataInputStream.readShort());
		direction = dataInputStream.readByte();
		// Read as unsigned to match the byte that was written, so values up to 255 survive.
		skillPoints = (dataInputStream.readByte() & 0xFF);
		superSkillUnlocked = dataInputStream.readBoolean();
		ScriptInterpreter.bookUnlocked = dataInputStream.readBoolean();
		bookIndex = (dataInputStream.readByte() & 0xFF);
		bodyParts[mode][1].setPart(dataInputStream.readShort());
		skillAttackPercent = dataInputStream.readShort();
		reservedValue = dataInputStream.readShort();
		expPercent = dataInputStream.readShort();
		reservedIndex = dataInputStream.readShort();
		qiRegen = dataInputStream.readShort();
		spiritRegen = dataInputStream.readShort();
		hp = dataInputStream.readShort();
		defense = dataInputStream.readInt();
		defensePercent = dataInputStream.readShort();
		trueQi = dataInputStream.readInt();
		maxTrueQi = dataInputStream.readInt();
		accuracy = dataInputStream.readShort();
		critical = dataInputStream.readShort();
		evasion = dataInputStream.readShort();
		level = dataInputStream.readShort();
		expGained = dataInputStream.readLong();
		bonusHp = dataInputStream.readShort();
		bonusQi = dataInputStream.readShort();
		bonusAttack = dataInputStream.readShort();
		bonusDefense = dataInputStream.readShort();
		bonusCritical = dataInputStream.readShort();
		bonusAccuracy = dataInputStream.readShort();
		bonusEvasion = dataInputStream.readShort();
		progressStage = (dataInputStream.readByte() & 0xFF);
		progressStep = (dataInputStream.readByte() & 0xFF);
		baseHp = dataInputStream.readShort();
		baseQi = dataInputStream.readShort();
		baseAttack = dataInputStream.readInt();
		baseDefense = dataInputStream.readInt();
		baseCritical = dataInputStream.readShort();
		baseAccuracy = dataInputStream.readShort();
		baseEvasion = dataInputStream.readShort();
		hpRecovery = dataInputStream.readShort();
		qiRecovery = dataInputStream.readShort();
		money = dataInputStream.readInt();
		skillPartBonus = dataInputStream.readByte();
		final short[] equipIds = this.getEquipIds();
		final int partCount = equipIds.length;
		// partImages is reused when it is large enough. Only parts whose id changed are evicted
		// from the cache and loaded again.
		if (partImages == null || partImages.length < partCount) {
			partImages = new Image[partCount];
		}
		for (int i = 0; i < partCount; ++i) {
			final short id;
			if ((id = dataInputStream.readShort()) != equipIds[i]) {
				ImageCache.getInstance().evict(equipIds[i]);
				partImages[i] = ImageCache.getInstance().getImage(id);
				equipIds[i] = id;
			}
		}
		items.clear();
		final short itemCount = dataInputStream.readShort();
		for (int i = 0; i < itemCount; ++i) {
			final InventoryItem itemEntry = new InventoryItem();
			itemEntry.load(dataInputStream);
			items.put(itemEntry.getId(), itemEntry);
		}
		final int slotCount = equippedItems.length;
		for (int i = 0; i < slotCount; ++i) {
			equippedItems[i] = null;
			if (dataInputStream.readBoolean()) {
				final short id = dataInputStream.readShort();
				// Equipped items are looked up in the bag that was just loaded, so each slot holds
				// the same object as its bag entry; an id missing from the bag leaves the slot
				// null.
				equippedItems[i] = getItem(id);
			}
		}
		InventoryItem.maxHpBoostsTaken = dataInputStream.readShort();
		InventoryItem.maxQiBoostsTaken = dataInputStream.readShort();
		InventoryItem.attackBoostsTaken = dataInputStream.readShort();
		InventoryItem.defenseBoostsTaken = dataInputStream.readShort();
		applyDirection();
		applySkills();
		this.recalcStats();
		for (int i = 0; i < this.equippedItems.length; ++i) {
			final InventoryItem item = this.equippedItems[i];
			if (item != null) {
				item.equipped = true; // its bonuses are in the loaded bonus fields
				item.unequip();
				item.equip();
			}
		}
		animation.apply(Game.player);
		this.dirty = true;
		this.superSkillPrompt = false;
		superSkillActive = false;
		superSkillIndex = 0;
		superSkillTimer = -1;
		this.reloadSkillEffects();
	}

	/**
	 * Stat ids follow getStatName. Ids with no case here only trigger recalcStats. HP is not
	 * capped here, but recalcStats then clamps it to maxHp. A negative money amount is also
	 * recorded as spending.
	 */
	public final void addStatValue(final int stat, final int amount) {
		switch (stat) {
		case 0: {
			hp += amount;
			break;
		}
		case 1: {
			baseDefense += amount;
			break;
		}
		case 8: {
			Game.player.addExp(amount);
			break;
		}
		case 9: {
			if (amount < 0) {
				Game.addStat("花费金钱", -amount);
			}
			money += amount;
			break;
		}
		case 10: {
			iron += amount;
			break;
		}
		case 11: {
			skillPoints += amount;
			break;
		}
		default: {
			break;
		}
		}
		this.recalcStats();
	}

	/**
	 * Any id without a case gives the fallback text.
	 */
	public static String getStatName(final int stat) {
		switch (stat) {
		case 0: {
			return "生命";
		}
		case 1: {
			return "防御力";
		}
		case 2: {
			return "攻击力";
		}
		case 3: {
			return "怒气";
		}
		case 5: {
			return "暴击";
		}
		case 6: {
			return "命中";
		}
		case 7: {
			return "闪避";
		}
		case 8: {
			return "经验";
		}
		case 9: {
			return "金钱";
		}
		case 10: {
			return "精铁";
		}
		case 11: {
			return "真元";
		}
		default: {
			return "不知道";
		}
		}
	}

	/**
	 * Each percent applies to the result of the step before it, so attack bonuses compound. Base
	 * 25 plus bonus 5 is 30; attackPercent 10 makes 33; skillAttackPercent 10 then adds 33 * 10 /
	 * 100 = 3, giving 36. HP and true qi are clamped to the new maxima, and lastHp follows HP.
	 */
	public final void recalcStats() {
		this.expToNextRealm = 150 * this.level * this.level;
		maxHp = bonusHp + baseHp;
		maxTrueQi = bonusQi + baseQi;
		maxHp += maxHp * skillHpPercent / 100;
		maxTrueQi += maxTrueQi * skillQiPercent / 100;
		lastHp = (hp = (hp > maxHp ? maxHp : hp));
		trueQi = (trueQi > maxTrueQi ? maxTrueQi : trueQi);
		attack = bonusAttack + baseAttack;
		attack += attack * attackPercent / 100;
		defense = bonusDefense + baseDefense;
		defense += defense * skillDefensePercent / 100;
		attack += attack * skillAttackPercent / 100;
		critical = bonusCritical + baseCritical + skillCritical;
		evasion = bonusEvasion + baseEvasion + skillEvasion;
	}

	/**
	 * The stream holds a skipped short, stat id/value pairs, the body-part animation grid indexed
	 * [mode][state], an optional set that is read and discarded, two animation lists separated
	 * by a skipped byte, a page of texts (ubyte count, count x UTF) and the body-part image ids
	 * (ubyte count, count x short). Read errors end loading at that point.
	 */
	public final void loadRole(final String filename) {
		template = new RoleData();
		template.id = RoleManager.parseRoleId(filename);
		try {
			final DataInputStream dataInputStream = this.sprites.openRoleStream(filename);
			dataInputStream.readShort();
			final short statCount = dataInputStream.readShort();
			for (int i = 0; i < statCount; ++i) {
				final short stat = dataInputStream.readShort();
				switch (stat) {
				case 0: {
					hp = dataInputStream.readShort();
					maxHp = hp;
					break;
				}
				case 1: {
					defense = dataInputStream.readShort();
					break;
				}
				case 2: {
					attack = dataInputStream.readShort();
					break;
				}
				case 3: {
					trueQi = dataInputStream.readShort();
					maxTrueQi = trueQi;
					break;
				}
				case 5: {
					critical = dataInputStream.readShort();
					break;
				}
				case 6: {
					accuracy = dataInputStream.readShort();
					break;
				}
				case 7: {
					evasion = dataInputStream.readShort();
					break;
				}
				default: {
					break;
				}
				}
			}
			final int modeCount = dataInputStream.read();
			bodyParts = new AnimationSet[modeCount][];
			for (int k = 0; k < modeCount; ++k) {
				final int stateCount = dataInputStream.read() & 0xFF;
				bodyParts[k] = new AnimationSet[stateCount];
				for (int l = 0; l < stateCount; ++l) {
					bodyParts[k][l] = AnimationSet.read(dataInputStream);
				}
			}
			if (dataInputStream.readBoolean()) {
				AnimationSet.read(dataInputStream);
			}
			// direction and state must be valid before applyState picks the first animation.
			direction = 1;
			applyState();
			attackAnims = readAnims(dataInputStream);
			dataInputStream.readByte();
			skillAnims = readAnims(dataInputStream);
			final int textCount = dataInputStream.readByte() & 0xFF;
			final String[] textPage = new String[textCount];
			for (int i = 0; i < textCount; ++i) {
				textPage[i] = dataInputStream.readUTF();
			}
			// The hero's body-part image ids come last: ubyte count, count x short.
			final short[] partIds = new short[dataInputStream.read() & 0xFF];
			for (int i = 0; i < partIds.length; ++i) {
				partIds[i] = dataInputStream.readShort();
			}
			template.partIds = partIds;
			// Part images are fetched to match the ids; load later reuses this array.
			partImages = new Image[partIds.length];
			for (int i = 0; i < partIds.length; ++i) {
				partImages[i] = ImageCache.getInstance().getImage(partIds[i]);
			}
			dataInputStream.close();
			this.recalcStats();
			popup = new Animation();
			SpriteLoader.getInstance().loadAnimation((short) 84, popup);
			popup.start();
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads a ubyte count, then that many SkillAnimation records.
	 */
	private static SkillAnimation[] readAnims(final DataInputStream dataInputStream) throws IOException {
		final int count = dataInputStream.readByte() & 0xFF;
		final SkillAnimation[] anims = new SkillAnimation[count];
		for (int i = 0; i < count; ++i) {
			final SkillAnimation anim = new SkillAnimation();
			anim.read(dataInputStream);
			anims[i] = anim;
		}
		return anims;
	}

	public final void healHp(final int amount) {
		hp += amount;
		if (hp >= maxHp) {
			hp = maxHp;
		}
	}

	/**
	 * Uses energy potions one at a time until trueQi reaches target or none are left.
	 */
	private void autoUseQi(int target) {
		if (trueQi < target && energyPotion != null && energyPotion.count > 0) {
			energyPotion.use();
			energyPotion.count--;
			final StringBuffer sb = new StringBuffer();
			sb.append("自动使用");
			sb.append(energyPotion.def.name);
			sb.append("恢复真气");
			Game.navigator.enqueueMessage(sb.toString().toCharArray());
			if (energyPotion.count == 0) {
				items.remove(energyPotion.getId());
				energyPotion = null;
				refreshPotions();
			}
			// The recursion ends once trueQi reaches target or no energy potion is left, since
			// refreshPotions picks another only if one is still held.
			this.autoUseQi(target);
			Game.navigator.refreshActors();
			AchievementTracker.getInstance().refresh();
		}
	}

	/**
	 * Does nothing while a map script runs. Otherwise it uses energy potions one at a time,
	 * recursing, until trueQi is at least maxTrueQi / 3 or none remain; with maxTrueQi 300 the
	 * threshold is 100.
	 */
	private void autoRestoreTrueQi() {
		if (Game.activeListener != null && !Game.activeListener.isFinished()) {
			return;
		}
		if (trueQi < maxTrueQi / 3 && energyPotion != null && energyPotion.count > 0) {
			energyPotion.use();
			energyPotion.count--;
			final StringBuffer sb = new StringBuffer();
			sb.append("自动使用");
			sb.append(energyPotion.def.name);
			sb.append("恢复真气");
			Game.navigator.enqueueMessage(sb.toString().toCharArray());
			if (energyPotion.count == 0) {
				items.remove(energyPotion.getId());
				energyPotion = null;
				refreshPotions();
			}
			this.autoRestoreTrueQi();
			Game.navigator.refreshActors();
			AchievementTracker.getInstance().refresh();
		}
	}

	/**
	 * Losses are ignored while invulnerable, and the result is clamped to 0..maxTrueQi.
	 */
	public final void addTrueQi(final int amount) {
		if (amount < 0 && this.invulnerable) {
			return;
		}
		trueQi += amount;
		if (trueQi >= maxTrueQi) {
			trueQi = maxTrueQi;
		}
		if (trueQi <= 0) {
			trueQi = 0;
		}
	}

	public final void fillHp() {
		hp = maxHp;
	}

	public final void fillQi() {
		trueQi = maxTrueQi;
	}

	/**
	 * Creates the follower once RoleManager reports loaded, and drops it whenever RoleManager is
	 * not loaded.
	 */
	public final void updateFollower() {
		if (RoleManager.loaded && follower == null) {
			follower = sprites.createFollower(this);
			return;
		}
		if (!RoleManager.loaded) {
			follower = null;
		}
	}

	/**
	 * Always returns bodyParts[0][1], whatever part is asked for.
	 */
	public final AnimationSet getCurrentAnim(final int part) {
		return this.bodyParts[0][1];
	}

	public final void selectAnimation() {
		this.animation = this.bodyParts[this.mode][this.state];
	}

	/**
	 * Runs once per frame, in this order: death check, regeneration and auto-potions, status
	 * effects and skill templates, then input. Input is skipped while a dialog, choice or busy
	 * action is up. Animation and slide stepping, movement with collision, invulnerability expiry
	 * and map scripts follow.
	 */
	public final void update() {
		if (!active) {
			return;
		}
		if (frozen || savedSprite != null) {
			return;
		}
		if (hp <= 0) {
			die();
			return;
		}
		if (storyPending && Game.activeListener == null) {
			storyPending = false;
			Game.navigator.tooltip.show(storyChars);
		}
		dead = false;
		// ticks & 0xF is zero once every 16 frames, so hpRecovery and qiRecovery arrive at that
		// rate, and not while a map script runs.
		if ((FrameCounter.ticks & 0xF) == 0 && (Game.activeListener == null || Game.activeListener.isFinished())) {
			this.healHp(hpRecovery);
			this.addTrueQi(qiRecovery);
		}
		if (qiRestore != 0) {
			addQi(2);
			qiRestore -= 2;
		}
		if (cooldownA > 0) {
			--cooldownA;
		}
		if (cooldownB > 0) {
			--cooldownB;
		}
		// ticks & 0x1F is zero once every 32 frames.
		if ((qiRegen != 0 || skillQiRegen != 0) && (FrameCounter.ticks & 0x1F) == 0) {
			this.addTrueQi(qiRegen + skillQiRegen);
		}
		autoRestoreHp();
		this.autoRestoreTrueQi();
		// A spirit potion is used whenever the gauge is below 100 and nothing is refilling it; the
		// bag entry is removed when its count reaches zero.
		if (qi != 100 && spiritPotion != null && qiRestore == 0 && superSkillUnlocked) {
			spiritPotion.use();
			spiritPotion.count--;
			final StringBuffer sb = new StringBuffer();
			sb.append("自动使用");
			sb.append(spiritPotion.def.name);
			sb.append("恢复灵气");
			Game.navigator.enqueueMessage(sb.toString().toCharArray());
			if (spiritPotion.count == 0) {
				items.remove(spiritPotion.getId());
				spiritPotion = null;
			}
		}
		if (this.onHitEffect != null) {
			this.onHitEffect.apply(this);
		}
		if (this.activeBuff != null) {
			this.activeBuff.active = true;
		}
		// Picks up a book change from the key-3 switch, learnSkill or load.
		this.reloadSkillEffects();
		if (Game.navigator.dialogOpen || Game.navigator.choiceOpen) {
			return;
		}
		handleInput: {
			// Each refused or started action leaves the handleInput block at once, so only one
			// action starts per frame.
			if (hasPendingMove()) {
				break handleInput;
			}
			if (superSkillActive) {
				// Prompt phase. The player has up to 30 frames to press the key bossKill shows;
				// any other press, or running out of time, ends the super skill. The right key
				// removes the previous effect sprite, picks a new key and spawns the next effect.
				if (superSkillPrompt) {
					superSkillTimer++;
					if (superSkillTimer >= 0) {
						if (superSkillTimer > 30) {
							this.endSuperSkill();
						} else {
							if (Game.navigator.keyState.pressed != 0 || pointerX != -1 && pointerY != -1) {
								if (!Game.navigator.keyState.isPressed(superSkillKey)) {
									this.endSuperSkill();
									break handleInput;
								}
							}
							if (Game.navigator.keyState.pressed != 0 || pointerX != -1 || pointerY != -1) {
								Game.navigator.keyState.pressed = 0;
								final Monster previous = sprites.getEntity("superSkill" + (superSkillIndex - 1));
								if (previous != null) {
									previous.destroy();
									previous.active = false;
									sprites.remove(previous);
								}
								superSkillActive = true;
								busy = true;
								invulnerable = true;
								superSkillPrompt = false;
								superSkillKey = Game.random(0, 9);
								Game.navigator.bossKill.action = (short) (10 + superSkillKey);
								Game.navigator.bossKill.restart();
								spawnSuperSkill();
							}
						}
					}
				}
			} else if (!Game.navigator.blockInput && !busy) {
				// A pending scene task or state 5, 6 or 9 blocks all new input.
				if (Game.navigator.sceneManager.pendingTask == null && (state != 6 && state != 9 && state != 5) && active) {
					final InputState keys = Game.navigator.keyState;
					if (Game.player.mode == 0 && !Game.navigator.skipAllowed && (state == 0 || state == 4 || state == 1 || state == 2)) {
						// Key 1 casts the slotB skill and starts cooldownA; key 7 casts the slotA
						// skill and starts cooldownB.
						final boolean castPressed = keys.isPressed(1);
						final boolean altPressed = keys.isPressed(7);
						if (castPressed || altPressed) {
							if (bookIndex == 0 && !ScriptInterpreter.bookUnlocked) {
								Game.navigator.tooltip.showText("目前不能使用天书法诀");
								break handleInput;
							}
							// Refused when the slot for the pressed key is not learned or its
							// cooldown is still running.
							if (!learnedSkills[slotA] && !learnedSkills[slotB] || !learnedSkills[slotA] && altPressed
									|| !learnedSkills[slotB] && castPressed || castPressed && cooldownA != 0
									|| altPressed && cooldownB != 0) {
								break handleInput;
							}
							// When trueQi is short, energy potions are tried up to the cost first;
							// the cast is refused only if that was not enough.
							if (skillQiCosts[slotA] > trueQi && altPressed) {
								autoUseQi(skillQiCosts[slotA]);
								if (skillQiCosts[slotA] > trueQi) {
									Game.navigator.tooltip.showText("真气不足");
									break handleInput;
								}
							}
							if (skillQiCosts[slotB] > trueQi && castPressed) {
								autoUseQi(skillQiCosts[slotB]);
								if (skillQiCosts[slotB] > trueQi) {
									Game.navigator.tooltip.showText("真气不足");
									break handleInput;
								}
							}
							// selectedSkill is kept for castSkill, which reads it later.
							selectedSkill = keys.isPressed(7) ? 7 : 1;
							trueQi -= altPressed ? skillQiCosts[slotA] : skillQiCosts[slotB];
							if (castPressed) {
								cooldownA = skillCooldowns[slotB];
							} else {
								cooldownB = skillCooldowns[slotA];
							}
							// Book 0 and all key-7 casts use attackAnims[0]; the key-1 cast uses
							// attackAnims[2] in book 1 and attackAnims[1] in book 2.
							if (bookIndex >= 0) {
								currentAnim = attackAnims[0];
								if (bookIndex == 1 && selectedSkill == 1) {
									currentAnim = attackAnims[2];
								} else if (bookIndex == 2 && selectedSkill == 1) {
									currentAnim = attackAnims[1];
								}
								attackReady = true;
								busy = true;
								state = 0;
								currentAnim.begin();
								animation = currentAnim.animation;
								resetAnimation(true);
								animation.apply(this);
								// Books 1 and 2 spawn their damage sprite here at once; book 0
								// leaves that to castSkill.
								if (bookIndex > 0) {
									final int damage = selectedSkill == 7 ? calcSkillDamage(slotA) : calcSkillDamage(slotB);
									final Monster sprite = new Monster();
									sprite.setBlocking(false);
									sprite.template = Game.navigator.activeEffect;
									sprite.name = new StringBuffer().append("attackSkill").append(Game.random(0, 1000)).toString();
									sprite.direction = direction;
									sprite.attack = damage;
									sprite.state = 2;
									sprite.applyState();
									sprite.applyDirection();
									sprite.setBlocking(false);
									if (bookIndex == 1 && selectedSkill == 1) {
										// The offsets put the effect in front of the hero:
										// direction 0 is up, 1 down, 2 left and 3 right.
										switch (direction) {
										case 0: {
											sprite.placeAt(x, y - 60);
											break;
										}
										case 1: {
											sprite.placeAt(x, y + 50);
											break;
										}
										case 2: {
											sprite.placeAt(x - 60, y - 15);
											break;
										}
										case 3: {
											sprite.placeAt(x + 60, y - 15);
											break;
										}
										default: {
											break;
										}
										}
									} else if (bookIndex == 1 && selectedSkill == 7) {
										sprite.placeAt(x, y - 30);
									} else if (bookIndex == 2 && selectedSkill == 1) {
										sprite.placeAt(x, y);
									} else if (bookIndex == 2 && selectedSkill == 7) {
										if (direction == 1) {
											sprite.placeAt(x, y - 60);
										} else {
											sprite.placeAt(x, y);
										}
									}
									sprites.add(sprite);
									// The key-7 skill of book 1 adds a second sprite from
									// role78.dat just below the hero, with the same damage.
									if (bookIndex == 1 && selectedSkill == 7) {
										final Monster secondSprite = new Monster();
										final MonsterTemplate secondTemplate = new MonsterTemplate();
										secondTemplate.load("role78.dat");
										secondSprite.template = secondTemplate;
										secondSprite.setBlocking(false);
										secondSprite.name = new StringBuffer().append("attackSkill").append(Game.random(0, 1000)).toString();
										secondSprite.direction = direction;
										secondSprite.attack = damage;
										secondSprite.state = 2;
										secondSprite.applyState();
										secondSprite.applyDirection();
										secondSprite.placeAt(x, y + 26);
										sprites.add(secondSprite);
									}
								}
							}
							// Clearing keys.pressed stops the same press from being read again on
							// the next frame.
							keys.pressed = 0;
							break handleInput;
						}
						// Key 9 starts the super skill once it is unlocked. With the gauge under
						// 100, it offers to buy a refill (tooltip mode 116) unless a refill is
						// already running or game mode 2 has not unlocked the story.
						if (keys.isPressed(9) && superSkillUnlocked) {
							if (qi < 100) {
								if (Game.gameMode == 2 && !Menu.storyUnlocked) {
									Game.navigator.tooltip.showText("灵气不足无法发动必杀技。");
									break handleInput;
								}
								if (qiRestore == 0) {
									Game.navigator.tooltip.mode = 116;
									Game.navigator.tooltip.showChoice("灵气不足，是否购买神仙茶补充灵气？".toCharArray());
									break handleInput;
								}
								if (qiRestore != 0) {
									Game.navigator.tooltip.showText("灵气正在恢复");
								}
								break handleInput;
							}
							// Starting the super skill empties the gauge, makes the hero busy and
							// invulnerable and shows the first random key; spawnSuperSkill and
							// nextSuperSkill carry on from there.
							qi = 0;
							Game.addStat("发必杀技", 1);
							superSkillActive = true;
							busy = true;
							invulnerable = true;
							superSkillPrompt = false;
							superSkillKey = Game.random(0, 9);
							Game.navigator.bossKill.action = (short) (10 + superSkillKey);
							Game.navigator.bossKill.restart();
							currentAnim = attackAnims[3];
							state = 0;
							currentAnim.begin();
							animation = currentAnim.animation;
							resetAnimation(true);
							animation.apply(this);
							keys.pressed = 0;
							break handleInput;
						}
					}
					// Key 3 cycles bookIndex through 0, 1, 2 and back to 0, and is refused during
					// cooldowns. Leaving book 0 needs item 126, and book 1 falls back to 0 without
					// item 127.
					if (keys.isPressed(3)) {
						if (superSkillActive) {
							break handleInput;
						}
						if (cooldownA != 0 || cooldownB != 0) {
							Game.navigator.tooltip.showText("法诀冷却中，无法切换技能。");
							break handleInput;
						}
						if (bookIndex == 0 && !hasItem((short) 126, 1)) {
							Game.navigator.tooltip.showText("还未得到青元秘籍，无法切换技能。");
							break handleInput;
						}
						if (bookIndex == 1 && !hasItem((short) 127, 1)) {
							bookIndex = 0;
						} else {
							++bookIndex;
						}
						dirty = true;
						if (bookIndex > 2) {
							bookIndex = 0;
						}
						applySkills();
						recalcStats();
					}
					// Keys 5 and 14 start an attack. With neither held, or while already
					// attacking, or with skipAllowed set, the keys move the hero instead.
					if (!keys.isPressed(5) && !keys.isPressed(14) || state == 0 || Game.navigator.skipAllowed) {
						if (state != 0 && state != 4) {
							// A slippery tile starts a slide over the distance the map gives. For
							// 47 px, slideCounter is 4 and the steps are 10, 10, 10, 10, 7.
							// slideSteps needs at least five entries, so the slide animation needs
							// five or more frames.
							if (state != 6 && canSlide) {
								final int distance = Game.map.getSlideDistance();
								state = 6;
								selectAnimation();
								resetAnimation(true);
								start();
								animation.apply(this);
								slideCounter = (byte) (distance / 10);
								slideTotal = slideCounter;
								slideSteps = new int[frameCount];
								slideSteps[0] = 10;
								slideSteps[1] = 10;
								slideSteps[2] = 10;
								slideSteps[3] = 10;
								slideSteps[4] = distance % 10;
								step = slideSteps[0];
								moving = true;
							} else if (state != 9 && canJump) {
								// A jump point starts state 9 toward the tile the map gives;
								// onAnimationEnd repeats the jump until the hero stands on that
								// tile.
								jumpTarget = Game.map.getJumpTarget();
								state = 9;
								selectAnimation();
								resetAnimation(true);
								start();
								animation.apply(this);
								moving = true;
							} else if (!keys.isPressed(11) && !keys.isPressed(2)) {
								if (!keys.isPressed(13) && !keys.isPressed(8)) {
									if (!keys.isPressed(10) && !keys.isPressed(4)) {
										if (!keys.isPressed(12) && !keys.isPressed(6)) {
											if (state == 2) {
												keys.pressed = 0;
											} else if (!keys.isPressed(11) && !keys.isPressed(2) && !keys.isPressed(13) && !keys.isPressed(8)
													&& !keys.isPressed(10) && !keys.isPressed(4) && !keys.isPressed(12) && !keys.isPressed(6)) {
												state = 2;
												applyState();
												keys.pressed = 0;
											}
										} else {
											walk(1, 3);
										}
									} else {
										walk(1, 2);
									}
								} else {
									walk(1, 1);
								}
							} else {
								walk(1, 0);
							}
						}
					} else {
						// An attack starts from the first combo step, facing the nearest enemy,
						// with old after-images cleared.
						comboQueued = false;
						state = 0;
						applyState();
						faceNearestEnemy();
						if (afterImages == null) {
							afterImages = new AfterImageBuffer(3);
						}
						afterImages.clear();
					}
				}
			}
		}
		pointerX = -1;
		pointerY = -1;
		// In state 6 the normal animation apply is skipped; the slide branch works out this
		// frame's step and a sideways offset by hand.
		if (animation != null && this.state != 6) {
			try {
				animation.apply(this);
			} catch (Exception ex) {
			}
		} else {
			step = 0;
			final int[] backOffsets = {-5, -10, -20};
			final int[] forwardOffsets = {5, 10, 20};
			// ramp is half the slide length rounded down, one less when that length is odd, and at
			// most 3. For slideTotal 4 the limit is 2, so a horizontal slide shifts -5, -10, 0,
			// +10, +5 px on its five frames. Vertical slides get no offset.
			int ramp = slideTotal >> 1;
			if ((slideTotal & 0x1) == 0x1) {
				--ramp;
			}
			final int limit = ramp >= 3 ? 3 : ramp;
			final int elapsed = slideTotal - slideCounter;
			slideOffset = 0;
			final int facing;
			if ((facing = Game.player.direction) == 2 || facing == 3) {
				if (elapsed < limit) {
					slideOffset = backOffsets[elapsed];
				} else if (slideCounter < limit && slideCounter >= 0) {
					slideOffset = forwardOffsets[slideCounter];
				}
			}
			// When the animation reaches frame 3, it goes back to frame 1 while three or more
			// slide frames remain, to frame 2 with two left, and stays at 3 with one, so longer
			// slides loop the middle frames.
			if (frame == 3) {
				if (slideCounter >= 3) {
					frame = 1;
				} else if (slideCounter == 2) {
					frame = 2;
				} else if (slideCounter == 1) {
					frame = 3;
				}
			}
			--slideCounter;
			// step comes from slideSteps by frame, and stays 0 past the end of the array.
			if (frame < slideSteps.length) {
				step = slideSteps[frame];
			}
		}
		this.updateFollower();
		if (entering) {
			setEntering(false, false);
			Game.navigator.followPlayer();
		} else if (leaving) {
			animation.apply(this);
			setLeaving(false, false);
			Game.navigator.followPlayer();
		} else if (step != 0 || hasFollower() || hasPendingMove()) {
			// Slides and jumps move straight to the computed point with no blocking test. Walking
			// asks computeTarget and isBlocked first, and a blocked step lets the map react and
			// refresh the flags. canSlide stays off while a follower is with the hero.
			if (this.moving) {
				nextX = x;
				nextY = y;
				switch (direction) {
				case 0: {
					nextY -= step;
					nextX += slideOffset;
					break;
				}
				case 1: {
					nextY += step;
					nextX += slideOffset;
					break;
				}
				case 2: {
					nextX -= step;
					nextY += slideOffset;
					break;
				}
				case 3: {
					nextX += step;
					nextY += slideOffset;
					break;
				}
				default: {
					break;
				}
				}
			} else {
				computeTarget(this, direction, step);
			}
			if (!this.moving) {
				if (!this.sprites.isBlocked(this, nextX, nextY)) {
					if (x != nextX || y != nextY) {
						Game.spriteLayer.move(this, nextX, nextY);
						Game.navigator.followPlayer();
					}
				} else {
					Game.map.checkTerrain(this, direction, x, y, nextX, nextY, false, false);
					this.canSlide = (Game.map.isSlippery() && !this.hasFollower());
					this.canJump = Game.map.isJumpPoint();
					Game.navigator.followPlayer();
				}
			} else {
				Game.spriteLayer.move(this, nextX, nextY);
				this.canSlide = (Game.map.isSlippery() && !this.hasFollower());
				this.canJump = Game.map.isJumpPoint();
				Game.navigator.followPlayer();
			}
		}
		if (hasFollower() && !Game.navigator.followerVisible) {
			follower.hidden = true;
		}
		// invulnerableTime counts FrameCounter ticks from invulnerableStart.
		if (invulnerable && FrameCounter.ticks - invulnerableStart >= invulnerableTime) {
			invulnerable = false;
			invulnerableStart = 0;
			invulnerableTime = 0;
		}
		// A map script starts only when none is running. With a follower, the trigger point is the
		// follower's position instead of the hero's.
		if (Game.activeListener == null || Game.activeListener.isFinished()) {
			if (hasFollower()) {
				follower.hidden = false;
			}
			int checkX = x;
			int checkY = y;
			if (hasFollower()) {
				checkX = follower.x;
				checkY = follower.y;
			}
			final ScriptInterpreter listener = Game.map.getListenerAt(checkX, checkY);
			if (listener != null) {
				textCache = null;
				listener.reset();
				Game.activeListener = listener;
				listener.execute();
				// A script that finishes within one execute call is cleared at once.
				if (Game.activeListener.isFinished()) {
					Game.activeListener = null;
				}
				return;
			}
		}
	}

	/**
	 * Advances one animation frame. When the frame changed and the animation has a sound for that
	 * facing and frame, it is passed on as a scene command.
	 */
	public final void updateLayer() {
		if (!active) {
			return;
		}
		final byte previous = this.frame;
		nextFrame();
		final int sound;
		if (previous != this.frame && (sound = animation.getSound(facing, this.frame)) >= 0) {
			Game.navigator.handleSceneCommand(sound);
		}
	}

	/**
	 * Called when the current animation finishes. Hit and slide states return to state 2, and a
	 * jump does so only once it has reached its target tile; other non-attack states loop. In
	 * state 0, facing is the combo step. A skill cast ends, a super skill waits, and a plain
	 * attack either ends or, with the attack key held or comboQueued, moves on to the next step,
	 * wrapping after comboStepCount.
	 */
	final void onAnimationEnd() {
		if (this.state != 4 && this.state != 5 && this.state != 6) {
			if (this.state == 9) {
				// jumpTarget holds the target tile x in its high 16 bits and tile y in its low
				// 16 bits. Tiles are 16 px, so posX >> 4 is the tile column. Tile (5, 7) packs as
				// 0x00050007.
				if (x >> 4 == (jumpTarget >> 16 & 0xFFFF) && y >> 4 == (jumpTarget & 0xFFFF)) {
					this.state = 2;
					this.applyState();
					this.moving = false;
					this.canJump = false;
					return;
				}
				this.resetAnimation();
				return;
			}
			if (this.state != 0) {
				this.resetAnimation();
				return;
			}
			if (this.attackReady) {
				this.attackReady = false;
				this.state = 2;
				this.applyState();
				this.busy = false;
				this.moving = false;
				this.canSlide = false;
				return;
			}
			if (this.superSkillActive) {
				return;
			}
			final InputState keys = Game.navigator.keyState;
			if (!keys.isPressed(5) && !keys.isPressed(14) && !this.comboQueued) {
				if (afterImages != null) {
					afterImages.clear();
				}
				if (currentAnim != null) {
					currentAnim.end();
					currentAnim = null;
				}
				facing = 0;
				Game.navigator.handleSceneCommand(0);
				state = 2;
				applyState();
				busy = false;
				return;
			}
			this.comboQueued = false;
			++this.facing;
			if (this.facing >= this.animation.comboStepCount) {
				this.facing = 0;
			}
			this.sequence = this.animation.getAction(this.direction, this.facing);
			this.resetAnimation();
			this.animation.apply(this);
			return;
		}
		this.state = 2;
		this.applyState();
		this.busy = false;
		this.moving = false;
		this.canSlide = false;
	}

	/**
	 * Counts hostile, active, visible enemies within 48 px along an axis and 16 px across it. Left
	 * and right are tested first, so an enemy on the hero's own spot counts as left. The hero
	 * turns only when no enemy is in the current direction, toward the direction with the most,
	 * with ties going to the lower index. Two enemies above and one to the right, while facing
	 * left, turn the hero to direction 0.
	 */
	private void faceNearestEnemy() {
		final byte[] enemyCounts = new byte[4];
		boolean found = false;
		final int size = sprites.entitiesByName.size();
		for (int i = 0; i < size; ++i) {
			final Monster role = sprites.entities[i];
			if (role.hostile && role.active && role.state != 7 && !role.hidden) {
				final int dx = role.x - x;
				final int dy = role.y - y;
				final boolean alignedX = Math.abs(dx) <= 16;
				final boolean alignedY = Math.abs(dy) <= 16;
				if (dx <= 0 && dx >= -48 && alignedY) {
					enemyCounts[2]++;
					found = true;
				} else if (dx >= 0 && dx <= 48 && alignedY) {
					enemyCounts[3]++;
					found = true;
				} else if (dy <= 0 && dy >= -48 && alignedX) {
					enemyCounts[0]++;
					found = true;
				} else if (dy >= 0 && dy <= 48 && alignedX) {
					enemyCounts[1]++;
					found = true;
				}
			}
		}
		if (enemyCounts[direction] == 0 && found) {
			int best = -1;
			byte max = 0;
			for (int j = 0; j < enemyCounts.length; ++j) {
				if (enemyCounts[j] > max) {
					max = enemyCounts[j];
					best = j;
				}
			}
			if (best != direction) {
				direction = best;
				applyDirection();
			}
		}
	}

	/**
	 * Does nothing for the current mode. Otherwise the new state is applied twice, with cached
	 * cleared between the two calls.
	 */
	public final void setMode(final int mode) {
		if (this.mode == mode) {
			return;
		}
		this.mode = mode;
		this.applyState();
		this.cached = false;
		this.applyState();
	}

	/**
	 * Mode 2 always counts as attacking, mode 1 never does, and other modes only in state 0.
	 */
	@Override
	public final boolean isAttacking() {
		if (mode == 2) {
			return true;
		}
		if (mode == 1) {
			return false;
		}
		if (state == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Removes the effect sprite of the last spawned step, named superSkill plus (index - 1), and
	 * returns every super-skill field to idle so that update reads input again.
	 */
	private void endSuperSkill() {
		Game.navigator.keyState.pressed = 0;
		final Monster previous = sprites.getEntity("superSkill" + (superSkillIndex - 1));
		if (previous != null) {
			previous.destroy();
			previous.active = false;
			sprites.remove(previous);
		}
		state = 2;
		applyState();
		superSkillActive = false;
		busy = false;
		invulnerable = false;
		superSkillKey = -1;
		superSkillTimer = -1;
		superSkillIndex = 0;
		moving = false;
		canSlide = false;
		Game.navigator.fxFlag = false;
		superSkillPrompt = false;
	}

	/**
	 * Spawns the effect for superSkillIndex under a name the prompt code and endSuperSkill can
	 * look up. It is placed at a fixed point relative to the camera, deals triple attack, and
	 * restarts the prompt timer at 0.
	 */
	public final void spawnSuperSkill() {
		this.superSkillTimer = 0;
		final Monster sprite = new Monster();
		sprite.setBlocking(false);
		sprite.template = Game.navigator.particles[this.superSkillIndex];
		sprite.name = new StringBuffer().append("superSkill").append(this.superSkillIndex).toString();
		sprite.direction = direction;
		sprite.attack = attack * 3;
		sprite.state = 2;
		sprite.applyState();
		sprite.applyDirection();
		sprite.placeAt(120 + Game.navigator.cameraX, 215 + Game.navigator.cameraY);
		sprites.add(sprite);
	}

	/**
	 * Moves to the next super-skill step unless a script is running or a prompt is already open.
	 * After superSkillCount steps (3) it ends the super skill. Otherwise it opens a prompt with x
	 * from Game.random(60, 180) and y from Game.random(80, 240) less 36.
	 */
	public final void nextSuperSkill() {
		if (Game.activeListener != null && !Game.activeListener.isFinished()) {
			return;
		}
		if (this.superSkillPrompt) {
			return;
		}
		++this.superSkillIndex;
		if (this.superSkillIndex == this.superSkillCount) {
			this.endSuperSkill();
			return;
		}
		this.superSkillPrompt = true;
		this.markX = Game.random(60, 180);
		this.markY = Game.random(80, 240) - 36;
		Game.navigator.bossKill.x = this.markX;
		Game.navigator.bossKill.y = this.markY;
		this.superSkillTimer = 0;
	}

	/**
	 * Spawns the damage sprites of the last cast. Damage is attack times the slot's skillValues
	 * plus skillDamageBonus, divided by 100, so attack 100 with value 200 and no bonus deals 200.
	 * Book 0's key-1 skill adds 2, 4 or 7 extra sprites, depending on the highest of skills 0 to 2
	 * learned.
	 */
	public final void castSkill() {
		final int damage = selectedSkill == 7 ? attack * (skillValues[slotA] + skillDamageBonus) / 100
				: attack * (skillValues[slotB] + skillDamageBonus) / 100;
		final Monster sprite = new Monster();
		sprite.setBlocking(false);
		sprite.template = Game.navigator.activeEffect;
		sprite.name = new StringBuffer().append("attackSkill").append(Game.random(0, 1000)).toString();
		sprite.direction = direction;
		sprite.attack = damage;
		sprite.state = 2;
		sprite.applyState();
		sprite.applyDirection();
		sprite.setBlocking(false);
		if (bookIndex == 0 && selectedSkill == 1) {
			int extraCount = 0;
			if (learnedSkills[2]) {
				extraCount = 7;
			} else if (learnedSkills[1]) {
				extraCount = 4;
			} else if (learnedSkills[0]) {
				extraCount = 2;
			}
			final Monster[] extras = new Monster[extraCount];
			for (int i = 0; i < extraCount; ++i) {
				extras[i] = new Monster();
				extras[i].name = new StringBuffer().append(sprite.name).append(i).toString();
				extras[i].template = sprite.template;
				extras[i].direction = direction;
				extras[i].attack = damage;
				extras[i].state = 2;
				extras[i].applyState();
				extras[i].applyDirection();
				extras[i].setBlocking(false);
				sprites.add(extras[i]);
			}
			// With skill 2, the main sprite and extras 1, 5 and 6 use the mapLayer template and
			// face the four directions 1 px off the hero. Extras 0, 2, 3 and 4 use overlayLayer on
			// the diagonals.
			if (learnedSkills[2]) {
				sprite.placeAt(x, y - 1);
				sprite.template = Game.navigator.mapLayer;
				sprite.direction = 0;
				sprite.state = 2;
				sprite.applyState();
				sprite.applyDirection();
				extras[1].placeAt(x, y + 1);
				extras[1].template = Game.navigator.mapLayer;
				extras[1].direction = 1;
				extras[1].state = 2;
				extras[1].applyState();
				extras[1].applyDirection();
				extras[5].placeAt(x - 1, y);
				extras[5].template = Game.navigator.mapLayer;
				extras[5].direction = 2;
				extras[5].state = 2;
				extras[5].applyState();
				extras[5].applyDirection();
				extras[6].placeAt(x + 1, y);
				extras[6].template = Game.navigator.mapLayer;
				extras[6].direction = 3;
				extras[6].state = 2;
				extras[6].applyState();
				extras[6].applyDirection();
				extras[0].placeAt(x + 1, y + 1);
				extras[0].template = Game.navigator.overlayLayer;
				extras[0].direction = 1;
				extras[0].state = 2;
				extras[0].applyState();
				extras[0].applyDirection();
				extras[2].placeAt(x - 1, y - 1);
				extras[2].template = Game.navigator.overlayLayer;
				extras[2].direction = 0;
				extras[2].state = 2;
				extras[2].applyState();
				extras[2].applyDirection();
				extras[3].placeAt(x + 1, y - 1);
				extras[3].template = Game.navigator.overlayLayer;
				extras[3].direction = 3;
				extras[3].state = 2;
				extras[3].applyState();
				extras[3].applyDirection();
				extras[4].placeAt(x - 1, y + 1);
				extras[4].template = Game.navigator.overlayLayer;
				extras[4].direction = 2;
				extras[4].state = 2;
				extras[4].applyState();
				extras[4].applyDirection();
			} else if (learnedSkills[1]) {
				// With skill 1, the main sprite goes 50 px ahead of the hero and four extras flank
				// and trail the hero.
				switch (direction) {
				case 0: {
					sprite.placeAt(x, y - 50);
					extras[0].placeAt(x - 40, y - 10);
					extras[1].placeAt(x + 40, y - 10);
					extras[2].placeAt(x - 30, y + 40);
					extras[3].placeAt(x + 30, y + 40);
					break;
				}
				case 1: {
					sprite.placeAt(x, y + 50);
					extras[0].placeAt(x - 40, y + 10);
					extras[1].placeAt(x + 40, y + 10);
					extras[2].placeAt(x + 30, y - 40);
					extras[3].placeAt(x - 30, y - 40);
					break;
				}
				case 2: {
					sprite.placeAt(x - 50, y);
					extras[0].placeAt(x - 10, y - 40);
					extras[1].placeAt(x - 10, y + 40);
					extras[2].placeAt(x + 40, y - 30);
					extras[3].placeAt(x + 40, y + 30);
					break;
				}
				case 3: {
					sprite.placeAt(x + 50, y);
					extras[0].placeAt(x + 10, y - 40);
					extras[1].placeAt(x + 10, y + 40);
					extras[2].placeAt(x - 40, y - 30);
					extras[3].placeAt(x - 40, y + 30);
					break;
				}
				default: {
					break;
				}
				}
			} else if (learnedSkills[0]) {
				switch (direction) {
				case 0: {
					sprite.placeAt(x, y - 40);
					extras[0].placeAt(x - 40, y + 30);
					extras[1].placeAt(x + 40, y + 30);
					break;
				}
				case 1: {
					sprite.placeAt(x, y + 40);
					extras[0].placeAt(x - 40, y - 30);
					extras[1].placeAt(x + 40, y - 30);
					break;
				}
				case 2: {
					sprite.placeAt(x - 40, y);
					extras[0].placeAt(x + 30, y - 40);
					extras[1].placeAt(x + 30, y + 40);
					break;
				}
				case 3: {
					sprite.placeAt(x + 40, y);
					extras[0].placeAt(x - 30, y - 40);
					extras[1].placeAt(x - 30, y + 40);
					break;
				}
				default: {
					break;
				}
				}
			}
		} else if (bookIndex == 0 && selectedSkill == 7) {
			// Book 0's key-7 skill starts just outside the screen edge opposite the facing
			// direction, 20 px beyond a 240 by 320 view from the camera.
			switch (direction) {
			case 0: {
				sprite.placeAt(x, Game.navigator.cameraY + 320 + 20);
				break;
			}
			case 1: {
				sprite.placeAt(x, Game.navigator.cameraY - 20);
				break;
			}
			case 2: {
				sprite.placeAt(Game.navigator.cameraX + 240 + 20, y);
				break;
			}
			case 3: {
				sprite.placeAt(Game.navigator.cameraX - 20, y);
				break;
			}
			default: {
				break;
			}
			}
		}
		sprites.add(sprite);
	}

	/**
	 * Runs only when dirty. It releases the old effect sprites and loads the templates for
	 * bookIndex; book 0 also loads the two layer templates that castSkill uses.
	 */
	public final void reloadSkillEffects() {
		if (!this.dirty) {
			return;
		}
		this.dirty = false;
		Game.navigator.releaseSprites();
		if (this.bookIndex == 0) {
			Game.navigator.activeEffect = this.sprites.loadRoleFile("role74.dat");
			Game.navigator.overlayLayer = this.sprites.loadRoleFile("role108.dat");
			Game.navigator.mapLayer = this.sprites.loadRoleFile("role109.dat");
			return;
		}
		if (this.bookIndex == 1) {
			Game.navigator.activeEffect = this.sprites.loadRoleFile("role35.dat");
			return;
		}
		if (this.bookIndex == 2) {
			Game.navigator.activeEffect = this.sprites.loadRoleFile("role34.dat");
		}
	}

	/**
	 * Only a change of state or direction reaches applyState.
	 */
	private void walk(final int n, final int direction) {
		if (this.state == 1 && this.direction == direction) {
			return;
		}
		this.state = 1;
		this.direction = direction;
		this.applyState();
	}

	/**
	 * Moves straight to the point through the sprite layer, with no collision test.
	 */
	public final void pathTo(final int x, final int y) {
		Game.spriteLayer.move(this, x, y);
	}

	public final void refreshPosition() {
		Game.spriteLayer.move(this, this.x, this.y);
	}

	/**
	 * Draws any on-hit effect first, even while the hero is hidden, and nothing else during a
	 * super-skill step. Attack sequences 16 to 19 capture the hero into afterImages and draw the
	 * trail; other frames draw the hero normally. The heal and invulnerability overlays come last.
	 */
	public final void render(final Graphics graphics, final int cameraX, final int cameraY) {
		if (onHitEffect != null) {
			onHitEffect.draw(graphics, this);
		}
		if (!this.active || this.hidden) {
			return;
		}
		if (this.superSkillActive && this.superSkillTimer >= 0) {
			return;
		}
		if (this.state == 0 && this.sequence >= 16 && this.sequence <= 19) {
			// Capture the current frame into the after-image ring buffer.
			final AfterImageBuffer frameBufferRing = this.afterImages;
			final int savedX = this.x;
			final int savedY = this.y;
			final Rect bounds = new Rect();
			this.getBounds(bounds);
			final int width = bounds.getWidth();
			final int height = bounds.getHeight();
			final int left = bounds.left;
			final int top = bounds.top;
			final int size = width * height;
			final int[] data = new int[size];
			// The hero is drawn at 0, 0 onto an image filled with a key colour, which getRGB
			// returns as -65281 with full alpha. Those pixels become 0 so that they draw
			// transparent.
			final Image image = Image.createImage(width, height);
			final Graphics imageGraphics = image.getGraphics();
			imageGraphics.setColor(16711935);
			imageGraphics.fillRect(0, 0, width, height);
			this.x = 0;
			this.y = 0;
			this.draw(imageGraphics, left, top);
			this.x = savedX;
			this.y = savedY;
			image.getRGB(data, 0, width, 0, 0, width, height);
			for (int i = 0; i < size; ++i) {
				if (data[i] == -65281) {
					data[i] = 0;
				}
			}
			// A frame still in the head slot means the buffer is full. The slot is freed, and if
			// tail points there too, tail moves on so that the oldest frame is dropped.
			if (frameBufferRing.frames[frameBufferRing.head] != null) {
				frameBufferRing.frames[frameBufferRing.head] = null;
				if (frameBufferRing.head == frameBufferRing.tail) {
					++frameBufferRing.tail;
					if (frameBufferRing.tail >= frameBufferRing.capacity) {
						frameBufferRing.tail = 0;
					}
				}
			}
			frameBufferRing.frames[frameBufferRing.head] = data;
			frameBufferRing.widths[frameBufferRing.head] = width;
			frameBufferRing.heights[frameBufferRing.head] = height;
			frameBufferRing.xs[frameBufferRing.head] = savedX + left;
			frameBufferRing.ys[frameBufferRing.head] = savedY + top;
			frameBufferRing.memoryUsed += data.length << 2;
			++frameBufferRing.head;
			if (frameBufferRing.head >= frameBufferRing.capacity) {
				frameBufferRing.head = 0;
			}
			// Draw the buffered frames, newest first, fading the older ones.
			int alpha = 255;
			// Frames are drawn from the newest back to tail. The newest keeps its alpha, and each
			// older one is rewritten with 60 less, so with capacity 3 the alphas are 255, 195 and
			// 135.
			if (frameBufferRing.frames[frameBufferRing.tail] != null) {
				int index = frameBufferRing.head - 1;
				int drawn = 0;
				while (true) {
					if (index < 0) {
						index = frameBufferRing.capacity - 1;
					}
					final int[] frameData;
					if ((frameData = frameBufferRing.frames[index]) == null) {
						break;
					}
					if (drawn > 0) {
						final int length = frameData.length;
						final int alphaBits = alpha << 24;
						for (int i = 0; i < length; ++i) {
							if (frameData[i] != 0) {
								frameData[i] &= 0xFFFFFF;
								frameData[i] |= alphaBits;
							}
						}
					}
					DrawUtil.drawRgb(graphics, frameData, 0, frameBufferRing.widths[index], frameBufferRing.xs[index] - cameraX,
							frameBufferRing.ys[index] - cameraY, frameBufferRing.widths[index], frameBufferRing.heights[index], true);
					alpha -= 60;
					if (alpha == 0 || index == frameBufferRing.tail) {
						break;
					}
					--index;
					++drawn;
				}
			}
		} else {
			this.draw(graphics, cameraX, cameraY);
		}
		// menuAnim plays once at the hero and is restarted for next time; the early return skips
		// the invulnerability overlay on that frame.
		if (Game.navigator.menuAnim != null && showHealEffect) {
			Game.navigator.menuAnim.posX = this.x;
			Game.navigator.menuAnim.posY = this.y;
			Game.navigator.menuAnim.draw(graphics, cameraX, cameraY);
			if (Game.navigator.menuAnim.isFinished()) {
				showHealEffect = false;
				Game.navigator.menuAnim.restart();
				return;
			}
			Game.navigator.menuAnim.update();
		}
		if (popup != null && invulnerable) {
			popup.posX = this.x;
			popup.posY = this.y + 30;
			popup.draw(graphics, cameraX, cameraY);
			if (popup.isFinished()) {
				popup.restart();
				return;
			}
			popup.update();
		}
	}

	/**
	 * Only the action keys (-5 and 53) do anything, and not while busy, while a menu is closing,
	 * while a box is open or while a script runs. The first non-hostile role in a 16 px box in
	 * front of the hero turns to face it and its talk script starts. Failing that, a visible box
	 * in front with a script is opened; otherwise the press queues the next combo step.
	 */
	public final void onKey(final int keyCode) {
		if (busy) {
			return;
		}
		switch (keyCode) {
		case -5:
		case 53: {
			if (!Game.navigator.pendingMenuClose && !Game.navigator.boxActive) {
				if (Game.activeListener != null && !Game.activeListener.isFinished()) {
					break;
				}
				final RoleManager manager = this.sprites;
				final int size = manager.entitiesByName.size();
				final Player player = Game.player;
				final int heading = player.direction;
				final int px = player.x;
				final int py = player.y;
				// Talk to the first role standing right in front of the player.
				ScriptInterpreter talk = null;
				for (int k = 0; k < size; ++k) {
					final Monster role = manager.entities[k];
					if (role.hostile || !role.active) {
						continue;
					}
					final int dx = role.x - px;
					final int dy = role.y - py;
					// The box for each heading. Up covers dx -16..15 and dy -16..0, and down the
					// same with dy 0..16. Left and right swap the axes.
					if ((heading != 0 || dx < -16 || dx >= 16 || dy < -16 || dy > 0)
							&& (heading != 1 || dx < -16 || dx >= 16 || dy > 16 || dy < 0)
							&& (heading != 2 || dy < -16 || dy >= 16 || dx < -16 || dx > 0)
							&& (heading != 3 || dy < -16 || dy >= 16 || dx > 16 || dx < 0)) {
						continue;
					}
					final ScriptInterpreter listener = role.getSlot(0);
					if (listener != null) {
						listener.reset();
						player.state = 2;
						player.applyState();
						Game.navigator.focusMonster = role;
						Game.navigator.focusMonsterValue = role.direction;
						// The role turns to face the hero: directions 0 and 1 swap, as do 2 and 3.
						if (heading != 0 && heading != 2) {
							role.direction = player.direction - 1;
						} else {
							role.direction = player.direction + 1;
						}
						role.applyDirection();
						talk = listener;
					}
					// The first role in front ends the search, even when it has no talk script.
					break;
				}
				if (talk != null) {
					Game.navigator.pendingMenuClose = true;
					Game.activeListener = talk;
					Game.navigator.keyState.pressed = 0;
					return;
				}
				// Otherwise look for a scene object in front of the player.
				TreasureBox target;
				findObject: {
					final Player seeker = Game.player;
					if (seeker != null) {
						final int dir = seeker.direction;
						final int sx = seeker.x;
						final int sy = seeker.y;
						manager.tempRect.set(sx - 8, sy - 8, sx + 16, sy + 8);
						for (int i = 0; i < manager.boxCount; ++i) {
							final TreasureBox object = manager.boxes[i];
							if (object.state == 2 && object.visible && object.getListener() != null) {
								object.getBounds(manager.entityRect);
								if (!manager.entityRect.isEmpty()) {
									manager.entityRect.translate(object.x, object.y);
									if (manager.entityRect.intersects(manager.tempRect) && (dir == 0 && object.y <= sy
											|| dir == 1 && object.y >= sy || dir == 2 && object.x <= sx
											|| dir == 3 && object.x >= sx || manager.entityRect.overlapHeight(manager.tempRect)
											> manager.tempRect.getHeight() && manager.entityRect.overlapWidth(manager.tempRect) > manager.tempRect.getWidth())) {
										seeker.state = 2;
										seeker.applyState();
										target = object;
										break findObject;
									}
								}
							}
						}
					}
					target = null;
				}
				final ScriptInterpreter listener;
				if (target != null && (listener = target.getListener()) != null) {
					Game.navigator.boxActive = true;
					listener.reset();
					Game.activeListener = listener;
					Game.navigator.activeBox = target;
					Game.navigator.keyState.pressed = 0;
					return;
				}
				if (!this.comboQueued) {
					this.comboQueued = true;
				}
				break;
			}
			return;
		}
		default: {
			break;
		}
		}
	}

	/**
	 * Ignored while invulnerable. Takes over the attacker's hitEffect, reflects damage for a
	 * type-5 buff, and turns to face the attacker unless attacking, then rolls dodge and damage.
	 * If the hero survives, any skill animation ends and a hit state plays, unless a skill cast or
	 * the super skill is in progress.
	 */
	@Override
	public final void onHitByEnemy(final Monster role) {
		if (invulnerable) {
			return;
		}
		if (role.hitEffect != null) {
			this.onHitEffect = role.hitEffect.create();
			role.hitEffect = null;
		}
		if (this.activeBuff != null) {
			final StatusEffect effect = this.activeBuff;
			final Actor source = role;
			if (effect.active) {
				switch (effect.type) {
				case 5: {
					// A type-5 buff takes value percent of the attacker's attack from its HP:
					// attack 80 with value 25 costs it 20.
					final int reduction = source.attack * effect.value / 100;
					source.hp -= reduction;
					break;
				}
				default: {
					break;
				}
				}
			}
		}
		if (this.state != 0) {
			if (role.direction != 0 && role.direction != 2) {
				direction = role.direction - 1;
			} else {
				direction = role.direction + 1;
			}
		}
		int damage = role.attack;
		if (role.attackType == 6 && role.attackBonus > 0) {
			damage += damage * role.attackBonus / 100;
		}
		final int roll = Game.random(0, 100);
		// The dodge chance is evasion / 5 + 10 against a 0..100 roll, so evasion 10 dodges rolls
		// under 12.
		if (evasion / 5 + 10 > roll) {
			return;
		}
		final int base = damage - defense;
		int varied;
		int taken;
		// Damage above defense varies by up to a tenth, then loses defensePercent. 100 attack
		// against 20 defense gives 80; a variance roll of 25 makes 80 + 80 * 25 / 500 = 84;
		// defensePercent 10 leaves 84 - 8 = 76. A negative result becomes 1, and the mask keeps
		// only the low 24 bits.
		if ((taken = (varied = base + base * Game.random(-50, 50) / 500) - varied * defensePercent / 100) < 0) {
			taken = 1;
		}
		lastHp = hp;
		hp -= (taken & 0xFFFFFF);
		autoRestoreHp();
		if (hp <= 0) {
			die();
			return;
		}
		if (currentAnim != null) {
			currentAnim.end();
			currentAnim = null;
		}
		if (!attackReady && !superSkillActive) {
			Game.navigator.handleSceneCommand(0);
			// Bit 6 of the attacker's flags selects state 5 instead of state 4.
			if ((role.flags >> 6 & 1) == 1) {
				state = 5;
				applyState();
				return;
			}
			state = 4;
			this.applyState();
		}
	}

	/**
	 * Uses HP potions one at a time, recursing, while HP is under half of maxHp; with maxHp 300 it
	 * stops at 150 or when no potion is left. Each use posts a message, flags the heal effect and
	 * refreshes Navigator's actors.
	 */
	private void autoRestoreHp() {
		if (hpPotion == null) {
			return;
		}
		if (hp >= maxHp >> 1) {
			return;
		}
		hpPotion.use();
		hpPotion.count--;
		if (lastHp < hp) {
			lastHp = hp;
		}
		final StringBuffer sb = new StringBuffer();
		sb.append("自动使用");
		sb.append(hpPotion.def.name);
		sb.append("恢复生命");
		Game.navigator.enqueueMessage(sb.toString().toCharArray());
		if (hpPotion.count == 0) {
			items.remove(hpPotion.getId());
			hpPotion = null;
			refreshPotions();
		}
		showHealEffect = true;
		this.autoRestoreHp();
		Game.navigator.refreshActors();
		AchievementTracker.getInstance().refresh();
	}

	/**
	 * Picks the potions that auto-use relies on: HP id 2 before 0, energy id 1 before 3, and
	 * spirit id 8. Each stays null when the bag holds none.
	 */
	public final void refreshPotions() {
		hpPotion = null;
		energyPotion = null;
		spiritPotion = null;
		final short[] hpIds = {2, 0};
		for (int i = 0; i < hpIds.length; ++i) {
			final InventoryItem item;
			if ((item = getItem(hpIds[i])) != null) {
				hpPotion = item;
				break;
			}
		}
		final short[] qiIds = {1, 3};
		final int length = hpIds.length;
		for (int i = 0; i < length; ++i) {
			final InventoryItem item;
			if ((item = getItem(qiIds[i])) != null) {
				energyPotion = item;
				break;
			}
		}
		spiritPotion = getItem((short) 8);
	}

	/**
	 * A projectile hits only once unless its config is repeatable, and it is marked as hit even
	 * while the hero is invulnerable. Damage follows onHitByEnemy, without buff reflection or
	 * state 5.
	 */
	@Override
	public final void onHitByMover(final Projectile projectile) {
		if (projectile.hasHit && !projectile.config.repeatable) {
			return;
		}
		projectile.hasHit = true;
		if (invulnerable) {
			return;
		}
		projectile.onImpact();
		if (state != 0) {
			if (projectile.direction != 0 && projectile.direction != 2) {
				direction = projectile.direction - 1;
			} else {
				direction = projectile.direction + 1;
			}
		}
		final int damage = projectile.getDamage();
		final int roll = Game.random(0, 100);
		if (evasion / 5 + 10 > roll) {
			return;
		}
		final int variance = Game.random(-50, 50);
		final int base = damage - defense;
		final int varied = base + base * variance / 500;
		int taken;
		if ((taken = (varied - varied * defensePercent / 100)) < 0) {
			taken = 1;
		}
		lastHp = hp;
		hp -= (taken & 0xFFFFFF);
		autoRestoreHp();
		if (hp <= 0) {
			die();
			return;
		}
		if (currentAnim != null) {
			currentAnim.end();
			currentAnim = null;
		}
		if (!attackReady && !superSkillActive) {
			Game.navigator.handleSceneCommand(0);
			state = 4;
			applyState();
		}
	}

	/**
	 * A pending deathDialog is used once instead of dying: HP is set to 1 and that script runs at
	 * once. Otherwise the first call marks death, resumes and clears any running script, unblocks
	 * input, and opens the revive choice with tooltip mode 109.
	 */
	private void die() {
		if (deathDialog != null) {
			hp = 1;
			deathDialog.reset();
			Game.activeListener = deathDialog;
			deathDialog = null;
			Game.activeListener.execute();
			return;
		}
		if (dead) {
			return;
		}
		hp = 0;
		dead = true;
		if (Game.activeListener != null) {
			Game.activeListener.resume();
		}
		Game.navigator.blockInput = false;
		Game.activeListener = null;
		Game.navigator.listener = null;
		Game.navigator.tooltip.mode = 109;
		if (Game.gameMode == 2 && !Menu.storyUnlocked) {
			Game.navigator.tooltip.showChoice("您还未开启关卡，是否免费原地复活？".toCharArray());
			return;
		}
		Game.navigator.tooltip.showChoice(TextTable.getInstance().get((short) 132));
	}

	/**
	 * Lasts 50 ticks from now. It restarts the overlay, reactivates the hero and removes any
	 * on-hit effect.
	 */
	public final void startInvulnerable(final int duration) {
		invulnerable = true;
		popup.start();
		invulnerableStart = FrameCounter.ticks;
		invulnerableTime = 50;
		Game.player.active = true;
		if (Game.player.onHitEffect != null) {
			Game.player.onHitEffect.remove(Game.player);
			Game.player.onHitEffect = null;
		}
	}

	public final void addItem(final short id, final boolean counted) {
		this.addItem(id, 1, true);
	}

	/**
	 * Unknown ids are ignored. Stackable types add to the held count or create an entry,
	 * re-picking potions. Other items are kept once per id, so a duplicate is dropped; new weapons
	 * and armour count in the stats when counted is set.
	 */
	public final void addItem(final short id, final int amount, final boolean counted) {
		final ItemDef itemTemplate;
		if ((itemTemplate = Game.getItem(id)) == null) {
			return;
		}
		if (itemTemplate.type == 9 && counted) {
			Game.addStat("升级材料", amount);
		}
		final InventoryItem existing = (InventoryItem) this.items.get(id);
		if (InventoryItem.isStackableType(itemTemplate.type)) {
			if (existing == null) {
				final InventoryItem item = new InventoryItem(id);
				item.count = amount;
				this.items.put(id, item);
				this.refreshPotions();
				return;
			}
			existing.count += amount;
			return;
		}
		if (existing != null) {
			return;
		}
		if (itemTemplate.type == 1 && counted) {
			Game.addStat("获得武器", 1);
		}
		if (itemTemplate.type == 2 && counted) {
			Game.addStat("获得防具", 1);
		}
		this.items.put(id, new InventoryItem(itemTemplate));
	}

	/**
	 * True when the item is in a slot and, if upgradable, at minLevel or higher; a non-upgradable
	 * item matches at any level. The first slot holding that id decides.
	 */
	public final boolean hasEquipped(final ItemDef equipTemplate, final int minLevel) {
		if (equipTemplate == null) {
			return false;
		}
		final int length = this.equippedItems.length;
		for (int i = 0; i < length; ++i) {
			final InventoryItem eq;
			if ((eq = this.equippedItems[i]) != null && eq.def.id == equipTemplate.id) {
				final boolean upgradable;
				if ((upgradable = eq.isUpgradable()) && eq.level >= minLevel) {
					return true;
				}
				if (!upgradable) {
					return true;
				}
				return false;
			}
		}
		return false;
	}

	public final InventoryItem getItem(final short id) {
		return (InventoryItem) this.items.get(id);
	}

	public final int getItemAmount(final short id) {
		final InventoryItem item;
		if ((item = (InventoryItem) this.items.get(id)) == null) {
			return 0;
		}
		return item.count;
	}

	/**
	 * True when an entry for the id exists with a positive count.
	 */
	public final boolean hasItem(final short id, final int amount) {
		final InventoryItem item;
		if ((item = (InventoryItem) this.items.get(id)) == null) {
			return false;
		}
		if (item.count > 0) {
			return true;
		}
		return false;
	}

	public final void removeItem(final short id, final int amount) {
		// InventoryItem 400 is not removed while item 424 is held.
		if (id == 400 && hasItem((short) 424, 1)) {
			return;
		}
		final InventoryItem item;
		if ((item = (InventoryItem) items.get(id)) == null) {
			return;
		}
		// Stackable items lose amount and are removed at zero or below. Other items are unequipped
		// from slot type - 1 if worn there, and the weapon and armour counters drop by one.
		if (item.isStackable()) {
			item.count -= amount;
			if (item.count <= 0) {
				items.remove(id);
			}
			return;
		}
		if (item.def.isEquipment() && equippedItems[item.def.type - 1] != null
				&& equippedItems[item.def.type - 1].def.id == id) {
			equippedItems[item.def.type - 1].unequip();
			equippedItems[item.def.type - 1] = null;
		}
		if (item.def.type == 1) {
			Game.setVar("获得武器", Game.getVar("获得武器") - 1);
		}
		if (item.def.type == 2) {
			Game.setVar("获得防具", Game.getVar("获得防具") - 1);
		}
		items.remove(id);
	}

	/**
	 * Doubles attack on combo step 3 (facing) and marks a critical by setting the sign bit, which
	 * makes the result negative. critical 25 gives rolls under 25 / 5 + 10 = 15.
	 */
	public final int rollAttack() {
		int damage = attack;
		if (facing == 3) {
			damage = attack << 1;
		}
		if (Game.random(0, 100) < critical / 5 + 10) {
			damage |= 0x80000000;
		}
		return damage;
	}

	public final void removeOneItem(final short id) {
		removeItem(id, 1);
	}

	/**
	 * Collects the bag entries whose definition type is 8, in bag order.
	 */
	public final InventoryItem[] getQuestItems(final int type) {
		final InventoryItem[] found = new InventoryItem[this.items.size()];
		int k = 0;
		final int count = this.items.size();
		for (int i = 0; i < count; ++i) {
			final InventoryItem item;
			if ((item = (InventoryItem) this.items.valueAt(i)).def.type == 8) {
				found[k] = item;
				k++;
			}
		}
		final InventoryItem[] result = new InventoryItem[k];
		System.arraycopy(found, 0, result, 0, k);
		return result;
	}

	public final boolean isActive() {
		if (mode != 1) {
			return true;
		}
		return false;
	}

	/**
	 * Chooses the skill that learnSkill will mark; call this first.
	 */
	final void setSkillIndex(int index) {
		this.pendingSkill = index;
	}

	/**
	 * Marks the pending skill, pays its skillCosts points (skill 1 costs 2), and rebuilds skills
	 * and stats. dirty makes the effect templates reload.
	 */
	final void learnSkill() {
		this.dirty = true;
		this.learnedSkills[this.pendingSkill] = true;
		this.skillPoints -= this.skillCosts[this.pendingSkill];
		this.applySkills();
		this.recalcStats();
	}

	/**
	 * Records two stats and marks skill 0 learned, then rebuilds as learnSkill does, without
	 * spending points.
	 */
	public final void unlockAllSkills() {
		Game.addStat("天书技能", 1);
		Game.addStat("所有技能", 1);
		this.dirty = true;
		this.learnedSkills[0] = true;
		this.applySkills();
		this.recalcStats();
	}

	/**
	 * Zeroes every skill-derived bonus and takes the part bonus back off the body animation, so
	 * that applySkills can add them again from scratch.
	 */
	private void resetSkillBonuses() {
		skillAttackPercent = 0;
		skillDefensePercent = 0;
		skillDamageBonus = 0;
		skillCritical = 0;
		skillHpPercent = 0;
		skillQiPercent = 0;
		skillEvasion = 0;
		skillAccuracy = 0;
		skillQiRegen = 0;
		if (skillPartBonus != 0) {
			Game.player.getCurrentAnim(1).adjust(-skillPartBonus);
			skillPartBonus = 0;
		}
		loadSuperSkillEffects();
	}

	/**
	 * Book 0 gives no slots or bonuses until the book is unlocked.
	 */
	public final void applySkills() {
		this.resetSkillBonuses();
		if (this.bookIndex == 0 && !ScriptInterpreter.bookUnlocked) {
			return;
		}
		// Each book owns skills bookIndex * 9 to bookIndex * 9 + 8. The slots start at the first
		// and seventh of these and move to the highest learned in each group of three. In book 1
		// with skills 10 and 16 learned, slotB is 10 and slotA is 16; with none learned they stay
		// at 9 and 15.
		int i = this.slotB = this.bookIndex * 3 * 3;
		int j = this.slotA = this.bookIndex * 3 * 3 + 6;
		for (int k = 0; k < 3; ++k) {
			if (this.learnedSkills[i]) {
				this.slotB = i;
			}
			if (this.learnedSkills[j]) {
				this.slotA = j;
			}
			i++;
			j++;
		}
		// The six skills from bookIndex * 9 + 3 add passive bonuses by kind. In book 0, learning
		// skills 3 and 4 gives skillAttackPercent 10 + 5 = 15.
		for (int l = 0; l < 6; ++l) {
			final int index = this.bookIndex * 3 * 3 + 3 + l;
			if (this.learnedSkills[index]) {
				switch (this.skillBonusTypes[this.bookIndex * 6 + l]) {
				case 0: {
					this.skillAttackPercent += this.skillValues[index];
					break;
				}
				case 1: {
					this.skillDefensePercent += this.skillValues[index];
					break;
				}
				case 2: {
					this.skillQiPercent += this.skillValues[index];
					break;
				}
				case 3: {
					this.skillAccuracy += this.skillValues[index];
					break;
				}
				case 4: {
					this.skillHpPercent += this.skillValues[index];
					break;
				}
				case 5: {
					this.skillEvasion += this.skillValues[index];
					break;
				}
				case 6: {
					this.skillCritical += this.skillValues[index];
					break;
				}
				// Kinds 7 and 8 replace the value instead of adding to it; kind 8 also adjusts the
				// body animation.
				case 7: {
					this.skillDamageBonus = this.skillValues[index];
					break;
				}
				case 8: {
					this.skillPartBonus = this.skillValues[index];
					Game.player.getCurrentAnim(1).adjust(this.skillPartBonus);
					break;
				}
				case 9: {
					this.skillQiRegen += this.skillValues[index];
					break;
				}
				default: {
					break;
				}
				}
			}
		}
		this.loadSuperSkillEffects();
	}

	/**
	 * Loads the three super-skill templates, role104 to role106.dat, and the bossKill prompt
	 * animation, only after the unlock. Later calls find particles set and return.
	 */
	public final void loadSuperSkillEffects() {
		if (this.superSkillUnlocked) {
			if (Game.navigator.particles != null) {
				return;
			}
			Game.navigator.particles = new MonsterTemplate[this.superSkillCount];
			for (int i = 0; i < this.superSkillCount; ++i) {
				Game.navigator.particles[i] = new MonsterTemplate();
				Game.navigator.particles[i].load("role" + (i + 104) + ".dat");
				Game.navigator.particles[i].id = (short) (i + 104);
			}
			Game.navigator.bossKill = new Animation();
			this.spriteLoader.loadAnimation((short) 129, Game.navigator.bossKill);
		}
	}

	/**
	 * Cooldown of the key-1 skill, the one in slotB.
	 */
	public final int getSkillCooldown() {
		return this.skillCooldowns[this.slotB];
	}

	/**
	 * Skills 9 to 11 deal their value as flat damage (1000, 1200, 1600). Others deal that percent
	 * of attack, so attack 100 with skill 0 gives 200.
	 */
	private int calcSkillDamage(final int index) {
		if (index >= 9 && index < 12) {
			return this.skillValues[index];
		}
		return this.attack * this.skillValues[index] / 100;
	}

	/** The state a scripted walk shows at a point marked for an action: the hero's attack. */
	final int actionState() {
		return 0;
	}

	/**
	 * Uses one item of that id from the bag (the bag page, script op 60): equipment is put on in
	 * its slot, anything else is used up.
	 */
	public final void useItem(final short id) {
		// Nothing happens for an id that is not held or has no count. Equipping the item already
		// in its slot does nothing. A consumable is used, one is taken from the bag, and potions
		// are re-picked.
		final InventoryItem item = getItem(id);
		if (item == null || item.count <= 0) {
			return;
		}
		if (item.def != null && item.def.isEquipment()) {
			final int slot = item.def.type - 1;
			if (slot >= 0 && slot < equippedItems.length && equippedItems[slot] != item) {
				if (equippedItems[slot] != null) {
					equippedItems[slot].unequip();
				}
				equippedItems[slot] = item;
				item.equip();
				recalcStats();
			}
			return;
		}
		item.use();
		removeItem(id, 1);
		refreshPotions();
	}

	/** The hero stops and stands for a talk (script op 105). */
	public final void playTalkAnim() {
		busy = false;
		state = 2;
		applyState();
	}

	/**
	 * Walks the route of script op 100: through the route tiles, then to startX, startY; the
	 * waiting script (Navigator's listener) is told at the end.
	 */
	public final void startWalk() {
		// Tile centres come from the packed high and low bytes: 0x0305 is tile 3, 5, which lands
		// at 56, 88. The route is consumed, and a null walkPath leaves only the final point.
		final int tileCount = walkPath == null ? 0 : walkPath.length;
		final int[] xs = new int[tileCount + 1];
		final int[] ys = new int[tileCount + 1];
		for (int i = 0; i < tileCount; i++) {
			xs[i] = ((walkPath[i] >> 8 & 0xFF) << 4) + 8;
			ys[i] = ((walkPath[i] & 0xFF) << 4) + 8;
		}
		xs[tileCount] = startX;
		ys[tileCount] = startY;
		walkPath = null;
		pathTo(Game.navigator.listener, xs, ys);
	}

	/** Sets the maximum HP (the flying stage plays with its own); recalcStats restores it. */
	public final void setMaxHp(final int value) {
		maxHp = value;
		if (hp > maxHp) {
			hp = maxHp;
		}
		lastHp = hp;
	}
}
