package com.fs.arpg;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An item definition from the item table /items.dat; ItemDef.get(id) is the lookup behind
 * Game.getItem.
 *
 * /items.dat (big-endian DataInputStream): short count; count x {
 *   short  id
 *   UTF    name
 *   byte   type           0 potion, 1 weapon, 2 armour, 3-6 other equipment (slot = type),
 *                         7 key item, 8 talisman (tempers equipment with its stats), 9 refining
 *                         material, 10 recipe
 *   byte   grade          0-4, the colour of the name (InventoryItem.colorFor); 3 and up cannot be sold
 *   byte   variant        0-3, the quarter of the refine page's icon sheet a type 7 item shows
 *   byte   targetType     talismans (type 8): they temper only items of type targetType + 1
 *   byte   flags          bit 0: used at once when gained (InventoryItem.isAutoUse);
 *                         bit 1: a weapon that stuns the monsters it hits
 *   short  iconId         ImageCache image id of the 16x16 icon (0 = none)
 *   int    cost           price in gold
 *   short  requiredLevel  player level needed to equip or use it
 *   byte   maxLevel       refine levels (0 = cannot be refined)
 *   short  spreadX, spreadY  how far a drop of it scatters on the ground
 *   UTF    suffix         description text
 *   byte   n; n x {byte stat, short value}
 *                         stats: 0 hp, 1 defense, 2 attack, 3 true qi, 4 qi, 5 critical,
 *                         6 accuracy, 7 evasion, 8 exp, 9 money, 10 iron, 11 skill points,
 *                         12 max hp, 13 max true qi (Player.getStatName names 0-11)
 *   short  refineCost     true essence (Player.skillPoints) for one refine: raising an item to
 *                         level L costs refineCost * L; a recipe costs it once
 *   short  resultId       type 10: the item the recipe makes (else 0)
 *   byte   m; m x {short itemId, short count}
 *                         materials: for refining to level L each count is taken L times; for a
 *                         recipe, its ingredients
 * }
 * Gold piles on the ground use the ids 1001-1400 (1000 + amount) and have no definition.
 */
public final class ItemDef
{
  private static SortedShortMap table;

  short id;
  char[] name;
  byte type;
  byte grade;
  byte variant;
  byte targetType;
  byte flags;
  // a weapon whose hits stun monsters that have a stun animation (RoleManager.updateCombat)
  boolean stuns;
  short iconId;
  int cost;
  int requiredLevel;
  int slot;
  int maxLevel;
  int spreadX;
  int spreadY;
  char[] suffix;
  byte[] stats;
  short[] values;
  int refineCost;
  short resultId;
  short[] materials;
  short[] materialCounts;

  /**
   * The definition of that item id, or null when the table has none.
   */
  public static ItemDef get(short id)
  {
    if (table == null)
      loadTable();
    return (ItemDef)table.get(id);
  }

  private static void loadTable()
  {
    table = new SortedShortMap(64);
    try
    {
      InputStream stream = ItemDef.class.getResourceAsStream("/items.dat");
      if (stream == null)
        return;
      DataInputStream in = new DataInputStream(stream);
      int count = in.readShort();
      for (int i = 0; i < count; i++)
      {
        ItemDef def = new ItemDef();
        def.id = in.readShort();
        def.name = in.readUTF().toCharArray();
        def.type = in.readByte();
        def.grade = in.readByte();
        def.variant = in.readByte();
        def.targetType = in.readByte();
        def.flags = in.readByte();
        def.stuns = (def.flags & 2) != 0;
        def.iconId = in.readShort();
        def.cost = in.readInt();
        def.requiredLevel = in.readShort();
        def.maxLevel = in.readByte();
        def.spreadX = in.readShort();
        def.spreadY = in.readShort();
        def.suffix = in.readUTF().toCharArray();
        int n = in.readByte();
        def.stats = new byte[n];
        def.values = new short[n];
        for (int j = 0; j < n; j++)
        {
          def.stats[j] = in.readByte();
          def.values[j] = in.readShort();
        }
        def.refineCost = in.readShort();
        def.resultId = in.readShort();
        n = in.readByte();
        def.materials = new short[n];
        def.materialCounts = new short[n];
        for (int j = 0; j < n; j++)
        {
          def.materials[j] = in.readShort();
          def.materialCounts[j] = in.readShort();
        }
        // equipment goes into the 1-based slot of its type
        def.slot = def.isEquipment() ? def.type : 0;
        table.put(def.id, def);
      }
      in.close();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Weapons, armour and the other equipment types 1 to 6.
   */
  public final boolean isEquipment()
  {
    return type >= 1 && type <= 6;
  }

  /**
   * Draws the 16x16 icon with its top left corner at x, y; without an icon image a square in
   * the grade colour stands in.
   */
  public final void drawIcon(Graphics g, int x, int y)
  {
    Image icon = iconId != 0 ? ImageCache.getInstance().getImage(iconId) : null;
    if (icon != null)
    {
      g.drawImage(icon, x, y, Graphics.TOP | Graphics.LEFT);
      return;
    }
    g.setColor(InventoryItem.colorFor(grade));
    g.fillRect(x + 2, y + 2, 12, 12);
  }
}
