/*
 * Checks pause and resume of ticks and music, the 0 key turning sound off and on, and the # key's
 * box overlay. Each test starts from a fresh run with the game's thread held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class LifeTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Before
    public void newRun() {
        Emulator.newRun();
    }

    @Test
    public void pauseStopsTheTicksAndTheSoundResumeBringsThemBack() throws Exception {
        // startApp lets the game's own thread tick again, so distance must grow within 300 ms.
        Emulator.midlet.startApp();
        Thread.sleep(300);
        assertTrue(BarfiGame.distance > 0);
        Emulator.midlet.pauseApp();
        int distance = BarfiGame.distance;
        Thread.sleep(300);
        assertEquals(distance, BarfiGame.distance);
        // After pauseApp both the distance and the music must stand still.
        assertNotEquals(Player.STARTED, Emulator.players()[0].getState());
        Emulator.midlet.startApp();
        Thread.sleep(300);
        assertTrue(BarfiGame.distance > distance);
        assertEquals(Player.STARTED, Emulator.players()[0].getState());
    }

    @Test
    public void musicPlaysDuringARunHitsPlayTheEffectAndZeroTurnsSoundOffAndOn() throws Exception {
        Player music = Emulator.players()[0];
        Player effect = Emulator.players()[1];
        assertEquals(Player.STARTED, music.getState());
        // '0' is the code of KEY_NUM0.
        Emulator.game.keyPressed('0');
        assertFalse(Emulator.game.musicOn || Emulator.game.sfxOn);
        assertNotEquals(Player.STARTED, music.getState());
        // A type 2 hazard placed on the runner gives stumble state 3 on the next tick.
        Emulator.placeHazard(2, BarfiGame.runner.originX);
        Emulator.step(1);
        assertEquals(3, BarfiGame.runner.state);
        assertNotEquals("a hit is silent while sound is off", Player.STARTED, effect.getState());
        Emulator.game.keyPressed('0');
        assertTrue(Emulator.game.musicOn && Emulator.game.sfxOn);
        assertEquals(Player.STARTED, music.getState());
        // The runner must return to running first, because hits are ignored while reacting.
        Emulator.until(0, 40);
        Emulator.placeHazard(2, BarfiGame.runner.originX);
        Emulator.step(1);
        assertEquals(Player.STARTED, effect.getState());
    }

    @Test
    public void poundShowsTheBoxesOfTheRunnerAndTheHazards() {
        Emulator.game.keyPressed('#');
        assertTrue(BarfiGame.showHitboxes);
        Emulator.paint();
        int[] pixel = new int[1];
        // (56, 290) lies on the outline of the runner's box, drawn in white.
        Emulator.screen.getRGB(pixel, 0, 1, 56, 290, 1, 1);
        assertEquals("the runner's box", 0xFFFFFF, pixel[0] & 0xFFFFFF);

        Image image = Image.createImage(240, 320);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        Emulator.placeHazard(0, 120).render(graphics);
        // The hazard at x 120 has the top right corner of its box at 16 across and 20 above the
        // ground line at 310.
        image.getRGB(pixel, 0, 1, 120 + 16, 310 - 20, 1, 1);
        assertEquals("the top right corner of the hazard's box", 0xFFFFFF, pixel[0] & 0xFFFFFF);

        Emulator.game.keyPressed('#');
        assertFalse(BarfiGame.showHitboxes);
        Emulator.paint();
        Emulator.screen.getRGB(pixel, 0, 1, 56, 290, 1, 1);
        assertNotEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
    }
}
