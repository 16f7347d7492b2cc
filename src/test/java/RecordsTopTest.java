import static org.junit.Assert.*;

import org.junit.Test;

public class RecordsTopTest extends DailySupport {
    /** Plays the day's three tests from the play menu; returns its energy as the result screen shows it. */
    static String playDay(int answers) throws Exception {
        press(Harness.FIRE, 2); // Daily test, Play all
        for (int test = 0; test < 3; test++) {
            playTest(answers);
        }
        showsScreen(4);
        Harness.advance(3000); // the message of the test unlocked
        String result = texts(4)[3];
        return result.substring(result.indexOf(": ") + 2, result.indexOf("\\n"));
    }

    @Test
    public void recordsOfFreePlayAndTheBestDays() throws Exception {
        Harness.startAtMainMenu();
        Harness.press(Harness.FIRE);
        Harness.press(Harness.RIGHT_SOFT); // out of the introduction
        showsScreen(1);
        // Index 5 is null while the scoreboard is on.
        assertNull(texts(1)[5]); // the scoreboard is on: the play menu has no Top 5 item
        Harness.press(Harness.DOWN);
        press(Harness.FIRE, 3); // Free play, one player, the first test
        String score = GameScreen2.formatScore(playTest(3));
        showsScreen(3);
        // The first score of a test takes place 1, and places 2 and 3 show 0.00 %.
        assertEquals(MidiGameCanvas.formatTemplate(s(34), new String[] {s(60), score, "0.00 %", "0.00 %"}), texts(3)[0]);
        Harness.press(Harness.FIRE);
        showsScreen(11);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.press(Harness.FIRE);
        press(Harness.DOWN, 5);
        Harness.press(Harness.FIRE); // Best scores
        showsScreen(10);
        assertTrue(texts(10)[0], texts(10)[0].startsWith(s(60) + " = " + score + "\\n"));
        Harness.press(Harness.RIGHT_SOFT);
        showsScreen(1);

        // One answer per test gives a low energy, so the second day with six can beat it.
        String first = playDay(1);
        assertEquals("1: " + first + "\\n2: 0.00 %\\n3: 0.00 %\\n4: 0.00 %\\n5: 0.00 %", texts(19)[0]);
        // With no earlier day to beat, FIRE goes straight to the chart (screen 5) rather than the
        // Top 5 note.
        Harness.press(Harness.FIRE); // the first best day is no news: the chart
        showsScreen(5);
        press(Harness.FIRE, 2);
        Harness.press(Harness.RIGHT_SOFT);

        restart(1); // the next day: new tests, the unlocked one among them
        press(Harness.FIRE, 2);
        assertEquals(MidiGameCanvas.formatTemplate(s(31), new String[] {"2"}), field(GameScreen2.screens[2], "titleText"));
        assertEquals(s(166), texts(2)[4]);
        // Item 1 is null on the next day's menu.
        assertNull(texts(2)[1]);
        Harness.press(Harness.RIGHT_SOFT); // Menu
        Harness.press(Harness.FIRE);
        String second = playDay(6);
        // Six answers beat the first day, so FIRE shows the Top 5 with its note running
        // (bonusTimerC).
        Harness.press(Harness.FIRE); // a better day: Top 5, with its message
        showsScreen(19);
        assertTrue(game().bonusTimerC > 0);
        paint();
        // Best first: the new day in place 1, the first day in place 2.
        assertTrue(texts(19)[0], texts(19)[0].startsWith("1: " + second + "\\n2: " + first + "\\n"));
        Harness.advance(3000);
        Harness.press(Harness.FIRE);
        showsScreen(5);
        press(Harness.FIRE, 2);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE); // Rankings: the scoreboard keeps the best days too
        assertEquals(4, GameScreen2.state);
        // Row 0 of the scoreboard's entries holds the best days, best first.
        int[] days = ((int[][]) field(game().scoreboard, "entries"))[0];
        assertEquals(second + " " + first, GameScreen2.formatScore(days[0]) + " " + GameScreen2.formatScore(days[1]));
        Harness.press(Harness.RIGHT_SOFT);
        showsScreen(0);

        // the next round: one test per area, the test unlocked today forced in, yesterday's logic test avoided
        Harness.onGameThread(() -> {
            // Runs on the game thread, as the game itself calls these.
            game().initRound();
            game().buildMenu(2);
        });
        // Four items, with the three tests at indexes 1, 3 and 5.
        assertEquals(4L, items(2));
        assertEquals(s(166) + s(168) + s(167), texts(2)[1] + texts(2)[3] + texts(2)[5]);
    }
}
