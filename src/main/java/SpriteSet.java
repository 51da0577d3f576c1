/*
 * Holds an animated sprite set decoded from a packed resource: sequences of timed steps, frames
 * made of positioned part sprites, and hitboxes for each frame. load fills parallel arrays whose
 * ints pack several fields, and drawFrame, computeBounds, collectHitboxes and duration unpack them
 * when used. frameRanges packs a part start in the upper 16 bits, a hitbox count in bits 8 to 15
 * and a part count in the low 8 bits. Each partRefIndex entry packs a part index from bit 22 up,
 * signed 10-bit x and y offsets in bits 12 to 21 and 2 to 11, and two orientation bits. The static
 * reader is shared during load.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSet {
    public Sprite[] parts;
    /**
     * Upper 16 bits hold the first step, the low 10 bits the step count, and bits 10 to 15 a
     * further 6-bit field.
     */
    public int[] sequenceInfo;
    /**
     * A zero entry means the duration has not been computed yet.
     */
    public int[] durationCache;
    /**
     * The low 6 bits of each step index stepTimes.
     */
    public byte[] stepInfo;
    public int[] stepFrames;
    /**
     * Index of each frame's first hitbox, the running total of the per-frame hitbox counts.
     */
    public char[] hitboxStarts;
    public int[] frameRanges;
    public int[] partRefIndex;
    /**
     * Packs a signed 11-bit x in bits 21 to 31, a signed 11-bit y in bits 10 to 20, and width in
     * the low 10 bits.
     */
    public int[] hitboxBounds;
    /**
     * Height sits from bit 6 up, bit 5 marks a circle, and bits 0 to 4 hold the tag.
     */
    public char[] hitboxAttrs;
    public char[] stepTimes;
    private SpriteFrame[] frameCache;

    private static int[] scratchBounds = new int[4];

    public final SpriteFrame getFrame(int frame) {
        // The cache is created on first use, and each frame's SpriteFrame is built once and
        // reused.
        if(frameCache == null) frameCache = new SpriteFrame[frameCount()];

        SpriteFrame frameObj;
        if((frameObj = frameCache[frame]) == null) {
            // The same static scratchBounds array is passed to every new SpriteFrame.
            computeBounds(frame, 0, scratchBounds);
            frameObj = new SpriteFrame(this, frame, scratchBounds);
            frameCache[frame] = frameObj;
        }

        return frameObj;
    }

    private void computeBounds(int frame, int orientation, int[] out) {
        int info = frameRanges[frame];
        int start = info >>> 16;
        int end = start + (info & 255);
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;

        while(start < end) {
            int ref;
            // & binds before ^, so the part's own orientation bits are combined with the caller's
            // by XOR.
            int orient = (ref = partRefIndex[start++]) & 3 ^ orientation;
            Sprite part;
            int x = (part = parts[ref >>> 22]).offsetX + (ref << 10 >> 22);
            int y = part.offsetY + (ref << 20 >> 22);
            // Bit value 2 mirrors horizontally: a part at x 5 and width 10 then spans -15 to -5.
            if((orient & 2) != 0) {
                x = -(x + part.width);
            }

            if((orient & 1) != 0) {
                y = -(y + part.height);
            }

            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x + part.width);
            maxY = Math.max(maxY, y + part.height);
        }

        out[0] = minX;
        out[1] = minY;
        // A frame with no parts gives width and height 0, while out[0] and out[1] keep
        // Integer.MAX_VALUE.
        out[2] = minX == Integer.MAX_VALUE && maxX == Integer.MIN_VALUE ? 0 : maxX - minX;
        out[3] = minY == Integer.MAX_VALUE && maxY == Integer.MIN_VALUE ? 0 : maxY - minY;
    }

    public final int collectHitboxes(int frame, int orientation, Hitbox[] out, int wantedTag) {
        int start = hitboxStarts[frame];
        int end = start + (frameRanges[frame] >> 8 & 255);
        int count = 0;

        // Fills at most out.length boxes, and a negative wantedTag accepts every tag.
        while(start < end && count < out.length) {
            int position;
            int x = (position = hitboxBounds[start]) >> 21;
            int y = position << 11 >> 21;
            int w = position & 1023;
            char attr;
            // start is advanced here, before the tag filter, so the continue above cannot loop
            // forever.
            int h = (attr = hitboxAttrs[start++]) >> 6;
            int tag = attr & 31;
            boolean circle = (attr & 32) != 0;
            if(wantedTag >= 0 && tag != wantedTag) {
                continue;
            }

            Hitbox box = out[count];
            if(orientation != 0) {
                // Bit value 4 swaps the axes: the position comes from resolveX and resolveY and
                // width and height trade places.
                if((orientation & 4) != 0) {
                    box.posX = resolveX(x, y, w, h, orientation);
                    box.posY = resolveY(x, y, w, h, orientation);
                    int swap = w;
                    w = h;
                    h = swap;
                } else {
                    box.posX = (orientation & 2) == 0 ? x : -(x + w);
                    box.posY = (orientation & 1) == 0 ? y : -(y + h);
                }
            } else {
                box.posX = x;
                box.posY = y;
            }

            box.width = w;
            box.height = h;
            box.shape = circle ? Hitbox.CIRCLE : Hitbox.RECTANGLE;
            box.tag = tag;
            ++count;
        }

        return count;
    }

    private int sequenceCount() {
        return sequenceInfo.length;
    }

    private int frameCount() {
        return frameRanges.length;
    }

    public final int hitboxCount(int frame) {
        return frameRanges[frame] >> 8 & 255;
    }

    private int stepCount(int sequence) {
        return sequenceInfo[sequence] & 1023;
    }

    public final void drawFrame(Graphics graphics, int frame, int x, int y, int orientation) {
        int info = frameRanges[frame];
        int start = info >>> 16;
        int end = start + (info & 255);

        while(start < end) {
            Sprite part;
            int ref = partRefIndex[start++];
            int offX = ref << 10 >> 22;
            int offY = ref << 20 >> 22;
            part = parts[ref >>> 22];
            // Parts are shared objects, so the frame's offset is added only for this draw and
            // removed afterwards.
            part.offsetX += offX;
            part.offsetY += offY;
            part.draw(graphics, x, y, ref & 3 ^ orientation);
            part.offsetX -= offX;
            part.offsetY -= offY;
        }

    }

    private static int resolveX(int baseX, int baseY, int width, int height, int orientation) {
        int result;
        if((orientation & 4) != 0) {
            result = (orientation & 1) == 0 ? baseY : -(baseY + height);
        } else {
            result = (orientation & 2) == 0 ? baseX : -(baseX + width);
        }

        return result;
    }

    private static int resolveY(int baseX, int baseY, int width, int height, int orientation) {
        int result;
        if((orientation & 4) != 0) {
            result = (orientation & 2) == 0 ? baseX : -(baseX + width);
        } else {
            result = (orientation & 1) == 0 ? baseY : -(baseY + height);
        }

        return result;
    }

    public final int duration(int sequence) {
        int duration = 0;
        // Out-of-range sequences return 0; a sequence whose steps total 0 is recomputed on every
        // call because 0 means not cached.
        if(sequence < 0 || sequence >= sequenceCount() || (duration = durationCache[sequence]) != 0) return duration;

        int start = sequenceInfo[sequence] >>> 16;
        int n = stepCount(sequence);

        while(--n >= 0) {
            // Adds the time of each step, looked up by the step byte's low 6 bits.
            duration += stepTimes[stepInfo[start + n] & 63];
        }

        durationCache[sequence] = duration;
        return duration;
    }

    private static DataInputStream reader;

    public static SpriteSet load(int id) {
        SpriteSet sprite = new SpriteSet();

        try {
            reader = ResourceLoader.openStream(id);
            // Skips one leading byte of the stream.
            reader.read();
            int value = reader.readChar();
            sprite.sequenceInfo = new int[value];
            sprite.durationCache = new int[value];
            // Returns the total step count, which sizes the step arrays.
            int total = readRunLengths(sprite.sequenceInfo);

            int i;
            for(i = 0; i < value; ++i) {
                sprite.sequenceInfo[i] |= (63 & readVarShort()) << 10;
            }

            sprite.stepInfo = new byte[total];
            sprite.stepFrames = new int[total];

            for(i = 0; i < total; ++i) {
                sprite.stepInfo[i] = (byte)(value = readVarByte());
                // Bits above the low byte of an escaped value become the low bits of stepFrames
                // before readHighBits adds more fields.
                sprite.stepFrames[i] = value >> 8;
            }

            readHighBits(sprite.stepFrames);
            char count = reader.readChar();
            sprite.hitboxStarts = new char[count];
            sprite.frameRanges = new int[count];
            total = readRunLengths(sprite.frameRanges);
            sprite.partRefIndex = new int[total];
            int bits = 0;

            // Orientation flags are packed four to a byte, two bits each
            for(i = 0; i < total; ++i) {
                if(bits == 0) {
                    value = readVarByte();
                    bits = 8;
                }

                bits -= 2;
                sprite.partRefIndex[i] = 3 & value >> bits;
            }

            readHighBits(sprite.partRefIndex);
            int positionCount = 0;

            // Per-frame hitbox counts 2, 0 and 3 give start indices 0, 2 and 2 and 5 hitboxes in
            // all.
            for(i = 0; i < count; ++i) {
                value = readVarByte();
                sprite.frameRanges[i] |= value << 8;
                sprite.hitboxStarts[i] = (char)positionCount;
                positionCount += value;
            }

            sprite.hitboxBounds = new int[positionCount];
            sprite.hitboxAttrs = new char[positionCount];

            // Hitbox fields are stored one plane at a time: all x values, then all y values, then
            // all widths.
            for(i = 0; i < positionCount; ++i) {
                sprite.hitboxBounds[i] = readVarShort() << 21;
            }

            for(i = 0; i < positionCount; ++i) {
                sprite.hitboxBounds[i] |= readVarShort() << 21 >>> 11;
            }

            for(i = 0; i < positionCount; ++i) {
                sprite.hitboxBounds[i] |= readVarByte();
            }

            // Heights are read first, then tags and circle flags are ORed into the low 6 bits.
            for(i = 0; i < positionCount; ++i) {
                sprite.hitboxAttrs[i] = (char)(readVarByte() << 6);
            }

            for(i = 0; i < positionCount; ++i) {
                sprite.hitboxAttrs[i] |= (char)readVarByte();
            }

            count = reader.readChar();
            sprite.stepTimes = new char[count];

            for(i = 0; i < count; ++i) {
                sprite.stepTimes[i] = (char)readVarByte();
            }
        } catch(Exception ignored) {

        }

        reader = null;
        return sprite;
    }

    // An unsigned byte of 255 escapes to a following 16-bit value
    private static int readVarByte() throws Exception {
        int value;
        if((value = reader.read()) == 255) {
            value = reader.readChar();
        }

        return value;
    }

    // A signed byte of -128 escapes to a following 16-bit value
    private static int readVarShort() throws Exception {
        byte value;
        if((value = reader.readByte()) == -128) {
            return reader.readShort();
        }

        return value;
    }

    /**
     * Stores each entry as (running offset << 16) | length and returns the total; lengths 3 and 2
     * give {3, 3<<16 | 2} and return 5.
     */
    private static int readRunLengths(int[] out) throws Exception {
        int offset = 0;
        int i = 0;

        while(i < out.length) {
            int len = readVarByte();
            out[i++] = offset << 16 | len;
            offset += len;
        }

        return offset;
    }

    /**
     * Adds three planes: an unsigned value from bit 22 up, then two signed values truncated to 10
     * bits in bits 12 to 21 and 2 to 11.
     */
    private static void readHighBits(int[] out) throws Exception {
        int length = out.length;
        int i = 0;

        while(i < length) {
            out[i++] |= readVarByte() << 22;
        }

        i = 0;

        while(i < length) {
            out[i++] |= readVarShort() << 22 >>> 10;
        }

        i = 0;

        while(i < length) {
            out[i++] |= readVarShort() << 22 >>> 20;
        }

    }
}
