/*
 * Runs the player character's animation each tick and draws it. update turns a numeric state into
 * a sequence on a SpritePlayer, moves the sprite on a sine curve in states 12 to 14, sends
 * finished one-shot sequences back to idle, and changes BarfiGame's static scrollSpeed,
 * stateTimer, showHint and distanceSinceStep. draw then works out a vertical position from angle,
 * swingHeight and shiftY and paints the shadow, the sprite and, if enabled, white hitbox outlines.
 * The static amplitude, flapTimer and drawY are shared by all instances.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerSprite implements LookupTables {
    public int originX;
    public int baseY;
    public boolean flipped;
    public byte state;
    public SpriteSet sprites;
    public SpritePlayer animator;
    /**
     * Degrees passed to BarfiGame.getSin; draw multiplies swingHeight by that value and divides by
     * 10000.
     */
    public short angle;
    public short shiftY;
    public short swingHeight;

    /**
     * Static, so shared by all instances; set to 65 each tick in state 12.
     */
    public static short amplitude = 160;

    /**
     * Counts ticks while sequence 1 plays; the state returns to 0 when it reaches 30.
     */
    public static byte flapTimer;

    /**
     * Written by every draw call with the last computed vertical position.
     */
    public static int drawY;

    public PlayerSprite() {
        originX = 40;
        baseY = 310;
        flipped = true;
        state = 0;
        sprites = ResourceLoader.loadSprite(10240);
        sprites.parts = ResourceLoader.loadSegments(10241);
        animator = new SpritePlayer(sprites);
        animator.setSequence(0);
        flapTimer = 0;
    }

    public final void update(int elapsed) {
        boolean advanced;
        // For speeds 2 to 4 the animation advances by half the elapsed time plus the speed; for
        // example, elapsed 40 and speed 3 give 23.
        if(BarfiGame.scrollSpeed >= 2 && BarfiGame.scrollSpeed < 5) {
            advanced = animator.advance(elapsed / 2 + BarfiGame.scrollSpeed);
        } else {
            advanced = animator.advance(elapsed);
        }

        BarfiGame.shadowSprite.setAlpha(elapsed);
        // Cleared each tick so that only states 12, 13 and 14 move the sprite off baseY.
        shiftY = 0;
        swingHeight = 0;
        if(state == 12) {
            amplitude = 65;
            // With 3 degrees a tick, angle goes 0, 3, ..., 93, which takes 31 ticks before state
            // 13 begins.
            angle = (short)(angle + 3);
            swingHeight = amplitude;
            if(angle > 90) {
                state = 13;
                swingHeight = 15;
                // Chosen so that shiftY plus the 15-unit bob at angle 90 equals 65·sin(90) up to
                // integer rounding, which keeps the bob's peak at the arc's peak.
                shiftY = (short)(amplitude * BarfiGame.getSin(90) / 10000 - 15 * BarfiGame.getSin(90) / 10000);
            }
        } else if(state == 13) {
            swingHeight = 15;
            angle = (short)(angle + 5);
            shiftY = (short)(amplitude * BarfiGame.getSin(90) / 10000 - 15 * BarfiGame.getSin(90) / 10000);
            if(angle > 360) {
                angle -= 360;
            }

            // The 90..95 window is six degrees wide and the step is 5, and 360 is a multiple of 5,
            // so every lap passes through the window once the timer allows.
            if(BarfiGame.stateTimer >= 3000 && angle >= 90 && angle <= 95) {
                state = 14;
                shiftY = 0;
                swingHeight = amplitude;
            }
        } else if(state == 14) {
            angle = (short)(angle + 3);
            swingHeight = amplitude;
            if(angle > 180) {
                angle = 0;
                state = 2;
                // Forced true so the one-shot check below does not drop sequence 3 to idle on the
                // same tick it starts.
                advanced = true;
            }
        } else if(state == 9) {
            if(BarfiGame.stateTimer >= 2000) {
                state = 0;
                advanced = true;
                BarfiGame.stateTimer = 0;
                BarfiGame.scrollSpeed = 7;
            }
        } else if(state == 11) {
            if(BarfiGame.stateTimer >= 2000) {
                state = 0;
                advanced = true;
                BarfiGame.stateTimer = 0;
                BarfiGame.scrollSpeed = 7;
            }
        } else {
            angle = 0;
        }

        if(animator.sequence == 1) {
            // A value of 30 left over from the last run restarts the count the next time sequence
            // 1 plays.
            if(flapTimer == 30) {
                flapTimer = 0;
            } else {
                ++flapTimer;
                if(flapTimer == 30) {
                    state = 0;
                    // The elapsed time is carried over so the new sequence keeps the old one's
                    // phase.
                    int elapsedTime = animator.getElapsed();
                    animator.setSequence(0);
                    animator.advance(elapsedTime);
                }
            }
        }

        // Each state maps to one sequence, and setSequence runs only on a change, so a running
        // sequence is not restarted every tick.
        if(state == 0 && animator.sequence != 0) {
            animator.setSequence(0);
        }

        if(state == 1 && animator.sequence != 2) {
            animator.setSequence(2);
        }

        if(state == 2 && animator.sequence != 3) {
            animator.setSequence(3);
        }

        if(state == 3 && animator.sequence != 8) {
            animator.setSequence(8);
        }

        if(state == 6 && animator.sequence != 13) {
            animator.setSequence(13);
        }

        if(state == 4 && animator.sequence != 7) {
            animator.setSequence(7);
        }

        if(state == 7 && animator.sequence != 14) {
            animator.setSequence(14);
        }

        if(state == 8 && animator.sequence != 4) {
            animator.setSequence(4);
        }

        if(state == 5 && animator.sequence != 12) {
            animator.setSequence(12);
        }

        if(state == 17 && animator.sequence != 1) {
            int elapsedTime = animator.getElapsed();
            animator.setSequence(1);
            animator.advance(elapsedTime);
        }

        if(state == 9 && animator.sequence != 5) {
            animator.setSequence(5);
        }

        if(state == 10 && animator.sequence != 15) {
            animator.setSequence(15);
        }

        if(state == 11 && animator.sequence != 6) {
            animator.setSequence(6);
        }

        // Entering sequence 16 resets angle to 0; state 13 reached while 16 is already playing
        // keeps its angle.
        if((state == 13 || state == 12) && animator.sequence != 16) {
            animator.setSequence(16);
            angle = 0;
        }

        if(state == 14 && animator.sequence != 10) {
            animator.setSequence(10);
        }

        // At these frames of sequences 8 and 7, scrolling drops to speed 2 and the step distance
        // is cleared.
        if(animator.sequence == 8 && animator.index == 7) {
            BarfiGame.scrollSpeed = 2;
            BarfiGame.distanceSinceStep = 0;
        }

        if(animator.sequence == 7 && animator.index == 12) {
            BarfiGame.scrollSpeed = 2;
            BarfiGame.distanceSinceStep = 0;
        }

        // One-shot sequences fall back to the idle sequence once they have finished
        if(animator.sequence == 2 || animator.sequence == 8 || animator.sequence == 7 || animator.sequence == 9
                || animator.sequence == 12 || animator.sequence == 3) {
            if(!advanced) {
                animator.setSequence(0);
                state = 0;
                return;
            }
        }

        // Only sequence 12 before frame 4 consumes showHint, which switches to sequence 9 and
        // state 15.
        if(animator.sequence == 12 && animator.index < 4 && BarfiGame.showHint) {
            animator.setSequence(9);
            state = 15;
            BarfiGame.showHint = false;
        } else if(animator.sequence == 15 && !advanced) {
            animator.setSequence(5);
            state = 9;
        } else {
            // Sequences 13 and 14 stop the scroll when they finish instead of going back to idle.
            if((animator.sequence == 13 || animator.sequence == 14) && !advanced && BarfiGame.scrollSpeed > 0) {
                BarfiGame.scrollSpeed = 0;
            }

        }
    }

    public final void draw(Graphics graphics) {
        drawY = baseY - shiftY - swingHeight * BarfiGame.getSin(angle) / 10000;

        BarfiGame.shadowSprite.draw(graphics, originX, drawY, 0);
        // Passes orientation 0 when flipped is true and 2 otherwise.
        animator.paintAt(graphics, originX, drawY, flipped ? 0 : 2);

        // New Hitbox objects are allocated on every draw while outlines are shown, and they are
        // offset by baseY, not drawY.
        if(BarfiGame.showHitboxes && animator.getCount() > 0) {
            Hitbox[] boxes = new Hitbox[animator.getCount()];
            for(int i = 0; i < boxes.length; ++i) {
                boxes[i] = new Hitbox();
            }

            animator.resolveAll(boxes);

            for(int i = 0; i < boxes.length; ++i) {
                boxes[i].move(originX, baseY);
            }

            graphics.setColor(16777215);

            for(int i = 0; i < boxes.length; ++i) {
                graphics.drawRect(boxes[i].posX, boxes[i].posY, boxes[i].width, boxes[i].height);
            }

        }
    }
}
