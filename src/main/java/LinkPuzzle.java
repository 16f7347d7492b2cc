/*
 * A minigame screen that scatters up to nine tiles over a board and bounces them off the walls and
 * each other. Each tile has an image frame and a number label. Tile rows hold x, y in slots 0 and
 * 1, velocity in 2 and 3, frame in 4 and label in 6. One shared static seed, stepped as a 32-bit
 * multiply-add generator, drives all randomness. onEnter builds a round and picks targetText,
 * onTick steps the motion in fixed 50 ms ticks, and drawFrame and drawOverlay pick a view whose
 * start time drives a slide-in animation in drawTiles. Mode 0 labels tiles with distinct numbers;
 * mode 1 gives groups of tiles a shared frame and label.
 */
import javax.microedition.lcdui.Graphics;

public final class LinkPuzzle extends GameScreen {
    private static int seed = (int) System.currentTimeMillis();
    public int[][] tiles;
    public static int mode;
    private int elapsedTime;
    private int displayedProgress;
    public int activeCount = 8;
    public boolean introDone;
    public int viewState;
    public int viewStartProgress;

    /**
     * Mode 1 layout: slots 0 and 1 get the same frame c with label c + 1, and the remaining slots
     * are filled with runs of 1 or 3 tiles sharing a new frame and label. This overwrites the
     * labels set by initTiles. count must be at least 2.
     */
    private void buildPuzzle(int count) {
        initTiles(count);
        seed = (seed + 1) * -1644122275;

        int color = (seed >>> 10) % 8;
        tiles[0][4] = color;
        tiles[1][4] = color;
        seed = (seed + 1) * -1644122275;

        color++;
        tiles[0][6] = color;
        tiles[1][6] = color;

        int pos = 2;

        while (pos < count) {
            seed = (seed + 1) * -1644122275;
            // step is 0 when the random bit is 0, else (count - pos) / 3. A run of 3 is chosen
            // only when step > 0, which needs count - pos >= 3, or when more than 5 slots remain
            // with count > 9, so a run always fits. For example, count 7 and pos 5 give step 0 and
            // a run of 1.
            int step = (count - pos) / 3 * (seed >> 10 & 1);
            int run;

            if (step <= 0 && (pos >= count - 5 || count <= 9)) {
                run = 1;
            } else {
                run = 3;
            }

            seed = (seed + 1) * -1644122275;
            color = (seed >>> 10) % 8;
            boolean conflict = false;

            // A frame already used by an earlier slot is rejected and redrawn without advancing
            // pos, so each frame value belongs to only one group.
            for (int i = 0; i < pos; i++) {
                if (tiles[i][4] == color) {
                    conflict = true;
                    break;
                }
            }

            if (!conflict) {
                for (int i = 0; i < run; i++) {
                    tiles[pos + i][6] = color + 1;
                    tiles[pos + i][4] = color;
                }

                if (conflict) {
                    continue;
                }

                pos += run;
            }
        }
    }

