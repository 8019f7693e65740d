"""The scene scripts (/out.idx + /out0.pkg, entries by script name, and the plain resource
/ts1.dat) and the tutorial scripts /t1 /t3 /t5.

Script layout (ScriptInterpreter, comment at its top): short labelCount, labelCount x {UTF name,
short commandIndex}; short commandCount; commands {short length of the rest, byte opcode,
operands as the opcode's case in ScriptInterpreter.execute reads them}.
Tutorial layout (op 99, CharacterScreen.updateTutorial): short (skipped), short commandCount,
commands {short (skipped), ubyte opcode (8, 200-204), operands}.

The story: a new game runs scene1_0 while the loader shows (Navigator gameState 1). It creates
the hero, loads map 1 (青云村) with the village head (talks, gives a choice and the quest), the
shop keeper (opens the shop), the trial keeper (ts1.dat: rhythm game, flying stage, tutorial)
and a treasure box, and registers the exit tiles; op 33 ends the loading. NPCs, monsters and
boxes are created hidden (ops 3, 32) and shown with op 6. The exit sets the variable 场景 to 2
and reloads the scene (op 33 false: Navigator.resetScene + startNewGame); scene1_0 then builds
map 2 (后山) with three wolves (they drop the quest's fangs) and the boss (狼王, his death script
boss_dead), whose exit leads back the same way (场景 1)."""
from common import Out, write_file, write_pack
import ids
import maps
import quests

HERO = ids.HERO_NAME                 # must be Navigator's 文清槐: a loaded game names the hero so
SCENE_VAR = '\u573a\u666f'          # 场景: the map scene1_0 builds (0/1 map 1 from the start or back, 2 map 2)


def portrait_of(speaker):
    """Dialog portrait sprite of a speaker (Navigator.openDialog loads it; never 28/69/72/136)."""
    return {HERO: ids.PORTRAIT_HERO, SHOPKEEPER: ids.PORTRAIT_SHOP,
            BOSS: ids.PORTRAIT_BOSS}.get(speaker, ids.PORTRAIT_NPC)


# ---------------------------------------------------------------- conditions (Condition.parse)
OPS = {'==': 0, '!=': 1, '<': 2, '<=': 3, '>': 4, '>=': 5}


class Cond:
    """All terms must hold (mode 0) or one is enough (mode 1)."""

    def __init__(self, *terms, any_of=False):
        self.terms = terms
        self.any_of = any_of

    def write(self, out):
        out.ubyte(len(self.terms)).byte(1 if self.any_of else 0)
        for kind, subject, op, operand in self.terms:
            out.byte(kind)
            if kind == 0:
                out.utf(subject)
            else:
                out.short(subject)
            out.byte(OPS[op]).utf(str(operand))


def var(name, op, value):
    return (0, name, op, value)


def quest(qid, op, state):
    """state: 0 not accepted, 1 in progress, 2 finished, 3 failed."""
    return (1, qid, op, state)


def holds(item_id, op, count):
    return (2, item_id, op, count)


