import javax.microedition.lcdui.Graphics;

public final class PaletteSprite extends Sprite {
    private byte alpha;
    private byte lastAlpha;
    private byte lastPhase;
    private int[] pixels;
    private byte[] alphaMask;

    public PaletteSprite(final Sprite sprite) {
        this.alpha = -1;
        sprite.copyTo((Sprite)this);
        loadPixels(sprite);
    }

    private PaletteSprite() {
        this.alpha = -1;
    }

    private void loadPixels(final Sprite sprite) {
        this.pixels = new int[this.width * this.height];
        BaseScreen.getPixels(sprite.image, this.pixels, 0, this.width, sprite.srcX, sprite.srcY, this.width, this.height);
    }

    private void applyPalette() {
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
            final int n = ((this.alpha & 0xFF) + 1) << 16;
            for (int i = this.pixels.length - 1; i >= 0; --i) {
                this.pixels[i] = (((this.alphaMask[i] & 0xFF) * n & 0xFF000000) | (this.pixels[i] & 0xFFFFFF));
            }
        }
        else {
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
        boolean b = false;
        for (int i = this.pixels.length - 1; i >= 0; --i) {
            final int n;
            if ((n = this.pixels[i] >>> 24) != 0 && n != 255) {
                b = true;
                break;
            }
        }
        if (b) {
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
    public final void draw(final Graphics graphics, final int n, final int n2, final int n3) {
        if (this.alpha == 0) {
            return;
        }
        final int x = n + this.getX(n3);
        final int y = n2 + this.getY(n3);
        final PaletteSprite sprite = this;
        sprite.drawInternal(graphics, x, y, n3);
    }

    private void drawInternal(final Graphics graphics, int n, int n2, final int phase) {
        if (this.lastPhase != phase) {
            this.shiftPalette(phase);
        }
        if (this.alpha != this.lastAlpha) {
            this.applyPalette();
        }
        BaseScreen.drawPixels(graphics, this.pixels, 0, this.width, n, n2, this.width, this.height, true);
    }

    @Override
    public final void setAlpha(final int alpha) {
        this.alpha = (byte)alpha;
    }

    @Override
    public final Sprite createVariant() {
        return this;
    }

    private void shiftPalette(final int b) {
        flipPixels(this.pixels, this.width, this.height, this.lastPhase ^ b);
        if (this.alphaMask != null) {
            flipPixels(this.alphaMask, this.width, this.height, this.lastPhase ^ b);
        }
        this.lastPhase = (byte)b;
    }

    @Override
    public final boolean isPaletted() {
        return true;
    }
}
