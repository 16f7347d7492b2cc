import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class DailyTestTest extends DailySupport {
    static String result(int energy, int medal) {
        // The template s(36), filled with the formatted energy and the medal's string.
        return MidiGameCanvas.formatTemplate(s(36), new String[] {GameScreen2.formatScore(energy), s(medal)});
    }

    @BeforeClass
    public static void start() throws Exception {
        Harness.startAtMainMenu();
    }

    @Test
    public void firstDailyTestFromIntroductionToChartsAndAfterARestart() throws Exception {
        Harness.press(Harness.FIRE); // Play, the first time: the introduction
        showsScreen(15);
        assertEquals(MidiGameCanvas.formatTemplate(s(108), new String[] {s(214)}), texts(15)[2]);
        Harness.press(Harness.FIRE); // its first test, a daily one
        GameScreen first = game().currentMode;
        Harness.until("the level info", 5000, () -> first.state == GameScreen.SCREEN_STATE_LEVEL_INFO);
        Harness.press(Harness.FIRE); // never played: the demo plays itself until its time bar runs out
        assertTrue(first.autoPlay);
        // Up to 400 s of game time, since the demo ends only when its time bar runs out.
        Harness.until("the level info after the demo", 400000, () -> first.state == GameScreen.SCREEN_STATE_LEVEL_INFO);
        assertFalse(first.autoPlay);
        assertTrue(game().demoShown[GameScreen2.currentSlot]);
        Harness.press(Harness.FIRE); // then the real round, after the countdown
        assertEquals(GameScreen.SCREEN_STATE_LEVEL_READY, first.state);
        // Integer maths truncates: a score of 4000 gives 4200, and 4001 gives 4201.
        int energy = playTest(3) * 21 / 20; // each test's score, raised by a twentieth per test of the day
        assertTrue(energy > 0);

        showsScreen(4); // one of three: bronze
        assertEquals(s(35), field(GameScreen2.screens[4], "titleText"));
        assertEquals(result(energy, 84), texts(4)[2]);
        Harness.press(Harness.FIRE);
        showsScreen(15);
        assertEquals(s(109), texts(15)[2]);
        Harness.press(Harness.FIRE);
        showsScreen(5);
        paint();
        Harness.press(Harness.FIRE);
        showsScreen(15);
        assertEquals(s(110), texts(15)[2]);
        Harness.press(Harness.FIRE);
        showsScreen(16);
        paint();
        Harness.press(Harness.FIRE);
        showsScreen(1);

        Harness.press(Harness.FIRE); // Daily test: Play all and the two tests left
        showsScreen(2);
        assertEquals(3L, items(2));
        Harness.press(Harness.FIRE);
        // Scores of 4000 and then 4000 give (4200 + 4400) / 2 = 4300.
        energy = (energy + playTest(3) * 22 / 20) / 2; // the average of the day's tests
        // The mean so far times two, plus the third: (8600 + 4600) / 3 = 4400, each step rounded
        // down.
        energy = (energy * 2 + playTest(3) * 23 / 20) / 3;
        showsScreen(4); // all three: gold; one full day unlocks the fourth test, with a message
        assertEquals(s(30), texts(4)[2]);
        assertEquals(result(energy, 82), texts(4)[3]);
        assertTrue(game().bonusTimerB > 0);
        paint();
        Harness.press(Harness.FIRE); // keys wait for the message
        showsScreen(4);
        // bonusTimerB times the message; 3000 ms of game time later it has run out.
        Harness.advance(3000);
        assertTrue(game().bonusTimerB <= 0);
        // Item 3 of screen 11 now names the fourth test.
        assertEquals("4) " + s(62), texts(11)[3]);
        press(Harness.FIRE, 3);
        showsScreen(1);
        Harness.press(Harness.RIGHT_SOFT);

        // The same day, so the finished day's result must come back from the record store.
        restart(0);
        Harness.press(Harness.FIRE); // no introduction any more
        showsScreen(1);
        Harness.press(Harness.FIRE); // the day is done: its result
        showsScreen(4);
        assertEquals(result(energy, 82), texts(4)[3]);
        assertEquals("4) " + s(62), texts(11)[3]);
        press(Harness.RIGHT_SOFT, 2);
        showsScreen(0);
    }

    @Test
    public void theNextTestToUnlockPassesOverOneThatIsNotOffered() throws Exception {
        // activeSlot is private and read reflectively; next is the slotOrder index after it.
        final int next = ((Integer) Harness.field(GameScreen2.class, null, "activeSlot")).intValue() + 1;
        final int[] found = new int[1];
        // The slot is taken away and given back within one task, so no frame sees it missing.
        Harness.onGameThread(() -> {
            GameScreen2.slotAvailable[GameScreen2.slotOrder[next]] = false;
            found[0] = game().nextPlayableIndex();
            GameScreen2.slotAvailable[GameScreen2.slotOrder[next]] = true;
        });
        // The slot that is not offered is passed over, so the answer lands one index further on.
        assertEquals(next + 1, found[0]);
    }

    @Test
    public void formatScoreShowsHundredthsOfAPercent() {
        // Hundredths of a percent: 5 is 0.05 % and 10000 is 100.00 %.
        assertEquals("0.05 %", GameScreen2.formatScore(5));
        assertEquals("12.34 %", GameScreen2.formatScore(1234));
        assertEquals("100.00 %", GameScreen2.formatScore(10000));
    }
}
