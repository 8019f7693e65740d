package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * An item instance: a stack in the player's bag, an equipped piece with its refine level and the
 * talisman it is tempered with, or a drop lying on the ground (x, y, active; RoleManager.items).
 */
public final class InventoryItem
{
  // shows the item hint of the bag (saved with the game)
  static boolean showHint;
  // play counters of the session, cleared by a new game
  static int countUsed;
  static int countBought;
  static int countSold;
  static int countLost;
  // how often the boosters 4 (max hp), 5 (max true qi), 6 (attack) and 7 (defense) were taken
  static int maxHpBoostsTaken;
  static int maxQiBoostsTaken;
  static int attackBoostsTaken;
  static int defenseBoostsTaken;

  ItemDef def;
  // the item id, also for gold piles (1000 + amount), which have no definition
  private short id;
  int count = 1;
  // refine level
  int level;
  // the talisman (type 8) this piece is tempered with, -1 for none; its stats count while equipped
  short refineId = -1;
  boolean equipped;
  // drops on the ground
  int x;
  int y;
  boolean active;

  public InventoryItem()
  {
  }

  public InventoryItem(short id)
  {
    this.id = id;
    def = ItemDef.get(id);
  }

  public InventoryItem(ItemDef def)
  {
    this.def = def;
    if (def != null)
      id = def.id;
  }

  public final short getId()
  {
    return id;
  }

  /**
   * The 1-based equipment slot, 0 for items that are not equipment.
   */
  public final int getSlot()
  {
    return def != null ? def.slot : 0;
  }

  public final int getMaxLevel()
  {
    return def != null ? def.maxLevel : 0;
  }

  public final boolean isStackable()
  {
    return def != null && isStackableType(def.type);
  }

  public final boolean isUpgradable()
  {
    return def != null && def.maxLevel > 0;
  }

  /**
   * Everything but equipment stacks.
   */
  public static boolean isStackableType(int type)
  {
    return type < 1 || type > 6;
  }

  /**
   * True for items that are used at once when gained; ScriptInterpreter uses them instead of
   * adding them to the bag.
   */
  public static boolean isStackable(short id)
  {
    return isAutoUse(id);
  }

  /**
   * Potions, whose use changes the quick slots.
   */
  public static boolean isConsumable(short id)
  {
    ItemDef item = ItemDef.get(id);
    return item != null && item.type == 0;
  }

  public static boolean isAutoUse(int id)
  {
    ItemDef item = ItemDef.get((short)id);
    return item != null && (item.flags & 1) != 0;
  }

  /**
   * Name colour of a grade: white, green, blue, purple, orange.
   */
  public static int colorFor(int grade)
  {
    switch (grade)
    {
    case 1:
      return 0x33FF33;
    case 2:
      return 0x3399FF;
    case 3:
      return 0xCC66FF;
    case 4:
      return 0xFF9900;
    default:
      return 0xFFFFFF;
    }
  }

  /**
   * A stat value with the refine bonus: each level adds a tenth, so 20 at level 3 gives 26.
   */
  private int valueAt(int i)
  {
    int value = def.values[i];
    return value + value * level / 10;
  }

  /**
   * Adds the equipment stats to the player's bonuses; the caller recalculates the stats.
   */
  public final void equip()
  {
    if (equipped || def == null)
      return;
    equipped = true;
    applyBonus(1);
  }

  public final void unequip()
  {
    if (!equipped || def == null)
      return;
    equipped = false;
    applyBonus(-1);
  }

  private void applyBonus(int sign)
  {
    Player player = Game.player;
    if (player == null)
      return;
    for (int i = 0; i < def.stats.length; i++)
      addBonus(player, def.stats[i], valueAt(i) * sign);
    ItemDef talisman = isRefined() ? ItemDef.get(refineId) : null;
    if (talisman != null)
      for (int i = 0; i < talisman.stats.length; i++)
        addBonus(player, talisman.stats[i], talisman.values[i] * sign);
  }

  private static void addBonus(Player player, int stat, int value)
  {
    switch (stat)
    {
    case 0:
    case 12:
      player.bonusHp += value;
      break;
    case 1:
      player.bonusDefense += value;
      break;
    case 2:
      player.bonusAttack += value;
      break;
    case 3:
    case 13:
      player.bonusQi += value;
      break;
    case 5:
      player.bonusCritical += value;
      break;
    case 6:
      player.bonusAccuracy += value;
      break;
    case 7:
      player.bonusEvasion += value;
      break;
    default:
      break;
    }
  }

  /**
   * Takes the true essence and the materials of a refine to that level (times = the level; a
   * recipe pays once).
   */
  private void pay(Player player, int times)
  {
    player.skillPoints -= def.refineCost * times;
    for (int i = 0; i < def.materials.length; i++)
      player.removeItem(def.materials[i], def.materialCounts[i] * times);
  }

  public final boolean isRefined()
  {
    return refineId >= 0;
  }

  /**
   * Takes the temper off (the caller has unequipped the piece).
   */
  public final void detach()
  {
    refineId = -1;
  }

  /**
   * Called on a talisman: tempers the target piece with it, replacing any earlier temper. The
   * caller unequips the target before and equips it after, and takes one talisman away.
   */
  public final void replaceWith(InventoryItem target)
  {
    target.refineId = id;
  }

