"""/items.dat, the item table (layout at the top of ItemDef.java). Gold is no item: gold piles on
the ground are ids 1001-1400 (1000 + amount) and have no definition."""
from common import Out, write_file
import ids

HP, DEFENSE, ATTACK, TRUE_QI, QI, CRITICAL = 0, 1, 2, 3, 4, 5
POTION, WEAPON, ARMOUR, KEY_ITEM, TALISMAN, RECIPE = 0, 1, 2, 7, 8, 10

# id, name, type, grade, icon, cost, required level, max refine level, description, stats
# (recipes: the result and the materials are in RECIPES)
ITEMS = [
    (ids.ITEM_HP_POTION, '\u91d1\u521b\u836f', POTION, 0, ids.ICON_POTION_RED, 20, 1, 0,
     '\u6062\u590d100\u70b9\u751f\u547d\u3002', [(HP, 100)]),                                # 金创药
    (ids.ITEM_QI_POTION, '\u56de\u6c14\u4e39', POTION, 0, ids.ICON_POTION_BLUE, 30, 1, 0,
     '\u6062\u590d80\u70b9\u771f\u6c14\u3002', [(TRUE_QI, 80)]),                               # 回气丹
    (ids.ITEM_SPIRIT_TEA, '\u795e\u4ed9\u8336', POTION, 2, ids.ICON_TEA, 200, 1, 0,
     '\u7075\u6c14\u56de\u6ee1\u3002', [(QI, 100)]),                                          # 神仙茶
    (ids.ITEM_BOOK_QINGYUAN, '\u9752\u5143\u79d8\u7c4d', KEY_ITEM, 3, ids.ICON_BOOK, 0, 1, 0,
     '\u53ef\u4fee\u70bc\u9752\u5143\u6cd5\u8bc0\u3002', []),                                 # 青元秘籍
    (ids.ITEM_BOOK_XUANTIAN, '\u7384\u5929\u79d8\u7c4d', KEY_ITEM, 3, ids.ICON_BOOK, 0, 1, 0,
     '\u53ef\u4fee\u70bc\u7384\u5929\u6cd5\u8bc0\u3002', []),                                 # 玄天秘籍
    (ids.ITEM_SWORD, '\u79bb\u5929', WEAPON, 1, ids.ICON_SWORD, 300, 1, 9,
     '\u950b\u5229\u7684\u957f\u5251\u3002', [(ATTACK, 15), (CRITICAL, 2)]),                  # 离天
    (ids.ITEM_WOOD_SWORD, '\u6728\u5251', WEAPON, 0, ids.ICON_SWORD, 50, 1, 3,
     '\u7ec3\u4e60\u7528\u7684\u6728\u5251\u3002', [(ATTACK, 5)]),                            # 木剑
    (ids.ITEM_ARMOUR, '\u5e03\u8863', ARMOUR, 0, ids.ICON_ARMOUR, 80, 1, 3,
     '\u666e\u901a\u7684\u5e03\u8863\u3002', [(DEFENSE, 8)]),                                 # 布衣
    (ids.ITEM_WOLF_FANG, '\u72fc\u7259', KEY_ITEM, 0, ids.ICON_FANG, 0, 1, 0,
     '\u5c71\u72fc\u7684\u7259\uff0c\u6751\u957f\u8981\u7684\u4e1c\u897f\u3002', []),          # 狼牙
    # the rewards for learning a whole skill book (CharacterScreen.itemIds2): blueprints that the
    # refine page turns into equipment
    (502, '\u5929\u4e66\u5251\u8c31', RECIPE, 2, ids.ICON_BOOK, 0, 1, 0,
     '\u53ef\u70bc\u5316\u51fa\u79bb\u5929\u3002', []),                                   # 天书剑谱
    (505, '\u9752\u5143\u56fe\u7eb8', RECIPE, 2, ids.ICON_BOOK, 0, 1, 0,
     '\u53ef\u70bc\u5316\u51fa\u5e03\u8863\u3002', []),                                  # 青元图纸
    (506, '\u7384\u5929\u5251\u8c31', RECIPE, 2, ids.ICON_BOOK, 0, 1, 0,
     '\u53ef\u70bc\u5316\u51fa\u6728\u5251\u3002', []),                                  # 玄天剑谱
]
RECIPES = {502: (ids.ITEM_SWORD, [(ids.ITEM_WOLF_FANG, 2)]), 505: (ids.ITEM_ARMOUR, [(ids.ITEM_WOLF_FANG, 1)]),
           506: (ids.ITEM_WOOD_SWORD, [(ids.ITEM_WOLF_FANG, 1)])}
