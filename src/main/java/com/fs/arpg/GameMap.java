package com.fs.arpg;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The scene map (Game.map): three layers of 16x16 tiles, the terrain of every tile, jump points,
 * map animations and the tile scripts the scene scripts register. Script op 11 loads one by file
 * name (new GameMap(name)); the save game keeps the name and the changing state.
 *
 * Map file "/<name>" (big-endian DataInputStream):
 *   short id          map number (0 = a peaceful map: kills there give no exp, gold or drops)
 *   short areaId      area of the map (mapId: area names, minimap)
 *   short cols, rows  size in tiles
 *   short tilesetId   ImageCache image id of the tile sheet, 16x16 tiles left to right, top to
 *                     bottom (tile t at column t % (sheet width / 16)); 0 = none
 *   int   backColor   colour under empty background tiles
 *   cols*rows x short background tiles (row by row; tile index + 1, 0 = empty)
 *   cols*rows x short foreground tiles (drawn over the actors)
 *   cols*rows x short overlay tiles (drawn over everything)
 *   cols*rows x byte  terrain bits: 0 wall, 1 ice (the player slides), 2 jump point (the player
 *                     jumps over it), 3 water (blocks walking, not flying)
 *   short j; j x {short tileX, short tileY, short landX, short landY}  where a jump from that
 *                     jump point lands (pixels); without an entry it lands two tiles further
 *   short a; a x {short animId, short x, short y, short sequence}  map animations (startAction)
 */
public final class GameMap
{
  static final int TILE = 16;

  int id;
  int mapId;
  // size in pixels
  int width;
  int height;
  int cols;
  int rows;
  private String fileName;
  private short tilesetId;
  private int backColor;
  private short[] background;
  private short[] foreground;
  private short[] overlay;
  private byte[] terrain;
  // jump points: tileY << 8 | tileX -> landing position packed x << 16 | y
  private SortedShortMap jumps;
  private Animation[] animations;
  private short[] animationIds;
  // tile scripts: tileY << 8 | tileX -> ScriptInterpreter (script op 21)
  SortedShortMap scripts = new SortedShortMap(16);
  // the state slot Game.savedStates is keyed with (script op 85)
  short targetIndex;
  private boolean paused;
  // the tile whose script last fired; it fires again only after the player left the tile
  private int listenerTile = -1;
  private Image tileset;
  // BFS work arrays of findDirection
  private short[] distances;
  private short[] queue;

  public GameMap()
  {
    jumps = new SortedShortMap(4);
    animations = new Animation[0];
    animationIds = new short[0];
  }

  public GameMap(String name)
  {
    this();
    loadFile(name);
  }

  private void loadFile(String name)
  {
    fileName = name;
    try
    {
      InputStream stream = GameMap.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
      if (stream == null)
        return;
      DataInputStream in = new DataInputStream(stream);
      id = in.readShort();
      mapId = in.readShort();
      cols = in.readShort();
      rows = in.readShort();
      width = cols * TILE;
      height = rows * TILE;
      tilesetId = in.readShort();
      backColor = in.readInt();
      int size = cols * rows;
      background = readLayer(in, size);
      foreground = readLayer(in, size);
      overlay = readLayer(in, size);
      terrain = new byte[size];
      in.readFully(terrain);
      int jumpCount = in.readShort();
      jumps = new SortedShortMap(jumpCount + 1);
      for (int i = 0; i < jumpCount; i++)
      {
        int tx = in.readShort();
        int ty = in.readShort();
        int landX = in.readShort();
        int landY = in.readShort();
        jumps.put(tileKey(tx, ty), new Integer(landX << 16 | landY & 0xFFFF));
      }
      int animationCount = in.readShort();
      animations = new Animation[animationCount];
      animationIds = new short[animationCount];
      for (int i = 0; i < animationCount; i++)
      {
        Animation animation = new Animation();
        animationIds[i] = in.readShort();
        animation.posX = in.readShort();
        animation.posY = in.readShort();
        animation.animFrame = in.readShort();
        SpriteLoader.getInstance().load(animationIds[i], animation);
        animation.prepare();
        animations[i] = animation;
      }
      in.close();
    }
    catch (Exception ex)
    {
    }
    tileset = tilesetId != 0 ? ImageCache.getInstance().getImage(tilesetId) : null;
  }

