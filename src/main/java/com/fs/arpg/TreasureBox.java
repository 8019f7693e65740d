package com.fs.arpg;

import javax.microedition.lcdui.Graphics;

/**
 * A treasure box or other object a script places in the scene (op 32, or a saved game): an actor
 * whose sprite (its role's typeId) shows sequence `state` (2 closed, 7 opening); openScript runs
 * when the player opens it, closeScript when a script closes it again.
 */
public final class TreasureBox extends Actor
{
  RoleData template;
  ScriptInterpreter openScript;
  ScriptInterpreter closeScript;

  public TreasureBox(String name, int x, int y)
  {
    this.name = name;
    this.x = x;
    this.y = y;
    nextX = x;
    nextY = y;
    state = 2;
  }

  /**
   * Boxes have no action table: the state is the sequence shown.
   */
  void selectAnimation()
  {
  }

  /**
   * Shows the sequence of the box's state from its first entry, binding the sprite of its role
   * first if it has none yet.
   */
  public void applyState()
  {
    if (sprite == null && template != null)
      AnimationManager.getInstance().load(template.typeId, this);
    sequence = state;
    resetAnimation();
  }

  public final void refreshBounds()
  {
    applyState();
  }

  /**
   * Starts the state's sequence again (Navigator: a box that is closed or opened).
   */
  public final void reset()
  {
    applyState();
  }

  public final void play()
  {
    start();
  }

  /**
   * An opened box stays on the last entry of its sequence.
   */
  void onAnimationEnd()
  {
    if (frameCount > 0)
      frame = (byte)(frameCount - 1);
  }

  /**
   * Nothing to decide per tick: the display layer advances the animation (updateLayer).
   */
  public void update()
  {
  }

  /**
   * Bounds of the entry shown relative to x, y; without a sprite a 16x16 block standing on the
   * anchor, so the box still blocks and can be opened.
   */
  public void getBounds(Rect rect)
  {
    if (sprite != null)
    {
      super.getBounds(rect);
      return;
    }
    rect.left = -8;
    rect.top = -16;
    rect.right = 8;
    rect.bottom = 0;
  }

  /**
   * The script the player starts by facing the box and pressing fire: the open script of a
   * visible, closed box.
   */
  public final ScriptInterpreter getListener()
  {
    if (!visible || state != 2)
      return null;
    return openScript;
  }

  public void render(Graphics g, int cameraX, int cameraY)
  {
    if (!visible || hidden)
      return;
    if (sprite != null)
    {
      draw(g, cameraX, cameraY);
      return;
    }
    g.setColor(0x8B5A2B);
    g.fillRect(x - 8 - cameraX, y - 14 - cameraY, 16, 14);
  }

  public void destroy()
  {
    sprite = null;
    owner = null;
  }
}
