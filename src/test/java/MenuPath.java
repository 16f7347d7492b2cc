
/** Walks the game's menus with its keys and reads what a Menu shows (its title and item texts). */
public class MenuPath {
    /** Moves the cursor of the shown menu down to the item and presses fire. */
    public static void choose(int item) throws Exception {
        // This only moves down, so the item must be one the menu has, or the loop never ends.
        while (GameScreen2.screens[GameScreen2.currentScreen].selected != item) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
    }

    /** Waits for the menus (state 3) to show the screen. */
    public static void at(final int screen) throws Exception {
        // State 3 with the screen shown, within 3 s of game time.
        Harness.until("screen " + screen, 3000, () -> GameScreen2.state == 3 && GameScreen2.currentScreen == screen);
    }

    public static String title(Menu menu) throws Exception {
        return (String) Harness.field(Menu.class, menu, "titleText");
    }

    public static String text(Menu menu, int item) throws Exception {
        return Harness.texts(menu)[item];
    }
}
