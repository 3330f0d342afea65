#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources, in the forms GameCanvas's loaders read.

All content is our own placeholder: flat one-colour blocks and plain texts.
Run from the project's root: python3 tools/make_resources.py
"""
import lzma
import struct
import zlib
from pathlib import Path

OUT = Path(__file__).resolve().parent.parent / "src/main/resources"


def lz(data):
    """Classic .lzma file with the real unpacked size in the header."""
    packed = lzma.compress(data, format=lzma.FORMAT_ALONE)
    return packed[:5] + struct.pack("<Q", len(data)) + packed[13:]


def packed_image(w, h, palette, pixel, transparent=False):
    """Packed 4-bit image: header int, palette, then PNG rows with filter byte 0."""
    head = (1 << 31 if transparent else 0) | w << 19 | h << 8 | len(palette) - 1
    out = bytearray(struct.pack(">I", head))
    for rgb in palette:
        out += bytes(rgb)
    for y in range(h):
        out.append(0)
        row = [pixel(x, y) for x in range(w)] + [0]
        out += bytes(row[x] << 4 | row[x + 1] for x in range(0, w, 2))
    return bytes(out)


def blocks(w, h, rects, base=0):
    """Pixel function of a picture made of flat rectangles (x, y, w, h, colour), later ones on top."""
    def pixel(x, y):
        c = base
        for rx, ry, rw, rh, col in rects:
            if rx <= x < rx + rw and ry <= y < ry + rh:
                c = col
        return c
    return pixel


def png(w, h, rgb):
    """A plain one-colour PNG, for the splash pictures."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    raw = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def utf(s):
    """readString: a skipped short, then modified UTF-8 with its length."""
    b = s.encode("utf-8")
    return struct.pack(">hH", 0, len(b)) + b


def s16(*values):
    return struct.pack(">" + "h" * len(values), *values)


# menuText: entries 0..142, in the meanings GameCanvas gives them; World uses 61 and 62.
TEXT = {
    1: "Ann Example", 2: "Ben Sample", 3: "Cora Test", 4: "Dan Demo", 5: "Eve Draft",
    6: "Finn Mock", 7: "Gil Proto", 8: "Hana Stub", 9: "Ivo Blank", 10: "Jo Filler",
    11: "New game", 12: "All missions", 13: "Help", 14: "Sound: ", 15: "High scores",
    16: "About", 17: "Exit", 18: "Resume", 19: "Restart", 20: "Help", 21: "Sound: ",
    22: "Main menu", 23: "Exit", 24: "Press any key", 25: "on", 26: "off", 27: "Mission",
    29: "Results", 30: "Time", 31: "Team", 32: "Shooting", 33: "Unhurt", 34: "Lost",
    35: "Wounded", 36: "Shots", 37: "Hits", 39: "Help",
    40: "Arrows or 2 4 6 8: move", 41: "the lead; the team follows.",
    42: "Fire or 5: shoot the", 43: "marked hostile.",
    44: "0: throw a grenade.", 45: "Hold fire at a device.",
    46: "Hash key: scan the", 47: "area with the arrows.",
    48: "Left soft key: pause.", 49: "Down every hostile.",
    51: "Back", 52: "Select", 54: "Quit?", 55: "Yes", 56: "No",
    58: "Mission failed", 59: "Mission complete", 60: "Try again?",
    61: "SCAN MODE#Arrows look around", 62: "Hostile down",
    77: "Hostiles down", 78: "No grenades left", 79: "You carry 2 grenades",
    81: "grenades left", 82: "rounds loaded", 91: "Score",
    92: "New record", 93: "Well done!", 94: "Place ", 95: "Enter your name",
    97: "Debrief", 98: "Every mission is done.##The team flies home.#Thank you for playing.",
    101: " is down", 102: "Hold fire to disarm", 105: "grenade left", 106: "round loaded",
    107: "RADIO", 109: "A small squad game", 110: "for phones of", 111: "176 by 208 pixels",
    119: "Version", 121: "Ann Example", 122: "Placeholder edition",
    124: "#The team stands ready.##Four missions wait#in two regions.##Lead well#and bring them home.",
    128: "All missions open.##Choose any region#and any mission.",
    129: "Back", 130: "Next", 132: "Lead: ", 133: "Code", 134: "Art: ", 135: "Levels: ",
    136: "Sound: ", 137: "Text: ", 138: "Tests: ", 139: "Thanks", 140: "Help: ",
    141: "Support: ", 142: "The end",
}
menu_text = [TEXT.get(i, "") for i in range(143)]

