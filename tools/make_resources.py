#!/usr/bin/env python3
"""Writes every resource of the game into src/main/resources (python3, stdlib only).

Run from anywhere:  python3 tools/make_resources.py
Big-endian throughout (java.io.DataInputStream). Each layout follows the reader named beside it.
Missing art is a blank placeholder PNG; everything else is the least data the jobs below need.

Which file serves which job
 1 start     /game.png (billing table, stubs/ResourceReader), /config.bin + /sms/* (purchase texts),
             /240.png, /ani/logo.bin, /other/name0..3, girl0..2, side0..2, shine0..1, angle0..1,
             diabox, rightbutton, logo, boy, back0, back1, word, leaf0, arrow, mainmenu0..1,
             /ani/task, face, monster, map, tishi, rock, title, /ani/0 + /ani/0.bin (sprite sheet),
             /base.bin, /<table>/index.bin, /npc/npc.bin, /task.bin, /help.bin, /bm.bin (more games)
 2 new game  /ani/piantou.bin (300), leaf.bin, /other/back2, /map/2.map, /mapblock/000,1,2,
             /ani/longyang.bin (1-4), /script/load.scr, mapinit.scr, mandead.scr (农民被打),
             /role/1,2,5,6 (+ _1 level files), /career/1.bin, /position/*.bin, /npc/*.png
 3 walk      /map/4.map (exit of map 2 at tiles 6-8 x >23; exit back at tile 6,27-28), wandering
             monsters (map talk type 1) on map 4 -> enemies 1, 2 (/enemy, /ani/fdaobingA, fqiangbing)
 4 later     talk + battle: /script/nongmin.scr -> enemies 14+13 (/ani/fwangziB, fwangziC),
             skill 1 初级天罡剑气 (/skill/1.bin, /ani/mtgjq.bin) inflicting state 3 中毒 (/state/3.bin);
             the other fixed skills of 老板娘/道士 (/skill/*.bin + their effect animations);
             drop tables of those enemies (/equip, /goods placeholders); auto battle /ani/finjure.bin 296;
             shop: 商人 (map 2 talk type 6) + /script/shop.scr (op 35), /other/goods0..6, sells 初级 equipment;
                       the bag's forge makes 中级长剑 of 初级长剑; 初级布衣 needs level 2 (a refusal to show);
             party menus: /other/tbar, ebar, button, equip, num, state, barray, sys*, /fight/battlearray*;
             save: 存盘点 (map 2 talk type 50) + /script/save.scr; treasure: 宝箱 (type 48), /other/box0..5,
                       its 金钥匙 from the 农民 after the battle; crate 木箱1 (type 8);
             battle screen: /fight/*; sound: /sound/0,1,2,fight.mid; help: /help.bin;
             battle: career 1 teaches 初级天罡剑气 (张龙扬, 灵云), the formations' group skill 73 初级合击,
                       初级虎阵 +20 % attack, 金创药 / 老君丹 (revive), enemies 1, 2 worth a level;
             ending: /script/end.scr (map 103 = /map/7.map), /ani/end.bin, muning.bin, /other/endback, /endb.png, /gamend.png
"""
import os, shutil, struct, zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# ---------------------------------------------------------------- primitives
def b(v):   return struct.pack('>b', v)
def ub(v):  return struct.pack('>B', v)
def s(v):   return struct.pack('>h', v)
def i32(v): return struct.pack('>i', v)

def utf(text):
    """GraphicsUtil.readUtf and DataInput.readUTF: short byte length + UTF-8 (BMP text, no U+0000)."""
    raw = text.encode('utf-8')
    return struct.pack('>H', len(raw)) + raw

def u16str(text):
    """GraphicsUtil.readString: unsigned short char count + UTF-16BE chars."""
    return struct.pack('>H', len(text)) + text.encode('utf-16-be')

def write(path, data):
    full = ROOT + path
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)

# ---------------------------------------------------------------- PNG
SIG = b'\x89PNG\r\n\x1a\n'

def chunk(typ, data):
    return struct.pack('>I', len(data)) + typ + data + struct.pack('>I', zlib.crc32(typ + data) & 0xffffffff)

IEND = chunk(b'IEND', b'')

def ihdr(w, h, colour_type):
    return chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, colour_type, 0, 0, 0))

def idat(w, h, row):
    """row(y) -> bytes of one scanline (without the filter byte)."""
    return zlib.compress(b''.join(b'\0' + row(y) for y in range(h)), 9)

def blank_png(w, h, grey=0x80):
    """The blank placeholder: one flat grey, 8-bit greyscale."""
    return SIG + ihdr(w, h, 0) + chunk(b'IDAT', idat(w, h, lambda y: bytes([grey]) * w)) + IEND

def rgb_png(w, h, pixel):
    return SIG + ihdr(w, h, 2) + chunk(b'IDAT', idat(w, h, lambda y: b''.join(bytes(pixel(x, y)) for x in range(w)))) + IEND

def invert(data, limit):
    out = bytearray(data)
    for k in range(min(limit, len(out))):
        out[k] ^= 0xff
    return bytes(out)

def ani_sheet(png):
    """/ani/<n> (SpriteAnimation.loadImage): int length + the PNG without its first 16 bytes
    (signature, IHDR length and type) and its last 12 (IEND). Not inverted."""
    assert png[:16] == SIG + b'\x00\x00\x00\x0dIHDR' and png[-12:] == IEND
    body = png[16:-12]
    return i32(len(body)) + body

