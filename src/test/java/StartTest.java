/*
 * Drives a first start through the harness, waiting for GameScreen2.state to pass 0 (language
 * list), 1 (sound question), 2 (splash) and 3 (main menu) in turn. DOWN then FIRE picks the second
 * language and the left soft key answers the sound question; the German texts are then checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksLanguageAndSoundThenReachesTheMainMenu() throws Exception {
        Harness.start();
        Harness.until("the language list", 10000, () -> GameScreen2.state == 0);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.until("the sound question", 2000, () -> GameScreen2.state == 1);
        // Column 0 of the chosen language's row holds its name.
        assertEquals("Deutsch", MidiGameCanvas.getLanguages()[MidiGameCanvas.getCurrentLanguage()][0]);
        Harness.press(Harness.LEFT_SOFT);
        Harness.until("the splash", 2000, () -> GameScreen2.state == 2);
        Harness.until("the main menu", 15000, () -> GameScreen2.state == 3);
        assertEquals(0, GameScreen2.currentScreen);
        assertEquals("Spielen", MidiGameCanvas.getString(22));
        // loadImage is called on the game's thread rather than the test thread.
        Harness.onGameThread(() -> { // an image whose resource file is missing is none; the next one loads
            assertNull(MidiGameCanvas.loadImage(0x20009));
            assertNotNull(MidiGameCanvas.loadImage(0x10009));
        });
    }
}