LABELS = [
    "",
    "North Docks", "Hill Camp",
    "Docks briefing#Two missions by#the water.##Hostiles hold the#warehouses.",
    "Camp briefing#Two missions in#the hills.##Snow and night#slow the team.",
    "Down both guards.", "Disarm the device#and down all guards.",
    "Disarm the device#before time runs out.", "Clear the camp.",
    "Rain tonight.#Two guards ahead.",
    "Lights are out.#Find the device.",
    "Last push.#Watch the yard.",
    "Ada", "Bo", "Cy", "Di",
    "GATE", "YARD", "VAULT",
]
L = {name: i for i, name in enumerate(LABELS)}

# Prototypes: [0] flags, [1] slot, [2] state, [3..6] bounds, then props [0] kind ... [10].
PROTO = [
    (0, 0, 0, (0, 0, 0, 0), 0),         # 0 level info
    (0x1000, 0, 0, (0, 0, 0, 0), 16),   # 1 operative
    (0x100, 1, 0, (0, 0, 0, 0), 2),     # 2 hostile
    (0, 0, 0, (0, 0, 47, 47), 3),       # 3 cover
    (0, 0, 0, (0, 0, 0, 0), 4),         # 4 label
    (0, 12, 0, (0, 0, 0, 0), 5),        # 5 device
    (0, 7, 0, (0, 0, 0, 0), 14),        # 6 explosion
    (0, 2, 0, (0, 0, 0, 0), 16),        # 7 the lead's sprite
    (0, 8, 0, (0, 0, 0, 0), 17),        # 8 hit sprite
    (0, 9, 0, (0, 0, 0, 0), 18),        # 9 device icon
    (0, 10, 0, (0, 0, 0, 0), 19),       # 10 scan cursor
    (0, 11, 0, (0, 0, 0, 0), 20),       # 11 aim marker
    (0, 3, 0, (0, 0, 0, 0), 21),        # 12 downed body
    (0, 4, 0, (0, 0, 0, 0), 15),        # 13 door closed
    (0, 5, 0, (0, 0, 0, 0), 15),        # 14 door locked
    (0, 6, 0, (0, 0, 0, 0), 15),        # 15 door open
]
DEFAULT_PROPS = {16: {8: 100}, 2: {8: 100}}


def proto():
    out = bytearray([len(PROTO)])
    for flags, slot, state, bounds, kind in PROTO:
        props = [kind] + [0] * 10
        for k, v in DEFAULT_PROPS.get(kind, {}).items():
            props[k] = v
        row = [flags, slot, state, *bounds, *props]
        out += bytes([len(row)]) + s16(*row)
    return bytes(out)


def record(proto_id, x, y, props=None, bounds=None):
    """An entity record: its byte count as kind byte, then what readEntity reads."""
    body = bytearray([proto_id, 0x20 if bounds else 0])
    if bounds:
        body += s16(*bounds)
    body += s16(x, y)
    for k, v in (props or {}).items():
        body += struct.pack(">H", (k << 11) | abs(v) | (0x8000 if v < 0 else 0))
    return bytes([len(body)]) + bytes(body)


# Sprites: palette colours of the sheet, one 16x16 block each.
SHEET_COLOURS = [(0, 0, 0), (40, 90, 220), (210, 40, 40), (60, 220, 230), (90, 90, 90),
                 (150, 100, 50), (230, 120, 30), (90, 60, 30), (255, 160, 0), (255, 255, 255),
                 (250, 230, 40), (40, 200, 60), (230, 60, 230), (20, 20, 20), (150, 150, 150),
                 (160, 230, 120)]
