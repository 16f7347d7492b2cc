import java.util.SimpleTimeZone;
import java.util.TimeZone;

/** For DailyTestTest and RecordsTopTest: menus read, a test played, a restart. */
public class DailySupport {
    /**
     * The game the harness started; every helper here reads it, so Harness.start must have run
     * first.
     */
    static DCBrainEnergy game() {
        return Harness.game;
    }

    static Object field(Object owner, String name) throws Exception {
        return Harness.field(owner.getClass(), owner, name);
    }

    /** The texts screen n shows, by item. */
    static String[] texts(int screen) throws Exception {
        return Harness.texts(GameScreen2.screens[screen]);
    }

    static long items(int screen) throws Exception {
        // Null entries are left out, so this counts only the items that have a text.
        return java.util.Arrays.stream(texts(screen)).filter(text -> text != null).count();
    }

    static String s(int id) {
        return MidiGameCanvas.getString(id);
    }

    static void showsScreen(int screen) {
        // State 3 is the menus; state and screen are joined so a failure shows both at once.
        org.junit.Assert.assertEquals(3 + "/" + screen, GameScreen2.state + "/" + GameScreen2.currentScreen);
    }

    /** Draws the screen on the game's thread: a fault in drawing fails. */
    static void paint() throws Exception {
        Harness.onGameThread(() -> {
            game().update(20);
            MidiGameCanvas.repaintScreen();
        });
    }

    /** Plays the running test: level info, demo, countdown, `answers` right answers, the time bar run out,
     *  a last right answer, the report; returns the final score. */
    static int playTest(int answers) throws Exception {
        final GameScreen mode = game().currentMode;
        int typed = 0, score = -1;
        // The bound counts passes, not time; a pass that finds nothing to do advances 100 ms.
        for (int frame = 0; frame < 20000; frame++) {
            // Arrays, so the task on the game's thread can hand its readings back; all five come
            // from one task and so match one frame.
            final int[] now = new int[4];
            final String[] target = new String[1];
            Harness.onGameThread(() -> {
                // -1 once the game has left this mode: the test is over and the last score seen is
                // returned.
                now[0] = game().currentMode == mode ? mode.state : -1;
                // 1 while the demo plays or an answer is half typed, so a target is never typed
                // twice.
                now[1] = mode.autoPlay || mode.typedText.length() > 0 ? 1 : 0;
                now[2] = mode.progress;
                now[3] = mode.score;
                target[0] = mode.targetText;
            });
            if (now[0] == -1) {
                return score;
            } else if (now[0] == 1 || now[0] == 3 || now[0] == 15) { // level info, report, bonus notice
                // Taken at each notice, so the score returned is the one the last report showed.
                score = now[3];
                Harness.press(Harness.FIRE);
            } else if (now[0] == 11 && now[1] == 0 && (typed++ < answers || now[2] < 0)) {
                for (char key : target[0].toCharArray()) {
                    Harness.press(key);
                }
            } else {
                Harness.advance(100);
            }
        }
        throw new AssertionError("the test did not end");
    }

    /** Quits and starts again from the record store only (onInit, its day check), `days` later. */
    static void restart(int days) throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A fixed zone with today's offset plus the days, so dates read later fall that many days
        // on; days * 86400000 is int arithmetic and stays in range only up to 24 days.
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + days * 86400000, "later"));
        Harness.onGameThread(() -> {
            // The record read before startGame is written back after it, so whatever startGame
            // wrote there is replaced.
            byte[] stored = MidiGameCanvas.loadRecord(GameScreen2.recordName);
            game().startGame();
            MidiGameCanvas.saveRecord(GameScreen2.recordName, stored);
            // quitting holds for this one update only and is cleared before the next start.
            game().quitting = true;
            game().update(20);
            game().quitting = false;
        });
        // The restarted game asks about sound again; right soft answers no, as at the first start.
        Harness.until("the sound question", 10000, () -> GameScreen2.state == 1);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.until("the main menu", 15000, () -> GameScreen2.state == 3 && GameScreen2.currentScreen == 0);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            Harness.press(key);
        }
    }
}
