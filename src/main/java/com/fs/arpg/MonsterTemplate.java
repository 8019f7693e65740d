package com.fs.arpg;

/**
 * The template of a monster or NPC: a role file with the monster part (layout at the top of
 * LevelData), seen under the names Monster, RoleManager and ScriptInterpreter use, plus the AI.
 */
public final class MonsterTemplate extends LevelData
{
  /** How a monster walks: kind 1 stays where it is placed (its images are shared and kept). */
  static final class Gait
  {
    int kind;
    int step;

    /**
     * The length of one walking step in that direction, 0 when the monster cannot walk.
     */
    final int distance(int direction)
    {
      if (kind == 1 || direction < 0 || direction > 3)
        return 0;
      return step;
    }
  }

  // layers (from solid and flipped) and the flag bits of the monster part
  boolean topLayer;
  boolean bottomLayer;
  boolean alwaysMarked;
  boolean isBoss;
  boolean passive;
  boolean ignoresTerrain;
  boolean fixed;
  boolean background;
  int areaX;
  int areaY;
  int areaWidth;
  int areaHeight;
  int movementType;
  int statTier;
  int gold;
  // rows of five: item id, (unused), chance, min level, max level
  short[] dropTable;
  Trigger[] actions;
  // patrol route, tile points packed as tileX << 8 | tileY; null when the role has none
  short[] route;
  final Gait mover = new Gait();

  public MonsterTemplate()
  {
  }

  /**
   * Reads the whole role file, then sets the names above from the monster part.
   */
  public void load(String name)
  {
    super.load(name);
    // solid monsters live in the top layer and are not knocked back, flipped ones lie in the
    // bottom layer: the names the layer code of SI, RoleManager and Monster use
    topLayer = solid;
    fixed = solid;
    bottomLayer = flipped;
    background = flipped;
    alwaysMarked = (flags & 1) != 0;
    isBoss = (flags >> 1 & 1) != 0;
    passive = (flags >> 2 & 1) != 0;
    ignoresTerrain = (flags >> 3 & 1) != 0;
    areaX = startX;
    areaY = startY;
    areaWidth = endX - startX;
    areaHeight = endY - startY;
    movementType = mode;
    statTier = level;
    gold = counter;
    dropTable = dropData != null ? dropData : new short[0];
    actions = entries != null ? entries : new Trigger[0];
    entries = actions;
    int points = routePoints.size();
    if (points > 0)
    {
      route = new short[points];
      for (int i = 0; i < points; i++)
        route[i] = (short)((Integer)routePoints.elementAt(i)).intValue();
    }
    mover.kind = moveKind;
    // a step of 0 in the role file means the usual 4 pixels
    mover.step = moveStep != 0 ? moveStep : 4;
  }

  /**
   * The animation set of an action (1 walk, 2 idle, 3 attack, 4 hurt, 5 stun, 7 die), or null.
   */
  public final AnimationSet findSlot(int action)
  {
    return getPart(action);
  }

  /**
   * Like findSlot, but an action without its own set shows the idle set (or the walk set).
   */
  public final AnimationSet getAnimation(int action)
  {
    AnimationSet set = getPart(action);
    if (set == null)
      set = getPart(2);
    if (set == null)
      set = getPart(1);
    return set;
  }

  /**
   * One AI step for the monster: the role's triggers run first; while none of them runs a step,
   * enemies chase and attack a player in sight and everyone else wanders now and then.
   */
  public final void think(Monster monster)
  {
    process(monster);
    if (monster.triggerRunning)
      return;
    int state = monster.state;
    // hurt, stunned and dying monsters finish their animation first
    if (state == 4 || state == 5 || state == 7)
      return;
    Player player = Game.player;
    if (monster.hostile && player != null && !passive)
    {
      int dx = player.x - monster.x;
      int dy = player.y - monster.y;
      int sight = sightRange != 0 ? sightRange : 96;
      if (Math.abs(dx) <= sight && Math.abs(dy) <= sight)
      {
        // within 20 px on one axis and 8 px on the other the monster faces the player and attacks
        // (the attack animation loops while the player stays there)
        if (findSlot(3) != null && (Math.abs(dx) <= 20 && Math.abs(dy) <= 8 || Math.abs(dy) <= 20 && Math.abs(dx) <= 8))
        {
          int direction = monster.direction;
          Trigger.faceTo(monster, player.x, player.y);
          if (state != 3)
          {
            monster.state = 3;
            monster.applyState();
          }
          else if (monster.direction != direction)
            monster.setDirection(monster.direction);
          return;
        }
        // the way is looked up again every fourth tick
        if (mover.distance(monster.direction) != 0 && (state != 1 || (FrameCounter.ticks & 3) == 0))
          Trigger.chase(monster, player.x, player.y);
        return;
      }
    }
    if (state == 3)
    {
      monster.state = 2;
      monster.applyState();
      return;
    }
    if (mover.distance(monster.direction) == 0)
      return;
    if (state == 2)
    {
      if (Game.random(0, 100) < 5)
        monster.chooseWanderDirection();
    }
    else if (state == 1 && Game.random(0, 100) < 10)
    {
      monster.state = 2;
      monster.applyState();
    }
  }
}