    /**
     * Creates 8 (mode 0) or 9 (mode 1) tiles, shuffles them, labels them 1..n in shuffled order,
     * shuffles again and keeps the first count rows. The kept tiles therefore carry a random
     * subset of the labels. count must not exceed the number created, or copying from old
     * overruns.
     */
    private void initTiles(int count) {
        seed = (seed + 1) * -1644122275;
        seed = (seed + 1) * -1644122275;
        seed ^= seed >> 16;
        seed = (seed + 1) * -1644122275;

        if (mode == 0) {
            tiles = new int[8][10];
        } else {
            tiles = new int[9][10];
        }

        // In mode 0 the frames are consecutive modulo 10, so the up to 8 tiles all differ; for
        // example, offset 7 gives 7, 8, 9, 0, 1, ...
        int offset = seed >>> 13;

        // Tiles start on a 3-column grid; positions are fixed-point with 18 fractional bits.
        for (int i = 0; i < tiles.length; i++) {
            int[] tile = tiles[i];
            seed = (seed + 1) * -1644122275;
            // Starting velocities are 0..1023 per tick on each axis and always non-negative;
            // moveTiles reverses them on contact.
            tile[2] = seed >>> 10 & 1023;
            seed = (seed + 1) * -1644122275;
            tile[3] = seed >>> 10 & 1023;
            seed = (seed + 1) * -1644122275;
            seed = (seed + 1) * -1644122275;
            // Column and row 0..2 place centres at 51200, 102402 and 153604. That spacing is just
            // over the 51200 extent that collides treats as overlap, so no two tiles start in
            // contact.
            tile[0] = 51200 + i % 3 * 51202;
            tile[1] = 51200 + i / 3 * 51202;

            if (mode == 0) {
                tile[4] = (i + offset) % 10;
            } else {
                seed = (seed + 1) * -1644122275;
                tile[4] = (seed >>> 11) % 8;
            }
        }

        shuffleTiles();

        for (int i = 0; i < tiles.length; i++) {
            tiles[i][6] = i + 1;
        }

        shuffleTiles();
        int[][] old = tiles;
        tiles = new int[count][10];

        for (int i = 0; i < tiles.length; i++) {
            tiles[i] = old[i];
        }
    }

    /**
     * Swaps each slot with a seed-chosen slot, and feeds the chosen index back into the seed.
     */
    private void shuffleTiles() {
        for (int i = 0; i < tiles.length; i++) {
            int swapIndex = (seed >>> 11) % tiles.length;
            seed = (seed + 1) * -1644122275 + swapIndex;
            int[] temp = tiles[i];
            tiles[i] = tiles[swapIndex];
            tiles[swapIndex] = temp;
        }
    }

    /**
     * Moves each axis separately: x is tested at the old y, then y at the updated x. On contact
     * the tile stays put on that axis, and its velocity is reversed with a new magnitude of
     * 511..1534.
     */
    private void moveTiles() {
        for (int i = 0; i < tiles.length; i++) {
            int[] tile = tiles[i];
            int nextX = tile[0] + tile[2];
            int nextY = tile[1] + tile[3];

            if (collides(i, nextX, tile[1])) {
                int magnitude = 511 + (seed >>> 10 & 1023);
                seed = (seed + 1) * -1644122275;

                if (tile[2] > 0) {
                    tile[2] = -magnitude;
                } else {
                    tile[2] = magnitude;
                }
            } else {
                tile[0] = nextX;
            }

            if (collides(i, tile[0], nextY)) {
                int magnitude = 511 + (seed >>> 10 & 1023);

                if (tile[3] > 0) {
                    tile[3] = -magnitude;
                } else {
                    tile[3] = magnitude;
                }
            } else {
                tile[1] = nextY;
            }
        }
    }

