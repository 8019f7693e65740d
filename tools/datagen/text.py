"""/text.dat, the text table (TextTable): short count; count x UTF, the text at position i has
id i. Markup the font understands: '&' line break, '{' '}' highlight, '$' page break.
Only the ids the code asks for are filled (the comment names the caller); the rest are empty."""
from common import Out, write_file
import ids

SKILLS = [  # per book: skill A, passive, skill B (each in three grades)
    ['\u5929\u96f7\u8bc0', '\u5929\u5fc3\u8bc0', '\u5929\u7f61\u5251'],
    ['\u9752\u5143\u5251\u6c14', '\u9752\u5143\u62a4\u4f53', '\u9752\u83b2\u5251\u9635'],
    ['\u7384\u5929\u706b', '\u7384\u5929\u5fc3\u6cd5', '\u7384\u5929\u5fa1\u96f7'],
]
GRADES = ['\u4e00\u91cd', '\u4e8c\u91cd', '\u4e09\u91cd']          # 一重 二重 三重

HELP = ('\u3010\u64cd\u4f5c\u8bf4\u660e\u3011&'
        '\u65b9\u5411\u952e\u6216 2 4 6 8\uff1a\u884c\u8d70&'
        '5 \u6216\u786e\u5b9a\u952e\uff1a\u653b\u51fb\u3001\u5bf9\u8bdd\u3001\u8c03\u67e5&'
        '1 7\uff1a\u65bd\u653e\u6cd5\u8bc0&'
        '3\uff1a\u5207\u6362\u6cd5\u8bc0\u4e66&'
        '9\uff1a\u7075\u6c14\u6ee1\u65f6\u53d1\u52a8\u5fc5\u6740\u6280&'
        '\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355&'
        '\u53f3\u8f6f\u952e\uff1a\u5546\u57ce&'
        '\u3010\u6e38\u620f\u76ee\u6807\u3011&'
        '\u8ddf\u968f\u5267\u60c5\u5b8c\u6210\u4efb\u52a1\uff0c\u4fee\u70bc\u6cd5\u8bc0\uff0c'
        '\u51fb\u8d25\u5996\u9b54\u3002')

