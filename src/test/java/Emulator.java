import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts BarfiMIDlet headless in MicroEmulator (once a JVM: surefire gives each test
 * class its own) and drives the BarfiGame it shows as the game's own thread does: tick, then paint.
 */
final class Emulator {
    static BarfiMIDlet midlet;
    static BarfiGame game;
    static Image screen;

    private Emulator() {
    }

    static BarfiGame start() throws Exception {
        // game is static, so the emulator starts once per JVM and later calls reuse the game.
        if (game == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "BarfiMIDlet"});
            midlet = (BarfiMIDlet) MIDletBridge.getCurrentMIDlet();
            Displayable current;
            // Waits with no time limit until the MIDlet shows the game.
            while (!((current = Display.getDisplay(midlet).getCurrent()) instanceof BarfiGame)) {
                Thread.sleep(10);
            }
            game = (BarfiGame) current;
            screen = Image.createImage(240, 320);
        }
        return game;
    }

    /** Holds the game's thread (pauseApp) and starts a new run as FIRE does on the game-over screen. */
    static void newRun() {
        midlet.pauseApp();
        // Forced so that key code -5 (FIRE) takes the restart branch.
        BarfiGame.gameOver = true;
        game.keyPressed(-5);
        paint();
    }

    static void paint() {
        game.paint(screen.getGraphics());
    }

    static void step(int ticks) {
        for (int i = 0; i < ticks; i++) {
            game.tick();
            paint();
        }
    }

    /** Steps with no hazards nor tokens about. */
    static void quiet(int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Cleared before every tick, so nothing spawned can touch the runner.
            BarfiGame.hazards.removeAllElements();
            BarfiGame.tokenGrids.removeAllElements();
            step(1);
        }
    }

    /** Steps until the runner is in the state, at most the ticks given; true if it got there. */
    static boolean until(int state, int ticks) {
        // Checked before stepping, so a runner already in the state costs no tick.
        for (int i = 0; i < ticks; i++) {
            if (BarfiGame.runner.state == state) {
                return true;
            }
            quiet(1);
        }
        return BarfiGame.runner.state == state;
    }

    /** A hazard of the type at x, on the ground, in the game's list. */
    static Hazard placeHazard(int type, int x) {
        Hazard hazard = new Hazard(240, (byte) type, BarfiGame.hazardSet);
        hazard.x = x;
        BarfiGame.hazards.addElement(hazard);
        return hazard;
    }

    static Player[] players() throws Exception {
        // Reads SoundPlayer's private field by name; renaming that field breaks this.
        Field field = SoundPlayer.class.getDeclaredField("players");
        field.setAccessible(true);
        return (Player[]) field.get(game.soundPlayer);
    }
}
