/*
 * Plays Find the Pair as two players taking turns. Screen 13 shows the turn or the winner with
 * each score, and screen 14 counts the rounds won. Once a round has been played, leaving the test
 * list asks first on screen 18.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PracticePlayersTest {
    /**
     * Waits for the running test's rules and returns the panel's texts as drawn.
     */
    static String rules() throws Exception {
        PracticeSteps.atRules();
        return PracticeSteps.shown(PracticeSteps.mode().panel);
    }

    @Test
    public void twoPlayersTakeTurnsSeeTheWinnerAndTheWinsAndAreAskedBeforeLeaving() throws Exception {
        Harness.startAtMainMenu();
        Harness.press(Harness.FIRE);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        // The second DOWN selects two players.
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertEquals(11, GameScreen2.currentScreen);
        assertEquals(2, Harness.game.playerCount);
        Harness.press(Harness.FIRE);

        assertTrue(rules().startsWith("[Player 1\\nNew test: Find the Pair"));
        PracticeSteps.play(1);
        assertEquals(13, GameScreen2.currentScreen);
        String round = PracticeSteps.shown(GameScreen2.screens[13]);
        // After player 1's turn only player 1's score is listed.
        assertTrue(round, round.startsWith("[Now it is the next player's turn., \\nPlayer 1: ") && !round.contains("Player 2"));
        Harness.press(Harness.LEFT_SOFT);
        assertTrue(rules().startsWith("[Player 2\\nTest: Find the Pair"));
        // Four right answers beat player 1's one, so player 2 wins the round.
        PracticeSteps.play(4);
        round = PracticeSteps.shown(GameScreen2.screens[13]);
        assertTrue(round, round.startsWith("[Player 2 wins this round!, \\nPlayer 1: ") && round.contains("\\nPlayer 2: "));

        Harness.press(Harness.LEFT_SOFT);
        assertEquals(14, GameScreen2.currentScreen);
        assertEquals("[Rounds played: 1\\n\\nRounds won:, Player 1: 0\\nPlayer 2: 1]", PracticeSteps.shown(GameScreen2.screens[14]));
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(11, GameScreen2.currentScreen);
        Harness.press(Harness.RIGHT_SOFT);
        // RIGHT_SOFT on screen 18 is No and returns to the list; then RIGHT_SOFT again and
        // LEFT_SOFT for Yes leave to the main menu.
        assertEquals("leaving asks first", 18, GameScreen2.currentScreen);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(11, GameScreen2.currentScreen);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(0, GameScreen2.currentScreen);
    }
}
