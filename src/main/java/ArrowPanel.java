/*
 * A minigame screen that builds four patterns of values 0 to 3, one value per column, and picks
 * one of them at random as the target. onEnter sets the column count from attempts and multiplier,
 * rebuilds the patterns and maps the highlighted index to the key the player must press. Each of
 * the keys 4, 2, 6 and 8 has a button that draws the pattern with the same index, and the top
 * graph shows the highlighted one. The static seed is shared by every instance and advanced step
 * by step, while seedOffset grows with tick time so each rebuild starts from a different point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArrowPanel extends GameScreen
{
    // static
    private static int seed = (int) System.currentTimeMillis();

    // members
    public int[][] patterns;
    /**
     * Index 0 to 3 of the pattern drawn by the top graph; onEnter maps it to targetText.
     */
    public int highlight;
    public int seedOffset;
    /**
     * Last accepted key as a number, with 0 meaning none; drawArrows uses it to pick which arrow
     * tile is lit.
     */
    public int direction;

    public ArrowPanel(final GameScreen2 parent)
    {
        super(parent);
    }

    public final void loadAssets()
    {
        int[] imageIds = new int[] { 65620, 65632 };

        GameScreen2.progressMax = imageIds.length;
        this.imageIds = imageIds;
        canRetry = true;

        // Fills patterns with the full 10 columns so the drawing code has data before onEnter
        // first runs.
        generatePatterns(10);
    }

    /**
     * Each step multiplies seed + 1 by a fixed constant, and int overflow wraps silently. Callers
     * must pass at least two columns: with one column only two variants of the base exist, so the
     * third row could never differ and the retry loop would not end.
     */
    private void generatePatterns(final int columns)
    {
        // create some random-ish pattern tables
        seed = -1644122275 * (seed + 1) + seedOffset;

        patterns = new int[4][columns];

        int row;
        // create the base pattern
        for (int column = 0; column < columns; column++)
        {
            seed = -1644122275 * (seed + 1);
            // Bits 15 and 16 of the seed give a value from 0 to 3.
            patterns[0][column] = (seed >>> 15) & 0x3;
        }
        // then the other three based on it, making sure they're all different
        for (row = 1; row < 4; row++)
        {
            boolean differs = false;

            while (!differs)
            {
                // start with the base pattern and switch some numbers around
                for (int column = 0; column < columns; column++)
                {
                    seed = -1644122275 * (seed + 1);
                    int rotation = (seed >> 13) & 0x1;

                    // Each value is either the base value or one more than it, wrapping, so a base
                    // of 3 with rotation 1 becomes 0.
                    patterns[row][column] = (patterns[0][column] + rotation) & 0x3;
                }

                // check if it differs from the other patterns
                differs = true;
                // otherRow starts at 0, so each new row must also differ from the base. The loop
                // stops at the first earlier row that matches in every column, which makes the
                // while loop draw the row again.
                for (int otherRow = 0; otherRow < row && differs; otherRow++)
                {
                    differs = false;

                    for (int column = 0; column < columns; column++)
                    {
                        if (patterns[otherRow][column] != patterns[row][column])
                        {
                            differs = true;
                            break;
                        }
                    }
                }
            }
        }

        // randomly choos which one will be highlighted
        seed ^= seed >> 16;
        seed = -1644122275 * (seed + 1);
        // The xor above mixes high bits into low ones before the last step; bits 20 and 21 then
        // give a value from 0 to 3.
        highlight = (seed >> 20) & 0x3;
    }

    public final void onTick(final int milliseconds)
    {
        seedOffset += milliseconds;
    }

    public final void onEnter()
    {
        // With attempts 6 and multiplier 2 this gives 3 + 4 = 7 columns and 12 points; the cap of
        // 10 columns limits points to 15.
        pointsPerHit = 5 + Math.min((attempts / multiplier) + 4, 10);

        generatePatterns(Math.min((attempts / multiplier) + 4, 10));

        // The mapping matches the indices the buttons are drawn with in drawCounters, so
        // targetText is the key whose button shows the highlighted pattern.
        switch (highlight)
        {
        case 0:
            targetText = "4";
            break;
        case 1:
            targetText = "2";
            break;
        case 2:
            targetText = "6";
            break;
        case 3:
        default:
            targetText = "8";
            break;
        }

        direction = 0;
        retryDuration = 900;
    }

    public final void onAnswered(boolean correct)
    {
    }

    public final boolean isCharAllowed(final String digit)
    {
        // Only the four direction keys are accepted, and each accepted key is also stored as the
        // arrow direction.
        if (digit.equals("4") || digit.equals("6") || digit.equals("2") || digit.equals("8"))
        {
            direction = parseNumber(digit);

            return true;
        }

        return false;
    }

    public final void drawFrame(final Graphics g)
    {
        drawCounters(g);
    }

    public final void drawOverlay(final Graphics g)
    {
    }

    private void drawCounters(final Graphics g)
    {
        int size;
        // The unit size is 1/38 of the shorter side; a 240 by 320 board gives 6.
        if (boardWidth > boardHeight)
        {
            size = boardHeight / 38;
        }
        else
        {
            size = boardWidth / 38;
        }

        // With the arrow image present, the side buttons move out to 20% and 80% to leave room for
        // the arrow cross; otherwise they sit at 30% and 70%.
        if (pageImages[0] != null)
        {
            int x = boardWidth * 50 / 100;
            int y = boardHeight * 66 / 100;

            drawArrows(boardX + x, boardY + y, g);

            x = boardWidth * 50 / 100;
            y = boardHeight * 18 / 100;

            drawGraph(boardX + x, boardY + y, size * 2, highlight, g);

            x = boardWidth * 20 / 100;
            y = boardHeight * 66 / 100;

            drawLabeledButton(boardX + x, boardY + y, size, 0, g, "4");

            x = boardWidth * 80 / 100;
            y = boardHeight * 66 / 100;

            drawLabeledButton(boardX + x, boardY + y, size, 2, g, "6");

            x = boardWidth * 50 / 100;
            y = boardHeight * 41 / 100;

            drawLabeledButton(boardX + x, boardY + y, size, 1, g, "2");

            x = boardWidth * 50 / 100;
            y = boardHeight * 91 / 100;

            drawLabeledButton(boardX + x, boardY + y, size, 3, g, "8");
        }
        else
        {
            int x = boardWidth * 50 / 100;
            int y = boardHeight * 18 / 100;

            drawGraph(boardX + x, boardY + y, size * 2, highlight, g);

            x = boardWidth * 30 / 100;
            y = boardHeight * 66 / 100;

            drawLabeledButton(boardX + x, boardY + y, size, 0, g, "4");

            x = boardWidth * 70 / 100;
            y = boardHeight * 66 / 100;

            drawLabeledButton(boardX + x, boardY + y, size, 2, g, "6");

            x = boardWidth * 50 / 100;
            y = boardHeight * 41 / 100;

            drawLabeledButton(boardX + x, boardY + y, size, 1, g, "2");

            x = boardWidth * 50 / 100;
            y = boardHeight * 91 / 100;

            drawLabeledButton(boardX + x, boardY + y, size, 3, g, "8");
        }
    }

    private void drawArrows(final int x, final int y, final Graphics g)
    {
        // arrows
        final Image arrows = pageImages[0];

        // The sheet is 4 tiles wide and 2 high, so adding 4 to an index picks the tile below it in
        // the second row.
        final int arrowSize = arrows.getWidth() / 4;
        final int highlightHeight = arrows.getHeight() / 2;

        final int distance = arrowSize / 5;

        int upArrow = 0;
        int rightArrow = 1;
        int leftArrow = 2;
        int downArrow = 3;

        // Key 2 lights the tile drawn above the centre, key 8 the one below, key 4 index 1 (drawn
        // left of centre) and key 6 index 2 (drawn right of centre).
        switch (direction)
        {
        case 8:
            downArrow += 4;
            break;

        case 2:
            upArrow += 4;
            break;

        case 4:
            rightArrow += 4;
            break;

        case 6:
            leftArrow += 4;
            break;
        }

        drawTiles(g, upArrow, arrows, x - (arrowSize / 2), y - distance - highlightHeight, 4, 2, false);
        drawTiles(g, downArrow, arrows, x - (arrowSize / 2), y + distance, 4, 2, false);
        drawTiles(g, rightArrow, arrows, x - distance - arrowSize, y - (highlightHeight / 2), 4, 2, false);
        drawTiles(g, leftArrow, arrows, x + distance, y - (highlightHeight / 2), 4, 2, false);
    }

    private void drawGraph(final int x, final int y, final int size, final int active, final Graphics g)
    {
        drawBarGraph(x, y, size, active, g);
    }

    private void drawBarGraph(final int x, final int y, final int size, final int active, final Graphics g)
    {
        final Image background = pageImages[1];

        final int width = background.getWidth();
        final int height = background.getHeight();
        final int smallSize = width / 16;

        final int x0 = x - (width / 2);
        final int y0 = y - (height / 2);

        // The first clip shows the image except for its 10 rightmost column slots, which the loop
        // then reveals one at a time.
        g.setClip(x0, y0, width - (smallSize * 10), height);

        g.drawImage(background, x0, y0, Graphics.LEFT | Graphics.TOP);

        for (int column = 0; column < 10; column++)
        {
            final int offset = width - ((column + 1) * smallSize);
            // Column 0 is the rightmost slot. With height 48 and smallSize 4, a value of 2 reveals
            // 36 + 8 = 44 pixels, and a column beyond the pattern length shows only the base 36.
            int columnHeight = height - (smallSize * 3);

            columnHeight += patterns[active].length > column ? patterns[active][column] * smallSize : 0;

            g.setClip(x0 + offset, y0, smallSize, columnHeight);

            g.drawImage(background, x0, y0, Graphics.LEFT | Graphics.TOP);
        }
    }

    private void drawLabeledButton(final int x, final int y, final int size, final int active, final Graphics g, final String number)
    {
        final int width = 10 * size;
        final int height = 4 * size;

        final int y2 = y + size;

        final int x0 = x - (width / 2);
        final int y0 = y2 - (height / 2);

        boolean pressed = false;
        int bgColor = -1;

        if (number.equals(typedText))
        {
            pressed = true;
        }

        // The target button turns green only after a different, non-empty key was typed. With
        // retryDuration set to 900 in onEnter, this holds while retryTimer is above 0.
        if (number.equals(targetText) && !number.equals(typedText) && !typedText.equals(""))
        {
            if (retryDuration - retryTimer < 900)
            {
                // highlight the button in green
                bgColor = 0x30E40F;
            }
        }

        // draw the surrounding frame
        drawRoundedFrame(g, x0 - size, y0 - (2 * size), width + (2 * size), height + (2 * size), pressed, true, bgColor);

        // then create a rounded rect for it
        g.fillRect(x0 - size, y0 - (2 * size), width + (2 * size), height + (2 * size));
        g.setColor(0x000000);
        // The black rounded rectangle covers the same area as the frame, with corner arcs of one
        // unit.
        g.fillRoundRect(x0 - size, y0 - (2 * size), width + (2 * size), height + (2 * size), size, size);

        // position of the black button
        final int middleX = x0 + (width / 2);
        final int middleY = y0 + (height / 2);

        // draw the background bars
        g.setColor(0x61CCFF);

        drawBars(middleX, middleY, size, active, g);
    }

    private void drawBars(final int x, final int y, final int size, final int active, final Graphics g)
    {
        // a line on top, then one bar per column from right to left
        final int width = 10 * size;
        final int height = 4 * size;

        final int x0 = x - (width / 2);
        final int y0 = y - (height / 2);

        g.fillRect(x0, y0 - size, width, size);

        // Bars hang downward from y0, beneath the top line, and are filled from the right. A value
        // of 0 gives a bar of zero height.
        for (int column = 0; column < patterns[active].length; column++)
        {
            g.fillRect(x0 +((9 - column) * size), y0, size, size * patterns[active][column]);
        }
    }
}