TILE = 16      # map tile size in pixels
SCALE = 8      # collision flag cell in pixels

def mapblock_template():
    """/mapblock/000 (TileMap.loadMap): int length + bytes, ALL inverted. Decoded = signature + IHDR
    + the 4 bytes 'IDAT' + IEND: loadMap keeps what stands before 'IDAT' as the head and what
    follows it as the tail, and getImage puts length + 'IDAT' + data + CRC of each tile between."""
    dec = SIG + ihdr(TILE, TILE, 2) + b'IDAT' + IEND
    return i32(len(dec)) + invert(dec, len(dec))

def mapblock_tile(rgb):
    """/mapblock/<n> (TileMap.loadBlock): int length + bytes, the first 100 inverted. Decoded =
    IDAT data length (4 bytes) + zlib data + CRC over 'IDAT' + data. Same IHDR as the template."""
    data = idat(TILE, TILE, lambda y: bytes(rgb) * TILE)
    dec = struct.pack('>I', len(data)) + data + struct.pack('>I', zlib.crc32(b'IDAT' + data) & 0xffffffff)
    return i32(len(dec)) + invert(dec, 100)

# ---------------------------------------------------------------- base tables (GameData.loadAll)
ATTRS = ['攻击', '防御', '魔攻', '魔防', '生命', '声望', '内力', '怒气', '暴击率', '暴击值', '闪避', '魔力']

def stats12(atk=0, dfn=0, matk=0, mdef=0, hp=0, rep=0, mp=0, rage=0, crit=0, critv=0, dodge=0, magic=0):
    """12 shorts (every attribute has width 1) in the order of Role.statSlots, EquipData.valueTypes,
    PositionData.valueTypes and EnemyData.statIndexes: 攻击 防御 魔攻 魔防 生命 声望 内力 怒气 暴击率 暴击值 闪避 魔力."""
    return b''.join(s(v) for v in (atk, dfn, matk, mdef, hp, rep, mp, rage, crit, critv, dodge, magic))

def base_bin():
    d = b(1) + b(1) + utf('江湖新人') + i32(0)             # 1 title: id, name, reputation needed
    for name in ATTRS:                                     # 12 attributes, no count
        d += b(1) + utf(name) + b(0) + b(1) + b(0) + b(0)  # enabled, name, param, width 1 = short, type 0 = all, flag 0
    for code in range(1, 10):                              # 9 slot pairs: codes 1-4 enabled
        d += b(code) + b(1 if code <= 4 else 0)
    return d

def index_plain(entries):                                  # s count; {s id; utf name}
    return s(len(entries)) + b''.join(s(i) + utf(n) for i, n in entries)

def index_img(entries):                                    # s count; {s id; utf name; s image}
    return s(len(entries)) + b''.join(s(i) + utf(n) + s(img) for i, n, img in entries)

ROLES = [(1, '张龙扬'), (2, '灵云'), (3, '慕凝'), (4, '晴儿'), (5, '老板娘'), (6, '道士')]
POSITIONS = [(1, '长蛇阵'), (2, '初级虎阵'), (5, '初级熊阵'), (8, '初级鹰阵'), (11, '初级雁阵')]

# Enemies: 1, 2 wander on map 4 (Walker2.buildSequence), 14 calls 13 to its side (FightScreen.buildEnemies);
# the names of 13 and 14 are cut to 3 characters. level 2: a skill status only lands on level != 1.
# 13 and 14 cast a skill: FightScreen gives them an effect, and an enemy of that kind without a skill
# would act on a hero skill's stale skillPrepared.
ENEMIES = [  # id, name, atk, def, hp, exp, money, skills (id, chance %)
    (1, '山贼', 3, 4, 60, 80, 10, []),     # weak (a 2-hero party wins); any two are worth a level (Role: 40 exp)
    (2, '枪兵', 4, 5, 70, 90, 12, []),
    (13, '强盗喽啰', 10, 4, 60, 20, 10, [(90, 20)]),
    (14, '强盗头目', 14, 6, 120, 50, 40, [(91, 30)]),
]

# Skills: 老板娘 and 道士 start with these names (Role.initStats); the id picks the effect animations
# in FightScreen.useSkill. (id, name, target kind: 2 one enemy, 3 all enemies, 5 all allies;
# state inflicted or 0; effect animations (file, set id))
SKILLS = [
    (1, '初级天罡剑气', 2, 3, [('mtgjq', 232)]),
    (4, '初级无双剑气', 3, 0, [('mwsjq', 231), ('minjure', 250)]),
    (7, '初级力劈华山', 2, 0, [('mlphs', 233)]),
    (10, '初级金钟罩', 5, 0, [('mjght', 234)]),
    (13, '初级吸星大法', 2, 0, [('mxxdf1', 235), ('mxxdf2', 236)]),
    (16, '初级万剑穿心', 3, 0, [('mwjcx', 237), ('minjure', 272)]),
    (70, '初级救赎', 5, 0, [('mxxdf2', 236)]),
    (61, '初级嗜血', 2, 0, [('mshixue', 252), ('mxxdf2', 236), ('minjure', 273)]),
    (64, '初级金刚护体', 5, 0, [('mjght', 234)]),
    (22, '初级内功心法', 5, 0, [('mnhzs', 239)]),
    (46, '初级仙医', 5, 0, [('mfxls', 241)]),
    (67, '初级乾坤一掷', 2, 0, [('mqkyz', 253), ('minjure', 254)]),
    (90, '鬼火', 2, 0, [('mguihuo', 256)]),      # enemy 13
    (91, '雷火', 2, 0, [('mleihuo', 255)]),      # enemy 14
]
# The formations' group attack (FightScreen 群): all enemies, 30 怒气 from every hero, hit effect minjure 250
GROUP_SKILL = (73, '初级合击')
STATES = [(3, '中毒', 3)]                        # id, name, kind (GameCanvas.buildEquipDescription: 3 = poison)

