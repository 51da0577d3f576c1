/*
 * Runs an endless-runner game on a full-screen canvas. The constructor loads sprites and sounds,
 * resets the run with newRun and starts a thread. Every 80 ms that thread calls tick under the
 * object's lock unless paused, then repaints. tick moves the runner and the world, spawns hazards
 * and token grids at random distances, turns a hazard hit into a reaction state and flags game
 * over. paint draws those same lists. Key handlers only set runner.state, which tick and the
 * runner's own update act on. The run's state sits in public static fields so code outside the
 * class can read and set it.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The game: Barfi runs through a scrolling street, past hazards, collecting tokens.
 * One tick is 80 ms.
 */
public final class BarfiGame extends BaseScreen implements Runnable {
    private static final String HINT = "2/UP jump, 8/DOWN slide, 4/LEFT high jump, 6/RIGHT sprint, 5/FIRE swing, 1 flap, 0 sound, # boxes";
    /**
     * Kinds for new token grids, indexed by randomInt(0, 3).
     */
    private static final int[] TOKEN_KINDS = {0, 2, 3, 5};

    public static PlayerSprite runner;
    public static Vector tokenGrids;
    public static Vector hazards;
    public static SpriteSet hazardSet;
    public static SpritePlayer coinSprite;
    public static SpritePlayer rockSprite;
    public static Sprite shadowSprite;
    /**
     * World pixels moved per tick; tick raises it one step per 300 distance, but only while it is
     * from 2 to 6.
     */
    public static int scrollSpeed;
    public static int distance;
    /**
     * Distance covered since the last speed step; tick sets it back to 0 on each step.
     */
    public static int distanceSinceStep;
    /**
     * Milliseconds the runner has stayed in its current state, restarting from 0 on the first tick
     * after any change.
     */
    public static int stateTimer;
    public static int tokensEarned;
    public static int bonusCount;
    public static boolean showHitboxes;
    public static boolean showHint;
    public static boolean gameOver;

    private static final Random random = new Random();
    private final TextRenderer text;
    /**
     * Volatile because onEvent clears it on the event thread while the game thread reads it on
     * every loop.
     */
    private volatile boolean running;
    private boolean paused;
    /**
     * runner.state as seen on the previous tick, used to tell when stateTimer must restart.
     */
    private byte lastState;
    /**
     * Distances at which the next hazard and the next token grid spawn.
     */
    private int nextHazard;
    private int nextToken;
    private int soundTrack;

    public BarfiGame(MIDlet midlet) {
        host = this;
        this.midlet = midlet;
        this.setFullScreenMode(true);
        hazardSet = ResourceLoader.loadSprite(10243);
        hazardSet.parts = ResourceLoader.loadSegments(10244);
        SpriteSet tokenSet = ResourceLoader.loadSprite(10246);
        tokenSet.parts = ResourceLoader.loadSegments(10247);
        // The coin and the rock share one sprite set and differ only in their sequence, 0 and 1.
        coinSprite = new SpritePlayer(tokenSet);
        coinSprite.setSequence(0);
        rockSprite = new SpritePlayer(tokenSet);
        rockSprite.setSequence(1);
        this.text = TextRenderer.create(0, 0x000000);
        showHint = true;
        // newRun must come first because the shadow is cut from the runner's last segment.
        this.newRun();
        Sprite[] segments = runner.sprites.parts;
        shadowSprite = segments[segments.length - 1].createVariant();
        // The SoundPlayer constructor has to store itself in soundPlayer, since the next lines use
        // that field. Slot 0 is the music and slot 1 the hit effect, matching the tracks playSound
        // is given.
        new SoundPlayer(this, 2);
        this.soundPlayer.load(0, 10249, -1);
        this.soundPlayer.load(1, 10250, 1);
        this.running = true;
        // The thread starts last, once every field that tick and paint read has been set.
        new Thread(this).start();
    }

    public static int randomInt(int low, int high) {
        // Inclusive at both ends: randomInt(150, 300) calls nextInt(151), which gives 0 to 150, so
        // the result is 150 to 300.
        return low + random.nextInt(high - low + 1);
    }

    public static void log(String message) {
        System.out.println(message);
    }

    /** Sine of a whole angle in degrees, times 10000. */
    public static int getSin(int angle) {
        // The table holds only 0 to 90 degrees, and the remainder can be negative, so -30 is moved
        // to 330.
        angle %= 360;
        if (angle < 0) {
            angle += 360;
        }
        if (angle <= 90) {
            return LookupTables.sineTable[angle];
        } else if (angle <= 180) {
            // Mirrors about 90 degrees: 150 reads entry 30.
            return LookupTables.sineTable[180 - angle];
        } else if (angle <= 270) {
            // Third quadrant: 210 reads entry 30 and negates it.
            return -LookupTables.sineTable[angle - 180];
        }
        // Fourth quadrant: 330 reads entry 30 and negates it.
        return -LookupTables.sineTable[360 - angle];
    }