# ---------------------------------------------------------------- scene script assembler
class Script:
    def __init__(self, name):
        self.name = name
        self.cmds = []        # (opcode, [fields]); a field is (kind, value)
        self.labels = []      # (name, command index) for op 62
        self.marks = {}       # mark name -> command index, targets of ops 12/13/75

    def _op(self, code, *fields):
        self.cmds.append((code, list(fields)))
        return self

    # --- jumps
    def mark(self, name):
        """The next command is the target `name` of if_not/jump (which must come before it)."""
        assert name not in self.marks, name
        self.marks[name] = len(self.cmds)
        return self

    def if_not(self, cond, target):
        """op 12: goes on when cond holds, else jumps forward to mark `target`."""
        return self._op(12, ('cond', cond), ('ref', target))

    def jump(self, target):
        """op 75: jumps forward to mark `target`."""
        return self._op(75, ('ref', target))

    def label(self, name):
        """op 114 as a label's marker; op 62 goes on after it."""
        self.labels.append((name, len(self.cmds)))
        return self._op(114, ('utf', name))

    def goto(self, name):
        return self._op(62, ('utf', name))

    def end(self):
        return self._op(29)

    # --- actors and scene
    def create_player(self, name):
        return self._op(2, ('utf', name))

    def add_npc(self, role_file, name, level=1):
        """op 3 creates the entity hidden; op 6 (show) puts it into its layer."""
        return self._op(3, ('utf', role_file), ('utf', name), ('b', level))

    def spawn(self, role_file, name, level, x, y, direction=None):
        """An NPC or monster: created (op 3), placed (op 5), shown (op 6), turned (op 4)."""
        self.add_npc(role_file, name, level).place(name, x, y).show(name, True)
        if direction is not None:
            self.face(name, direction)
        return self

    def face(self, name, direction):
        """0 up, 1 down, 2 left, 3 right."""
        return self._op(4, ('utf', name), ('B', direction))

    def place(self, name, x, y, walk=False):
        return self._op(5, ('utf', name), ('s', x), ('s', y), ('bool', walk))

    def show(self, name, visible):
        return self._op(6, ('utf', name), ('bool', visible))

    def load_map(self, file_name):
        return self._op(11, ('utf', file_name))

    def set_var(self, name, value):
        return self._op(16, ('utf', name), ('i', value))

    def tile_script(self, script, pixels):
        """op 21: script runs when the player steps on one of these tiles (pixel positions)."""
        f = [('utf', script), ('b', len(pixels))]
        for x, y in pixels:
            f += [('s', x), ('s', y)]
        return self._op(21, *f)

    def set_slot(self, target, slot, script):
        """op 22: slot 0 = talk script (fire in front of the NPC), 1 = death script."""
        return self._op(22, ('utf', target), ('b', slot), ('utf', script))

    def refresh(self):
        return self._op(23)

    def hand_in(self, qid):
        return self._op(25, ('s', qid))

    def give_item(self, item_id, count=1, kind=0):
        """op 30 with the item message box (waits for it)."""
        return self._op(30, ('bool', True), ('s', item_id), ('b', count), ('b', kind))

    def change_stat(self, stat, value):
        """op 43: adds value to a hero stat (Player.addStatValue: 9 gold, 11 true essence) and
        shows it in a message box (waits for it)."""
        return self._op(43, ('bool', value >= 0), ('s', stat), ('s', abs(value)))

    def box(self, role_file, x, y, open_script, close_script, label):
        return self._op(32, ('utf', role_file), ('utf', str(x)), ('utf', str(y)),
                        ('utf', open_script), ('utf', close_script), ('utf', label))

    def finish_loading(self):
        return self._op(33, ('bool', True))

    def reload_scene(self):
        """op 33 false: Navigator.resetScene, then startNewGame runs scene1_0 again."""
        return self._op(33, ('bool', False))

    def tooltip(self, text):
        return self._op(45, ('utf', text), ('bool', False))

    def shop(self, item_ids):
        return self._op(50, ('s', len(item_ids)), *[('s', i) for i in item_ids])

    def box_action(self, name, action):
        """op 82: 0 close, 1 open animation, 2 mark opened (name 'curbox' = the box in use)."""
        return self._op(82, ('utf', name), ('b', action))

    def mini_game(self, game, sub):
        return self._op(86, ('b', game), ('b', sub))

    def story(self, text, background=0x000000, color=0xFFFFFF):
        """op 79: the story screen (Navigator.startStoryText): pages end at '$', '&' breaks a
        line; fire/5 shows a page whole, then turns it; waits until the last page fades (T08)."""
        return self._op(79, ('i', background), ('i', color), ('utf', text))

    def camera_to(self, x, y, speed=8, fast=False):
        """op 18: the camera pans to centre the map point x, y, speed px a frame; waits (T08)."""
        return self._op(18, ('s', x), ('s', y), ('b', speed), ('bool', fast))

    def camera_to_hero(self, speed=8, fast=False):
        """op 48: the camera pans back to the hero; waits (T08)."""
        return self._op(48, ('bool', fast), ('b', speed))

    def rolling_text(self, text):
        """op 55: the text rolls up a black screen ('&' breaks a line) and the script waits till
        it has passed or the right soft key (跳过, -7) skips it (T08)."""
        return self._op(55, ('utf', text))

    def area_title(self, text):
        return self._op(92, ('utf', text))

    def quest_state(self, qid, code):
        """op 98: code 1 accepts the quest, 0 fails it."""
        return self._op(98, ('s', qid), ('s', code))

    def tutorial(self, which):
        """op 99: 0 /t1, 2 /t3, 4 /t5."""
        assert which in (0, 2, 4)
        return self._op(99, ('b', which))

    def dialog(self, speaker, text, portrait=None, left=True):
        """op 8: a dialog line; portrait = sprite id (0 none; default: the speaker's)."""
        p = portrait_of(speaker) if portrait is None else portrait
        return self._op(8, ('utf', speaker), ('utf', text), ('s', p), ('b', 0), ('bool', left))

    def choices(self, speaker, texts, portrait=None):
        """op 115: the chosen index (0..) goes to the variable talkIndex."""
        p = portrait_of(speaker) if portrait is None else portrait
        assert 1 <= len(texts) <= 3
        return self._op(115, ('utf', speaker), ('s', p), ('b', len(texts)), *[('utf', t) for t in texts])

    # --- output
    def bytes(self):
        out = Out().short(len(self.labels))
        for name, index in self.labels:
            out.utf(name).short(index)
        out.short(len(self.cmds))
        for index, (code, fields) in enumerate(self.cmds):
            body = Out().byte(code)
            for kind, value in fields:
                if kind == 'b':
                    body.byte(value)
                elif kind == 'B':
                    body.ubyte(value)
                elif kind == 'bool':
                    body.bool(value)
                elif kind == 's':
                    body.short(value)
                elif kind == 'i':
                    body.int(value)
                elif kind == 'utf':
                    body.utf(value)
                elif kind == 'cond':
                    value.write(body)
                elif kind == 'ref':
                    target = self.marks[value]
                    assert target > index, (self.name, value, 'jumps go forward only')
                    body.short(target)
                else:
                    raise ValueError(kind)
            data = body.bytes()
            out.ushort(len(data)).raw(data)
            # op 84 with a value >= 10 waits for the navigator for ever (H6): never emitted
            assert code != 84
        return out.bytes()


