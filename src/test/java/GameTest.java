/*
 * Checks drawing on the 240 × 320 headless screen, the speed steps, the sine wrap-around and what
 * the resource loaders read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void theGameRunsOnTheGroundWithItsShadow() {
        assertEquals(240, Emulator.game.getWidth());
        assertEquals(320, Emulator.game.getHeight());
        Emulator.newRun();
        // Samples the runner's block and its shadow straight after one tick.
        Emulator.step(1);
        int[] pixel = new int[1];
        Emulator.screen.getRGB(pixel, 0, 1, 48, 300, 1, 1);
        assertEquals("the runner's block at x 40 on the ground", 0x2060E0, pixel[0] & 0xFFFFFF);
        Emulator.screen.getRGB(pixel, 0, 1, 38, 312, 1, 1);
        assertEquals("the shadow on the ground (MicroEmulator's drawRGB drops its alpha)", 0, pixel[0] & 0xFFFFFF);
        assertTrue(BarfiGame.shadowSprite.isPaletted());
        int index = BarfiGame.runner.animator.index;
        Emulator.quiet(3);
        assertNotEquals(index, BarfiGame.runner.animator.index);
        // One tick plus three quiet ticks at speed 2 gives 4 × 2 = 8.
        assertEquals(4 * 2, BarfiGame.distance);
        // 150 ticks in all bring distanceSinceStep to 300, so the speed steps to 3 and the counter
        // resets.
        Emulator.quiet(146);
        assertEquals(3, BarfiGame.scrollSpeed);
        assertEquals(0, BarfiGame.distanceSinceStep);
    }

    @Test
    public void theSpeedStepsStopAtSeven() {
        Emulator.newRun();
        BarfiGame.scrollSpeed = 7;
        Emulator.quiet(100);
        assertEquals(7, BarfiGame.scrollSpeed);
        // 100 ticks at the cap of 7 add 7 × 100 = 700, with no step.
        assertEquals(700, BarfiGame.distance);
    }

    @Test
    public void sineCoversTheWholeCircle() {
        // -30 and 390 check that angles outside 0 to 359 wrap.
        int[][] cases = {{0, 0}, {30, 5000}, {90, 10000}, {150, 5000}, {180, 0}, {210, -5000},
            {270, -10000}, {330, -5000}, {-30, -5000}, {390, 5000}};
        for (int[] c : cases) {
            assertEquals("sin " + c[0], c[1], BarfiGame.getSin(c[0]));
        }
    }

    @Test
    public void theLoadersReadThePack() {
        SpriteSet runner = ResourceLoader.loadSprite(10240);
        assertEquals(17, runner.sequenceInfo.length);
        // Shifting left 16 and then arithmetically right 26 reads the signed 6-bit field in bits
        // 10 to 15; & 1023 reads the low 10 bits.
        assertEquals(-1, runner.sequenceInfo[0] << 16 >> 26);
        assertEquals(1, runner.sequenceInfo[2] << 16 >> 26);
        assertTrue((runner.sequenceInfo[7] & 1023) >= 13);
        Sprite[] segments = ResourceLoader.loadSegments(10241);
        assertEquals(8, segments.length);
        assertNotNull(segments[0].image);
        // The first and last segments share one image.
        assertSame(segments[0].image, segments[7].image);
        assertEquals(16, segments[0].width);
        assertEquals(-40, segments[0].offsetY);
        assertEquals(24, segments[7].width);
        SpriteSet hazards = ResourceLoader.loadSprite(10243);
        assertEquals(14, hazards.sequenceInfo.length);
        assertEquals(12, hazards.sequenceInfo[10] & 1023);
    }
}
