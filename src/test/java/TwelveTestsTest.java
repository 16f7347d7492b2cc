import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.stream.Stream;

import org.junit.Test;

/** Plays each of the twelve tests from the practice list: help, demo, countdown, answers, streak bonus, time bar, final report. */
public class TwelveTestsTest {
    // per slot: the test (LinkPuzzle with its mode), answered with the arrow keys, a memorize phase before each question
    static final Object[][] SLOTS = {
        {LinkPuzzle.class, 1, false, false}, {DigitRecallScreen.class, -1, false, true}, {RaceScreen.class, -1, false, false},
        {ArrowSequenceScreen.class, -1, true, true}, {LinkPuzzle.class, 0, false, true}, {ColorPairsLevel.class, -1, false, false},
        {PathPuzzle.class, -1, true, true}, {ChoiceMenu.class, -1, true, false}, {PathPuzzleLevel.class, -1, true, false},
        {ArrowPanel.class, -1, true, false}, {MemoryGridScreen.class, -1, false, true}, {EquationScreen.class, -1, false, true}};

    static GameScreen mode() {
        return Harness.game.currentMode;
    }

    static String shown(Menu menu) throws Exception {
        return String.join("|", Harness.texts(menu));
    }

    static String format(int id, Object... args) {
        return MidiGameCanvas.formatTemplate(MidiGameCanvas.getString(id), Stream.of(args).map(String::valueOf).toArray(String[]::new));
    }

    /** The keys of the right answer: the target; on Minefield the way its demo walks. */
    static String right() throws Exception {
        return mode() instanceof PathPuzzle ? (String) Harness.field(PathPuzzle.class, mode(), "moves") : mode().targetText;
    }

    static void paint() throws Exception { // a fault in drawing surfaces here
        Harness.onGameThread(() -> MidiGameCanvas.repaintScreen());
    }

    /** Presses the keys (2, 4, 6, 8 with the arrow keys on the arrow tests) until the test takes the answer. */
    static void answer(String keys, boolean arrows) throws Exception {
        int attempts = mode().attempts;
        // Pressing stops as soon as attempts changes, so leftover keys do not reach the next
        // question.
        for (int i = 0; mode().attempts == attempts && i < keys.length(); i++) {
            char c = keys.charAt(i);
            paint();
            Harness.press(!arrows ? c : c == '2' ? Harness.UP : c == '4' ? Harness.LEFT : c == '6' ? Harness.RIGHT : Harness.DOWN);
        }
        Harness.until("the answer counts", 3000, () -> mode().attempts > attempts);
    }

    /** Waits for the question; tells whether a memorize phase came first. */
    static boolean asked() throws Exception {
        boolean[] memorized = new boolean[1];
        Harness.until("a question", 20000, () -> {
            // The flag is or-ed on every poll, so a memorize phase counts even if it ended between
            // polls.
            memorized[0] |= mode().state == GameScreen.SCREEN_STATE_REPORT_BONUS;
            return mode().state == GameScreen.SCREEN_STATE_LEVEL_ORDER;
        });
        if (mode() instanceof ChoiceMenu && mode().attempts == 0) {
            Harness.advance(2100); // its first symbol is only to be remembered
        }
        return memorized[0];
    }

