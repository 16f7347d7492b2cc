/*
 * Runs a find-the-pair round on a 3×3 grid where the first buttonCount cells hold hidden symbols
 * in matching pairs. onEnter picks the cell count from the attempt number, places each symbol on
 * two random cells, reveals one cell through selectedIndex and stores the number of its partner as
 * targetText. isCharAllowed limits input to a valid cell number other than the shown one.
 * drawFrame draws with sprite sheets when pageImages[0] is loaded and falls back to plain fills
 * and font digits otherwise; both paths choose which cells to reveal from the state.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MemoryGridScreen extends GameScreen {

    /**
     * Number of active cells, 4, 6 or 8 once onEnter has run; cells past it are drawn as locked.
     */
    private int buttonCount = 0;
    /**
     * Symbol per active cell, 0 to 7, each placed on exactly two cells.
     */
    private int[] pairValues = new int[buttonCount];
    /**
     * Index of the cell whose symbol is shown to the player.
     */
    public int selectedIndex = -1;

    public MemoryGridScreen(GameScreen2 g2) {
        super(g2);
    }

    public final void loadAssets() {
        int[] imgs = {65618, 65604, 65633};
        GameScreen2.progressMax = imgs.length;
        imageIds = imgs;
        canRetry = true;
        bonusMode = true;
        clipped = false;
        canRefresh = true;
        refreshDuration = 1500;
        buttonCount = 4;
    }

    public final boolean isCharAllowed(String str) {
        String text = new StringBuffer().append(typedText).append(str).toString();
        // Rejects a leading zero, the revealed cell's own number and anything above the cell
        // count; with 6 cells and cell 3 revealed, "3" and "7" fail while "4" passes.
        return (text.equals("0") || text.equals(new StringBuffer().append(selectedIndex + 1).append("").toString()) || parseNumber(text) > buttonCount) ? false : true;
    }

    public final void onTick(int dt) {
    }

    public final void onEnter() {
        // The first multiplier attempts use 4 cells, then runs of multiplier attempts alternate
        // between 6 and 8 cells; with multiplier 2, attempts 0–1 give 4, 2–3 give 6, 4–5 give 8,
        // 6–7 give 6.
        if (attempts < multiplier) {
            buttonCount = 4;
            bonusLimit = 2000;
        } else if (attempts % (2 * multiplier) < multiplier) {
            buttonCount = 8;
            bonusLimit = 3000;
        } else {
            buttonCount = 6;
            bonusLimit = 2500;
        }
        // The text fallback gets 500 more viewing time.
        if (pageImages[0] == null) {
            bonusLimit += 500;
        }
        pointsPerHit = buttonCount * 2;
        // -1 marks a free cell during placement.
        pairValues = new int[buttonCount];
        for (int i = 0; i < buttonCount; i++) {
            pairValues[i] = -1;
        }
        // A random rotation picks which symbols are used; buttonCount / 2 consecutive values mod 8
        // are all distinct, so every symbol has exactly one partner.
        int offset = game.nextRandom(8);
        // each value goes onto two random free cells
        for (int i = 0; i < buttonCount / 2; i++) {
            int pos;
            // Retries random cells until a free one turns up; exactly buttonCount cells are filled
            // in total, so a free cell exists on every pass.
            for (pos = game.nextRandom(buttonCount); pairValues[pos] != -1; pos = game.nextRandom(buttonCount)) {
            }
            pairValues[pos] = (i + offset) % 8;
            int pairPos;
            for (pairPos = game.nextRandom(buttonCount); pairValues[pairPos] != -1; pairPos = game.nextRandom(buttonCount)) {
            }
            pairValues[pairPos] = (i + offset) % 8;
        }
        selectedIndex = game.nextRandom(buttonCount);
        int matchIndex = -1;
        // Finds the one other cell with the same symbol; its 1-based number is the answer.
        for (int i = 0; i < buttonCount; i++) {
            if (pairValues[i] == pairValues[selectedIndex] && selectedIndex != i) {
                matchIndex = i;
            }
        }
        targetText = new StringBuffer().append("").append(matchIndex + 1).toString();
        retryDuration = 1200;
    }

    public final void onAnswered(boolean z) {
    }

    public final void drawFrame(Graphics graphics) {
        // The sprite path needs pageImages[0]; otherwise drawCounters draws symbols through
        // drawBackground.
        if (pageImages[0] != null) {
            drawBoard(graphics);
            return;
        }
        drawCounters(graphics);
    }

    public final void drawOverlay(Graphics graphics) {
        drawFrame(graphics);
    }

    private void drawCounters(Graphics graphics) {
        Font f = game.normalFont;
        graphics.setFont(f);
        int[] sizes = {0, 12, 16, 24, 36, 48};
        // Cell side is at least the 36 entry of sizes, larger if the font needs it, including 2
        // pixels of padding.
        int cellSize = Math.max(Math.max(f.getHeight(), f.stringWidth("6")) + 2, sizes[4]);
        // Three cells with 1-pixel dividers, centered on the board; the black fill behind them
        // shows through as the divider lines.
        int startX = boardX + (boardWidth - 3 * (cellSize + 1) + 1) / 2;
        int startY = boardY + (boardHeight - 3 * (cellSize + 1) + 1) / 2;
        graphics.setColor(0);
        graphics.fillRect(startX - 1, startY - 1, 3 * (cellSize + 1) + 1, 3 * (cellSize + 1) + 1);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int index = row * 3 + col;
                boolean locked = false;
                int displayIdx = -1;
                // Cells beyond the active count stay locked and never show a symbol or number.
                if (index >= buttonCount) {
                    locked = true;
                } else if (state == SCREEN_STATE_LEVEL_ORDER) {
                    if (index == selectedIndex) {
                        displayIdx = pairValues[index];
                    }
                } else if (state == SCREEN_STATE_REPORT_FAILURE) {
                    // After a wrong answer the shown cell and the chosen cell are revealed, and
                    // the correct partner too for the first 900.
                    if (index == selectedIndex || index == parseNumber(typedText) - 1) {
                        displayIdx = pairValues[index];
                    } else if (index == parseNumber(targetText) - 1 && retryDuration - timeRemaining <= 900) {
                        displayIdx = pairValues[index];
                    }
                } else if (state == SCREEN_STATE_REPORT_BONUS) {
                    // In the bonus state every active cell is revealed.
                    displayIdx = pairValues[index];
                }
                drawBackground(graphics, startX + col * (cellSize + 1), startY + row * (cellSize + 1), cellSize, cellSize, displayIdx);
                if ((state == SCREEN_STATE_LEVEL_ORDER || state == SCREEN_STATE_REPORT_FAILURE) && displayIdx == -1 && !(locked)) {
                    graphics.setColor(0);
                    // Hidden active cells show their 1-based number; anchor 17 is TOP | HCENTER,
                    // and the y offset of half a font height centers the text.
                    graphics.drawString(new StringBuffer().append(index + 1).append("").toString(), startX + col * (cellSize + 1) + cellSize / 2, startY + row * (cellSize + 1) + cellSize / 2 - f.getHeight() / 2, 17);
                }
            }
        }
        drawRoundedFrame(graphics, startX - 1, startY - 1, 3 * (cellSize + 1) + 1, 3 * (cellSize + 1) + 1, false, true, 0);
        if (state == SCREEN_STATE_REPORT_FAILURE) {
            // Outlines the correct cell for the first 900 of a failed report; the chosen cell gets
            // the second outline either way.
            if (!(lastCorrect) && retryDuration - timeRemaining <= 900) {
                int targetIdx = parseNumber(targetText) - 1;
                drawRoundedFrame(graphics, startX + targetIdx % 3 * (cellSize + 1), startY + targetIdx / 3 * (cellSize + 1), cellSize, cellSize, false, true, 3204111);
            }
            int answeredIdx = parseNumber(typedText) - 1;
            drawRoundedFrame(graphics, startX + answeredIdx % 3 * (cellSize + 1), startY + answeredIdx / 3 * (cellSize + 1), cellSize, cellSize, true, true, -1);
        }
    }

    private void drawBoard(Graphics graphics) {
        int extraWidth = 0;
        int extraHeight = 0;
        boolean paddingActive = false;
        // pageImages[2] is a 2×2 sheet of cell backgrounds, used only when the board is taller
        // than one and a half times its frame height plus 2; otherwise plain white cells are
        // drawn.
        if (pageImages[2] != null) {
            extraWidth = pageImages[2].getWidth() / 2;
            extraHeight = pageImages[2].getHeight() / 2;
            if (boardHeight * 2 > 3 * (extraHeight + 2)) {
                paddingActive = true;
            } else {
                extraHeight = 0;
                extraWidth = 0;
            }
        }
        // Cells are as large as the larger of a symbol frame (pageImages[0] is a 5×2 sheet) and a
        // background frame.
        int cellWidth = Math.max(pageImages[0].getWidth() / 5, extraWidth);
        int cellHeight = Math.max(pageImages[0].getHeight() / 2, extraHeight);
        int startX = boardX + (boardWidth - 3 * (cellWidth + 2) + 2) / 2;
        int startY = boardY + (boardHeight - 3 * (cellHeight + 2) + 2) / 2;
        graphics.setColor(0);
        graphics.fillRect(startX - 2, startY - 2, 3 * (cellWidth + 2) + 2, 3 * (cellHeight + 2) + 2);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int index = row * 3 + col;
                int offsetX = 0;
                int offsetY = 0;
                if (paddingActive) {
                    // With backgrounds, symbols are shifted by half the size difference so they
                    // sit centered in the larger cell.
                    offsetX = extraWidth - pageImages[0].getWidth() / 5;
                    offsetY = extraHeight - pageImages[0].getHeight() / 2;
                    if (index >= buttonCount) {
                        // Background frame 2 marks a locked cell and frame 3 an active one.
                        drawTiles(graphics, 2, pageImages[2], startX + col * (cellWidth + 2), startY + row * (cellHeight + 2), 2, 2, false);
                    } else {
                        drawTiles(graphics, 3, pageImages[2], startX + col * (cellWidth + 2), startY + row * (cellHeight + 2), 2, 2, false);
                    }
                } else {
                    graphics.setColor(16777215);
                    graphics.fillRect(startX + col * (cellWidth + 2), startY + row * (cellHeight + 2), cellWidth, cellHeight);
                }
                boolean locked = false;
                int displayIdx = -1;
                if (index >= buttonCount) {
                    locked = true;
                } else if (state == SCREEN_STATE_LEVEL_ORDER) {
                    graphics.setColor(16777215);
                    if (index == selectedIndex) {
                        displayIdx = pairValues[index];
                    }
                } else if (state == SCREEN_STATE_REPORT_FAILURE) {
                    if (index == selectedIndex || index == parseNumber(typedText) - 1) {
                        displayIdx = pairValues[index];
                    } else if (index == parseNumber(targetText) - 1 && !(lastCorrect) && retryDuration - timeRemaining <= 900) {
                        displayIdx = pairValues[index];
                    }
                } else if (state == SCREEN_STATE_REPORT_BONUS) {
                    displayIdx = pairValues[index];
                }
                if (displayIdx != -1) {
                    // The symbol value picks its frame in the symbol sheet; hidden active cells
                    // show their number from the pageImages[1] glyphs instead.
                    drawTiles(graphics, displayIdx, pageImages[0], startX + col * (cellWidth + 2) + offsetX / 2, startY + row * (cellHeight + 2) + offsetY / 2, 5, 2, false);
                } else if (!(locked) && (state == SCREEN_STATE_LEVEL_ORDER || state == SCREEN_STATE_REPORT_FAILURE)) {
                    drawNumber(graphics, pageImages[1], index + 1, startX + col * (cellWidth + 2) + cellWidth / 2, startY + row * (cellHeight + 2) + cellHeight / 2, game.normalFont, 0);
                }
            }
        }
        drawRoundedFrame(graphics, startX - 2, startY - 2, 3 * (cellWidth + 2) + 2, 3 * (cellHeight + 2) + 2, false, true, 0);
        if (state == SCREEN_STATE_REPORT_FAILURE) {
            if (!(lastCorrect) && retryDuration - timeRemaining <= 900) {
                int targetIdx = parseNumber(targetText) - 1;
                drawRoundedFrame(graphics, startX + targetIdx % 3 * (cellWidth + 2), startY + targetIdx / 3 * (cellHeight + 2), cellWidth, cellHeight, false, true, 3204111);
            }
            int answeredIdx = parseNumber(typedText) - 1;
            drawRoundedFrame(graphics, startX + answeredIdx % 3 * (cellWidth + 2), startY + answeredIdx / 3 * (cellHeight + 2), cellWidth, cellHeight, true, true, -1);
        }
    }
}
