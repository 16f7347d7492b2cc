/*
 * Runs a timed arithmetic round in which two numbers and a relation sprite travel across the board
 * in three columns over a field of twinkling dots. onEnter fills stats with a generated problem
 * whose answer is stats[3]. onTick advances the three travel timers only while input is empty in
 * the order state, and ends the attempt with an unmatchable entry once all three have left the
 * board. drawFrame paints the background and dots, then drawCounters turns each timer into a
 * vertical position.
 */
import javax.microedition.lcdui.Graphics;

public final class RaceScreen extends GameScreen {

    /**
     * Index map: 0 and 2 are the shown numbers, 1 the relation, 3 the answer, 4–6 the direction
     * flags, 7, 8 and 9 the left, middle and right timers, 10 the travel time, 11–13 sprite
     * frames.
     */
    public int[] stats = new int[14];
    // per particle: x and y in percent of the board, then its fade phase
    private int[][] particles;

    public RaceScreen(GameScreen2 g2) {
        super(g2);
    }

    public final void loadAssets() {
        imageIds = new int[]{65604, 65606, 65602, 65608, 65609};
        GameScreen2.progressMax = imageIds.length;
        canRetry = true;
        timed = true;
        clipped = true;
        canRefresh = false;
        particles = new int[40][3];
        for (int i = 0; i < 40; i++) {
            // Initial phases of -1500, 0 and 1500 by i % 3 keep the dots out of step.
            particles[i][2] = -1500 + (i % 3) * 3000 / 2;
            // x spreads over ten 10-percent columns; y starts from the band i / 8 * 10, which is
            // at most 40 percent.
            particles[i][0] = i % 10 * 10 + game.nextRandom(10);
            particles[i][1] = i / 8 * 10 + game.nextRandom(10);
        }
    }

    private void decayParticles(int dt) {
        for (int i = 0; i < 40; i++) {
            // Phase counts down from 3000 and wraps at -1500, so each cycle a dot is lit for 3000
            // and dark for 1500.
            if (particles[i][2] <= -1500) {
                particles[i][2] = 3000;
            } else {
                particles[i][2] -= dt;
            }
        }
    }

    public final void onTick(int dt) {
        // Travel pauses once anything is typed or the state leaves input.
        if (state != SCREEN_STATE_LEVEL_ORDER || !typedText.equals("")) {
            return;
        }
        stats[7] += dt;
        stats[9] += dt;
        stats[8] += dt;
        decayParticles(dt);
        // Each item starts behind by its stagger and is gone past 6/5 of the travel time; when all
        // three are, "-" is entered, which cannot equal the positive answer, and the attempt ends.
        if (stats[7] > 6 * stats[10] / 5 && stats[9] > 6 * stats[10] / 5 && stats[8] > 6 * stats[10] / 5) {
            typedText = "-";
            finishAttempt();
        }
    }

    public final void onEnter() {
        stats = generateStats(attempts);
        targetText = new StringBuffer().append("").append(stats[3]).toString();
        // Points grow with the relation index and with each value, one extra point per 6.
        pointsPerHit = 2 * (1 + stats[1]);
        pointsPerHit += 1 + stats[0] / 6;
        pointsPerHit += 1 + stats[2] / 6;
        pointsPerHit += 1 + stats[3] / 6;
        retryDuration = 1200;
    }

    public final void onAnswered(boolean z) {
    }

    private int[] generateStats(int i) {
        int[] result = new int[14];
        int difficulty = i * multiplier;
        // Relation kinds unlock with difficulty, up to four.
        result[1] = 0 + game.nextRandom(Math.min(4, difficulty / 2));
        // Each case builds the problem from random parts so the answer is a whole number: 0 sum, 1
        // difference (first = answer + second), 2 product, 3 quotient (first = answer × second).
        if (result[1] == 0) {
            result[0] = 1 + game.nextRandom(Math.min(40, 5 + difficulty * 2));
            result[2] = 1 + game.nextRandom(Math.min(40, 5 + difficulty * 2));
            result[3] = result[0] + result[2];
        } else if (result[1] == 1) {
            result[3] = 1 + game.nextRandom(Math.min(35, 5 + difficulty * 2));
            result[2] = 1 + game.nextRandom(Math.min(35, 5 + difficulty * 2));
            result[0] = result[3] + result[2];
        } else if (result[1] == 2) {
            result[0] = 1 + game.nextRandom(Math.min(9, 3 + difficulty / 2));
            result[2] = 1 + game.nextRandom(Math.min(9, 3 + difficulty / 2));
            result[3] = result[0] * result[2];
        } else if (result[1] == 3) {
            result[3] = 1 + game.nextRandom(Math.min(9, 3 + difficulty / 2));
            result[2] = 1 + game.nextRandom(Math.min(9, 3 + difficulty / 2));
            result[0] = result[3] * result[2];
        }
        // Direction flags: a draw above 10 makes an item travel top-down; the bound grows with
        // difficulty to at most 20, so more draws exceed 10 at higher levels.
        result[4] = game.nextRandom(11 + Math.min(9, difficulty)) > 10 ? 1 : 0;
        result[5] = game.nextRandom(11 + Math.min(9, difficulty)) > 10 ? 1 : 0;
        result[6] = game.nextRandom(11 + Math.min(9, difficulty)) > 10 ? 1 : 0;
        int random = game.nextRandom(3);
        // Travel time shrinks by one 45th of the base per difficulty step, capped at 15 steps;
        // with a base of 4500 it falls to no less than 3000.
        result[10] = Balance.bonusLimits[0] - Math.min(15, difficulty) * (Balance.bonusLimits[0] / 45);
        // Start the three timers 0, 1/6 and 2/6 of the travel time behind, in one of three
        // rotations, so items enter one after another.
        if (random == 0) {
            result[7] = 0 * result[10] / 6;
            result[9] = -1 * result[10] / 6;
            result[8] = -2 * result[10] / 6;
        } else if (random == 1) {
            result[7] = -1 * result[10] / 6;
            result[9] = -2 * result[10] / 6;
            result[8] = 0 * result[10] / 6;
        } else if (random == 2) {
            result[7] = -2 * result[10] / 6;
            result[9] = 0 * result[10] / 6;
            result[8] = -1 * result[10] / 6;
        }
        result[11] = game.nextRandom(4);
        result[12] = game.nextRandom(4);
        result[13] = game.nextRandom(4);
        return result;
    }

