/*
 * Builds a resource pack of eleven entries and writes it to disk. Blocks lays coloured rectangles
 * side by side into one PNG and writes a segment table locating each rectangle in it. Sheet
 * collects frames that point at those segment ids, plus sequences of frame ids, and packs them
 * with the compact varByte and varShort encodings. The runner, hazards and tokens methods each
 * return their sheet, segments and PNG, in that order. main puts those three triples and two MIDI
 * tunes behind one header, so a segment table's image index must match where its PNG lands.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Makes the placeholder resource pack src/main/resources/RP10.rp: plain blocks of one colour
 * for the art, one hitbox a frame, and two small MIDI files. Run from the repository's top:
 * java tools/MakeResources.java
 */
public final class MakeResources {
    // Runner colours, one a sequence group
    private static final int RUN = 0x2060E0;
    private static final int JUMP = 0x20A040;
    private static final int SLIDE = 0xE08020;
    private static final int STUMBLE = 0xE04040;
    private static final int FALL = 0x802080;
    private static final int SWING = 0x20C0C0;
    private static final int BOOST = 0xF0D020;

    /** A set of blocks laid side by side in one image, each a segment. */
    private static final class Blocks {
        /**
         * Each entry is {colour, width, height, offsetX, offsetY}, and its list index is the
         * segment id that frames refer to.
         */
        final List<int[]> blocks = new ArrayList<>();

        /** Adds a block w x h of one colour drawn at (offsetX, offsetY); returns its segment id. */
        int add(int color, int w, int h, int offsetX, int offsetY) {
            this.blocks.add(new int[] {color, w, h, offsetX, offsetY});
            return this.blocks.size() - 1;
        }

