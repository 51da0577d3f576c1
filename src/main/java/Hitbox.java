import javax.microedition.lcdui.Graphics;

/**
 * Axis-aligned rectangle or circle hitbox.
 */
public final class Hitbox extends RectPool {
    /** Rectangle collision shape constant. */
    public static final int RECTANGLE = 3;

    /** Circle collision shape constant. */
    public static final int CIRCLE = 4;

    /** X coordinate of the top-left corner of the rectangle. */
    public int posX;

    /** Y coordinate of the top-left corner of the rectangle. */
    public int posY;

    /** Width of the rectangle. */
    public int width;

    /** Height of the rectangle. */
    public int height;

    /**
     * Shape of the hitbox, {@code 3} (rectangle) by default. Any other value
     * is treated as a circle in intersection tests; only {@code 4} is drawn
     * as a circle.
     */
    public int shape = RECTANGLE;

    /** Tag number, 0 by default. */
    public int tag;

    /**
     * Filling flag of the hitbox; when {@code true} the shape is drawn filled
     * instead of outlined.
     */
    public boolean filled;

    /**
     * Color flag of the rectangle, may be set to {@code true}, if color
     * specified in {@code color} member is to be applied in {@code draw()}.
     */
    public boolean useColor;

    /**
     * Color of the rectangle, may be set to any value, but is applied only if
     * {@code useColor} is {@code true}.
     */
    public int color;

    /** Static instance used in the circle-rectangle hit check. */
    public static final Hitbox scratch = new Hitbox();

