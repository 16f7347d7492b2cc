/*
 * Checks the rules practice scoring rests on, with final scores set through
 * PracticeSteps.finishWith rather than played: the best three kept in order, when the new-best
 * note starts, which player wins a tie, and when leaving asks first. start() goes past the
 * introduction once (FIRE, RIGHT_SOFT to the play menu, RIGHT_SOFT back), so practice() can rely
 * on a plain key path.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules practice rests on, each test from the main menu back to it; the tests end with a chosen final score. */
public class PracticeRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.startAtMainMenu();
        Harness.press(Harness.FIRE);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(0, GameScreen2.currentScreen);
    }

    /** From the main menu to the test list for that many players. */
    static void practice(int players) throws Exception {
        Harness.press(Harness.FIRE);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        // One DOWN for each player beyond the first.
        for (int i = 1; i < players; i++) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        assertEquals(11, GameScreen2.currentScreen);
    }

    static void retryWith(int score, String best, boolean newBest) throws Exception {
        // On the score screen RIGHT_SOFT starts the test again; the first call comes straight from
        // a test already started and skips it.
        if (GameScreen2.state == 3) {
            Harness.press(Harness.RIGHT_SOFT);
        }
        PracticeSteps.finishWith(score);
        assertEquals("[Find the Pair\\n\\nBest scores:\\n" + best + "]", PracticeSteps.shown(GameScreen2.screens[3]));
        assertEquals(newBest, Harness.game.bonusTimerA > 0);
    }

    @Test
    public void theBestThreeScoresAreKeptInOrderAndOnlyABeatenBestIsANewRecord() throws Exception {
        practice(1);
        Harness.press(Harness.FIRE);
        // The score is shown divided by 100 with two decimals: 1000 gives 10.00 % and 400 gives
        // 4.00 %. The first best is not a new record.
        retryWith(1000, "1. 10.00 %\\n2. 0.00 %\\n3. 0.00 %", false);
        retryWith(400, "1. 10.00 %\\n2. 4.00 %\\n3. 0.00 %", false);
        retryWith(700, "1. 10.00 %\\n2. 7.00 %\\n3. 4.00 %", false);
        // A score equal to the best is kept as a second 10.00 % but is no record; only a higher
        // one is, as 1200 shows next.
        retryWith(1000, "1. 10.00 %\\n2. 10.00 %\\n3. 7.00 %", false);
        retryWith(1200, "1. 12.00 %\\n2. 10.00 %\\n3. 10.00 %", true);
        // Lets the note's timer run out, so the next check of bonusTimerA reads 0.
        Harness.advance(3000);
        // 300 is below the third place and is not kept.
        retryWith(300, "1. 12.00 %\\n2. 10.00 %\\n3. 10.00 %", false);
        Harness.press(Harness.LEFT_SOFT);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(0, GameScreen2.currentScreen);
    }

    @Test
    public void theRoundGoesToTheFirstPlayerWithTheHighestScore() throws Exception {
        practice(3);
        Harness.press(Harness.FIRE);
        // Players 2 and 3 tie at 700; the round goes to player 2, the first with that score.
        int[] scores = {300, 700, 700};
        for (int player = 0; player < 3; player++) {
            if (player > 0) {
                Harness.press(Harness.LEFT_SOFT);
            }
            PracticeSteps.finishWith(scores[player]);
        }
        String round = PracticeSteps.shown(GameScreen2.screens[13]);
        assertTrue(round, round.startsWith("[Player 2 wins this round!"));
        Harness.press(Harness.LEFT_SOFT);
        assertTrue(PracticeSteps.shown(GameScreen2.screens[14]).endsWith("Player 1: 0\\nPlayer 2: 1\\nPlayer 3: 0]"));
        Harness.press(Harness.LEFT_SOFT);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(0, GameScreen2.currentScreen);
    }

    @Test
    public void playersLeaveWithoutAQuestionBeforeTheirFirstRound() throws Exception {
        practice(2);
        // With no round played, RIGHT_SOFT leaves the test list at once.
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(0, GameScreen2.currentScreen);
    }
}