  private static short[] readLayer(DataInputStream in, int size) throws IOException
  {
    short[] layer = new short[size];
    for (int i = 0; i < size; i++)
      layer[i] = in.readShort();
    return layer;
  }

  private static short tileKey(int tx, int ty)
  {
    return (short)(ty << 8 | tx & 0xFF);
  }

  private int terrainAt(int tx, int ty)
  {
    if (terrain == null || tx < 0 || ty < 0 || tx >= cols || ty >= rows)
      return 1;
    return terrain[ty * cols + tx];
  }

  /**
   * True when a walker may stand on that tile: inside the map, no wall and no water.
   */
  public final boolean isWalkable(int tx, int ty)
  {
    return (terrainAt(tx, ty) & 0x9) == 0;
  }

  private boolean passable(int x, int y, boolean flying, boolean force)
  {
    if (force)
      return x >= 0 && y >= 0 && x < width && y < height;
    int bits = terrainAt(x >> 4, y >> 4);
    return (bits & (flying ? 0x1 : 0x9)) == 0;
  }

  /**
   * Moves a monster from (x, y) toward (targetX, targetY) as far as the terrain lets it: the whole
   * step, else only its horizontal or only its vertical part. flying monsters cross water, force
   * ignores the terrain.
   */
  public final void moveActor(Monster monster, int direction, int x, int y, int targetX, int targetY, boolean flying, boolean force)
  {
    if (passable(targetX, targetY, flying, force))
      monster.placeAt(targetX, targetY);
    else if (targetX != x && passable(targetX, y, flying, force))
      monster.placeAt(targetX, y);
    else if (targetY != y && passable(x, targetY, flying, force))
      monster.placeAt(x, targetY);
  }

  /**
   * The player's step to (nextX, nextY) was refused. Walls are slid along: a step that only
   * clips a corner is nudged 2 pixels toward the open side (moved in the sprite layer).
   */
  public final void checkTerrain(Player player, int direction, int x, int y, int nextX, int nextY, boolean flying, boolean force)
  {
    if (!passable(nextX, nextY, flying, force))
    {
      int nx = x;
      int ny = y;
      if (direction <= 1)
      {
        // moving vertically: is the tile row ahead open a few pixels left or right?
        if (passable(nextX - 8, nextY, flying, force) && !passable(nextX + 8, nextY, flying, force))
          nx = x - 2;
        else if (passable(nextX + 8, nextY, flying, force) && !passable(nextX - 8, nextY, flying, force))
          nx = x + 2;
      }
      else
      {
        if (passable(nextX, nextY - 8, flying, force) && !passable(nextX, nextY + 8, flying, force))
          ny = y - 2;
        else if (passable(nextX, nextY + 8, flying, force) && !passable(nextX, nextY - 8, flying, force))
          ny = y + 2;
      }
      if ((nx != x || ny != y) && passable(nx, ny, flying, force) && RoleManager.getInstance().isFree(nx, ny))
        Game.spriteLayer.move(player, nx, ny);
    }
  }

  private static int stepX(int direction)
  {
    return direction == 2 ? -1 : direction == 3 ? 1 : 0;
  }

  private static int stepY(int direction)
  {
    return direction == 0 ? -1 : direction == 1 ? 1 : 0;
  }

  /**
   * True while the player stands on ice.
   */
  public final boolean isSlippery()
  {
    Player player = Game.player;
    return player != null && (terrainAt(player.x >> 4, player.y >> 4) & 0x2) != 0;
  }

  /**
   * True when the tile in front of the player is a jump point.
   */
  public final boolean isJumpPoint()
  {
    Player player = Game.player;
    if (player == null)
      return false;
    int d = player.direction;
    return (terrainAt((player.x >> 4) + stepX(d), (player.y >> 4) + stepY(d)) & 0x4) != 0;
  }

  /**
   * How far the player slides on from here: to the centre of the first tile that is no longer
   * ice, or up to the wall that stops him.
   */
  public final int getSlideDistance()
  {
    Player player = Game.player;
    if (player == null)
      return 0;
    int d = player.direction;
    int tx = player.x >> 4;
    int ty = player.y >> 4;
    int tiles = 0;
    while (tiles < 64)
    {
      int nx = tx + stepX(d);
      int ny = ty + stepY(d);
      if (!isWalkable(nx, ny))
        break;
      tx = nx;
      ty = ny;
      tiles++;
      if ((terrainAt(tx, ty) & 0x2) == 0)
        break;
    }
    // from the player's position to the centre of the last tile reached
    int centre = d <= 1 ? (ty << 4) + 8 : (tx << 4) + 8;
    int from = d <= 1 ? player.y : player.x;
    return Math.abs(centre - from);
  }

