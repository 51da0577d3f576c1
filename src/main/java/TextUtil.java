/**
 * Offers a backward scan that returns the highest index in [start, end] holding the char, or -1.
 */
public final class TextUtil {
    private TextUtil() {
    }

    public static int indexOfCharBackward(String text, char ch, int start, int end) {
        int index = -1;
        for (int i = end; i >= start; --i) {
            if (text.charAt(i) == ch) {
                index = i;
                break;
            }
        }

        return index;
    }
}
