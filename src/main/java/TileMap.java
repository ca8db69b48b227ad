/*
 * Loads a packed sprite and font resource from a byte array into parallel tables and draws from
 * them. The tables are tile sizes, 4-byte glyph records, per-entry glyph lists with bounds, 5-byte
 * cells grouped into sequences, palettes and compressed pixel blocks. Drawing flows from drawCell
 * to drawSequence to drawFrame, which either recurses into another entry or passes a tile to
 * drawPixels2. drawPixels2 takes the tile's ARGB4444 pixels from the per-palette cache filled by
 * prepareCache, or decodes them with decodeShorts, then scales them by Engine.scale and blits them
 * through DirectGraphics. Text is measured and drawn by mapping characters through charIndex to
 * entries, with the results and the optional character range kept in static fields shared by every
 * instance. load must run before any other call, and after releasePixels only tiles already in the
 * cache can still be drawn.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

final class TileMap {

    /**
     * Number of tiles. When it is zero, load stops before palettes and pixels, and prepareCache
     * and clearCache return at once.
     */
    int tileCount;
    /**
     * Per-tile width and height, always read as unsigned bytes (0–255). Indexed by the tile
     * numbers that glyph records name.
     */
    byte[] tileWidths;
    byte[] tileHeights;
    /**
     * Indexed by entry: how many consecutive 4-byte glyph records make up that entry, starting at
     * record frameOffsets[entry].
     */
    byte[] frameCounts;
    short[] frameOffsets;
    /**
     * Four bytes per entry: signed x and y offsets, then unsigned width and height. Read by
     * getFrameRect, getFrameWidth and getFrameHeight.
     */
    byte[] frameBounds;
    /**
     * Four bytes per glyph record: the low 8 bits of a tile or entry index, signed x and y
     * offsets, and a byte whose bits 6–7 are index bits 8–9, bit 4 marks a nested entry and bits
     * 0–3 are flip bits. Byte 1 of record 0 also serves as the letter gap in layoutText.
     */
    byte[] glyphMetrics;
    /**
     * Per sequence: the number of cells, and the index of its first cell in cells.
     */
    byte[] seqLengths;
    short[] seqStarts;
    /**
     * Five bytes per cell: the low 8 bits of an entry index, an id byte, signed x and y offsets,
     * and a byte holding index bits 8–9 in bits 6–7 and flip bits in bits 0–3.
     */
    byte[] cells;
    /**
     * palettes holds ARGB8888 colours for decodeArgb. palettesAlt holds the same colours as
     * ARGB4444 words for decodeShorts and the cache.
     */
    int[][] palettes;
    int[][] palettesAlt;
    int paletteCount;
    /**
     * Palette index read by both decoders and by the cache lookup. prepareCache switches it for
     * its loop and then restores it.
     */
    private int currentPalette;
    /**
     * Set by load when any palette entry is not fully opaque, and passed to drawPixels as its
     * transparency switch.
     */
    boolean hasTransparency;
    /**
     * Pixel encoding code read after the palettes. It selects the branch taken in decodeArgb and
     * decodeShorts.
     */
    short format;
    /**
     * Set only for format 25840. The mask selects the palette index in the low bits of a code
     * byte, and the shift reaches the repeat count above it.
     */
    int indexMask;
    int indexShift;
    /**
     * Compressed pixels for all tiles, back to back. dataOffsets[tile] is where each tile's block
     * starts.
     */
    byte[] pixelData;
    int[] dataOffsets;
    /**
     * Decoded ARGB4444 pixels indexed [palette][tile]. Slots may share arrays across palettes (see
     * prepareCache).
     */
    short[][][] cache;
    /**
     * Static, so shared by every instance. drawText stores its start x in clipX, and layoutText
     * leaves its results in textWidth and textHeight.
     */
    static int clipX;
    static int textWidth;
    static int textHeight;
    /**
     * Maps a character code (0–255) to the entry that draws it.
     */
    byte[] charIndex;
    /**
     * Extra pixels between lines, used when a caller passes spacing -1.
     */
    public int lineSpacing = 0;
    /**
     * Optional character range [textStart, textEnd) for layoutText and drawText, where -1 means
     * the string's start or end. Static, so one range applies to all instances.
     */
    static int textStart = -1;
    static int textEnd = -1;
    /**
     * Optional bitmask read from the end of the resource. Bit tile%8 of byte tile/8 selects which
     * tiles prepareCache decodes.
     */
    byte[] extraData;
    public static int[] scratch =  new int[2];

    /**
     * Drops the compressed pixels. Afterwards decodeArgb and decodeShorts return null, so only
     * tiles already cached can be drawn.
     */
    final void releasePixels() {
        pixelData = null;
        dataOffsets = null;
        System.gc();
    }

    /**
     * Returns byte 1, the id, of cell number frame in sequence seq. A sequence's cells are stored
     * one after another from seqStarts[seq].
     */
    final int getCellId(int seq, int frame) {
        return cells[((seqStarts[seq] + frame) * 5) + 1] & 0xff;
    }

    final int getSeqLength(int seq) {
        return seqLengths[seq] & 0xff;
    }

    final int getFrameCount(int tile) {
        return frameCounts[tile] & 0xff;
    }

    /**
     * Width and height come from the 4-byte frameBounds record of the given entry.
     */
    final int getFrameWidth(int frame) {
        return frameBounds[(frame * 4) + 2] & 0xff;
    }

    final int getFrameHeight(int frame) {
        return frameBounds[(frame * 4) + 3] & 0xff;
    }

    /**
     * Finds glyph record number frame of the entry and returns the width of the tile it names.
     * Only the low 8 index bits are used here.
     */
    final int getTileWidth(int tile, int frame) {
        int glyph = (frameOffsets[tile] + frame) << 2;
        int index = glyphMetrics[glyph] & 0xff;
        return tileWidths[index] & 0xff;
    }

    /**
     * Returns the cell's 10-bit entry index: byte 0 gives bits 0–7 and bits 6–7 of byte 4 give
     * bits 8–9. Example: byte 0 = 5 and byte 4 = 64 give 5 | 256 = 261.
     */
    final int getCellFlags(int seq, int frame) {
        int base = (seqStarts[seq] + frame) * 5;
        int flags = cells[base] & 0xff;
        return flags | ((cells[base + 4] & 192) << 2);
    }

    /**
     * Computes the rectangle that the cell's entry would cover. The cell's own x/y offsets move
     * the origin only when flags bit 5 is set; each offset is added on a flipped axis and
     * subtracted otherwise.
     */
    final void getCellRect(int[] rect, int seq, int frame, int x, int y, int flags, int ox, int oy) {
        int base = (seqStarts[seq] + frame) * 5;
        int lo = cells[base] & 0xff;
        int frameIndex = lo | ((cells[base + 4] & 192) << 2);
        if ((flags & 32) != 0) {
            if ((flags & 1) != 0) {
                ox += cells[base + 2];
            } else {
                ox -= cells[base + 2];
            }
            if ((flags & 2) != 0) {
                oy += cells[base + 3];
            } else {
                oy -= cells[base + 3];
            }
        }
        // The cell's own flip bits are combined with the requested ones.
        int remapped = flags ^ (cells[base + 4] & 15);
        getFrameRect(rect, frameIndex, x, y, remapped, ox, oy);
    }

    /**
     * Fills rect from the entry's frameBounds record. Unflipped, the left edge sits at px = ox -
     * offX. Flipped on that axis, the box mirrors to px = ox + offX + w. Example: offX = -3, w =
     * 10 and ox = 0 give px = 3 unflipped and 7 flipped.
     */
    final void getFrameRect(int[] rect, int frame, int x, int y, int flags, int ox, int oy) {
        int k = frame << 2;
        byte offX = frameBounds[k++];
        byte offY = frameBounds[k++];
        int w = ((int) frameBounds[k++]) & 0xff;
        int h = ((int) frameBounds[k]) & 0xff;
        int px;
        if ((flags & 1) != 0) {
            px = ox + (((int) offX) + w);
        } else {
            px = ox - ((int) offX);
        }
        int py;
        if ((flags & 2) != 0) {
            py = oy + (((int) offY) + h);
        } else {
            py = oy - ((int) offY);
        }
        // Rectangle in 8.8 fixed point: left, top, right, bottom.
        rect[0] = x - (px << 8);
        rect[1] = y - (py << 8);
        rect[2] = rect[0] + (w << 8);
        rect[3] = rect[1] + (h << 8);
    }

    /**
     * Draws one cell. Unlike getCellRect, it always applies the cell's signed offsets, mirrored on
     * flipped axes, to move the draw point. The cell's flip bits are XORed with the caller's, so a
     * flipped cell inside a flipped sequence comes out unflipped.
     */
    final void drawCell(Graphics graphics, int seq, int frame, int x, int y, int flags, int ox, int oy) {
        int base = (seqStarts[seq] + frame) * 5;
        int lo = cells[base] & 0xff;
        int frameIndex = lo | ((cells[base + 4] & 192) << 2);
        int dx;
        if ((flags & 1) != 0) {
            dx = ox + cells[base + 2];
        } else {
            dx = ox - cells[base + 2];
        }
        int dy;
        if ((flags & 2) != 0) {
            dy = oy + cells[base + 3];
        } else {
            dy = oy - cells[base + 3];
        }
        drawSequence(graphics, frameIndex, x - dx, y - dy, flags ^ (cells[base + 4] & 15), dx, dy);
    }

    /**
     * Draws every glyph record of the entry in order, so later records paint over earlier ones. An
     * entry with a count of zero draws nothing.
     */
    final void drawSequence(Graphics graphics, int seq, int x, int y, int flags, int ox, int oy) {
        int count = frameCounts[seq] & 0xff;
        for (int frame = 0; frame < count; frame++) {
            drawFrame(graphics, seq, frame, x, y, flags, ox, oy);
        }
    }

    /**
     * Draws one glyph record at (x, y) plus its offsets, with each offset subtracted on a flipped
     * axis. A record with meta bit 4 set names another entry, which is drawn recursively;
     * otherwise the record names a tile.
     */
    final void drawFrame(Graphics graphics, int tile, int frame, int x, int y, int flags, int ox, int oy) {
        int glyph = (frameOffsets[tile] + frame) << 2;
        int meta = glyphMetrics[glyph + 3] & 0xff;
        int lo = glyphMetrics[glyph] & 0xff;
        int cellIndex = lo | (meta & 192) << 2;
        int px;
        if ((flags & 1) != 0) {
            px = x - glyphMetrics[glyph + 1];
        } else {
            px = x + glyphMetrics[glyph + 1];
        }
        int py;
        if ((flags & 2) != 0) {
            py = y - glyphMetrics[glyph + 2];
        } else {
            py = y + glyphMetrics[glyph + 2];
        }
        if ((meta & 16) != 0) {
            // Nested sequence: draw it recursively with combined flip flags.
            drawSequence(graphics, cellIndex, px, py, flags ^ (meta & 15), ox, oy);
            return;
        }
        // On a flipped axis the offset marks the tile's far edge, so the tile's size is subtracted
        // to reach its top-left corner.
        if ((flags & 1) != 0) {
            px -= tileWidths[cellIndex] & 0xff;
        }
        if ((flags & 2) != 0) {
            py -= tileHeights[cellIndex] & 0xff;
        }
        // Engine.scale is applied in 8.8 form only here, just before the tile is drawn. At 256 the
        // position is unchanged.
        drawPixels2(graphics, cellIndex, (px * Engine.scale) >> 8, (py * Engine.scale) >> 8, flags ^ (meta & 15));
    }

    /**
     * Selects the palette used by later decodes and by the cache lookup in drawPixels2.
     */
    final void setPalette(int palette) {
        currentPalette = palette;
    }

    /**
     * Returns 0 for null or empty text. Otherwise it returns the static textWidth after a layout
     * pass, which also updates textHeight.
     */
    final int measureText(String text, int spacing) {
        if (text != null && text.length() > 0) {
            layoutText(text, spacing);
            return textWidth;
        }
        return 0;
    }

    /**
     * Measures text into the static textWidth (the widest line) and textHeight, keeping to
     * textStart/textEnd and using each character's low 8 bits. A space advances by tile 0's width
     * plus the gap glyphMetrics[1]. Any other glyph advances by its first tile's width, minus 1,
     * minus its x offset, plus the gap.
     */
    final void layoutText(String text, int spacing) {
        textWidth = 0;
        textHeight = tileHeights[0] & 0xff;
        int lineWidth = 0;
        int start = (textStart >= 0) ? textStart : 0;
        int end = (textEnd >= 0) ? textEnd : text.length();
        for (int pos = start; pos < end; pos++) {
            int ch = text.charAt(pos) & 0xff;
            int glyph;
            if (ch > 32) {
                glyph = charIndex[ch] & 0xff;
            } else if (ch == 32) {
                lineWidth += (tileWidths[0] & 0xff) + glyphMetrics[1];
                continue;
            } else if (ch == 10) {
                if (lineWidth > textWidth) {
                    textWidth = lineWidth;
                }
                lineWidth = 0;
                // A spacing of -1 falls back to the lineSpacing field. Each new line adds that
                // spacing plus tile 0's height.
                if (spacing != -1) {
                    textHeight += spacing + (tileHeights[0] & 0xff);
                } else {
                    textHeight += lineSpacing + (tileHeights[0] & 0xff);
                }
                continue;
            } else if (ch == 1) {
                // Control code: skip the following character.
                pos++;
                continue;
            } else {
                // Control code 2: the following character is a raw glyph index.
                if (ch == 2) {
                    pos++;
                    glyph = text.charAt(pos) & 0xff;
                } else {
                    // Control codes below 32 other than 1, 2 and 10 take no space.
                    continue;
                }
            }
            // Example: a glyph whose first tile is 8 wide, with x offset 0 and a gap of 1, adds 8
            // - 1 - 0 + 1 = 8.
            int w0 = glyphMetrics[frameOffsets[glyph] << 2] & 0xff;
            lineWidth += (tileWidths[w0] & 0xff) - 1 - glyphMetrics[(frameOffsets[glyph] << 2) + 1] + glyphMetrics[1];
        }
        if (lineWidth > textWidth) {
            textWidth = lineWidth;
        }
        // The gap after the last glyph is taken off again. Example: "AB" at 8 per glyph gives 16 -
        // 1 = 15.
        if (textWidth > 0) {
            textWidth -= glyphMetrics[1];
        }
        // This test uses the whole string's length, not the textStart/textEnd range.
        if (text.length() == 1) {
            textWidth++;
        }
    }

    /**
     * Draws text using the Graphics anchor bits. RIGHT (8) or HCENTER (1) moves x left by the full
     * or half measured width. BOTTOM (32) or VCENTER (2) moves y up by the full or half height.
     * With none of these bits, no layout pass runs and the text starts at its top-left.
     */
    final void drawText(Graphics graphics, String text, int x, int y, int anchor, int spacing) {
        // Line advance here uses the height of entry 32's bounds, whereas layoutText measures
        // lines with tile 0's height.
        int spaceGap = getFrameHeight(32);
        // Anchor bits 1, 2, 8 and 32 need the text size first.
        if ((anchor & 43) != 0) {
            layoutText(text, spacing);
            if ((anchor & 8) != 0) {
                x -= textWidth;
            } else if ((anchor & 1) != 0) {
                x -= textWidth >> 1;
            }
            if ((anchor & 32) != 0) {
                y -= textHeight;
            } else if ((anchor & 2) != 0) {
                y -= textHeight >> 1;
            }
        }
        clipX = x;
        int penX = x;
        int penY = y;
        int unused = 0;
        int start = (textStart >= 0) ? textStart : 0;
        int end = (textEnd >= 0) ? textEnd : text.length();
        // Every character except newline is mapped through charIndex and drawn, including spaces
        // and the codes 1 and 2 that layoutText handles on their own.
        for (int pos = start; pos < end; pos++) {
            int ch = text.charAt(pos) & 0xff;
            if (ch == 10) {
                penX = x;
                if (spacing != -1) {
                    penY += spacing + spaceGap;
                } else {
                    penY += lineSpacing + spaceGap;
                }
            } else {
                int glyph = charIndex[text.charAt(pos) & 0xff] & 0xff;
                drawSequence(graphics, glyph, penX, penY, 0, 0, 0);
                // Entries below 59 advance by their bounds width and others by the width of their
                // first glyph's tile, less 1 except for entry 0. Example: entry 10 with a bounds
                // width of 7 advances 6 pixels.
                int width = glyph < 59 ? getFrameWidth(glyph) - (glyph == 0 ? 0 : 1) : getTileWidth(glyph, 0) - (glyph == 0 ? 0 : 1);
                penX += width;
            }
        }
    }

    /**
     * Parses a resource that starts at data[pos], with every count a 16-bit little-endian value.
     * The order is: 6 skipped header bytes, tiles (width, height), glyph records, entries (count,
     * a skipped byte, first record) followed by 4 bound bytes per entry, cells, sequences (length,
     * a skipped byte, first cell), palettes, format, per-tile pixel blocks and an optional extra
     * block. An exception, such as reading past the end, silently stops loading and keeps whatever
     * was parsed so far.
     */
    final void load(byte[] data, int pos) {
        try {
            System.gc();
            pos++;
            pos++;
            int header1 = 0;
            pos++;
            pos++;
            pos++;
            pos++;
            int header2 = 0;
            tileCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (tileCount > 0) {
                tileWidths = new byte[tileCount];
                tileHeights = new byte[tileCount];
                for (int idx = 0; idx < tileCount; idx++) {
                    tileWidths[idx] = data[pos++];
                    tileHeights[idx] = data[pos++];
                }
            }
            int glyphCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (glyphCount > 0) {
                glyphMetrics = new byte[glyphCount << 2];
                System.arraycopy(data, pos, glyphMetrics, 0, glyphMetrics.length);
                pos += glyphMetrics.length;
            }
            int entryCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (entryCount > 0) {
                frameCounts = new byte[entryCount];
                frameOffsets = new short[entryCount];
                for (int entry = 0; entry < entryCount; entry++) {
                    frameCounts[entry] = data[pos++];
                    pos++;
                    frameOffsets[entry] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }
                int frameByteCount = entryCount << 2;
                frameBounds = new byte[frameByteCount];
                for (int fi = 0; fi < frameByteCount; fi++) {
                    frameBounds[fi] = data[pos++];
                }
            }
            int cellCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (cellCount > 0) {
                cells = new byte[cellCount * 5];
                System.arraycopy(data, pos, cells, 0, cells.length);
                pos += cells.length;
            }
            int seqCount = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
            if (seqCount > 0) {
                seqLengths = new byte[seqCount];
                seqStarts = new short[seqCount];
                for (int seq = 0; seq < seqCount; seq++) {
                    seqLengths[seq] = data[pos++];
                    pos++;
                    seqStarts[seq] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }
            }
            // Without tiles there are no palettes or pixels to read.
            if (tileCount <= 0) {
                System.gc();
                return;
            }
            // Colour encoding of the palettes. An unrecognised code leaves every palette entry
            // zero.
            short formatCode = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            paletteCount = data[pos++] & 0xff;
            int paletteSize = data[pos++] & 0xff;
            // The stored size is a single byte, so 0 stands for 256 entries.
            if (paletteSize == 0) {
                paletteSize = 256;
            }
            palettes = new int[paletteCount][];
            palettesAlt = new int[paletteCount][];
            for (int pal = 0; pal < paletteCount; pal++) {
                palettes[pal] = new int[paletteSize];
                palettesAlt[pal] = new int[paletteSize];
                // Four little-endian bytes per colour in ARGB8888. Any alpha other than 255 marks
                // the set as transparent.
                if (formatCode == -30584) {
                    for (int px = 0; px < paletteSize; px++) {
                        int w0;
                        int w1;
                        int w2;
                        int argb;
                        if (((argb = (w2 = (w1 = (w0 = data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) + ((data[pos++] & 0xff) << 16)) + ((data[pos++] & 0xff) << 24)) & -16777216) != -16777216) {
                            hasTransparency = true;
                        }
                        palettes[pal][px] = argb;
                        palettesAlt[pal][px] = to4444(argb);
                    }
                } else if (formatCode == 17476) {
                    // Two bytes per colour in ARGB4444, kept as they are for the short path. For
                    // palettes, each nibble is then doubled into a full byte, so 0xF8A3 becomes
                    // 0xFF88AA33.
                    for (int px = 0; px < paletteSize; px++) {
                        int lo;
                        int word;
                        if (((word = (lo = data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) & 0x0000f000) != 0x0000f000) {
                            hasTransparency = true;
                        }
                        palettesAlt[pal][px] = word & 65535;
                        // Expand ARGB4444 to ARGB8888.
                        palettes[pal][px] = (word & 0x0000f000) << 16 | (word & 0x0000f000) << 12 | (word & 0x00000f00) << 12 | (word & 0x00000f00) << 8 | (word & 0x000000f0) << 8 | (word & 0x000000f0) << 4 | (word & 0x0000000f) << 4 | word & 0x0000000f;
                    }
                } else if (formatCode == 21781) {
                    // Two bytes per colour. Bit 15 is the alpha, either opaque or fully
                    // transparent. Bits 10–14, 5–9 and 0–4 are red, green and blue, each moved to
                    // the top of its byte.
                    for (int px = 0; px < paletteSize; px++) {
                        int lo;
                        int word = (lo = data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8);
                        int unusedZero = 0;
                        if ((word & 0x00008000) != 0x00008000) {
                            hasTransparency = true;
                        }
                        palettes[pal][px] = ((word & 0x00008000) != 0 ? 0xff000000 : 0) | (word & 0x00007c00) << 9 | (word & 0x000003e0) << 6 | (word & 0x0000001f) << 3;
                        palettesAlt[pal][px] = to4444(palettes[pal][px]);
                    }
                } else if (formatCode == 25861) {
                    // Two bytes per colour as 5-6-5 RGB. Only the word 63519 becomes fully
                    // transparent and marks the set transparent; every other word is opaque.
                    for (int px = 0; px < paletteSize; px++) {
                        int lo;
                        int word;
                        if ((word = (lo = data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) == 63519) {
                            hasTransparency = true;
                        }
                        palettes[pal][px] = (word == 63519 ? 0 : 0xff000000) | (word & 0x0000f800) << 8 | (word & 0x000007e0) << 5 | (word & 0x0000001f) << 3;
                        palettesAlt[pal][px] = to4444(palettes[pal][px]);
                    }
                }
            }
            format = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            // Counts the bits needed to hold paletteSize - 1. Example: 16 colours give indexShift
            // 4 and indexMask 15, while 256 colours give 8 and 255, which leaves no repeat bits.
            if (format == 25840) {
                int shift = paletteSize - 1;
                indexMask = 1;
                indexShift = 0;
                while (shift != 0) {
                    shift >>= 1;
                    indexMask <<= 1;
                    indexShift++;
                }
                indexMask--;
            }
            // Each tile's block is a 16-bit length followed by that many bytes. The first pass
            // uses its own cursor and only sums lengths into dataOffsets, so pixelData can be
            // allocated once; the second pass copies the blocks in.
            if (tileCount > 0) {
                dataOffsets = new int[tileCount];
                int offset = 0;
                int cursor = pos;
                for (int row = 0; row < tileCount; row++) {
                    short rowLength = (short) ((data[cursor++] & 0xff) + ((data[cursor++] & 0xff) << 8));
                    dataOffsets[row] = offset;
                    cursor += rowLength;
                    offset += rowLength;
                }
                pixelData = new byte[offset];
                for (int row = 0; row < tileCount; row++) {
                    short rowLength = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    System.arraycopy(data, pos, pixelData, dataOffsets[row], rowLength);
                    pos += rowLength;
                }
            }
            System.gc();
            // Any bytes left after the pixels hold a one-byte length and that many bytes of
            // tile-selection bits for prepareCache.
            if (pos < data.length) {
                extraData = new byte[data[pos++] & 0xff];
                System.arraycopy(data, pos, extraData, 0, extraData.length);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Fills cache[palette] for tiles from through to inclusive, where to = -1 means the last tile.
     * With fromPalette >= 0 it shares the arrays already decoded for that palette, so
     * cache[fromPalette] must exist. Otherwise it decodes each tile that extraData selects, or
     * every tile when there is no extraData, using that palette's ARGB4444 colours.
     */
    final void prepareCache(int palette, int from, int to, int fromPalette) {
        if (tileCount == 0) {
            return;
        }
        int tile;
        if (to == -1) {
            to = tileCount - 1;
        }
        if (cache == null) {
            cache = new short[paletteCount][][];
        }
        if (cache[palette] == null) {
            cache[palette] = new short[tileCount][];
        }
        if (fromPalette >= 0) {
            for (tile = from; tile <= to; tile++) {
                // The slots share array references rather than copies. Clearing one palette nulls
                // only its own slots.
                cache[palette][tile] = cache[fromPalette][tile];
            }
        } else {
            // decodeShorts reads currentPalette, so it is switched for the loop and restored
            // afterwards.
            int savedPalette = currentPalette;
            currentPalette = palette;
            System.gc();
            for (tile = from; tile <= to; tile++) {
                // Example: tile 10 is decoded only if bit 2 of extraData[1] is set.
                if (extraData == null || (extraData[tile / 8] & (1 << (tile % 8))) != 0) {
                    int w = tileWidths[tile] & 0xff;
                    int h = tileHeights[tile] & 0xff;
                    short[] ss;
                    // Tiles of zero width or height, and tiles whose pixels were released, stay
                    // null in the cache. drawPixels2 then tries to decode them at draw time.
                    if (w > 0 && h > 0 && (ss = decodeShorts(tile, 0)) != null) {
                        int unusedA = 0;
                        int unusedB = 0;
                        int unusedC = 0;
                        cache[palette][tile] = ss;
                    }
                }
            }
            System.gc();
            currentPalette = savedPalette;
        }
        System.gc();
    }

    /**
     * Drops every decoded tile for one palette, then the palette's slot. It does nothing when the
     * cache or that slot was never created.
     */
    final void clearCache(int palette) {
        if (tileCount == 0) {
            return;
        }
        if (cache == null) {
            return;
        }
        if (cache[palette] == null) {
            return;
        }
        for (int tile = 0; tile < tileCount; tile++) {
            cache[palette][tile] = null;
        }
        cache[palette] = (short[][]) null;
        System.gc();
    }

    /**
     * Decodes one tile into ARGB8888 pixels, in row order, from the current palette. Returns null
     * once pixels are released, and an all-zero array for an unknown format. flags matters only
     * for format 5632, where bit 0 mirrors each row.
     */
    final int[] decodeArgb(int tile, int flags) {
        if (pixelData == null || dataOffsets == null) {
            return null;
        }
        int argb[];
        int w = tileWidths[tile] & 0xff;
        int h = tileHeights[tile] & 0xff;
        int total = w * h;
        argb = new int[total];
        int[] pal;
        if ((pal = palettes[currentPalette]) == null) {
            return null;
        }
        byte[] src = pixelData;
        int srcPos = dataOffsets[tile];
        int out = 0;
        // Each byte holds a palette index in its low indexShift bits and a repeat count above
        // them, giving count + 1 pixels. Example with 16 colours: byte 0x35 writes pal[5] four
        // times.
        if (format == 25840) {
            while (out < total) {
                int code = src[srcPos++] & 0xff;
                int color = pal[code & indexMask];
                int run = code >> indexShift;
                while (true) {
                    int left = run;
                    run = left - 1;
                    if (left < 0) {
                        break;
                    }
                    argb[out++] = color;
                }
            }
        } else if (format == 10225) {
            // A byte above 127 means the next byte is an index repeated (byte - 128) times; a
            // lower byte is itself the index of one pixel. Example: 0x83 0x07 gives three pixels
            // of pal[7].
            outer:
            while (out < total) {
                int code;
                if ((code = src[srcPos++] & 0xff) > 127) {
                    int color = pal[src[srcPos++] & 0xff];
                    code -= 128;
                    while (true) {
                        int left = code;
                        code = left - 1;
                        if (left <= 0) {
                            continue outer;
                        }
                        argb[out++] = color;
                    }
                }
                argb[out++] = pal[code];
            }
        } else if (format == 22258) {
            // A byte above 127 is followed by (byte - 128) literal index bytes, one pixel each. A
            // lower byte is a repeat count for the single index after it, and a count of 0 writes
            // nothing. Example: 0x82 a b gives pal[a], pal[b]; 0x04 c gives pal[c] four times.
            outer:
            while (out < total) {
                int code;
                if ((code = src[srcPos++] & 0xff) > 127) {
                    code -= 128;
                    while (true) {
                        int left = code;
                        code = left - 1;
                        if (left <= 0) {
                            continue outer;
                        }
                        argb[out++] = pal[src[srcPos++] & 0xff];
                    }
                }
                int color = pal[src[srcPos++] & 0xff];
                while (true) {
                    int left = code;
                    code = left - 1;
                    if (left <= 0) {
                        break;
                    }
                    argb[out++] = color;
                }
            }
        } else if (format == 5632) {
            for (int px = 0; px < total; px++) {
                // Two 4-bit indices per byte, high nibble first. With flags bit 0 the source
                // column becomes w - 1 - x, which mirrors each row. Example: w = 4 and px = 1 read
                // index 2.
                int idx = (flags & 1) == 0 ? px : px / w * w + (w - px % w - 1);
                argb[px] = pal[src[srcPos + idx / 2] >> (idx + 1) % 2 * 4 & 15];
            }
        } else if (format == 1024) {
            // Four 2-bit indices per byte, with the most significant pair first.
            while (out < total) {
                argb[out++] = pal[src[srcPos] >> 6 & 3];
                argb[out++] = pal[src[srcPos] >> 4 & 3];
                argb[out++] = pal[src[srcPos] >> 2 & 3];
                argb[out++] = pal[src[srcPos] & 3];
                srcPos++;
            }
        } else if (format == 512) {
            // Eight 1-bit indices per byte, with the most significant bit first.
            while (out < total) {
                argb[out++] = pal[src[srcPos] >> 7 & 1];
                argb[out++] = pal[src[srcPos] >> 6 & 1];
                argb[out++] = pal[src[srcPos] >> 5 & 1];
                argb[out++] = pal[src[srcPos] >> 4 & 1];
                argb[out++] = pal[src[srcPos] >> 3 & 1];
                argb[out++] = pal[src[srcPos] >> 2 & 1];
                argb[out++] = pal[src[srcPos] >> 1 & 1];
                argb[out++] = pal[src[srcPos] & 1];
                srcPos++;
            }
        } else if (format == 22018) {
            // One unpacked index byte per pixel.
            while (out < total) {
                argb[out++] = pal[src[srcPos++] & 0xff];
            }
        }
        return argb;
    }

    /**
     * Decodes the same way as decodeArgb, but from palettesAlt, and stores the ARGB4444 words as
     * shorts for drawPixels. prepareCache and drawPixels2 both call it with flags 0.
     */
    final short[] decodeShorts(int tile, int flags) {
        if (pixelData == null || dataOffsets == null) {
            return null;
        }
        short shorts[];
        int w = tileWidths[tile] & 0xff;
        int h = tileHeights[tile] & 0xff;
        shorts = new short[w * h];
        int[] pal;
        if ((pal = palettesAlt[currentPalette]) == null) {
            return null;
        }
        byte[] src = pixelData;
        int srcPos = dataOffsets[tile];
        int out = 0;
        int total = w * h;
        if (format == 25840) {
            while (out < total) {
                int code = src[srcPos++] & 0xff;
                int color = pal[code & indexMask];
                int run = code >> indexShift;
                while (true) {
                    int left = run;
                    run = left - 1;
                    if (left < 0) {
                        break;
                    }
                    shorts[out++] = (short) color;
                }
            }
        } else if (format == 10225) {
            outer:
            while (out < total) {
                int code;
                if ((code = src[srcPos++] & 0xff) > 127) {
                    int color = pal[src[srcPos++] & 0xff];
                    code -= 128;
                    while (true) {
                        int left = code;
                        code = left - 1;
                        if (left <= 0) {
                            continue outer;
                        }
                        shorts[out++] = (short) color;
                    }
                }
                shorts[out++] = (short) pal[code];
            }
        } else if (format == 22258) {
            outer:
            while (out < total) {
                int code;
                if ((code = src[srcPos++] & 0xff) > 127) {
                    code -= 128;
                    while (true) {
                        int left = code;
                        code = left - 1;
                        if (left <= 0) {
                            continue outer;
                        }
                        shorts[out++] = (short) pal[src[srcPos++] & 0xff];
                    }
                }
                int color = pal[src[srcPos++] & 0xff];
                while (true) {
                    int left = code;
                    code = left - 1;
                    if (left <= 0) {
                        break;
                    }
                    shorts[out++] = (short) color;
                }
            }
        } else if (format == 5632) {
            for (int px = 0; px < total; px++) {
                int idx = (flags & 1) == 0 ? px : px / w * w + (w - px % w - 1);
                shorts[px] = (short) (pal[src[srcPos + idx / 2] >> (idx + 1) % 2 * 4 & 15]);
            }
        } else if (format == 1024) {
            while (out < total) {
                shorts[out++] = (short) pal[src[srcPos] >> 6 & 3];
                shorts[out++] = (short) pal[src[srcPos] >> 4 & 3];
                shorts[out++] = (short) pal[src[srcPos] >> 2 & 3];
                shorts[out++] = (short) pal[src[srcPos] & 3];
                srcPos++;
            }
        } else if (format == 512) {
            while (out < total) {
                shorts[out++] = (short) pal[src[srcPos] >> 7 & 1];
                shorts[out++] = (short) pal[src[srcPos] >> 6 & 1];
                shorts[out++] = (short) pal[src[srcPos] >> 5 & 1];
                shorts[out++] = (short) pal[src[srcPos] >> 4 & 1];
                shorts[out++] = (short) pal[src[srcPos] >> 3 & 1];
                shorts[out++] = (short) pal[src[srcPos] >> 2 & 1];
                shorts[out++] = (short) pal[src[srcPos] >> 1 & 1];
                shorts[out++] = (short) pal[src[srcPos] & 1];
                srcPos++;
            }
        } else if (format == 22018) {
            while (out < total) {
                shorts[out++] = (short) pal[src[srcPos++] & 0xff];
            }
        }
        return shorts;
    }

    /** Reduces an ARGB8888 colour to the ARGB4444 word that the short path draws. */
    private static int to4444(int argb) {
        // Keeps the top nibble of each byte, so 0xFF88AA33 becomes 0xF8A3.
        return (argb >>> 16) & 0x0000f000 | (argb >>> 12) & 0x00000f00 | (argb >>> 8) & 0x000000f0 | (argb >>> 4) & 0x0000000f;
    }

    /**
     * Draws a single tile using DirectUtils.drawPixels.
     *
     * @param g  The Graphics to draw to
     * @param id The tile index
     * @param x  The x position
     * @param y  The y position
     * @param r  The mirror flags (bit 0 = horizontal flip, bit 1 = vertical flip)
     */
    public final void drawPixels2(Graphics g, int id, int x, int y, int r) {
        int w = tileWidths[id] & 0xff;
        int h = tileHeights[id] & 0xff;
        // Engine.scale is an 8.8 factor: 256 keeps the size and 512 doubles it. A tile scaled
        // below one pixel on either axis is not drawn.
        w = (w * Engine.scale) >> 8;
        h = (h * Engine.scale) >> 8;

        if (w <= 0 || h <= 0) {
            return;
        }

        short[] s = null;

        // Use the cached pixels unless caching is switched off
        if (cache != null && cache[currentPalette] != null) {
            s = cache[currentPalette][id];
            // When Engine.dropTileCache is set, the cached copy is thrown away and the tile is
            // decoded again on every draw.
            if (Engine.dropTileCache) {
                cache[currentPalette][id] = null;
                s = null;
                System.gc();
            }
        }

        // Otherwise decode the tile now
        if (s == null) {
            s = decodeShorts(id, 0);
            if (s == null) {
                return;
            }
        }

        // Resample to the scaled size so the array holds w * h pixels
        if (s.length != w * h) {
            // Nearest-neighbour: destination pixel (row i / w, column i % w) maps back by << 8 /
            // scale into a source of width sw. Example at scale 512 with sw = 8 and w = 16: i = 17
            // is row 1, column 1, and reads s[0].
            int sw = tileWidths[id] & 0xff;
            short[] scaled = new short[w * h];
            for (int i = 0; i < scaled.length; i++) {
                scaled[i] = s[(((i / w) << 8) / Engine.scale) * sw + (((i % w) << 8) / Engine.scale)];
            }
            s = scaled;
        }

        // Determine transform based on flip flags
        int transform = 0;

        if ((r & 1) != 0) {
            if ((r & 2) != 0) {
                transform = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL; // 24576
            } else {
                transform = DirectGraphics.FLIP_HORIZONTAL; // 8192
            }
        } else if ((r & 2) != 0) {
            transform = DirectGraphics.FLIP_VERTICAL; // 16384
        }

        // Offset into the pixel array
        byte transIndex = 0;

        // The pixels are passed as w per row from offset 0. hasTransparency tells drawPixels
        // whether to apply the alpha nibble.
        DirectUtils.getDirectGraphics(g)
                .drawPixels(s, hasTransparency, (int) transIndex, w, x, y, w, h, transform, DirectGraphics.TYPE_USHORT_4444_ARGB);

    }
}
