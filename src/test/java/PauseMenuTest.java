/*
 * Drives the running game to the pause menu of the first practice test and checks Continue,
 * Restart, a typed key sequence, the sound level, the quit question and the unlock it leads to.
 * All methods share one game started in start(), so they run in name order. What one test leaves
 * behind, such as the introduction and the demo already seen, carries into the next; playFirstTest
 * copes with both through its two ifs. Each test ends back at the main menu, where the next one
 * begins.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu of a running test; each method starts the first practice test and ends at the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
    /**
     * Looked up on every call, because the lambdas given to Harness.until poll it repeatedly while
     * the game runs.
     */
    static GameScreen mode() { return Harness.game.currentMode; }

    static void type(int... keys) throws Exception {
        for (int key : keys) Harness.press(key);
    }

    /** From the main menu: Play, practice, 1 player, the test list's first test, until the player types (LEVEL_ORDER). */
    static void playFirstTest() throws Exception {
        Harness.press(Harness.FIRE);
        if (GameScreen2.currentScreen == 15) Harness.press(Harness.RIGHT_SOFT); // the first time: the introduction
        type(Harness.DOWN, Harness.FIRE, Harness.FIRE, Harness.FIRE);
        Harness.until("the test's rules", 10000, () -> GameScreen2.state == 6 && mode().state == GameScreen.SCREEN_STATE_LEVEL_INFO);
        Harness.press(Harness.FIRE);
        if (mode().autoPlay) { // the first time: a demo, stopped by fire
            Harness.until("the demo", 10000, () -> mode().state == GameScreen.SCREEN_STATE_LEVEL_ORDER);
            Harness.press(Harness.FIRE);
            Harness.until("the rules again", 10000, () -> mode().state == GameScreen.SCREEN_STATE_LEVEL_INFO);
            Harness.press(Harness.FIRE);
        }
        Harness.until("the order", 10000, () -> mode().state == GameScreen.SCREEN_STATE_LEVEL_ORDER);
    }

    /** Pause menu, quit, yes: back at the main menu. */
    static void quitToMainMenu() throws Exception {
        // The first RIGHT_SOFT pauses, the second asks whether to quit (see test d), and LEFT_SOFT
        // answers Yes, the left soft key of "Yes|No".
        Harness.press(Harness.RIGHT_SOFT);
        Harness.press(Harness.RIGHT_SOFT);
        Harness.press(Harness.LEFT_SOFT);
        Harness.until("the main menu", 2000, () -> GameScreen2.state == 3 && GameScreen2.currentScreen == 0);
    }

    @BeforeClass
    public static void start() throws Exception {
        Harness.startAtMainMenu();
    }

    @Test
    public void a_continueCountsTheInterruptedAnswerAndAsksTheNext() throws Exception {
        playFirstTest();
        // Pausing while a question is still being answered.
        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(GameScreen.SCREEN_STATE_MENU, mode().state);
        Harness.press(Harness.FIRE); // Continue
        Harness.until("the next order", 2000, () -> mode().state == GameScreen.SCREEN_STATE_LEVEL_ORDER);
        // Continue drops the interrupted question: it counts as one attempt with no right answer.
        assertEquals(1, mode().attempts);
        assertEquals(0, mode().correctCount);
        quitToMainMenu();
    }

    @Test
    public void b_restartResetsTheScore() throws Exception {
        playFirstTest();
        for (int i = 0; i < 2; i++) {
            // Typing each character of the target gives a right answer; two rounds make
            // correctCount 2 and a score above 0.
            for (char c : mode().targetText.toCharArray()) Harness.press(c);
            Harness.until("the next order", 10000, () -> mode().state == GameScreen.SCREEN_STATE_LEVEL_ORDER);
        }
        assertEquals(2, mode().correctCount);
        assertTrue(mode().score > 0);
        Harness.press(Harness.RIGHT_SOFT);
        // Restart is the second item of the pause menu.
        type(Harness.DOWN, Harness.FIRE); // Restart
        assertEquals(0, mode().score);
        assertEquals(0, mode().attempts);
        assertEquals(0, mode().correctCount);
        Harness.until("the rules", 10000, () -> mode().state == GameScreen.SCREEN_STATE_LEVEL_INFO);
        Harness.press(Harness.FIRE);
        // The demo flag outlives Restart, so FIRE on the rules goes straight to LEVEL_READY.
        assertEquals("no second demo", GameScreen.SCREEN_STATE_LEVEL_READY, mode().state);
        Harness.until("the order", 10000, () -> mode().state == GameScreen.SCREEN_STATE_LEVEL_ORDER);
        quitToMainMenu();
    }

    @Test
    public void c_aWrongKeyBreaksTheUnlockSequence() throws Exception {
        playFirstTest();
        Harness.press(Harness.RIGHT_SOFT);
        // This sequence differs from the one in test d by an inserted '1', so nothing unlocks and
        // the menu stays open. The test must run before d, which sets allUnlocked for the rest of
        // the class.
        type('6', '3', '4', '1', '3', '6', '4', '8', '7');
        assertFalse(GameScreen2.allUnlocked);
        assertEquals(GameScreen.SCREEN_STATE_MENU, mode().state);
        // RIGHT_SOFT asks whether to quit, and LEFT_SOFT answers Yes.
        Harness.press(Harness.RIGHT_SOFT);
        Harness.press(Harness.LEFT_SOFT);
        Harness.until("the main menu", 2000, () -> GameScreen2.state == 3 && GameScreen2.currentScreen == 0);
    }

    @Test
    public void d_pauseMenuSoundQuitConfirmationAndUnlock() throws Exception {
        playFirstTest();
        Harness.press(Harness.RIGHT_SOFT); // Pause
        assertEquals(GameScreen.SCREEN_STATE_MENU, mode().state);
        assertEquals("Select|Menu", Harness.softKeys());

        // Selection index 3 is the sound level; two RIGHTs from 0 make it 2, and the effect volume
        // follows at once.
        type(Harness.DOWN, Harness.DOWN, Harness.DOWN, Harness.RIGHT, Harness.RIGHT); // the sound level, from off
        assertEquals(3, mode().buttonPanel.selected);
        assertEquals(2, GameScreen2.volumeLevel);
        assertEquals(2, MidiGameCanvas.getSfxVolume());
        Harness.press(Harness.LEFT);
        assertEquals(1, MidiGameCanvas.getSfxVolume());
        // The second LEFT brings the level back to 0, and three UPs bring the selection from index
        // 3 to 0.
        type(Harness.LEFT, Harness.UP, Harness.UP, Harness.UP);
        assertEquals(0, MidiGameCanvas.getSfxVolume());

        Harness.press(Harness.RIGHT_SOFT); // quit: asks first
        assertEquals(GameScreen.SCREEN_STATE_FINAL_MESSAGE, mode().state);
        // The question's text is read from Menu's private field texts by reflection; its first
        // line must be string 227.
        assertEquals(MidiGameCanvas.getString(227), ((String[]) Harness.field(Menu.class, mode().panel, "texts"))[0]);
        assertEquals("Yes|No", Harness.softKeys());
        Harness.press(Harness.RIGHT_SOFT); // No
        assertEquals(GameScreen.SCREEN_STATE_MENU, mode().state);

        type('6', '3', '4', '3', '6', '4', '8', '7');
        assertTrue(GameScreen2.allUnlocked);
        assertEquals(0, mode().buttonPanel.selected);
        final Image screen = Image.createImage(GameScreen2.screenWidth, GameScreen2.screenHeight);
        // Update and paint run on the game thread, so the frame is drawn from the same state the
        // game loop uses.
        Harness.onGameThread(() -> { Harness.game.update(100); Harness.game.paint(screen.getGraphics()); });
        int[] corner = new int[1];
        screen.getRGB(corner, 0, 1, 0, 0, 1, 1);
        // getRGB returns ARGB, so the alpha byte is masked off before comparing with pure red.
        assertEquals("the red frame", 0xff0000, corner[0] & 0xffffff);

        Harness.press(Harness.RIGHT_SOFT);
        Harness.press(Harness.FIRE); // Yes
        Harness.until("the main menu", 2000, () -> GameScreen2.state == 3 && GameScreen2.currentScreen == 0);

        // every test of the rebuilt list can now be played: the last one (UP wraps round)
        type(Harness.FIRE, Harness.DOWN, Harness.FIRE, Harness.FIRE, Harness.UP, Harness.FIRE);
        assertEquals(6, GameScreen2.state);
        assertEquals(11, GameScreen2.currentSlot);
        Harness.until("its rules", 10000, () -> mode().state == GameScreen.SCREEN_STATE_LEVEL_INFO);
        // RIGHT_SOFT on a test's rules leaves straight for the main menu.
        Harness.press(Harness.RIGHT_SOFT);
        Harness.until("the main menu", 2000, () -> GameScreen2.state == 3 && GameScreen2.currentScreen == 0);
    }
}
