#!/usr/bin/env python3
"""Writes the game's placeholder resource packs into src/main/resources.

Run: python3 tools/make_resources.py   (standard library only; the output is committed)

Every pack is one file in the container GameCanvas.openPack/seekEntry/readEntry read:
u16 entryCount, u16 partCount (1), u16 partStart (0), (n+1) x u32 absolute offsets, then
each entry as one skipped leading byte plus its payload (all little-endian).
Sprite sheets use SpriteSheet.load's format with plain solid-colour modules only; the sheets
whose image cache the code touches (fonts in /1, /8 entries 0 and 1) add one empty image
module and a palette block with two palettes. Texts, team data, PNGs and MIDI are plain too.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def pack(entries):
    """One-part pack: header, offset table, entries each behind one leading byte."""
    head = struct.pack("<HHH", len(entries), 1, 0)
    pos = len(head) + 4 * (len(entries) + 1)
    offsets = []
    for e in entries:
        offsets.append(pos)
        pos += 1 + len(e)
    offsets.append(pos)
    return head + b"".join(struct.pack("<I", o) for o in offsets) + b"".join(b"\0" + e for e in entries)


class Sheet:
    """A sprite sheet: modules, frames (lists of fmodules), anims (lists of aframes)."""

    def __init__(self, image=None):
        self.image = image          # (w, h) of an empty image module 0, or None
        self.solids = []            # (colour, w, h)
        self.frames = []            # ([(module, x, y)], advance)
        self.anims = []             # [(frame, delay)]

    def module(self, colour, w, h):
        key = (colour, w, h)
        if key not in self.solids:
            self.solids.append(key)
        return self.solids.index(key) + (1 if self.image else 0)

    def frame(self, parts, advance=0):
        self.frames.append((parts, advance))
        return len(self.frames) - 1

    def box(self, colour, w, h, x=0, y=0):
        """A frame of one solid box."""
        return self.frame([(self.module(colour, w, h), x, y)])

    def anim(self, aframes):
        self.anims.append(aframes)

    def data(self):
        out = b"\0\0" + struct.pack("<I", 0x01000000 if self.image else 0)
        out += struct.pack("<H", len(self.solids) + (1 if self.image else 0))
        if self.image:
            out += bytes(self.image)
        for colour, w, h in self.solids:
            out += b"\xfe" + struct.pack("<IBB", colour, w, h)
        fmods = [p for parts, _ in self.frames for p in parts]
        out += struct.pack("<H", len(fmods))
        for m, x, y in fmods:
            assert m < 256
            out += struct.pack("<BbbB", m, x, y, 0)
        out += struct.pack("<H", len(self.frames))
        first = 0
        for parts, _ in self.frames:
            out += struct.pack("<BBH", len(parts), 0, first)
            first += len(parts)
        for _, advance in self.frames:
            out += bytes([0, 0, advance, 0])
        aframes = [a for an in self.anims for a in an]
        out += struct.pack("<H", len(aframes))
        for f, delay in aframes:
            assert f < 256
            out += struct.pack("<BBbbB", f, delay, 0, 0, 0)
        out += struct.pack("<H", len(self.anims))
        first = 0
        for an in self.anims:
            out += struct.pack("<BBH", len(an), 0, first)
            first += len(an)
        if self.image:
            # ARGB8888 palettes (2 of 1 colour, magenta = transparent), raw pixels (0x5602),
            # then a size + data per module: w*h zero bytes for the image, nothing for solids.
            w, h = self.image
            out += b"\x88\x88" + bytes([2, 1]) + b"\xf8\x00\xf8\xff" * 2 + b"\x02\x56"
            out += struct.pack("<H", w * h) + bytes(w * h)
            out += b"\0\0" * len(self.solids)
        return out


def font(box_w, box_h, advance, line_h, colour):
    """89 glyph frames (charMap: ' '..'Z' -> 0-58, Latin-1 -> 59-88); glyphs are boxes.

    Module 0 (the empty image) gives the space width and line height. Each glyph starts with a
    zero-height spacer one pixel wider than the advance, which measureText and drawText use.
    """
    s = Sheet(image=(advance, line_h))
    spacer = (s.module(colour, advance + 1, 0), 0, 0)
    box = (s.module(colour, box_w, box_h), 0, 0)
    dot = (s.module(colour, 2, 2), 1, box_h - 2)
    s.frame([spacer], advance)                       # frame 0: space
    for f in range(1, 89):
        punct = f <= 15 or 26 <= f <= 32             # '!'..'/' and ':'..'@'
        s.frame([spacer, dot if punct else box], advance + 1)
    return s.data()


TEAM_COLOURS = [
    0xD02020, 0x2040D0, 0x20A040, 0xE0C020, 0x8020A0, 0xE07020, 0x20B0C0, 0xE060A0, 0x806020,
    0x40E040, 0x6080FF, 0xA00000, 0x004080, 0xC0C0C0, 0x606060, 0xFF8080, 0x80FF80, 0x8080FF,
    0xFFFF80, 0xC08040, 0x408080, 0x800080, 0x008000, 0xFF4000, 0x00C0FF, 0xFFFFFF]
WHITE, BLACK, ITEM, HIGHLIGHT, TITLE, PANEL = 0xFFFFFF, 0x000000, 0x28406A, 0xD06010, 0x1E5A1E, 0x202830


def menu_sheet():
    """/8 entry 1 -> slot 7: menu frames 0-62 (see GameCanvas paintScreen)."""
    s = Sheet(image=(1, 1))
    bars = {0: (ITEM, 11), 1: (HIGHLIGHT, 11), 2: (ITEM, 11), 3: (HIGHLIGHT, 11),
            20: (HIGHLIGHT, 11), 21: (ITEM, 11), 53: (ITEM, 13), 54: (HIGHLIGHT, 13),
            55: (ITEM, 11), 56: (HIGHLIGHT, 11), 57: (ITEM, 13), 58: (HIGHLIGHT, 13)}
    for f in range(63):
        if f in bars:                                  # item bars and highlights
            s.box(bars[f][0], 128, bars[f][1], 0, -2)
        elif 4 <= f <= 14 or f == 19:                  # menu backgrounds: a title bar
            s.box(TITLE, 128, 12)
        elif f == 17:                                  # pause sub-screen panel
            s.box(PANEL, 128, 124, 0, 18)
        elif f == 18:                                  # pause menu / confirm panel
            s.box(PANEL, 128, 84, 0, 28)
        elif f == 15:                                  # training drill banner (drawn at 0,10)
            s.box(PANEL, 128, 60, 0, 50)
        elif 22 <= f <= 47:                            # team badges 22 + team
            s.box(TEAM_COLOURS[f - 22], 16, 10)
        elif f == 48:                                  # grid highlight: outline of a badge
            s.frame([(s.module(WHITE, 20, 2), -2, -2), (s.module(WHITE, 20, 2), -2, 10),
                     (s.module(WHITE, 2, 10), -2, 0), (s.module(WHITE, 2, 10), 16, 0)])
        elif f in (49, 50):                            # left / right arrows
            s.box(WHITE, 3, 5, -1, -2)
        elif f in (51, 52):                            # up / down arrows
            s.box(WHITE, 5, 3, -2, -1)
        elif f == 59:                                  # cup hub position box
            s.box(0x404860, 92, 20, -50, 0)
        elif f == 60:                                  # trophy
            s.box(0xE0B020, 20, 24, -10, -12)
        elif f == 61:                                  # match clock box
            s.box(BLACK, 29, 11, -14, -5)
        elif f == 62:                                  # score box
            s.box(BLACK, 25, 11, -12, -5)
        else:                                          # 16: not drawn
            s.box(WHITE, 1, 1)
    return s.data()


def menu_back():
    """/8 entry 0 -> slot 13: frame 0 fills the 128x160 screen."""
    s = Sheet(image=(1, 1))
    s.box(0x102040, 128, 160)
    return s.data()


def soft_keys():
    """/8 entry 2 -> slot 8: frames 0-3 key boxes (drawn at 0,32), 4 pause bar (at 0,160); module 2 icon."""
    s = Sheet()
    key, bar = s.module(0x404040, 40, 12), s.module(0x202020, 128, 13)
    s.module(0xFFE040, 4, 4)
    s.frame([(key, 0, 116)])
    s.frame([(key, 0, 115)])
    s.frame([(key, 88, 116)])
    s.frame([(key, 88, 115)])
    s.frame([(bar, 0, -13)])
    return s.data()


EVENT_ANIMS = set(range(12, 17)) | set(range(27, 32)) | set(range(37, 41))


def players():
    """/4 entry 0 -> slot 11: 45 anims, no palette block.

    Module 0 is the event marker: a unit's event fires on a tick whose frame ends with an fmodule
    on module 0, so that frame is only the last aframe (delay 1) of the event anims.
    """
    s = Sheet()
    event = s.module(WHITE, 0, 0)
    shirt, head, legs = s.module(0xC01818, 6, 8), s.module(0xF0C8A0, 4, 4), s.module(0x202020, 6, 3)
    stand = s.frame([(head, -2, -15), (shirt, -3, -11), (legs, -3, -3)])
    run = s.frame([(head, -2, -16), (shirt, -3, -12), (legs, -3, -4)])
    fire = s.frame([(head, -2, -15), (shirt, -3, -11), (legs, -3, -3), (event, 0, 0)])
    for a in range(45):
        s.anim([(stand, 2), (fire, 1)] if a in EVENT_ANIMS else [(stand, 2), (run, 2)])
    return s.data()


def simple_sheet(boxes, anims):
    """Frames of one box each [(colour, w, h, x, y)], anims as lists of (frame, delay)."""
    s = Sheet()
    for colour, w, h, x, y in boxes:
        s.box(colour, w, h, x, y)
    for an in anims:
        s.anim(an)
    return s.data()


def goal_posts():
    """/3 entry 0 -> slot 1: anim 1 aframes 0 and 1 are the two posts (drawGoalPosts)."""
    s = Sheet()
    pole, bar = s.module(WHITE, 2, 28), s.module(WHITE, 14, 2)
    s.frame([(pole, -1, -28)])
    s.frame([(pole, -8, -28), (bar, -8, -14)])
    s.frame([(pole, 6, -28)])
    s.anim([(0, 1)])
    s.anim([(1, 1), (2, 1)])
    return s.data()


def team_data():
    """/2 entry 0: 26 team records at 26 + 12t, 390 player records at 338 + 6i, names at 2678."""
    out = bytearray(26)
    for t in range(26):
        rec = bytearray(12)
        for k in range(3):                     # bytes 9-11: rating fields 10-15 (two nibbles each)
            lo, hi = 6 + (t * 7 + k * 6) % 10, 6 + (t * 3 + k * 5 + 4) % 10
            rec[9 + k] = hi << 4 | lo
        out += rec
    names, offsets = b"", []
    for p in range(15):
        offsets.append(len(names))
        names += b"PLAYER %d" % (p + 1)
    for t in range(26):
        for p in range(15):
            length = len(b"PLAYER %d" % (p + 1))
            out += struct.pack(">HB", offsets[p], length) + bytes(3)
    assert len(out) == 2678
    return bytes(out + names)


def texts():
    """/7 entry 0: messages 0-256, one short label per index the code reads."""
    m = {
        0: "ENABLE SOUND?", 1: "EXIT GAME?", 2: "QUIT MATCH?", 3: "PRESS ANY KEY",
        4: "LOADING...", 5: "SELECT", 6: "BACK", 7: "NEXT", 8: "PLAY", 10: "BACK",
        12: "YES", 13: "NO", 14: "ON", 15: "OFF",
        16: "MAIN MENU", 17: "PLAY MATCH", 18: "PRESS 5", 19: "CUPS", 20: "LEAGUES",
        21: "TRAINING", 22: "OPTIONS", 23: "HELP", 24: "CREDITS", 25: "EXIT", 26: "FRIENDLY",
        27: "CUP 1", 28: "CUP 2", 29: "CUP 3", 30: "LEAGUE 1", 31: "LEAGUE 2",
        32: "NEW", 33: "CONTINUE", 34: "A CUP IS IN PROGRESS", 35: "IT WILL BE LOST",
        36: "START NEW:", 37: "NO SAVED CUP", 38: "TEAM:", 39: "OVERWRITE SAVED CUP?",
        40: "PLACE", 41: "ST", 42: "ND", 43: "RD", 44: "TH",
        45: "FIXTURES", 46: "MATCH", 47: "TABLE",
        49: "W", 50: "D", 51: "L", 52: "BP", 53: "PTS", 56: "SOUND",
        60: "FINAL", 61: "SEMI FINALS", 62: "QUARTER FINALS",
        63: "YOU ARE OUT", 64: "KNOCKED OUT", 65: "CHAMPIONS!",
        66: "CHANGE TEAMS", 67: "SELECT TEAM", 68: "MATCH SETTINGS", 69: "P1", 71: "CPU",
        78: "MATCH LENGTH", 79: "DIFFICULTY", 80: "EXTRA TIME", 81: "INFO",
        82: "VERY EASY", 83: "EASY", 84: "NORMAL", 85: "HARD", 86: "VERY HARD",
        87: "5 MIN", 88: "10 MIN", 89: "15 MIN", 90: "20 MIN",
        92: "RESUME", 94: "QUIT MATCH", 95: "EXIT GAME",
        101: "GROUPS OF 4, THEN KNOCKOUT", 102: "6 TEAM LEAGUE", 103: "3 TEAM SERIES",
        104: "10 TEAMS, TOP 8 KNOCKOUT", 105: "10 TEAMS, TOP 8 KNOCKOUT",
        106: "$HELP 1/3\n&2 OR UP: RUN\n&4 6: TURN\n&5: PASS OR TACKLE\n&0: CONTINUE",
        107: "$HELP 2/3\n&5 PAST THE LINE:\n&GROUND THE BALL\n&LINEOUT: 4 6 THEN 5",
        108: "$HELP 3/3\n&TRY: 5 POINTS\n&CONVERSION: 2 POINTS\n&LEFT SOFT KEY: PAUSE",
        153: "PRESS 5 TO START", 154: "PRESS 0 TO CONTINUE",
        177: "DRILL 1\nKICK-OFF", 178: "DRILL 2\nTURN LEFT", 179: "DRILL 3\nTURN RIGHT",
        180: "DRILL 4\nPASSING", 181: "DRILL 5\nTACKLING", 182: "DRILL 6\nRUCK",
        183: "DRILL 7\nLINEOUT", 184: "DRILL 8\nSCORE A TRY", 185: "DRILL 9\nCONVERSION",
        186: "TRAINING OVER", 187: "TRIES", 188: "PRESS 5 TO KICK", 190: "MORE GAMES",
        204: "VERSION %VERSION%",
    }
    for k in range(6):
        m[72 + k] = "STAT %d" % (k + 1)            # team rating axes of the stats hexagon
    for k in range(27):
        m[110 + k] = "$CREDITS\n&PAGE %d OF 27" % (k + 1)
    for t in range(26):
        m[231 + t] = "TEAM %d" % (t + 1)
    strings = [m.get(i, "UNUSED %d" % i).encode("ascii") for i in range(257)]
    assert all(strings)
    ends, pos = [], 0
    for s in strings:
        pos += len(s)
        ends.append(pos)
    assert pos < 0x10000
    return struct.pack("<I", len(strings)) + b"".join(struct.pack("<I", e) for e in ends) + b"".join(strings)


def png(w, h, colour):
    """A one-colour 8-bit RGB PNG."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes([colour >> 16 & 255, colour >> 8 & 255, colour & 255]) * w
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * h)) + chunk(b"IEND", b""))


