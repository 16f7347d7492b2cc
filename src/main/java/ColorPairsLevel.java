/*
 * Builds a colour-pair board whose answer text is the total of its tile values. onEnter sizes the
 * round from attempts and multiplier. generateBoard then draws three colour/value pairs, scatters
 * that many tiles over a two-by-four grid and stores the sum of their values in targetText.
 * drawFrame paints the pair legend near the top of the board, the tile grid below it and the
 * message box over both. The pseudo-random sequence lives in seed and is perturbed by seedOffset,
 * which onTick grows by each elapsed delta, so boards depend on timing. grid, pairs and maxValue
 * are shared by generation and drawing, so generateBoard must run before any draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ColorPairsLevel extends GameScreen {

    public ColorPairsLevel(GameScreen2 game) {
        super(game);
    }

    // -----------------------------------------------------------------------
    // Tile grid generation
    // -----------------------------------------------------------------------
    public int seed = (int) System.currentTimeMillis();
    /**
     * Two rows of four cells; 0 marks an empty cell and 1..3 point one-based into pairs.
     * generateBoard calls the first index col and the second row, while drawSlotGrid reads it as
     * grid[row][col].
     */
    public int[][] grid;
    /**
     * Upper bound for pair values; onEnter resets it to attempts / multiplier + 3, capped at 8.
     */
    public int maxValue = 3;
    public int[][] pairs;                        // {colorIndex 0..7, value}

    /**
     * Only index 4 (32) is read here, as the fallback tile and segment size when sheets are
     * missing.
     */
    public final int[] sizes = {0, 10, 18, 24, 32, 40};

    /**
     * Summed from onTick deltas and mixed into every seed step, added and subtracted on alternate
     * draws.
     */
    public int seedOffset;

    /**
     * Steps seed with (seed + 1) * -1644122275 plus or minus seedOffset before each draw, then
     * takes seed >>> 10 or seed >>> 20. An unsigned shift is never negative, so each % result is a
     * valid index. maxCells must not exceed 8, the grid's cell count, or the empty-cell search
     * cannot end; onEnter caps it at 8.
     */
    private void generateBoard(int maxCells) {
        // Choose 3 pairs with unique colours
        pairs = new int[3][2];
        for (int i = 0; i < 3; i++) {
            boolean unique = false;
            // Redraws both colour and value until the colour differs from every earlier pair;
            // values may repeat.
            while (!unique) {
                seed = (seed + 1) * -1644122275 + seedOffset;
                pairs[i][0] = (seed >>> 10) % 8;   // random colour
                seed = (seed + 1) * -1644122275 - seedOffset;
                pairs[i][1] = (seed >>> 10) % maxValue + 1;   // value 1..maxValue
                unique = true;
                for (int j = 0; j < i; j++) {
                    if (pairs[j][0] == pairs[i][0]) {
                        unique = false;
                        break;
                    }
                }
            }
        }
        // Fill grid with random cells up to maxCells
        grid = new int[2][4];
        int targetSum = 0;
        // Each placement finds a cell by rejection, retrying until it hits an empty one, so every
        // tile lands in a distinct cell. Example: pair values 2, 1, 3 and tiles pointing at pairs
        // 0, 0 and 2 give a targetSum of 2 + 2 + 3 = 7.
        for (int placed = 0; placed < maxCells; placed++) {
            // find random empty cell
            while (true) {
                seed = (seed + 1) * -1644122275 + seedOffset;
                int row = (seed >>> 10) % 4;
                seed = (seed + 1) * -1644122275 - seedOffset;
                int col = (seed >>> 20) % 2;
                if (grid[col][row] == 0) {
                    seed = (seed + 1) * -1644122275 + seedOffset;
                    int pairIdx = (seed >>> 20) % pairs.length;
                    grid[col][row] = pairIdx + 1;      // 1-based
                    targetSum += pairs[pairIdx][1];
                    break;
                }
            }
        }
        targetText = targetSum + "";
    }

    // -----------------------------------------------------------------------
    // Drawing
    // -----------------------------------------------------------------------
    private void drawSlotGrid(int centerX, int centerY, Graphics g) {

        // Sheet 1 holds eight colour tiles in four columns and two rows, so one tile is a quarter
        // of its width and half its height.
        Image tileSheet = pageImages[1],
                slotImg = pageImages[3],
                segImg = pageImages[2],
                shadeImg = pageImages[4];

        int tileW = (tileSheet != null) ? tileSheet.getWidth() / 4 : sizes[4],
                tileH = (tileSheet != null) ? tileSheet.getHeight() / 2 : sizes[4];
        // The frame images have no fallback and must be present
        slotImg.getWidth();
        slotImg.getHeight();
        int segW = segImg.getWidth();
        int segH = segImg.getHeight();
        shadeImg.getWidth();
        shadeImg.getHeight();

        // The grid spans four segments side by side; its height is one segment, with both tile
        // rows inside it.
        int gridW = grid[0].length * segW,
                gridH = segH;
        int originX = centerX - (gridW >> 1),
                originY = centerY - (gridH >> 1);

        // Draw frame
        g.drawImage(slotImg, originX, originY, Graphics.TOP | Graphics.RIGHT);
        // Segments and tiles
        for (int col = 0; col < 4; col++) {
            int segX = originX + col * segW;
            g.drawImage(segImg, segX, originY, Graphics.TOP | Graphics.LEFT);
            for (int row = 0; row < 2; row++) {
                int cellVal = grid[row][col];
                if (cellVal <= 0) {
                    continue;
                }
                int pos = cellVal - 1,
                        tileY;
                // Rows sit 3/16 of a segment above and below its centre. Example: segH 64 and
                // tileH 32 give originY + 32 + 12 - 16 = originY + 28 for the lower row and
                // originY + 32 - 12 - 16 = originY + 4 for the upper row.
                if (row > 0) {
                    tileY = originY + (segH >> 1) + (segH * 3 >> 4) - (tileH >> 1);
                } else {
                    tileY = originY + (segH >> 1) - (segH * 3 >> 4) - (tileH >> 1);
                }
                // The pair's colour index 0..7 picks the tile frame; without the sheet,
                // drawBackground fills the cell from the same index.
                if (pageImages[1] != null) {
                    drawTiles(g, pairs[pos][0], pageImages[1], originX + col * segW + ((segW - tileW) >> 1), tileY, 4, 2, false);
                } else {
                    drawBackground(g, originX + col * segW + ((segW - tileW) >> 1), tileY, tileW, tileH, pairs[pos][0]);
                }
            }
        }
        // The shade closes the row just after the fourth segment.
        g.drawImage(shadeImg, originX + 4 * segW, originY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one cell per pair, showing its colour tile in the upper part and its value as a white
     * number near three quarters of the cell height, with the row centred on centerX.
     */
    private void drawPairRow(int centerX, int y, Graphics g) {

        Image tileImg = (pageImages[1] != null) ? pageImages[1] : null,
                segImg = pageImages[5];

        int segW = (segImg != null) ? segImg.getWidth() : sizes[4];
        int segH = (segImg != null) ? segImg.getHeight() : 2 * sizes[4];
        int tileW = (tileImg != null) ? tileImg.getWidth() / 4 : sizes[4];
        int tileH = (tileImg != null) ? tileImg.getHeight() / 2 : sizes[4];

        int rowW = pairs.length * segW;
        int startX = centerX - (rowW >> 1);
        // When the HUD and board share a top edge, the row is lifted by half a tile.
        if (hudY == boardY) {
            y -= tileH >> 1;
        }

        if (pageImages[1] != null) {
            for (int i = 0; i < pairs.length; i++) {
                if (segImg != null) {
                    g.drawImage(segImg, startX + i * segW, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.setColor(0xffffff);
                    g.fillRect(startX + i * segW, y + 1, segW, segH);
                    g.setColor(0x000000);
                    g.fillRect(startX + 1 + i * segW, y + (segH / 2) + 2, segW - 2, (segH / 2) - 2);
                }
                // The tile centre sits at 11/32 of the segment height; with segH 64 that is y +
                // 22.
                drawTiles(g, pairs[i][0], pageImages[1], startX + i * segW + ((segW - tileW) >> 1), y + ((segH * 11) >> 5) - (tileH >> 1), 4, 2, false);
                drawNumber(g, pageImages[0], pairs[i][1], startX + i * segW + (segW >> 1), y + ((segH * 3) >> 2), game.smallFont, 0xffffff);
            }
        } else {
            for (int i = 0; i < pairs.length; i++) {
                // The fallback adds a 4-pixel gap between cells. (i - 1) * 4 shifts the first cell
                // left by 4, leaves the middle one in place and shifts the last one right by 4, so
                // the three-cell row stays centred.
                int cellX = startX + i * segW + (i - 1) * 4;
                g.setColor(0xffffff);
                g.fillRect(cellX, y, segW, segH);
                drawBackground(g, cellX, y, tileW, tileH, pairs[i][0]);
                g.setColor(0x00);
                g.drawRect(cellX - 1, y - 1, segW + 1, segH + 1);
                // The lower half is filled black so the white value number stands out.
                g.fillRect(cellX - 1, y + (segH / 2) + 1, segW + 2, segH / 2);
                drawNumber(g, pageImages[0], pairs[i][1], cellX + (segW >> 1), y + (3 * segH / 4) + 1, game.smallFont, 0xffffff);
            }
        }
    }

    private void drawCounters(Graphics g) {
        // Draw the pair indicator row at 50% width, 5% height
        int offsetX = (boardWidth * 50) / 100,
                offsetY = (boardHeight * 5) / 100;
        drawPairRow(boardX + offsetX, boardY + offsetY, g);

        // Draw the slot grid at 50% width, 75% height
        offsetX = (boardWidth * 50) / 100;
        offsetY = (boardHeight * 75) / 100;
        drawSlotGrid(boardX + offsetX, boardY + offsetY, g);
    }

    // -----------------------------------------------------------------------
    // GameScreen overrides
    // -----------------------------------------------------------------------
    @Override
    public final void loadAssets() {
        // The count of image ids also sets the loading progress maximum.
        int[] loadAssets = {65606, 65619, 65629, 65628, 65630, 65631, 65604};

        GameScreen2.progressMax = loadAssets.length;
        imageIds = loadAssets;
        canRetry = true;
        timed = true;
        timeLimit = 2000;
    }

    @Override
    public final boolean isCharAllowed(String s) {
        // Every input is accepted.
        return true;
    }

    @Override
    // Mixes elapsed time into the random sequence
    public final void onTick(int delta) {
        seedOffset += delta;
    }

    @Override
    public final void onEnter() {
        // Both values grow with attempts / multiplier. Example: a quotient of 1 gives 3 tiles,
        // values up to 4 and 6 points per hit. A quotient of 7 would give 9 tiles and a maximum
        // value of 10, and both are capped to 8.
        int size = attempts / multiplier + 2;
        maxValue = attempts / multiplier + 3;
        if (size > 8) {
            size = 8;
        }
        if (maxValue > 8) {
            maxValue = 8;
        }
        pointsPerHit = size * 2;
        // Must run after maxValue is set, since pair values are drawn from 1..maxValue.
        generateBoard(size);
        retryDuration = 1000;
    }

    @Override
    public final void onAnswered(boolean success) {
    }

    @Override
    public final void drawFrame(Graphics g) {
        // Draws the pair row and grid first, then the message box from image slot 6 on top.
        drawCounters(g);
        drawMessageBox(g, pageImages[6]);
    }

    @Override
    public final void drawOverlay(Graphics g) {
    }
}
