#!/usr/bin/env python3
"""Writes the game's data (../shared/DATA.md) under src/main/resources: run from the repo root.

Art is flat-colour placeholder PNGs, music a silent MIDI file."""
import os
import struct
import zlib

OUT = "src/main/resources"


def put(pack, name, data):
    os.makedirs(os.path.join(OUT, pack), exist_ok=True)
    with open(os.path.join(OUT, pack, name), "wb") as f:
        f.write(data.encode("utf-8") if isinstance(data, str) else data)


def png(cell_w, h, colours):
    """A strip of flat cells of cell_w x h, one colour a cell (never pure white)."""
    w = cell_w * len(colours)
    row = b"".join(bytes(c) * cell_w for c in colours)
    raw = b"".join(b"\0" + row for _ in range(h))

    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def table(rows):
    return struct.pack(">h", len(rows)) + b"".join(struct.pack(">10h", *r) for r in rows)


def script(*lines):
    return "\r".join(lines) + "\r"


def ini(pairs):
    return "".join(a + "," + b + "," for a, b in pairs)


def shade(base, n):
    return [tuple(max(0, c - 24 * i) for c in base) for i in range(n)]


def game_map(cols, rows, walls, triggers, ground=1, wall=-2):
    cells = []
    for y in range(rows):
        for x in range(cols):
            edge = x in (0, cols - 1) or y in (0, rows - 1)
            v = wall if edge or (x, y) in walls else triggers.get((x, y), (ground,))[0]
            cells += [v, 0]
    body = struct.pack(">4B", cols, rows, 16, 16) + struct.pack(">%db" % len(cells), *cells)
    body += struct.pack(">B", len(triggers))
    for (x, y), (_, name) in triggers.items():
        body += struct.pack(">hB", y * cols + x, len(name)) + name.encode()
    return body + struct.pack(">b", ground)


def unit(draw, hp, attack, w, h, speed, walks, hit, image, talk="", death=""):
    names = b"".join(n.ljust(8).encode() for n in (image, talk, death))
    return struct.pack(">BBHHHH10B", 0, draw, hp, hp, attack, 0, w, h, 0, 1, speed, walks, *hit) + names


# Title and loading.
put("ma.pak", "m.i", png(176, 224, [(24, 32, 72)]))
put("oe.pak", "ad.i", png(8, 8, [(250, 200, 40)]))
put("oe.pak", "r.i", png(8, 24, shade((150, 110, 60), 3)))
put("oe.pak", "bar.i", png(24, 16, [(90, 70, 50)]))
put("oe.pak", "q.i", png(16, 16, [(200, 30, 30), (40, 60, 210), (60, 60, 60)]))

# Units: 0 player, 1 villager, 2 gold shop, 3 SMS shop, 4 save-point statue, 5 monster.
# People have the most HP a record holds: the player's blows land on whoever is in front.
people = dict(w=16, h=24, speed=2, walks=0, hit=(2, 16, 12, 6))
spr = [unit(0, 100, 10, 16, 24, 4, 0, (2, 16, 12, 6), "u0.i"),
       unit(0, 65535, 0, image="u1.i", talk="npc.s", **people),
       unit(0, 65535, 0, image="u2.i", talk="shop.s", **people),
       unit(0, 65535, 0, image="u3.i", talk="sms.s", **people),
       unit(0, 65535, 0, image="u4.i", talk="sp.s", **people),
       unit(0, 400, 20, 16, 16, 2, 1, (1, 10, 14, 6), "u5.i", death="die.s")]
put("oe.pak", "x.spr", struct.pack(">h", len(spr)) + b"".join(spr))
for i, (c, h) in enumerate([((60, 120, 230), 24), ((60, 180, 90), 24), ((220, 180, 40), 24),
                            ((200, 90, 200), 24), ((150, 150, 160), 24), ((170, 40, 40), 16)]):
    put("co.pak", "u%d.i" % i, png(16, h, shade(c, 4)))

# Items: 35 in groups of 7, 3, 3, 3, 6, 4, 6, 3. Columns: kind, 0 restores / 1 raises the
# maximum, price, level, HP, MP, attack, defence, hit rate, stamina.
items = [("小红瓶", "恢复生命", [0, 0, 20, 0, 100, 0, 0, 0, 0, 0]),
         ("小蓝瓶", "恢复魔法", [0, 0, 20, 0, 0, 100, 0, 0, 0, 0]),
         ("大红瓶", "恢复大量生命", [0, 0, 60, 0, 500, 0, 0, 0, 0, 0]),
         ("体力药", "恢复体力", [0, 0, 30, 0, 0, 0, 0, 0, 0, 100]),
         ("回城卷轴", "设置存档点并回到村庄", [5, 0, 50, 0, 0, 0, 0, 0, 0, 0]),
         ("地图", "查看小地图", [6, 0, 30, 0, 0, 0, 0, 0, 0, 0]),
         ("万能药", "恢复全部", [0, 0, 100, 0, 300, 300, 0, 0, 0, 300])]