    public final void drawFrame(Graphics graphics) {
        Menu.drawGradient(graphics, boardX, boardY, boardWidth, boardHeight, 4327818, 5292031, 8);
        for (int i = 0; i < 40; i++) {
            if (particles[i][2] > 0) {
                int[] colors = {250, 100, 250, 100, 250, 100};
                // Brightness percent peaks at phase 1500: phase 750 gives 50, lifted to 60; above
                // 70 it moves halfway to 100.
                int i2 = 100 * (1500 - Math.abs(1500 - particles[i][2])) / 1500;
                if ((i2 > 70)) {
                    i2 += (100 - i2) / 2;
                } else if ((i2 > 40)) {
                    i2 += 10;
                }
                // Each channel blends from 100 to 250 by the brightness, giving grey through near
                // white.
                graphics.setColor(Math.min(colors[1] + (colors[0] - colors[1]) * i2 / 100, 255), Math.min(colors[3] + (colors[2] - colors[3]) * i2 / 100, 255), Math.min(colors[5] + (colors[4] - colors[5]) * i2 / 100, 255));
                graphics.fillRect(boardX + boardWidth * particles[i][0] / 100, boardY + boardHeight * particles[i][1] / 100, 1, 1);
            }
        }
        drawCounters(graphics);
        drawMessageBox(graphics, pageImages[0]);
    }

    public final void drawOverlay(Graphics graphics) {
    }

    private void drawCounters(Graphics graphics) {
        pageImages[0].getWidth();
        pageImages[0].getHeight();
        int top = boardY;
        int bottom = boardY + (boardHeight);
        int height2 = bottom - top;
        int i = stats[7];
        int left = boardX + (boardWidth) / 4;
        // Position is the timer's share of the travel time: flag 0 rises from the bottom edge,
        // flag 1 falls from the top; past 6/5 the item is beyond the edge.
        int top2 = (stats[4] == 0) ? (bottom - height2 * i / stats[10]) : (top + height2 * i / stats[10]);
        if (pageImages[3] != null) {
            drawTiles(graphics, stats[11], pageImages[3], left - pageImages[3].getWidth() / 8, top2 - pageImages[3].getHeight() / 2, 4, 1, true);
        }
        // Numbers are drawn only while the timer is inside its travel span.
        if (i > 0 && i < 6 * stats[10] / 5) {
            drawNumber(graphics, pageImages[1], stats[0], left, top2, null, 0);
        }
        int i2 = stats[8];
        int top3 = boardX + (2 * boardWidth) / 4;
        int top4 = (stats[5] == 0) ? (bottom - height2 * i2 / stats[10]) : (top + height2 * i2 / stats[10]);
        if (pageImages[3] != null) {
            drawTiles(graphics, 0, pageImages[4], top3 - pageImages[4].getWidth() / 2, top4 - pageImages[4].getHeight() / 2, 1, 1, true);
        }
        if (i2 > 0 && i2 < 6 * stats[10] / 5) {
            // The relation is a frame of the 3×2 sheet pageImages[2], chosen by stats[1].
            drawTiles(graphics, stats[1], pageImages[2], top3 - pageImages[2].getWidth() / 6, top4 - pageImages[2].getHeight() / 4, 3, 2, true);
        }
        int i3 = stats[9];
        int left3 = boardX + (3 * boardWidth) / 4;
        int top7 = (stats[6] == 0) ? (bottom - height2 * i3 / stats[10]) : (top + height2 * i3 / stats[10]);
        if (pageImages[3] != null) {
            drawTiles(graphics, stats[13], pageImages[3], left3 - pageImages[3].getWidth() / 8, top7 - pageImages[3].getHeight() / 2, 4, 1, true);
        }
        if (stats[9] > 0 && stats[9] < 6 * stats[10] / 5) {
            drawNumber(graphics, pageImages[1], stats[2], left3, top7, null, 0);
        }
    }
}