TEXTS = {
    1: '\u77ed\u4fe1',                                   # Menu.loadResources (read, not shown)
    2: '\u53d1\u9001',
    21: '\u4ef7\u683c',                                  # CharacterScreen.loadTexts labels
    22: '\u63d0\u793a',
    23: '\u5b8c\u6210\u4efb\u52a1',                      # SI: "完成任务:" + quest title
    24: '\u83b7\u5f97',                                  # SI / MessageBox: gained ...
    25: '\u5931\u53bb',                                  # ... lost
    27: '\u786e\u5b9a',                                  # left soft key
    28: '\u8fd4\u56de',                                  # right soft key
    32: '\u4ef7\u683c\uff1a',                            # shop: price
    34: '\u7b49\u7ea7\u4e0d\u591f\uff0c\u65e0\u6cd5\u4f7f\u7528\u3002',
    35: '\u7b49\u7ea7',
    50: '\u6dec\u70bc',                                  # item actions: temper
    52: '\u88c5\u5907',                                  # equip
    53: '\u53d6\u6d88',                                  # cancel
    54: '\u4f7f\u7528',                                  # use
    56: '\u7269\u54c1',
    57: '\u4fdd\u5b58\u6e38\u620f',                      # system page rows 0-5
    62: '\u8bfb\u53d6\u6e38\u620f',
    225: '\u6210\u5c31',
    63: '\u58f0\u97f3\u8bbe\u7f6e',
    64: '\u6e38\u620f\u5e2e\u52a9',
    65: '\u8fd4\u56de\u4e3b\u83dc\u5355',
    61: '\u88c5\u5907\u4e2d',
    66: '\u786e\u5b9a',
    68: '\u6b63\u5728\u4fdd\u5b58...',                   # saving (the last 3 chars are the dots)
    70: '\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f\u672a\u4fdd\u5b58\u7684\u8fdb\u5ea6\u5c06\u4f1a\u4e22\u5931\u3002',
    71: '\u97f3\u91cf',                                  # volume gauge
    74: '\u5f53\u524d\u4f4d\u7f6e',                      # map legend: here
    158: '\u4efb\u52a1\u5730\u70b9',                     # map legend: quest place
    77: '\u8d2d\u4e70\u6570\u91cf',                      # shop quantity box
    78: '\u6570\u91cf\uff1a',
    79: '\u51fa\u552e\u6570\u91cf',
    80: '\u6570\u91cf\uff1a',
    133: '\u751f\u547d',                                 # status page: hp, qi, attack, defence,
    134: '\u771f\u6c14',                                 # critical, evasion
    83: '\u653b\u51fb',
    135: '\u9632\u5fa1',
    139: '\u66b4\u51fb',
    138: '\u95ea\u907f',
    85: '\u8d2d\u4e70\u771f\u5143',                      # purchase menu rows 1-6 (Menu)
    86: '\u4e09\u500d\u7ecf\u9a8c',
    87: '\u53cc\u500d\u91d1\u94b1',
    88: '\u7384\u5929\u5fa1\u5b9d\u8bc0',
    89: '\u8d2d\u4e70\u91d1\u94b1',
    90: '\u795e\u4ed9\u8336',
    94: '\u9053\u5177\u5546\u5e97',                      # row 0: the item shop
    97: '\u7c7b\u578b',
    98: '\u65e0\u6cd5\u4f7f\u7528',
    100: '\u5546\u57ce',
    101: '\u8d2d\u4e70\u6210\u529f\uff01',
    102: '\u8d2d\u4e70\u5931\u8d25\u3002',
    104: '\u662f\u5426\u8bfb\u53d6\u5b58\u6863\uff1f\u5f53\u524d\u8fdb\u5ea6\u5c06\u4f1a\u4e22\u5931\u3002',
    106: '\u5b8c\u6210',
    107: '\u8bf7\u7a0d\u5019...',
    108: '\u662f',
    109: '\u5426',
    110: '\u4e3b\u83dc\u5355',
    113: ids.VAR_UNLOCKED,                               # also a game variable name
    118: ids.VAR_EVENT,                                  # also a game variable name
    132: '\u4f60\u5df2\u7ecf\u5012\u4e0b\u4e86\uff0c\u662f\u5426\u590d\u6d3b\uff1f',
    136: '\u6548\u679c',
    137: '\u8bf4\u660e',
    142: '\u9875',
    146: '\u8fd4\u56de',
    157: HELP,                                           # help page and Game.helpText
    182: '\u662f\u5426\u4fdd\u5b58\u6e38\u620f\uff1f',
    185: '\u5267\u60c5\u8fdb\u884c\u4e2d\uff0c\u73b0\u5728\u4e0d\u80fd\u5b58\u6863\u3002',
    190: '\u771f\u5143\u4e0d\u8db3\uff0c\u65e0\u6cd5\u5b66\u4e60\u8be5\u6280\u80fd\u3002',
    192: '\u5df2\u88c5\u5907',
    195: '\u6cd5\u8bc0',
    223: '\u786e\u8ba4',
    224: '\u80cc\u5305',
    226: '\u9632\u5fa1\u529b',
    228: '\u5df2\u7ecf\u5b66\u4f1a\u8be5\u6280\u80fd\u3002',
    229: '\u5b66\u4f1a\u4e86\u6280\u80fd',
    230: '\u6d88\u8017\u771f\u5143',
    231: '\u70bc\u5316',
    232: '\u9632\u5177',
}

# 196-222: the 27 skills, 3 books x 9, each "name|description" (CharacterScreen.initHud,
# loadSkillInfo shows the level itself)
SKILL_TEXTS = [
    '\u6309{1}\u952e\u65bd\u653e\uff0c\u5bf9\u524d\u65b9\u7684\u654c\u4eba\u9020\u6210\u4f24\u5bb3\u3002',  # press 1: hits the foes ahead
    '\u4fee\u70bc\u540e\u6c38\u4e45\u63d0\u5347\u5c5e\u6027\u3002',                                      # raises stats for good
    '\u6309{7}\u952e\u65bd\u653e\uff0c\u653b\u51fb\u5468\u56f4\u7684\u654c\u4eba\u3002',              # press 7: hits the foes around
]
for book in range(3):
    for i in range(9):
        TEXTS[196 + book * 9 + i] = '%s|%s\uff1a%s' % (SKILLS[book][i // 3], GRADES[i % 3], SKILL_TEXTS[i // 3])


def main(out_dir):
    count = max(TEXTS) + 1
    out = Out().short(count)
    for i in range(count):
        out.utf(TEXTS.get(i, ''))
    write_file(out_dir, 'text.dat', out.bytes())