        byte[] png() throws IOException {
            // The width is the sum of all block widths and the height is the tallest block. For
            // the runner that is 16+16+30+16+40+16+16+24 = 174 by 40.
            int width = 0;
            int height = 1;
            for (int[] b : this.blocks) {
                width += b[1];
                height = Math.max(height, b[2]);
            }
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            // Blocks go left to right along the top edge in list order. segments() walks the list
            // the same way, so each recorded source x matches the drawn rectangle: run at 0, jump
            // at 16, slide at 32, stumble at 62.
            int x = 0;
            for (int[] b : this.blocks) {
                g.setColor(new Color(b[0]));
                g.fillRect(x, 0, b[1], b[2]);
                x += b[1];
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }

        /** The segment file (ResourceLoader.parseSegments): every field present, 2 bytes each. */
        byte[] segments(int imageIndex) throws IOException {
            int n = this.blocks.size();
            // The table is stored column by column, n shorts per field. Columns 0 to 5 hold the
            // draw offset, the source x and y, and the width and height; columns 6 to 9 stay zero.
            short[][] columns = new short[10][n];
            int x = 0;
            for (int i = 0; i < n; i++) {
                int[] b = this.blocks.get(i);
                columns[0][i] = (short) b[3];
                columns[1][i] = (short) b[4];
                columns[2][i] = (short) x;
                columns[3][i] = 0;
                columns[4][i] = (short) b[1];
                columns[5][i] = (short) b[2];
                x += b[1];
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(imageIndex);
            out.writeByte(0);
            // This is the byte count of what follows: the two shorts (4 bytes) plus 10 columns of
            // n shorts. For the runner's 8 segments that is 160 + 4 = 164.
            out.writeShort(10 * n * 2 + 4);
            out.writeShort(0);
            out.writeShort(n);
            for (short[] column : columns) {
                for (short value : column) {
                    out.writeShort(value);
                }
            }
            return bytes.toByteArray();
        }
    }

    /** Frames (one part, at most one hitbox each) and sequences of a SpriteSet. */
    private static final class Sheet {
        final List<int[]> frames = new ArrayList<>();
        final List<int[]> sequences = new ArrayList<>();
        final List<Integer> loops = new ArrayList<>();

        /** A frame: segment drawn at (x, y), hitbox (bx, by, bw, bh); bw 0 for none. */
        int frame(int segment, int x, int y, int bx, int by, int bw, int bh) {
            int[] f = {segment, x, y, bx, by, bw, bh};
            // A linear search with Arrays.equals hands back the id of an identical frame. So the
            // lifts 0, 2, 0, 2 make only two frames, and sequences 9 and 12 share all their
            // frames.
            for (int i = 0; i < this.frames.size(); i++) {
                if (Arrays.equals(this.frames.get(i), f)) {
                    return i;
                }
            }
            this.frames.add(f);
            return this.frames.size() - 1;
        }

        void sequence(int loop, int... frameIds) {
            this.sequences.add(frameIds);
            this.loops.add(loop);
        }

        /** The SpriteSet file (SpriteSet.load); every step lasts 80 ms. */
        byte[] bytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(0);
            out.writeShort(this.sequences.size());
            List<Integer> steps = new ArrayList<>();
            for (int[] s : this.sequences) {
                varByte(out, s.length);
                for (int f : s) {
                    steps.add(f);
                }
            }
            for (int loop : this.loops) {
                varShort(out, loop);
            }
            for (int i = 0; i < steps.size(); i++) {
                varByte(out, 0);
            }
            for (int f : steps) {
                varByte(out, f);
            }
            for (int i = 0; i < 2 * steps.size(); i++) {
                varShort(out, 0);
            }
            out.writeShort(this.frames.size());
            for (int i = 0; i < this.frames.size(); i++) {
                // Each frame is written with a part count of 1, which matches Sheet's one part per
                // frame.
                varByte(out, 1);
            }
            // Stepping by 4 writes one zero for every started group of four frames; 5 frames give
            // 2 zeros.
            for (int i = 0; i < this.frames.size(); i += 4) {
                varByte(out, 0);
            }
            for (int[] f : this.frames) {
                varByte(out, f[0]);
            }
            for (int[] f : this.frames) {
                varShort(out, f[1]);
            }
            for (int[] f : this.frames) {
                varShort(out, f[2]);
            }
            List<int[]> boxes = new ArrayList<>();
            for (int[] f : this.frames) {
                // The box flag depends only on the box width f[5]. The tokens' all-zero boxes
                // therefore write 0 and add no entry to boxes.
                varByte(out, f[5] > 0 ? 1 : 0);
                if (f[5] > 0) {
                    boxes.add(f);
                }
            }
            // Box fields go out column by column across all boxed frames. bx and by can be
            // negative, for example -40, so they use varShort; the width and height use varByte.
            for (int k = 3; k < 7; k++) {
                for (int[] f : boxes) {
                    if (k < 5) {
                        varShort(out, f[k]);
                    } else {
                        varByte(out, f[k]);
                    }
                }
            }
            for (int i = 0; i < boxes.size(); i++) {
                varByte(out, 0);
            }
            out.writeShort(1);
            varByte(out, 80);
            return bytes.toByteArray();
        }
    }

    /**
     * Values 0 to 254 take one byte. For anything larger, 255 serves as an escape followed by a
     * full short, so 80 is written as 0x50 and 300 as FF 01 2C.
     */
    private static void varByte(DataOutputStream out, int value) throws IOException {
        if (value < 255) {
            out.writeByte(value);
        } else {
            out.writeByte(255);
            out.writeShort(value);
        }
    }

    /**
     * Values -127 to 127 take one signed byte. Otherwise -128 is the escape before a full short,
     * so -40 is one byte while -200 (a high-jump y) is 80 FF 38.
     */
    private static void varShort(DataOutputStream out, int value) throws IOException {
        if (value > -128 && value < 128) {
            out.writeByte(value);
        } else {
            out.writeByte(-128);
            out.writeShort(value);
        }
    }

    /** The runner: a 16 x 40 block standing on its origin, its box the block. */
    private static int[] standing(Sheet sheet, int segment, int... lifts) {
        // A lift raises both the drawing and the box, since negative y is up. With lift 12 the
        // frame is drawn at y -12 and the box spans -52 to -12, which tracks a 40-high block on
        // the origin.
        int[] ids = new int[lifts.length];
        for (int i = 0; i < lifts.length; i++) {
            ids[i] = sheet.frame(segment, 0, -lifts[i], 0, -40 - lifts[i], 16, 40);
        }
        return ids;
    }

