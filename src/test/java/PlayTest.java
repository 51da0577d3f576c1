/*
 * Drives the runner through each key, hazard reaction, spawn, token grid and game-over path, plus
 * unit checks of Hitbox and SpritePlayer. Each test starts a fresh run with the game's thread held
 * and steps ticks by hand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Before
    public void newRun() {
        Emulator.newRun();
    }

    /**
     * One quiet tick after the key lets tick and the runner's update act on the new state.
     */
    private static void press(int key) {
        Emulator.game.keyPressed(key);
        Emulator.quiet(1);
    }

    private static void assertMove(int state, int sequence) {
        assertEquals("state", state, BarfiGame.runner.state);
        assertEquals("sequence", sequence, BarfiGame.runner.animator.sequence);
    }

    private static Hazard placeHazard(int type) {
        return Emulator.placeHazard(type, BarfiGame.runner.originX);
    }

    @Test
    public void eachKeyGivesItsMoveAndTheRunnerRunsAgain() {
        // key, state, sequence: arrows through getGameAction, number keys by their codes
        int[][] moves = {{-1, 1, 2}, {'2', 1, 2}, {-4, 11, 6}, {'6', 11, 6}, {'1', 17, 1}};
        for (int[] move : moves) {
            Emulator.newRun();
            press(move[0]);
            assertMove(move[1], move[2]);
            // Every move must end back in state 0 within 40 ticks.
            assertTrue("back to running after key " + move[0], Emulator.until(0, 40));
            assertEquals(0, BarfiGame.runner.animator.sequence);
            if (move[1] == 11) {
                assertEquals("the sprint ends at speed 7", 7, BarfiGame.scrollSpeed);
            }
        }
    }

    @Test
    public void theSlideLastsWhileDownIsHeld() {
        int[] keys = {-2, '8'};
        for (int key : keys) {
            press(key);
            Emulator.quiet(20);
            // After 20 ticks the slide still holds, because DOWN has not been released.
            assertMove(8, 4);
            press(-1);
            assertEquals("moves are taken only while running", 8, BarfiGame.runner.state);
            Emulator.game.keyReleased(key);
            Emulator.quiet(1);
            assertMove(0, 0);
        }
    }

    @Test
    public void theFirstHighJumpPlaysTheHintThenHighJumpsFollow() {
        assertTrue(BarfiGame.showHint);
        // The first high jump gives state 15 and sequence 9 and clears showHint; later ones give
        // state 5 and sequence 12.
        press(-3);
        assertMove(15, 9);
        assertFalse(BarfiGame.showHint);
        assertTrue(Emulator.until(0, 60));
        press('4');
        assertMove(5, 12);
        assertTrue(Emulator.until(0, 60));
    }

    @Test
    public void theSwingGoesThroughItsStatesAndHangsThreeSeconds() {
        int[] keys = {-5, '5'};
        for (int key : keys) {
            Emulator.newRun();
            press(key);
            StringBuffer states = new StringBuffer();
            int last = -1;
            int hung = 0;
            // Records each state change with its sequence as "state/sequence ", stopping at state
            // 0 or after 300 ticks.
            for (int i = 0; i < 300 && last != 0; i++) {
                if (BarfiGame.runner.state != last) {
                    last = BarfiGame.runner.state;
                    states.append(last).append('/').append(BarfiGame.runner.animator.sequence).append(' ');
                }
                // Counts 80 ms for each tick spent in state 13; 3000 ms needs at least 38 ticks.
                hung += last == 13 ? 80 : 0;
                Emulator.quiet(1);
            }
            assertEquals("12/16 13/16 14/10 2/3 0/0 ", states.toString());
            assertTrue(hung >= 3000);
            assertMove(0, 0);
        }
    }

    @Test
    public void aHazardOnTheRunnerGivesItsReaction() {
        // type, state: stumbles (3, 4) drop the speed to 2, caught (6) and knocked down (7) end the run
        int[][] reactions = {{2, 3}, {7, 4}, {6, 6}, {9, 7}};
        for (int[] reaction : reactions) {
            Emulator.newRun();
            // Starting at 5 makes the stumbles' drop back to speed 2 visible.
            BarfiGame.scrollSpeed = 5;
            Hazard hazard = placeHazard(reaction[0]);
            Emulator.step(1);
            assertEquals("type " + reaction[0], reaction[1], BarfiGame.runner.state);
            assertFalse(BarfiGame.hazards.contains(hazard));
            // A type 0 hazard on the runner during the reaction must stay in the list.
            Hazard second = placeHazard(0);
            Emulator.step(1);
            assertTrue("no second hit while reacting", BarfiGame.hazards.contains(second));
            if (reaction[1] <= 4) {
                assertTrue(Emulator.until(0, 40));
                assertEquals(2, BarfiGame.scrollSpeed);
            } else {
                for (int i = 0; i < 40 && !BarfiGame.gameOver; i++) {
                    Emulator.quiet(1);
                }
                assertTrue(BarfiGame.gameOver);
                assertEquals(0, BarfiGame.scrollSpeed);
            }
        }
    }

    @Test
    public void hazardsComeAndGoOffScreen() {
        while (BarfiGame.hazards.isEmpty() && BarfiGame.distance < 400) {
            Emulator.step(1);
        }
        // nextHazard starts at 150 to 300, and the distance passes it by at most a tick's worth of
        // speed, so 310 leaves room.
        assertTrue("the first hazard at " + BarfiGame.distance, BarfiGame.distance >= 150 && BarfiGame.distance <= 310);
        BarfiGame.hazards.removeAllElements();
        Hazard ahead = placeHazard(0);
        // At -39, one tick's move takes the hazard past -40.
        ahead.x = -39;
        Hazard behind = placeHazard(6);
        // At 239, one tick's move takes the type 6 hazard past the width of 240.
        behind.x = 239;
        Emulator.step(1);
        assertFalse(BarfiGame.hazards.contains(ahead));
        assertFalse(BarfiGame.hazards.contains(behind));
    }

    @Test
    public void tokensAreCountedOnceAndTheRockBoosts() {
        TokenGrid coins = new TokenGrid(2);
        coins.x = BarfiGame.runner.originX;
        BarfiGame.tokenGrids.addElement(coins);
        Emulator.step(1);
        assertTrue(BarfiGame.tokensEarned > 0);
        Emulator.step(20);
        int earned = BarfiGame.tokensEarned;
        // A grid can add at most as many tokens as it holds, however long the runner stays over
        // it.
        assertTrue("each token counts once", earned <= coins.tokens.size());

        BarfiGame.tokenGrids.removeAllElements();
        TokenGrid rock = new TokenGrid(5);
        rock.x = BarfiGame.runner.originX;
        BarfiGame.tokenGrids.addElement(rock);
        Emulator.step(1);
        // The rock gives state 10 with speed 8, above the cap the speed steps stop at, and adds no
        // tokens.
        assertMove(10, 15);
        assertEquals(8, BarfiGame.scrollSpeed);
        assertEquals(earned, BarfiGame.tokensEarned);
        assertTrue(Emulator.until(9, 20));
        assertEquals(5, BarfiGame.runner.animator.sequence);
        assertTrue(Emulator.until(0, 40));
        // The boost ends through state 9 and returns the speed to 7.
        assertEquals(7, BarfiGame.scrollSpeed);
    }

    @Test
    public void aTokenGridLeavesOncePast() {
        TokenGrid past = new TokenGrid(3);
        // The two grids sit 2 pixels apart, on either side of the point at which a grid is
        // dropped.
        past.x = -past.cols * 15 - 14;
        TokenGrid near = new TokenGrid(3);
        near.x = -past.cols * 15 - 12;
        BarfiGame.tokenGrids.addElement(past);
        BarfiGame.tokenGrids.addElement(near);
        Emulator.step(1);
        assertFalse(BarfiGame.tokenGrids.contains(past));
        assertTrue(BarfiGame.tokenGrids.contains(near));
    }

    @Test
    public void afterGameOverOnlyFireStartsANewRun() {
        placeHazard(9);
        BarfiGame.tokensEarned = 3;
        Emulator.step(1);
        // A knock-down ends the run only after the speed falls to 0, which can take several ticks.
        for (int i = 0; i < 40 && !BarfiGame.gameOver; i++) {
            Emulator.quiet(1);
        }
        assertTrue(BarfiGame.gameOver);
        int distance = BarfiGame.distance;
        Emulator.step(5);
        assertEquals("the world stands still", distance, BarfiGame.distance);
        PlayerSprite fallen = BarfiGame.runner;
        // UP (-1) is ignored on the game-over screen; FIRE (-5) restarts.
        Emulator.game.keyPressed(-1);
        assertTrue(BarfiGame.gameOver);
        Emulator.game.keyPressed(-5);
        assertFalse(BarfiGame.gameOver);
        assertTrue(BarfiGame.runner != fallen);
        assertMove(0, 0);
        assertEquals(0, BarfiGame.tokensEarned);
        assertEquals(0, BarfiGame.distance);
        assertEquals(2, BarfiGame.scrollSpeed);
        assertTrue(BarfiGame.hazards.isEmpty() && BarfiGame.tokenGrids.isEmpty());
        Emulator.step(1);
        // A fresh run moves at speed 2, so one tick gives distance 2.
        assertEquals(2, BarfiGame.distance);
    }

    @Test
    public void hitboxesMeetAsRectanglesAndCircles() {
        Hitbox rect = box(0, 0, 10, 10, Hitbox.RECTANGLE);
        assertTrue(rect.intersects(box(9, 9, 10, 10, Hitbox.RECTANGLE)));
        // Boxes 0–10 and 10–20 share only their edge at 10, which does not count.
        assertFalse("edges that touch do not meet", rect.intersects(box(10, 0, 10, 10, Hitbox.RECTANGLE)));
        assertFalse("an empty box meets nothing", rect.intersects(box(2, 2, 0, 5, Hitbox.RECTANGLE)));
        assertTrue(rect.intersectsRect(5, 5, 15, 15));
        assertFalse(rect.intersectsRect(10, 10, 15, 15));
        // a circle of radius 5 centred at (14, 14): its box meets the rectangle's corner, the circle does not
        Hitbox circle = box(9, 9, 10, 10, Hitbox.CIRCLE);
        assertFalse(rect.intersects(circle));
        assertFalse(circle.intersects(rect));
        assertFalse(circle.intersectsRect(0, 0, 10, 10));
        // The centre moves to (11, 11), about 1.4 from the corner, inside the radius.
        circle.move(-3, -3);
        assertTrue(rect.intersects(circle));
        assertTrue(circle.intersectsRect(0, 0, 10, 10));
        // The centres (11, 11) and (19, 11) are 8 apart, less than the radii's sum of 10.
        assertTrue(circle.intersects(box(14, 6, 10, 10, Hitbox.CIRCLE)));
        // The centres (11, 11) and (19, 19) are about 11.3 apart, more than 10, while the boxes
        // 6–16 and 14–24 overlap.
        assertFalse("their boxes meet, the circles do not", circle.intersects(box(14, 14, 10, 10, Hitbox.CIRCLE)));
    }

    @Test
    public void aFrameKeepsItsWidthAndAPoolFillsEverySlotAskedFor() {
        assertEquals("the runner lying, 40 x 14", 40, BarfiGame.runner.sprites.getFrame(0).width);
        Hitbox[] pool = Hitbox.allocate(null, 2);
        // A pool allocated for 2 must still hand back a filled third slot.
        assertTrue("a third box from a pool of four", Hitbox.allocate(pool, 3)[2] != null);
    }

    private static Hitbox box(int x, int y, int width, int height, int shape) {
        Hitbox box = new Hitbox();
        box.posX = x;
        box.posY = y;
        box.width = width;
        box.height = height;
        box.shape = shape;
        return box;
    }

    @Test
    public void sequencesPlayOnceOrLoop() {
        SpritePlayer player = new SpritePlayer(BarfiGame.runner.sprites);
        // Sequence 2 plays once: 12 advances succeed, and every later one returns false while the
        // index holds at 12.
        player.setSequence(2);
        for (int i = 0; i < 12; i++) {
            assertTrue(player.advance(80));
        }
        assertFalse("a once sequence ends", player.advance(80));
        assertEquals(12, player.index);
        assertFalse(player.advance(80));
        assertEquals(12, player.index);
        player.setSequence(0);
        // 40 ms is less than one 80 ms step, so the index stays 0; the next 200 ms brings the
        // total to 240 ms, 3 steps.
        assertTrue(player.advance(40));
        assertEquals("steps last 80 ms", 0, player.index);
        assertTrue(player.advance(40 + 2 * 80));
        assertEquals(3, player.index);
        // One more step past index 3 wraps to 0, showing sequence 0 loops over four frames.
        assertTrue(player.advance(80));
        assertEquals("a loop starts again", 0, player.index);
    }
}
