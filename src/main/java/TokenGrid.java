/*
 * Holds a grid of collectible cells taken from a boolean pattern table chosen by kind, and lists
 * the indices of its set cells as decimal strings in tokens. checkCollisions is called with
 * elapsed time and hitboxes; it scrolls the grid left, clears every cell a box touches and counts
 * earned tokens. It removes the grid from BarfiGame.tokenGrids once the grid is past the left
 * edge. render draws each remaining cell with the shared sprite player.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TokenGrid implements LookupTables {
    public byte rows;
    public byte cols;
    public boolean[] cells;
    public Vector tokens;
    public int x = 0;
    public int y = 0;
    public int kind = -1;
    public SpritePlayer animation;

    /**
     * Only kinds 0, 1, 2, 3 and 5 get a position and a sprite here. Kind 0 also picks a random
     * pattern index, while the others use pattern 0.
     */
    public TokenGrid(final int kind) {
        this.kind = kind;
        this.tokens = new Vector(0, 0);
        int pattern = 0;
        BarfiGame.log("token_scrn_Y =========== " + this.y);
        if (kind == 0) {
            this.x = 176 - 48;
            this.y = 110 + 144;
            pattern = BarfiGame.randomInt(0, LookupTables.maskTable.length - 1);
            this.animation = BarfiGame.coinSprite;
        } else if (kind == 1) {
            this.x = 176 - 48;
            this.y = 78 + 144;
            pattern = 0;
            this.animation = BarfiGame.coinSprite;
        } else if (kind == 2) {
            this.x = 176 - 48;
            this.y = 110 + 144;
            pattern = 0;
            this.animation = BarfiGame.coinSprite;
        } else if (kind == 3) {
            this.x = 176 - 48;
            this.y = -38 + 144;
            pattern = 0;
            this.animation = BarfiGame.coinSprite;
        } else if (kind == 5) {
            this.x = 176 - 48;
            this.y = 120 + 144;
            pattern = 0;
            // Kind 5 uses the rock sprite, and touching it triggers the runner change in
            // checkCollisions instead of scoring.
            this.animation = BarfiGame.rockSprite;
        }
        this.initCells(pattern);
    }


    public TokenGrid(final int kind, final Hazard hazard) {
        this.kind = kind;
        this.tokens = new Vector(0, 0);
        this.animation = BarfiGame.coinSprite;
        // The grid starts at the hazard's x, at a fixed y of 264.
        this.x = hazard.x;
        this.y = 120 + 144;
        this.initCells(0);
    }

    private void initCells(final int n) {
        switch (this.kind) {
            case 0:
                // Row and column counts come from the pattern's row count and the length of its
                // first row. A kind outside 0 to 5 leaves both at 0, giving an empty grid.
                this.rows = (byte)LookupTables.maskTable[n].length;
                this.cols = (byte)LookupTables.maskTable[n][0].length;
                break;
            case 1:
                this.rows = (byte)LookupTables.patternA[n].length;
                this.cols = (byte)LookupTables.patternA[n][0].length;
                break;
            case 2:
                this.rows = (byte)LookupTables.patternB[n].length;
                this.cols = (byte)LookupTables.patternB[n][0].length;
                break;
            case 3:
                this.rows = (byte)LookupTables.wideMask[n].length;
                this.cols = (byte)LookupTables.wideMask[n][0].length;
                break;
            case 4:
                this.rows = (byte)LookupTables.pairMask[n].length;
                this.cols = (byte)LookupTables.pairMask[n][0].length;
                break;
            case 5:
                this.rows = (byte)LookupTables.singleMask[n].length;
                this.cols = (byte)LookupTables.singleMask[n][0].length;
                break;
        }
        this.cells = new boolean[this.rows * this.cols];
        for (int i = 0; i < this.rows * this.cols; ++i) {
            switch (this.kind) {
                case 0:
                    // Cells are flattened row-major, so with 4 columns, index 6 is row 1, column
                    // 2.
                    this.cells[i] = LookupTables.maskTable[n][i / this.cols][i % this.cols];
                    break;
                case 1:
                    this.cells[i] = LookupTables.patternA[n][i / this.cols][i % this.cols];
                    break;
                case 2:
                    this.cells[i] = LookupTables.patternB[n][i / this.cols][i % this.cols];
                    break;
                case 3:
                    this.cells[i] = LookupTables.wideMask[n][i / this.cols][i % this.cols];
                    break;
                case 4:
                    this.cells[i] = LookupTables.pairMask[n][i / this.cols][i % this.cols];
                    break;
                case 5:
                    this.cells[i] = LookupTables.singleMask[n][i / this.cols][i % this.cols];
                    break;
            }
            // Every set cell is listed once in tokens, and the list never shrinks afterwards.
            if (this.cells[i]) {
                this.tokens.addElement(new StringBuffer().append(i).toString());
            }
        }
    }

    public final void checkCollisions(final int elapsed, final Hitbox[] boxes) {
        this.animation.advance(elapsed);
        // The grid moves twice as fast while the runner is in state 11.
        this.x -= BarfiGame.scrollSpeed * ((BarfiGame.runner.state == 11) ? 2 : 1);
        for (int i = 0; i < this.tokens.size(); ++i) {
            int cell = Integer.parseInt(this.tokens.elementAt(i).toString());
            // Cells are 15 apart across and 12 apart down, but each hit area is 15 by 15, so the
            // areas of adjacent rows overlap by 3.
            final int cellX = this.x + (cell % this.cols) * 15;
            final int cellY = this.y + (cell / this.cols) * 12;
            for (int j = 0; j < boxes.length; ++j) {
                if (boxes[j].intersectsRect(cellX, cellY, 15, 15)) {
                    // A listed cell stays in tokens after it is hit, so the cells check keeps it
                    // from scoring again. The kind 5 effect below runs on every intersection,
                    // whether or not the cell is still set.
                    if (this.cells[cell] && this.kind != 5) {
                        BarfiGame.tokensEarned++;
                    }

                    this.cells[cell] = false;
                    if (this.kind == 5) {
                        BarfiGame.bonusCount = 0;
                        BarfiGame.scrollSpeed = 8;
                        BarfiGame.runner.state = 10;
                        BarfiGame.runner.animator.setSequence(15);
                        BarfiGame.runner.animator.initFrame(5);
                    }
                }
            }
        }
        // Removal waits until the right edge is more than 15 past 0. With 4 columns, x = -80 gives
        // -80 + 60 + 15 = -5, so the grid is removed.
        if (this.x + this.cols * 15 + 15 < 0) {
            BarfiGame.tokenGrids.removeElement(this);
        }
    }

    public final void render(final Graphics graphics) {
        for (int i = 0; i < this.rows * this.cols; ++i) {
            if (this.cells[i]) {
                final int row = i / this.cols;
                final int col = i % this.cols;
                // A single SpritePlayer is repositioned for each set cell and painted at its
                // current frame.
                this.animation.setPosX(this.x + col * 15);
                this.animation.setPosY(this.y + row * 12);
                this.animation.paintFrame(graphics);
            }
        }
    }

}
