package com.fs.arpg;

import java.util.Hashtable;

/**
 * The boxes of a loaded game by their template key (RoleData.key); a later box of the same
 * template replaces the earlier one.
 */
public final class BoxRegistry
{
  private static BoxRegistry instance;
  private final Hashtable boxes = new Hashtable();

  public static BoxRegistry getInstance()
  {
    if (instance == null)
      instance = new BoxRegistry();
    return instance;
  }

  private BoxRegistry()
  {
  }

  public final void put(String key, TreasureBox box)
  {
    if (key != null)
      boxes.put(key, box);
  }
}
