/*
 * Models one scrolling obstacle. The constructor picks an animation sequence and a start position
 * from the type code, and may queue a token grid into BarfiGame.tokenGrids. Each tick, update
 * advances the animation and moves the hazard, mostly leftward by BarfiGame.scrollSpeed. render
 * paints it and, when BarfiGame.showHitboxes is set, also outlines its collision boxes.
 */
import javax.microedition.lcdui.Graphics;

public final class Hazard implements LookupTables {
    public int x;
    public int y;
    public byte type;
    public SpritePlayer animation;

    public Hazard(final int x, final byte type, final SpriteSet spriteSet) {
        this.x = x;
        // Every hazard starts on the baseline y of 190 + 120 = 310. Type 8 then lifts itself 60
        // above it, and types 5, 6 and 7 override x.
        this.y = 190 + 120;
        this.type = type;
        this.animation = new SpritePlayer(spriteSet);
        switch (type) {
            case 0:
                this.animation.setSequence(0);
                this.animation.initFrame(0);
                break;
            case 1:
                this.animation.setSequence(1);
                this.animation.initFrame(0);
                break;
            case 2:
                this.animation.setSequence(2);
                this.animation.initFrame(0);
                break;
            case 3:
                this.animation.setSequence(3);
                this.animation.initFrame(0);
                break;
            case 4:
                this.animation.setSequence(4);
                this.animation.initFrame(0);
                break;
            case 5:
                this.animation.setSequence(5);
                this.animation.initFrame(0);
                this.x = 150 + 18;
                break;
            case 6:
                this.animation.setSequence(6);
                this.animation.initFrame(0);
                this.x = 0;
                break;
            case 7:
                this.animation.setSequence(7);
                this.animation.initFrame(0);
                this.x = 150 + 18;
                break;
            case 8:
                // Type 8 plays sequence 10 from y = 250. update drops it 5 per tick until the
                // sequence ends, then the hazard snaps back to the baseline.
                this.animation.setSequence(10);
                this.animation.initFrame(0);
                this.y -= 60;
                break;
            case 9:
                this.animation.setSequence(12);
                this.animation.initFrame(0);
                break;
        }
        // The hazard brings a token grid with it only when randomInt returns 1.
        if (BarfiGame.randomInt(0, 2) == 1) {
            this.spawnToken();
        }
    }

    private void spawnToken() {
        // Outside runner state 13 this adds a kind-4 grid anchored at this hazard's x. In state 13
        // it adds a kind-1 grid placed by its own constructor.
        if (BarfiGame.runner.state != 13) {
            BarfiGame.tokenGrids.addElement(new TokenGrid(4, this));
        } else {
            BarfiGame.tokenGrids.addElement(new TokenGrid(1));
        }
    }

    public final void update() {
        // The animation is advanced before the hazard moves, and a false result triggers the
        // sequence changes for types 8 and 9.
        final boolean advance = this.animation.advance(80);
        switch (this.type) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 7:
                this.x -= BarfiGame.scrollSpeed;
                break;
            case 5:
                this.x -= BarfiGame.scrollSpeed + 1;
                break;
            case 8:
                this.x -= BarfiGame.scrollSpeed + 1;
                if (this.animation.sequence == 8 && !advance) {
                    this.animation.setSequence(9);
                }
                if (this.animation.sequence == 10) {
                    this.y += 5;
                    if (!advance) {
                        this.animation.setSequence(11);
                        this.y = 190 + 120;
                    }
                }
                break;
            case 6:
                // Type 6 starts at x = 0 and is the only type that moves right, at a fixed 2
                // pixels per tick regardless of scroll speed.
                this.x += 2;
                break;
            case 9:
                // Type 9 moves at a fixed 5 per tick. Once sequence 12 ends it switches to 13,
                // except in runner state 13, where it stays on 12.
                this.x -= 5;
                if (this.animation.sequence == 12 && !advance && BarfiGame.runner.state != 13) {
                    this.animation.setSequence(13);
                    return;
                }
                break;
        }
    }

    public final void render(final Graphics graphics) {
        this.animation.paintAt(graphics, this.x, this.y, 0);
        // The hitbox array is rebuilt each frame and filled by resolveAll from the current frame.
        // It is then shifted to this hazard's x and the baseline y before its outlines are drawn.
        if (BarfiGame.showHitboxes && this.animation.getCount() > 0) {
            final Hitbox[] boxes = new Hitbox[this.animation.getCount()];
            for (int i = 0; i < boxes.length; ++i) {
                boxes[i] = new Hitbox();
            }
            this.animation.resolveAll(boxes);
            for (int j = 0; j < boxes.length; ++j) {
                boxes[j].move(this.x, 190 + 120);
            }
            graphics.setColor(16777215);
            for (int k = 0; k < boxes.length; ++k) {
                graphics.drawRect(boxes[k].posX, boxes[k].posY, boxes[k].width, boxes[k].height);
                System.out.println("barfiCollisionBox[k].y=" + boxes[k].posX + " " + boxes[k].posY);
            }
        }
    }

}