    /**
     * Centres must stay within 25600..236544, which is half a tile inside each edge of the
     * 262144-wide board. Two tiles overlap when both axis distances are under 51200; the tile at
     * index is excluded.
     */
    private boolean collides(int index, int x, int y) {
        if (x > 236544 || y > 236544 || x < 25600 || y < 25600) {
            return true;
        } else {
            for (int i = 0; i < tiles.length; i++) {
                if (x + 51200 > tiles[i][0] && x - 51200 < tiles[i][0] && y + 51200 > tiles[i][1] && y - 51200 < tiles[i][1] && i != index) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Fills the board with one gradient in mode 0, or two stacked half-height gradients in mode 1.
     */
    private void drawCounters(Graphics g) {
        switch (mode) {
            case 0:
                Menu.drawGradient(g, boardX, boardY, boardWidth, boardHeight, 1317678, 3051461, 8);
                break;
            case 1:
                Menu.drawGradient(g, boardX, boardY, boardWidth, boardHeight / 2, 8393373, 16606385, 8);
                Menu.drawGradient(g, boardX, boardY + boardHeight / 2, boardWidth, boardHeight / 2, 16606385, 13304440, 8);
                break;
        }
    }

    /**
     * progressScale is a 10-bit fraction: 1024 draws tiles at their positions, and lower values
     * pull them toward -131072, half a board before the left edge (mode 0) or top edge (mode 1).
     * It grows with the time since the view began, limited by bonusRemaining in view 2 or by
     * retryTimer on a failure report in view 3, and is clamped to 0..1024.
     */
    private void drawTiles(int count, Graphics g) {
        int progressScale = 1024;
        int[] offsets = {0, 10, 16, 24, 32, 40};
        int frameWidth;
        int frameHeight;

        if (mode == 0) {
            frameWidth = pageImages[0].getWidth() / 10;
            frameHeight = pageImages[0].getHeight() >> 2;
        } else {
            frameWidth = pageImages[0].getWidth() / 10;
            frameHeight = pageImages[0].getHeight() >> 2;
        }

        if (viewState == 2) {
            progressScale = elapsedTime - viewStartProgress;

            if (bonusRemaining < 1024) {
                progressScale = bonusRemaining;
            }
        }

        if (viewState == 3) {
            progressScale = elapsedTime - viewStartProgress;

            if (state == SCREEN_STATE_REPORT_FAILURE && retryTimer < 1024) {
                progressScale = retryTimer;
            }
        }

        if (progressScale > 1024) {
            progressScale = 1024;
        }

        if (progressScale < 0) {
            progressScale = 0;
        }

        drawCounters(g);

        // While the order is being prepared, only the background is drawn.
        if (state == SCREEN_STATE_PREPARING_ORDER) {
            return;
        }

        // Tile extent in pixels, 51200/262144 of the board size; it is used only for the rectangle
        // fallback when no tile image is loaded.
        int width = 51200 * boardWidth / 262144;
        int height = 51200 * boardHeight / 262144;

        for (int i = 0; i < tiles.length && i < count; i++) {
            int[] tile = tiles[i];
            int centerX;
            int centerY;

            if (progressScale < 1024) {
                if (mode == 0) {
                    // For example, x 131072 at scale 512 gives -131072 + (262144 * 512 >> 10) = 0,
                    // which is the board's left edge.
                    centerX = -131072 + ((tile[0] - -131072) * progressScale >> 10);
                    centerY = tile[1];
                } else {
                    centerY = -131072 + ((tile[1] - -131072) * progressScale >> 10);
                    centerX = tile[0];
                }
            } else {
                centerX = tile[0];
                centerY = tile[1];
            }

            // Shifting by 18 divides by 262144; a centre of 131072 on a 176-pixel board maps to
            // boardX + 88.
            int x = boardX + (centerX * boardWidth >> 18);
            int y = boardY + (centerY * boardHeight >> 18);

            if (pageImages[0] != null) {
                if (mode == 0) {
                    drawTiles(g, tile[4], pageImages[0], x - frameWidth, y - frameHeight, 5, 2, true);
                    frameWidth = pageImages[0].getWidth() / 10;
                } else {
                    drawTiles(g, tile[4], pageImages[0], x - frameWidth, y - frameHeight, 5, 2, true);
                    frameWidth = pageImages[0].getWidth() / 10;
                }

                // Labels are drawn only once introDone is set by drawFrame.
                if (introDone) {
                    drawNumber(g, pageImages[1], tile[6], x, y, game.smallFont, 0);
                }
            } else {
                drawBackground(g, x - (width >> 1), y - (height >> 1), width, height, tile[4]);

                if (introDone) {
                    drawNumber(g, pageImages[1], tile[6], x, y, game.smallFont, 0);
                }
            }
        }
    }

    public LinkPuzzle(GameScreen2 owner) {
        super(owner);
    }

    /**
     * Picks the image list and screen flags per mode, reports the image count as the loading
     * total, and builds a small tile set so tiles exists before onEnter.
     */
    public final void loadAssets() {
        switch (mode) {
            case 0:
                imageIds = new int[]{65618, 65607, 65604, -1, -1, -1};
                clipped = true;
                canRefresh = false;
                canRetry = true;
                bonusMode = true;
                break;
            case 1:
                imageIds = new int[]{65618, 65607, 65604, -1, -1, -1, -1};
                clipped = true;
                canRefresh = false;
                canRetry = true;
                bonusMode = false;
                break;
        }

        GameScreen2.progressMax = imageIds.length;
        initTiles(2);
    }

    public final boolean isCharAllowed(String text) {
        return true;
    }

    /**
     * Runs the motion at a fixed 50 ms step. displayedProgress is kept at most 1000 ms behind and
     * 50 ms ahead of elapsedTime, which bounds catch-up work. For example, a 120 ms delta from an
     * even start runs 3 steps and carries 30 ms ahead.
     */
    public final void onTick(int delta) {
        elapsedTime += delta;

        if (displayedProgress < elapsedTime - 1000) {
            displayedProgress = elapsedTime - 1000;
        }

        if (displayedProgress > elapsedTime + 50) {
            displayedProgress = elapsedTime + 50;
        }

        while (displayedProgress < elapsedTime) {
            displayedProgress += 50;
            moveTiles();
        }
    }

    public final void onEnter() {
        switch (mode) {
            case 0:
                // attempts / multiplier scales difficulty: 3..8 tiles in mode 0, 5..9 in mode 1;
                // rounds with more than 4 tiles add 250 per tile to the bonus limit.
                activeCount = attempts / multiplier + 3;

                if (activeCount > 8) {
                    activeCount = 8;
                }

                if (activeCount > 4) {
                    bonusLimit = Balance.bonusLimits[GameScreen2.slotOrder[GameScreen2.currentSlot]];
                    bonusLimit += activeCount * 250;
                }

                pointsPerHit = activeCount * 2;
                initTiles(activeCount);
                shuffleTiles();
                // The target is the label of the last active slot, which drawOverlay leaves out in
                // mode 0.
                targetText = "" + tiles[activeCount - 1][6];
                introDone = false;
                break;
            case 1:
                activeCount = attempts / multiplier + 5;

                if (activeCount > 9) {
                    activeCount = 9;
                }

                pointsPerHit = activeCount * 2;
                buildPuzzle(activeCount);
                // Read before the shuffle, so the target is the label of the pair built in slots 0
                // and 1.
                targetText = "" + tiles[0][6];
                shuffleTiles();
                break;
        }

        viewStartProgress = elapsedTime;

        // Pre-runs 50 motion steps so the tiles are already scattered when first drawn.
        for (int i = 0; i < 50; i++) {
            moveTiles();
        }

        retryDuration = 2024;
    }

    public final void onAnswered(boolean correct) {
    }

    public final void drawFrame(Graphics g) {
        // Switching into view 3 restarts the slide-in from the current time.
        if (viewState != 3) {
            viewState = 3;
            viewStartProgress = elapsedTime;
        }

        switch (mode) {
            case 0:
                // On the first frame after onEnter, mode 0 only sets introDone, reshuffles the
                // tile order and draws the background; tiles appear from the next frame on.
                if (!introDone) {
                    introDone = true;
                    shuffleTiles();
                    drawCounters(g);
                    return;
                }

                drawTiles(activeCount, g);
                drawMessageBox(g, pageImages[2]);
                break;
            case 1:
                introDone = true;
                drawTiles(activeCount, g);
                drawMessageBox(g, pageImages[2]);
                break;
        }
    }

    public final void drawOverlay(Graphics g) {
        // Switching into view 2 restarts the slide-in. In mode 0 the last active slot is not
        // drawn.
        if (viewState != 2) {
            viewState = 2;
            viewStartProgress = elapsedTime;
        }

        switch (mode) {
            case 0:
                drawTiles(activeCount - 1, g);
                break;
            case 1:
                drawTiles(activeCount, g);
                break;
        }
    }
}