# (T09) talismans (type 8) tempering equipment of type target + 1 (TARGET), as ItemDef.targetType
TARGET = {}

# (T09) a weapon above the new hero's level, sold in the shop: the item page's level check
ITEMS.append((ids.ITEM_IRON_SWORD, '\u7384\u94c1\u5251', WEAPON, 1, ids.ICON_SWORD, 200, 5, 6,
              '\u7384\u94c1\u94f8\u6210\u7684\u91cd\u5251\u3002', [(ATTACK, 30)]))                # 玄铁剑

# (T09) the refine page's 符箓 section: a new hero owns the 21 talisman recipes 507-527
# (Player.resetForNewGame), each making one talisman (600 + i); 7 kinds x 3 grades; a grade-g
# talisman needs a target refined to level 3 (g - 1) and its recipe takes g wolf fangs and 5 g true
# essence (so a new hero lacks the fangs: the page offers the forced refine at double essence)
TALISMAN_KINDS = [  # name, target type - 1, stat, value of grade 1
    ('\u70c8\u706b\u7b26', 0, ATTACK, 6),       # 烈火符
    ('\u7834\u519b\u7b26', 0, CRITICAL, 2),     # 破军符
    ('\u7834\u7532\u7b26', 0, 6, 4),            # 破甲符 (accuracy)
    ('\u91d1\u521a\u7b26', 1, DEFENSE, 4),      # 金刚符
    ('\u56de\u6625\u7b26', 1, 12, 30),          # 回春符 (max hp)
    ('\u8f7b\u8eab\u7b26', 1, 7, 2),            # 轻身符 (evasion)
    ('\u805a\u6c14\u7b26', 1, 13, 20),          # 聚气符 (max true qi)
]
GRADE_NAMES = ['\u4e00\u54c1', '\u4e8c\u54c1', '\u4e09\u54c1']   # 一品 二品 三品
for k, (kind_name, target, stat, value) in enumerate(TALISMAN_KINDS):
    for g in range(3):
        i = k * 3 + g
        name = kind_name + GRADE_NAMES[g]
        ITEMS.append((600 + i, name, TALISMAN, g, ids.ICON_BOOK, 60 * (g + 1), 3 * g, 0,
                      '\u6dec\u70bc\u88c5\u5907\u7684\u7b26\u7b93\u3002', [(stat, value * (g + 1))]))  # 淬炼装备的符箓
        TARGET[600 + i] = target
        ITEMS.append((507 + i, name + '\u7b26\u65b9', RECIPE, g, ids.ICON_BOOK, 0, 1, 0,
                      '\u53ef\u70bc\u5316\u51fa' + name + '\u3002', []))             # <name>符方: 可炼化出<name>。
        RECIPES[507 + i] = (600 + i, [(ids.ITEM_WOLF_FANG, g + 1)])
REFINE_COST = {507 + i: 5 * (i % 3 + 1) for i in range(21)}

