import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** Sheet loading: frames of packed pixel data decode from their own bytes. */
public class SpriteSheetTest {
    static void le16(ByteArrayOutputStream out, int v) {
        out.write(v);
        out.write(v >> 8);
    }

    @Test
    public void framesPastSixtyFourKilobytesOfPixelDataDecodeFromTheirOwnBytes() {
        int frames = 4, side = 150; // 22500 bytes a frame: the last frame starts at 67500
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le16(out, 0);
        le16(out, 0);
        le16(out, 0x100); // flags: palettes
        le16(out, frames);
        for (int i = 0; i < frames; i++) {
            out.write(side);
            out.write(side);
        }
        for (int i = 0; i < 4; i++)
            le16(out, 0); // no parts, sequences, cells or actions
        le16(out, 0x4444);
        out.write(1);
        out.write(frames);
        for (int i = 0; i < frames; i++)
            le16(out, 0xF000 | i);
        le16(out, 0x5602); // uncompressed indices
        for (int i = 0; i < frames; i++) {
            le16(out, side * side);
            for (int b = 0; b < side * side; b++)
                out.write(i);
        }
        SpriteSheet sheet = new SpriteSheet();
        sheet.load(out.toByteArray(), 0);
        for (int i = 0; i < frames; i++) {
            byte[] pixels = sheet.decompressFrame(i, 0);
            assertEquals(i, pixels[0]);
            assertEquals(i, pixels[side * side - 1]);
        }
    }
}