    private static int[] repeat(int frameId, int count) {
        int[] ids = new int[count];
        Arrays.fill(ids, frameId);
        return ids;
    }

    private static byte[][] runner() throws IOException {
        Blocks blocks = new Blocks();
        int run = blocks.add(RUN, 16, 40, 0, -40);
        int jump = blocks.add(JUMP, 16, 40, 0, -40);
        int slide = blocks.add(SLIDE, 30, 16, 0, -16);
        int stumble = blocks.add(STUMBLE, 16, 40, 0, -40);
        int fall = blocks.add(FALL, 40, 14, 0, -14);
        int swing = blocks.add(SWING, 16, 40, 0, -40);
        int boost = blocks.add(BOOST, 16, 40, 0, -40);
        blocks.add(0x000000, 24, 6, -4, -3); // the shadow, the last segment
        // The arc climbs to 200 and comes back down in 14 steps, which at 80 ms a step lasts 1120
        // ms.
        int[] highJump = {40, 80, 120, 155, 180, 195, 200, 200, 195, 180, 155, 120, 80, 40};
        Sheet sheet = new Sheet();
        // This frame is made first, so it gets frame id 0. Its box is the 40 by 14 block lying on
        // the ground.
        int lying = sheet.frame(fall, 0, 0, 0, -14, 40, 14);
        sheet.sequence(-1, standing(sheet, run, 0, 2, 0, 2));                    // 0 run
        sheet.sequence(-1, standing(sheet, run, 4, 8, 4, 8));                    // 1 flap
        sheet.sequence(1, standing(sheet, jump, 12, 24, 36, 48, 58, 65, 70, 65, 58, 48, 36, 24, 12)); // 2 jump
        sheet.sequence(1, standing(sheet, jump, 30, 20, 10, 0));                 // 3 landing
        int slid = sheet.frame(slide, 0, 0, 0, -16, 30, 16);
        sheet.sequence(-1, slid, slid);                                          // 4 slide
        sheet.sequence(-1, standing(sheet, boost, 0, 3));                        // 5 boost
        sheet.sequence(-1, standing(sheet, boost, 0, 2));                        // 6 sprint
        sheet.sequence(1, standing(sheet, stumble, 0, 2, 4, 2, 0, 2, 4, 2, 0, 2, 4, 2, 0, 0)); // 7 stumble
        sheet.sequence(1, standing(sheet, stumble, 0, 3, 6, 3, 0, 3, 6, 3, 0));  // 8 stumble
        sheet.sequence(1, standing(sheet, jump, highJump));                      // 9 hint
        sheet.sequence(-1, standing(sheet, swing, 0, 4));                        // 10 swing end
        sheet.sequence(-1, standing(sheet, run, 0, 2));                          // 11
        sheet.sequence(1, standing(sheet, jump, highJump));                      // 12 high jump
        int[] falling = standing(sheet, stumble, 0, 4);
        // falling[0] is lift 0 and falling[1] is lift 4. So sequence 13 rises before lying flat
        // and sequence 14 drops from 4 to 0 first.
        sheet.sequence(1, falling[0], falling[1], lying, lying, lying, lying);   // 13 caught
        sheet.sequence(1, falling[1], falling[0], lying, lying, lying, lying);   // 14 knocked down
        sheet.sequence(1, standing(sheet, boost, 10, 20, 30, 20, 10, 0, 0, 0));  // 15 rock boost
        sheet.sequence(-1, standing(sheet, swing, 0, 0));                        // 16 swing
        // 10242 & 1023 is 2, which is the index this PNG gets in main: the runner's sheet is entry
        // 0, the segments 1 and the PNG 2.
        return new byte[][] {sheet.bytes(), blocks.segments(10242 & 1023), blocks.png()};
    }