# ---------------------------------------------------------------- positions (pixels)
def px(tx, ty):
    return maps.centre(tx, ty)


M1_START = px(10, 13)        # the hero's start on map 1
M1_HEAD = px(10, 11)         # village head, two tiles above the start
M1_SHOP = px(8, 13)          # shop keeper, two tiles left
M1_TRIAL = px(12, 13)        # trial keeper, two tiles right
M1_BOX = px(12, 15)          # treasure box, two down and two right
M1_EXIT_VIEW = px(10, 22)     # where the village head's cutscene pans the camera (the exit below)
M1_BACK = px(10, 21)         # where the hero arrives back from map 2 (north of the exit)
M2_ARRIVE = px(7, 2)         # where the hero arrives on map 2 (south of its exit)
M2_BOSS = px(7, 17)          # far from the arrival, beyond the boss's sight (120 px)
M2_MONSTERS = [px(4, 9), px(10, 9), px(7, 11)]

ROLE_NPC = ids.role_file(ids.NPC_ROLE)
ROLE_SHOP = ids.role_file(ids.SHOP_ROLE)
ROLE_MONSTER = ids.role_file(ids.MONSTER_ROLE)
ROLE_BOSS = ids.role_file(ids.BOSS_ROLE)
ROLE_BOX = ids.role_file(ids.BOX_ROLE)
HEAD = ids.NPC_NAME
SHOPKEEPER = ids.SHOP_NAME
TRIAL = '试炼使者'                   # a second villager (the NPC role)
MONSTER = ids.MONSTER_NAME           # + 1, 2, 3: the monsters on map 2
BOSS = ids.BOSS_NAME
BOX_LABEL = '木箱'                   # the variable 木箱 + area name is 1 once it is opened
QID = quests.QUEST_ID
HANDED_IN = '村长任务交付'
INTRO_DONE = '开场完成'
MAP2_SEEN = '后山到达'
BOSS_DEAD = '狼王已除'
TALK_INDEX = 'talkIndex'