  /**
   * Where a jump over the jump point in front of the player lands, packed x << 16 | y: the map's
   * entry for that tile, else the centre of the tile beyond it.
   */
  public final int getJumpTarget()
  {
    Player player = Game.player;
    if (player == null)
      return 0;
    int d = player.direction;
    int tx = (player.x >> 4) + stepX(d);
    int ty = (player.y >> 4) + stepY(d);
    Integer land = (Integer)jumps.get(tileKey(tx, ty));
    if (land != null)
      return land.intValue();
    int x = (tx + stepX(d) << 4) + 8;
    int y = (ty + stepY(d) << 4) + 8;
    return x << 16 | y & 0xFFFF;
  }

  /**
   * The first step (0 up, 1 down, 2 left, 3 right) of the shortest walkable way from tile
   * (fromX, fromY) to tile (toX, toY), or 10 when there is none (or it is the same tile).
   * ignoresTerrain heads straight for the target.
   */
  public final int findDirection(Monster monster, int fromX, int fromY, int toX, int toY, boolean ignoresTerrain)
  {
    if (fromX == toX && fromY == toY)
      return 10;
    if (ignoresTerrain || terrain == null)
    {
      int dx = toX - fromX;
      int dy = toY - fromY;
      if (Math.abs(dx) >= Math.abs(dy))
        return dx < 0 ? 2 : 3;
      return dy < 0 ? 0 : 1;
    }
    if (!isWalkable(toX, toY))
      return 10;
    int size = cols * rows;
    if (distances == null || distances.length != size)
    {
      distances = new short[size];
      queue = new short[size];
    }
    for (int i = 0; i < size; i++)
      distances[i] = -1;
    // breadth-first from the target, so every tile knows its distance to it
    int head = 0;
    int tail = 0;
    int target = toY * cols + toX;
    distances[target] = 0;
    queue[tail++] = (short)target;
    int start = fromY * cols + fromX;
    while (head < tail && distances[start] < 0)
    {
      int tile = queue[head++] & 0xFFFF;
      int tx = tile % cols;
      int ty = tile / cols;
      for (int d = 0; d < 4; d++)
      {
        int nx = tx + stepX(d);
        int ny = ty + stepY(d);
        if (nx < 0 || ny < 0 || nx >= cols || ny >= rows)
          continue;
        int next = ny * cols + nx;
        if (distances[next] >= 0 || (next != start && !isWalkable(nx, ny)))
          continue;
        distances[next] = (short)(distances[tile] + 1);
        queue[tail++] = (short)next;
      }
    }
    if (distances[start] < 0)
      return 10;
    for (int d = 0; d < 4; d++)
    {
      int nx = fromX + stepX(d);
      int ny = fromY + stepY(d);
      if (nx < 0 || ny < 0 || nx >= cols || ny >= rows)
        continue;
      int next = ny * cols + nx;
      if (distances[next] >= 0 && distances[next] == distances[start] - 1)
        return d;
    }
    return 10;
  }

  /**
   * Drops an item (or a gold pile, ids 1001-1400) somewhere within spreadX by spreadY around
   * (x, y), on the top layer, where the player picks it up.
   */
  public final void dropItem(short itemId, int x, int y, int spreadX, int spreadY)
  {
    InventoryItem item = new InventoryItem(itemId);
    int px = x + (spreadX > 0 ? Game.random(-(spreadX >> 1), spreadX >> 1) : 0);
    int py = y + (spreadY > 0 ? Game.random(-(spreadY >> 1), spreadY >> 1) : 0);
    if (!isWalkable(px >> 4, py >> 4))
    {
      px = x;
      py = y;
    }
    item.x = px;
    item.y = py;
    item.active = true;
    RoleManager.getInstance().addItem(item);
    Game.topLayer.add(item);
  }

  /**
   * The tile script at that pixel position, once per visit of the tile; none while paused.
   */
  public final ScriptInterpreter getListenerAt(int x, int y)
  {
    if (paused)
      return null;
    int tile = (y >> 4) << 8 | (x >> 4) & 0xFF;
    if (tile == listenerTile)
      return null;
    listenerTile = -1;
    ScriptInterpreter script = (ScriptInterpreter)scripts.get((short)tile);
    if (script != null)
      listenerTile = tile;
    return script;
  }

