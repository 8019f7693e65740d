package com.fs.arpg;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The drop list of a role's info part: item ids, each with a chance in percent.
 * Layout: byte count; count x {short itemId, byte chance}.
 */
public final class DropTable
{
  short[] itemIds;
  byte[] chances;

  public static DropTable read(DataInputStream in) throws IOException
  {
    DropTable table = new DropTable();
    int count = in.readByte();
    if (count < 0)
      count = 0;
    table.itemIds = new short[count];
    table.chances = new byte[count];
    for (int i = 0; i < count; i++)
    {
      table.itemIds[i] = in.readShort();
      table.chances[i] = in.readByte();
    }
    return table;
  }
}
