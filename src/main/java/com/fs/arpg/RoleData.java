package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A role template read from a role file ("role<id>.dat" in the role pack /role.idx + /roleN.pkg).
 *
 * Role file layout (big-endian DataInputStream). Every role file except the player's (role1.dat,
 * read by Player.loadData) starts with these two parts:
 *
 *   role info part (RoleManager.readRoleInfo reads only this part)
 *     short   kind           informative: 0 actor, 1 box, 2 projectile, 3 effect sprite (not used)
 *     UTF     name           the role key (BoxRegistry key)
 *     boolean attackable     projectile roles: it hits the player (else it hits monsters)
 *     boolean movable
 *     boolean flying         projectile roles: it passes walls
 *     boolean boss           actors: a boss the HUD focuses; projectiles: hits again on every touch
 *     boolean hidden
 *     short   level          projectile roles: speed in pixels per update
 *     ushort  health         hp = health / 100; projectile roles: damage
 *     short   defense        projectile roles: lifetime in updates (0 = until it leaves the map)
 *     DropTable              byte n; n x {short itemId, byte chance%}
 *     ValueTable skills      byte n; n x {short id - 1, short min, short max} (ValueTable.load)
 *     ValueTable resistances the same layout
 *   role data part (RoleData.read)
 *     short   typeId         animation id of the role's sprite (SpriteLoader / AnimationManager)
 *     byte    n; n x short   partIds, body-part image ids
 *   monster part: only roles loaded as monsters/NPCs have it (LevelData.load, see there).
 */
public class RoleData
{
  short id;
  String key;
  short typeId;
  short[] partIds;
  boolean attackable;
  boolean movable;
  boolean flying;
  boolean boss;
  boolean hidden;
  short level;
  int hp;
  short defense;
  DropTable drops;
  ValueTable skills;
  ValueTable resistances;
  // set from attackable and boss for projectile roles (Projectile.template / Projectile.config)
  boolean hitsPlayer;
  boolean repeatable;
  // the status a hit of a projectile of this role may put on a monster; none is defined in the
  // role file
  Behavior statusSource;

  public RoleData()
  {
  }

  /**
   * Reads the role file of that name from the role pack. Read errors leave the fields read so far.
   */
  public void load(String name)
  {
    try
    {
      DataInputStream in = RoleManager.getInstance().openRoleStream(name);
      read(in);
      in.close();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Reads the role info part and the role data part (see the layout above).
   */
  void read(DataInputStream in) throws IOException
  {
    in.readShort();
    key = in.readUTF();
    attackable = in.readBoolean();
    movable = in.readBoolean();
    flying = in.readBoolean();
    boss = in.readBoolean();
    hidden = in.readBoolean();
    level = in.readShort();
    hp = (in.readShort() & 0xFFFF) / 100;
    defense = in.readShort();
    drops = DropTable.read(in);
    skills = ValueTable.read(in);
    resistances = ValueTable.read(in);
    hitsPlayer = attackable;
    repeatable = boss;
    typeId = in.readShort();
    int count = in.readByte();
    partIds = new short[count];
    for (int i = 0; i < count; i++)
      partIds[i] = in.readShort();
  }
}