T = dict(
    INTRO='这里是青云村。听说后山来了妖狼，去问问村长吧。',
    KEYS='方向键走动，5键交谈、开箱或攻击，左软键打开菜单。',
    MAP2='这里就是后山了，山狼和狼王就在前面！',
    HEAD_ASK='少侠来得正好！后山的山狼伤了不少村民，你能帮帮我们吗？',
    HEAD_CHOICES=['愿意效劳', '稍后再说', '告辞'],
    HEAD_YES='多谢少侠！村南出口通往后山，打败山狼，带回三颗狼牙。',
    QUEST_TAKEN='接受任务：' + ids.QUEST_TITLE,
    SIDE_TAKEN='箱中有张字条：“后山凶险，备齐5瓶金创药再去。”&接受任务：' + ids.SIDE_QUEST_TITLE,
    HEAD_LATER='那你先四处看看吧，准备好了再来找我。',
    HEAD_TALE='三年前，后山来了一群山狼。$狼王带着它们夜夜下山，&村里的牲口一只只不见了。$村南的出口就通往后山。',
    HEAD_ROLL='狼王夜夜在后山嚎叫，&村民们再也不敢&走出村南的出口。&&少侠，就看你的了。',
    HEAD_BYE='少侠慢走。',
    HEAD_DONE='这就是狼牙！少侠果然了得，这些是给你的谢礼。',
    HEAD_WAIT='狼牙还没凑齐吗？山狼就在后山，从村南出口过去。',
    HEAD_THANKS='多谢少侠为村子除害！听说后山还有一头狼王……',
    SHOP_HELLO='客官要买点什么？',
    TRIAL_ASK='想试试身手吗？选一项试炼吧。',
    TRIAL_CHOICES=['节奏试炼', '飞行试炼', '操作教学'],
    STAGE_CHOICES=['击落妖鸟', '挑战火鸦'],
    RHYTHM_DONE='节奏试炼结束！',
    STAGE_DONE='飞行试炼结束！',
    BOSS_DEAD='狼王被打败了！',
    TO_MAP2='前往后山',
    TO_MAP1='返回青云村',
    T1_HELLO='我来教你基本的操作。',
    T1_MOVE='按方向键（或2、4、6、8）走动。现在按一下上。',
    T1_FIRE='按5键交谈、开箱或攻击。',
    T1_MENU='上方是状态栏：生命、真气和等级。左软键打开菜单，右软键打开商城。',
    T1_END='教学结束，祝你一路顺风！',
    T3_QUEST='这里是任务页，接受的任务和进度都在这里。',
    T5_MAP='这里是地图页，亮起的格子是你所在的地方。',
)


def tile_pixels(tiles):
    return [maps.centre(x, y) for x, y in tiles]


def hero_in(s, x, y, direction):
    """Puts the hero into the sprite layer (op 6 off/on) at x, y."""
    s.show(HERO, False).show(HERO, True)
    s.place(HERO, x, y).face(HERO, direction)


def scene1_0():
    s = Script('scene1_0')
    s.create_player(HERO)                       # only the first time (op 2 refuses a second hero)
    s.if_not(Cond(var(SCENE_VAR, '!=', 2)), 'map2')

    # ---- map 1: 青云村
    s.load_map(maps.MAP1_FILE_NAME)
    s.if_not(Cond(var(SCENE_VAR, '==', 1)), 'start_pos')
    hero_in(s, M1_BACK[0], M1_BACK[1], 0)
    s.jump('placed')
    s.mark('start_pos')
    hero_in(s, M1_START[0], M1_START[1], 1)
    s.mark('placed')
    s.set_var(SCENE_VAR, 1)

    s.spawn(ROLE_NPC, HEAD, 5, M1_HEAD[0], M1_HEAD[1], 1)
    s.set_slot(HEAD, 0, 'npc_head')
    s.spawn(ROLE_SHOP, SHOPKEEPER, 5, M1_SHOP[0], M1_SHOP[1], 3)
    s.set_slot(SHOPKEEPER, 0, 'npc_shop')
    s.spawn(ROLE_NPC, TRIAL, 5, M1_TRIAL[0], M1_TRIAL[1], 2)
    s.set_slot(TRIAL, 0, 'ts1.dat')
    # the box comes back closed only until it was opened (Navigator.handleItemAction 2 sets
    # the variable label + area name)
    s.if_not(Cond(var(BOX_LABEL + maps.MAP1_NAME, '==', 0)), 'box_done')
    s.box(ROLE_BOX, M1_BOX[0], M1_BOX[1], 'box_open', '', BOX_LABEL)
    s.show(BOX_LABEL, True)
    s.mark('box_done')
    s.tile_script('exit1', tile_pixels(maps.MAP1_EXITS))
    s.finish_loading()
    # first start only: a word from the hero
    s.if_not(Cond(var(INTRO_DONE, '==', 0)), 'end1')
    s.set_var(INTRO_DONE, 1)
    s.dialog(HERO, T['INTRO'])
    s.tooltip(T['KEYS'])
    s.mark('end1')
    s.end()

    # ---- map 2: 后山
    s.mark('map2')
    s.load_map(maps.MAP2_FILE_NAME)
    hero_in(s, M2_ARRIVE[0], M2_ARRIVE[1], 1)
    s.if_not(Cond(var(BOSS_DEAD, '==', 0)), 'no_boss')
    s.spawn(ROLE_BOSS, BOSS, 5, M2_BOSS[0], M2_BOSS[1], 0)
    s.set_slot(BOSS, 1, 'boss_dead')
    s.mark('no_boss')
    for i, (x, y) in enumerate(M2_MONSTERS):
        name = MONSTER + str(i + 1)
        s.spawn(ROLE_MONSTER, name, 1, x, y)
    s.tile_script('exit2', tile_pixels(maps.MAP2_EXITS))
    s.finish_loading()
    s.if_not(Cond(var(MAP2_SEEN, '==', 0)), 'end2')
    s.set_var(MAP2_SEEN, 1)
    s.dialog(HERO, T['MAP2'])
    s.tutorial(4)                               # /t5: the map page
    s.mark('end2')
    s.end()
    return s


