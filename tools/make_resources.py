# Writes every placeholder resource (blank art, silent MIDI, id-number texts, 11 tiny levels) into src/main/resources/; rerun: python3 tools/make_resources.py
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
def be(fmt, *v): return struct.pack('>' + fmt, *v)
def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f: f.write(data)

# --- sprite sheet (SpriteSheet.load): frames are (w, h, colour index); 16-colour RLE, s16 frame lengths
def rle(w, h, c):
    out, n = bytearray(), w * h
    while n: r = min(16, n); out.append((r - 1) << 4 | c); n -= r
    return bytes(out)
def sheet(frames, palettes):
    data = [rle(*f) for f in frames]
    return (be('iBiBB', 0x280000, 4, sum(map(len, data)), len(palettes), len(palettes[0]))
            + b''.join(be('H', c) for p in palettes for c in p) + b''.join(data)
            + be('H', len(frames)) + bytes(v for w, h, _ in frames for v in (w, h))
            + b''.join(be('h', len(d)) for d in data))
def plain(w, h, argb4444): return sheet([(w, h, 1)], [[0, argb4444]])  # colour 0 = transparent

# --- PNG (one plain colour) and silent MIDI
def png(w, h, rgba=(40, 40, 120, 255)):
    chunk = lambda t, d: be('I', len(d)) + t + d + be('I', zlib.crc32(t + d))
    raw = b''.join(b'\0' + bytes(rgba) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))
MIDI = b'MThd' + be('IHHH', 6, 0, 1, 96) + b'MTrk' + be('I', 12) + bytes.fromhex('00FF510307A120' '8300FF2F00')

# --- texts (/t): glyph bytes only; every entry shows its own text id as digit glyphs (26+d), ends in FF
def digits(n): return bytes(26 + int(d) for d in str(n))
def segment(first, count, extra={}):
    return [digits(first + k) + extra.get(k, b'') + b'\xff' for k in range(count)]
VERSION_PLACEHOLDER = bytes([63, 23, 49, 23, 49, 23])  # space + "X.X.X" (X = glyph 23, '.' = 49), patched by patchVersionString
segs = [segment(1024, 64), segment(1024, 21), segment(0, 64), segment(1024, 65, {41: VERSION_PLACEHOLDER})]
put('t', be('h', len(segs)) + b''.join(be('hh', sum(map(len, s)), len(s)) for s in segs)
    + b''.join(b''.join(s) for s in segs))

# --- menus and fonts
WHITE, GREY, YELLOW, BLACK = 0xFFFF, 0xF999, 0xFFE0, 0xF000
glyphs = [(3, 5, 1)] * 68 + [(5, 8, 1)] * 36 + [(3, 1, 1)] * 11  # small 0..67, large 68..103, accents 104..114
put('f', sheet(glyphs, [[0, c] for c in (WHITE, GREY, YELLOW, BLACK)]) * 2)
put('logo.gli', plain(130, 34, 0xF468))
put('splash.gli', plain(176, 208, 0xF235))
put('menu.gli', plain(176, 30, 0xF320))
put('star.gli', plain(11, 11, YELLOW))
put('tt', png(166, 13)); put('n', png(8, 8, (255, 220, 0, 255)))
igp = [png(*s) for s in ((120, 24), (120, 24), (8, 8), (8, 8), (176, 24), (176, 24), (176, 24), (45, 30), (15, 15))]
put('igp', b''.join(struct.pack('<H', len(p)) + p for p in igp))
put('s', bytes([6]) + b''.join(be('h', len(MIDI)) + MIDI for _ in range(6)))  # tracks 0 menu, 1 results, 2 fail, 3-5 levels

# --- entity templates (/c): flags, kind, variant, bounds l,t,r,b, then 16 attrs
def tpl(flags, kind, box, **a):
    attrs = [0, 0, 0, 0, 0, 0, -1, -1, -1, -1, 0, -1, -1, 0, 0, 0]
    for k, v in a.items(): attrs[int(k[1:])] = v
    return [flags - 0x10000 if flags & 0x8000 else flags, kind, 0, *box, *attrs]