# Equipment and goods. The buy shop lists equipment named 初级… and every goods entry but the last 8.
EQUIPS = [(1, '初级长剑', 1, 1, 100, 5, 0), (2, '初级布衣', 2, 2, 80, 0, 4)]   # id, name, image, slot, price, atk, def
EQUIPS += [(3, '中级长剑', 3, 1, 200, 10, 0)]   # not sold: what the forge makes of 初级长剑
# level needed, forged into (0 none), 精元 the forge costs: a hero of level 1 may not wear 初级布衣 (Role.canEquip 2)
EQUIP_RULES = {1: (1, 3, 50), 2: (2, 0, 0)}
GOODS_SOLD = [(1, '金创药', 4, 100, 30), (2, '回气丹', 6, 50, 40),              # id, name, effect kind, value, price
              (20, '老君丹', 4, 50, 100)]    # revives a fallen hero in battle (FightScreen.promptRevive)
GOODS_SPECIAL = [(3, '金钥匙'), (4, '金匣'), (5, '绿林贴'), (6, '江湖贴'), (7, '盟主令'), (8, '江湖宝典'), (9, '杂物'), (10, '杂货')]

# FightScreen.randomEquipDrop / randomItemDrop pools of the enemies above (first enemy 1, 2 or 14)
DROP_EQUIPS = sorted(set([4, 7, 40, 43, 73, 148, 151, 184, 187, 229, 232, 265, 268, 307, 310, 313, 343, 346, 349]
                         + [10, 13, 16, 46, 49, 52, 76, 79, 109, 112, 154, 157, 160, 190, 193, 196, 235, 238, 241, 271,
                            274, 277, 316, 319, 322, 352, 355, 358]))
DROP_GOODS = sorted(set([1, 8, 22] + list(range(4, 20))) - {1, 2, 3, 4, 5, 6, 7, 8, 9, 10})

def role_bin():
    d = b(1) + b(1) + b(10)                   # career 1, start level 1, max level 10
    d += s(0)                                 # skipped short
    d += s(0) * 4                             # one item id per enabled slot: nothing worn
    d += b(1) + b(1) + b(1) + b(10)           # 1 growth row: file suffix 1, levels 1..10
    return d

def role_levels():
    d = b''
    for lv in range(1, 11):                   # level, exp for this level, 12 stats
        d += b(lv) + i32((lv - 1) * 40) + stats12(atk=8 + 2 * lv, dfn=4 + lv, hp=80 + 20 * lv, mp=40 + 10 * lv,
                                               rage=100, crit=5, dodge=5)
    return d

def career_bin(equip_ids, rewards=()):         # CareerData: usable equipment, {level, skill} rewards
    return s(len(equip_ids)) + b''.join(s(e) for e in equip_ids) + b(len(rewards)) + b''.join(b(lv) + s(k) for lv, k in rewards)