  /**
   * The stats as "name value name value ..." at the refine level; for a recipe (type 10)
   * "resultId 0 cost n id count id count ...": what it makes, the true essence it costs and its
   * ingredients.
   */
  public final String getAttributeText()
  {
    StringBuffer buffer = new StringBuffer();
    if (def == null)
      return "";
    if (def.type == 10)
    {
      buffer.append(def.resultId).append(" 0 ").append(def.refineCost).append(' ').append(def.materials.length);
      for (int i = 0; i < def.materials.length; i++)
        buffer.append(' ').append(def.materials[i]).append(' ').append(def.materialCounts[i]);
      return buffer.toString();
    }
    for (int i = 0; i < def.stats.length; i++)
    {
      if (buffer.length() != 0)
        buffer.append(' ');
      buffer.append(Player.getStatName(statName(def.stats[i]))).append(' ').append(valueAt(i));
    }
    return buffer.toString();
  }

  /**
   * What refining to the next level takes: {true essence, materialCount, id0, count0, id1, count1, ...}.
   */
  public final int[] getUpgradeMaterials()
  {
    int next = level + 1;
    int materialCount = def != null ? def.materials.length : 0;
    int[] data = new int[2 + (materialCount << 1)];
    data[0] = def != null ? def.refineCost * next : 0;
    data[1] = materialCount;
    for (int i = 0; i < materialCount; i++)
    {
      data[2 + (i << 1)] = def.materials[i];
      data[3 + (i << 1)] = def.materialCounts[i] * next;
    }
    return data;
  }

  // max hp and max true qi are named as hp and true qi
  private static int statName(int stat)
  {
    if (stat == 12)
      return 0;
    if (stat == 13)
      return 3;
    return stat;
  }

  /**
   * Uses one item on the player: potions heal, boosters raise the base stats for good, money and
   * exp bags pay out (the caller takes the item out of the stack). On the refine page a piece of
   * equipment is refined one level and a recipe makes its item; both pay their true essence and
   * materials here (the caller removes the recipe).
   */
  public final void use()
  {
    Player player = Game.player;
    if (player == null || def == null)
      return;
    if (def.isEquipment())
    {
      if (level >= def.maxLevel)
        return;
      pay(player, level + 1);
      boolean wasEquipped = equipped;
      unequip();
      level++;
      if (wasEquipped)
      {
        equip();
        player.recalcStats();
      }
      return;
    }
    if (def.type == 10)
    {
      pay(player, 1);
      player.addItem(def.resultId, 1, true);
      return;
    }
    countUsed++;
    for (int i = 0; i < def.stats.length; i++)
    {
      int value = def.values[i];
      switch (def.stats[i])
      {
      case 0:
        player.healHp(value);
        break;
      case 1:
        player.baseDefense += value;
        break;
      case 2:
        player.baseAttack += value;
        break;
      case 3:
        player.addTrueQi(value);
        break;
      case 4:
        player.addQi(value);
        break;
      case 12:
        player.baseHp += value;
        break;
      case 13:
        player.baseQi += value;
        break;
      default:
        player.addStatValue(def.stats[i], value);
        break;
      }
    }
    switch (id)
    {
    case 4:
      maxHpBoostsTaken++;
      break;
    case 5:
      maxQiBoostsTaken++;
      break;
    case 6:
      attackBoostsTaken++;
      break;
    case 7:
      defenseBoostsTaken++;
      break;
    default:
      break;
    }
    player.recalcStats();
  }

  /**
   * Throws the item away: an equipped piece comes off first, and the stack leaves the bag.
   */
  public final void discard()
  {
    unequip();
    Player player = Game.player;
    if (player != null && player.items.get(id) == this)
      player.items.remove(id);
    countLost++;
  }

  /**
   * The stats of the item as text, for example "攻击力+26 防御力+5".
   */
  public final String describe()
  {
    StringBuffer buffer = new StringBuffer();
    if (def == null)
      return "";
    for (int i = 0; i < def.stats.length; i++)
    {
      if (buffer.length() != 0)
        buffer.append(' ');
      buffer.append(Player.getStatName(statName(def.stats[i]))).append('+').append(valueAt(i));
    }
    return buffer.toString();
  }

  public final void save(DataOutputStream out) throws IOException
  {
    out.writeShort(id);
    out.writeShort(count);
    out.writeByte(level);
    out.writeShort(refineId);
  }

  public final void load(DataInputStream in) throws IOException
  {
    id = in.readShort();
    def = ItemDef.get(id);
    count = in.readShort();
    level = in.readByte();
    refineId = in.readShort();
    equipped = false;
  }

  /**
   * A drop on the ground: the player picks it up by walking within 12 pixels.
   */
  public final void update()
  {
    Player player = Game.player;
    if (!active || player == null)
      return;
    if (Math.abs(player.x - x) > 12 || Math.abs(player.y - y) > 12)
      return;
    active = false;
    RoleManager.getInstance().removeItem(this);
    Game.topLayer.remove(this);
    StringBuffer text = new StringBuffer("\u83b7\u5f97");
    if (def == null)
    {
      player.addMoney(id - 1000);
      text.append(id - 1000).append("\u91d1\u94b1");
    }
    else
    {
      player.addItem(id, count, true);
      text.append(def.name);
    }
    Game.navigator.enqueueMessage(text.toString().toCharArray());
    AchievementTracker.getInstance().refresh();
  }

  /**
   * Draws a drop centred on its position; gold piles are a coin.
   */
  public final void render(Graphics g, int cameraX, int cameraY)
  {
    if (!active)
      return;
    int sx = x - cameraX;
    int sy = y - cameraY;
    if (def == null)
    {
      g.setColor(0xFFCC00);
      g.fillArc(sx - 5, sy - 5, 10, 10, 0, 360);
      g.setColor(0x996600);
      g.drawArc(sx - 5, sy - 5, 10, 10, 0, 360);
      return;
    }
    def.drawIcon(g, sx - 8, sy - 8);
  }
}