    /**
     * Moves the entire hitbox given dx/dy.
     *
     * @param dx delta x
     * @param dy delta y
     */
    public final void move(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    /**
     * Tests if this hitbox intersects another hitbox.
     *
     * @param other potential collision partner.
     * @return whether this hitbox intersects another hitbox.
     */
    public final boolean intersects(Hitbox other) {
        // Any shape other than RECTANGLE is treated as a circle here.
        if (shape == Hitbox.RECTANGLE) {
            // A is rectangle
            if (other.shape == Hitbox.RECTANGLE) {
                // B is rectangle
                // both are rectangles
                // do simple intersection test
                return other.width + other.posX > posX
                    && other.height + other.posY > posY
                    && posX + width > other.posX
                    && posY + height > other.posY
                    && other.width > 0
                    && other.height > 0
                    && width > 0
                    && height > 0;
            } else {
                // B is circle
                // A is rectangle, B is circle
                final int r = other.width >> 1;
                // A circle uses only width: the radius is half of it, and the centre is the
                // top-left corner plus that radius. For example, posX 5 and width 10 give r 5 and
                // cx 10. Height is ignored, and an odd width loses its last pixel (11 gives r 5).
                final int cx = other.posX + r;
                final int cy = other.posY + r;

                return circleHitsRect(cx, cy, r, this);
            }
        } else {
            // A is circle
            if (other.shape == Hitbox.RECTANGLE) {
                // B is rectangle
                // A is circle, B is rectangle
                final int r = width >> 1;
                final int cx = posX + r;
                final int cy = posY + r;

                return circleHitsRect(cx, cy, r, other);
            } else {
                // B is circle
                // both are circles
                final int ra = width >> 1;
                final int ax = posX + ra;
                final int ay = posY + ra;
                final int rb = other.width >> 1;
                final int bx = other.posX + rb;
                final int by = other.posY + rb;

                return circlesOverlap(ax, ay, ra, bx, by, rb);
            }
        }
    }

    /**
     * Tests if this hitbox intersects a rectangle.
     *
     * @param x x coord of rectangle.
     * @param y y coord of rectangle.
     * @param width width of rectangle.
     * @param height height of rectangle.
     * @return whether this hitbox intersects the given rectangle.
     */
    public final boolean intersectsRect(int x, int y, int width, int height) {
        if (shape == Hitbox.RECTANGLE) {
            // A is rectangle
            // do simple intersection test
            return width + x > posX
                && height + y > posY
                && posX + this.width > x
                && posY + this.height > y
                && width > 0
                && height > 0
                && this.width > 0
                && this.height > 0;
        } else {
            // A is circle
            final int r = this.width >> 1;
            final int cx = posX + r;
            final int cy = posY + r;

            // Reuses the shared static scratch box instead of allocating. Its fields are
            // overwritten by every circle call to intersectsRect on any instance.
            scratch.posX = x;
            scratch.posY = y;
            scratch.width = width;
            scratch.height = height;

            return circleHitsRect(cx, cy, r, scratch);
        }
    }

    /**
     * Returns a debug textual representation.
     *
     * @return debug string.
     */
    public final String toString() {
        // Yields for example "x,y:1,2, WxH:3,4".
        return new StringBuffer()
            .append("x,y:").append(posX)
            .append(",").append(posY)
            .append(", WxH:").append(width)
            .append(",").append(height)
            .toString();
    }

    /**
     * Translates this hitbox to a new location for drawing.
     *
     * @param gr target graphics to be used for drawing.
     * @param dx draw offset x
     * @param dy draw offset y
     */
    public final void drawAt(Graphics gr, int dx, int dy) {
        // Shifts the stored position, draws, then undoes the shift, so the hitbox ends where it
        // started. The offset position is visible only while draw runs.
        posX += dx;
        posY += dy;
        draw(gr);
        posX -= dx;
        posY -= dy;
    }

    /**
     * Draws this hitbox into the provided graphics context.
     *
     * @param gr target graphics to be used for drawing.
     */
    private void draw(Graphics gr) {
        if (width > 0 && height > 0) {
            // The previous colour is saved only when it will be replaced, and it is restored after
            // drawing.
            int col = 0;
            if (useColor) {
                col = gr.getColor();
                gr.setColor(color);
            }
            if (shape == Hitbox.CIRCLE) {
                if (filled) {
                    // Passing width - 1 and height - 1 keeps the outline inside width×height
                    // pixels, matching drawRect. fillRect takes the full size.
                    gr.fillArc(posX, posY, width - 1, height - 1, 0, 360);
                } else {
                    gr.drawArc(posX, posY, width - 1, height - 1, 0, 360);
                }
            } else {
                if (filled) {
                    gr.fillRect(posX, posY, width, height);
                } else {
                    gr.drawRect(posX, posY, width - 1, height - 1);
                }
            }
            if (useColor) {
                gr.setColor(col);
            }
        }
    }

    private static boolean circlesOverlap(int ax, int ay, int ra, int bx, int by, int rb) {
        final int x = ax - bx;
        final int y = ay - by;
        final int rsum = ra + rb;

        // Compares squared distances, so no square root is needed. Touching circles count as
        // overlapping (<=), while rectangle edges that only touch do not.
        return x * x + y * y <= rsum * rsum;
    }

    private static boolean circleHitsRect(int cx, int cy, int ra, Hitbox rect) {
        final int rx = rect.width >> 1;
        final int ry = rect.height >> 1;
        final int rcx = rect.posX + rx;
        final int rcy = rect.posY + ry;
        // Taking the absolute offset from the rectangle centre folds all four quadrants into one.
        // The tests below then only handle the positive corner.
        final int x = Math.abs(cx - rcx);
        final int y = Math.abs(cy - rcy);

        // quick AABB test
        if (x > rx + ra) {
            return false;
        }
        if (y > ry + ra) {
            return false;
        }
        // Both axes are already within reach. If the centre lies inside the rectangle's span on
        // either axis, the circle must cross an edge, so only the corner case is left.
        if (x <= rx) {
            return true;
        }
        if (y <= ry) {
            return true;
        }

        // corner check
        return (x - rx) * (x - rx) + (y - ry) * (y - ry) <= ra * ra;
    }

    public static Hitbox[] allocate(Hitbox[] cols, int num) {
        // Returns the given array unchanged if it already holds num entries. Otherwise it builds a
        // new array of at least 4 fresh boxes, so no slot is null and the old boxes are dropped.
        if (cols == null || cols.length < num) {
            int nlen = Math.max(4, num);
            Hitbox[] ncols = new Hitbox[nlen];
            for (int i = 0; i < nlen; ++i) {
                ncols[i] = new Hitbox();
            }
            return ncols;
        } else {
            return cols;
        }
    }
}