def midi(note):
    """A one-note type-0 MIDI file (34 bytes)."""
    track = bytes([0, 0x90, note, 0x40, 0x60, 0x80, note, 0, 0, 0xFF, 0x2F, 0])
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


def main():
    font0 = font(3, 5, 4, 6, WHITE)
    font2 = font(4, 6, 5, 8, 0xFFE040)
    packs = {
        "1": [font0, font0, font2, font2],
        "2": [team_data()],
        "3": [goal_posts()],
        "4": [players(),
              simple_sheet([(WHITE, 4, 4, -2, -2), (0xFFE040, 4, 4, -2, -2), (0x40E0FF, 4, 4, -2, -2)], []),
              b"",
              simple_sheet([(WHITE, 4, 3, -2, -3), (0x204010, 4, 2, -2, -1)],
                           [[(0, 1)]] * 8 + [[(1, 1)]])],
        "6": [simple_sheet([(0x303030, 50, 5, -25, -2), (0x20C020, 2, 7, -1, -3), (0xFF2020, 1, 9, 0, -4)],
                           [[(0, 1)], [(1, 1)], [(2, 1)]])],
        "7": [texts()],
        "8": [menu_back(), menu_sheet(), soft_keys(), png(16, 12, 0xE02020)],
        "9": [png(128, 160, TITLE)],
        "10": [midi(n) for n in (60, 64, 67, 72, 55)],
    }
    os.makedirs(OUT, exist_ok=True)
    for name, entries in packs.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(pack(entries))


if __name__ == "__main__":
    main()
