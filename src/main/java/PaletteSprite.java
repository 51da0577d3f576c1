/*
 * Keeps a private ARGB copy of a sprite's image region so it can be drawn with a changeable alpha
 * and flip. The pixel buffer is modified in place. applyTransform flips it only by the difference
 * from the last transform, and applyAlpha rewrites its alpha bytes only when the alpha has
 * changed. Drawing again with unchanged settings therefore costs just the drawPixels call.
 */
import javax.microedition.lcdui.Graphics;

public final class PaletteSprite extends Sprite {
    /**
     * alpha and lastAlpha are unsigned bytes held as signed, so -1 means 255. A lastAlpha of 0
     * marks pixels not yet analysed, and an alpha of 0 hides the sprite.
     */
    private byte alpha;
    private byte lastAlpha;
    private byte lastTransform;
    private int[] pixels;
    private byte[] alphaMask;

    public PaletteSprite(final Sprite sprite) {
        this.alpha = -1;
        sprite.copyTo(this);
        loadPixels(sprite);
    }

    private PaletteSprite() {
        this.alpha = -1;
    }

    private void loadPixels(final Sprite sprite) {
        this.pixels = new int[this.width * this.height];
        BaseScreen.getPixels(sprite.image, this.pixels, 0, this.width, sprite.srcX, sprite.srcY, this.width, this.height);
    }

    private void applyAlpha() {
        if (this.alpha == 0) {
            return;
        }
        if (this.lastAlpha == 0) {
            if ((this.alpha & 0xFF) == 0xFF) {
                return;
            }
            this.analyzeAlpha();
            this.lastAlpha = -1;
        }
        if (this.alphaMask != null) {
            // n holds (alpha + 1) << 16, so mask * n has mask * (alpha + 1) / 256 in its top byte.
            // For example, mask 255 with alpha 127 gives 32640 << 16, whose top byte is 127.
            final int n = ((this.alpha & 0xFF) + 1) << 16;
            for (int i = this.pixels.length - 1; i >= 0; --i) {
                this.pixels[i] = (((this.alphaMask[i] & 0xFF) * n & 0xFF000000) | (this.pixels[i] & 0xFFFFFF));
            }
        }
        else {
            // Here every pixel has alpha 0xFF or is the marker 16711935, so XORing the top byte
            // with alpha ^ lastAlpha turns lastAlpha into alpha. Going from 0xFF to 0x80, the XOR
            // value is 0x7F. Marker pixels are skipped, so their top byte stays 0.
            final int n2 = (this.alpha ^ this.lastAlpha) << 24;
            for (int j = this.pixels.length - 1; j >= 0; --j) {
                if (this.pixels[j] != 16711935) {
                    this.pixels[j] ^= n2;
                }
            }
        }
        this.lastAlpha = this.alpha;
    }

    private void analyzeAlpha() {
        boolean partialAlpha = false;
        for (int i = this.pixels.length - 1; i >= 0; --i) {
            final int n;
            // Any alpha strictly between 0 and 255 means the original alphas must be kept in
            // alphaMask. Otherwise every pixel is forced to opaque or to the marker value.
            if ((n = this.pixels[i] >>> 24) != 0 && n != 255) {
                partialAlpha = true;
                break;
            }
        }
        if (partialAlpha) {
            this.alphaMask = new byte[this.pixels.length];
            for (int j = this.pixels.length - 1; j >= 0; --j) {
                this.alphaMask[j] = (byte)(this.pixels[j] >>> 24);
            }
        }
        else {
            for (int k = this.pixels.length - 1; k >= 0; --k) {
                final int n2;
                if (((n2 = this.pixels[k]) & 0xFF000000) != 0x0) {
                    this.pixels[k] = (0xFF000000 | (n2 & 0xFFFFFF));
                }
                else {
                    this.pixels[k] = 16711935;
                }
            }
        }
    }

    @Override
    public final void draw(final Graphics graphics, final int x, final int y, final int transform) {
        if (this.alpha == 0) {
            return;
        }
        this.drawInternal(graphics, x + this.getX(transform), y + this.getY(transform), transform);
    }

    private void drawInternal(final Graphics graphics, int x, int y, final int transform) {
        if (this.lastTransform != transform) {
            this.applyTransform(transform);
        }
        if (this.alpha != this.lastAlpha) {
            this.applyAlpha();
        }
        BaseScreen.drawPixels(graphics, this.pixels, 0, this.width, x, y, this.width, this.height, true);
    }

    @Override
    public final void setAlpha(final int alpha) {
        this.alpha = (byte)alpha;
    }

    @Override
    public final Sprite createVariant() {
        return this;
    }

    private void applyTransform(final int transform) {
        flipPixels(this.pixels, this.width, this.height, this.lastTransform ^ transform);
        if (this.alphaMask != null) {
            flipPixels(this.alphaMask, this.width, this.height, this.lastTransform ^ transform);
        }
        this.lastTransform = (byte)transform;
    }

    @Override
    public final boolean isPaletted() {
        return true;
    }
}
