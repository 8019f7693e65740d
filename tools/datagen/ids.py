"""Ids and names shared by the generator modules (roles, items, images, animations, maps, music,
texts). D1 owns this file; D2 may append lines at the end."""


def role_file(role_id):
    """The name a role has in the role pack and in scripts (RoleManager.roleFileName)."""
    return 'role%d.dat' % role_id


# ---- roles (roles.py writes role<id>.dat into /role.idx + /role0.pkg)
HERO_ROLE = 1            # the player's role file (Player.loadRole)
FOLLOWER_ROLE = 2        # RoleManager.FOLLOWER_ROLE (createFollower)
NPC_ROLE = 10            # a villager who talks and offers a choice
SHOP_ROLE = 11           # the shop keeper (script op 50 opens the shop)
MONSTER_ROLE = 20        # an ordinary monster (drops QUEST_ITEM and gold)
BOSS_ROLE = 21           # the boss (shoots PROJECTILE_ROLE)
PROJECTILE_ROLE = 22     # the boss's shot (Trigger op 4 / script spawnProjectiles)
BOX_ROLE = 30            # treasure box (script op 32: its typeId is the box sprite)
# effect roles the player loads: skill book 0 (74, 108, 109), book 1 (35), book 2 (34), the
# second sprite of book 1 key 7 (78), the super skill stages 104-106
EFFECT_ROLES = [74, 108, 109, 35, 34, 78, 104, 105, 106]

HERO_NAME = '\u6587\u6e05\u69d0'    # 文清槐: script op 2 names the hero; a loaded game names him so (Navigator)
NPC_NAME = '\u6751\u957f'           # 村长
SHOP_NAME = '\u5546\u4eba'          # 商人
MONSTER_NAME = '\u5c71\u72fc'       # 山狼
BOSS_NAME = '\u72fc\u738b'          # 狼王 (the HUD shows a boss's entity name)

# ---- items (items.py writes /items.dat)
ITEM_HP_POTION = 0       # Player.refreshPotions: hp potions 2, 0; qi potions 1, 3; spirit 8
ITEM_QI_POTION = 1
ITEM_SPIRIT_TEA = 8      # 神仙茶 (Menu gives 15 of it)
ITEM_BOOK_QINGYUAN = 126 # skill book 1 (Player: key 3 switches books)
ITEM_BOOK_XUANTIAN = 127 # skill book 2
ITEM_SWORD = 200         # 离天, the weapon script op 105 offers (Player.equipPreset 99)
ITEM_WOOD_SWORD = 201    # the weapon Player.equipPreset(1) equips
ITEM_ARMOUR = 202
ITEM_WOLF_FANG = 300     # the quest item the monsters drop
GOLD_PILE_BASE = 1000    # gold on the ground: item id 1000 + amount (1001-1400), no definition
SHOP_ITEMS = [ITEM_HP_POTION, ITEM_QI_POTION, ITEM_SWORD]   # not BOX_ITEM: Player.addItem keeps one
                         # of an item that doesn't stack, so each such item comes by one way only

# ---- images (gfx.py writes /images.dat + /image.idx + /image0.pkg)
TILESET_IMAGE = 420      # the map tile sheet (maps.py registers it in common.IMAGES)
ICON_POTION_RED = 301    # 16x16 item icons
ICON_POTION_BLUE = 302
ICON_TEA = 303
ICON_BOOK = 304
ICON_SWORD = 305
ICON_ARMOUR = 306
ICON_FANG = 307
SCENE_PICTURE = 310      # a picture script op 24 may show (240x140)

# ---- animations (/anim/<id>.dat)
ANIM_HERO = 200
ANIM_NPC = 201
ANIM_SHOP = 202
ANIM_MONSTER = 203
ANIM_BOSS = 204
ANIM_PROJECTILE = PROJECTILE_ROLE   # = the role id: getRoleInfo reads no typeId, Projectile falls back to the id
ANIM_BOX = 206           # sequence 2 closed, 7 opening
ANIM_FOLLOWER = 207
ANIM_EFFECT = 210        # the effect roles' sprite
PORTRAIT_HERO = 150      # dialog portraits (Navigator portraitId, script ops 8/51): bottom-centre
PORTRAIT_NPC = 151       # anchored at the top of the dialog panel
PORTRAIT_SHOP = 152
PORTRAIT_BOSS = 153

# ---- maps, quests (D2's maps.py / quests.py / scripts.py)
MAP1_ID = 1
MAP1_FILE = 'map1'
MAP1_NAME = '\u9752\u4e91\u6751'    # 青云村
MAP2_ID = 2
MAP2_FILE = 'map2'
MAP2_NAME = '\u540e\u5c71'          # 后山
QUEST_ID = 0
QUEST_TITLE = '\u72fc\u60a3'        # 狼患
QUEST_TEXT = '\u6751\u957f\u8bf7\u4f60\u5230\u540e\u5c71\u9664\u53bb\u5c71\u72fc\uff0c\u5e26\u56de3\u9897\u72fc\u7259\u3002'
QUEST_ITEM = ITEM_WOLF_FANG
QUEST_COUNT = 3
QUEST_REWARD_ITEM = 2     # 大还丹 (stacks): the shop sells ITEM_SWORD

# ---- music (music.py writes one small MIDI file per name; MusicPlayer opens "/" + name)
MUSIC_MAIN = 'main.mid'          # main menu
MUSIC_OUTSIDE = 'outside.mid'    # the flying stage
MUSIC_BOSS = 'boss.mid'          # boss fights
MUSIC = [MUSIC_MAIN, MUSIC_OUTSIDE, MUSIC_BOSS]   # add the names scripts play (op 37)

# ---- texts whose value is also a game variable name (text.py writes them as these ids)
VAR_UNLOCKED = '\u5267\u60c5\u5f00\u542f'   # text 113: set to 1 once a purchase/unlock went through
VAR_EVENT = '\u4e8b\u4ef6\u7b49\u5f85'      # text 118: the script wait flag (SI onEvent case 34)

# --- D2 --- (scripts.py, maps.py, quests.py)
BOX_ITEM = ITEM_ARMOUR   # what the treasure box on map 1 gives (script box_open, op 30)

# --- T09 --- (the in-game menu's pages need these; see items.py, scripts.py box_open)
ITEM_IRON_SWORD = 203    # 玄铁剑: a weapon above a new hero's level (the item page's level check)
SHOP_ITEMS = SHOP_ITEMS + [ITEM_IRON_SWORD]
START_GOLD = 500         # what the treasure box on map 1 gives besides BOX_ITEM (script op 43)
START_ESSENCE = 30       # true essence (Player.skillPoints: learning skills, refining)
START_POTIONS = 3        # ITEM_HP_POTION
SIDE_QUEST_ID = 1        # a side quest for the quest page's lower list, accepted by box_open
SIDE_QUEST_TITLE = '\u5907\u836f'   # 备药
SIDE_QUEST_TEXT = '\u540e\u5c71\u51f6\u9669\uff0c\u5907\u9f505\u74f6\u91d1\u521b\u836f\u518d\u53bb\u3002'  # 后山凶险，备齐5瓶金创药再去。
SIDE_QUEST_ITEM = ITEM_HP_POTION
SIDE_QUEST_COUNT = 5