    /**
     * Replaces every per-run object and counter, dropping the old runner and lists; the
     * constructor calls it, and so does a restart.
     */
    private void newRun() {
        runner = new PlayerSprite();
        tokenGrids = new Vector();
        hazards = new Vector();
        scrollSpeed = 2;
        distance = 0;
        distanceSinceStep = 0;
        stateTimer = 0;
        tokensEarned = 0;
        gameOver = false;
        this.lastState = 0;
        // The first hazard spawns at a distance from 150 to 300, and the first token grid at 200
        // to 400.
        this.nextHazard = randomInt(150, 300);
        this.nextToken = randomInt(200, 400);
    }

    public final void run() {
        while (this.running) {
            // paint, showNotify and hideNotify share this lock, so a tick never overlaps a paint
            // or a pause.
            synchronized (this) {
                if (!this.paused) {
                    this.tick();
                }
            }
            this.repaint();
            try {
                Thread.sleep(80);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One tick of 80 ms: the runner, the distance and speed, spawns, hazards, tokens, game over. */
    public final synchronized void tick() {
        // Once the run is over, nothing moves until a restart.
        if (gameOver) {
            return;
        }
        // A state set by a key or a hit since the last tick differs from lastState, so the timer
        // restarts from 0.
        stateTimer = runner.state == this.lastState ? stateTimer + 80 : 0;
        this.lastState = runner.state;
        runner.update(80);
        distance += scrollSpeed;
        distanceSinceStep += scrollSpeed;
        // Example: at speed 2, 150 ticks reach 300 and the speed becomes 3. A speed of 7 or more,
        // or one below 2, is left as it is.
        if (scrollSpeed >= 2 && scrollSpeed < 7 && distanceSinceStep >= 300) {
            ++scrollSpeed;
            distanceSinceStep = 0;
        }
        if (distance >= this.nextHazard) {
            hazards.addElement(new Hazard(this.getWidth(), (byte) randomInt(0, 9), hazardSet));
            // The next spawn is measured from the current distance, not from the old threshold.
            this.nextHazard = distance + randomInt(150, 300);
        }
        if (distance >= this.nextToken) {
            tokenGrids.addElement(new TokenGrid(TOKEN_KINDS[randomInt(0, 3)]));
            this.nextToken = distance + randomInt(200, 400);
        }
        // Built once per tick and shared by every hazard check and grid check below.
        final Hitbox[] runnerBoxes = boxes(runner.animator, runner.originX, PlayerSprite.drawY);
        // Walks backward so that removing element i leaves the elements still to be visited in
        // place.
        for (int i = hazards.size() - 1; i >= 0; --i) {
            final Hazard hazard = (Hazard) hazards.elementAt(i);
            hazard.update();
            // A hazard is dropped once it is more than 40 pixels past the left edge. A type 6
            // hazard is also dropped once it is past the right edge.
            if (hazard.x < -40 || hazard.type == 6 && hazard.x > this.getWidth()) {
                hazards.removeElementAt(i);
            } else if (runner.state != 3 && runner.state != 4 && runner.state != 6 && runner.state != 7
                    && meets(runnerBoxes, boxes(hazard.animation, hazard.x, hazard.y))) {
                // The hazard that hit is removed so it cannot hit again.
                hazards.removeElementAt(i);
                if (hazard.type == 6) {
                    runner.state = 6;
                } else if (hazard.type == 9) {
                    runner.state = 7;
                } else {
                    // Type 6 gives state 6 and type 9 gives state 7; types 0 to 4 give 3, and the
                    // remaining types give 4.
                    runner.state = hazard.type <= 4 ? (byte) 3 : (byte) 4;
                }
                // Going through playSound records track 1, so updateSoundState sees the effect
                // rather than the music.
                this.playSound(1);
            }
        }
        for (int i = tokenGrids.size() - 1; i >= 0; --i) {
            ((TokenGrid) tokenGrids.elementAt(i)).checkCollisions(80, runnerBoxes);
        }
        // The run ends only in state 6 or 7, and only once the speed has come down to 0; the music
        // stops with it.
        if ((runner.state == 6 || runner.state == 7) && scrollSpeed == 0) {
            gameOver = true;
            this.soundPlayer.stopPlayback();
        }
    }

    /**
     * Allocates one Hitbox for each entry the animation reports, fills them from its current
     * frame, then shifts each by (x, y) to where it is drawn.
     */
    private static Hitbox[] boxes(SpritePlayer animation, int x, int y) {
        final Hitbox[] boxes = new Hitbox[animation.getCount()];
        for (int i = 0; i < boxes.length; ++i) {
            boxes[i] = new Hitbox();
        }
        animation.resolveAll(boxes);
        for (int i = 0; i < boxes.length; ++i) {
            boxes[i].move(x, y);
        }
        return boxes;
    }

    /**
     * True if any box of a meets any box of b; an empty array on either side gives false.
     */
    private static boolean meets(Hitbox[] a, Hitbox[] b) {
        for (int i = 0; i < a.length; ++i) {
            for (int j = 0; j < b.length; ++j) {
                if (a[i].intersects(b[j])) {
                    return true;
                }
            }
        }
        return false;
    }

    private void playSound(int track) {
        this.soundTrack = track;
        this.soundPlayer.play(track);
    }

    /**
     * musicMode is true only when the last track asked for is 0, the music.
     */
    public final void updateSoundState() {
        this.musicMode = this.soundTrack == 0;
    }

    protected final void keyPressed(int keyCode) {
        if (keyCode == -7) {
            this.onEvent(3);
        } else if (keyCode == KEY_NUM0) {
            // Music and effects toggle together, both set to the negation of sfxOn. Turning sound
            // on restarts the music unless the run is over.
            this.musicOn = this.sfxOn = !this.sfxOn;
            if (!this.sfxOn) {
                this.soundPlayer.stopPlayback();
            } else if (!gameOver) {
                this.playSound(0);
            }
        } else if (keyCode == KEY_POUND) {
            showHitboxes = !showHitboxes;
        } else {
            final int action = this.getGameAction(keyCode);
            // After game over only FIRE or 5 does anything: it starts a new run with its music.
            if (gameOver) {
                if (action == FIRE || keyCode == KEY_NUM5) {
                    this.newRun();
                    this.playSound(0);
                }
            } else if (runner.state == 0) {
                if (action == UP || keyCode == KEY_NUM2) {
                    runner.state = 1;
                } else if (action == DOWN || keyCode == KEY_NUM8) {
                    runner.state = 8;
                } else if (action == LEFT || keyCode == KEY_NUM4) {
                    runner.state = 5;
                } else if (action == RIGHT || keyCode == KEY_NUM6) {
                    runner.state = 11;
                } else if (action == FIRE || keyCode == KEY_NUM5) {
                    runner.state = 12;
                } else if (keyCode == KEY_NUM1) {
                    runner.state = 17;
                }
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        // Only releasing DOWN or 8 ends a slide (state 8), returning the runner to running.
        if (runner.state == 8 && (this.getGameAction(keyCode) == DOWN || keyCode == KEY_NUM8)) {
            runner.state = 0;
        }
    }

    public final void onEvent(int event) {
        // Event 3 stops the loop and shuts the sound down. It then hands a new Sprite to
        // callSerially, to be run on the display's event thread.
        if (event == 3) {
            this.running = false;
            this.soundPlayer.shutdown();
            Display.getDisplay(this.midlet).callSerially(new Sprite());
        }
    }

    /**
     * Synchronized with tick, so clearing paused and starting the music cannot interleave with a
     * tick.
     */
    protected final synchronized void showNotify() {
        this.paused = false;
        if (!gameOver) {
            this.playSound(0);
        }
    }

    protected final synchronized void hideNotify() {
        // Setting paused under the lock lets a tick already in progress finish before the loop
        // skips the next one.
        this.paused = true;
        this.soundPlayer.stopPlayback();
    }

    protected final synchronized void paint(Graphics graphics) {
        final int width = this.getWidth();
        final int height = this.getHeight();
        graphics.setColor(0x87CEEB);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0x707070);
        // The ground fills from y 310 down to the bottom of the screen.
        graphics.fillRect(0, 310, width, height - 310);
        for (int i = 0; i < hazards.size(); ++i) {
            ((Hazard) hazards.elementAt(i)).render(graphics);
        }
        for (int i = 0; i < tokenGrids.size(); ++i) {
            ((TokenGrid) tokenGrids.elementAt(i)).render(graphics);
        }
        runner.draw(graphics);
        // Anchor 20 is TOP | LEFT.
        this.text.drawText(graphics, "Tokens " + tokensEarned + "  Distance " + distance, 4, 4, 20);
        int y = 4 + this.text.getHeight();
        if (showHint) {
            int start = 0;
            // Word-wraps the hint to width - 8. For each line, end moves back to the last space
            // before it until the piece fits.
            while (start < HINT.length()) {
                int end = HINT.length();
                while (this.text.stringWidth(HINT.substring(start, end)) > width - 8) {
                    final int space = TextUtil.indexOfCharBackward(HINT, ' ', start, end - 1);
                    // With no space after start, the overlong piece is drawn as it is, so the loop
                    // cannot spin forever.
                    if (space <= start) {
                        break;
                    }
                    end = space;
                }
                this.text.drawTextRegion(graphics, HINT, start, end - start, 4, y, 20);
                // Skips the space at end so the next line starts on a word; at the end of the
                // text, start passes the length and the loop stops.
                start = end + 1;
                y += this.text.getHeight();
            }
        }
        if (gameOver) {
            y = height / 3;
            // Anchor 17 is TOP | HCENTER, which centres each line on width / 2.
            this.text.drawText(graphics, "GAME OVER", width / 2, y, 17);
            this.text.drawText(graphics, "Tokens " + tokensEarned, width / 2, y += this.text.getHeight(), 17);
            this.text.drawText(graphics, "Distance " + distance, width / 2, y += this.text.getHeight(), 17);
            this.text.drawText(graphics, "5: run again", width / 2, y + this.text.getHeight(), 17);
        }
    }
}
