/*
 * Builds and draws a two-column arithmetic puzzle whose answer is a two-digit number. onEnter
 * calls generateProblem to pick an operation and two operand pairs. It stores them in operands and
 * puts the expected answer in targetText. drawBoard lays out the operand tiles, the operator tiles
 * and the answer box, and drawOperatorSlot draws the typed characters inside that box. drawFrame
 * draws the operators in place, while drawOverlay slides them in as the bonus timer runs down.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquationScreen extends GameScreen
{
    /**
     * Filled by generateProblem. [0] is the operation (0 add, 1 subtract, 2 multiply, 3 divide),
     * [1] and [3] are the left column's operands, [2] and [4] are the right column's operands, and
     * [5] is the expected answer.
     */
    private int[]	operands;
    /**
     * Each entry packs a first operand in the high 16 bits and a second operand in the low 16
     * bits, both 1..6. Sums stay at or below 9 (for example (6 << 16) | 3 gives 9), so each column
     * yields a single digit of the answer.
     */
    private final int[] additionPairs = {
        (1 << 16) | 1, (2 << 16) | 1, (3 << 16) | 1, (4 << 16) | 1, (5 << 16) | 1, (6 << 16) | 1,
        (1 << 16) | 2, (2 << 16) | 2, (3 << 16) | 2, (4 << 16) | 2, (5 << 16) | 2, (6 << 16) | 2,
        (1 << 16) | 3, (2 << 16) | 3, (3 << 16) | 3, (4 << 16) | 3, (5 << 16) | 3, (6 << 16) | 3,
        (1 << 16) | 4, (2 << 16) | 4, (3 << 16) | 4, (4 << 16) | 4, (5 << 16) | 4,
        (1 << 16) | 5, (2 << 16) | 5, (3 << 16) | 5, (4 << 16) | 5,
        (1 << 16) | 6, (2 << 16) | 6, (3 << 16) | 6
    };
    /**
     * The first operand is larger in every entry, so each difference is 1..5 and never zero or
     * negative.
     */
    private final int[] subtractionPairs = {
    					(2 << 16) | 1, (3 << 16) | 1, (4 << 16) | 1, (5 << 16) | 1, (6 << 16) | 1,
                                (3 << 16) | 2, (4 << 16) | 2, (5 << 16) | 2, (6 << 16) | 2,
                                (4 << 16) | 3, (5 << 16) | 3, (6 << 16) | 3,
                                (5 << 16) | 4, (6 << 16) | 4,
                                (6 << 16) | 5
    };
    /**
     * Products also stay at or below 9, for example 4 × 2 = 8 and 3 × 3 = 9.
     */
    private final int[] multiplicationPairs = {
        (1 << 16) | 1, (2 << 16) | 1, (3 << 16) | 1, (4 << 16) | 1, (5 << 16) | 1, (6 << 16) | 1,
        (1 << 16) | 2, (2 << 16) | 2, (3 << 16) | 2, (4 << 16) | 2,
        (1 << 16) | 3, (2 << 16) | 3, (3 << 16) | 3,
        (1 << 16) | 4, (2 << 16) | 4,
        (1 << 16) | 5,
        (1 << 16) | 6
    };
    /**
     * Holds only pairs where the first operand is an exact multiple of the second, so integer
     * division drops nothing; quotients range 1..6.
     */
    private final int[] divisionPairs = {
                (1 << 16) | 1, (2 << 16) | 1, (3 << 16) | 1, (4 << 16) | 1, (5 << 16) | 1, (6 << 16) | 1, (2 << 16) | 2, (4 << 16) | 2, (6 << 16) |
                2, (3 << 16) | 3, (6 << 16) | 3, (4 << 16) | 4, (5 << 16) | 5, (6 << 16) | 6
    };

    public EquationScreen(GameScreen2 engine)
    {
	super(engine);
	operands = new int[6];
    }

    public final void loadAssets()
    {
	imageIds = new int[] { (1 << 16) | 68, (1 << 16) | 86, (1 << 16) | 87, (1 << 16) | 66 };
	// Load progress runs up to the number of image ids requested.
	GameScreen2.progressMax = imageIds.length;
	canRetry = true;
	bonusMode = true;
	bonusLimit = 400;
	timed = false;
    }

    /**
     * Accepts every character; this screen does no input filtering.
     */
    public final boolean isCharAllowed(String ch)
    {
        return true;
    }

    public final void onTick(int ms)
    {
    }

    public final void onEnter()
    {
	// The argument is attempts × multiplier, and generateProblem multiplies by multiplier again.
	// With multiplier 2 and attempts 1, the scaled value is 4, which selects the random branch.
	operands = generateProblem(attempts * multiplier);
	targetText = "" + operands[5];
	// Harder operations score more: addition gives 5, subtraction 9, multiplication 13 and
	// division 17.
	pointsPerHit = operands[0] * 4 + 5;
	retryDuration = 900;
    }

    public final void onAnswered(boolean correct)
    {
    }

    /**
     * Returns a new six-element array laid out as described for operands. While the scaled
     * maxIndex is below 4 it chooses the operation directly (0 addition … 3 division). At 4 or
     * more, the index comes from game.nextRandom bounded by min(4, maxIndex / 2). An index outside
     * 0..3 matches no case, leaving every operand and the answer at zero.
     */
    private int[] generateProblem(int maxIndex)
    {
	int[] result = new int[6];
	int index;
	if ((maxIndex *= multiplier) < 4) {
	    index = maxIndex;
	} else {
	    index = game.nextRandom(Math.min(4, maxIndex / 2));
	}

	int a, b, c, d, e, f;
	a = b = c = d = e = f = 0;
	switch (index)
	{
	case 0: {
	    // Each column draws its own pair independently, so both columns can get the same pair.
	    int pair1 = additionPairs[game.nextRandom(additionPairs.length - 1)];
	    int pair2 = additionPairs[game.nextRandom(additionPairs.length - 1)];
	    // The high half becomes the first operand and the low half the second; masking with 65535
	    // keeps each one to 16 bits.
	    a = pair1 >> 16 & 65535;
	    b = pair1 & 65535;
	    c = pair2 >> 16 & 65535;
	    d = pair2 & 65535;
	    e = a + b;
	    f = c + d;
	    break;
	}
	case 1: {
	    int pair1 = subtractionPairs[game.nextRandom(subtractionPairs.length - 1)];
	    int pair2 = subtractionPairs[game.nextRandom(subtractionPairs.length - 1)];
	    a = pair1 >> 16 & 65535;
	    b = pair1 & 65535;
	    c = pair2 >> 16 & 65535;
	    d = pair2 & 65535;
	    e = a - b;
	    f = c - d;
	    break;
	}
	case 2: {
	    int pair1 = multiplicationPairs[game.nextRandom(multiplicationPairs.length - 1)];
	    int pair2 = multiplicationPairs[game.nextRandom(multiplicationPairs.length - 1)];
	    a = pair1 >> 16 & 65535;
	    b = pair1 & 65535;
	    c = pair2 >> 16 & 65535;
	    d = pair2 & 65535;
	    e = a * b;
	    f = c * d;
	    break;
	}
	case 3: {
	    int pair1 = divisionPairs[game.nextRandom(divisionPairs.length - 1)];
	    int pair2 = divisionPairs[game.nextRandom(divisionPairs.length - 1)];
	    a = pair1 >> 16 & 65535;
	    b = pair1 & 65535;
	    c = pair2 >> 16 & 65535;
	    d = pair2 & 65535;
	    e = a / b;
	    f = c / d;
	}
	}

	// b goes to [3] and c to [2], so drawBoard reads [1] and [2] as the top row and [3] and [4] as
	// the bottom row.
	result[0] = index;
	result[1] = a;
	result[3] = b;
	result[2] = c;
	result[4] = d;
	// The left column gives the tens digit and the right column the units: 3 + 2 = 5 on the left
	// and 1 + 4 = 5 on the right make 55.
	result[5] = e * 10 + f;
	return result;
    }

    public final void drawFrame(Graphics g)
    {
	drawBoard(g, true);
    }

    /**
     * Stacks five rows from boardTop downward: an operand row, an operator row, another operand
     * row, a row holding tile 4 of the operator sheet, and the answer box. When static_ is false,
     * the two operator tiles slide in from the screen edges toward their columns as bonusRemaining
     * falls.
     */
    private void drawBoard(Graphics g, boolean static_)
    {
	Image boardImg = pageImages[2];
	Image tableImg = pageImages[1];
	Image opImg = pageImages[3];
	int boardLeft = boardX;
	int boardTop = boardY;
	int width = boardWidth;
	int height = boardHeight;
	int boardW = boardImg.getWidth();
	int boardH = boardImg.getHeight();
	// The tile size is taken as a third of the operand sheet's width. Operand values 1..6 become
	// tile indices 0..5 by subtracting 1.
	int tileH = tableImg.getWidth() / 3;
	// Subtraction binds tighter than the shift, so this is (boardH - tileH) / 2, the gap that
	// centres a tile vertically in the board image.
	int tileMargin = boardH - tileH >> 1;
	int innerPad = tileMargin - 2;
	// Centres the board image horizontally within the board area.
	int centerX = boardLeft + (width >> 1) - (boardImg.getWidth() >> 1);
	int rowY = boardTop;
	int operandLeftX = centerX + tileMargin + (tileH >> 1);
	int operandRightX = centerX + boardImg.getWidth() - tileMargin - (tileH >> 1) - 1;
	int opW = opImg.getWidth() / 3;
	int opH = opImg.getHeight() >> 1;
	// The height left after three board-high rows is split between the two operator rows. For
	// example, height 200 and boardH 40 give (200 - 120) >> 1 = 40 per slot.
	int slotHeight = height - boardH * 3 >> 1;
	int opLeftX;
	int opRightX;

	if (static_) {
	    opLeftX = operandLeftX;
	    opRightX = operandRightX;
	} else {
	    int elapsed = bonusLimit - bonusRemaining;
	    // Moves linearly from -opW (off the left edge) at elapsed 0 to operandLeftX at elapsed ==
	    // bonusLimit. With bonusLimit 400 and bonusRemaining 200, the tile is halfway there. The
	    // right tile mirrors this and ends at operandRightX.
	    opLeftX = 0 - opW + elapsed * (operandLeftX + opW) / bonusLimit;
	    opRightX = boardWidth + opW - elapsed * (boardWidth - operandRightX + opW) / bonusLimit;
	}

	// Anchor 20 is Graphics.TOP | Graphics.LEFT.
	g.drawImage(boardImg, centerX, rowY, 20);
	drawTiles(g, operands[1] - 1, tableImg, operandLeftX - (tileH >> 1), rowY + tileMargin, 3, 2, true);
	drawTiles(g, operands[2] - 1, tableImg, operandRightX - (tileH >> 1), rowY + tileMargin, 3, 2, true);
	rowY += boardH;
	int opState = operands[0];
	// The operation index selects the operator tile, in the same order as the cases in
	// generateProblem.
	drawTiles(g, opState, opImg, opLeftX - (opW >> 1), rowY + (slotHeight - opH >> 1), 3, 2, true);
	drawTiles(g, opState, opImg, opRightX - (opW >> 1), rowY + (slotHeight - opH >> 1), 3, 2, true);
	rowY += slotHeight;
	g.drawImage(boardImg, centerX, rowY, 20);
	drawTiles(g, operands[3] - 1, tableImg, operandLeftX - (tileH >> 1), rowY + tileMargin, 3, 2, true);
	drawTiles(g, operands[4] - 1, tableImg, operandRightX - (tileH >> 1), rowY + tileMargin, 3, 2, true);
	rowY += boardH;
	drawTiles(g, 4, opImg, boardLeft + (width >> 1) - (opW >> 1), rowY + (slotHeight - opH >> 1), 3, 2, true);
	rowY += slotHeight;
	// The answer box is a frame inset by innerPad and filled black, with a 2-pixel white divider
	// separating the tens half from the units half.
	drawRoundedFrame(g, centerX + innerPad, rowY + innerPad, boardW - (innerPad << 1), boardH - (innerPad << 1), true, false, -1);
	g.setColor(0);
	g.fillRect(centerX + innerPad, rowY + innerPad, boardW - (innerPad << 1), boardH - (innerPad << 1));
	g.setColor(16777215);
	g.fillRect(boardLeft + (width >> 1) - 1, rowY + tileMargin + 2, 2, boardH - (tileMargin << 1) - 4);
	// Typed characters are centred on the same x positions as the operand columns, at the box's
	// vertical middle.
	drawOperatorSlot(g, operandLeftX, operandRightX, rowY + (boardH >> 1));
    }

    private void drawOperatorSlot(Graphics g, int leftX, int rightX, int centerY)
    {
	Image digitImg = pageImages[0];
	// Draws nothing while the input is empty or just a minus sign; a missing second character is
	// treated as a space.
	if (!typedText.equals("") && !typedText.equals("-")) {
	    char c0 = ' ';
	    char c1 = ' ';
	    if (typedText.length() >= 1) c0 = typedText.charAt(0);
	    if (typedText.length() >= 2) c1 = typedText.charAt(1);
	    // Falls back to the normal font when no digit image is loaded. Anchor 17 is TOP | HCENTER,
	    // and y is raised by half a font height to centre the glyph.
	    if (digitImg == null) {
		Font f = game.normalFont;
		g.setFont(f);
		int y = centerY - (f.getHeight() >> 1);
		g.setColor(16777215);
		g.drawChar(c0, leftX, y, 17);
		g.drawChar(c1, rightX, y, 17);
	    } else {
		// c - 49 + 1 equals c - '0', so '7' becomes 7 before drawNumber draws it.
		drawNumber(g, digitImg, c0 - 49 + 1, leftX, centerY, null, 0);
		drawNumber(g, digitImg, c1 - 49 + 1, rightX, centerY, null, 0);
	    }
	}
    }

    public final void drawOverlay(Graphics g)
    {
	drawBoard(g, false);
    }
}
