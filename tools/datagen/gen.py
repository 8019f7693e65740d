#!/usr/bin/env python3
"""Writes the game's data files under src/main/resources: python3 tools/datagen/gen.py
Art and sound are blank placeholders; see the README's "Data" section."""
import os
import sys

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
