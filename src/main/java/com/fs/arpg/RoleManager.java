/*
 * Keeps the game's role data and the live objects on the current map: monsters, monsters waiting
 * to respawn, treasure boxes, projectiles and items on the ground. Role files come from one pack
 * archive, and each id is parsed once and then cached. updateEntities, updateEffects and
 * updateCombat run the per-frame work. canMove, isBlocked, isFree and isFreeFor answer movement
 * questions from the same arrays. clearAll and flushPending park and then restore hostile
 * persistent monsters, and load rebuilds all the lists from a saved stream. All lists are fixed
 * arrays with a count, and removal keeps them packed by moving the last element into the gap.
 */
package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class RoleManager
{
  /**
   * Made on the first getInstance call; the constructor is private.
   */
  private static RoleManager instance;
  /**
   * Source of every role file; openRoleStream hands out its streams.
   */
  private PackArchive archive;
  /**
   * MonsterTemplate per role id, shared by loadRoleFile and loadRoleById, so both return the same
   * object for one id.
   */
  private SortedShortMap roleCache;
  /**
   * RoleData built by readRoleInfo. This is separate from rolePropsCache, so one id can have two
   * different RoleData objects.
   */
  private SortedShortMap roleInfoCache;
  /**
   * RoleData built by RoleData.load through getRoleProps; boxes in load take their template from
   * here.
   */
  SortedShortMap  rolePropsCache;
  /**
   * Live monsters by name. Its size is the live count for the entities array, so names must be
   * unique for the two to stay in step.
   */
  Hashtable  entitiesByName;
  /**
   * Live monsters packed in slots 0 to entitiesByName.size() - 1.
   */
  Monster[]  entities;
  /**
   * Set by clearAll and cleared by flushPending; while set, updateEntities respawns nothing.
   */
  boolean    suspended;
  /**
   * load sets this false before it reads any monsters.
   */
  static boolean loaded;
  // Monster.updateOverlap looks for overlapping monsters only while this is set.
  static boolean collisionEnabled = true;
  // the role of the follower createFollower makes
  static final short FOLLOWER_ROLE = 2;
  /**
   * Monsters waiting to return; pendingTimes holds the frame each one left, at the same index.
   */
  Monster[]  pendingEntities;
  /**
   * -1 means the monster waits for flushPending; any other value is a FrameCounter.frame used for
   * the 600-frame respawn delay.
   */
  int[]      pendingTimes;
  int        pendingCount;
  /**
   * Boxes, effects and items each fill slots 0 to their count - 1; reset sizes each array to 80,
   * and the add methods do no bounds check.
   */
  TreasureBox[] boxes;
  int        boxCount;
  Projectile[] effects;
  int        effectCount;
  /**
   * The boss the navigator is showing, or null.
   */
  Monster    focusEntity;
  // items dropped on the ground (GameMap.dropItem), picked up in updateEffects
  InventoryItem[] items;
  int        itemCount;
  /**
   * Scratch rectangles shared by the query and combat methods; any call may overwrite them.
   */
  Rect       tempRect   = new Rect();
  Rect       entityRect = new Rect();
  private Rect scratchRect = new Rect();
  /**
   * Up to five packed hit positions per updateCombat pass, filled by recordHit.
   */
  private int[] hitPositions = new int[5];
  private int   hitCount;

  public static RoleManager getInstance()
  {
    if (instance == null)
      instance = new RoleManager();
    return instance;
  }

  /**
   * A monster that is not a boss, or is not visible, leaves the current focus unchanged; otherwise
   * its name is queued on the navigator.
   */
  public final void setFocus(Monster entity)
  {
    if (!entity.template.boss)
      return;
    if (!entity.visible)
      return;
    focusEntity = entity;
    Game.navigator.enqueueMessage(entity.name.toCharArray());
  }

  /**
   * The archive must exist before reset, because the caches reset builds load from it later.
   */
  private RoleManager()
  {
    archive = new PackArchive("/role.idx", "/role.pkg");
    reset();
  }

  /**
   * Drops every cache and empties every list without destroying the objects in them, so roles are
   * reread from the archive on next use.
   */
  public final void reset()
  {
    hitPositions = new int[5];
    roleCache = new SortedShortMap(30);
    roleInfoCache = new SortedShortMap(30);
    rolePropsCache = new SortedShortMap(30);
    entitiesByName = new Hashtable();
    entities = new Monster[80];
    pendingEntities = new Monster[80];
    pendingTimes = new int[80];
    pendingCount = 0;
    boxCount = 0;
    boxes = new TreasureBox[80];
    effects = new Projectile[80];
    effectCount = 0;
    focusEntity = null;
    items = new InventoryItem[80];
    itemCount = 0;
  }

  public final DataInputStream openRoleStream(String path)
  {
    return archive.openStream(path);
  }

  // "roleNNN.dat" -> NNN
  public static short parseRoleId(String fileName)
  {
    // Cuts the four-letter prefix and the four-character suffix, so "role12.dat" gives "12" and
    // then 12. A name whose middle is not a number throws NumberFormatException.
    return (short)Integer.parseInt(fileName.substring(4, fileName.length() - 4));
  }

  /**
   * Inverse of parseRoleId: 12 gives "role12.dat".
   */
  public static String roleFileName(short id)
  {
    StringBuffer buffer = new StringBuffer("role");
    buffer.append(id);
    buffer.append(".dat");
    return buffer.toString();
  }

  /**
   * The cache key comes from the file name, so the name must follow the roleNNN.dat form.
   */
  public final MonsterTemplate loadRoleFile(String fileName)
  {
    short roleId = parseRoleId(fileName);
    MonsterTemplate template;
    if ((template = (MonsterTemplate)roleCache.get(roleId)) == null)
    {
      template = new MonsterTemplate();
      template.id = roleId;
      template.load(fileName);
      roleCache.put(roleId, template);
    }
    return template;
  }

  /**
   * Used only for box templates in load.
   */
  private RoleData getRoleProps(short roleId)
  {
    RoleData props;
    if ((props = (RoleData)rolePropsCache.get(roleId)) == null)
    {
      String path = roleFileName(roleId);
      props = new RoleData();
      props.id = roleId;
      props.load(path);
      rolePropsCache.put(roleId, props);
    }
    return props;
  }

  public final MonsterTemplate loadRoleById(short id)
  {
    MonsterTemplate template;
    if ((template = (MonsterTemplate)roleCache.get(id)) == null)
    {
      String path = roleFileName(id);
      template = new MonsterTemplate();
      template.id = id;
      template.load(path);
      roleCache.put(id, template);
    }
    return template;
  }

  /**
   * A role whose read failed still gets cached, with whatever fields were set before the failure.
   */
  public final RoleData getRoleInfo(short id)
  {
    RoleData result;
    if ((result = (RoleData)roleInfoCache.get(id)) == null)
    {
      readRoleInfo(id, result = new RoleData());
      roleInfoCache.put(id, result);
    }
    return result;
  }

  private static void readRoleInfo(short id, RoleData target)
  {
    String path = roleFileName(id);
    try
    {
      // The fields are read in a fixed order, so this layout must match the role file format field
      // by field.
      DataInputStream stream = getInstance().openRoleStream(path);
      target.id = parseRoleId(path);
      // The leading short and the string are skipped; only the flags, stats and tables are kept.
      stream.readShort();
      stream.readUTF();
      target.attackable = stream.readBoolean();
      target.movable = stream.readBoolean();
      target.flying = stream.readBoolean();
      target.boss = stream.readBoolean();
      target.hidden = stream.readBoolean();
      target.level = stream.readShort();
      // The mask reads the short as unsigned and the stored value is a hundredfold: raw 50000
      // gives hp 500.
      int health = stream.readShort() & 0xFFFF;
      target.defense = stream.readShort();
      target.hp = health / 100;
      target.drops = DropTable.read(stream);
      target.skills = ValueTable.read(stream);
      target.resistances = ValueTable.read(stream);
      // projectile roles read only this part: attackable marks one that hits the player, boss one
      // that hits again on every touch
      target.hitsPlayer = target.attackable;
      target.repeatable = target.boss;
      stream.close();
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Boxes stay in insertion order until removeBox moves the last box into the freed slot.
   */
  public final void addBox(TreasureBox box)
  {
    boxes[boxCount] = box;
    boxCount++;
  }

  /**
   * Linear scan; with duplicate names the lowest slot wins.
   */
  public final TreasureBox findBox(String name)
  {
    for (int i = 0; i < boxCount; i++)
    {
      if (boxes[i].name.equals(name))
        return boxes[i];
    }
    return null;
  }

  public final void removeBox(TreasureBox box)
  {
    // The count drops only when removeFrom reports success.
    if (removeFrom(boxes, boxCount, box) && boxCount > 0)
      boxCount--;
  }

  /**
   * Writes to the slot after the last live one before the name is put into the table, so the slot
   * index is the old count. A boss becomes the focus if it is visible.
   */
  public final void addEntity(Monster entity)
  {
    int slot = entitiesByName.size();
    entities[slot] = entity;
    if (entity.template.boss)
      setFocus(entity);
    entitiesByName.put(entity.name, entity);
  }

  /**
   * Adds a monster (the player's skill sprites) to the entities and shows it in the display layer
   * its template picks, as load does; remove takes it out of both.
   */
  public final void add(Monster monster)
  {
    addEntity(monster);
    monster.visible = true;
    if (monster.template.fixed)
      Game.topLayer.add(monster);
    else if (monster.template.background)
      Game.bottomLayer.add(monster);
    else
      Game.spriteLayer.add(monster);
  }

  /**
   * Reverses add: the monster leaves the entity list and its layer and is hidden.
   */
  public final void remove(Monster monster)
  {
    removeEntity(monster);
    monster.removeFromLayer();
    monster.visible = false;
  }

  /**
   * Time -1 keeps updateEntities from respawning it, so only flushPending brings it back.
   */
  public final void addPending(Monster entity)
  {
    pendingTimes[pendingCount] = -1;
    pendingEntities[pendingCount] = entity;
    pendingCount++;
  }

  /**
   * The count is read before the table shrinks because removeFrom needs the old count to find the
   * last slot. When the focus boss leaves, focus moves to the last boss left in array order, or to
   * null.
   */
  public final void removeEntity(Monster entity)
  {
    int count = entitiesByName.size();
    entitiesByName.remove(entity.name);
    removeFrom(entities, count, entity);
    if (entity == focusEntity)
    {
      focusEntity = null;
      count = entitiesByName.size();
      for (int j = 0; j < count; j++)
      {
        Monster other = entities[j];
        if (other.template.boss)
          focusEntity = other;
      }
    }
  }

  public final Monster getEntity(String name)
  {
    return (Monster)entitiesByName.get(name);
  }

  /**
   * Runs in three passes: update every monster, remove the ones marked for removal, then respawn
   * pending ones whose delay is over.
   */
  public final void updateEntities()
  {
    int count = entitiesByName.size();
    for (int j = 0; j < count; j++)
    {
      Monster monster = entities[j];
      if (monster != null)
      {
        monster.update();
        // An update can add or remove entities, so the bound is read again after each call.
        count = entitiesByName.size();
      }
    }
    for (int j = 0; j < entitiesByName.size(); j++)
    {
      Monster monster = entities[j];
      // bit 7 of the flags marks the entity for removal
      if ((monster.flags >> 7 & 1) == 1)
      {
        removeEntity(monster);
        monster.removeFromLayer();
        // removeEntity moves the last monster into slot j, so the same slot is checked again.
        j--;
        if (monster.isPersistent())
        {
          // Persistent monsters wait with the current frame as their start time; others are
          // destroyed.
          pendingTimes[pendingCount] = FrameCounter.frame;
          pendingEntities[pendingCount] = monster;
          pendingCount++;
        }
        else
          monster.destroy();
      }
    }
    // Respawns wait while a listener is running or the manager is suspended.
    if ((Game.activeListener == null || Game.activeListener.isFinished()) && !suspended)
      for (int j = 0; j < pendingCount; j++)
      {
        Monster monster = pendingEntities[j];
        // respawn after 600 frames
        if (pendingTimes[j] < 0 || FrameCounter.frame - pendingTimes[j] < 600)
          continue;
        // The time array is swapped in the same way removeFrom swaps the monster array, so the
        // last monster and its time both move to slot j and stay paired. Example: a monster
        // removed at frame 1000 comes back on the first pass where the frame is 1600 or later.
        pendingTimes[j] = pendingTimes[pendingCount - 1];
        pendingTimes[pendingCount - 1] = 0;
        if (removeFrom(pendingEntities, pendingCount, monster) && pendingCount > 0)
          pendingCount--;
        monster.respawn();
        monster.introPlaying = true;
        // A respawned monster starts with its intro flag set, which updateCombat treats as
        // unhittable.
        addEntity(monster);
        j--;
      }
  }

  /**
   * Each effect is updated first; an effect that is not held afterwards is removed from the list
   * and the top layer, and j steps back over the swapped-in element.
   */
  public final void updateEffects()
  {
    for (int j = 0; j < effectCount; j++)
    {
      Projectile mover = effects[j];
      mover.update();
      if (mover.held)
        continue;
      removeEffect(mover);
      j--;
      Game.topLayer.remove(mover);
    }
    // Items on the ground are picked up here; a pick-up removes the item, so i steps back.
    for (int i = 0; i < itemCount; i++)
    {
      int before = itemCount;
      items[i].update();
      if (itemCount < before)
        i--;
    }
  }

  public final void addItem(InventoryItem item)
  {
    items[itemCount] = item;
    itemCount++;
  }

  /**
   * Called during an item's update when it is picked up, which is how updateEffects sees itemCount
   * fall.
   */
  public final void removeItem(InventoryItem item)
  {
    if (removeFrom(items, itemCount, item) && itemCount > 0)
      itemCount--;
  }

  /**
   * True when the map or a monster or box stops the actor at (x, y). Tiles are 16 pixels. The
   * monster and box check is canMove, which may set the actor's nextX/nextY to slide it past.
   */
  public final boolean isBlocked(Actor actor, int x, int y)
  {
    // x >> 4 is the tile column: x = 37 gives tile 2. The map check runs first, so canMove is
    // skipped for unwalkable tiles.
    if (Game.map != null && !Game.map.isWalkable(x >> 4, y >> 4))
      return true;
    return !canMove(actor, x, y);
  }

  /**
   * A friendly companion that stands beside the player (role FOLLOWER_ROLE); Player moves it.
   */
  public final Monster createFollower(Player player)
  {
    Monster follower = new Monster();
    follower.template = loadRoleById(FOLLOWER_ROLE);
    follower.name = "follower";
    // The follower's level follows the player's realm, and applyLevel is called after the level is
    // set.
    follower.level = player.getRealm();
    follower.hostile = false;
    follower.x = player.x;
    follower.y = player.y;
    follower.applyLevel();
    return follower;
  }

  /**
   * After this, the next updateEffects removes every effect whose update does not set held again.
   */
  final void clearEffectFlags()
  {
    for (int j = 0; j < effectCount; j++)
    {
      Projectile mover = effects[j];
      mover.held = false;
    }
  }

  /**
   * Tests the move from the actor's position to (x, y). When it returns false it may set
   * nextX/nextY to where the actor should stop or slide. Only the first blocker found decides the
   * result.
   */
  public final boolean canMove(Actor actor, int x, int y)
  {
    // Directions 0 and 1 change y and 2 and 3 change x. The swept rectangle covers the path plus a
    // margin of 5 across the path for the y directions, or 4 for the x directions.
    int dir = actor.direction;
    if (dir <= 1)
      tempRect.set(actor.x - 5, actor.y, x + 5, y);
    else
      tempRect.set(actor.x, actor.y - 4, x, y + 4);
    int count = entitiesByName.size();
    for (int j = 0; j < count; j++)
    {
      Monster other = entities[j];
      if ((other.hostile && other.canMove()) || (other.template.solid && other.canMove()) || !other.visible || (!other.template.solid && other.template.actions.length != 0))
        continue;
      // An immovable monster blocks only if the target point falls inside its bounds, and then the
      // actor stays where it is.
      if (!other.canMove())
      {
        other.getBounds(entityRect);
        entityRect.translate(other.x, other.y);
        if (entityRect.contains(x, y))
        {
          actor.nextX = actor.x;
          actor.nextY = actor.y;
          return false;
        }
        continue;
      }
      // A movable blocker is treated as a 10 by 8 box around its position.
      entityRect.set(other.x - 5, other.y - 4, other.x + 5, other.y + 4);
      if (!tempRect.intersects(entityRect))
        continue;
      switch (dir)
      {
      case 0:
        if (actor.y > other.y)
        {
          // When the actor is on the far side, it slides to just past the blocker's edge, here 9
          // pixels below it, if that tile is walkable. Otherwise it stays put.
          int slideY = other.y + 8 + 1;
          if (Game.map.isWalkable(x >> 4, slideY >> 4))
            actor.nextY = slideY;
        }
        else
        {
          actor.nextX = actor.x;
          actor.nextY = actor.y;
        }
        break;
      case 1:
        if (actor.y < other.y)
        {
          int slideY = other.y - 8 - 1;
          if (Game.map.isWalkable(x >> 4, slideY >> 4))
            actor.nextY = slideY;
        }
        else
        {
          actor.nextX = actor.x;
          actor.nextY = actor.y;
        }
        break;
      case 2:
        if (actor.x > other.x)
        {
          int slideX = other.x + 10 + 1;
          if (Game.map.isWalkable(slideX >> 4, y >> 4))
            actor.nextX = slideX;
        }
        else
        {
          actor.nextX = actor.x;
          actor.nextY = actor.y;
        }
        break;
      case 3:
        if (actor.x < other.x)
        {
          int slideX = other.x - 10 - 1;
          if (Game.map.isWalkable(slideX >> 4, y >> 4))
            actor.nextX = slideX;
        }
        else
        {
          actor.nextX = actor.x;
          actor.nextY = actor.y;
        }
        break;
      }
      return false;
    }
    for (int j = 0; j < boxCount; j++)
    {
      TreasureBox box = boxes[j];
      if (!box.visible)
        continue;
      // This overwrites tempRect, which is safe here because the monster loop is finished.
      box.getBounds(tempRect);
      tempRect.translate(box.x, box.y);
      if (tempRect.contains(x, y))
      {
        switch (dir)
        {
        case 0:
          // Simplifies to nextY = bottom + 2, placing the actor just beyond the box edge. The
          // other three cases give top - 2, right + 2 and left - 2.
          actor.nextY += tempRect.bottom - actor.nextY + 2;
          break;
        case 1:
          actor.nextY -= actor.nextY - tempRect.top + 2;
          break;
        case 2:
          actor.nextX += tempRect.right - actor.nextX + 2;
          break;
        case 3:
          actor.nextX -= actor.nextX - tempRect.left + 2;
          break;
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Checks a 10 by 4 footprint at (x, y) against visible monsters that are non-hostile or
   * immovable, then checks whether the point lies in a visible box. It sets no nextX/nextY.
   */
  public final boolean isFree(int x, int y)
  {
    tempRect.set(x - 5, y - 4, x + 5, y);
    int count = entitiesByName.size();
    for (int j = 0; j < count; j++)
    {
      Monster other = entities[j];
      if ((!other.hostile || !other.canMove()) && other.visible)
      {
        entityRect.set(other.x - 5, other.y - 4, other.x + 5, other.y);
        if (tempRect.intersects(entityRect))
          return false;
      }
    }
    for (int j = 0; j < boxCount; j++)
    {
      TreasureBox box = boxes[j];
      if (box.visible)
      {
        box.getBounds(tempRect);
        tempRect.translate(box.x, box.y);
        if (tempRect.contains(x, y))
          return false;
      }
    }
    return true;
  }

  /**
   * Like isFree but for a moving monster: it skips itself and monsters of the other side, and it
   * also counts the player as an obstacle.
   */
  public final boolean isFreeFor(Monster monster, int x, int y)
  {
    tempRect.set(x - 5, y - 4, x + 5, y);
    int count = entitiesByName.size();
    for (int j = 0; j < count; j++)
    {
      Monster other = entities[j];
      if (monster == other || !other.visible || monster.hostile != other.hostile)
        continue;
      entityRect.set(other.x - 5, other.y - 4, other.x + 5, other.y);
      if (tempRect.intersects(entityRect))
        return false;
    }
    entityRect.set(Game.player.x - 5, Game.player.y - 4, Game.player.x + 5, Game.player.y);
    if (tempRect.intersects(entityRect))
      return false;
    for (int j = 0; j < boxCount; j++)
    {
      TreasureBox box = boxes[j];
      if (box.visible)
      {
        box.getBounds(tempRect);
        tempRect.translate(box.x, box.y);
        if (tempRect.contains(x, y))
          return false;
      }
    }
    return true;
  }

  public final void addEffect(Projectile mover)
  {
    effects[effectCount] = mover;
    effectCount++;
  }

  /**
   * Clears every live monster's path, so each one has to find a new one.
   */
  public final void clearPaths()
  {
    int count = entitiesByName.size();
    for (int j = 0; j < count; j++)
    {
      Monster monster;
      (monster = entities[j]).path = null;
    }
  }

  /**
   * Returns the first monster in array order whose bounds contain the actor's position. The Rect
   * is allocated here, so the shared scratch rectangles are left untouched.
   */
  public final Monster findOverlap(Actor actor)
  {
    Rect rect = new Rect();
    int count = entitiesByName.size();
    for (int j = 0; j < count; j++)
    {
      Monster monster;
      if ((monster = entities[j]) != actor)
      {
        monster.getBounds(rect);
        rect.translate(monster.x, monster.y);
        if (rect.contains(actor.x, actor.y))
          return monster;
      }
    }
    return null;
  }

  // removes element by moving the last element into its slot
  private static boolean removeFrom(Object[] items, int count, Object element)
  {
    // With nothing in the list nothing changes; the message is printed to standard output.
    if (count == 0)
    {
      System.out.println(new StringBuffer().append("没找到要删除的").append(element).append("，检查问题").toString());
      return false;
    }
    if (count == 1)
    {
      items[0] = null;
      return true;
    }
    int index = -1;
    // Matches by identity, not equals.
    for (int i = 0; i < count; i++)
    {
      if (element == items[i])
      {
        index = i;
        break;
      }
    }
    if (index < 0)
    {
      System.out.println(new StringBuffer().append("没找到要删除的").append(element).append("，检查问题").toString());
      return false;
    }
    if (index == count - 1)
      items[index] = null;
    // Fills the gap with the last element and clears the last slot, which keeps the list packed;
    // callers then lower their own count.
    items[index] = items[count - 1];
    items[count - 1] = null;
    return true;
  }

  public final void removeEffect(Projectile mover)
  {
    if (removeFrom(effects, effectCount, mover) && effectCount > 0)
      effectCount--;
  }

  /**
   * Applies one frame of hits in four passes: the player's attack on hostile monsters; attacks by
   * monsters that are non-hostile or invisible on hostile ones; hostile attack overlays on the
   * player; and effects on the player or on hostile monsters.
   */
  public final void updateCombat()
  {
    if (!Game.player.isActive())
      return;
    Player player;
    if ((player = Game.player) == null)
      return;
    if (Game.activeListener != null && !Game.activeListener.isFinished())
      return;
    if (Game.player.dead)
      return;
    // A new hit buffer is made each frame, so positions from the previous frame do not carry over.
    hitCount = 0;
    hitPositions = new int[5];
    if (player.isAttacking())
    {
      tempRect.clear();
      // The attack area comes from renderOverlay into the cleared rectangle; an empty result means
      // no active hit box this frame.
      player.renderOverlay(tempRect);
      if (!tempRect.isEmpty())
      {
        tempRect.translate(player.x, player.y);
        int count = entitiesByName.size();
        for (int i = 0; i < count; i++)
        {
          Monster target;
          if ((target = entities[i]).hostile && target.visible && !target.untargetable)
          {
            target.getBounds(entityRect);
            entityRect.translate(target.x, target.y);
            if (tempRect.intersects(entityRect))
            {
              int damage;
              // Invincible targets, targets in their intro, and targets in state 7 (set below when
              // hp runs out) or state 5 take no damage. Such hits are still recorded by recordHit.
              if (!target.invincible && !target.introPlaying && 
                (target.state != 7 && target.state != 5) && (damage = player.rollAttack()) != 0)
              {
                Game.navigator.addCombo();
                if (player.weaponStatus != null && player.weaponStatus.triggers(target))
                  target.behavior = player.weaponStatus.create();
                target.critical = false;
                // the top bit of the damage value marks a critical hit
                if ((damage >> 31 & 1) == 1)
                  target.critical = true;
                int reduced;
                int dealt;
                // Damage is the low 24 bits minus half the defense, with a random swing of reduced
                // * r / 500. Example: damage 100, defense 40, r = 25 gives reduced 80, swing 4 and
                // dealt 84. A negative result becomes 1.
                if ((dealt = (reduced = (damage & 0xFFFFFF) - (target.defense >> 1)) + reduced * Game.random(-50, 50) / 500) < 0)
                  dealt = 1;
                if (target.critical)
                {
                  // Weapon type 0 deals 1.5 times on a critical and any other type deals double,
                  // so 84 becomes 126 or 168.
                  if (player.weaponType == 0)
                    dealt = dealt * 3 >> 1;
                  else
                    dealt <<= 1;
                  Game.navigator.addDamageNumber(target, dealt, true);
                  Game.navigator.resetOverlay();
                  Game.navigator.resetTimer();
                }
                else
                  Game.navigator.addDamageNumber(target, dealt, false);
                target.hp -= dealt;
                Achievements.getInstance().raiseLevel(dealt);
                target.updateHpPercent();
                if (target.hp <= 0)
                {
                  target.walking = false;
                  // A template with no slot 7 cannot use that state, so its hp is kept at 1
                  // instead.
                  if (target.template.findSlot(7) == null)
                    target.hp = 1;
                  else
                  {
                    target.state = 7;
                    target.applyState();
                  }
                }
                else if (!target.superArmor && !target.template.fixed && !target.noKnockback && 
                  target.state != 4 && target.state != 5 && target.state != 3 && target.template.findSlot(4) != null)
                  if (player.equippedItems[0] != null && player.equippedItems[0].def.stuns && target.template.findSlot(5) != null && !target.template.findSlot(5).isEmpty())
                  {
                    target.state = 5;
                    target.setTarget(player);
                    target.applyState();
                  }
                  else
                  {
                    target.state = 4;
                    target.setTarget(player);
                    target.walking = false;
                    target.timer = 0;
                    target.applyState();
                  }
              }
              recordHit(entityRect, target);
            }
          }
        }
      }
    }
    int count = entitiesByName.size();
    for (int i = 0; i < count; i++)
    {
      Monster attacker;
      // Every monster that passes this test (non-hostile or not visible) has its attack overlay
      // checked against the hostile monsters.
      if (!(attacker = entities[i]).hostile || !attacker.visible)
      {
        attacker.renderOverlay(scratchRect);
        if (!scratchRect.isEmpty())
        {
          scratchRect.translate(attacker.x, attacker.y);
          for (int j = 0; j < count; j++)
          {
            Monster target;
            if ((target = entities[j]).hostile && target.visible && !target.untargetable)
            {
              target.getBounds(entityRect);
              entityRect.translate(target.x, target.y);
              // Attack mode 0 hits on any overlap; any other mode needs the overlay to contain the
              // target's position.
              if (scratchRect.intersects(entityRect) && (attacker.template.attackMode == 0 || scratchRect.contains(target.x, target.y)))
              {
                int damage;
                if (!target.invincible && !target.introPlaying && 
                  (target.state != 7 && target.state != 5) && (damage = attacker.attack) != 0)
                {
                  Game.navigator.addCombo();
                  if (attacker.statusSource != null && attacker.statusSource.triggers(target))
                    target.behavior = attacker.statusSource.create();
                  target.critical = false;
                  if ((damage >> 31 & 1) == 1)
                    target.critical = true;
                  int reduced;
                  int dealt;
                  if ((dealt = (reduced = (damage & 0xFFFFFF) - (target.defense >> 1)) + reduced * Game.random(-50, 50) / 500) < 0)
                    dealt = 1;
                  if (target.critical)
                  {
                    dealt <<= 1;
                    Game.navigator.addDamageNumber(target, dealt, true);
                    Game.navigator.resetOverlay();
                    Game.navigator.resetTimer();
                  }
                  else
                    Game.navigator.addDamageNumber(target, dealt, false);
                  target.hp -= dealt;
                  Achievements.getInstance().raiseLevel(dealt);
                  target.updateHpPercent();
                  if (target.hp <= 0)
                  {
                    target.walking = false;
                    if (target.template.findSlot(7) == null)
                      target.hp = 1;
                    else
                    {
                      // The player gains 5 qi for kills by attackers whose role id is outside 104
                      // to 106.
                      if (attacker.template.id < 104 || attacker.template.id > 106)
                        Game.player.addQi(5);
                      target.state = 7;
                      target.applyState();
                    }
                  }
                  else if (!target.superArmor && !target.template.fixed && 
                    target.state != 4 && target.state != 5 && target.state != 3 && target.template.findSlot(4) != null)
                  {
                    target.state = 4;
                    target.setTarget(attacker);
                    target.walking = false;
                    target.timer = 0;
                    target.applyState();
                  }
                }
                recordHit(entityRect, target);
              }
            }
          }
        }
      }
    }
    // tempRect holds the player's bounds for the rest of this method; the last two passes test
    // against it.
    Game.player.getBounds(tempRect);
    tempRect.translate(player.x, player.y);
    int count1 = entitiesByName.size();
    for (int k = 0; k < count1; k++)
    {
      Monster monster;
      if ((monster = entities[k]).hostile && monster.visible)
      {
        monster.renderOverlay(entityRect);
        if (!entityRect.isEmpty())
        {
          entityRect.translate(monster.x, monster.y);
          if (tempRect.intersects(entityRect))
            Game.player.onHitByEnemy(monster);
        }
      }
    }
    for (int k = 0; k < effectCount; k++)
    {
      Projectile mover = effects[k];
      mover.getRect(entityRect);
      entityRect.translate(mover.x, mover.y);
      // A projectile that hits the player is tested only against the player and never against
      // monsters.
      if (mover.template.hitsPlayer)
      {
        if (entityRect.intersects(tempRect))
          Game.player.onHitByMover(mover);
        continue;
      }
      int count2 = entitiesByName.size();
      for (int i = 0; i < count2; i++)
      {
        Monster target;
        if ((target = entities[i]).hostile && target.visible && !target.untargetable)
        {
          target.getBounds(scratchRect);
          scratchRect.translate(target.x, target.y);
          if (entityRect.intersects(scratchRect))
          {
            int damage;
            // Effect hits skip only state 7; they can strike a target in state 5, and they set
            // state 7 even without a slot 7.
            if (!target.invincible && !target.introPlaying && 
              target.state != 7 && (damage = mover.getDamage()) != 0)
            {
              if (mover.template.statusSource != null && mover.template.statusSource.triggers(target))
                target.behavior = mover.template.statusSource.create();
              Game.navigator.addCombo();
              target.critical = false;
              if ((damage >> 31 & 1) == 1)
                target.critical = true;
              int reduced;
              int dealt;
              if ((dealt = (reduced = (damage & 0xFFFFFF) - (target.defense >> 1)) + reduced * Game.random(-50, 50) / 500) < 0)
                dealt = 1;
              if (target.critical)
              {
                dealt <<= 1;
                Game.navigator.addDamageNumber(target, dealt, true);
                Game.navigator.resetOverlay();
                Game.navigator.resetTimer();
              }
              else
                Game.navigator.addDamageNumber(target, dealt, false);
              Achievements.getInstance().raiseLevel(dealt);
              target.hp -= dealt;
              target.updateHpPercent();
              if (target.hp <= 0)
              {
                target.walking = false;
                target.state = 7;
                target.applyState();
              }
              else if (!target.superArmor && !target.template.fixed && 
                target.state != 4 && target.state != 3 && target.template.findSlot(4) != null)
              {
                target.state = 4;
                target.walking = false;
                target.timer = 0;
                target.applyState();
              }
            }
            recordHit(scratchRect, target);
          }
        }
      }
    }
    // The count passed is one more than the number of hits recorded.
    if (hitCount != 0)
      Game.navigator.setLaser(hitPositions, hitCount + 1);
  }

  // packs x into the high 16 bits and the hit height into the low 16 bits; the top bit marks a critical hit
  private void recordHit(Rect rect, Monster monster)
  {
    // Example: x 100, y 200 and a bounds height of 30 give 100 << 16 | 185.
    hitPositions[hitCount] = (monster.x << 16 | monster.y - (rect.getHeight() >> 1) & 0xFFFF);
    if (monster.critical)
      hitPositions[hitCount] |= -2147483648;
    hitCount++;
    // Stops at the last slot, so once four hits are stored every later hit in the frame overwrites
    // slot 4.
    if (hitCount >= hitPositions.length)
      hitCount = hitPositions.length - 1;
  }

  /**
   * Brings back every pending monster at once, whatever its time, and ends the suspension set by
   * clearAll.
   */
  public final void flushPending()
  {
    suspended = false;
    for (int i = 0; i < pendingCount; i++)
    {
      Monster monster;
      (monster = pendingEntities[i]).respawn();
      monster.introPlaying = true;
      addEntity(monster);
      pendingEntities[i] = null;
    }
    pendingCount = 0;
  }

  /**
   * Parks each hostile persistent monster as pending with time -1, so flushPending is the only way
   * back, and drops all effects. j steps back because removeEntity moves the last monster into
   * slot j.
   */
  public final void clearAll()
  {
    suspended = true;
    int count = entitiesByName.size();
    for (int j = 0; j < count; j++)
    {
      Monster monster;
      if ((monster = entities[j]).hostile && monster.isPersistent())
      {
        monster.removeFromLayer();
        addPending(monster);
        removeEntity(monster);
        count = entitiesByName.size();
        j--;
      }
    }
    while (effectCount > 0)
    {
      Projectile mover = effects[0];
      Game.topLayer.remove(mover);
      removeEffect(mover);
    }
  }

  /**
   * Reads a save in a fixed order: an ignored flag, the live monsters, then monsters each followed
   * by an int time (negative means pending, otherwise live), then boxes with their scripts, then a
   * trailing short. It adds to the current lists, so reset should come first.
   */
  public final void load(DataInputStream stream)
      throws IOException
  {
    stream.readBoolean();
    loaded = false;
    short monsterCount = stream.readShort();
    for (int i = 0; i < monsterCount; i++)
    {
      Monster monster;
      (monster = new Monster()).load(stream);
      addEntity(monster);
      if (monster.visible)
        if (monster.template.fixed)
          Game.topLayer.add(monster);
        else if (monster.template.background)
          Game.bottomLayer.add(monster);
        else
          Game.spriteLayer.add(monster);
    }
    short pendingTotal = stream.readShort();
    for (int i = 0; i < pendingTotal; i++)
    {
      Monster monster;
      (monster = new Monster()).load(stream);
      int time;
      if ((time = stream.readInt()) < 0)
      {
        addPending(monster);
      }
      else
      {
        addEntity(monster);
        if (monster.visible)
        {
          if (monster.template.fixed)
            Game.topLayer.add(monster);
          else if (monster.template.background)
            Game.bottomLayer.add(monster);
          else
            Game.spriteLayer.add(monster);
        }
      }
    }
    short boxTotal = stream.readShort();
    BoxRegistry registry = BoxRegistry.getInstance();
    for (int i = 0; i < boxTotal; i++)
    {
      short typeId = stream.readShort();
      byte state = stream.readByte();
      short boxX = stream.readShort();
      short boxY = stream.readShort();
      boolean visible = stream.readBoolean();
      byte direction = stream.readByte();
      String name = stream.readUTF();
      TreasureBox box = new TreasureBox(name, boxX, boxY);
      // The box's type id selects its RoleData, and the box is registered in BoxRegistry under
      // that data's key.
      RoleData props = getRoleProps(typeId);
      box.template = props;
      registry.put(props.key, box);
      box.visible = visible;
      System.out.println(new StringBuffer().append("载入宝箱").append(box.name).append(" visible:").append(visible).append(";当前状态：").append(state).toString());
      box.direction = direction;
      box.state = state;
      // refreshBounds runs after direction and state are set.
      box.refreshBounds();
      addBox(box);
      if (visible)
        Game.spriteLayer.add(box);
      // Two strings always follow each box: the open script, then the close script.
      box.openScript = readOptionalScript(stream);
      box.closeScript = readOptionalScript(stream);
    }
    stream.readShort();
  }

  public static ScriptInterpreter readOptionalScript(DataInputStream stream)
      throws IOException
  {
    String text;
    // An empty string means no script. This matches writeOptionalScript, which writes "" for null.
    if ((text = stream.readUTF()) == null || text.length() == 0)
      return null;
    return new ScriptInterpreter(text);
  }

  public static void writeOptionalScript(DataOutputStream stream, ScriptInterpreter script)
      throws IOException
  {
    // Only the script's name is written, and readOptionalScript builds a new ScriptInterpreter
    // from that text.
    if (script == null)
    {
      stream.writeUTF("");
      return;
    }
    stream.writeUTF(script.scriptName);
  }
}