def exit_script(name, to_scene, text):
    s = Script(name)
    s.tooltip(text)
    s.set_var(SCENE_VAR, to_scene)
    s.reload_scene()
    return s


def npc_head():
    """The village head: a dialog with portrait, a choice of three answers, the quest."""
    s = Script('npc_head')
    s.if_not(Cond(var(HANDED_IN, '==', 0)), 'thanks')
    s.if_not(Cond(quest(QID, '==', 0)), 'taken')
    s.dialog(HEAD, T['HEAD_ASK'])
    s.choices(HEAD, T['HEAD_CHOICES'])
    s.if_not(Cond(var(TALK_INDEX, '==', 0)), 'not_yes')
    s.quest_state(QID, 1)
    s.refresh()
    s.dialog(HEAD, T['HEAD_YES'])
    s.tooltip(T['QUEST_TAKEN'])
    s.tutorial(2)                               # /t3: the quest page
    s.end()
    s.mark('not_yes')
    s.if_not(Cond(var(TALK_INDEX, '==', 1)), 'bye')
    s.dialog(HEAD, T['HEAD_LATER'])
    # (T08) the story screen's pages, then a cutscene: the camera pans to the south exit, a
    # rolling text (-7 skips it), and the camera back to the hero
    s.story(T['HEAD_TALE'])
    s.camera_to(*M1_EXIT_VIEW)
    s.rolling_text(T['HEAD_ROLL'])
    s.camera_to_hero()
    s.end()
    s.mark('bye')
    s.dialog(HEAD, T['HEAD_BYE'])
    s.end()

    s.mark('taken')
    s.if_not(Cond(quest(QID, '==', 2)), 'not_done')
    s.dialog(HEAD, T['HEAD_DONE'])
    s.hand_in(QID)
    s.set_var(HANDED_IN, 1)
    s.end()
    s.mark('not_done')
    s.dialog(HEAD, T['HEAD_WAIT'])
    s.end()

    s.mark('thanks')
    s.dialog(HEAD, T['HEAD_THANKS'])
    s.end()
    return s


def npc_shop():
    s = Script('npc_shop')
    s.dialog(SHOPKEEPER, T['SHOP_HELLO'])
    s.shop(ids.SHOP_ITEMS)
    s.end()
    return s


def trial():
    """ts1.dat, the trial keeper: rhythm game (op 86 0), flying stage (op 86 1: the kill stage 6 or
    the boss stage 2), tutorial (op 99)."""
    s = Script('ts1.dat')
    s.dialog(TRIAL, T['TRIAL_ASK'])
    s.choices(TRIAL, T['TRIAL_CHOICES'])
    s.if_not(Cond(var(TALK_INDEX, '==', 0)), 'not_rhythm')
    s.mini_game(0, 2)                           # rhythm game, 4 notes; waits for its end
    s.tooltip(T['RHYTHM_DONE'])
    s.end()
    s.mark('not_rhythm')
    s.if_not(Cond(var(TALK_INDEX, '==', 1)), 'not_stage')
    s.choices(TRIAL, T['STAGE_CHOICES'])
    s.if_not(Cond(var(TALK_INDEX, '==', 0)), 'boss_stage')
    s.mini_game(1, 6)                           # flying stage: kill stage, waits for its end
    s.jump('stage_over')
    s.mark('boss_stage')
    s.mini_game(1, 0)                           # a stage, not waited for
    s.mini_game(1, 2)                           # made the boss stage (火鸦)
    s.mini_game(1, 3)                           # and run on, waiting for its end
    s.mark('stage_over')
    s.mini_game(1, 5)                           # and drops it
    s.tooltip(T['STAGE_DONE'])
    s.end()
    s.mark('not_stage')
    s.tutorial(0)                               # /t1: the controls
    s.end()
    return s


