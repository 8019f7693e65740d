"""/task.dat, the quest definitions AchievementTracker.reset reads (layout: comments at the top
of AchievementTracker, BagEntry and CollectTask). The main quest: the village head asks for the
fangs the wolves on map 2 (后山) drop; scripts.py accepts it (script op 98, code 1) and hands it
in (op 25) once the quest state is 2 (collected). A side quest follows. The quest id is its
position in the file (QUEST_ID)."""
from common import Out, write_file
import ids
import maps

QUEST_ID = ids.QUEST_ID
QUEST_TITLE = ids.QUEST_TITLE
QUEST_TEXT = ids.QUEST_TEXT
QUEST_COUNT = ids.QUEST_COUNT

TYPE_GROUP = 0
TYPE_COLLECT = 1


def reward_exp(amount):
    return 0 << 24 | amount & 0xFFFF


def reward_money(amount):
    return 1 << 24 | amount & 0xFFFF


def reward_item(item_id, count):
    return 2 << 24 | (item_id & 0xFFFF) << 8 | count & 0xFF


def entry(out, title, description, is_main, result, rewards):
    """The BagEntry part of a definition (no next step)."""
    out.utf(title).utf(description).bool(is_main).short(result)
    out.ubyte(len(rewards))
    for r in rewards:
        out.int(r)
    out.bool(False)


def collect_task(out, title, description, is_main, result, rewards, item_id, count):
    entry(out, title, description, is_main, result, rewards)
    out.int(item_id).int(count).byte(0)


def task_dat():
    quests = []
    q = Out()
    collect_task(q, QUEST_TITLE, QUEST_TEXT, True, maps.MAP1_ID,
                 [reward_exp(120), reward_money(200), reward_item(ids.QUEST_REWARD_ITEM, 1)],
                 ids.QUEST_ITEM, QUEST_COUNT)
    quests.append((TYPE_COLLECT, q.bytes()))
    assert len(quests) - 1 == QUEST_ID
    # (T09) a side quest (the quest page's lower list): scripts.box_open accepts it
    q = Out()
    collect_task(q, ids.SIDE_QUEST_TITLE, ids.SIDE_QUEST_TEXT, False, maps.MAP1_ID, [reward_money(100)],
                 ids.SIDE_QUEST_ITEM, ids.SIDE_QUEST_COUNT)
    quests.append((TYPE_COLLECT, q.bytes()))
    assert len(quests) - 1 == ids.SIDE_QUEST_ID
    out = Out().short(len(quests))
    for kind, body in quests:
        out.short(kind).raw(body)
    return out.bytes()


def main(out_dir):
    write_file(out_dir, 'task.dat', task_dat())
