"""The role pack /role.idx + /role0.pkg: role<id>.dat for the hero (Player.loadRole layout), and
for the others the role info, role data and monster parts (layouts at the top of RoleData.java,
LevelData.java, Trigger.java, AnimationSet.java). Sprite sequence numbers follow gfx.actor_anim."""
from common import Out, write_pack
import gfx
import ids

# sequence blocks of the 4-direction sprites (gfx.actor_anim): first sequence of each action
HERO = dict(stand=0, walk=4, attack=8, hurt=20, stun=24, slide=28, die=32, jump=36)
OTHER = dict(walk=0, idle=4, hurt=8, stun=12, die=16, attack=20)


def anim_set(out, anim_id, *rows, sounds=()):
    """AnimationSet: short id; ubyte variants; ubyte directions; the sequence grid; ubyte parts;
    per variant the frame sounds. Each row is one variant's first sequence, 4 directions.
    sounds (T08): every variant's sound per sequence entry, -1 none; a sound is a scene command
    (Navigator.handleSceneCommand) run when that entry shows."""
    out.short(anim_id).ubyte(len(rows)).ubyte(4)
    for first in rows:
        for d in range(4):
            out.short(first + d)
    out.ubyte(0)
    for _ in rows:
        out.ubyte(len(sounds))
        for sound in sounds:
            out.short(sound)


# (T08) the super skill's stages: scene command 6 (Player.nextSuperSkill: the digit prompt) on the
# last entry of the hero's cast (attack sequence, 6 entries) and of each stage's effect sprite
# (roles 104-106, idle sequence of ANIM_EFFECT, 6 entries); without it the cast never ends
SUPER_STEP = [-1] * 5 + [6]


def hero_role():
    """Player.loadRole: short; stats; body-part sets [mode][state]; optional set; attack skills;
    byte; transformation skills; texts; part image ids."""
    out = Out().short(0)
    stats = [(0, 260), (1, 10), (2, 25), (3, 300), (5, 12), (6, 20), (7, 12)]   # 4 is not read
    out.short(len(stats))
    for stat, value in stats:
        out.short(stat).short(value)
    # states 0 attack (3 combo steps), 1 walk, 2 stand, 3 (scripted action), 4 hurt, 5 stunned,
    # 6 slide, 7 dying, 8 (unused), 9 jump; three modes (0 normal, 1-2 transformed) alike
    states = [[HERO['attack'], HERO['attack'] + 4, HERO['attack'] + 8], [HERO['walk']], [HERO['stand']],
              [HERO['attack']], [HERO['hurt']], [HERO['stun']], [HERO['slide']], [HERO['die']],
              [HERO['stand']], [HERO['jump']]]
    out.ubyte(3)
    for _ in range(3):
        out.ubyte(len(states))
        for rows in states:
            anim_set(out, ids.ANIM_HERO, *rows)
    out.bool(False)
    # attack skills: 0 the default cast, 1 book 2 key 1, 2 book 1 key 1, 3 the super skill
    names = ['\u5929\u96f7\u8bc0', '\u7384\u5929\u706b', '\u9752\u5143\u5251\u6c14', '\u4e07\u5251\u5f52\u5b97']
    out.ubyte(len(names))
    for i, name in enumerate(names):
        out.bool(i == 0).utf(name)
        anim_set(out, ids.ANIM_HERO, HERO['attack'], sounds=SUPER_STEP if i == 3 else ())
    out.byte(0)
    names = ['\u51e1\u4f53', '\u9752\u5143\u4f53', '\u7384\u5929\u4f53']   # modes 0-2
    out.ubyte(len(names))
    for i, name in enumerate(names):
        out.bool(i == 0).utf(name)
        anim_set(out, ids.ANIM_HERO, HERO['stand'])
    out.ubyte(0)      # texts
    out.ubyte(0)      # body-part images
    return out.bytes()


def info_part(out, kind, name, attackable=False, movable=True, flying=False, boss=False, hidden=False,
              level=1, health=10000, defense=0, drops=()):
    out.short(kind).utf(name)
    out.bool(attackable).bool(movable).bool(flying).bool(boss).bool(hidden)
    out.short(level).ushort(health).short(defense)
    out.byte(len(drops))
    for item_id, chance in drops:
        out.short(item_id).byte(chance)
    out.byte(0)   # skills (ValueTable)
    out.byte(0)   # resistances