HERO, CRAFT, STEP, GOAL, ENEMY, BALL, BUTTON, COMPANION, ENDING, ZONE, ACTOR, ALLY, BOSS, TRIGGER, SWITCH, LIFT = range(16)
TEMPLATES = [tpl(0x3288, 4, (-8, -44, 8, 0), a7=100),      # PlayerEntity: 0x1000|0x2000, drawn, front, active; attrs[7] max hp
             tpl(0x5288, 1, (-12, -8, 12, 8), a8=40),      # Player craft: 0x1000|0x4000; attrs[8] max hp
             tpl(0, 22, (0, 0, 0, 0)),                     # objective step (attrs 1, 6, 8 set per instance)
             tpl(0x10, 21, (-16, -80, 16, 16)),            # contact trigger (armed, 0x10)
             tpl(0x208, 3, (-10, -50, 10, 0), a0=1, a2=25),  # enemy: attrs[0] hp, attrs[2] contact damage
             tpl(0, 24, (0, 0, 0, 0)), tpl(0x2000, 25, (0, 0, 0, 0)),  # HUD ballSprite / buttonSprite
             tpl(0x2000, 68, (-2, -2, 2, 2)),                 # GameCanvas.companionCursor
             tpl(0, 11, (-8, -8, 8, 8), a9=5),               # ending scene target (type 5), inert until scripts start
             tpl(0, 2, (-16, -80, 16, 16), a8=1),            # kind-2 zone: entering it starts attrs[7] (fires once)
             tpl(0x220, 0, (0, 0, 4, 4)),                   # scene actor: drawn, moved by script tracks (0x20)
             tpl(0x208, 27, (-8, -44, 8, 0), a0=50, a4=4),   # ally: attrs[0] hp, attrs[4] walking speed
             tpl(0x20A, 3, (-10, -50, 10, 0), a0=30, a2=25),  # boss: an enemy with flag 2 (HUD bar), 30 hp
             tpl(0x10, 11, (-8, -8, 8, 8)),                  # armed kind-11 trigger (not a scene object: attrs[9] -1)
             tpl(0x208, 7, (-4, -20, 4, 0)),                 # switch: attrs[8] -1 = unlocked
             tpl(0x208, 20, (-24, 0, 24, 16))]               # lift: its top is the position; attrs[4] travel (0 = 96 px up)
STAGES = [0, 3, 1, 2, 4, 0, 6, 7, 8, 9, 0, 5]  # stage id of levels 0..10, then the final stage
put('c', be('h', len(STAGES)) + b''.join(be('h', s) for s in STAGES) + bytes([len(TEMPLATES)])
    + b''.join(bytes([len(t)]) + be('%dh' % len(t), *t) for t in TEMPLATES))

# --- entity records (readEntity): template, mask 0, x, y, attr overrides (sign | index << 11 | value)
def ent(t, x, y, **a):
    ov = [(0x8000 if v < 0 else 0) | int(k[1:]) << 11 | abs(v) for k, v in a.items()]
    body = bytes([t, 0]) + be('hh', x, y) + b''.join(be('H', o) for o in ov)
    return bytes([len(body)]) + body

# --- per-kind animation tables (/b) and their graphics (/i): one blank frame per kind; frame box = template bounds
#     for the bodies, else an empty box (0,0,0,0), which makes Entity fall back to the template box (triggers!)
BOX = {k: tuple(TEMPLATES[t][3:7]) for k, t in ((4, HERO), (1, CRAFT), (3, ENEMY), (27, ALLY), (20, LIFT))}
SLOT = {4: 0, 27: 0, 3: 1, 1: 2, 24: 4, 25: 5, 21: 6, 22: 6, 20: 7, **{k: 3 for k in (0, 2, 5, 7, 9, 11, 13, 15, 39, 68)}}  # kind -> /i slot (pictureSlot)
SIZE = {0: (16, 44), 1: (20, 50), 2: (24, 16), 3: (4, 4), 4: (8, 4), 5: (6, 6), 6: (1, 1), 7: (48, 16)}            # slot -> frame w, h
COLOUR = {0: 0xF0C0, 1: 0xFC00, 2: 0xF0CF, 3: 0xFFF0, 4: 0xF888, 5: 0xFFFF, 6: 0x0000, 7: 0xF0AF}
def kind_body(k):
    w, h = SIZE[SLOT[k]]; l, t, r, b = BOX.get(k, (0, 0, 0, 0))
    # frame 0: the body at the position; the hero's frame 1 hangs 45 px lower, for the ladder states 21 and 22,
    # where PlayerEntity keeps its position 45 px above the feet (box 1 px short, so the floor ends the descent)
    frames = [(l, t, r, b)] + ([(l, t + 45, r, b + 44)] if k == 4 else [])
    # the hero's animation 6 (aboard a lift, crouched) has one step: state 11 (its step 1 boards) ends once a ride does
    anims = [[0] * 10] * 16 if k == 25 else [[1 if a in (21, 22) and k == 4 else 0] * (1 if a == 6 and k == 4 else 4) for a in range(56)]
    return (bytes([SLOT[k], 1, 0, 0, w, h])                          # pictureSlot; 1 module (0, 0, w, h)
            + be('H', len(frames)) + bytes([1] * len(frames))        # frames of 1 part (module 0, dx, dy, flags)
            + b''.join(bytes([0, x & 255, y & 255, 0]) for x, y, _, _ in frames)
            + bytes(range(len(frames))) + bytes([len(frames)])     # frameBoxIndex: frame f uses box f; boxes (l, t, r, b)
            + b''.join(bytes(v & 255 for v in f) for f in frames)
            + bytes([len(anims), *map(len, anims)]) + b''.join(be('%dH' % len(a), *a) for a in anims))  # step = frame