def box_open():
    s = Script('box_open')
    s.box_action('curbox', 1)
    s.give_item(ids.BOX_ITEM, 1)
    # (T09) the starting kit the in-game menu's pages need: potions to use and sell, a skill book,
    # gold for the shop, true essence for skills and refining
    s.give_item(ids.ITEM_HP_POTION, ids.START_POTIONS)
    s.give_item(ids.ITEM_BOOK_QINGYUAN, 1)      # type 7: added without a message box
    s.change_stat(9, ids.START_GOLD)
    s.change_stat(11, ids.START_ESSENCE)
    s.quest_state(ids.SIDE_QUEST_ID, 1)
    s.refresh()
    s.tooltip(T['SIDE_TAKEN'])
    s.box_action('curbox', 2)
    s.end()
    return s


def boss_dead():
    s = Script('boss_dead')
    s.set_var(BOSS_DEAD, 1)
    s.tooltip(T['BOSS_DEAD'])
    s.end()
    return s


def all_scripts():
    return [
        scene1_0(),
        exit_script('exit1', 2, T['TO_MAP2']),
        exit_script('exit2', 1, T['TO_MAP1']),
        npc_head(),
        npc_shop(),
        box_open(),
        boss_dead(),
    ]


# ---------------------------------------------------------------- tutorial scripts
class Tutorial:
    def __init__(self):
        self.cmds = []

    def _op(self, code, body=None):
        self.cmds.append((code, body.bytes() if body else b''))
        return self

    def dialog(self, speaker, text, portrait=None):
        p = portrait_of(speaker) if portrait is None else portrait
        return self._op(8, Out().utf(speaker).utf(text).short(p).byte(0).bool(True))

    def page(self, mode):
        """200: 0 refine page, 2 quest page, 3 map page, 4 skill page (ends at the script's end)."""
        return self._op(200, Out().short(mode))

    def highlight(self, x, y, w, h):
        return self._op(201, Out().short(x).short(y).short(w).short(h))

    def unhighlight(self):
        return self._op(202)

    def message(self, text, scroll=0):
        """203: a message box, closed with fire/5."""
        return self._op(203, Out().utf(text).short(scroll))

    def wait_key(self, key):
        """204: 0 up, 1 down, 2 left, 3 right, 10 fire/5, 11 fire/5/left soft, 12 right soft."""
        return self._op(204, Out().short(key).short(0).short(0).short(0).short(0))

    def bytes(self):
        out = Out().short(0).short(len(self.cmds))
        for code, body in self.cmds:
            out.short(len(body) + 1).ubyte(code).raw(body)
        return out.bytes()


def t1():
    """The controls (trial keeper, choice 3)."""
    t = Tutorial()
    t.dialog(TRIAL, T['T1_HELLO'])
    t.message(T['T1_MOVE'])
    t.wait_key(0)
    # (T11) no wait for 5 here: the key goes on to the game, and the hero still faces the keeper,
    # so it talks to him again while the tutorial runs (this script has gone on at the first
    # message: MessageBox.dismiss notifies the listener). No highlight either: CharacterScreen
    # draws it only over its pages (Navigator.render), and t1 runs in play.
    t.message(T['T1_FIRE'])
    t.message(T['T1_MENU'])
    t.dialog(TRIAL, T['T1_END'])
    return t


def t3():
    """The quest page (after the village head's quest is taken)."""
    t = Tutorial()
    t.page(2)
    t.highlight(0, 40, 240, 120)
    t.message(T['T3_QUEST'])
    t.unhighlight()
    return t


def t5():
    """The map page (on reaching map 2 for the first time)."""
    t = Tutorial()
    t.page(3)
    t.message(T['T5_MAP'])
    return t


def main(out_dir):
    scripts = all_scripts()
    write_pack(out_dir, 'out', [(s.name, s.bytes()) for s in scripts])
    write_file(out_dir, 'ts1.dat', trial().bytes())
    write_file(out_dir, 't1', t1().bytes())
    write_file(out_dir, 't3', t3().bytes())
    write_file(out_dir, 't5', t5().bytes())
