#!/usr/bin/env python3
"""Writes the game's data files and placeholder art into src/main/resources.

Each file follows the byte layout its reader dictates (big-endian, strings as writeUTF):
  /set.prm       GameEngine.initializeGame
  /event.bin     ResourceCache.loadStates     (state records; record 0 is the new game)
  /property.bin  ResourceCache.loadRecipes    (units, see Recipe and BattleUnit)
  /item.bin      ResourceCache.loadItemDefs   (items; attrs = power, class, MP cost, (stat, amount)...)
  /mapdata       MapScene.readMapStream, BattleScene.loadMap (records, see DataUtil.loadFile)
  /unnamed/scene MapScene.loadScene            (records; DataUtil.loadFile("scene", id))
Art is blank: one colour per PNG, in the sizes the code cuts it at. Tracks are silent MIDI files.
Run from the project folder: python3 tools/gamedata.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u8(v): return struct.pack('>B', v)
def i16(v): return struct.pack('>h', v)
def u16(v): return struct.pack('>H', v)
def i32(v): return struct.pack('>i', v)
def boolean(v): return u8(1 if v else 0)


def utf(s):
    data = s.encode('utf-8')  # no NUL or supplementary characters here, so this is modified UTF-8
    return u16(len(data)) + data


def shorts(values):
    if not values:
        return i16(0)
    return i16(len(values)) + b''.join(i16(v) for v in values)


def records(items):
    return b''.join(i32(len(r)) + r for r in items)


def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(name, width, height, rgb):
    row = b'\0' + bytes(rgb) * width
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))
    write(name, data)


def midi(name):
    # One track that holds one silent bar (a 384-tick rest) and then ends.
    track = b'\x83\x00\xff\x2f\x00'
    write(name, b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


# ---- set.prm ----
def set_prm():
    d = b''
    growth = {1: (20, 4), 2: (14, 8), 3: (10, 12)}  # HP and MP a level-up adds, by rank
    for column in range(2):
        for rank in (1, 2, 3):
            d += u8(growth[rank][column])
    d += u8(0) + u8(0) + u8(0) * 3 + u8(0)  # setupMode, setupStyle, three unused, setupOption
    for label in ('武器', '防具', '头盔', '鞋子', '饰品'):  # equipment slots 0 to 4
        d += utf(label)
    d += utf('4*2*2')  # the hero's animation
    for rgb in ((0, 0, 128), (24, 40, 96), (96, 64, 16)):  # palette
        d += b''.join(u8(c) for c in rgb)
    d += i32(0) + i32(0) + i32(0) + u8(0) + utf('unnamed') + utf('') + utf('')
    d += u8(20) + u8(10)  # random battles: a random part below 20, plus 10 steps
    d += u8(0)  # uiMode
    d += u8(44) + u8(100)  # title menu cursor x, y
    d += u8(0) + u8(0)  # uiSpacingX, uiSpacingY
    d += u8(20)  # title menu row spacing
    d += u8(20)  # frames a centred info box stays
    d += u8(24)  # height of the hero's frames
    d += u8(0)  # flagB
    d += u8(4)  # frames of the loading icon
    write('/set.prm', d)


# ---- units ----
# stats: level, experience, most HP, HP, most MP, MP, attack, defence, magic, magic defence,
# agility, money; ids: portrait, battle sprite, level (class), rank, then (item, percent) drops.
UNITS = [
    (1, '勇者', [1, 0, 60, 60, 10, 10, 12, 8, 6, 5, 8, 0], [0, 0, 0, 0, 0, 0], [1, 20, 1, 1], []),
    (2, '法师', [1, 0, 40, 40, 30, 30, 6, 5, 14, 10, 7, 0], [20, 22, 0, 0, 0, 0], [2, 21, 2, 2], []),
    (10, '史莱姆', [1, 8, 20, 20, 0, 0, 8, 3, 0, 2, 4, 10], [0], [10, 30, 1, 1, 1, 30], []),
    (11, '蝙蝠', [1, 12, 26, 26, 0, 0, 10, 4, 0, 2, 9, 15], [0], [11, 31, 1, 1, 4, 20], []),
    (20, '魔王', [5, 100, 150, 150, 0, 0, 16, 10, 0, 6, 6, 200], [0], [20, 32, 1, 1], []),
]


def property_bin():
    d = i32(len(UNITS))
    for uid, title, base_stats, commands, ids, flags in UNITS:
        d += i32(uid) + utf(title) + shorts(base_stats) + shorts(commands) + shorts(ids) + shorts(flags)
    write('/property.bin', d)


# ---- items ----
# category: 0 one member, 1 the whole party, 2 revives one, 10 to 14 equipment slots, 30 key item,
# 20 + n spells (n as for items; 4 one monster, 5 every monster).
# attrs: power, class needed (0 any), MP cost, then (stat row or flag, amount) pairs.
ITEMS = [
    (1, 0, '药草', '恢复30点生命', 10, [30, 0, 0]),
    (2, 1, '大药水', '全体恢复40点生命', 40, [40, 0, 0]),
    (3, 2, '复活草', '复活一名同伴', 50, [20, 0, 0]),
    (4, 0, '魔法水', '恢复20点魔法', 30, [0, 0, 0, 5, 20]),
    (5, 30, '旧钥匙', '不知是哪里的钥匙', 0, [0, 0, 0]),
    (10, 10, '木剑', '攻击+5', 40, [0, 0, 0, 6, 5]),
    (11, 10, '铁剑', '攻击+12', 120, [0, 1, 0, 6, 12]),
    (12, 11, '皮甲', '防御+4', 40, [0, 0, 0, 7, 4]),
    (13, 14, '幸运符', '战斗经验加倍', 80, [0, 0, 0, 50, 1]),
    (20, 24, '火球', '攻击一个敌人', 0, [25, 0, 5]),
    (21, 20, '治疗', '恢复一名同伴30点生命', 0, [30, 0, 4]),
    (22, 25, '雷暴', '攻击全部敌人', 0, [15, 0, 8]),
]


def item_bin():
    d = i32(len(ITEMS))
    for iid, category, name, text, price, attrs in ITEMS:
        d += i32(iid) + u8(category) + utf(name) + utf(text) + i16(price) + shorts([]) + shorts(attrs)
    write('/item.bin', d)


# ---- states ----
STATES = [
    (0, True, 'splayer 1;aplayer 1;equip 10 1;item 1 3;item 3 1;item 12 1;money 100;magic 1 21;'
              'stage 4 0;scene 0 9 12 2'),
    (3, False, ''),  # the mage has joined
    (4, False, ''),  # the chest is open
    (6, False, ''),  # the field has been seen
]


def event_bin():
    d = i32(len(STATES))
    for sid, repeatable, commands in STATES:
        d += i32(sid) + boolean(repeatable) + boolean(False) + utf(commands)
    write('/event.bin', d)


# ---- maps ----
WALL, FLOOR, WATER = 0, 1, -1  # wall tiles are drawn as nothing (black); -1 is animated tile 1


def tile_map(width, height, walls, exits=(), water=()):
    tiles, walk = [], []
    for y in range(height):
        for x in range(width):
            if (x, y) in water:
                tiles.append(WATER); walk.append(7)
            elif ((x in (0, width - 1) or y in (0, height - 1)) and (x, y) not in exits) or (x, y) in walls:
                tiles.append(WALL); walk.append(7)
            else:
                tiles.append(FLOOR); walk.append(0)
    return tiles, walk


def map_record(width, height, tiles, walk):
    d = i32(width) + i32(height) + u8(2)
    d += bytes(t & 0xff for t in tiles) + bytes(walk)
    d += u8(1) + u8(2) + u8(4) + u8(2) + u8(3)  # one animation: 2 frames, 4 frames each: tiles 2, 3
    return d


def mapdata():
    town = tile_map(20, 24, {(x, 7) for x in range(1, 8)}, exits={(9, 23), (10, 23)},
                    water={(x, y) for x in (16, 17) for y in (18, 19, 20)})
    field = tile_map(20, 30, {(x, 14) for x in range(4, 16)}, exits={(9, 0), (10, 0)})
    battle = ([FLOOR] * (15 * 20), [0] * (15 * 20))
    write('/mapdata', records([map_record(20, 24, *town), map_record(20, 30, *field),
                               map_record(15, 20, *battle)]))


def role(rid, name, x, y, facing, anim, sprite, mover, commands, serial='', wander=0, speed=1, delay=2):
    return (u8(rid) + utf(name) + i16(x) + i16(y) + u8(facing) + u8(0) + u8(speed) + u8(delay)
            + utf(anim) + utf(str(sprite)) + utf(mover) + utf(serial) + u8(wander) + utf(commands) + u8(24))


def scene_record(mappic, map_id, encounters, save, events, startup, roles):
    d = u16(mappic) + u16(map_id) + shorts(encounters) + boolean(save) + utf(events) + utf(startup)
    return d + i32(len(roles)) + b''.join(roles)


def scenes():
    town = scene_record(1, 0, [], True,
        '9,22/10,22#scene 1 9 1 2$2,20#if !event[4];item 4 2;info 得到魔法水;trigger 4;end',
        'playsound 3 0;effect 1', [
            role(1, '村长', 4, 4, 2, '4*1*1', 2, 'still',
                 'say 1 欢迎来到村子;choose 1 住一晚要10金 住|不住;if (choice=0)&(money>9);money -10;'
                 'state -1 -1;effect 4;say 1 早上好;end'),
            role(2, '商人', 15, 4, 2, '4*1*1', 3, 'still',
                 'choose 2 要买还是卖 买|卖;if choice=0;shop 0 1 2 3 4 12 13;end;if choice=1;shop 1;end'),
            role(3, '法师', 4, 10, 2, '4*1*1', 4, 'still',
                 'if event[3];say 3 一起加油吧;end;if !event[3];say 3 我和你一起去;aplayer 2;trigger 3;end'),
            role(4, '村民', 10, 9, 2, '4*2*2', 5, 'auto', 'say 4 今天天气不错', wander=3),
            role(5, '卫兵', 13, 12, 1, '4*2*2', 6, 'serial', 'say 5 我在巡逻',
                 serial='xmove 3;wait 10;xmove -3;wait 10'),
            role(6, '信使', 15, 16, 3, '4*1*1', 7, 'still',
                 'setvar 1;msginfo %var% 1;sendmsg %var% 0;if result=1;item 2 1;say 6 谢谢支持;end'),
        ])
    field = scene_record(2, 1, [2, 10, 60, 11, 40], False,
        '9,0/10,0#scene 0 9 21 0',
        'playsound 4 0;effect 1;if !event[6];setwide 1;say -1 这里是危险的原野;setwide 0;trigger 6;end', [
            role(7, '魔王', 10, 27, 0, '4*1*1', 8, 'still', 'say 7 你竟敢来这里;fight 2 2 2 1 20;stage 5 0'),
        ])
    write('/unnamed/scene', records([town, field]))


def art():
    png('/wait.png', 240, 320, (20, 20, 60))
    png('/wait_s.png', 120, 24, (200, 200, 200))
    png('/logoback.png', 240, 320, (30, 30, 80))
    png('/menu.png', 120, 140, (60, 60, 120))
    sizes = {
        0: (240, 80), 1: (12, 28), 2: (40, 80), 5: (66, 8), 6: (384, 32), 7: (384, 32), 8: (16, 16),
        9: (12, 12), 10: (96, 48), 11: (77, 11), 12: (12, 12), 13: (12, 12), 14: (100, 40),
        15: (40, 100), 16: (48, 16), 18: (64, 16),
        20: (224, 40), 21: (224, 40), 30: (40, 32), 31: (40, 32), 32: (64, 64),
    }
    for n, (w, h) in sizes.items():
        png('/system/%d.png' % n, w, h, (90 + n * 7 % 160, 160 - n * 5 % 120, 60 + n * 11 % 180))
    for n in (1, 2):
        png('/system/4_%d.png' % n, 40, 32, (180, 140, 100))
        png('/system/17_%d.png' % n, 32, 32, (180, 140, 100))
    for n in range(1, 9):
        png('/sprite/%d.png' % n, 256, 24, (40 + n * 25, 220 - n * 20, 120 + n * 10))
    png('/mappic/1.png', 128, 64, (60, 130, 60))
    png('/mappic/2.png', 128, 64, (130, 110, 60))
    for n in range(5):
        midi('/%d.mid' % n)


if __name__ == '__main__':
    set_prm()
    property_bin()
    item_bin()
    event_bin()
    mapdata()
    scenes()
    art()
