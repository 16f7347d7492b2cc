import static org.junit.Assert.*;

import org.junit.Test;

public class ScoreboardTest {
    static void openRankings() throws Exception {
        assertEquals(0, GameScreen2.currentScreen);
        // Rankings is main-menu item 1. This assumes the selection reaches it by moving down.
        while (GameScreen2.screens[0].selected != 1) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        assertEquals(4, GameScreen2.state);
    }

    @Test
    public void finishedTestAndBestDaysAreListedBestFirstKeptAndBackReturns() throws Exception {
        Harness.startAtMainMenu();
        // a practice test: Play (first time: the daily intro, Back to the play menu), Free play, one player, test 1
        Harness.press(Harness.FIRE);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        // State 6 with outcome 0 is a running practice test.
        Harness.until("a practice test", 5000, () -> GameScreen2.state == 6 && GameScreen2.outcome == 0);
        // answer until the score passes 100, then skip answers until the time runs out
        int score = 0;
        // Steps of 100 ms up to 300000 ms. currentMode becomes null when the test ends.
        for (int time = 0; Harness.game.currentMode != null && time < 300000; time += 100) {
            GameScreen test = Harness.game.currentMode;
            score = test.score;
            // Answers only while the score is under 100, so the final score stays small.
            if (test.state == 11 && !test.autoPlay && score < 100 && test.typedText.length() < test.targetText.length()) {
                Harness.press(test.targetText.charAt(test.typedText.length()));
            } else if (test.state == 1 || test.state == 3 || test.state == 15 || test.state == 11) {
                Harness.press(Harness.FIRE);
            } else {
                Harness.advance(100);
            }
        }
        assertEquals(3, GameScreen2.currentScreen);
        // two new best days, as GameScreen2 adds them after a daily test
        Harness.onGameThread(() -> {
            // List 0 holds the best days. 7250 shows as 72.50 %.
            Harness.game.scoreboard.addEntry(0, new int[] {5120}, null);
            Harness.game.scoreboard.addEntry(0, new int[] {7250}, null);
        });
        Harness.press(Harness.LEFT_SOFT); // Continue: the test list
        Harness.press(Harness.RIGHT_SOFT); // Menu
        assertEquals(0, GameScreen2.currentScreen);
        openRankings();
        String days = Harness.screenText();
        // Best first: 7250, added last, is listed before 5120.
        assertTrue(days, days.matches("Brain Energy Best days  < 1/2 > Your best daily .* 1\\. 72\\.50 % 2\\. 51\\.20 % Back "));
        Harness.press(Harness.RIGHT);
        // The expected best is the score rounded down to a multiple of 20: 130 gives 120.
        assertEquals("Brain Energy Best scores  < 2/2 > 1. " + GameScreen2.formatScore(score - score % 20) + " Back ", Harness.screenText());
        // a restart reads the same lists from RMS
        Harness.onGameThread(() -> Harness.game.scoreboard = new Scoreboard());
        Harness.press(Harness.RIGHT_SOFT);
        openRankings();
        assertEquals(days, Harness.screenText());
        Harness.press(Harness.RIGHT_SOFT);
        // Back needs a frame before the menus (state 3) show again.
        Harness.advance(100);
        assertEquals(3, GameScreen2.state);
        assertEquals(0, GameScreen2.currentScreen);
    }
}