bkinds = b''.join(bytes([k]) + be('H', len(kind_body(k))) + kind_body(k) for k in sorted(SLOT))
hud = [ent(BALL, 0, 0), ent(BUTTON, 0, 0), ent(COMPANION, 0, 0)]
put('b', be('h', 70) + bkinds + b'\xff' + be('h', len(hud)) + b''.join(hud))
def islot(n):  # the same blank frame twice: as a sprite sheet (type 1) and as a paletted image (type 5)
    (w, h), c = SIZE[n], COLOUR[n]
    argb = sum(((c >> s & 15) * 17) << 2 * s for s in (12, 8, 4, 0))
    img, sh = be('HHB', w, h, 2) + be('II', 0, argb) + bytes([1]) * (w * h), plain(w, h, c)
    return bytes([n, 1]) + be('H', len(sh)) + sh + bytes([n, 5]) + be('H', len(img)) + img
put('i', be('h', len(SIZE)) + b''.join(islot(n) for n in sorted(SIZE)) + b'\xff')

# --- tile sheets and maps (/m): 16 px tiles; collision 5 = solid floor and walls
put('tiles.gli', sheet([(16, 16, 1), (16, 16, 2)], [[0, 0xF642, 0xF226]]))  # frame 0 solid, 1 background
put('marks.gli', sheet([(16, 16, 1), (16, 16, 2)], [[0, YELLOW, 0xF999]]))  # frame 0 goal marker, 1 ladder
def level_map(w, marks=(), walls=True, ladder=(), blocks=(), h=12):  # floor: last 2 rows; edge walls (not for the craft); ladder = 2; blocks: more solid (col, row) cells
    solid = [walls and c in (0, w - 1) or r >= h - 2 or (c, r) in blocks for r in range(h) for c in range(w)]
    cell = [(i % w, i // w) for i in range(w * h)]
    l1 = [0 if c in marks else 1 if c in ladder else 255 for c in cell]
    p = (be('iihhhh', -1, -1, w, h, 16, 0) + bytes(0 if s else 1 for s in solid) + bytes(l1)
         + bytes((w * h + 1) // 2) + b'\0' + bytes(5 if s else 2 if c in ladder else 0 for s, c in zip(solid, cell)))
    for pal, name, frames in ((0, 'tiles', (0, 1)), (0, 'marks', (0, 1))):
        p += be('b', pal) + be('H', len(name)) + name.encode() + be('h', 2 * len(frames)) + be('%dh' % len(frames), *frames)
    return p
def goal_cells(x, h=12): return {(x // 16, r) for r in (h - 4, h - 3)}  # the two rows above the floor

# --- stages: effect 0 = hero/craft, 1 = root step, 2.. = steps, then conditions (attrs[6] chains them)
def steps(chain, fly=0):  # chain: condition effect index per step after the root
    n = len(chain); out = [ent(STEP, 0, 0, a1=1, a8=2) if fly else ent(STEP, 0, 0, a8=2)]
    for i, c in enumerate(chain):
        out.append(ent(STEP, 0, 0, a6=c, a8=3 + i) if i < n - 1 else ent(STEP, 0, 0, a6=c))
    return out
FLOOR = 159  # feet y on the floor (row 10 starts at y 160)
walk_reach = ([ent(HERO, 112, FLOOR)] + steps([3]) + [ent(GOAL, 328, FLOOR), ent(ENEMY, 48, FLOOR)], level_map(24, goal_cells(328)))
walk_kill = ([ent(HERO, 48, FLOOR)] + steps([3]) + [ent(ENEMY, 176, FLOOR)], level_map(24, ladder={(3, r) for r in range(4, 10)}))
walk_chain = ([ent(HERO, 48, FLOOR)] + steps([4, 5]) + [ent(GOAL, 176, FLOOR), ent(ENEMY, 300, FLOOR)], level_map(24, goal_cells(176)))
fly_reach = ([ent(CRAFT, 16, 60)] + steps([3], fly=1) + [ent(GOAL, 150, 100), ent(ENEMY, 90, FLOOR)], level_map(12, {(9, r) for r in range(2, 7)}, walls=False))
fly_kill = ([ent(CRAFT, 16, 70)] + steps([3], fly=1) + [ent(ENEMY, 130, FLOOR)], level_map(12, walls=False))
# final stage: step 2 needs the trigger at x 176, step 3 the goal at 328; step 3 names the ending target (effect 7)
# in attrs[7], so advanceSequence sends it event 1 when step 3 begins and it starts script attrs[10] = 0, its
# track (two keyframes of time, x, y, action, 90 ticks apart): the ending scene.
final = ([ent(HERO, 112, FLOOR), ent(STEP, 0, 0, a8=2), ent(STEP, 0, 0, a6=4, a8=3), ent(STEP, 0, 0, a6=5, a7=7),
          ent(GOAL, 176, FLOOR), ent(GOAL, 328, FLOOR), ent(ENEMY, 48, FLOOR), ent(ENDING, 328, 120)],
         level_map(24, goal_cells(176) | goal_cells(328)), [[[7, 0, 328, 120, 0, 90, 328, 120, 0]]])
# ledges (level 6): walking right, the hero drops from shelf A (feet 95) onto the enemy on B (feet 207), grabs the
# edge of platform C (top 144, 64 px above B) from a jump, pulls up, and drops 144 px from C to the floor (287): it hurts;
# on the floor it climbs over the one-tile step at x 304 (state 20: 36 px on, same y) and walks to the goal at 360
ledge_blocks = {(c, r) for cs, top in ((range(1, 6), 6), (range(6, 12), 13), (range(12, 16), 9)) for c in cs for r in range(top, 18)}
ledges = ([ent(HERO, 48, 95)] + steps([3]) + [ent(GOAL, 360, 287), ent(ENEMY, 136, 207)],
          level_map(24, goal_cells(360, 20), blocks=ledge_blocks | {(19, 17)}, h=20))
# level 9: snow (root attrs[5] = 2); step 2 waits on the zone at x 160, which starts scene 6 (type 3, script 0;
# attrs[8] = 0, as -1 would fail the level when it ends); step 3 waits on the goal at 328. Script 0: the root step
# (kind 22) times it (ends at 120); actor 7 walks to x 232 by time 8, then faces left with anim 2 and caption 5,
# hides at 16 and is removed at 24.
zone_scene = ([ent(HERO, 48, FLOOR), ent(STEP, 0, 0, a5=2, a8=2), ent(STEP, 0, 0, a6=4, a8=3), ent(STEP, 0, 0, a6=5),
               ent(ZONE, 160, FLOOR, a7=6), ent(GOAL, 328, FLOOR), ent(ENDING, 232, 120, a8=0, a9=3), ent(ACTOR, 200, 150)],
              level_map(24, goal_cells(328)), [[[1, 0, 0, 0, 0, 120, 0, 0, 0],
              [7, 0, 200, 150, 1, 5 << 9 | 8, 232, 150, 0x3002, 16, 232, 150, -0x8000, 24, 232, 150, 0x4000]]])
# ally and boss: the hero walks a bridge (row 5, feet y 79), the ally follows below on the floor; step 2 needs the
# kind-11 trigger at x 200 on the floor (only the ally reaches it), step 3 the boss at 330 on the bridge; the
# enemy at 56 on the floor is where the ally goes when the hero walks left
ally_boss = ([ent(HERO, 150, 79)] + steps([4, 5]) + [ent(TRIGGER, 200, FLOOR), ent(BOSS, 330, 79), ent(ALLY, 110, FLOOR), ent(ENEMY, 56, FLOOR)],
             level_map(24, blocks={(c, 5) for c in range(1, 23)}))
# stage 7: the lift (effect 5) rests flush with the floor; landing 32 px left of it walks the hero over and aboard;
# it rides 96 px up to the platform (row 4) and meets step 2; on the platform switch 6 is pulled standing, 7 crouched
switch_lift = ([ent(HERO, 48, FLOOR)] + steps([5, 6, 7]) + [ent(LIFT, 136, 160), ent(SWITCH, 200, 63), ent(SWITCH, 248, 63)],
               level_map(20, blocks={(c, 4) for c in range(10, 19)}))
STAGE_DATA = {0: walk_reach, 1: walk_kill, 2: fly_reach, 3: fly_kill, 4: walk_chain, 5: final, 6: ledges, 7: switch_lift, 8: ally_boss, 9: zone_scene}
def a_record(effects, scripts=()):  # effects, ignored s16, no layers, scripts (tracks of shorts), text segment 0
    return (be('h', len(effects)) + b''.join(effects) + be('hhh', 0, 0, 0) + bytes([len(scripts)])
            + b''.join(bytes([len(sc)]) + b''.join(be('H', 2 * len(t)) + be('%dh' % len(t), *t) for t in sc) for sc in scripts) + b'\0')
put('m', b''.join(bytes([i]) + be('H', len(d[1])) + d[1] for i, d in STAGE_DATA.items()))
put('a', b''.join(be('bh', i, len(a_record(d[0], *d[2:]))) + a_record(d[0], *d[2:]) for i, d in STAGE_DATA.items()))
