"""Shared writers for the data generator: big-endian fields as java.io.DataOutputStream writes
them, the pack format PackArchive reads (name.idx + name0.pkg), tiny PNG images, and registries
through which the modules ask gfx.py for images and animations and hand it the texts to render
into font.dat."""
import os
import struct
import zlib

# every character written with Out.utf(); gfx.py renders these (plus the Java literals) into font.dat
CHARS = set()
# image id -> dict(w, h, color[, pixels, palette, transparent]) (png's arguments) or a gfx.Canvas:
# images other modules need besides gfx.py's own; gfx.main writes them all
IMAGES = {}
# animation id -> gfx.Anim or the bytes of an /anim/<id>.dat file, likewise
ANIMS = {}


class Out:
    """A growing byte buffer with the DataOutputStream write methods (big-endian)."""

    def __init__(self):
        self.buf = bytearray()

    def byte(self, v):
        self.buf += struct.pack('>b', v)
        return self

    def ubyte(self, v):
        self.buf += struct.pack('>B', v & 0xFF)
        return self

    def bool(self, v):
        return self.ubyte(1 if v else 0)

    def short(self, v):
        self.buf += struct.pack('>h', v)
        return self

    def ushort(self, v):
        self.buf += struct.pack('>H', v & 0xFFFF)
        return self

    def int(self, v):
        self.buf += struct.pack('>i', v)
        return self

    def utf(self, s):
        data = mutf8(s)
        CHARS.update(s)
        self.ushort(len(data))
        self.buf += data
        return self

    def raw(self, data):
        self.buf += data
        return self

    def bytes(self):
        return bytes(self.buf)


def mutf8(s):
    """Java's modified UTF-8 (writeUTF body): U+0000 as C0 80, chars above U+FFFF as two
    three-byte surrogates."""
    out = bytearray()
    for ch in s:
        c = ord(ch)
        if c > 0xFFFF:
            c -= 0x10000
            for u in (0xD800 + (c >> 10), 0xDC00 + (c & 0x3FF)):
                out += bytes((0xE0 | u >> 12, 0x80 | u >> 6 & 0x3F, 0x80 | u & 0x3F))
        elif 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        else:
            out += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
    if len(out) > 0xFFFF:
        raise ValueError('string too long for writeUTF')
    return bytes(out)


def write_file(out_dir, name, data):
    path = os.path.join(out_dir, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def write_pack(out_dir, base, entries):
    """Writes /<base>.idx and /<base>0.pkg as PackArchive reads them.
    idx: short n; n x {UTF name, int size, int offset}; offset's top 8 bits = pack number
    (always 0 here), low 24 bits = position in that pack. entries: list of (name, bytes)."""
    idx = Out().short(len(entries))
    pkg = bytearray()
    for name, data in entries:
        idx.utf(name).int(len(data)).int(len(pkg))
        pkg += data
    if len(pkg) > 0xFFFFFF:
        raise ValueError('pack too big for one file')
    write_file(out_dir, base + '.idx', idx.bytes())
    write_file(out_dir, base + '0.pkg', bytes(pkg))


def _chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)


def png(w, h, color=0x808080, pixels=None, palette=None, transparent=None):
    """An 8-bit palette PNG. Without pixels: one colour (0xRRGGBB) all over. With pixels: a list
    of h rows of w palette indices into palette (list of 0xRRGGBB); palette index `transparent`
    (if given) is fully transparent."""
    if pixels is None:
        palette = [color]
        pixels = [[0] * w for _ in range(h)]
    raw = b''.join(b'\0' + bytes(row) for row in pixels)
    plte = b''.join(struct.pack('>I', c)[1:] for c in palette)
    out = b'\x89PNG\r\n\x1a\n'
    out += _chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    out += _chunk(b'PLTE', plte)
    if transparent is not None:
        out += _chunk(b'tRNS', bytes(0 if i == transparent else 255 for i in range(len(palette))))
    out += _chunk(b'IDAT', zlib.compress(raw, 9))
    out += _chunk(b'IEND', b'')
    return out
