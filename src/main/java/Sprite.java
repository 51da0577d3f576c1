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

    static {
        short[] n = new short[4];
        n[1] = 16384;
        n[2] = 8192;
        n[3] = 24576;
    }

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

    public final int getX(int n) {
        int n2;
        short n3;
        if ((n & 2) == 0) {
            n2 = this.offsetX;
        } else {
            n2 = -((n3 = this.offsetX) + this.width);
        }
        return n2;
    }

    public final int getY(int n) {
        int n2;
        short n3;
        if ((n & 1) == 0) {
            n2 = this.offsetY;
        } else {
            n2 = -((n3 = this.offsetY) + this.height);
        }
        return n2;
    }

    public static void flipPixels(int[] array, int n, int n2, int n3) {
        if (n3 == 3) {
            reverseArray(array);
            return;
        }
        if ((n3 & 2) != 0) {
            flipHorizontal(array, n, n2);
        }
        if ((n3 & 1) != 0) {
            flipVertical(array, n, n2);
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

    public static void flipPixels(byte[] array, int n, int n2, int n3) {
        if (n3 == 3) {
            reverseArray(array);
            return;
        }
        if ((n3 & 2) != 0) {
            flipHorizontal(array, n, n2);
        }
        if ((n3 & 1) != 0) {
            flipVertical(array, n, n2);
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

    public void draw(final Graphics graphics, int n, int n2, final int n3) {
        final int width = this.width;
        final int height = this.height;
        final int srcX = this.srcX;
        final int srcY = this.srcY;
        n += ((n3 & 2) == 0) ? this.offsetX : (-(this.offsetX + width));
        n2 += ((n3 & 1) == 0) ? this.offsetY : (-(this.offsetY + height));
        if (width <= 0 || height <= 0) {
            return;
        }
        graphics.drawRegion(this.image, srcX, srcY, width, height, n3, n, n2, 20);
    }

    public static void loadImages(final Sprite[] array, final int n, final byte[] array2) {
        final Image loadImageFrom = ResourceLoader.loadImageFrom(n, array2);
        for (int i = 0; i < array.length; ++i) {
            array[i].image = loadImageFrom;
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
        this.frameIndex = (short)(array[8] & 0x7FFF);
        this.frameRate = array[9];
        this.mirrorFlag = (byte)(array[8] >>> 15);
    }

    public void run() {
        BaseScreen.host.midlet.notifyDestroyed();
    }

    public Sprite createVariant() {
        final PaletteSprite paletteSprite;
        paletteSprite = new PaletteSprite(this);
        return paletteSprite;
    }

    public boolean isPaletted() {
        return false;
    }

    public void setAlpha(final int n) {
    }

    public static void makeVariants(final Sprite[] array) {
        if (array.length <= 0 || array[0].isPaletted()) {
            return;
        }
        for (int i = 0; i < array.length; ++i) {
            array[i] = array[i].createVariant();
        }
    }
}