  /**
   * Registers a script at a tile (script op 21; one script may stand on several tiles).
   */
  public final void addScript(ScriptInterpreter script, int tx, int ty)
  {
    scripts.put(tileKey(tx, ty), script);
  }

  /**
   * Shows sequence action + direction on the map animations of that sprite id (script op 76).
   */
  public final void startAction(short animId, short action, byte direction)
  {
    for (int i = 0; i < animations.length; i++)
    {
      if (animationIds[i] != animId)
        continue;
      animations[i].value = action + direction;
      animations[i].reset();
    }
  }

  /**
   * Stops the map animations and the tile scripts (script op 108), until resumeAll.
   */
  public final void pauseAll()
  {
    paused = true;
  }

  public final void resumeAll()
  {
    paused = false;
  }

  /**
   * Clears what the scene scripts set up on the map; the tiles stay.
   */
  public final void reset()
  {
    scripts.clear();
    listenerTile = -1;
    paused = false;
    targetIndex = 0;
    for (int i = 0; i < animations.length; i++)
      animations[i].prepare();
  }

  /**
   * Saves the map's file name, state slot, pause and tile scripts (by script name).
   */
  public final void save(DataOutputStream out) throws IOException
  {
    out.writeUTF(fileName != null ? fileName : "");
    out.writeShort(targetIndex);
    out.writeBoolean(paused);
    int count = scripts.size();
    out.writeShort(count);
    for (int i = 0; i < count; i++)
    {
      out.writeShort(scripts.keyAt(i));
      out.writeUTF(((ScriptInterpreter)scripts.valueAt(i)).scriptName);
    }
  }

  /**
   * Reads what save wrote: the map file is loaded again when it differs from the one shown.
   */
  public final void load(DataInputStream in) throws IOException
  {
    String name = in.readUTF();
    if (name.length() != 0 && !name.equals(fileName))
      loadFile(name);
    reset();
    targetIndex = in.readShort();
    paused = in.readBoolean();
    int count = in.readShort();
    // the tiles of one script share one interpreter, as when op 21 registered them
    Hashtable byName = new Hashtable();
    for (int i = 0; i < count; i++)
    {
      short key = in.readShort();
      String scriptName = in.readUTF();
      ScriptInterpreter script = (ScriptInterpreter)byName.get(scriptName);
      if (script == null)
      {
        script = new ScriptInterpreter(scriptName);
        byName.put(scriptName, script);
      }
      scripts.put(key, script);
    }
  }

  private void drawLayer(Graphics g, short[] layer, int cameraX, int cameraY)
  {
    if (layer == null || tileset == null)
      return;
    int perRow = tileset.getWidth() / TILE;
    if (perRow <= 0)
      return;
    int c0 = Math.max(0, cameraX >> 4);
    int r0 = Math.max(0, cameraY >> 4);
    int c1 = Math.min(cols - 1, (cameraX + 240) >> 4);
    int r1 = Math.min(rows - 1, (cameraY + 320) >> 4);
    for (int r = r0; r <= r1; r++)
    {
      for (int c = c0; c <= c1; c++)
      {
        int t = layer[r * cols + c] - 1;
        if (t < 0)
          continue;
        int sx = t % perRow * TILE;
        int sy = t / perRow * TILE;
        if (sy + TILE > tileset.getHeight())
          continue;
        g.drawRegion(tileset, sx, sy, TILE, TILE, 0, c * TILE - cameraX, r * TILE - cameraY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * The ground: back colour, background tiles and the map animations.
   */
  public final void drawBackground(Graphics g, int cameraX, int cameraY)
  {
    g.setColor(backColor);
    g.fillRect(0, 0, 240, 320);
    drawLayer(g, background, cameraX, cameraY);
    for (int i = 0; i < animations.length; i++)
    {
      animations[i].render(g, cameraX, cameraY);
      if (!paused)
        animations[i].restart();
    }
  }

  public final void drawForeground(Graphics g, int cameraX, int cameraY)
  {
    drawLayer(g, foreground, cameraX, cameraY);
  }

  public final void drawOverlay(Graphics g, int cameraX, int cameraY)
  {
    drawLayer(g, overlay, cameraX, cameraY);
  }
}
