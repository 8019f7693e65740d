"""The two scene maps (GameMap file layout, comment at the top of GameMap.java), their tile sheet
and /minimap (CharacterScreen.loadTexts: the map page's nodes and links; node ids = map ids,
their labels are also the area names Navigator shows).

Map 1 "/map1" (青云村) is where the new game starts; its south edge is the exit to map 2
"/map2" (后山), whose north edge leads back. scripts.py places the actors and registers the exit
tiles (script op 21), reading the positions below."""
import common
from common import Out, write_file
import ids

TILE = 16
# map number = area id = minimap node id (the map page marks the node of Game.map.id, the area
# name comes from the node of Game.map.mapId)
MAP1_ID, MAP1_FILE_NAME, MAP1_NAME = ids.MAP1_ID, ids.MAP1_FILE, ids.MAP1_NAME
MAP2_ID, MAP2_FILE_NAME, MAP2_NAME = ids.MAP2_ID, ids.MAP2_FILE, ids.MAP2_NAME

# tile sheet: 16x16 tiles left to right, a map cell holds tile index + 1 (0 = empty)
TILES = '.#:~E'          # grass, wall, path, water, exit
TERRAIN = {'.': 0, '#': 1, ':': 0, '~': 8, 'E': 0}   # bits: 1 wall, 2 ice, 4 jump, 8 water
TILE_COLORS = [0x4E8A3A, 0x6B5B4B, 0xC8AE78, 0x3A6EC8, 0xE8D048]

MAP1 = [
    '####################',
    '#..................#',
    '#..~~~.............#',
    '#..~~~.............#',
    '#..................#',
    '#.........:........#',
    '#.........:........#',
    '#.........:........#',
    '#.........:........#',
    '#.........:........#',
    '#.........:........#',
    '#.........:........#',
    '#::::::::::::::::..#',
    '#.........:........#',
    '#.........:........#',
    '#.........:........#',
    '#.........:........#',
    '#.........:........#',
    '#.........:........#',
    '#.........:........#',
    '#.........:........#',
    '#.........:........#',
    '#.........:........#',
    '#########EEE########',
]

MAP2 = [
    '####EEEEEEE####',
    '#......:......#',
    '#......:......#',
    '#......:......#',
    '#......:......#',
    '#......:......#',
    '#.............#',
    '#..#.......#..#',
    '#..#.......#..#',
    '#.............#',
    '#.............#',
    '#.............#',
    '#.............#',
    '#.............#',
    '#.............#',
    '#.............#',
    '#..~~.....~~..#',
    '#..~~.....~~..#',
    '#.............#',
    '###############',
]


def centre(tx, ty):
    """Pixel position of a tile's centre (actors stand on their x, y)."""
    return tx * TILE + 8, ty * TILE + 8


def exit_tiles(rows):
    return [(x, y) for y, row in enumerate(rows) for x, ch in enumerate(row) if ch == 'E']


# map number, area id (= minimap node id), file name, rows
MAPS = [
    (MAP1_ID, MAP1_ID, MAP1_FILE_NAME, MAP1),
    (MAP2_ID, MAP2_ID, MAP2_FILE_NAME, MAP2),
]

# what scripts.py needs: the exit tiles of each map
MAP1_EXITS = exit_tiles(MAP1)
MAP2_EXITS = exit_tiles(MAP2)


def tileset_image():
    w = TILE * len(TILES)
    pixels = []
    for y in range(TILE):
        row = []
        for t in range(len(TILES)):
            for x in range(TILE):
                edge = x == 0 or y == 0
                dot = (x * 7 + y * 5 + t) % 11 == 0
                row.append(t * 3 + (1 if edge else 2 if dot else 0))
        pixels.append(row)
    palette = []
    for c in TILE_COLORS:
        r, g, b = c >> 16, c >> 8 & 0xFF, c & 0xFF
        darker = (r * 3 // 4) << 16 | (g * 3 // 4) << 8 | b * 3 // 4
        lighter = min(255, r + 24) << 16 | min(255, g + 24) << 8 | min(255, b + 24)
        palette += [c, darker, lighter]
    return dict(w=w, h=TILE, color=TILE_COLORS[0], pixels=pixels, palette=palette)


# registered at import, before gfx.main writes the image pack
common.IMAGES.setdefault(ids.TILESET_IMAGE, tileset_image())


def map_file(number, area, rows):
    cols = len(rows[0])
    assert all(len(r) == cols for r in rows)
    out = Out()
    out.short(number).short(area).short(cols).short(len(rows))
    out.short(ids.TILESET_IMAGE).int(0x203020)
    for row in rows:                      # background
        for ch in row:
            out.short(TILES.index(ch) + 1)
    for _ in range(2):                    # foreground, overlay: empty
        for row in rows:
            for ch in row:
                out.short(0)
    for row in rows:                      # terrain
        for ch in row:
            out.byte(TERRAIN[ch])
    out.short(0)                          # jump points
    out.short(0)                          # map animations
    return out.bytes()


def minimap():
    """byte box width, byte box height (CharacterScreen draws nodes as boxes of that size),
    short n, n x {short id, short x, short y, UTF label}; short e, e x {short from index,
    short to index, byte kind 0 straight / 1, 2 elbow}."""
    # (T09) the map is larger than the page's 240x240 view, so the page scrolls (right to 160,
    # down to 180); an elbow link (kind 1)
    nodes = [(MAP1_ID, 120, 100, MAP1_NAME), (MAP2_ID, 360, 400, MAP2_NAME)]
    out = Out().byte(48).byte(30).short(len(nodes))
    for node_id, x, y, label in nodes:
        out.short(node_id).short(x).short(y).utf(label)
    out.short(1).short(0).short(1).byte(1)
    return out.bytes()


def main(out_dir):
    for number, area, name, rows in MAPS:
        write_file(out_dir, name, map_file(number, area, rows))
    write_file(out_dir, 'minimap', minimap())