def equip_bin(desc, slot, price, atk, dfn, rank=1, upgrade=0, cost=0):    # EquipData
    d = utf(desc) + b(slot) + b(0) + b(0) + i32(price // 2) + i32(price) + b(0) + b(0)
    d += stats12(atk=atk, dfn=dfn)             # bonuses
    d += b(rank) + b(0)                        # rank (level needed), grade (title needed, 0 none)
    d += stats12()                             # base stats needed
    d += b(0) + b(0)                           # modifiers, on-hit states: none
    d += b(1) + b(2) + s(cost) + b(0) if cost else b(0)   # forge costs {key, amount, flag}: the last is the 精元 paid
    d += b(0) + s(upgrade) + s(0)              # skipped byte, upgradeId (the forged piece), skipped short
    return d

def goods_bin(desc, price, kind, value, trigger, cond):   # GoodsItem
    d = utf(desc) + b(trigger) + b(cond) + b(0) + b(0) + i32(price) + i32(0)
    d += b(1) + b(kind) + b(1) + b(0) + s(value)          # 1 effect: kind, target, percent flag, value
    return d + b(0)                                       # no extra shorts

def position_bin(desc, atk=0):                 # PositionData (atk: attack bonus % of every member)
    # grid rows (kind), columns (level, a divisor in the formation menu), next tier id (flags, 0 none)
    d = utf(desc) + b(3) + b(3) + b(0) + b(4)
    for cell in (1, 3, 5, 7):                  # 4 member slots: grid cell, y, dir, speed, delay, 12 params
        d += b(cell) + b(0) + b(0) + b(0) + b(0) + stats12(atk=atk)
    return d + b(1) + s(GROUP_SKILL[0])        # 1 link: the group skill (群)

def enemy_bin(name, atk, dfn, hp, exp, money, skills):  # EnemyData, stats read with base 2
    d = utf(name) + b(2) + b(0) + s(0) + b(0) + b(0) + b(0)
    d += stats12(atk=atk, dfn=dfn, hp=hp, crit=5)
    d += b(0)                                  # waypoint records
    d += b(2) + b(0) + s(0) + s(exp) + b(0) + b(1) + s(0) + s(money) + b(0)   # rewards: exp, money
    return d + b(len(skills)) + b''.join(s(k) + b(rate) for k, rate in skills)   # enemy skills: id, chance %

def skill_bin(text, kind, state, category=0, cost=(6, 10)):   # SkillData
    d = utf(text) + b(0) + b(kind) + b(category) + b(0)       # category 1: a group attack paid by every hero
    d += b(0)                                  # private effect list
    d += b(1) + b(2) + b(cost[0]) + b(0) + s(cost[1])   # cost: type 2 stat, arg 6 = 内力 / 7 = 怒气, flat
    d += b(2)                                  # 2 PartRecords: [0] damage 150 % / heal %, [1] drain %
    d += b(1) + b(0) + b(0) + b(0) + b(0) + s(150)
    d += b(1) + b(0) + b(0) + b(0) + b(0) + s(20)
    if state:
        return d + b(1) + s(state) + b(100) + b(3)   # status: id, chance %, turns
    return d + b(0)

def state_bin(name, kind):                     # StateData: kind (1 石化, 3 中毒), mode 0 = flat; values[4] = 生命 lost per turn
    return utf(name) + b(kind) + b(0) + b(0) + b(0) + b(0) + stats12(hp=10) + b(0)

# ---------------------------------------------------------------- animations
def ani_file(sets):
    """Animation: s skip, b setCount, per set {s id, b frameCount, per frame {s duration ms, b partCount,
    parts {ub sheet, b tag, s dx, s dy, b transform}, b boxCount, boxes {b flag, s x, s y, b w, b h}}}"""
    d = s(0) + b(len(sets))
    for sid, frames in sets:
        d += s(sid) + b(len(frames))
        for dur, parts, boxes in frames:
            d += s(dur) + b(len(parts))
            for sheet, tag, dx, dy, tr in parts:
                d += ub(sheet) + b(tag) + s(dx) + s(dy) + b(tr)
            d += b(len(boxes))
            for flag, x, y, w, h in boxes:
                d += b(flag) + s(x) + s(y) + b(w) + b(h)
    return d

# sheet 0: a strip of flat blocks, one per tag
SHEET = [  # tag, x, y, w, h, colour
    (0, 0, 0, 16, 24, (200, 60, 60)),     # hero
    (1, 0, 24, 16, 24, (60, 90, 200)),    # npc
    (2, 0, 48, 32, 32, (140, 60, 140)),   # battle unit
    (3, 0, 80, 8, 8, (230, 210, 40)),     # marker
    (4, 0, 88, 24, 24, (240, 240, 240)),  # effect
]

def sheet_png():
    def px(x, y):
        for tag, rx, ry, rw, rh, col in SHEET:
            if rx <= x < rx + rw and ry <= y < ry + rh:
                return col
        return (0, 0, 0)
    return rgb_png(32, 112, px)

def sheet_table():                              # /ani/0.bin: s skip, b rows, {b tag, s x, s y, ub w, ub h}
    return s(0) + b(len(SHEET)) + b''.join(b(t) + s(x) + s(y) + ub(w) + ub(h) for t, x, y, w, h, _ in SHEET)

BOX = (0, -6, -8, 12, 8)                        # walker box under the foot point (Walker.probeMove)
# A standing NPC blocks its whole tile (GameCanvas.markSpriteTiles), so the hero stops 4-8 px short of
# it; talk and touch need the boxes to overlap (Walker.overlaps) from each side: 32x32 around the tile.
TALK_BOX = (0, -16, -20, 32, 32)

def sprite_set(sid, tag, dx=-8, dy=-24, frames=2, dur=200, box=BOX):
    return (sid, [(dur, [(0, tag, dx, dy, 0)], [box])] * frames)

def empty_set(sid, frames=1, dur=100):          # nothing drawn; frames only time the scene
    return (sid, [(dur, [], [])] * frames)

# ---------------------------------------------------------------- scripts (ScriptInterpreter)
# op char + operands; as the interpreter reads them: 8 compare, 2/3 jump if equal / not equal,
# 9 store (R10 = 1: the hero may move and open menus), 17 dialog "说话人：话" (waits for a key),
# 19 code 10-19 camera pan (11: to a tile), 24 / 25 task on (shows the task list) / off, 33 event done,
# 34 NPC at a tile, 35 code 0 buy shop, 37 battle by enemy name, 39 load done (screen 8 starts the map),
# 32 code 93 save, 32 code 100 ending
C = chr

def scr(cmds):                                  # s count; each command a readString string
    return s(len(cmds)) + b''.join(u16str(c) for c in cmds)

CONTROL_ON = [C(9) + 'R10,L1']

# ---------------------------------------------------------------- maps (TileMap.loadMap)
def map_file(name, cols, rows, blocked, talks):
    """blocked(col,row) -> True for a wall tile (tile 2, flags 1); else ground (tile 1, flags 0).
    talks: (type, col, row) stored in pixels. Tiles and flags are column-major."""
    raw = name.encode('utf-8')
    d = s(0) + s(len(raw)) + raw + s(cols) + s(rows)
    d += b(TILE) + b(TILE) + b(SCALE) + b(SCALE) + b(1)       # tile size, flag size (second bytes kept), overlay
    for col in range(cols):
        for row in range(rows):
            d += s(2 if blocked(col, row) else 1) + b(0) + b(0) + s(0) + b(0) + b(0)   # ground, object layer empty
    d += s(len(talks)) + b''.join(s(t) + s(c * TILE) + s(r * TILE) for t, c, r in talks)
    d += s(0)                                                 # no /cell objects
    ratio = TILE // SCALE
    for fcol in range(cols * ratio):
        for frow in range(rows * ratio):
            d += b(1 if blocked(fcol // ratio, frow // ratio) else 0)
    return d

def map2_blocked(c, r):
    # border walls; the bottom exit (PlotTrigger: columns 6-8, rows > 23, walking down) is open ground
    if r == 29 and 6 <= c <= 8:
        return False
    return c in (0, 29) or r in (0, 29)

def map4_blocked(c, r):
    # rows 0-1 and 29 closed: the exits there lead to map 5, which is not in this data set;
    # the exit back to map 2 is tile 6, rows 27-28, walking left
    return c in (0, 29) or r in (0, 1, 29)

# ---------------------------------------------------------------- MIDI
def midi():
    """Format 0, one track: one short quiet note, then end of track."""
    ev = b'\x00\xc0\x00' + b'\x00\x90\x3c\x20' + b'\x60\x80\x3c\x00' + b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev

# ---------------------------------------------------------------- placeholder images (path: w, h)
IMAGES = {
    '/240.png': (240, 320), '/cl.png': (270, 135), '/endb.png': (176, 208), '/gamend.png': (100, 30),
    '/other/logo.png': (60, 20), '/other/boy.png': (100, 150), '/other/back0.png': (240, 320),
    '/other/back1.png': (240, 320), '/other/back2.png': (240, 400), '/other/word.png': (160, 173),
    '/other/leaf0.png': (28, 15), '/other/arrow.png': (10, 10), '/other/mainmenu0.png': (34, 88),
    '/other/mainmenu1.png': (204, 88), '/other/name0.png': (80, 114), '/other/name1.png': (60, 60),
    '/other/name2.png': (80, 114), '/other/name3.png': (60, 60),
    '/other/shine0.png': (204, 52), '/other/shine1.png': (20, 15), '/other/side0.png': (240, 38),
    '/other/side1.png': (240, 38), '/other/side2.png': (48, 320),
    '/other/angle0.png': (9, 9), '/other/angle1.png': (9, 9), '/other/diabox.png': (240, 50),
    '/other/rightbutton.png': (40, 16), '/other/tbar0.png': (175, 21), '/other/tbar1.png': (175, 21),
    '/other/ebar.png': (176, 20), '/other/goods0.png': (176, 104), '/other/goods1.png': (176, 60),
    '/other/goods2.png': (12, 96), '/other/goods3.png': (21, 21), '/other/goods4.png': (44, 23),
    '/other/goods5.png': (8, 8), '/other/goods6.png': (120, 40), '/other/num0.png': (70, 10),
    '/other/num1.png': (70, 7), '/other/num2.png': (120, 12), '/other/num3.png': (120, 12),
    '/other/equip0.png': (176, 117), '/other/equip1.png': (176, 45), '/other/state0.png': (176, 30),
    '/other/state1.png': (73, 105), '/other/state2.png': (103, 105), '/other/state3.png': (176, 28),
    '/other/sysback.png': (176, 160), '/other/sysbar.png': (150, 20), '/other/sysarrow.png': (10, 10),
    '/other/sysmenu0.png': (100, 140), '/other/sysmenu1.png': (100, 140), '/other/barray0.png': (67, 115),
    '/other/barray1.png': (109, 115), '/other/barray2.png': (176, 24), '/other/barray3.png': (176, 24),
    '/other/barray4.png': (30, 75), '/other/barray5.png': (21, 24), '/other/barray6.png': (80, 18),
    '/other/box0.png': (16, 16), '/other/box1.png': (30, 30), '/other/box2.png': (24, 24),
    '/other/box3.png': (60, 30), '/other/box4.png': (10, 10), '/other/box5.png': (40, 40),
    '/other/compass.png': (20, 20), '/other/endback.png': (240, 400),
    '/fight/fightword.png': (120, 80), '/fight/selectword.png': (140, 20), '/fight/hp.png': (40, 6),
    '/fight/side.png': (240, 20), '/fight/other.png': (240, 60), '/fight/headback.png': (40, 40),
    '/fight/arrow.png': (15, 12),
    '/npc/hero1.png': (100, 140), '/npc/lingyun.png': (100, 140), '/npc/muning.png': (100, 140),
    '/npc/qinger.png': (100, 140), '/npc/laobanniang.png': (100, 140), '/npc/daoshi.png': (100, 140),
    '/npc/nongmin.png': (100, 140), '/npc/shangren.png': (100, 140),
}
for k in range(3):
    IMAGES['/other/girl%d.png' % k] = (100, 100)
for k in range(8):
    IMAGES['/other/button%d.png' % k] = (40, 16)
for k in range(5):
    IMAGES['/fight/back%d.png' % k] = (240, 240)
for k in range(6):
    IMAGES['/fight/battlearray%d.png' % k] = (80, 80)
    IMAGES['/fight/hero%d.png' % (k + 1)] = (40, 40)

# ---------------------------------------------------------------- billing table
def game_png():
    """stubs/ResourceReader: u8 slot count, one u8 price (jiao) per slot, u8 plan count (0: each
    purchase is one SMS of its whole price)."""
    # one plan for the price 20: a single SMS of 20 jiao; its text is the confirmation page's
    # first line (GameCanvas.buildSmsText)
    plan = ub(20) + ub(1) + ub(0) + ub(20) + utf('发送1条短信即可开启本功能，信息费2元。')
    return ub(12) + ub(20) * 12 + ub(1) + plan

# ---------------------------------------------------------------- main
def main():
    if os.path.isdir(ROOT):
        shutil.rmtree(ROOT)

    # --- start: billing table, config, tables
    # /game.png: the price table the billing stand-in (stubs/ResourceReader) reads.
    write('/game.png', game_png())
    # config.bin (GameCanvas.startGame): readUTF "count|name…|title" split on '|'; each name and the
    # title name a resource holding one readUTF text (GameCanvas.openMenu; %1 = the slot's price).
    # Slots 0-5 are the purchases the game lists; 6-11 are only opened by other screens.
    sms = ['连升10级', '双倍经验', '自动打怪', '金钱加6万', '精元加1万', '即时存盘'] + ['本功能'] * 6
    names = ['sms/%d' % k for k in range(len(sms))]
    write('/config.bin', utf('|'.join([str(len(names))] + names + ['sms/title'])))
    for n, label in zip(names, sms):
        write('/' + n, utf(label + '需要购买，信息费%1元。'))
    write('/sms/title', utf('购买'))

    write('/base.bin', base_bin())
    write('/property/index.bin', index_plain([]))
    write('/state/index.bin', index_plain([(k[0], k[1]) for k in STATES]))
    write('/position/index.bin', index_plain(POSITIONS))
    write('/career/index.bin', index_plain([(1, '侠客')]))
    write('/role/index.bin', index_plain(ROLES))
    write('/enemy/index.bin', index_plain([(e[0], e[1]) for e in ENEMIES]))
    write('/skill/index.bin', index_img([(k[0], k[1], k[0]) for k in SKILLS] + [GROUP_SKILL + (GROUP_SKILL[0],)]))
    equips = [(i, n, img) for i, n, img, _, _, _, _ in EQUIPS] + [(i, '装备%d' % i, 1) for i in DROP_EQUIPS]
    write('/equip/index.bin', index_img(equips))
    goods = [(i, n, i) for i, n, _, _, _ in GOODS_SOLD] + [(i, '道具%d' % i, i) for i in DROP_GOODS]
    goods += [(i, n, i) for i, n in GOODS_SPECIAL]            # the 8 special goods last: never sold
    write('/goods/index.bin', index_img(goods))

    for rid, _ in ROLES:
        write('/role/%d.bin' % rid, role_bin())
        write('/role/%d_1.bin' % rid, role_levels())
    # 张龙扬 and 灵云 learn their skills from the career (Role.unlockSkillsForLevel): 初级天罡剑气 at level 1
    write('/career/1.bin', career_bin([e[0] for e in equips], [(1, 1)]))
    for i, n, img, slot, price, atk, dfn in EQUIPS:
        write('/equip/%d.bin' % i, equip_bin(n, slot, price, atk, dfn, *EQUIP_RULES.get(i, ())))
        write('/equip/%d.png' % img, blank_png(20, 20))
    for i in DROP_EQUIPS:
        write('/equip/%d.bin' % i, equip_bin('装备', 1 + i % 4, 100, 2, 2))
    for i, n, kind, value, price in GOODS_SOLD:
        write('/goods/%d.bin' % i, goods_bin(n, price, kind, value, 4, 1))
    for i in DROP_GOODS:
        write('/goods/%d.bin' % i, goods_bin('道具', 10, 4, 20, 4, 1))
    for i, n in GOODS_SPECIAL:
        write('/goods/%d.bin' % i, goods_bin(n, 0, 0, 0, 0, 0))
    for i, _, img in goods:
        write('/goods/%d.png' % img, blank_png(20, 20))
    for pid, name in POSITIONS:
        write('/position/%d.bin' % pid, position_bin(name, 20 if name == '初级虎阵' else 0))
    for e in ENEMIES:
        write('/enemy/%d.bin' % e[0], enemy_bin(*e[1:]))
    for sid, name, kind, state, _ in SKILLS:
        write('/skill/%d.bin' % sid, skill_bin(name, kind, state))
    write('/skill/%d.bin' % GROUP_SKILL[0], skill_bin(GROUP_SKILL[1], 3, 0, 1, (7, 30)))
    for sid, name, kind in STATES:
        write('/state/%d.bin' % sid, state_bin(name, kind))

    # TaskTable: b count; {u16 name; u16 description}
    write('/task.bin', b(1) + u16str('救助农民') + u16str('打败欺负农民的强盗。|身上有金创药$W金创药$瓶。'))
    # help.bin (main menu item 3, system menu 游戏帮助): readUTF, '|' breaks a line, 10 lines a page
    write('/help.bin', utf('方向键行走，5键对话、确认。|左软键打开菜单，右软键返回。'
                           '|【地图】|左软键：人物状态（左右键换页）。|右软键：付费功能。'
                           '|*键：任务提示。|0键：开关战略。|走到存盘点即可存盘。'
                           '|【系统菜单】|即时存盘、读取进度、声音控制。|【主菜单】|载入进度：从上次存盘处继续。'))
    # bm.bin (GameCanvas.loadDecodedText): short length + the address of "more games", each byte inverted
    more = b'http://wap.example.com/'
    write('/bm.bin', s(len(more)) + bytes(x ^ 0xff for x in more))

    # npc.bin (GameCanvas screen 1): b count; {u16 name; u16 "anim.frameBase"; u16 portrait; u16 script}
    npcs = [('农民被打', 'npc.10', 'nongmin', 'nongmin'), ('商人', 'npc.10', 'shangren', 'shop'),
            ('宝箱', 'npc.20', 'shangren', 'nothing'), ('存盘点', 'npc.20', 'shangren', 'save')]
    faces = ['hero1', 'lingyun', 'muning', 'qinger', 'laobanniang', 'daoshi']
    npcs += [(n, 'npc.10', f, 'nothing') for (_, n), f in zip(ROLES, faces)]   # party followers
    npcs += [('木箱1', 'npc.20', 'shangren', 'nothing')]     # crate: map talk type 8 (TileMap)
    npcs += [('农民', 'npc.10', 'nongmin', 'nothing')]       # the face of the speaker "农民：" (Npc.loadImage)
    d = b(len(npcs))
    for row in npcs:
        d += b''.join(u16str(f) for f in row)
    write('/npc/npc.bin', d)

    # --- scripts
    # load.scr runs after every load (GameLoader), also after the new-game load that the intro follows:
    # with no map yet (M = 0) it does nothing, so its op 39 cannot start screen 3 before map 2 is in.
    write('/script/load.scr', scr([C(8) + 'M,L0', C(2) + C(4), C(9) + 'R10,L1', C(39)]))
    # mapinit.scr: control on; on map 2, once the story trigger has run (flag >= 1), the 农民 again
    farmer = C(34) + C(16) + C(26) + C(1) + '农民被打,0'   # NPC at tile (16,26), code 01: talker looking down, standing
    write('/script/mapinit.scr', scr(CONTROL_ON + [C(8) + 'M,L2', C(3) + C(6), C(8) + 'N农民被打,L0', C(2) + C(6), farmer]))
    # first story trigger on map 2 (checkScripts): it replaces mapinit.scr, so it does its work too.
    # The new game's camera starts at the top of the map (pendingArgs 16,0) and the hero stands on
    # row 28: op 19 code 11 pans the view to tile (14,17) so that the hero and the 农民 are seen.
    pan = C(19) + C(14) + C(17) + C(11)
    write('/script/mandead.scr', scr([farmer, pan,
                                      C(17) + '农民：救命啊！强盗来了！',
                                      C(24) + '救助农民'] + CONTROL_ON + [C(33)]))
    # talk: 31 choice "prompt|option|option" (register 9 = option + 1; the first option fights), 10 R0 = a + b,
    # 27 code 90-99 an emote over an NPC (GameCanvas.showEmote), 36 wait, 1 jump, 19 code 10/12 the view
    # pans to a tile / back, 18 "len name x y d" an NPC walks to a tile
    write('/script/nongmin.scr', scr([
        C(8) + 'N农民被打,L1',                       # 0 compare the NPC flag with 1
        C(3) + C(19),                               # 1 not 1: already helped -> 19
        C(17) + '农民：强盗就在这里，快救救我！',       # 2
        C(31) + '农民：少侠肯出手相助吗？|出手相助|暂且不管',  # 3
        C(8) + 'R9,L1',                             # 4
        C(3) + C(17),                               # 5 second option -> 17
        C(37) + C(0) + '强盗头目',                   # 6 battle: 强盗头目 with 强盗喽啰
        C(9) + 'N农民被打,L2',                       # 7
        C(25) + '救助农民',                          # 8 task done
        C(10) + 'H金钱,L100',                        # 9 reward: 100 money,
        C(9) + 'H金钱,R0',                           # 10
        C(9) + 'B金创药,L2',                         # 11 two 金创药 and the key of the 宝箱
        C(9) + 'B金钥匙,L1',                         # 12
        C(27) + C(90) + '农民被打',                  # 13 the 农民's emote (face.bin 275 over him),
        C(36),                                      # 14 waited for (checkScripts releases it)
        C(17) + '农民：多谢少侠！这点谢礼请收下。',      # 15
        C(1) + C(23),                               # 16 -> 23 (op 33 does not end a script)
        C(17) + '农民：唉，那我只好再等等了……',        # 17
        C(1) + C(23),                               # 18 -> 23
        C(17) + '农民：多谢少侠！我这就回家去。',        # 19
        C(19) + C(12) + C(16) + C(10),              # 20 the view pans to tile (12,16) (waits),
        C(18) + C(4) + '农民被打' + C(20) + C(26) + 'd',   # 21 he walks to tile (20,26) (waits),
        C(19) + C(0) + C(0) + C(12),                # 22 the view pans back
        C(33)]))                                    # 23 event done
    write('/script/shop.scr', scr([C(17) + '商人：客官要买点什么？', C(35) + C(0), C(33)]))
    write('/script/save.scr', scr([C(32) + C(93), C(33)]))
    write('/script/nothing.scr', scr([C(33)]))
    # ending (checkScripts, map 103, story 41): 21 "0,text" a typed text screen (10), 22 a title (11),
    # 32 code 94 the game-end picture (screen 18, back to the map), code 100 the ending (31, then the main menu)
    write('/script/end.scr', scr([C(17) + '慕凝：龙哥哥，我们回家吧。',
                                  C(21) + '0,' + '数年之后，江湖又起风波……',
                                  C(22) + '剧终',
                                  C(32) + C(94), C(32) + C(100)]))

    # --- maps
    write('/mapblock/000', mapblock_template())
    write('/mapblock/1', mapblock_tile((70, 150, 70)))      # ground
    write('/mapblock/2', mapblock_tile((110, 90, 70)))      # wall
    # talk types: 6 商人, 48 宝箱, 50 存盘点, 8 木箱1 (map 2); 1 wandering monster (map 4)
    write('/map/2.map', map_file('村庄', 30, 30, map2_blocked, [(6, 12, 24), (48, 22, 24), (50, 14, 20), (8, 25, 24)]))
    write('/map/4.map', map_file('山路', 30, 30, map4_blocked, [(1, 12, 20), (1, 18, 12), (1, 10, 6)]))
    # map 103 (TileMap.loadMap reads the layout of map 7): where the story's last map change leads;
    # its checkScripts event runs end.scr
    write('/map/7.map', map_file('结局', 30, 30, lambda c, r: c in (0, 29) or r in (0, 29), []))

    # --- animations
    write('/ani/0', ani_sheet(sheet_png()))
    write('/ani/0.bin', sheet_table())
    write('/ani/longyang.bin', ani_file([sprite_set(k, 0) for k in (1, 2, 3, 4, 148, 401)]))
    write('/ani/npc.bin', ani_file([sprite_set(10 + k, 1, box=TALK_BOX) for k in range(4)] + [sprite_set(410, 1)]
                                   + [sprite_set(20 + k, 3, -4, -8, box=TALK_BOX) for k in range(4)] + [sprite_set(420, 3, -4, -8)]))
    marks = [sprite_set(k, 3, -4, -8) for k in (306, 307, 308)]
    write('/ani/tishi.bin', ani_file(marks))
    write('/ani/task.bin', ani_file(marks))
    write('/ani/monster.bin', ani_file([sprite_set(299, 2, -16, -32)]))
    write('/ani/map.bin', ani_file([sprite_set(305, 3, -4, -8)]))
    write('/ani/rock.bin', ani_file([sprite_set(310, 3, -4, -8)]))
    write('/ani/face.bin', ani_file([empty_set(k) for k in (275, 276, 277)]))
    write('/ani/logo.bin', ani_file([empty_set(689, 1, 500)]))
    # intro: title 266 is held on its frame 4, 269 shakes from frame 21; piantou 300 needs frame 13
    write('/ani/title.bin', ani_file([empty_set(k, 5) for k in (265, 266, 267, 268)] + [empty_set(269, 22)]))
    write('/ani/piantou.bin', ani_file([empty_set(300, 14), empty_set(302, 2), empty_set(303, 2)]))
    write('/ani/leaf.bin', ani_file([empty_set(301, 2)]))
    write('/ani/end.bin', ani_file([empty_set(298, 2)]))
    write('/ani/muning.bin', ani_file([empty_set(9, 2)]))
    hits = [sprite_set(k, 4, -12, -24, 2, 100) for k in (0, 229, 244, 247, 271, 297)]
    # 296: the strategy battle's animation; the canvas plays it 10 times (2 s), then the settlement box
    write('/ani/finjure.bin', ani_file([empty_set(296, 2)] + hits))
    effects = {}
    for _, _, _, _, anims in SKILLS:
        for name, sid in anims:
            effects.setdefault(name, set()).add(sid)
    for name, ids in sorted(effects.items()):
        write('/ani/%s.bin' % name, ani_file([sprite_set(k, 4, -12, -24, 3, 100) for k in sorted(ids)]))
    # battle figures: every unit set id (Unit.update) in each file
    units = [sprite_set(k, 2, -16, -32, 2, 150) for k in range(111, 228)]
    for name in ('flong', 'fling', 'fning', 'fqing', 'fllady', 'fdshi', 'fdaobingA', 'fqiangbing', 'fwangziB', 'fwangziC'):
        write('/ani/%s.bin' % name, ani_file(units))

    # --- sound, images
    for name in ('0', '1', '2', 'fight'):
        write('/sound/%s.mid' % name, midi())
    for path, (w, h) in IMAGES.items():
        write(path, blank_png(w, h))

if __name__ == '__main__':
    main()
    print('wrote', sum(len(f) for _, _, f in os.walk(ROOT)), 'files to', os.path.normpath(ROOT))
