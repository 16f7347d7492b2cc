/*
 * Covers the settings screen. The sound level moves with LEFT and RIGHT and is applied at once,
 * and the sample sound and menu music players are checked through MidiGameCanvas's private static
 * fields. Choosing the second language rebuilds the menus and saves it to the record store, where
 * loadState finds it again. The reset dialog changes the round only on Yes. The tests share one
 * game and move with MenuPath.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings (main menu item 2, screen 6): the sound level, the language, the reset dialog. Each test starts and ends at the main menu. */
public class SettingsTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.startAtMainMenu(); // sound answered No: level 0
    }

    /**
     * Reads a static field by reflection, hence no instance.
     */
    static Object player(String name) throws Exception {
        return Harness.field(MidiGameCanvas.class, null, name);
    }

    @Test
    public void soundLevelChangedWithLeftRightIsAppliedWithin0To5AndZeroSilences() throws Exception {
        MenuPath.choose(2);
        MenuPath.at(6);
        assertEquals(0, GameScreen2.screens[6].selected);
        // LEFT at level 0 is refused and the level stays 0.
        Harness.press(Harness.LEFT);
        assertEquals(0, GameScreen2.screens[6].getChoice(0));
        // Each RIGHT raises the level by one; the sixth press is held at 5.
        for (int press = 1; press <= 6; press++) {
            Harness.press(Harness.RIGHT);
            assertEquals(Math.min(press, 5), MidiGameCanvas.getSfxVolume());
            assertEquals(Math.min(press, 5), GameScreen2.screens[6].getChoice(0));
        }
        assertEquals(5, GameScreen2.volumeLevel);
        assertNotNull("the level's sample sound plays", player("soundPlayer"));
        Harness.press(Harness.RIGHT_SOFT);
        MenuPath.at(0);
        assertNotNull("the menu music plays", player("musicPlayer"));

        MenuPath.choose(2);
        MenuPath.at(6);
        for (int press = 0; press < 5; press++) {
            Harness.press(Harness.LEFT);
        }
        assertEquals(0, GameScreen2.volumeLevel);
        assertEquals(0, MidiGameCanvas.getSfxVolume());
        assertNull(player("soundPlayer"));
        Harness.press(Harness.RIGHT_SOFT);
        MenuPath.at(0);
        assertNull("no menu music at 0", player("musicPlayer"));
    }

    @Test
    public void switchingToDeutschRebuildsTheMenusInGermanAndIsSaved() throws Exception {
        MenuPath.choose(2);
        MenuPath.at(6);
        MenuPath.choose(2);
        Harness.until("the language list", 2000, () -> GameScreen2.state == 0);
        // DOWN selects the second language, index 1.
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        MenuPath.at(6);
        assertEquals("Optionen", MenuPath.title(GameScreen2.screens[6]));
        assertEquals("Spielen", MenuPath.text(GameScreen2.screens[0], 0));
        assertNotNull(MidiGameCanvas.loadRecord(GameScreen2.recordName));
        // Clears the language in memory and reloads the saved state on the game thread; loadState
        // must bring back language 1.
        Harness.onGameThread(() -> {
            Harness.game.selectedLanguage = -1;
            MidiGameCanvas.setCurrentLanguage(0);
            Harness.game.loadState();
        });
        assertEquals(1, Harness.game.selectedLanguage);
        assertEquals(1, MidiGameCanvas.getCurrentLanguage());
        Harness.press(Harness.RIGHT_SOFT);
        MenuPath.at(0);
    }

    @Test
    public void resetAsksAndYesStartsAgain() throws Exception {
        MenuPath.choose(0); // the first Play shows the intro and moves the round on
        MenuPath.at(15);
        // The first Play moved roundState from 0 to 1; the reset dialog below acts on that value.
        assertEquals(1, Harness.game.roundState);
        Harness.press(Harness.RIGHT_SOFT);
        MenuPath.at(1);
        Harness.press(Harness.RIGHT_SOFT);
        MenuPath.at(0);
        MenuPath.choose(2);
        MenuPath.at(6);
        MenuPath.choose(3);
        MenuPath.at(9);
        // No keeps roundState at 1; Yes below sets it back to 0.
        Harness.press(Harness.RIGHT_SOFT); // No
        MenuPath.at(6);
        assertEquals(1, Harness.game.roundState);
        MenuPath.choose(3);
        MenuPath.at(9);
        Harness.press(Harness.LEFT_SOFT); // Yes
        MenuPath.at(6);
        assertEquals(0, Harness.game.roundState);
        Harness.press(Harness.RIGHT_SOFT);
        MenuPath.at(0);
    }
}
