package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * A scripted AI trigger of a monster template (LevelData): a condition and the steps it runs.
 * While a trigger runs for a monster, Monster.triggerIndex is the trigger, stepIndex the step and
 * stepTicks the updates spent in the step.
 *
 * Layout: byte condition; short param; short code; byte n; n x {byte op, short value, short time}
 *   conditions: 0 always, 1 the player within param pixels, 2 own hp below param percent,
 *               3 a random roll below param percent, 4 every param updates (FrameCounter.ticks)
 *   code:       not 0 = starting the trigger records it as fired (pendingCode, markFired)
 *   ops:        0 wait time updates
 *               1 walk toward the player for time updates
 *               2 attack (action 3) until the attack ends, at most time updates when time > 0
 *               3 play action value for time updates
 *               4 shoot the projectile role value in the facing direction
 *               5 wander one step, then wait time updates
 *               6 walk back home until there, at most time updates when time > 0
 */
public final class Trigger
{
  // set by beginStep to the code of a trigger that must be recorded; LevelData clears it
  static int pendingCode;
  // "name#index" -> {ticks since the scene started, code}
  private static Hashtable fired = new Hashtable();

  int condition;
  int param;
  int code;
  byte[] steps;
  short[] values;
  short[] times;

  public Trigger()
  {
  }

  public final void load(DataInputStream in) throws IOException
  {
    condition = in.readByte();
    param = in.readShort();
    code = in.readShort();
    int count = in.readByte();
    if (count < 0)
      count = 0;
    steps = new byte[count];
    values = new short[count];
    times = new short[count];
    for (int i = 0; i < count; i++)
    {
      steps[i] = in.readByte();
      values[i] = in.readShort();
      times[i] = in.readShort();
    }
  }

  private static String firedKey(Monster monster, int index)
  {
    return new StringBuffer().append(monster.name).append('#').append(index).toString();
  }

  public static boolean hasFired(Monster monster, int index)
  {
    return fired.containsKey(firedKey(monster, index));
  }

  public static void markFired(Monster monster, int index, int time, int code)
  {
    fired.put(firedKey(monster, index), new int[] { time, code });
  }

  public final boolean matches(Monster monster)
  {
    if (steps.length == 0)
      return false;
    switch (condition)
    {
    case 0:
      return true;
    case 1:
    {
      Player player = Game.player;
      if (player == null)
        return false;
      return Math.abs(player.x - monster.x) <= param && Math.abs(player.y - monster.y) <= param;
    }
    case 2:
      return monster.hpPercent < param;
    case 3:
      return Game.random(0, 100) < param;
    case 4:
      return param > 0 && FrameCounter.ticks % param == 0;
    default:
      return false;
    }
  }

  public final void beginStep(Monster monster)
  {
    int step = monster.stepIndex;
    monster.stepTicks = 0;
    if (step == 0 && code != 0)
      pendingCode = code;
    switch (steps[step])
    {
    case 1:
      if (Game.player != null)
        chase(monster, Game.player.x, Game.player.y);
      break;
    case 2:
      if (Game.player != null)
        faceTo(monster, Game.player.x, Game.player.y);
      monster.state = 3;
      monster.applyState();
      break;
    case 3:
      monster.state = values[step];
      monster.applyState();
      break;
    case 4:
      shoot(monster, values[step]);
      break;
    case 5:
      monster.chooseWanderDirection();
      break;
    case 6:
      monster.stepToward(monster.homePos >> 16 & 0xFFFF, (short)monster.homePos);
      break;
    default:
      break;
    }
  }

  public final void runStep(Monster monster)
  {
    int step = monster.stepIndex;
    monster.stepTicks++;
    switch (steps[step])
    {
    case 1:
      // the path is looked up again every fourth update
      if (Game.player != null && (monster.stepTicks & 3) == 0)
        chase(monster, Game.player.x, Game.player.y);
      break;
    case 6:
      monster.stepToward(monster.homePos >> 16 & 0xFFFF, (short)monster.homePos);
      break;
    default:
      break;
    }
  }

  public final boolean isStepDone(Monster monster)
  {
    int step = monster.stepIndex;
    int time = times[step];
    switch (steps[step])
    {
    case 2:
      // the attack loops, so without a time it ends after one round of its animation
      if (monster.state != 3)
        return true;
      if (time > 0)
        return monster.stepTicks >= time;
      return monster.frameCount > 0 && monster.frame >= monster.frameCount - 1;
    case 4:
      return true;
    case 6:
      return monster.x == (monster.homePos >> 16 & 0xFFFF) && monster.y == (short)monster.homePos
          || time > 0 && monster.stepTicks >= time;
    default:
      return monster.stepTicks >= time;
    }
  }

  public final void finishStep(Monster monster)
  {
    switch (steps[monster.stepIndex])
    {
    case 1:
    case 2:
    case 3:
    case 5:
    case 6:
      monster.state = 2;
      monster.applyState();
      break;
    default:
      break;
    }
  }

  /**
   * Walks toward (x, y) along the map's shortest way: starts walking, or only turns while already
   * walking, so the walk animation runs on.
   */
  static void chase(Monster monster, int x, int y)
  {
    int direction = Game.map.findDirection(monster, monster.x >> 4, monster.y >> 4, x >> 4, y >> 4, monster.template.ignoresTerrain);
    if (direction == 10)
      return;
    if (monster.state != 1)
    {
      monster.direction = direction;
      monster.state = 1;
      monster.applyState();
    }
    else if (direction != monster.direction)
      monster.setDirection(direction);
  }

  static void faceTo(Monster monster, int x, int y)
  {
    int dx = x - monster.x;
    int dy = y - monster.y;
    if (Math.abs(dx) >= Math.abs(dy))
      monster.direction = dx < 0 ? 2 : 3;
    else
      monster.direction = dy < 0 ? 0 : 1;
  }

  private static void shoot(Monster monster, int roleId)
  {
    RoleManager roles = RoleManager.getInstance();
    Projectile projectile = new Projectile();
    projectile.lastUpdate = FrameCounter.now;
    projectile.init(roles.getRoleInfo((short)roleId));
    projectile.setDirection((short)monster.direction);
    Game.topLayer.placeAt(projectile, monster.x, monster.y);
    projectile.adjustSpeed();
    roles.addEffect(projectile);
  }
}
