/*
 * Walks the Help tree through MenuPath, checking the title and first item text at every level,
 * with each right soft key stepping back one level; About is checked on the same way back. Both
 * tests run in the one game started before the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help (main menu item 5, screen 7) and About (item 6, screen 8). Each test starts and ends at the main menu. */
public class HelpAboutTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.startAtMainMenu();
    }

    /**
     * Every Help page is screen 7, refilled with a new title and new texts, so a page is told
     * apart by those two values alone.
     */
    static void shows(String title, String firstText) throws Exception {
        MenuPath.at(7);
        assertEquals(title, MenuPath.title(GameScreen2.screens[7]));
        assertEquals(firstText, MenuPath.text(GameScreen2.screens[7], 0));
    }

    @Test
    public void topicsAndATestsHelpThenBackStepByStep() throws Exception {
        // choose moves down from wherever the cursor is, so this depends on the main menu's
        // selection.
        MenuPath.choose(5);
        shows("Help", "The game");
        MenuPath.choose(0);
        shows("The game", MidiGameCanvas.getString(117));
        Harness.press(Harness.RIGHT_SOFT);
        shows("Help", "The game");
        MenuPath.choose(1);
        shows("Menus", "Daily test");
        MenuPath.choose(0);
        shows("Daily test", MidiGameCanvas.getString(GameScreen2.helpKey));
        Harness.press(Harness.RIGHT_SOFT);
        shows("Menus", "Daily test");
        Harness.press(Harness.RIGHT_SOFT);
        shows("Help", "The game");
        MenuPath.choose(2);
        shows("The tests", "Find the Pair");
        MenuPath.choose(2);
        shows("Flying Numbers", MidiGameCanvas.getString(65));
        Harness.press(Harness.RIGHT_SOFT);
        shows("The tests", "Find the Pair");
        Harness.press(Harness.RIGHT_SOFT);
        shows("Help", "The game");
        Harness.press(Harness.RIGHT_SOFT);
        MenuPath.at(0);
    }

    @Test
    public void aboutOpensAndBackReturns() throws Exception {
        MenuPath.choose(6);
        MenuPath.at(8);
        assertEquals("About", MenuPath.title(GameScreen2.screens[8]));
        // "\\n" in Java source is a backslash followed by n, so this expects those two characters
        // in the text, not a line break.
        assertTrue(MenuPath.text(GameScreen2.screens[8], 0).startsWith("Brain Energy\\nVersion"));
        Harness.press(Harness.RIGHT_SOFT);
        MenuPath.at(0);
    }
}