def role(kind, name, anim_id, enemy=False, boss=False, tier=0, stays=False, inactive=False,
         drops=(), gold=0, step=0, sight=0, triggers=(), solid=False, lying=False, idle_sounds=()):
    """A role with all three parts. triggers: [(condition, param, [(op, value, time), ...])]."""
    out = Out()
    info_part(out, kind, name, attackable=enemy, boss=boss)
    out.short(anim_id).byte(0)                           # role data part: sprite, no part images
    for action in ('walk', 'idle', 'hurt', 'stun', 'die'):
        anim_set(out, anim_id, OTHER[action], sounds=idle_sounds if action == 'idle' else ())
    out.short(0).short(0).short(0).short(0)              # area: anywhere
    out.short(0).byte(0)
    out.short(2 if boss else 0)                          # flags: bit 1 boss fight
    out.ubyte(0).short(0)
    out.byte(tier).byte(1 if inactive else 0)
    out.bool(False).bool(False).bool(False).bool(enemy).bool(solid).bool(lying)
    anim_set(out, anim_id, OTHER['attack'])
    out.short(len(drops))
    for item_id, chance in drops:
        out.short(item_id).short(0).short(chance).byte(0).byte(0)
    out.short(len(triggers))
    for condition, param, steps in triggers:
        out.byte(condition).short(param).short(0).byte(len(steps))
        for op, value, time in steps:
            out.byte(op).short(value).short(time)
    ops = [(0, gold)] + ([(2, 1)] if stays else []) + ([(3, step)] if step else []) + ([(4, sight)] if sight else [])
    out.short(len(ops))
    for op, value in ops:
        out.short(op).short(value)
    return out.bytes()


def projectile_role(name, damage, speed, life):
    """Only the info part is read (RoleManager.getRoleInfo); the sprite is /anim/<role id>.dat."""
    out = Out()
    info_part(out, 2, name, attackable=True, level=speed, health=damage * 100, defense=life)
    out.short(0).byte(0)
    return out.bytes()


ROLES = {
    ids.HERO_ROLE: hero_role(),
    ids.FOLLOWER_ROLE: role(0, '\u7075\u72d0', ids.ANIM_FOLLOWER, step=4),                       # 灵狐
    ids.NPC_ROLE: role(0, ids.NPC_NAME, ids.ANIM_NPC, stays=True),
    ids.SHOP_ROLE: role(0, ids.SHOP_NAME, ids.ANIM_SHOP, stays=True),
    ids.MONSTER_ROLE: role(0, ids.MONSTER_NAME, ids.ANIM_MONSTER, enemy=True, tier=1, step=2, sight=80,
                           gold=30, drops=[(ids.ITEM_WOLF_FANG, 100), (ids.ITEM_HP_POTION, 20)]),   # (T08) fang 100: quest in one pass
    # (T08) tier 2 (Monster.levelStats; at level 5: 350 hp, attack 38, defense 16), was 3 (1300 hp, attack 50):
    # the tier-3 wolf king killed a new hero within seconds; now a hero of level 2-3 wins
    ids.BOSS_ROLE: role(0, ids.BOSS_NAME, ids.ANIM_BOSS, enemy=True, boss=True, tier=2, step=2, sight=120,
                        gold=300, drops=[(ids.ITEM_QI_POTION, 100)], solid=True,
                        triggers=[(1, 120, [(4, ids.PROJECTILE_ROLE, 0), (0, 0, 20)])]),   # near: shoot, rest 20
    ids.PROJECTILE_ROLE: projectile_role('\u5996\u706b', 20, 6, 40),                              # 妖火
    ids.BOX_ROLE: role(1, '\u5b9d\u7bb1', ids.ANIM_BOX, stays=True),                             # 宝箱
}
# (T08) a skill's sprite lasts 8 updates, then plays its die action (Trigger op 3, action 7) and
# is removed at its end (Monster.onAnimationEnd); without it every cast stayed on the map for good
EFFECT_LIFE = [(0, 0, [(0, 0, 8), (3, 7, 20)])]
for effect_id in ids.EFFECT_ROLES:
    ROLES[effect_id] = role(3, '\u6cd5\u8bc0%d' % effect_id, ids.ANIM_EFFECT, stays=True, triggers=EFFECT_LIFE,
                            idle_sounds=SUPER_STEP if 104 <= effect_id <= 106 else ())

assert gfx.HERO_SEQUENCES == HERO['jump'] + 4 and gfx.MONSTER_SEQUENCES == OTHER['attack'] + 4


def main(out_dir):
    write_pack(out_dir, 'role', [(ids.role_file(i), data) for i, data in sorted(ROLES.items())])
