"""Images, animations and the font.

/images.dat        short count; count x {short id (ascending), UTF path, UTF mask ("" = none)}
/image.idx + /image0.pkg   the PNGs, one pack entry per path (PackArchive format)
/anim/<id>.dat     one sprite definition each (layout at the top of AnimationResource.java)
/font.dat          12x12 1-bit glyphs (BitmapFont.loadFont) for every character the game shows

Placeholders only: each image is one or two flat colours of the size the drawing code expects.
Text on the few images that are labels (menu icon sheet, page banner, digit strips) and font.dat
are rendered from WenQuanYi Zen Hei (Debian: fonts-wqy-zenhei, python3-pil); without them the
labels stay blank and an existing font.dat is kept."""
import os
import re

import common
from common import Out, png, write_file, IMAGES, ANIMS
import ids

try:
    from PIL import Image, ImageDraw, ImageFont
except ImportError:   # the font needs Debian's python3-pil (try /usr/bin/python3)
    Image = None

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
FONT_FILE = '/usr/share/fonts/truetype/wqy/wqy-zenhei.ttc'
WIDE, NARROW = 12, 6          # glyph widths (BitmapFont: chars above 0x7F are wide)

# ------------------------------------------------------------------ glyphs


class Glyphs:
    """12-row 1-bit glyphs from WenQuanYi Zen Hei Mono at 12 px (cleaner at this size than the
    Sharp bitmap strike), thresholded at half grey. rows(ch) is a list of 12 lists of 0/1, or
    None without PIL or the font."""

    def __init__(self):
        self.cache = {}
        self.font = None
        if Image is not None and os.path.exists(FONT_FILE):
            self.font = ImageFont.truetype(FONT_FILE, 12, index=2)

    def rows(self, ch):
        if self.font is None:
            return None
        if ch not in self.cache:
            wide = ord(ch) > 0x7F
            w = WIDE if wide else NARROW
            im = Image.new('L', (w, 12), 0)
            # most wide glyphs cover rows 2-12 and ASCII rows 4-11 (descenders to 13) at y 0
            ImageDraw.Draw(im).text((0, -1 if wide else -2), ch, font=self.font, fill=255)
            self.cache[ch] = [[1 if im.getpixel((x, y)) >= 128 else 0 for x in range(w)] for y in range(12)]
        return self.cache[ch]


GLYPHS = Glyphs()


def text_width(s):
    return sum((WIDE if ord(c) > 0x7F else NARROW) + 1 for c in s) - 1 if s else 0


# ------------------------------------------------------------------ a tiny paint canvas


