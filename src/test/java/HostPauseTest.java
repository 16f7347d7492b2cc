import static org.junit.Assert.*;

import java.awt.EventQueue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The host pausing and resuming the game, and leaving it through the main menu's Exit. */
public class HostPauseTest {
    static GameScreen mode() { return Harness.game.currentMode; }

    /** As MicroEmulator's window does when it is minimized and restored: on the AWT event thread. */
    static void host(final boolean resume) throws Exception {
        final MIDletAccess access = MIDletBridge.getMIDletAccess(Harness.game);
        // invokeAndWait on the AWT event thread, as the host's window calls startApp and pauseApp;
        // exceptions are wrapped for the Runnable.
        EventQueue.invokeAndWait(() -> {
            try {
                if (resume) access.startApp(); else access.pauseApp();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    static int introTime() throws Exception {
        final int[] time = new int[1];
        Harness.onGameThread(() -> time[0] = mode().introTime);
        return time[0];
    }

    @Test
    public void hostPauseShowsThePauseMenuAndExitAsksBeforeQuitting() throws Exception {
        Harness.startAtMainMenu();
        PauseMenuTest.playFirstTest(); // once through the demo, so the second start counts down at once
        PauseMenuTest.quitToMainMenu();
        Harness.press(Harness.FIRE);
        // Down, then fire three times: practice, one player, the first test.
        PauseMenuTest.type(Harness.DOWN, Harness.FIRE, Harness.FIRE, Harness.FIRE);
        Harness.until("the rules", 10000, () -> GameScreen2.state == 6 && mode().state == GameScreen.SCREEN_STATE_LEVEL_INFO);
        Harness.press(Harness.FIRE);
        assertEquals(GameScreen.SCREEN_STATE_LEVEL_READY, mode().state);

        host(false); // paused during the countdown: the game stands still
        // 300 ms of wall time pass, and the countdown must not move while the game is paused.
        int paused = introTime();
        Thread.sleep(300);
        assertEquals(paused, introTime());
        assertEquals(GameScreen.SCREEN_STATE_LEVEL_READY, mode().state);

        host(true); // resumed: the test waits in its pause menu
        Harness.until("the pause menu", 1000, () -> mode().state == GameScreen.SCREEN_STATE_MENU);
        assertEquals("Select|Menu", Harness.softKeys());
        Harness.press(Harness.FIRE); // Continue: the countdown goes on where it stopped
        assertEquals(GameScreen.SCREEN_STATE_LEVEL_READY, mode().state);
        // At least where it stopped, since frames after Continue may have moved it on.
        assertTrue(introTime() >= paused);
        Harness.until("the order", 5000, () -> mode().state == GameScreen.SCREEN_STATE_LEVEL_ORDER);
        PauseMenuTest.quitToMainMenu();

        assertEquals("Select|Exit", Harness.softKeys());
        Harness.press(Harness.RIGHT_SOFT); // Exit
        // Screen 17 asks before quitting.
        assertEquals(17, GameScreen2.currentScreen);
        assertEquals(MidiGameCanvas.getString(219), Harness.texts(GameScreen2.screens[17])[0]);
        assertEquals("Yes|No", Harness.softKeys());
        Harness.press(Harness.RIGHT_SOFT); // No
        assertEquals(0, GameScreen2.currentScreen);
        // Exit again, then Yes on the question.
        Harness.press(Harness.RIGHT_SOFT);
        Harness.press(Harness.LEFT_SOFT); // Yes
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getCurrentMIDlet() == Harness.game && System.currentTimeMillis() < end) Thread.sleep(20);
        assertNotSame("the MIDlet was destroyed", Harness.game, MIDletBridge.getCurrentMIDlet());
        // Harness.game stays the destroyed MIDlet, so a later test must start the game again.
        assertEquals(-1, GameScreen2.state);
    }
}
