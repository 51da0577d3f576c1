/*
 * Bridges the MIDlet lifecycle to a single game screen: the first start creates and shows it, and
 * later starts and pauses pass visibility changes to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BarfiMIDlet extends MIDlet {
    private BaseScreen screen;

    public void startApp() {
        if(screen == null) {
            screen = new BarfiGame(this);
            Display.getDisplay(this).setCurrent(screen);
        } else {
            screen.showNotify();
        }
    }


    public void destroyApp(boolean unconditional) {
        screen.onEvent(3);
    }

    public void pauseApp() {
        screen.hideNotify();
    }
}
