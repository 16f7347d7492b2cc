import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the twelve tests rest on: finishAttempt's streak bonus and penalties, keyToChar, parseNumber, a board's generator. */
public class TestRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.startAtMainMenu();
    }

    /** Makes the slot's test on the game's thread, runs the body on it. */
    static <T extends GameScreen> T onTest(int slot, Function<GameScreen2, T> make, Consumer<T> body) throws Exception {
        // A one-element array carries the test out of the lambda, because a captured local cannot
        // be reassigned.
        Object[] test = new Object[1];
        Harness.onGameThread(() -> {
            // The slot is set before make runs, so the test is built with this slot current.
            GameScreen2.currentSlot = slot;
            T m = make.apply(Harness.game);
            test[0] = m;
            body.accept(m);
            GameScreen2.screens[GameScreen2.currentScreen].show(); // the main menu's soft keys again
        });
        return (T) test[0];
    }

    /**
     * With the target fixed at "12", typing "12" is a right answer and anything else is wrong.
     */
    static void answer(GameScreen m, String typed) {
        m.targetText = "12";
        m.typedText = typed;
        m.finishAttempt();
    }

    @Test
    public void everyFifthRightAnswerInARowAddsTimeAndPointsUpToAThreefoldBonus() throws Exception {
        onTest(11, EquationScreen::new, m -> { // Double Sums: streaks of 5, a 75 s time bar
            m.pointsPerHit = 10;
            Harness.game.warningShown = false;
            // Worked values: 12500, 16666, 18750 and 16071 ms. The multiplier stops at 3 while the
            // level keeps rising, so the fourth bonus is smaller than the third.
            int[] bonusTime = {75000 / 6, 2 * 75000 / 9, 3 * 75000 / 12, 3 * 75000 / 14}; // mult * 75000 / (3 + mult + 2 * level)
            for (int i = 1; i <= 20; i++) {
                int elapsed = m.elapsed, score = m.score;
                answer(m, "12");
                // b is 0 to 3 on the 5th, 10th, 15th and 20th answer, and -1 otherwise.
                int b = i % 5 == 0 ? i / 5 - 1 : -1;
                assertEquals("time after " + i, b < 0 ? 0 : bonusTime[b], m.elapsed - elapsed);
                // The bonus points use the level after the answer: 10 on the 5th answer, 40 on the
                // 20th.
                assertEquals("points after " + i, 10 + (b < 0 ? 0 : 10 * m.level), m.score - score);
                if (b >= 0) {
                    assertEquals(b + 1, m.level);
                    assertEquals(bonusTime[b], m.boost);
                    assertEquals(b == 0 ? 1 : 0, m.flashIndex); // the coach: bonus time, then unstoppable
                    assertEquals(i == 5 ? GameScreen.SCREEN_STATE_LEVEL_WARNING : GameScreen.SCREEN_STATE_REPORT_FAILURE, m.state);
                    assertEquals(Math.min(i, 10), m.streak); // the threefold bonus starts the streak again at two streaks
                }
            }
            assertTrue(Harness.game.warningShown);
        });
    }

    @Test
    public void aWrongAnswerCostsHalfAHitNoAnswerAQuarterAndTheScoreStaysAtLeastZero() throws Exception {
        onTest(11, EquationScreen::new, m -> {
            m.pointsPerHit = 10;
            m.score = 100;
            answer(m, "12");
            answer(m, "12");
            answer(m, "13");
            // 100 + 10 + 10 for two hits, then minus half of 10 for the wrong one: 115.
            assertTrue(!m.lastCorrect && m.streak == 0 && m.score == 115);
            assertEquals(5, m.flashIndex); // the coach: streak lost
            assertEquals(GameScreen.SCREEN_STATE_REPORT_FAILURE, m.state); // the wrong answer is shown
            assertEquals(GameScreen.retryDuration, m.retryTimer);

            answer(m, "");
            // An empty answer costs 10 / 4, which rounds down to 2: 115 - 2 = 113.
            assertEquals(113, m.score);
            assertEquals(GameScreen.SCREEN_STATE_PREPARING_ORDER, m.state); // nothing to show: the next question

            m.score = 3;
            answer(m, "13");
            // 3 - 5 would be -2; the score is held at 0.
            assertEquals(0, m.score);
            m.targetText = m.typedText = "";
            m.finishAttempt();
            // The two hits from the start of this test; the empty target matched by empty text
            // adds none.
            assertEquals(2, m.correctCount); // no question, no right answer
        });
    }

    @Test
    public void theArrowKeysType2468OnlyOnTheArrowTests() throws Exception {
        onTest(11, EquationScreen::new, m -> {
            int[] arrows = {Harness.UP, Harness.LEFT, Harness.RIGHT, Harness.DOWN};
            for (int slot = 0; slot < 12; slot++) {
                GameScreen2.currentSlot = slot;
                // Slots 3 and 6 to 9, the same slots flagged for arrow keys in
                // TwelveTestsTest.SLOTS.
                boolean arrowTest = slot == 3 || slot >= 6 && slot <= 9;
                for (int i = 0; i < 4; i++) {
                    String typed = m.keyToChar(arrows[i], 0, MidiGameCanvas.mapKeyToAction(arrows[i]));
                    assertEquals("slot " + slot, arrowTest ? "2468".substring(i, i + 1) : "", typed);
                    assertEquals("", m.keyToChar(arrows[i], 3, 0)); // a soft key types nothing
                }
                // Key code 55 is the character '7', and it types "7" on every slot.
                assertEquals("7", m.keyToChar(55, 0, MidiGameCanvas.mapKeyToAction(55)));
            }
        });
    }

    @Test
    public void symbolSumsFillsItsWholeBoardWhateverTheSeed() throws Exception {
        ColorPairsLevel m = onTest(5, ColorPairsLevel::new, c -> {
            c.seed = 261278497; // with this seed and time the search for a free cell used to cycle for ever
            c.seedOffset = 24954;
            c.attempts = 12; // eight symbols: every cell
            c.onEnter();
        });
        int sum = 0;
        for (int[] column : m.grid) {
            for (int pair : column) {
                assertTrue(pair > 0);
                // Grid cells hold 1-based indices into pairs, so a 0 would be an empty cell.
                sum += m.pairs[pair - 1][1];
            }
        }
        assertEquals("" + sum, m.targetText);
    }

    @Test
    public void parseNumberReadsDecimalDigitsAndOtherCharactersAsZero() {
        assertEquals(0, GameScreen.parseNumber(""));
        assertEquals(405, GameScreen.parseNumber("405"));
        assertEquals(0, GameScreen.parseNumber("-")); // Flying Numbers' missed answer
        // The '-' counts as a 0 digit, so "1-2" reads as 102.
        assertEquals(102, GameScreen.parseNumber("1-2"));
    }
}
