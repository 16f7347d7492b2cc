import java.util.Arrays;

/** Steps of the practice tests: what a menu shows, and the running test played to its end. */
class PracticeSteps {
    static GameScreen mode() {
        return Harness.game.currentMode;
    }

    /** The texts of a Menu's items, as the game draws them. */
    static String shown(Menu menu) throws Exception {
        return Arrays.toString(Harness.texts(menu));
    }

    static void atRules() throws Exception {
        // Allows 20 seconds for the test to load and reach its rules.
        Harness.until("the test's rules", 20000, () -> mode() != null && mode().state == GameScreen.SCREEN_STATE_LEVEL_INFO);
    }

    /** From the test's rules: its demo the first time, then a round with that many right answers until the time bar
     *  has run out, then the final report confirmed; waits for the menus. */
    static void play(final int answers) throws Exception {
        atRules();
        // The demo plays only while demoShown is false for the current slot. FIRE starts it, and
        // FIRE again ends it back at the rules.
        if (!Harness.game.demoShown[GameScreen2.currentSlot]) {
            Harness.press(Harness.FIRE);
            Harness.until("the demo", 10000, () -> mode().autoPlay && mode().state == GameScreen.SCREEN_STATE_LEVEL_ORDER);
            Harness.press(Harness.FIRE);
            atRules();
        }
        Harness.press(Harness.FIRE);
        // A second demo here means demoShown was not set by the first one.
        if (mode().autoPlay) {
            throw new AssertionError("the demo again");
        }
        final int[] key = new int[1];
        // key is an array so the lambda run on the game thread can write into it. The loop ends at
        // -1 and fails after 1500 turns.
        for (int turn = 0; key[0] != -1; turn++) {
            if (turn > 1500) {
                throw new AssertionError("the test does not end (state " + mode().state + ")");
            }
            // Reads the mode's fields on the game thread so they come from one consistent moment.
            Harness.onGameThread(() -> key[0] = nextKey(mode(), answers));
            if (key[0] == 0) {
                Harness.advance(500);
            } else if (key[0] != -1) {
                Harness.press(key[0]);
            }
        }
        // LEFT_SOFT confirms the final report. Only after that do the menus (state 3) return.
        Harness.press(Harness.LEFT_SOFT);
        Harness.until("the menus", 5000, () -> GameScreen2.state == 3);
    }

    /** A digit of the answer, FIRE for the bonus note or to skip the question in hand once the bar has run out,
     *  0 to let time pass, -1 at the final report. */
    static int nextKey(GameScreen m, int answers) {
        if (m.state == GameScreen.SCREEN_STATE_PAUSE_INFO) {
            return -1;
        } else if (m.state == GameScreen.SCREEN_STATE_LEVEL_WARNING) {
            return Harness.FIRE;
        } else if (m.state != GameScreen.SCREEN_STATE_LEVEL_ORDER) {
            return 0;
        } else if (m.correctCount < answers) {
            // The key is the target's next character. It returns 0 once the typed text is as long
            // as the target.
            return m.typedText.length() < m.targetText.length() ? m.targetText.charAt(m.typedText.length()) : 0;
        }
        // A negative progress means the time bar has run out.
        return m.progress < 0 ? Harness.FIRE : 0;
    }

    /** Ends the test from its rules with that final score, as the report's confirmation does; waits for the menus. */
    static void finishWith(final int score) throws Exception {
        atRules();
        Harness.onGameThread(() -> {
            mode().score = score;
            // A score plus PREPARING_LEVEL has the same effect as confirming the report, without
            // playing the round.
            mode().setState(GameScreen.SCREEN_STATE_PREPARING_LEVEL);
        });
        Harness.until("the menus", 5000, () -> GameScreen2.state == 3);
    }
}