class Canvas:
    """Palette pixels; colour None is transparent (palette index 0)."""

    def __init__(self, w, h, color=None):
        self.w, self.h = w, h
        self.palette = [0]
        self.rows = [[0] * w for _ in range(h)]
        if color is not None:
            self.rect(0, 0, w, h, color)

    def index(self, color):
        if color is None:
            return 0
        if color not in self.palette[1:]:
            self.palette.append(color)
        return self.palette.index(color, 1)

    def rect(self, x, y, w, h, color):
        i = self.index(color)
        for yy in range(max(0, y), min(self.h, y + h)):
            for xx in range(max(0, x), min(self.w, x + w)):
                self.rows[yy][xx] = i
        return self

    def frame(self, x, y, w, h, color):
        self.rect(x, y, w, 1, color).rect(x, y + h - 1, w, 1, color)
        return self.rect(x, y, 1, h, color).rect(x + w - 1, y, 1, h, color)

    def ellipse(self, x, y, w, h, color):
        for yy in range(h):
            for xx in range(w):
                if ((xx + 0.5 - w / 2) / (w / 2)) ** 2 + ((yy + 0.5 - h / 2) / (h / 2)) ** 2 <= 1:
                    self.rect(x + xx, y + yy, 1, 1, color)
        return self

    def text(self, x, y, s, color):
        i = self.index(color)
        for ch in s:
            g = GLYPHS.rows(ch)
            if g:
                for gy, row in enumerate(g):
                    for gx, bit in enumerate(row):
                        if bit and 0 <= x + gx < self.w and 0 <= y + gy < self.h:
                            self.rows[y + gy][x + gx] = i
            x += (WIDE if ord(ch) > 0x7F else NARROW) + 1
        return self

    def centred_text(self, x, y, w, h, s, color):
        return self.text(x + (w - text_width(s)) // 2, y + (h - 12) // 2, s, color)

    def triangle(self, x, y, w, h, color, pointing):
        """A filled arrow head in the box, pointing 'left', 'right' or 'down'."""
        for yy in range(h):
            for xx in range(w):
                if pointing == 'down':
                    inside = abs(xx - (w - 1) / 2) <= (h - 1 - yy) * w / (2 * h)
                else:
                    reach = (w - abs(yy - (h - 1) / 2) * 2 * w / h)
                    inside = (xx >= w - reach) if pointing == 'left' else (xx < reach)
                if inside:
                    self.rect(x + xx, y + yy, 1, 1, color)
        return self

    def png(self):
        used0 = any(0 in row for row in self.rows)
        return png(self.w, self.h, pixels=self.rows, palette=self.palette,
                   transparent=0 if used0 else None)


def plain(w, h, color, border=None):
    c = Canvas(w, h, color)
    return c.frame(0, 0, w, h, border) if border is not None else c


def hollow(w, h, border, thickness=2):
    """A frame with a transparent inside (overlays drawn over bars and the like)."""
    c = Canvas(w, h)
    for t in range(thickness):
        c.frame(t, t, w - 2 * t, h - 2 * t, border)
    return c


def labels(w, row_h, texts, fg, bg, border=None, text_x=0, text_w=None):
    """Equal rows stacked top to bottom, one label each, centred in text_w pixels from text_x."""
    c = Canvas(w, row_h * len(texts), bg)
    for i, s in enumerate(texts):
        if border is not None:
            c.frame(0, i * row_h, w, row_h, border)
        c.centred_text(text_x, i * row_h, text_w or w, row_h, s, fg)
    return c


def digits(cell_w, h, fg, bg=None):
    """Ten cells 0-9 left to right (DrawUtil.drawDigits strips: width / 10 per digit)."""
    c = Canvas(cell_w * 10, h, bg)
    for d in range(10):
        c.centred_text(d * cell_w, 0, cell_w, h, str(d), fg)
    return c


# ------------------------------------------------------------------ the images the code draws by id

M = {}   # image id -> Canvas (or a dict of png() arguments)

# main menu (MainMenuScreen.update step 1 and render)
M[415] = plain(16, 16, 0x305070)                              # loaded, not drawn
for cloud_id, cw, ch in ((245, 70, 22), (244, 84, 26), (243, 60, 18), (242, 96, 28), (241, 52, 16)):
    M[cloud_id] = Canvas(cw, ch).ellipse(0, ch // 3, cw // 2, ch * 2 // 3, 0xD8E4F0) \
        .ellipse(cw // 4, 0, cw // 2, ch, 0xE4ECF8).ellipse(cw // 2, ch // 4, cw // 2, ch * 3 // 4, 0xD8E4F0)
MENU_LABELS = ['\u5f00\u59cb\u6e38\u620f', '\u7ee7\u7eed\u6e38\u620f', '\u6e38\u620f\u8bbe\u7f6e',
               '\u6e38\u620f\u5e2e\u52a9', '\u5173\u4e8e\u6e38\u620f', '\u9000\u51fa\u6e38\u620f',
               '\u767b\u5f55', 'QQ\u793e\u533a']            # menu states 0-7, 8 frames (no desktop link)
M[247] = labels(64, 18, MENU_LABELS, 0xFFF0B0, None, text_x=4, text_w=54)   # clear: the arrows show through
M[248] = plain(40, 104, 0x3A6AA8)                              # sky tile, top and bottom band
M[250] = plain(2, 112, 0x5C8C4C)                               # middle band (hills)

# play scene HUD and dialog panel (Navigator.loadResources, drawDialogPanel, damage numbers)
M[220] = digits(8, 10, 0xFF4020)                               # damage digits
M[219] = digits(8, 10, 0x40C0FF)                               # qi / heal digits
M[221] = plain(20, 6, 0x204060, 0x80C0FF)                      # cap over the qi digits
M[229] = plain(120, 6, 0x6A5030, 0xC8A060)                     # dialog panel top (Menu: panel corner)
M[227] = plain(120, 55, 0x1E2A48)                              # dialog panel middle
M[228] = plain(120, 6, 0x6A5030, 0xC8A060)                     # dialog panel bottom
M[30] = plain(32, 18, 0x5A3A20, 0xC8A060)                      # name plate (mirrored to 64 px)
M[42] = labels(36, 20, ['\u83dc\u5355'], 0xFFFFFF, 0x305030, 0x80C080)   # left soft key: menu
M[57] = labels(36, 20, ['\u5546\u57ce'], 0xFFFFFF, 0x503030, 0xC08080)   # right soft key: shop
M[79] = plain(6, 6, 0x90C8FF)                                  # bubbles (white turns clear)
M[80] = plain(4, 4, 0xB0E0FF)
M[201] = plain(100, 40, 0xF0E0A0, 0x806020)                    # tip picture
M[99] = Canvas(64, 8).rect(2, 2, 12, 4, 0x202020).rect(18, 2, 12, 4, 0x202020) \
    .rect(34, 2, 12, 4, 0x202020).rect(50, 2, 12, 4, 0x202020)  # monster shadow, 4 frames

# in-game menu (CharacterScreen.loadImages) and message boxes
PAGE_LABELS = ['\u89d2\u8272', '\u7269\u54c1', '\u6cd5\u8bc0', '\u70bc\u5316', '\u4efb\u52a1',
               '\u5730\u56fe', '\u7cfb\u7edf', '\u6210\u5c31', '\u8be6\u60c5', '\u5546\u5e97']
M[64] = labels(80, 22, PAGE_LABELS, 0xFFE080, 0x402810, 0xC89040)   # page banner, 10 rows
M[16] = hollow(240, 36, 0x8A6A3A)                              # status bar frame over the bars
M[60] = digits(6, 8, 0xFFFFFF)                                 # level / count digits
M[43] = plain(10, 10, 0x40C040, 0x104010)                      # minimap: where the hero is
M[44] = plain(10, 10, 0xE04040, 0x401010)                      # minimap: quest place
M[65] = plain(100, 24, 0x2A3A5A, 0x8090C0)
M[72] = plain(100, 24, 0x3A2A5A, 0x9080C0)
M[73] = plain(8, 8, 0xF0D040)                                  # equipped badge
M[20] = labels(40, 56, ['\u5929\u4e66'], 0xFFFFFF, 0x604020, 0xC0A060)   # skill book icons
M[238] = labels(40, 56, ['\u9752\u5143'], 0xFFFFFF, 0x206040, 0x60C0A0)
M[239] = labels(40, 56, ['\u7384\u5929'], 0xFFFFFF, 0x402060, 0xA060C0)
M[28] = plain(20, 60, 0x806040)                                # three book frames stacked
M[49] = Canvas(8, 12).triangle(0, 0, 8, 12, 0xFFE040, 'right')  # cursor arrow
M[24] = plain(24, 24, 0x303848, 0x8890A8)                      # item cell
M[23] = plain(2, 26, 0x8890A8)                                 # slot divider
M[214] = plain(60, 60, 0x3A3A5A, 0x7070A0)                     # skill cells, 3x3 of 20 px
M[262] = plain(40, 30, 0x305030, 0x80A080)
M[32] = plain(240, 3, 0xC89040)                                # page border line
M[47] = plain(16, 16, 0x505050)
M[40] = plain(16, 16, 0x505050)
M[62] = plain(16, 16, 0x505050)
M[50] = plain(20, 16, 0x605030, 0xC0A060)
M[38] = plain(16, 8, 0xC89040, 0x6A4A20)                       # panel corner ornament
M[37] = plain(40, 16, 0x4A3A2A, 0xA08060)                      # tab
M[31] = Canvas(12, 12).triangle(0, 0, 12, 12, 0xFFE040, 'down')
M[266] = Canvas(12, 12).triangle(0, 0, 12, 12, 0x808080, 'down')
M[67] = plain(24, 24, 0x2A3040, 0x607090)                      # grid cell background
M[68] = hollow(10, 10, 0xFFE040, 1)                            # grid cursor
M[39] = plain(20, 30, 0xE0A020, 0x805010)                      # qi gauge
M[51] = plain(50, 72, 0x30405A, 0x7080A0)                      # refine rows, 4 x 18 px, left of the text at x 74
M[69] = plain(16, 12, 0xC89040, 0x6A4A20)                      # header ornament
M[53] = plain(32, 32, 0x404060, 0x8080B0)                      # 2x2 sheet

# flying stage (StageScene)
M[186] = plain(60, 28, 0xE8F0F8, 0xC0D0E0)                     # clouds
M[187] = plain(60, 28, 0x9098A8, 0x707888)
M[192] = plain(24, 24, 0x7A6A5A, 0xFFFFFF)                     # rock (white ground turns clear)
M[209] = plain(16, 16, 0x806040)
M[207] = plain(6, 10, 0xFF8020)                                # bullet
M[208] = plain(24, 16, 0x604020)

# item icons (ItemDef.iconId, 16x16) and a picture for script op 24
for icon_id, color in ((ids.ICON_POTION_RED, 0xD03030), (ids.ICON_POTION_BLUE, 0x3050D0),
                       (ids.ICON_TEA, 0x30A050), (ids.ICON_BOOK, 0xA08030), (ids.ICON_SWORD, 0xC0C0D0),
                       (ids.ICON_ARMOUR, 0x8A6A4A), (ids.ICON_FANG, 0xF0F0E0)):
    M[icon_id] = Canvas(16, 16).rect(2, 2, 12, 12, color).frame(2, 2, 12, 12, 0x202020)
M[ids.SCENE_PICTURE] = plain(240, 140, 0x283850, 0x8090B0)

# ------------------------------------------------------------------ animations


class Anim:
    """One sprite definition: image ids, modules (x, y, w, h), frames [(module, dx, dy,
    transform)], sequences [frame, ...]."""

    def __init__(self, image_id, canvas=None):
        self.image_id = image_id
        if canvas is not None:
            M[image_id] = canvas
        self.modules = []
        self.frames = []
        self.sequences = []

    def module(self, x, y, w, h):
        self.modules.append((x, y, w, h))
        return len(self.modules) - 1

    def frame(self, *parts):
        self.frames.append(list(parts))
        return len(self.frames) - 1

    def bytes(self):
        out = Out().ubyte(1).short(self.image_id).utf('')
        out.short(len(self.modules))
        for m in self.modules:
            for v in m:
                out.short(v)
        out.short(len(self.frames))
        for parts in self.frames:
            out.ubyte(len(parts))
            for module, dx, dy, transform in parts:
                out.short(module).short(dx).short(dy).ubyte(transform)
        out.short(len(self.sequences))
        for seq in self.sequences:
            out.ubyte(len(seq))
            for f in seq:
                out.short(f)
        return out.bytes()


def image_for(anim_id):
    return 1000 + anim_id


def block_anim(anim_id, w, h, color, anchor='center', count=32, length=4, border=None, lift=0):
    """A plain block: every sequence shows it for `length` ticks. anchor: where (x, y) lies on it;
    lift: drawn that many pixels above it."""
    a = Anim(image_for(anim_id), plain(w, h, color, border))
    m = a.module(0, 0, w, h)
    dx, dy = {'center': (-w // 2, -h // 2), 'bottom': (-w // 2, -h), 'topleft': (0, 0)}[anchor]
    dy -= lift
    a.frame((m, dx, dy, 0))
    a.frame((m, dx, dy - 1, 0))
    a.sequences = [[0, 0, 1, 1][:length] + [0] * (length - 4) for _ in range(count)]
    return a


TRANS_MIRROR, TRANS_ROT90 = 2, 5
HERO_SEQUENCES = 40     # roles.py: stand 0-3, walk 4-7, attack 3 combos 8-19, hurt 20-23,
MONSTER_SEQUENCES = 24  # stun 24-27, slide 28-31, die 32-35, jump 36-39 (hero);
                        # walk 0-3, idle 4-7, hurt 8-11, stun 12-15, die 16-19, attack 20-23 (others)


def actor_anim(anim_id, body, face, w=16, h=24, layout='monster', sink=0):
    """A standing block with a face mark on the side it looks to (0 up, 1 down, 2 left, 3 right),
    a weapon bar while attacking and a lying block when dead; feet at the anchor. sink: drawn that
    many pixels lower (a role that stays is solid where its frame holds the point a mover steps to,
    RoleManager.canMove, and the frame's bottom edge is outside it: sink 1 puts its own row inside)."""
    c = Canvas(w + 22, max(h, 12))
    c.rect(0, 0, w, h, body).frame(0, 0, w, h, 0x101010)
    c.rect(w, 0, 6, 6, face).rect(w + 6, 0, 4, 12, 0xE0E0F0).rect(w + 10, 0, 12, 4, 0xE0E0F0)
    a = Anim(image_for(anim_id), c)
    body_m, face_m = a.module(0, 0, w, h), a.module(w, 0, 6, 6)
    wv, wh = a.module(w + 6, 0, 4, 12), a.module(w + 10, 0, 12, 4)
    faces = {0: None, 1: (-3, -h + 4), 2: (-w // 2 + 1, -h + 4), 3: (w // 2 - 7, -h + 4)}
    weapons = {0: (wv, -2, -h - 10), 1: (wv, -2, -4), 2: (wh, -w // 2 - 10, -h // 2 - 2),
               3: (wh, w // 2 - 2, -h // 2 - 2)}
    kinds = {}
    for d in range(4):
        def with_face(dx, dy):
            dy += sink
            parts = [(body_m, -w // 2 + dx, -h + dy, 0)]
            if faces[d]:
                parts.append((face_m, faces[d][0] + dx, faces[d][1] + dy, 0))
            return parts
        kinds[d, 's'] = a.frame(*with_face(0, 0))
        kinds[d, 'w'] = a.frame(*with_face(0, -2))
        m, x, y = weapons[d]
        kinds[d, 'a'] = a.frame(*(with_face(0, 0) + [(m, x, y, 0)]))
        kinds[d, 'h'] = a.frame(*with_face(2 if d == 2 else -2 if d == 3 else 0, 1))
        kinds[d, 'd'] = a.frame((body_m, -h // 2, -w, TRANS_ROT90))
    patterns = {'s': 'ssssss', 'w': 'wwsswws', 'a': 'saaaas', 'h': 'hhhhhh', 'd': 'hhdddd'}
    order = (['s', 'w', 'a', 'a', 'a', 'h', 'h', 'w', 'd', 'w'] if layout == 'hero'
             else ['w', 's', 'h', 'h', 'd', 'a'])
    for kind in order:
        for d in range(4):
            a.sequences.append([kinds[d, k] for k in patterns[kind]])
    return a


def arrows_anim(anim_id):
    """Main menu arrows: sequence 0 left idle, 1 left pressed (9 entries), 2 right, 3 right pressed."""
    a = Anim(image_for(anim_id), Canvas(10, 14).triangle(0, 0, 10, 14, 0xFFE060, 'left'))
    m = a.module(0, 0, 10, 14)
    left, left_out = a.frame((m, -5, -7, 0)), a.frame((m, -8, -7, 0))
    right, right_out = a.frame((m, -5, -7, TRANS_MIRROR)), a.frame((m, -2, -7, TRANS_MIRROR))
    a.sequences = [[left], [left_out] * 4 + [left] * 5, [right], [right_out] * 4 + [right] * 5]
    return a


def digit_anim(anim_id):
    """The key prompt (super skill: sequence 10 + key; rhythm game: 0-9, 20-29 a hit burst)."""
    c = Canvas(220, 20)
    for d in range(10):
        c.rect(d * 20, 0, 20, 20, 0x402060).frame(d * 20, 0, 20, 20, 0xFFE040)
        c.centred_text(d * 20, 0, 20, 20, str(d), 0xFFFFFF)
    c.rect(200, 0, 20, 20, 0xFFA020)
    a = Anim(image_for(anim_id), c)
    for d in range(11):
        a.frame((a.module(d * 20, 0, 20, 20), -10, -10, 0))
    a.sequences = [[d] * 6 for d in range(10)] * 2 + [[10] * 4 for _ in range(12)]
    return a


def portrait_anim(anim_id, name, color):
    """A dialog portrait: bottom-centre anchored on the top edge of the dialog panel."""
    c = plain(64, 80, color, 0x101010).centred_text(0, 0, 64, 80, name, 0xFFFFFF)
    a = Anim(image_for(anim_id), c)
    f = a.frame((a.module(0, 0, 64, 80), -32, -80, 0))
    a.sequences = [[f] * 4 for _ in range(8)]
    return a


def next_arrow_anim(anim_id, color):
    """The bobbing 'more' arrow of the dialog box (drawn at 222, 313)."""
    a = Anim(image_for(anim_id), Canvas(8, 6).triangle(0, 0, 8, 6, color, 'down'))
    m = a.module(0, 0, 8, 6)
    a.frame((m, -4, -6, 0))
    a.frame((m, -4, -4, 0))
    a.sequences = [[0, 0, 0, 1, 1, 1] for _ in range(4)]
    return a


def title_anim(anim_id):
    c = plain(150, 44, 0x5A2A1A, 0xE0B060)
    c.frame(3, 3, 144, 38, 0xE0B060).centred_text(0, 0, 150, 44, 'ARPG', 0xFFF0C0)
    a = Anim(image_for(anim_id), c)
    a.frame((a.module(0, 0, 150, 44), -75, -22, 0))
    a.sequences = [[0] * 4]
    return a


def anims():
    A = {}
    # main menu
    A[138] = title_anim(138)
    A[139] = arrows_anim(139)
    # play scene (Navigator.loadResources), hero (Player), in-game menu (CharacterScreen)
    A[35] = next_arrow_anim(35, 0xFFE040)
    A[137] = next_arrow_anim(137, 0x60E0FF)
    A[34] = block_anim(34, 8, 8, 0xFFE040, 'bottom', border=0x806000)    # talk marker over a head
    A[140] = block_anim(140, 28, 28, 0x60FF80, 'center', length=8)       # heal sparkle
    A[141] = block_anim(141, 40, 12, 0xFFE080, 'center', length=12)      # level-up notice
    A[135] = block_anim(135, 8, 40, 0xA0E0FF, 'center', length=4)        # laser (4 entries: Navigator's wave table) / shield
    A[142] = block_anim(142, 6, 6, 0xFFFFFF, 'center')                   # screen effects
    A[143] = block_anim(143, 6, 6, 0xC0E0FF, 'center')
    A[84] = block_anim(84, 24, 10, 0xFFD040, 'center', length=8)         # hero popup
    A[129] = digit_anim(129)
    A[12] = block_anim(12, 48, 48, 0xE08040, 'center', length=8)         # refine result
    A[128] = block_anim(128, 48, 48, 0x80A0FF, 'center', length=8)
    A[145] = block_anim(145, 16, 16, 0xFFC040, 'center')                 # qi gauge spark
    # flying stage (StageScene)
    A[42] = actor_anim(42, 0x3060C0, 0xF0D0A0, layout='monster')         # hero, flying
    # the sword he rides: StageScene draws it and takes the hero's hit box from it 75 px below the
    # hero's feet, so it is lifted back under them
    A[92] = block_anim(92, 40, 14, 0xC0A060, 'center', lift=75)
    A[101] = block_anim(101, 36, 36, 0x80C0FF, 'center')                 # shield
    A[56] = block_anim(56, 24, 24, 0xFF8040, 'center', length=6)         # hit burst
    A[122] = block_anim(122, 32, 32, 0x804020, 'center', length=8)       # death
    A[77] = block_anim(77, 64, 48, 0x802020, 'center', border=0x200000)  # boss 火鸦
    # role sprites (roles.py)
    A[ids.ANIM_HERO] = actor_anim(ids.ANIM_HERO, 0x3060C0, 0xF0D0A0, layout='hero')
    A[ids.ANIM_NPC] = actor_anim(ids.ANIM_NPC, 0x8A7A50, 0xF0D0A0, sink=1)
    A[ids.ANIM_SHOP] = actor_anim(ids.ANIM_SHOP, 0x208A60, 0xF0D0A0, sink=1)
    A[ids.ANIM_MONSTER] = actor_anim(ids.ANIM_MONSTER, 0x707070, 0xE02020, w=20, h=16)
    A[ids.ANIM_BOSS] = actor_anim(ids.ANIM_BOSS, 0x603030, 0xFFE020, w=32, h=32)
    A[ids.ANIM_FOLLOWER] = actor_anim(ids.ANIM_FOLLOWER, 0xE0A040, 0x202020, w=10, h=10)
    A[ids.ANIM_PROJECTILE] = block_anim(ids.ANIM_PROJECTILE, 8, 8, 0xFF6020, 'center')
    A[ids.ANIM_EFFECT] = block_anim(ids.ANIM_EFFECT, 32, 32, 0x80E0FF, 'center', length=6)
    box = Anim(image_for(ids.ANIM_BOX), Canvas(20, 32).rect(0, 0, 20, 16, 0x8A5A2A).frame(0, 0, 20, 16, 0x301800)
               .rect(0, 16, 20, 16, 0x8A5A2A).frame(0, 16, 20, 6, 0xE0C040).frame(0, 16, 20, 16, 0x301800))
    closed = box.frame((box.module(0, 0, 20, 16), -10, -16, 0))
    opened = box.frame((box.module(0, 16, 20, 16), -10, -16, 0))
    box.sequences = [[closed] * 4 for _ in range(7)] + [[closed, closed, opened, opened, opened, opened]]
    box.sequences += [[opened] * 4 for _ in range(8)]
    A[ids.ANIM_BOX] = box
    A[ids.PORTRAIT_HERO] = portrait_anim(ids.PORTRAIT_HERO, ids.HERO_NAME, 0x3060C0)
    A[ids.PORTRAIT_NPC] = portrait_anim(ids.PORTRAIT_NPC, '', 0x8A7A50)   # shared: no name
    A[ids.PORTRAIT_SHOP] = portrait_anim(ids.PORTRAIT_SHOP, ids.SHOP_NAME, 0x208A60)
    A[ids.PORTRAIT_BOSS] = portrait_anim(ids.PORTRAIT_BOSS, ids.BOSS_NAME, 0x603030)
    return A


# ------------------------------------------------------------------ font


def java_literal_chars():
    """Characters of the string and char literals in the build's Java sources (pom.xml includes)."""
    pom = open(os.path.join(ROOT, 'pom.xml'), encoding='utf-8').read()
    files = [os.path.join(ROOT, 'src', 'main', 'java', f) for f in re.findall(r'<include>([^<*]+\.java)</include>', pom)]
    for folder, _, names in os.walk(os.path.join(ROOT, 'stubs')):
        files += [os.path.join(folder, n) for n in names if n.endswith('.java')]
    chars = set()
    for path in filter(os.path.exists, files):   # a few includes name stubs/ files
        src = open(path, encoding='utf-8').read()
        src = re.sub(r'\\u+([0-9a-fA-F]{4})', lambda m: chr(int(m.group(1), 16)), src)
        i, n = 0, len(src)
        while i < n:
            if src.startswith('//', i):
                j = src.find('\n', i)
                i = n if j < 0 else j
            elif src.startswith('/*', i):
                i = src.find('*/', i + 2) + 2 if src.find('*/', i + 2) >= 0 else n
            elif src[i] in '"\'':
                q, j = src[i], i + 1
                while j < n and src[j] != q and src[j] != '\n':
                    j += 2 if src[j] == '\\' else 1
                chars.update(re.sub(r'\\.', '', src[i + 1:j]))
                i = j + 1
            else:
                i += 1
    return chars


def font_dat(chars):
    """short count; ubyte wide width, ubyte baseline, short wide bytes; ubyte narrow width, ubyte
    descent, short narrow bytes; int (skipped); count x {short char, bytes: the glyph's pixels as
    one MSB-first bit stream, rows of the glyph's width}. Chars ascending."""
    chars = sorted(c for c in chars if 0x20 < ord(c) <= 0xFFFF)
    wide_bytes, narrow_bytes = WIDE * 12 // 8, NARROW * 12 // 8
    out = Out().short(len(chars)).ubyte(WIDE).ubyte(10).short(wide_bytes)
    out.ubyte(NARROW).ubyte(2).short(narrow_bytes).int(0)
    for ch in chars:
        bits = [b for row in GLYPHS.rows(ch) for b in row]
        out.ushort(ord(ch))
        for k in range(0, len(bits), 8):
            out.ubyte(int(''.join(map(str, bits[k:k + 8])), 2))
    return out.bytes()


# ------------------------------------------------------------------ main


def main(out_dir):
    sprites = anims()
    sprites.update(ANIMS)
    for anim_id, anim in sorted(sprites.items()):
        write_file(out_dir, 'anim/%d.dat' % anim_id, anim if isinstance(anim, bytes) else anim.bytes())
    images = dict(M)
    images.update(IMAGES)
    index = Out().short(len(images))
    entries = []
    for image_id in sorted(images):
        spec = images[image_id]
        data = spec.png() if isinstance(spec, Canvas) else png(
            spec['w'], spec['h'], spec.get('color', 0x808080), spec.get('pixels'),
            spec.get('palette'), spec.get('transparent'))
        path = 'img/%d.png' % image_id
        index.short(image_id).utf(path).utf('')
        entries.append((path, data))
    write_file(out_dir, 'images.dat', index.bytes())
    common.write_pack(out_dir, 'image', entries)

    font_path = os.path.join(out_dir, 'font.dat')
    if GLYPHS.font is None:
        print('gfx: no PIL or %s (apt-get install python3-pil fonts-wqy-zenhei; run with '
              '/usr/bin/python3): font.dat %s' % (FONT_FILE, 'kept' if os.path.exists(font_path) else 'left out'))
        return
    write_file(out_dir, 'font.dat', font_dat(common.CHARS | java_literal_chars()))
