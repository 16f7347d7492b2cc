/*
 * Checks, without the emulator running, how MenuScreens turns the link list kept in the settings
 * into link values and item availability, and how Scoreboard orders and trims its tables. Private
 * members are reached by reflection: call invokes a declared method, and Harness.field reads a
 * declared field. links writes one list into the settings table, then packs getLinkValue for
 * indices 0 to 2 and isItemAvailable for items 0 to 3 into one string, so each case is a single
 * assertion.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** The rules under Extras (the settings' link list) and the scoreboard (Scoreboard's lists), without a phone. */
public class ExtrasScoreboardRulesTest {
    /**
     * Looks the method up by its exact parameter types, lifts the access check and invokes it;
     * pass o as null for a static method.
     */
    static Object call(Class<?> c, Object o, String name, Class<?>[] types, Object... args) throws Exception {
        Method m = c.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(o, args);
    }

    /** Sets setting 5 (the link list) and returns its two links and isItemAvailable(0..3). */
    static String links(String list) throws Exception {
        ((String[]) Harness.field(MidiGameCanvas.class, null, "settings"))[4] = list;
        // Each link value is followed by a space, and each availability is one letter, Y or n,
        // with no separator, as in "none none none nnnn".
        String text = "";
        for (int i = 0; i < 3; i++) {
            text += call(MenuScreens.class, null, "getLinkValue", new Class<?>[] {int.class}, i) + " ";
        }
        for (int i = 0; i < 4; i++) {
            text += MenuScreens.isItemAvailable(i) ? "Y" : "n";
        }
        return text;
    }

    @Test
    public void linkListGivesPagesWithAndWithoutLinks() throws Exception {
        Field table = MidiGameCanvas.class.getDeclaredField("settings");
        table.setAccessible(true);
        // A fresh eight-slot table, so links can write slot 4 whether or not the game ever loaded
        // its settings.
        table.set(null, new String[8]);
        assertEquals("http://localhost/brainenergy/more?from=game nolink none YYYY", links("http://localhost/brainenergy/more?from=game!.!"));
        // With no link before the separator, item 2 is the one reported unavailable.
        assertEquals("nolink http://b none YYnY", links("!.!http://b"));
        assertEquals("none none none nnnn", links(null));
    }

    static int[][] entries(Scoreboard record) throws Exception {
        return (int[][]) Harness.field(Scoreboard.class, record, "entries");
    }

    @Test
    public void scoreboardKeepsEachTableBestFirstAndAtMostTen() throws Exception {
        Scoreboard record = new Scoreboard();
        // Entries added with table -1 land in the second list, best first, as the assertion after
        // the fifth call shows.
        record.addEntry(-1, new int[] {131}, null);
        record.addEntry(-1, new int[] {400}, null);
        record.addEntry(-1, new int[] {60}, null);
        record.addEntry(0, new int[] {5000}, null);
        assertEquals("[[5000], [400, 131, 60]]", Arrays.deepToString(entries(record)));
        // Adds 1000 to 9000, so table 0 holds ten entries, with the two 5000s side by side; a full
        // table turns away 500, which is below its last entry.
        for (int i = 1; i <= 9; i++) {
            record.addEntry(0, new int[] {i * 1000}, null);
        }
        record.addEntry(0, new int[] {500}, null);
        assertEquals("[9000, 8000, 7000, 6000, 5000, 5000, 4000, 3000, 2000, 1000]", Arrays.toString(entries(record)[0]));
        // 9500 goes in first, and 1000, the lowest entry, drops off the end, so the table stays at
        // ten.
        record.addEntry(0, new int[] {9500}, null);
        assertEquals("[9500, 9000, 8000, 7000, 6000, 5000, 5000, 4000, 3000, 2000]", Arrays.toString(entries(record)[0]));
    }
}
