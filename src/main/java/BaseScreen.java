import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet's full-screen canvas: its sound settings and the calls of the MIDlet's life.
 */
public abstract class BaseScreen extends Canvas {
    public static BaseScreen host;
    public MIDlet midlet;
    public SoundPlayer soundPlayer;
    public boolean musicMode;
    public boolean musicOn = true;
    public boolean sfxOn = true;

    /** Sets musicMode to whether the track being started is the music. */
    public abstract void updateSoundState();

    /** Handles an event of the MIDlet's life; 3 is the exit. */
    public abstract void onEvent(int event);

    /** Resumes. */
    protected abstract void showNotify();

    /** Pauses. */
    protected abstract void hideNotify();

    public static void getPixels(Image image, int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
        image.getRGB(rgb, offset, scanlength, x, y, width, height);
    }

    public static void drawPixels(Graphics graphics, int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
        graphics.drawRGB(rgb, offset, scanlength, x, y, width, height, processAlpha);
    }

    public static void appendInt(StringBuffer buffer, int value) {
        buffer.append(value);
    }
}
