/*
 * Runs a growing digit-sequence memory round on a 3×3 keypad of the digits 1 to 9. onEnter builds
 * targetText from the first digitCount entries of digits and sizes the playback window. In the
 * bonus state onTick walks that window and lights each digit in turn; during input it lights the
 * key for the position just typed. onAnswered lengthens the sequence by one after a correct
 * answer, keeping earlier digits because showAll turns false, and restarts at one digit after a
 * mistake or after nine digits. drawCounters reads highlight, typedText and the inherited timers
 * to draw the keypad, an optional tray of typed digits and the failure animation.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DigitRecallScreen extends GameScreen {

    /**
     * The lit time and the dark gap of a playback step come from the same balance entry, so one
     * step lasts tileSize + tileGap.
     */
    public final int tileSize = Balance.bonusLimits[5];
    public final int tileGap = Balance.bonusLimits[5];
    /**
     * Length of the current sequence, 1 to 9; digits holds one entry per possible length.
     */
    public int digitCount = 1;
    public int[] digits = new int[9];
    /**
     * When true, onEnter rerolls every digit; when false only the newest slot is rolled, so
     * earlier digits repeat.
     */
    public boolean showAll = true;
    /**
     * Digit (1 to 9) whose key is lit, or -1 for none.
     */
    public int highlight = -1;
    /**
     * Countdown of how long a key stays lit.
     */
    public int flashTimer = 0;

    public DigitRecallScreen(GameScreen2 g2) {
        super(g2);
    }

    public final void loadAssets() {
        int[] j = {65605, 65603, 65604, 65610};
        GameScreen2.progressMax = j.length;
        imageIds = j;
        canRetry = true;
        bonusMode = true;
        timed = false;
        canRefresh = true;
        digitCount = 1;
        highlight = -1;
        flashTimer = 0;
        // Playback window for the one-digit start: one step of tileSize + tileGap.
        bonusLimit = 1 * (tileSize + tileGap);
    }

    public final boolean isCharAllowed(String str) {
        // Zero has no key on the pad, so it is refused; any accepted key restarts the flash.
        if ("0".equals(new StringBuffer().append(str).append("").toString())) {
            return false;
        }
        flashTimer = tileSize;
        return true;
    }

    public final void onTick(int dt) {
        if (state == SCREEN_STATE_LEVEL_ORDER) {
            // Lights the key of the expected digit at the position just typed, for example
            // digits[2] after three characters, until the flash runs out.
            if (flashTimer > 0 && typedText.length() > 0) {
                flashTimer -= dt;
                highlight = digits[typedText.length() - 1];
                return;
            }
            flashTimer = 0;
            highlight = -1;
            return;
        }
        if (state == SCREEN_STATE_REPORT_BONUS) {
            // On the very first attempt the first half gap plays slower: adding dt/2 back to
            // bonusRemaining cancels part of its countdown.
            if (attempts == 0 && bonusLimit - bonusRemaining < tileGap / 2) {
                bonusRemaining += dt / 2;
            }
            // Elapsed playback time, capped at the window; slot is the step it falls in.
            int limit = bonusLimit - bonusRemaining;
            int i = Math.min(bonusLimit, limit);
            int slot = i / (tileGap + tileSize);
            // Extra speed-up scaled by the digits still to come: with 9 digits at slot 0 the
            // elapsed time gains another full dt, near the end almost nothing.
            bonusRemaining -= dt * (digitCount - slot) / 9;
            // A key is lit only in the middle of each step. With tileSize = tileGap = 40 a step is
            // 80 long and the key is lit while the remainder is between 20 and 60, leaving dark
            // gaps between repeated digits. At elapsed = bonusLimit, slot equals digitCount but
            // the remainder is 0, so digits is not read past the sequence.
            if (i % (tileGap + tileSize) > tileGap / 2 && i % (tileGap + tileSize) < tileGap / 2 + tileSize) {
                highlight = digits[slot];
                flashTimer -= dt;
                return;
            }
            highlight = -1;
            flashTimer = tileSize;
            return;
        }
        if (state == SCREEN_STATE_REPORT_FAILURE) {
            // After a failure the flash fades at half speed.
            if (flashTimer > 0) {
                flashTimer -= dt / 2;
                return;
            }
            flashTimer = 0;
            highlight = -1;
        }
    }

    public final void onEnter() {
        // Fresh round: roll every digit; otherwise keep the known prefix and roll only the new
        // last digit.
        if (showAll) {
            for (int i = 0; i < digitCount; i++) {
                digits[i] = 1 + game.nextRandom(9);
            }
        } else {
            digits[digitCount - 1] = 1 + game.nextRandom(9);
        }
        // One playback step per digit.
        bonusLimit = digitCount * (tileSize + tileGap);
        retryDuration = 2200;
        targetText = "";
        // targetText is the digits joined, e.g. 3, 7, 1 gives "371".
        for (int i = 0; i < digitCount; i++) {
            targetText = new StringBuffer().append(targetText).append("").append(digits[i]).toString();
        }
        // Longer sequences score more: 2 points per digit.
        pointsPerHit = 2 * digitCount;
    }

    public final void onAnswered(boolean z) {
        if (z) {
            // Keeps the last digit of the completed sequence lit.
            highlight = digits[digitCount - 1];
            digitCount++;
            showAll = false;
            flashTimer = tileSize;
            // Finishing a nine-digit sequence awards double the round points and starts over at
            // one digit.
            if (digitCount > 9) {
                digitCount = 1;
                showAll = true;
                score += pointsPerHit * 2;
                return;
            }
            return;
        }
        if (typedText.length() > 0) {
            // On a mistake the key that was actually typed is lit.
            highlight = parseNumber(new StringBuffer().append(typedText.charAt(typedText.length() - 1)).append("").toString());
        }
        digitCount = 1;
        showAll = true;
    }

    public final void drawFrame(Graphics graphics) {
        drawCounters(graphics);
    }

    public final void drawOverlay(Graphics graphics) {
        drawFrame(graphics);
    }

    private void drawCounters(Graphics graphics) {
        // Always 1: spacing between keys in pixels.
        int gap = Math.min(3, 1);
        // pageImages[1] is a 5×2 grid of digit glyphs and pageImages[3] a strip of 4 key frames;
        // one cell of each sets the key sizes.
        int keyWidth = pageImages[1].getWidth() / 5;
        int keyHeight = pageImages[1].getHeight() / 2;
        int keyCols = pageImages[3].getWidth() / 4;
        int keyRows = pageImages[3].getHeight();
        int panelBottom = boardY + boardHeight;
        boolean showTopTray = false;
        int trayX = 0;
        // The tray of typed digits is shown only if nine glyphs plus gaps fit across and the board
        // still has room for three key rows above it.
        if (9 * keyWidth + 11 * gap < boardWidth && panelBottom - keyHeight - boardY > 3 * keyRows + 2 * gap) {
            showTopTray = true;
            // Reserves one glyph height at the bottom for the tray.
            panelBottom -= 2 * keyHeight / 2;
            trayX = (boardWidth - (9 * keyWidth + 11 * gap)) / 2;
        }
        // Centers the pad horizontally and puts a third of the spare height above it.
        int keyPanelY = (panelBottom - boardY - 3 * keyRows - 2 * gap) / 3;
        int keyPanelX = (boardWidth - (3 * keyCols + 2 * gap)) / 2;
        // The tray stays up during input and for the early part of a failure report, until the
        // remaining time drops to 1000.
        if (showTopTray && (state == SCREEN_STATE_LEVEL_ORDER || (state == SCREEN_STATE_REPORT_FAILURE && timeRemaining > 1000))) {
            drawRoundedFrame(graphics, boardX + trayX - gap, panelBottom - 2 * gap, 27 * (gap + keyWidth) / 3 + 4 * gap, keyHeight + 4 * gap, true, false, -1);
            graphics.setColor(0);
            graphics.fillRect(boardX + trayX - gap, panelBottom - 2 * gap, 27 * (gap + keyWidth) / 3 + 4 * gap, keyHeight + 4 * gap);
            for (int i = 0; i < typedText.length(); i++) {
                // Each typed digit sits in a glyph-wide slot, with one extra gap after every third
                // digit (i / 3 * gap), so the digits appear in groups of three.
                drawNumber(graphics, pageImages[2], parseNumber(new StringBuffer().append(typedText.charAt(i)).append("").toString()), boardX + trayX + i * keyWidth + i * gap + i / 3 * gap + keyWidth / 2 + gap / 2, panelBottom + 1 * keyHeight / 2, null, 0);
            }
        }
        for (int i = 0; i < 9; i++) {
            int tileFrame = 2;
            Image digitImage = pageImages[0];
            // In the last 500 of a failure report no key is lit while the pad shrinks away.
            if (!(state == SCREEN_STATE_REPORT_FAILURE && timeRemaining < 500)) {
                if (highlight == i + 1) {
                    if (state == SCREEN_STATE_REPORT_BONUS) {
                        tileFrame = 3;
                        digitImage = pageImages[2];
                    } else if (typedText.equals(targetText.substring(0, typedText.length()))) {
                        tileFrame = 0;
                        digitImage = pageImages[1];
                    } else {
                        tileFrame = 1;
                        digitImage = pageImages[1];
                    }
                }
            }
            // Key i sits at column i % 3, row i / 3, and shows digit i + 1.
            drawTiles(graphics, tileFrame, pageImages[3], boardX + i % 3 * gap + keyPanelX + i % 3 * keyCols, boardY + i / 3 * gap + keyPanelY + i / 3 * keyRows, 4, 1, true);
            drawNumber(graphics, digitImage, i + 1, boardX + i % 3 * gap + keyPanelX + i % 3 * keyCols + keyCols / 2, (boardY + (i / 3) * gap + keyPanelY + (i / 3) * keyRows) + (keyRows / 2), game.normalFont, 255);
        }
        if (state == SCREEN_STATE_REPORT_FAILURE && !lastCorrect && retryDuration - timeRemaining <= 900) {
            // For the first 900 of a failed report, marks the key that was expected at the last
            // typed position; digit d maps to pad index d - 1.
            int i = parseNumber(new StringBuffer().append(targetText.charAt(typedText.length() - 1)).append("").toString()) - 1;
            drawRoundedFrame(graphics, boardX + i % 3 * gap + keyPanelX + i % 3 * keyCols, boardY + i / 3 * gap + keyPanelY + i / 3 * keyRows, keyCols, keyRows, false, true, 3204111);
        }
        if (state == SCREEN_STATE_REPORT_FAILURE && timeRemaining < 1000) {
            int width = 3 * keyCols + 2 * gap;
            int height = 3 * keyRows + 2 * gap;
            // The black cover scales with 500 - |500 - timeRemaining|: full size at 500, nothing
            // at 0 and 1000, half size at 250 or 750.
            int animWidth = width * (500 - Math.abs(500 - timeRemaining)) / 500;
            int animHeight = height * (500 - Math.abs(500 - timeRemaining)) / 500;
            graphics.setColor(0);
            graphics.fillRect(boardX + keyPanelX + width / 2 - animWidth / 2, boardY + keyPanelY + height / 2 - animHeight / 2, animWidth, animHeight);
        }
        if (!(showTopTray) && state == SCREEN_STATE_REPORT_FAILURE) {
            drawRoundedFrame(graphics, boardX + keyPanelX, boardY + keyPanelY, 3 * keyCols + 2 * gap, 3 * keyRows + 2 * gap, true, false, -1);
        }
    }
}