    @Test
    public void eachTestPlaysFromItsHelpThroughDemoAndAnswersToItsFinalReport() throws Exception {
        Harness.startAtMainMenu();
        Harness.press(Harness.FIRE); // Play: the first time the introduction
        Harness.until("the introduction", 2000, () -> GameScreen2.currentScreen == 15);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE); // Practice
        Harness.until("the players", 2000, () -> GameScreen2.currentScreen == 12);
        Harness.press(Harness.FIRE); // 1 player
        Harness.until("the test list", 2000, () -> GameScreen2.currentScreen == 11);
        Harness.onGameThread(() -> {
            // Unlocks every test, then rebuilds and reopens the list so all twelve entries can be
            // chosen.
            GameScreen2.allUnlocked = true;
            Harness.game.buildMenu(11);
            GameScreen2.screens[11].open();
        });
        Random random = new Random(1);
        for (int slot = 0; slot < 12; slot++) {
            // v indexes the name (53 + v), the help line (65 + v) and the streak length of the
            // test at this list position.
            int v = GameScreen2.slotOrder[slot];
            String name = MidiGameCanvas.getString(53 + v);
            boolean arrows = (Boolean) SLOTS[slot][2];
            while (GameScreen2.screens[11].selected != slot) {
                Harness.press(Harness.DOWN);
            }
            Harness.press(Harness.FIRE);
            Harness.until(name, 5000, () -> GameScreen2.state == 6 && mode().state == GameScreen.SCREEN_STATE_LEVEL_INFO);
            GameScreen m = mode();
            assertTrue(name, m.getClass() == SLOTS[slot][0] && (!(m instanceof LinkPuzzle) || LinkPuzzle.mode == (Integer) SLOTS[slot][1]));
            String help = shown(m.panel);
            assertTrue(name, help.startsWith(format(52, name)) && help.contains(MidiGameCanvas.getString(65 + v)) && help.contains(format(77, Balance.streakLengths[v])));

            Harness.press(Harness.FIRE); // the first time: the demo answers by itself
            assertTrue(name, m.autoPlay);
            Harness.until(name + ": the demo answers", 60000, () -> m.correctCount >= 2);
            // The demo gets at most 300 steps of 2 s before the test fails.
            for (int ms = 0; m.autoPlay || m.state != GameScreen.SCREEN_STATE_LEVEL_INFO; ms += 2000) {
                assertTrue(name + ": the demo ends", ms < 600000);
                Harness.advance(2000);
                paint();
            }
            assertEquals(format(51, name), shown(m.panel));

            Harness.press(Harness.FIRE); // the countdown, then the test
            assertEquals(GameScreen.SCREEN_STATE_LEVEL_READY, m.state);
            assertEquals(name, SLOTS[slot][3], asked());
            answer(right(), arrows);
            assertTrue(name, m.lastCorrect && m.correctCount == 1 && m.score > 0);
            // The first pass always runs; further passes run only while a random answer happened
            // to be right, 30 at most.
            for (int tries = 0; tries == 0 || m.lastCorrect && tries < 30; tries++) { // wrong: a random walk on the path tests, until one ends wrong (on Circle Path a walk often hits the sum)
                asked();
                assertEquals(1 + tries, m.correctCount);
                char first = right().charAt(0);
                String keys = "";
                for (int k = 0; k < 200; k++) {
                    // The first key never equals the right answer's first key. With arrows it is 1
                    // to 3 places further round "2468". With digits it is first + 1, with 9
                    // wrapping to 1. The remaining keys cycle through the digits 1 to 9.
                    keys += arrows ? "2468".charAt((k == 0 ? "2468".indexOf(first) + 1 + random.nextInt(3) : random.nextInt(4)) % 4) : (char) ('1' + (first - '0' + k) % 9);
                }
                answer(keys, arrows);
            }
            // Exactly one of the answers so far was wrong.
            assertTrue(name, !m.lastCorrect && m.streak == 0 && m.correctCount == m.attempts - 1);

            while (m.state != GameScreen.SCREEN_STATE_PAUSE_INFO) { // right answers up to the streak bonus, then the time bar runs out
                if (m.state == GameScreen.SCREEN_STATE_LEVEL_ORDER) {
                    // Once a streak bonus has raised the level, time moves on by progress + 100
                    // ms, at least 100, so the time bar runs down. Before that, no time passes.
                    Harness.advance(m.level > 0 ? Math.max(100, m.progress + 100) : 0);
                    // Answer only if the question is still up and nothing has been typed yet.
                    if (m.state == GameScreen.SCREEN_STATE_LEVEL_ORDER && m.typedText.equals("")) {
                        int level = m.level;
                        answer(right(), arrows);
                        // An answer either leaves the level alone or completes the streak, which
                        // brings bonus time and coach message 1.
                        assertTrue(name, m.level == level || m.streak == Balance.streakLengths[v] && m.boost > 0 && m.flashIndex == 1);
                    }
                } else if (m.state == GameScreen.SCREEN_STATE_LEVEL_WARNING) {
                    assertEquals(MidiGameCanvas.getString(93), shown(m.panel)); // the first streak bonus is explained
                    Harness.press(Harness.FIRE);
                } else {
                    Harness.advance(500);
                }
                paint();
            }
            assertTrue(name, m.progress < 0 && m.level > 0 && m.score > 0 && m.flashIndex == 8);
            // The rank string is 47 - min(7, (score + 500) / 1500). For example, 2000 points give
            // 46, and any score of 10000 or more gives 40.
            assertEquals(format(39, MidiGameCanvas.getString(47 - Math.min(7, (m.score + 500) / 1500)), m.correctCount, m.attempts, m.elapsed / 1000) + format(79, GameScreen2.formatScore(m.score)), shown(m.panel));
            Harness.press(Harness.FIRE);
            // The result screen counts only once bonusTimerA has run out as well.
            Harness.until(name + ": the result", 5000, () -> GameScreen2.currentScreen == 3 && Harness.game.bonusTimerA <= 0);
            assertTrue(name, shown(GameScreen2.screens[3]).contains(GameScreen2.formatScore(m.score)));
            Harness.press(Harness.LEFT_SOFT); // Continue
            Harness.until(name + ": back to the list", 5000, () -> GameScreen2.currentScreen == 11);
        }
    }
}
