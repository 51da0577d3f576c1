import java.util.Hashtable;

/**
 * Glyphs of a bitmap font keyed by the character they draw.
 */
public final class CharMap extends Hashtable {
    public final Object get(char key) {
        return this.get(new Character(key));
    }
}