    private static byte[][] hazards() throws IOException {
        Blocks blocks = new Blocks();
        Sheet sheet = new Sheet();
        // type: colour, width, height, top of the block above the ground
        int[][] types = {
            {0x8B5A2B, 16, 20, 20}, {0xA0522D, 20, 16, 16}, {0x6B4226, 14, 24, 24}, {0xCD853F, 24, 14, 14},
            {0x996633, 18, 18, 18}, {0xC02020, 30, 16, 44}, {0x404040, 12, 16, 16}, {0xD02060, 40, 14, 42},
            {0x606060, 16, 16, 16}, {0x2040A0, 20, 12, 12}};
        int[] frames = new int[types.length];
        for (int t = 0; t < types.length; t++) {
            int[] type = types[t];
            int segment = blocks.add(type[0], type[1], type[2], 0, 0);
            // Each block is drawn with its top `top` above the origin. Type 0 (height 20, top 20)
            // stands on the ground, while type 5 (height 16, top 44) spans 44 to 28 above it.
            frames[t] = sheet.frame(segment, 0, -type[3], 0, -type[3], type[1], type[2]);
        }
        // Types 0 to 7 each get a two-step sequence with the same id; sequences 8 to 13 reuse the
        // frames of types 8 and 9.
        for (int t = 0; t < 8; t++) {
            sheet.sequence(-1, frames[t], frames[t]);
        }
        sheet.sequence(1, repeat(frames[8], 4));                                 // 8
        sheet.sequence(-1, frames[8], frames[8]);                                // 9
        sheet.sequence(1, repeat(frames[8], 12));                                // 10 the fall
        sheet.sequence(-1, frames[8], frames[8]);                                // 11
        sheet.sequence(1, repeat(frames[9], 4));                                 // 12
        sheet.sequence(-1, frames[9], frames[9]);                                // 13
        // 10245 & 1023 is 5, the index of this PNG, because the hazards' entries follow the
        // runner's at 3, 4 and 5.
        return new byte[][] {sheet.bytes(), blocks.segments(10245 & 1023), blocks.png()};
    }

    private static byte[][] tokens() throws IOException {
        Blocks blocks = new Blocks();
        Sheet sheet = new Sheet();
        int coin = blocks.add(0xFFC000, 12, 12, 1, 0);
        int rock = blocks.add(0x808080, 15, 15, 0, 0);
        sheet.sequence(-1, sheet.frame(coin, 0, 0, 0, 0, 0, 0));                 // 0 coin
        sheet.sequence(-1, sheet.frame(rock, 0, 0, 0, 0, 0, 0));                 // 1 rock
        // 10248 & 1023 is 8, this PNG's index after the hazards.
        return new byte[][] {sheet.bytes(), blocks.segments(10248 & 1023), blocks.png()};
    }

    /** A format 0 MIDI file playing the notes one after another, a quarter note each. */
    private static byte[] midi(int... notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // At delta 0, program change 0 goes to channel 0.
        track.write(new byte[] {0, (byte) 0xC0, 0});
        for (int note : notes) {
            // Each note switches on at velocity 100 and off after 96 ticks, which is one quarter
            // at the header's 96 ticks per quarter. Both the delta and the note must stay below
            // 128 to fit in one byte.
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0});
        }
        // This is the end-of-track meta event, which a MIDI track needs to close.
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        // The track was built first so its byte length is known before the chunk header is
        // written.
        out.writeInt(track.size());
        track.writeTo(out);
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        for (byte[][] set : new byte[][][] {runner(), hazards(), tokens()}) {
            for (byte[] entry : set) {
                entries.add(entry);
            }
        }
        entries.add(midi(60, 64, 67, 72, 67, 64));                               // 10249 music
        entries.add(midi(40, 36));                                               // 10250 effect
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The pack header is a byte 1, the entry count and each entry's length. Then come one zero
        // byte per entry and the total length, followed by the entries in order. That order fixes
        // the image indices above and makes the tunes entries 9 and 10.
        out.writeByte(1);
        out.writeShort(entries.size());
        int total = 0;
        for (byte[] entry : entries) {
            out.writeInt(entry.length);
            total += entry.length;
        }
        out.write(new byte[entries.size()]);
        out.writeInt(total);
        for (byte[] entry : entries) {
            out.write(entry);
        }
        try (FileOutputStream file = new FileOutputStream("src/main/resources/RP10.rp")) {
            bytes.writeTo(file);
        }
    }
}
