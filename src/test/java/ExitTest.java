/*
 * Checks that the exit key ends everything. The MIDlet must leave MIDletBridge, both sound slots
 * must be cleared with the music player closed, and the game loop must stop advancing distance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void theRightSoftKeyShutsTheSoundDownAndDestroysTheMIDlet() throws Exception {
        BarfiGame game = Emulator.start();
        Player[] players = Emulator.players();
        Player music = players[0];
        game.keyPressed(-7);
        // Polls for up to 100 × 20 ms until the MIDlet is gone.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Emulator.midlet; i++) {
            Thread.sleep(20);
        }
        assertNotSame(Emulator.midlet, MIDletBridge.getCurrentMIDlet());
        assertNull(players[0]);
        assertNull(players[1]);
        assertEquals(Player.CLOSED, music.getState());
        int distance = BarfiGame.distance;
        // 300 ms spans several 80 ms ticks, so an unchanged distance shows that no tick ran.
        Thread.sleep(300);
        assertEquals("the loop has ended", distance, BarfiGame.distance);
    }
}