# (T09) the refine page's 装备 section shows one of these for each empty place (6 weapons, 6
# armours, 6 ornaments; CharacterScreen.buildSlotList); variant = quarter of the refine icon sheet
ITEMS += [
    (528, '\u672a\u83b7\u5f97\u6b66\u5668', KEY_ITEM, 0, 0, 0, 1, 0, '', []),   # 未获得武器
    (529, '\u672a\u83b7\u5f97\u9632\u5177', KEY_ITEM, 0, 0, 0, 1, 0, '', []),   # 未获得防具
    (530, '\u672a\u83b7\u5f97\u9970\u54c1', KEY_ITEM, 0, 0, 0, 1, 0, '', []),   # 未获得饰品
]
VARIANT = {528: 0, 529: 1, 530: 2}


# (lead) what the purchase menu's row 0 (道具商店, Menu.unlockEntries) lists: 30, 2-7 and 401-423.
# 2/3 are the hp/qi potions Player.refreshPotions counts; 4-7 are bought through the yes/no of
# CharacterScreen.confirm case 113 (+max hp, +max true qi, +attack, +defense); the rest are materials.
ITEMS += [
    (2, '\u5927\u8fd8\u4e39', POTION, 1, ids.ICON_POTION_RED, 60, 1, 0, '\u6062\u590d300\u70b9\u751f\u547d\u3002', [(HP, 300)]),        # 大还丹
    (3, '\u51dd\u6c14\u4e39', POTION, 1, ids.ICON_POTION_BLUE, 80, 1, 0, '\u6062\u590d240\u70b9\u771f\u6c14\u3002', [(TRUE_QI, 240)]),  # 凝气丹
    (4, '\u9f99\u6d8e\u8349', POTION, 2, ids.ICON_POTION_RED, 500, 1, 0, '\u751f\u547d\u4e0a\u9650\u589e\u52a0\u3002', [(12, 50)]),      # 龙涎草
    (5, '\u7389\u87fe\u6db2', POTION, 2, ids.ICON_POTION_BLUE, 500, 1, 0, '\u771f\u6c14\u4e0a\u9650\u589e\u52a0\u3002', [(13, 30)]),     # 玉蟾液
    (6, '\u7f57\u6c49\u679c', POTION, 2, ids.ICON_POTION_RED, 800, 1, 0, '\u653b\u51fb\u529b\u589e\u52a010\u3002', [(ATTACK, 10)]),       # 罗汉果
    (7, '\u5f3a\u8eab\u4e38', POTION, 2, ids.ICON_POTION_BLUE, 800, 1, 0, '\u9632\u5fa1\u529b\u589e\u52a05\u3002', [(DEFENSE, 5)]),       # 强身丸
    (30, '\u7075\u77f3', KEY_ITEM, 0, ids.ICON_FANG, 100, 1, 0, '\u70bc\u5316\u6240\u7528\u7684\u7075\u77f3\u3002', []),                 # 灵石
]
ITEMS += [(400 + i, '\u6750\u6599' + str(i), KEY_ITEM, 0, ids.ICON_FANG, 20 * i, 1, 0,
           '\u70bc\u5316\u6240\u7528\u7684\u6750\u6599\u3002', []) for i in range(1, 24)]                                      # 材料N


def main(out_dir):
    out = Out().short(len(ITEMS))
    for item_id, name, kind, grade, icon, cost, level, max_level, text, stats in ITEMS:
        out.short(item_id).utf(name).byte(kind).byte(grade).byte(VARIANT.get(item_id, 0))
        out.byte(TARGET.get(item_id, 0)).byte(0)
        out.short(icon).int(cost).short(level).byte(max_level).short(32).short(24).utf(text)
        out.byte(len(stats))
        for stat, value in stats:
            out.byte(stat).short(value)
        # refine cost (true essence per level or per recipe), result (recipes only), materials
        result, materials = RECIPES.get(item_id, (0, []))
        out.short(REFINE_COST.get(item_id, 5) if kind in (WEAPON, ARMOUR, RECIPE) else 0)
        out.short(result).byte(len(materials))
        for material, count in materials:
            out.short(material).short(count)
    write_file(out_dir, 'items.dat', out.bytes())
