package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * A flying hit object (a monster's shot, a skill's missile), made from a projectile role's info
 * part (RoleManager.getRoleInfo, layout at the top of RoleData): attackable = it hits the player,
 * flying = it passes walls, boss = it hits again on every touch, hidden = nothing is drawn,
 * level = speed in pixels per update, hp = damage, defense = lifetime in updates (0 = until it
 * hits or leaves the map). RoleManager moves it (update) and resolves its hits.
 */
public final class Projectile
{
  RoleData template;
  // the same role seen as the hit settings (config.repeatable)
  RoleData config;
  int x;
  int y;
  int direction;
  // when the projectile was made (FrameCounter time)
  long lastUpdate;
  // true while the projectile lives; RoleManager drops it once an update leaves it false
  boolean held;
  boolean hasHit;
  private boolean alive;
  private int speed;
  private int damage;
  private int life;
  private int age;
  private int dx;
  private int dy;
  private final Animation picture = new Animation();

  public Projectile()
  {
  }

  public final void init(RoleData info)
  {
    template = info;
    config = info;
    speed = info.level;
    damage = info.hp;
    life = info.defense;
    age = 0;
    alive = true;
    held = true;
    hasHit = false;
    refresh();
  }

  private short spriteId()
  {
    return template.typeId != 0 ? template.typeId : template.id;
  }

  /**
   * Binds the picture again (after the scene released the sprites) and restarts its sequence.
   */
  public final void refresh()
  {
    if (template == null || template.hidden)
      return;
    SpriteLoader.getInstance().load(spriteId(), picture);
    picture.value = direction;
    picture.reset();
  }

  /**
   * 0 up, 1 down, 2 left, 3 right; the picture shows the sequence of that direction.
   */
  public final void setDirection(short direction)
  {
    this.direction = direction;
    picture.value = direction;
    picture.reset();
  }

  /**
   * Turns the speed into the step of each update along the direction.
   */
  public final void adjustSpeed()
  {
    dx = direction == 2 ? -speed : direction == 3 ? speed : 0;
    dy = direction == 0 ? -speed : direction == 1 ? speed : 0;
  }

  /**
   * One step: the projectile ends when its lifetime is over, when it hits a wall (unless it flies)
   * or leaves the map, and after its first hit unless it hits repeatedly.
   */
  public final void update()
  {
    if (alive)
    {
      x += dx;
      y += dy;
      age++;
      GameMap map = Game.map;
      if (life > 0 && age >= life)
        alive = false;
      else if (map != null && (x < 0 || y < 0 || x >= map.width || y >= map.height))
        alive = false;
      else if (map != null && !template.flying && !map.isWalkable(x >> 4, y >> 4))
        alive = false;
      else if (hasHit && !config.repeatable)
        alive = false;
      picture.restart();
    }
    held = alive;
  }

  /**
   * The bounds of the picture relative to x, y (12x12 without a sprite).
   */
  public final void getRect(Rect rect)
  {
    if (picture.sprite != null)
    {
      picture.sprite.getFrameBounds(picture.action, picture.frame, rect);
      return;
    }
    rect.left = -6;
    rect.top = -6;
    rect.right = 6;
    rect.bottom = 6;
  }

  public final int getDamage()
  {
    return damage;
  }

  /**
   * The projectile struck the player: one that does not hit repeatedly ends.
   */
  public final void onImpact()
  {
    if (!config.repeatable)
      alive = false;
  }

  public final void destroy()
  {
    alive = false;
    held = false;
    picture.destroy();
  }

  public final void render(Graphics g, int cameraX, int cameraY)
  {
    if (!alive || template.hidden)
      return;
    picture.x = x;
    picture.y = y;
    picture.render(g, cameraX, cameraY);
  }
}
