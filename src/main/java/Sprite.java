/*
 * Describes one frame as a region of a shared image, plus drawing offsets, size and frame timing.
 * It draws the frame with drawRegion, mirroring offsets for the flip bits of transform: 2 for
 * horizontal, 1 for vertical. Static helpers flip int and byte pixel buffers in place for the
 * alpha-capable subclass, and makeVariants swaps an array of plain sprites for PaletteSprite
 * copies. run ends the application through the host midlet.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends RectPool implements Runnable {
    public short offsetX;
    public short offsetY;
    public short width;
    public short height;
    public short frameTime;
    public short frameCount;
    public short frameIndex;
    public short frameRate;
    public byte mirrorFlag;
    public short srcX;
    public short srcY;
    public Image image;

    /**
     * Copies layout and timing fields only; the target's srcX, srcY and image are left untouched.
     */
    public final void copyTo(Sprite sprite) {
        sprite.offsetX = this.offsetX;
        sprite.offsetY = this.offsetY;
        sprite.width = this.width;
        sprite.height = this.height;
        sprite.frameTime = this.frameTime;
        sprite.frameCount = this.frameCount;
        sprite.frameIndex = this.frameIndex;
        sprite.frameRate = this.frameRate;
        sprite.mirrorFlag = this.mirrorFlag;
    }

    /**
     * With the horizontal bit set, the offset is mirrored around 0. For example, offsetX -5 and
     * width 20 give -15, so the region spans -15..5 instead of -5..15.
     */
    public final int getX(int transform) {
        int x;
        if ((transform & 2) == 0) {
            x = this.offsetX;
        } else {
            x = -(this.offsetX + this.width);
        }
        return x;
    }

    public final int getY(int transform) {
        int y;
        if ((transform & 1) == 0) {
            y = this.offsetY;
        } else {
            y = -(this.offsetY + this.height);
        }
        return y;
    }

    public static void flipPixels(int[] array, int width, int height, int transform) {
        // Both flips together equal a 180-degree turn, which is the same as reversing the whole
        // row-major array.
        if (transform == 3) {
            reverseArray(array);
            return;
        }
        if ((transform & 2) != 0) {
            flipHorizontal(array, width, height);
        }
        if ((transform & 1) != 0) {
            flipVertical(array, width, height);
        }
    }

    public static void reverseArray(int[] array) {
        int n = 0;
        int i = array.length - 1;
        while (n < i) {
            final int n2 = array[n];
            array[n] = array[i];
            array[i] = n2;
            ++n;
            --i;
        }
    }

    public static void flipHorizontal(int[] array, int n, int n2) {
        // Works row by row, swapping from both ends width / 2 times. The middle column of an odd
        // width stays in place.
        int n3 = 0;
        for (int i = 0; i < n2; ++i, n3 += n) {
            int n4 = n3;
            int n5 = n3 + n - 1;
            for (int n6 = n >>> 1, j = 0; j < n6; ++j, ++n4, --n5) {
                final int n7 = array[n4];
                array[n4] = array[n5];
                array[n5] = n7;
            }
        }
    }

    public static void flipVertical(int[] array, int i, int n) {
        // Works column by column, swapping top and bottom entries one row stride apart, height / 2
        // times.
        int n2 = 0;
        while (n2 < i) {
            int n3 = n2;
            for (int n4 = n2 + i * (n - 1), n5 = n >>> 1, k = 0; k < n5; ++k, n3 += i, n4 -= i) {
                final int n6 = array[n3];
                array[n3] = array[n4];
                array[n4] = n6;
            }
            ++n2;
        }
    }

    /**
     * Byte version of the int helpers, which PaletteSprite uses to keep its alpha mask aligned
     * with its pixels.
     */
    public static void flipPixels(byte[] array, int width, int height, int transform) {
        if (transform == 3) {
            reverseArray(array);
            return;
        }
        if ((transform & 2) != 0) {
            flipHorizontal(array, width, height);
        }
        if ((transform & 1) != 0) {
            flipVertical(array, width, height);
        }
    }

    public static void reverseArray(byte[] array) {
        int n = 0;
        int i = array.length - 1;
        while (n < i) {
            final byte b = array[n];
            array[n] = array[i];
            array[i] = b;
            ++n;
            --i;
        }
    }

    public static void flipHorizontal(byte[] array, int n, int n2) {
        int n3 = 0;
        for (int i = 0; i < n2; ++i, n3 += n) {
            int n4 = n3;
            int n5 = n3 + n - 1;
            for (int n6 = n >>> 1, j = 0; j < n6; ++j, ++n4, --n5) {
                final byte b = array[n4];
                array[n4] = array[n5];
                array[n5] = b;
            }
        }
    }

    public static void flipVertical(byte[] array, int i, int n) {
        int n2 = 0;
        while (n2 < i) {
            int n3 = n2;
            for (int n4 = n2 + i * (n - 1), n5 = n >>> 1, k = 0; k < n5; ++k, n3 += i, n4 -= i) {
                final byte b = array[n3];
                array[n3] = array[n4];
                array[n4] = b;
            }
            ++n2;
        }
    }

    public void draw(final Graphics graphics, int x, int y, final int transform) {
        // Offsets are applied before the size check, and anchor 20 is Graphics.TOP |
        // Graphics.LEFT.
        x += ((transform & 2) == 0) ? this.offsetX : (-(this.offsetX + this.width));
        y += ((transform & 1) == 0) ? this.offsetY : (-(this.offsetY + this.height));
        if (this.width <= 0 || this.height <= 0) {
            return;
        }
        graphics.drawRegion(this.image, this.srcX, this.srcY, this.width, this.height, transform, x, y, 20);
    }

    public static void loadImages(final Sprite[] sprites, final int imageId, final byte[] palette) {
        // All sprites in the array share one image, loaded with the given palette.
        final Image image = ResourceLoader.loadImageFrom(imageId, palette);
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i].image = image;
        }
    }

    public final void readFields(final short[] array) {
        this.offsetX = array[0];
        this.offsetY = array[1];
        this.srcX = array[2];
        this.srcY = array[3];
        this.width = array[4];
        this.height = array[5];
        this.frameTime = array[6];
        this.frameCount = array[7];
        // Element 8 packs the frame index in its low 15 bits and a flag in the top bit, so 0x8003
        // gives frameIndex 3. The short is sign-extended before >>> 15, so mirrorFlag becomes
        // (byte)0x1FFFF = -1 when the top bit is set, and 0 when it is not.
        this.frameIndex = (short)(array[8] & 0x7FFF);
        this.frameRate = array[9];
        this.mirrorFlag = (byte)(array[8] >>> 15);
    }

    public void run() {
        BaseScreen.host.midlet.notifyDestroyed();
    }

    /**
     * Plain sprites return a new PaletteSprite, while PaletteSprite returns itself.
     */
    public Sprite createVariant() {
        return new PaletteSprite(this);
    }

    public boolean isPaletted() {
        return false;
    }

    public void setAlpha(final int alpha) {
    }

    public static void makeVariants(final Sprite[] array) {
        // Only the first element is checked. An empty array, or one whose first sprite is already
        // paletted, is left as it is.
        if (array.length <= 0 || array[0].isPaletted()) {
            return;
        }
        for (int i = 0; i < array.length; ++i) {
            array[i] = array[i].createVariant();
        }
    }
}
