/*
 * Measures and draws text either with a platform Font or with a bitmap font of Sprite glyphs;
 * whenever glyphs is set, glyph mode is used. Glyph mode finds each char with an optional CharMap
 * lookup and then a binary search over glyph codes, which needs the array ordered by code. It
 * reads font-wide values from the frameRate of fixed glyph slots: 0 height, 1 baseline, 2 advance
 * for unknown chars, 6 a kerning value. Text is first copied into a static char buffer shared by
 * all instances. Anchors use the Graphics bit values 64 baseline, 32 bottom, 8 right and 1
 * horizontal centre.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    private Font font;
    private int fontId;
    /**
     * Set only by create; when true, the Font path draws in color and then restores the previous
     * color.
     */
    private boolean useColor;
    private int color;
    public Sprite[] glyphs;

    /**
     * Font style bytes indexed by font id and split with masks 96 for face, 7 for style and 24 for
     * size; for example, 9 gives system face, bold, small size.
     */
    private static byte[] fontStyles;
    private CharMap charMap;
    private static char[] charBuffer;

    public TextRenderer() {
        font = Font.getFont(0, 0, 0);
        // Matches fontStyles[1], which is 0, so setFontId(1) skips the lookup and keeps this
        // default font.
        fontId = 1;
    }

    public static TextRenderer create(int fontId, int color) {
        TextRenderer renderer = new TextRenderer();
        renderer.setFontId(fontId);
        renderer.setColor(color);
        return renderer;
    }

    private void setColor(int rgb) {
        // Removes any alpha byte so the value compares with Graphics.getColor, which also carries
        // no alpha.
        color = rgb & 16777215;
        useColor = true;
    }

    public static TextRenderer createFromGlyphs(Sprite[] glyphList) {
        TextRenderer renderer = new TextRenderer();
        renderer.setGlyphs(glyphList);
        return renderer;
    }

    private void setFontId(int id) {
        // Choosing a font id always switches back to Font mode; ids outside 0 to 5 throw
        // ArrayIndexOutOfBoundsException.
        glyphs = null;
        if(fontId != id) {
            fontId = id;
            if(fontStyles == null) {
                byte[] styles;
                (styles = new byte[6])[0] = 8;
                styles[2] = 16;
                styles[3] = 9;
                styles[4] = 1;
                styles[5] = 17;
                fontStyles = styles;
            }

            byte style = fontStyles[id];
            font = Font.getFont(style & 96, style & 7, style & 24);
        }
    }

    public final boolean hasGlyphs() {
        return glyphs != null;
    }

    private void setGlyphs(Sprite[] glyphList) {
        // A frameRate of 255 in slot 3 marks an array not yet converted; setting it to 0 makes the
        // conversion run only once per array.
        if((glyphs = glyphList) != null && glyphList[3].frameRate == 255) {
            glyphList[3].frameRate = 0;
            short code = 0;

            // Glyph codes are stored as deltas; accumulate them into absolute codes
            for(int i = 0; i < glyphList.length; ++i) {
                Sprite glyph = glyphList[i];
                // offsetX and offsetY hold the high and low bytes of the change from the previous
                // code; deltas (0,32) then (0,1) give codes 32 and 33.
                code = (short)(code + (glyph.offsetX << 8) + (glyph.offsetY & 255));
                // The real drawing offsets are restored from frameTime and frameCount, and
                // frameTime then holds the char code.
                glyph.offsetX = glyph.frameTime;
                glyph.offsetY = glyph.frameCount;
                glyph.frameTime = code;
            }

        }
    }

    private Sprite glyphFor(char ch) {
        Sprite result = null;
        if(glyphs != null) {
            if(charMap != null) {
                // A CharMap hit skips the binary search.
                result = (Sprite)charMap.get(ch);
            }

            if(result == null) {
                int low = 0;
                int high = glyphs.length - 1;

                while(low <= high) {
                    int mid = low + high >> 1;
                    char code;
                    if((code = (char)glyphs[mid].frameTime) < ch) {
                        low = mid + 1;
                        continue;
                    }

                    if(code <= ch) {
                        return glyphs[mid];
                    }

                    high = mid - 1;
                }

                // Returns null when no glyph has the char's code.
                return result;
            }
        }

        return result;
    }

    private int getBaseline() {
        int result = 0;
        if(glyphs != null) {
            result = glyphs[1].frameRate; // baseline metric in glyph sprite
        } else if(font != null) {
            result = font.getBaselinePosition();
        }

        return result;
    }

    private boolean hasKerning() {
        return getKerning() != 0;
    }

    private int getKerning() {
        short value = 0;
        if(glyphs != null) {
            value = glyphs[6].frameRate;
        }
        return value;
    }

    public final int getHeight() {
        int height = 0;
        if(glyphs != null) {
            height = glyphs[0].frameRate;
        } else if(font != null) {
            height = font.getHeight();
        }

        return height;
    }

    public final int charWidth(char ch) {
        ensureBuffer(1);
        charBuffer[0] = ch;
        return measureChars(charBuffer, 0, 1);
    }

    public final int stringWidth(String text) {
        return measure(text, 0, text.length());
    }

    private int measure(String text, int start, int length) {
        copyToBuffer(text, start, length);
        return measureChars(charBuffer, 0, length);
    }

    private int measureChars(char[] chars, int offset, int length) {
        int i = offset;
        int result = 0;
        Sprite glyph;
        if(glyphs != null) {
            int end = length + offset;

            while(i < end) {
                char ch = chars[i++];
                glyph = glyphFor(ch);
                // Adds each glyph's frameIndex as its advance, and slot 2's value for chars with
                // no glyph.
                result += glyph != null ? glyph.frameIndex : glyphs[2].frameRate;
            }
        } else if(length != 0 && font != null) {
            result = font.charsWidth(chars, offset, length);
        }

        return result;
    }

    private int leftBearing(char[] chars, int index) {
        short bearing = 0;
        Sprite glyph;
        // Returns 0 in Font mode, for an index past the array, or for a char with no glyph.
        if(glyphs != null && index < chars.length && (glyph = glyphFor(chars[index])) != null) {
            bearing = glyph.offsetX;
        }

        return bearing;
    }

    private int measureWithBearing(char[] chars, int offset, int length, int bearing) {
        int i = offset;
        if(glyphs != null) {
            length += offset;
            int advance = 0;
            int width = 0;

            Sprite glyph;
            for(; i < length; ++i) {
                if((glyph = glyphFor(chars[i])) != null) {
                    // width follows the right edge of the last found glyph, not the total advance;
                    // advances 7 and 7 with a last glyph at offset 0 and width 5 give 12, not 14.
                    width = advance + (glyph.offsetX + glyph.width);
                    advance += glyph.frameIndex;
                } else {
                    advance += glyphs[2].frameRate;
                }
            }

            if(bearing < 0) {
                // A negative first-glyph bearing widens the result by its size, so -2 turns 12
                // into 14.
                width -= bearing;
            }

            return width;
        } else {
            return measureChars(chars, offset, length);
        }
    }

    public final void drawTextRegion(Graphics graphics, String text, int start, int length, int x, int y, int anchor) {
        copyToBuffer(text, start, length);
        renderChars(graphics, charBuffer, 0, length, x, y, anchor);
    }

    public final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        int length = text.length();
        copyToBuffer(text, 0, length);
        renderChars(graphics, charBuffer, 0, length, x, y, anchor);
    }

    private void renderChars(Graphics graphics, char[] chars, int offset, int length, int x, int y, int anchor) {
        if((anchor & 64) != 0) {
            y -= getBaseline();
        } else if((anchor & 32) != 0) {
            y -= getHeight();
        }

        // Right alignment moves x by the full width and horizontal centre by half (>> 1); a width
        // of 40 gives 40 or 20.
        if((anchor & 9) != 0) {
            int bearing = leftBearing(chars, offset);
            // A non-zero kerning value measures by advance sums; otherwise the visible right edge
            // is used.
            x -= (hasKerning() ? measureChars(chars, offset, length) : measureWithBearing(chars, offset, length, bearing)) >> (anchor & 1);
        }

        if(glyphs != null) {
            length += offset;

            while(offset < length) {
                Sprite glyph;
                if((glyph = glyphFor(chars[offset++])) != null) {
                    glyph.draw(graphics, x, y, 0);
                    x += glyph.frameIndex;
                } else {
                    x += glyphs[2].frameRate;
                }
            }
        } else if(length != 0 && font != null) {
            if(graphics.getFont() != font) {
                graphics.setFont(font);
            }

            int previousColor = 0;
            // previousColor is read only when useColor is set, so the restore below runs only in
            // that case.
            if(useColor && (previousColor = graphics.getColor() & 16777215) != color) {
                graphics.setColor(color);
            }

            // Anchor 20 is TOP|LEFT, because x and y were already adjusted for the requested
            // anchor.
            graphics.drawChars(chars, offset, length, x, y, 20);
            if(useColor && previousColor != color) {
                graphics.setColor(previousColor);
            }

        }
    }

    private static void ensureBuffer(int size) {
        // The buffer only grows, and its old contents are dropped when it is replaced.
        if(charBuffer == null || charBuffer.length < size) {
            charBuffer = new char[size];
        }

    }

    private void copyToBuffer(String text, int start, int length) {
        ensureBuffer(length);
        text.getChars(start, start + length, charBuffer, 0);
    }
}
