#!/usr/bin/env python3
"""Writes the game's data files under src/main/resources: python3 tools/datagen/gen.py
Art and sound are blank placeholders; see the README's "Data" section."""
import importlib.util
import os
import sys

# font.dat and the label images are rendered with PIL (Debian's python3-pil): a python3 without
# it hands the run to Debian's interpreter when that one is another.
DEBIAN_PYTHON = '/usr/bin/python3'
if (importlib.util.find_spec('PIL') is None and os.path.exists(DEBIAN_PYTHON)
        and os.path.realpath(sys.executable) != os.path.realpath(DEBIAN_PYTHON)):
    os.execv(DEBIAN_PYTHON, [DEBIAN_PYTHON] + sys.argv)

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

import text
import items
import roles
import music
import scripts
import maps
import quests
import gfx   # last: it writes the images the others registered and renders their texts into font.dat

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))


def main():
    out_dir = os.path.join(ROOT, 'src', 'main', 'resources')
    for module in (text, items, roles, music, scripts, maps, quests, gfx):
        module.main(out_dir)
    print('data written to', out_dir)


if __name__ == '__main__':
    main()
