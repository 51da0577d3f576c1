/**
 * Static holder for a shared Hitbox array; this class never allocates it.
 */
public abstract class RectPool {
    public static Hitbox[] rects;
}
