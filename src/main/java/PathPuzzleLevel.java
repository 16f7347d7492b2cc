/*
 * Runs a 3x3 path puzzle. onEnter draws a step target, and generateGrid lays a random walk from
 * the cursor that spends exactly that many steps, then fills every other cell with a decoy step
 * value; the walk's keypad digits become targetText. Keys 2, 4, 6 and 8 move the cursor through
 * isCharAllowed, which adds the entered cell's step value to steps and marks the cell visited. The
 * round ends on an exact hit, an overshoot or a dead end. drawCounters paints the grid, a cursor
 * marker chosen from steps and solved, and a HUD of the steps still left. pathGrid codes cells as
 * 0 empty, 1 visited and 2..5 for step sizes 1..4, and generation, input and drawing all share
 * that scheme.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PathPuzzleLevel extends GameScreen {

    public PathPuzzleLevel(GameScreen2 game) {
        super(game);
    }

    // -----------------------------------------------------------------------
    // Path grid
    // -----------------------------------------------------------------------
    private int[][] pathGrid;
    private int cols;
    private int rows;
    private int curCol;
    private int curRow;
    /**
     * Steps gathered from entered cells so far; compared against target to end the round.
     */
    private int steps;
    private int target;             // total steps needed
    /**
     * Set when a round ends, whether by exact hit, overshoot or dead end; drawCounters then picks
     * the matching marker.
     */
    private boolean solved;
    /**
     * Keypad digits of the generated walk, one per move: 4 left, 6 right, 2 up, 8 down.
     */
    private String solution;

    // -----------------------------------------------------------------------
    // Drawing helpers
    // -----------------------------------------------------------------------
    private static void fillArcSegment(Graphics g, int x, int y, int w, int h, int type) {
        // Fills an orange arc whose extent grows with type: 360, 90, 180 and 270 degrees for types
        // 0..3. type must be 0..3, or the params lookup throws.
        g.setColor(0x00fb7a00);

        // Define arc parameters for each cell type
        int[][] params = new int[4][2];

        // 0 -> full circle
        params[0][0] = 0;
        params[0][1] = 360;
        // 1 -> quarter
        params[1][0] = 0;
        params[1][1] = 90;
        // 2 -> half
        params[2][0] = -90;
        params[2][1] = 180;
        // 3 -> three quarters
        params[3][0] = -180;
        params[3][1] = 270;

        g.fillArc(x, y, w, h, params[type][0], params[type][1]);
    }

    /**
     * Sizes everything from whichever sheets exist. Parts come from a five-frame strip, from half
     * the case sheet less 2, or from a fifth of the board; the marker comes from a four-frame
     * strip. gridD is the cell pitch, taken from half the case sheet width plus 1, or else the
     * larger of part and marker plus 2.
     */
    private void drawCounters(Graphics g) {
        Image caseImg = pageImages[1],
                partImg = pageImages[2],
                playerImg = pageImages[4],
                gymImg = pageImages[3];

        int partW = 0,
                partH = 0,
                markerW = 0,
                markerH = 0,
                markerD = 0,
                gridD = 0;

        if (partImg == null) {
            if (caseImg == null) {
                partW = partH = Math.min(boardWidth / 5, boardHeight / 5);
            } else {
                partW = (caseImg.getWidth() >> 1) - 2;
                partH = (caseImg.getHeight() >> 1) - 2;
            }
        } else {
            partW = partImg.getWidth() / 5;
            partH = partImg.getHeight();
        }

        if (playerImg == null) {
            markerW = markerH = Math.min(boardWidth / 5, boardHeight / 5);
        } else {
            markerW = playerImg.getWidth() / 4;
            markerH = playerImg.getHeight();
        }

        markerD = Math.max(partW, markerW) + 2;
        gridD = caseImg != null
                ? (caseImg.getWidth() >> 1) + 1
                : markerD;

        // The HUD strip above the grid is the icon height plus 12 pixels of margin.
        int iconH = (gymImg != null) ? gymImg.getHeight() : partH / 2,
                hudH = iconH + 12;

        int gridW = gridD * cols + 2,
                gridH = gridD * rows + 2;
        // Centres the grid in the board area below the HUD; - binds tighter than >>, so this is
        // half of boardHeight - hudH, minus half the grid, plus hudH. Example: boardHeight 200,
        // hudH 40 and gridH 100 give boardY + 80 - 50 + 40 = boardY + 70.
        int startX = boardX + (boardWidth >> 1) - (gridW >> 1),
                startY = boardY + (boardHeight - hudH >> 1) - (gridH >> 1) + hudH;
        // The black backing shows through as a 1-pixel border and as the lines between cells.
        g.setColor(0x00);
        g.fillRect(startX, startY, gridW, gridH);

        int y = startY + 1;
        for (int row = 0; row < rows; row++) {
            int x = startX + 1;
            for (int col = 0; col < cols; col++) {

                if (caseImg == null) {
                    g.setColor(0xffffff);
                    g.fillRect(x + 1, y + 1, gridD - 2, gridD - 2);
                } else {
                    // Case frame 0 marks the cursor cell and frame 1 every other cell.
                    if (col == curCol && row == curRow) {
                        drawTiles(g, 0, caseImg, x, y, 2, 2, true);
                    } else {
                        drawTiles(g, 1, caseImg, x, y, 2, 2, true);
                    }
                }
                int partImgX = x + (gridD >> 1) - (partW >> 1),
                    partImgY = y + (gridD >> 1) - (partH >> 1),
                    partType = -1;

                // Cell values 1..5 map to part frames 0..4; value 0 leaves partType at -1 and
                // draws nothing.
                switch (pathGrid[row][col]) {
                    case 1:
                        partType = 0;
                        break;
                    case 2:
                        partType = 1;
                        break;
                    case 3:
                        partType = 2;
                        break;
                    case 4:
                        partType = 3;
                        break;
                    case 5:
                        partType = 4;
                        break;
                }
                if (partType != -1) {
                    // The part under the cursor is not drawn
                    if (col != curCol || row != curRow) {
                        if (partImg != null) {
                            drawTiles(g, partType, partImg, partImgX, partImgY, 5, 1, true);
                        } else {
                            // Without the part strip, frame 0 (visited) stays blank and step sizes
                            // map to arcs through partType % 4. Sizes 1, 2 and 3 draw quarter,
                            // half and three-quarter arcs, and size 4 wraps to type 0, a full
                            // circle.
                            if (partType != 0) {
                                int arcW = partW - 8;
                                int arcH = partH - 8;
                                int arcX = partImgX + 4;
                                int arcY = partImgY + 4;
                                int quadrant = partType % 4;
                                fillArcSegment(g, arcX, arcY, arcW, arcH, quadrant);
                            }
                        }
                    }
                }

                if (playerImg != null) {
                    // Cursor marker
                    int playerX = x + (gridD >> 1) - (markerW >> 1),
                            playerY = y + (gridD >> 1) - (markerH >> 1);

                    // The marker uses frame 0 before any step and frame 1 while moving. On a
                    // finished round it uses frame 2 for an exact hit and frame 3 for an overshoot
                    // or dead end.
                    if (col == curCol && row == curRow) {

                        if (steps > 0) {
                            if (solved) {
                                if (steps == target) {
                                    drawTiles(g, 2, playerImg, playerX, playerY, 4, 1, true);
                                } else {
                                    drawTiles(g, 3, playerImg, playerX, playerY, 4, 1, true);
                                }
                            } else {
                                drawTiles(g, 1, playerImg, playerX, playerY, 4, 1, true);
                            }
                        } else {
                            drawTiles(g, 0, playerImg, playerX, playerY, 4, 1, true);
                        }
                    }
                }

                x += gridD;
            }
            y += gridD;
        }
        drawRoundedFrame(g, startX, startY, gridW, gridH, true, false, -1);

        int lines = (target - steps) >> 2,
                segments = (target - steps) & 0x03;

        // Centres the icon row vertically between the board top and 8 pixels above the grid.
        int gymY = boardY + (startY - 8 - boardY - iconH) / 2,
                gymX = startX;

        int itemW = 0;
        if (gymImg != null) {
            itemW = gymImg.getWidth() >> 2;
        } else {
            itemW = iconH;
        }
        for (int i = 0; i < lines; i++) {
            if (gymImg != null) {
                // Sheet frame 3 is the full icon; frames 0..2 further down stand for remainders
                // 1..3.
                drawTiles(g, 3, gymImg, gymX, gymY, 4, 1, true);
            } else {
                fillArcSegment(g, gymX, gymY, itemW, iconH, 0);
            }
            if (gymImg != null) {
                // Icons step by 1.5 widths with the sheet and 1.25 widths with drawn circles.
                gymX += itemW + (itemW >> 1);
            } else {
                gymX += itemW + (itemW >> 2);
            }
        }
        if (lines >= 0) {
            if (segments > 0) {
                int segmentsType = 0;
                switch (segments) {
                    case 1:
                        segmentsType = 0;
                        break;
                    case 2:
                        segmentsType = 1;
                        break;
                    case 3:
                        segmentsType = 2;
                        break;
                }
                if (gymImg != null) {
                    drawTiles(g, segmentsType, gymImg, gymX, gymY, 4, 1, true);
                } else {
                    // The fallback passes the remainder 1..3 straight as the arc type, giving
                    // quarter, half and three-quarter arcs.
                    fillArcSegment(g, gymX, gymY, itemW, iconH, segments);
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Path generation
    // -----------------------------------------------------------------------
    private int pickStepSize(boolean skewed) {
        // Maps one nextRandom(100) draw to a step size 1..4 by thresholds. Skewed: below 45 gives
        // 1, 45..74 gives 2, 75..84 gives 3 and anything higher gives 4. Unskewed: the cut points
        // are 15, 35 and 65 instead.
        int threshold1, threshold2, threshold3;
        if (skewed) {               // favor smaller steps
            threshold1 = 45;
            threshold2 = 75;
            threshold3 = 85;
        } else {                     // favor larger steps
            threshold1 = 15;
            threshold2 = 35;
            threshold3 = 65;
        }

        int stepSize = 0,
                p = game.nextRandom(100);
        if (p < threshold1) {
            stepSize = 1;
        } else if (p < threshold2) {
            stepSize = 2;
        } else if (p < threshold3) {
            stepSize = 3;
        } else {
            stepSize = 4;
        }
        return stepSize;
    }

    /**
     * Random walk from the cursor over unvisited cells that spends target steps. Each pass
     * recomputes the open neighbours as bits 1 left, 2 right, 4 up and 8 down, then rolls a
     * direction; a roll toward a closed side moves nothing, and the loop rolls again. The walk
     * stops when remaining reaches 0 or no neighbour is open. It counts as a success only with
     * remaining 0 and fewer than 8 moves.
     */
    private boolean generatePath(int target) {
        boolean blocked = false;
        int col = curCol,
                row = curRow,
                remaining = target,
                iterations = 0;

        // Marking the start cell 1 means the player cannot step back onto it.
        pathGrid[row][col] = 1;          // start cell is marked visited
        solution = "";

        while (!blocked) {
            // Find unvisited neighbours
            int possibles = 0;
            blocked = true;
            if (col > 0 && pathGrid[row][col - 1] == 0) {
                possibles |= 1;       // left
                blocked = false;
            }
            if (col < cols - 1 && pathGrid[row][col + 1] == 0) {
                possibles |= 2;   // right
                blocked = false;
            }
            if (row > 0 && pathGrid[row - 1][col] == 0) {
                possibles |= 4;   // up
                blocked = false;
            }
            if (row < rows - 1 && pathGrid[row + 1][col] == 0) {
                possibles |= 8;   // down
                blocked = false;
            }

            boolean moved = false;
            int dir = game.nextRandom(100);
            // Each quarter of the roll picks one direction, and the appended digit is the key
            // isCharAllowed expects for that move.
            if (dir < 25) {
                if ((possibles & 0x1) != 0) {
                    --col;
                    solution = solution + "4";
                    moved = true;
                }
            } else if (dir < 50) {
                if ((possibles & 0x2) != 0) {
                    ++col;
                    solution = solution + "6";
                    moved = true;
                }
            } else if (dir < 75) {
                if ((possibles & 0x4) != 0) {
                    --row;
                    solution = solution + "2";
                    moved = true;
                }
            } else {
                if ((possibles & 0x8) != 0) {
                    ++row;
                    solution = solution + "8";
                    moved = true;
                }
            }

            if (moved) {
                int stepSize = pickStepSize(true);
                // An oversized step is cut to the largest of 3, 2 or 1 that still fits. Example:
                // remaining 2 and a draw of 4 give 2, remaining drops to 0 and the walk stops.
                if (remaining - stepSize < 0) {
                    if (remaining - 3 >= 0) {
                        stepSize = 3;
                    } else if (remaining - 2 >= 0) {
                        stepSize = 2;
                    } else if (remaining - 1 >= 0) {
                        stepSize = 1;
                    }
                }
                remaining -= stepSize;
                int cell = 0;

                // The cell value is step size + 1, which keeps 0 for empty and 1 for visited.
                switch (stepSize) {
                    case 1:
                        cell = 2;
                        break;
                    case 2:
                        cell = 3;
                        break;
                    case 3:
                        cell = 4;
                        break;
                    case 4:
                        cell = 5;
                        break;
                }
                pathGrid[row][col] = cell;
                ++iterations;
                if (remaining == 0) {
                    blocked = true;
                }
            }
        }
        // Success: all steps used in fewer than 8 moves
        return remaining == 0 && iterations < 8;
    }

    /**
     * Places the cursor, then clears the grid and walks again until generatePath succeeds; the
     * successful walk's cells stay in place for the player.
     */
    private void generateGrid(int target) {
        pathGrid = new int[rows][cols];
        curCol = game.nextRandom(cols - 1);
        curRow = game.nextRandom(rows - 1);

        boolean success;
        // Retry until a valid path is found
        do {
            // Clearing on each attempt matters because generatePath reads 0 as unvisited, so cells
            // left from a failed walk would block it.
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    pathGrid[r][c] = 0;
                }
            }
            success = generatePath(target);
        } while (!success);

        // Fill any remaining empty cells with random values
        for (int row = 0; row < rows; ++row) {
            for (int col = 0; col < cols; ++col) {
                // Cells off the path get decoy values from the unskewed draw, so they lean toward
                // larger steps than the path does.
                if (pathGrid[row][col] == 0) {
                    int cell = 0,
                            type = pickStepSize(false);
                    switch (type) {
                        case 1:
                            cell = 2;
                            break;
                        case 2:
                            cell = 3;
                            break;
                        case 3:
                            cell = 4;
                            break;
                        case 4:
                            cell = 5;
                            break;
                    }
                    pathGrid[row][col] = cell;
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // GameScreen overrides
    // -----------------------------------------------------------------------
    @Override
    public final void loadAssets() {
        // The count of image ids also sets the loading progress maximum.
        int[] loadAssets = {65604, 65633, 65625, 65626, 65627};

        GameScreen2.progressMax = loadAssets.length;
        imageIds = loadAssets;
        canRetry = true;
    }

    @Override
    public final boolean isCharAllowed(String key) {
        // Handles keypad digits 2 up, 4 left, 8 down and 6 right. A move is refused at the grid
        // edge or onto a visited cell (value 1), and any other key changes nothing. Returns true
        // only when the move ends the round.
        boolean accepted = false;
        // Handle movement keys

        if (key.equals("2") && curRow > 0 && pathGrid[curRow - 1][curCol] != 1) {
            --curRow;
            // Records a value for the pressed digit from Balance.dropIntervals for the current
            // slot, capped at 400; setSourceText clears these values.
            digitCounts[2] = Math.min(400, Balance.dropIntervals[GameScreen2.slotOrder[GameScreen2.currentSlot]]);
            accepted = true;
        } else if (key.equals("4") && curCol > 0 && pathGrid[curRow][curCol - 1] != 1) {
            --curCol;
            digitCounts[4] = Math.min(400, Balance.dropIntervals[GameScreen2.slotOrder[GameScreen2.currentSlot]]);
            accepted = true;
        } else if (key.equals("8") && curRow < rows - 1 && pathGrid[curRow + 1][curCol] != 1) {
            ++curRow;
            digitCounts[8] = Math.min(400, Balance.dropIntervals[GameScreen2.slotOrder[GameScreen2.currentSlot]]);
            accepted = true;
        } else if (key.equals("6") && curCol < cols - 1 && pathGrid[curRow][curCol + 1] != 1) {
            ++curCol;
            digitCounts[6] = Math.min(400, Balance.dropIntervals[GameScreen2.slotOrder[GameScreen2.currentSlot]]);
            accepted = true;
        }

        if (accepted) {
            // Adds the entered cell's step size, value - 1; a cell of 0 adds nothing.
            switch (pathGrid[curRow][curCol]) {
                case 0x02:
                    steps++;
                    break;
                case 0x03:
                    steps += 2;
                    break;
                case 0x04:
                    steps += 3;
                    break;
                case 0x05:
                    steps += 4;
                    break;
                default:
                    break;
            }
            // Marking the cell visited blocks any return to it.
            pathGrid[curRow][curCol] = 1;

            // An exact hit stores the last key as targetText; an overshoot and a dead end both
            // store the text 1.
            if (steps == target) {
                targetText = key;
                solved = true;
                return true;
            }
            if (steps > target) {
                targetText = "1";
                solved = true;
                return true;
            }
            // Dead end: no unvisited neighbour left
            boolean isDeadEnd = true;
            // The round also ends when every neighbour inside the grid is already visited.
            if (curCol > 0 && pathGrid[curRow][curCol - 1] != 1) {
                isDeadEnd = false;
            }
            if (curCol < cols - 1 && pathGrid[curRow][curCol + 1] != 1) {
                isDeadEnd = false;
            }
            if (curRow > 0 && pathGrid[curRow - 1][curCol] != 1) {
                isDeadEnd = false;
            }
            if (curRow < rows - 1 && pathGrid[curRow + 1][curCol] != 1) {
                isDeadEnd = false;
            }
            if (isDeadEnd) {
                targetText = "1";
                solved = true;
                return true;
            }
        }
        return false;
    }

    @Override
    // No timed behaviour
    public final void onTick(int delta) {
    }

    @Override
    public final void setSourceText(String text) {
        // Advances the random sequence by one draw, then clears every digit count before storing
        // the text.
        game.nextRandom(100);
        for (int i = 0; i < digitCounts.length; i++) {
            digitCounts[i] = 0;
        }
        sourceText = text;
    }

    @Override
    public final void onEnter() {
        solved = false;
        int mean = 0,
                spread;
        retryDuration = 900;

        // The level is attempts / multiplier. Up to level 4 the level is the mean; beyond that the
        // mean is fixed at 3, and Math.min(level, 1) is 1 because level exceeds 4.
        int level = attempts / multiplier;
        if (level <= 4) {
            mean = level;
            spread = 1;
        } else {
            mean = 3;
            spread = Math.min(level, 1);
        }

        // The target is (mean + a random extra) * 4, plus 1, 2 or 3 for draws 0, 1 or 2, so its
        // remainder appears as the HUD's partial icon. Example: mean 2, extra 0 and draw 1 give 8
        // + 2 = 10, and pointsPerHit becomes 5 + 2 * 4 = 13.
        target = mean + game.nextRandom(spread);
        target = target << 2;
        int x = game.nextRandom(2);
        switch (x) {
            case 0:
                target += 1;
                break;
            case 1:
                target += 2;
                break;
            case 2:
                target += 3;
                break;
        }
        cols = 3;
        rows = 3;
        generateGrid(target);

        // steps is reset after generation, and targetText holds the walk's digit string until a
        // move ends the round.
        steps = 0;
        targetText = solution;

        pointsPerHit = 5 + (target >> 2) * 4;
    }

    @Override
    public final void onAnswered(boolean correct) {
    }

    @Override
    public final void drawFrame(Graphics g) {
        drawCounters(g);
    }

    @Override
    public final void drawOverlay(Graphics g) {
    }
}