BLUE, RED, CYAN, GREY, BROWN, ORANGE, DARKBROWN, AMBER, WHITE, YELLOW, GREEN, MAGENTA, DARK, \
    LIGHTGREY, LIME = range(1, 16)
FEET_BOX = [(-4, -4, 4, 0)]


def person(colour):
    """8 frames, one per facing: a body block and a dark mark toward the facing."""
    dirs = [(0, -1), (1, -1), (1, 0), (1, 1), (0, 1), (-1, 1), (-1, 0), (-1, -1)]
    parts = [(colour, 10, 14), (DARK, 4, 4)]
    frames = [[(0, -5, -14), (1, -2 + dx * 4, -9 + dy * 5)] for dx, dy in dirs]
    return parts, frames, FEET_BOX


def one(colour, w, h, dx, dy):
    return [(colour, w, h)], [[(0, dx, dy)]], FEET_BOX


SPRITES = [
    person(BLUE),                                            # 0 operative
    person(RED),                                             # 1 hostile
    person(CYAN),                                            # 2 the lead
    one(LIGHTGREY, 14, 6, -7, -6),                           # 3 downed body
    one(BROWN, 16, 16, 0, -16),                              # 4 door closed
    one(ORANGE, 16, 16, 0, -16),                             # 5 door locked
    one(DARKBROWN, 16, 3, 0, -3),                            # 6 door open
    ([(AMBER, s, s) for s in (4, 8, 12, 16)] + [(YELLOW, 16, 16)],
     [[(i, -s // 2, -s // 2)] for i, s in enumerate((4, 8, 12, 16))] + [[(4, -8, -8)]], FEET_BOX),
    one(WHITE, 12, 4, -6, -18),                              # 8 hit sprite
    ([(YELLOW, 8, 8), (AMBER, 8, 8)], [[(0, 0, 0)], [(1, 0, 0)]], FEET_BOX),   # 9 device icon
    ([(GREEN, 9, 1), (GREEN, 1, 9)], [[(0, -4, 0), (1, 0, -4)]], FEET_BOX),     # 10 cursor
    ([(MAGENTA, 12, 2)], [[(0, -6, -18)]], FEET_BOX),         # 11 aim marker
    ([(YELLOW, 8, 8), (LIME, 8, 8)], [[(0, -4, -8)], [(1, -4, -8)]], FEET_BOX),  # 12 device
]


def sprite_tables():
    out = bytearray(s16(len(SPRITES)))
    for parts, frames, boxes in SPRITES:
        out += s16(0, 0) + bytes([len(parts)])
        for colour, w, h in parts:
            out += bytes([colour * 16, 0, w, h])
        out += bytes([len(frames)])
        for frame in frames:
            out += bytes([len(frame)])
            for part, dx, dy in frame:
                out += struct.pack(">BBbb", part, 0, dx, dy)
        out += bytes([len(boxes)])
        for box in boxes:
            out += bytes([4]) + struct.pack(">bbbb", *box)
    return bytes(out)


def common():
    shared = [record(6, 0, 0), record(7, 0, 0), record(8, 0, 0), record(9, 0, 0),
              record(10, 0, 0), record(11, 0, 0), record(12, 0, 0),
              record(13, 0, 0, {1: 0}), record(14, 0, 0, {1: 1}), record(15, 0, 0, {1: 2})]
    sheet = packed_image(256, 16, SHEET_COLOURS, lambda x, y: x // 16, transparent=True)
    out = bytearray(s16(len(shared)) + b"".join(shared) + sprite_tables())
    out += s16(1) + struct.pack(">i", len(sheet) + 8) + bytes(8) + sheet
    return lz(bytes(out))


DIGITS = ["111101101101111", "010110010010111", "111001111100111", "111001111001111",
          "101101111001001", "111100111001111", "111100111101111", "111001001010010",
          "111101111101111", "111101111001111"]


def icon_sheet():
    """HUD sheet 104x27 at the places GameCanvas cuts from: slot, face, gauge, icons, digits."""
    pal = [(0, 0, 0), (60, 60, 80), (40, 200, 60), (120, 120, 140), (230, 230, 230),
           (210, 40, 40), (250, 230, 40)]
    rects = [(16, 0, 16, 20, 1), (34, 3, 9, 14, 2), (45, 1, 6, 18, 3), (46, 2, 4, 16, 0),
             (52, 1, 6, 18, 3), (53, 2, 4, 16, 0), (59, 1, 4, 19, 2), (66, 2, 10, 16, 2),
             (80, 8, 8, 9, 6), (92, 7, 8, 11, 3)]
    base = blocks(104, 27, rects)

    def pixel(x, y):
        if 21 <= y < 26 and 21 <= x < 101:
            d, col = divmod(x - 21, 4)
            return 4 if col < 3 and DIGITS[d % 10][(y - 21) * 3 + col] == "1" else 0
        return base(x, y)
    return packed_image(104, 27, pal, pixel)


def util():
    images = [
        packed_image(8, 8, [(88, 89, 115)], lambda x, y: 0),
        packed_image(120, 48, [(0, 0, 0), (40, 60, 120)], blocks(120, 48, [(0, 0, 120, 48, 1)])),
        packed_image(96, 96, [(0, 0, 0), (0, 0, 0)],
                     lambda x, y: 0 if (x - 47.5) ** 2 + (y - 47.5) ** 2 < 44 ** 2 else 1, transparent=True),
        icon_sheet(),
    ]
    return lz(b"".join(bytes(8) + struct.pack(">i", len(i)) + i for i in images))


# Tiles: 0 ground, 1 floor, 2 wall, 3 doorway, 4 crate; flags 1 solid, 2 blocks sight, 16 roofed.
TILE_FLAGS = [0, 16, 3 | 16, 3 | 16, 1]
TILE_COLOURS = {"rain": (60, 110, 60), "snow": (220, 225, 235), "dry": (120, 110, 70)}


def tileset(ground):
    pal = [ground, (150, 130, 100), (80, 80, 90), (150, 130, 100), (120, 80, 40), (60, 40, 20)]
    rects = [(16, 0, 16, 16, 1), (32, 0, 16, 16, 2), (48, 0, 16, 16, 3), (64, 0, 16, 16, 5),
             (65, 1, 14, 14, 4)]
    return lz(bytes(12) + packed_image(80, 16, pal, blocks(80, 16, rects)))


def level(tiles, info, team, foes, extras, locked):
    """A 20x20 map: a walled yard (room 0) with a house (room 1, door at 11,9) and, in the
    house, a vault (room 2, door at 15,9, locked when asked)."""
    w = h = 20
    grid = [[0] * w for _ in range(h)]
    for y in range(h):
        for x in range(w):
            if x in (0, w - 1) or y in (0, h - 1):
                grid[y][x] = 2
            elif 11 <= x <= 18 and 3 <= y <= 15:
                grid[y][x] = 2 if x in (11, 18) or y in (3, 15) or x == 15 else 1
    grid[9][11] = grid[9][15] = 3
    for x, y in ((5, 5), (6, 5), (5, 12)):
        grid[y][x] = 4
    recs = [record(0, 0, 0, info)]
    rooms = [(16, 16, 175, 303, 1), (192, 64, 239, 239, 2), (256, 64, 287, 239, 1)]
    for x0, y0, x1, y1, n in rooms:
        recs.append(bytes([0x80, n]) + s16(x0, y0, x1, y1))
    door_at = len(recs)
    recs.append(bytes([0x82]) + s16(11, 9) + bytes([0, 1]))
    recs.append(bytes([0x81 if locked else 0x82]) + s16(15, 9) + bytes([1, 2]))
    for i, (x, y) in enumerate(team):
        recs.append(record(1, x, y, {9: L[("Ada", "Bo", "Cy", "Di")[i]]}))
    for x, y in foes:
        recs.append(record(2, x, y))
    for e in extras:
        recs.append(e(door_at + 1) if callable(e) else e)
    body = bytearray([0]) + utf(tiles) + s16(w, h, 16, 0)
    body += bytes(v for row in grid for v in row) + bytes([0]) + s16(len(TILE_FLAGS)) + bytes(TILE_FLAGS)
    body += s16(len(recs), len(rooms), 2, 0, len(recs) - 1) + b"".join(recs)
    return lz(bytes(body))


def device(x, y):
    return lambda locked_door: record(5, x, y, {1: locked_door})


MISSIONS = {
    "m11": level("tiles_rain", {2: 1, 4: L["Rain tonight.#Two guards ahead."],
                                10: L["Down both guards."]},
                 [(40, 260), (40, 280)], [(120, 120), (216, 200)],
                 [record(3, 128, 224, bounds=(0, 0, 31, 31)), record(4, 48, 230, {1: L["GATE"], 2: 0})],
                 False),
    "m12": level("tiles_dry", {3: 1, 4: L["Lights are out.#Find the device."],
                               10: L["Disarm the device#and down all guards."]},
                 [(40, 260), (40, 280), (60, 280)], [(100, 64), (216, 120), (272, 200)],
                 [device(200, 220), record(4, 232, 60, {1: L["VAULT"], 2: 0})], True),
    "m21": level("tiles_snow", {1: 180, 2: 2, 10: L["Disarm the device#before time runs out."]},
                 [(40, 260), (60, 260)], [(150, 60), (216, 200)],
                 [device(200, 220), record(4, 100, 240, {1: 24, 2: 1})], True),
    "m22": level("tiles_dry", {4: L["Last push.#Watch the yard."], 10: L["Clear the camp."]},
                 [(40, 260), (40, 280), (60, 260), (60, 280)],
                 [(120, 60), (150, 200), (216, 100), (272, 220)],
                 [record(3, 32, 32, bounds=(0, 0, 47, 47)), record(4, 48, 230, {1: L["YARD"], 2: 0}),
                  record(4, 140, 140, {1: 40, 2: 1})], False),
}


def config():
    rows = [(L["North Docks"], L[LABELS[3]], ["m11", "m12"]), (L["Hill Camp"], L[LABELS[4]], ["m21", "m22"])]
    out = bytearray(s16(0, len(rows)))
    for i, (name, brief, files) in enumerate(rows):
        out += s16(i, name, brief, len(files))
        for j, f in enumerate(files):
            out += s16(j, 0) + utf(f)
    for block in ("~".join(menu_text), "~".join(LABELS)):
        b = block.encode("utf-8")
        out += s16(0, len(b)) + b
    return bytes(out)


def sounds():
    data = [bytes([0x02, 0x4A, 0x3A, 0x40 + i, 0x04, 0x01, 0x0B, 0x20 + i, 0x00]) for i in range(8)]
    ends, total = [], 0
    for d in data:
        total += len(d)
        ends.append(total)
    return lz(struct.pack("<i", len(data) + 1) + bytes(4) + b"".join(struct.pack("<i", e) for e in ends) + b"".join(data))


def main():
    files = {"1.png": png(96, 64, (200, 200, 210)), "2.png": png(96, 48, (210, 200, 200)),
             "config": config(), "proto": proto(), "util": util(), "sound.bin": sounds(),
             "common": common(), **MISSIONS}
    for name, ground in TILE_COLOURS.items():
        files["tiles_" + name] = tileset(ground)
    OUT.mkdir(parents=True, exist_ok=True)
    for name, data in files.items():
        (OUT / name).write_bytes(data)
        print(f"{name:12} {len(data):6} bytes")


if __name__ == "__main__":
    main()