groups = [("头盔", 7), ("铠甲", 4), ("剑", 6), ("靴子", 9), ("手套", 8), ("戒指", 5), ("项链", 4)]
for (kind, stat), count in zip(groups, [3, 3, 3, 6, 4, 6, 3]):
    for tier in range(count):
        row = [0, 1, 80 * (tier + 1), 3 * tier, 0, 0, 0, 0, 0, 0]
        row[stat] = 5 * (tier + 1)
        items.append(("%d级%s" % (tier + 1, kind), "装备", row))
put("oe.pak", "arm.g", table([r for _, _, r in items]))
put("oe.pak", "arm1.g", table([r for _, _, r in items]))
put("oe.pak", "arm.ini", ini([(n, d) for n, d, _ in items]))
put("oe.pak", "arm1.ini", ini([(n, "%d元" % (1 + i % 3)) for i, (n, _, _) in enumerate(items)]))

# Skills. Columns: -, 2 projectile / 1 melee, skill needed first, level, top level, MP cost,
# amount, growth %, effect (0 damage, 1 HP, 2 MP, 3 stamina, 4 all), action ms.
skills = [("重击", [0, 1, 999, 0, 5, 0, 10, 10, 0, 200]),
          ("复苏术", [0, 0, 0, 1, 5, 20, 50, 10, 4, 300]),
          ("治疗术", [0, 0, 999, 0, 5, 10, 30, 10, 1, 300]),
          ("火球", [0, 2, 999, 0, 5, 5, 20, 10, 0, 300]),
          ("冰锥", [0, 2, 999, 0, 5, 5, 15, 10, 0, 300]),
          ("雷击", [0, 2, 999, 0, 5, 8, 25, 10, 0, 300]),
          ("风刃", [0, 2, 999, 0, 5, 8, 20, 10, 0, 300]),
          ("流星", [0, 2, 1, 1, 5, 12, 30, 10, 0, 400])]
put("oe.pak", "sk.g", table([r for _, r in skills]))
put("oe.pak", "sk.ini", ini([(n, "") for n, _ in skills]))

# Menus, icons, skill images, music and the shared scripts.
put("co.pak", "mf.i", png(12, 12, [(40 + 25 * i, 200 - 20 * i, 90) for i in range(8)]))
put("co.pak", "i.i", png(16, 16, [(200, 60, 60), (60, 160, 60), (60, 90, 200), (200, 170, 40)]))
put("co.pak", "a.i", png(16, 16, [(60 + 20 * (i // 5), 100 + 4 * i, 180 - 4 * i) for i in range(35)]))
put("co.pak", "p.i", png(72, 140, [(52, 44, 36)]))
put("co.pak", "sk.i", png(128, 110, [(40, 40, 56)]))
put("co.pak", "mk.i", png(14, 14, [(20, 20, 20)]))
for kind in range(3, 8):
    put("co.pak", "m%d.i" % kind, png(8, 8, [(250, 40 * kind - 60, 30), (250, 40 * kind - 90, 30)]))
put("co.pak", "bg.mid", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
    + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00")
put("co.pak", "var.s", script("7talked,0", "7slain,0"))
put("co.pak", "start.s", script("M/m1.pak", "6/1.s"))
put("co.pak", "end.s", script("4勇士倒下了，在村庄醒来。,1500,false", "V", "M/m1.pak", "6/1.s"))
put("co.pak", "ms.s", script("4当前任务:与村民交谈，消灭村外的怪物。,2000,false"))
put("co.pak", "npc.s", script("9talked=0", "4你好，勇士！村外有怪物出没。,1500,false",
                              "8talked,1", ";", "a", "4又见面了！,1000,false"))
put("co.pak", "shop.s", script("G0"))
put("co.pak", "sms.s", script("G1"))
put("co.pak", "sp.s", script("g"))
put("co.pak", "die.s", script("8slain,1"))

# Map 1, the village, and stage 4, reached through the portal at its south-east corner.
tiles = png(16, 16, [(70, 140, 60), (110, 110, 110), (150, 100, 40)])
put("m1.pak", "t.i", tiles)
put("m1.pak", "1.m", game_map(24, 16, {(12, y) for y in range(6, 10)},
                               {(5, 13): (3, "sign.s"), (22, 14): (3, "go4.s")}))
put("m1.pak", "1.s", script("H宁静村庄", "3/1.m,/t.i", "<1,down,6,3", "<2,down,9,3", "<3,down,15,3",
                            "d5,2", "03,5", ">down", "f", "I"))
put("m1.pak", "sign.s", script("4村庄出口:东南角通往第四关。,1500,false"))
put("m1.pak", "go4.s", script("M/m4.pak", "6/4.s"))
put("m4.pak", "t.i", tiles)
put("m4.pak", "4.m", game_map(12, 14, set(), {}))
put("m4.pak", "4.s", script("H第四关", "3/4.m,/t.i", "d5,2", "02,2", "f", "I"))
