/*
 * Plays practice tests as one player from a fresh game, through the real keys. The first Play
 * shows the introduction, and a locked test on the test list refuses to start. A round with two
 * right answers is followed by a retry with six. Then the best-score list on screen 3 and the
 * new-best timer bonusTimerA are checked, along with leaving without a question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PracticeOnePlayerTest {
    @Test
    public void onePlayerPlaysATestSeesItsBestScoresAndRetriesForANewBest() throws Exception {
        Harness.startAtMainMenu();
        Harness.press(Harness.FIRE);
        assertEquals("the first Play shows the introduction", 15, GameScreen2.currentScreen);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(1, GameScreen2.currentScreen);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        // Screen 12 is where the number of players is chosen, between the play menu and the test
        // list.
        assertEquals(12, GameScreen2.currentScreen);
        Harness.press(Harness.FIRE);
        assertEquals(11, GameScreen2.currentScreen);
        assertTrue(PracticeSteps.shown(GameScreen2.screens[11]).startsWith("[1) Find the Pair, 2) Number Chain, 3) Flying Numbers, 4) Locked, 5) Locked,"));
        for (int i = 0; i < 3; i++) {
            // Three DOWNs reach index 3, the first locked test.
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
        assertEquals("a locked test does not start", 3, GameScreen2.state);
        // Two UPs from index 3 reach index 1, Number Chain.
        Harness.press(Harness.UP);
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        assertEquals(6, GameScreen2.state);

        PracticeSteps.play(2);
        assertEquals(3, GameScreen2.currentScreen);
        assertEquals(0, Harness.game.bonusTimerA);
        String first = PracticeSteps.shown(GameScreen2.screens[3]);
        // The first best must be nonzero (its first digit is 1-9), and both other slots stay at
        // 0.00 %.
        assertTrue(first, first.matches("\\[Number Chain\\\\n\\\\nBest scores:\\\\n1\\. [1-9][0-9.]* %\\\\n2\\. 0\\.00 %\\\\n3\\. 0\\.00 %\\]"));
        // The text between "1. " and " %" is the first best, reused below to find it in second
        // place.
        String firstBest = first.substring(first.indexOf("1. ") + 3, first.indexOf(" %"));

        Harness.press(Harness.RIGHT_SOFT);
        PracticeSteps.play(6);
        // Six right answers beat two, so the new-best note starts.
        assertTrue("New personal best!", Harness.game.bonusTimerA > 0);
        assertTrue(PracticeSteps.shown(GameScreen2.screens[3]).contains("\\n2. " + firstBest + " %\\n3. 0.00 %"));
        Harness.press(Harness.LEFT_SOFT);
        // While the note's timer runs, LEFT_SOFT is ignored; advancing 3000 ms lets it end.
        assertEquals("keys wait for the note", 3, GameScreen2.currentScreen);
        Harness.advance(3000);
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(11, GameScreen2.currentScreen);
        // Back on the test list, the played test is still selected.
        assertEquals(1, GameScreen2.screens[11].selected);
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals("one player leaves without a question", 0, GameScreen2.currentScreen);
    }
}
