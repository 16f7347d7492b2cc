/*
 * Builds a random run of arrow keys for each round and draws it in a centred grid of up to four
 * cells per row, with one shared routine serving both phases. The overlay pass shows the whole run
 * while memorizing. The frame pass shows what has been typed so far, coloured right or wrong, and
 * greys in the rest after a failure. Only the digits 2, 4, 6 and 8 are accepted as input. Each
 * cell draws a plain triangle first and then, when the sheet image loaded, a sprite tile over it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Slot 9: an arrow sequence is shown during the memorize phase, then the player
// repeats it with the arrow keys (2 up, 4 left, 6 right, 8 down).
public final class ArrowSequenceScreen extends GameScreen {

    // direction of each arrow frame (up, left, right, down), for the drawn fallback
    private static final int[] DX = {0, -1, 1, 0};
    /**
     * A frame index comes from (digit - '0') / 2 - 1, so '2' gives 0 (up), '4' gives 1 (left), '6'
     * gives 2 (right) and '8' gives 3 (down). The DX and DY entries at that index are the unit
     * vector the triangle's tip points along.
     */
    private static final int[] DY = {-1, 0, 0, 1};

    public ArrowSequenceScreen(GameScreen2 parent) {
        super(parent);
    }

    public final void loadAssets() {
        // Only one image is listed, so the loader's progress bar counts to 1.
        GameScreen2.progressMax = (imageIds = new int[]{65620}).length;
        canRetry = true;
        bonusMode = true;
        timed = false;
        clipped = false;
        canRefresh = false;
    }

    public final boolean isCharAllowed(String key) {
        return key.equals("2") || key.equals("4") || key.equals("6") || key.equals("8");
    }

    public final void onTick(int delta) {
    }

    public final void onEnter() {
        // The run grows by one arrow for every three units of attempts times multiplier, and the
        // cap of 8 is two full rows. For example, attempts 4 with multiplier 1 gives 3 + 4 / 3 = 4
        // arrows.
        int length = Math.min(8, 3 + attempts * multiplier / 3);
        targetText = "";
        for (int i = 0; i < length; i++) {
            targetText = targetText + "2468".charAt(game.nextRandom(4));
        }
        // The memorize time grows 400 ms per arrow, so a 5-arrow run adds 2000 ms to the slot's
        // base time.
        bonusLimit = Balance.bonusLimits[GameScreen2.slotOrder[GameScreen2.currentSlot]] + 400 * length;
        pointsPerHit = 2 * length;
        retryDuration = 1500;
    }

    public final void onAnswered(boolean correct) {
    }

    public final void drawFrame(Graphics g) {
        drawSequence(g, false);
    }

    public final void drawOverlay(Graphics g) {
        drawSequence(g, true);
    }

    // the sequence in rows of four cells; shown whole while memorizing, else what was typed
    private void drawSequence(Graphics g, boolean memorize) {
        int count = targetText.length();
        if (count == 0) {
            return;
        }
        int gap = 10;
        // This is a ceiling division: 5 arrows need (5 + 3) / 4 = 2 rows.
        int rows = (count + 3) / 4;
        // The cell size fits four cells and five gaps across, and three rows with four gaps down.
        // A 200 px wide board gives (200 - 50) / 4 = 37.
        int size = Math.min((boardWidth - 5 * gap) / 4, (boardHeight - 4 * gap) / 3);
        int top = boardY + (boardHeight - rows * (size + gap)) / 2;
        Image sheet = pageImages[0];

        // While answering, the number of arrows still to type is shown above the grid.
        if (!memorize && state == SCREEN_STATE_LEVEL_ORDER) {
            drawNumber(g, null, count - typedText.length(), boardX + boardWidth / 2, top - 2 * gap, game.boldFont, 0xFFFFFF);
        }

        for (int i = 0; i < count; i++) {
            // Every row holds four cells except the last. With 6 arrows, i = 5 gives 6 - 4 = 2
            // cells in that row, and the next line centres them.
            int inRow = Math.min(4, count - i / 4 * 4);
            int x = boardX + (boardWidth - inRow * size - (inRow - 1) * gap) / 2 + i % 4 * (size + gap);
            int y = top + i / 4 * (size + gap);
            char arrow = ' ';
            int color = 0x1361C5;
            if (memorize) {
                arrow = targetText.charAt(i);
            } else if (i < typedText.length()) {
                arrow = typedText.charAt(i);
                color = arrow == targetText.charAt(i) ? 0x30E40F : 0xE80000;
            } else if (state == SCREEN_STATE_REPORT_FAILURE) {
                arrow = targetText.charAt(i);
                color = 0xAAAAAA;
            }
            // Only the most recently typed cell gets the highlighted frame.
            drawRoundedFrame(g, x, y, size, size, !memorize && i == typedText.length() - 1, true, -1);
            drawBackground(g, x, y, size, size, -1);
            if (arrow == ' ') {
                continue;
            }
            int frame = (arrow - '0') / 2 - 1;
            // drawn arrow under the tile, so a blank or missing sheet still shows it
            int r = size / 3;
            int cx = x + size / 2;
            int cy = y + size / 2;
            int dx = DX[frame];
            int dy = DY[frame];
            g.setColor(color);
            // The tip sits r pixels from the centre along (dx, dy). The two base corners sit r
            // pixels back and r pixels to either side along the perpendicular (-dy, dx).
            g.fillTriangle(cx + dx * r, cy + dy * r,
                    cx - dx * r - dy * r, cy - dy * r + dx * r,
                    cx - dx * r + dy * r, cy - dy * r - dx * r);
            if (sheet != null) {
                // The sheet is cut 4 by 2, so adding 4 picks the second set of four frames for
                // typed, non-grey arrows. The position offsets of width / 8 and height / 4 are
                // half a tile, which centres the tile on the cell.
                int highlight = !memorize && color != 0xAAAAAA ? 4 : 0;
                drawTiles(g, frame + highlight, sheet, cx - sheet.getWidth() / 8, cy - sheet.getHeight() / 4, 4, 2, false);
            }
        }
    }
}
