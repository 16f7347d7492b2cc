/*
 * Plays Extras in the headless game: reached as the fourth main menu item, it pages between link
 * pages, hands a URL to the phone's platformRequest and goes back; it is also opened from a daily
 * result built by hand. A proxy swapped in for the emulator records every platformRequest in
 * requests, and answers for the emulator when phoneOpensUrls is set. That flag is switched on only
 * at the end, because once the phone accepts the URL the game starts quitting.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class ExtrasTest {
    /**
     * Every URL the game passes to platformRequest, in order; it is compared as its toString.
     */
    static final List<String> requests = new ArrayList<>();
    /**
     * When true, the proxy answers true itself, without calling the emulator.
     */
    static boolean phoneOpensUrls = false;

    static String page(int text, String softKeys) {
        return MidiGameCanvas.getString(text) + " " + softKeys + " ";
    }

    /**
     * Writes a private static field of GameScreen2; it is called on the game's thread so that no
     * frame sees a half-built state.
     */
    static void setStatic(String name, Object value) throws Exception {
        Field f = GameScreen2.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void extrasShowsLinkPagesHandsTheUrlToThePhoneAndGoesBack() throws Exception {
        Harness.startAtMainMenu();
        // the phone's platformRequest, recorded, then MicroEmulator's (which logs the URL and answers false)
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // Every other interface method, and platformRequest while phoneOpensUrls is false, is
        // forwarded to the saved emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        requests.add((String) args[0]);
                        if (phoneOpensUrls) {
                            return true;
                        }
                    }
                    return method.invoke(host, args);
                }));
        String url = "http://localhost/brainenergy/more?from=game&aid=1002&car=local&lng=en";

        // From Play, three moves down reach Extras, the fourth item.
        for (int i = 0; i < 3; i++) {
            Harness.press(Harness.DOWN);
        }
        assertTrue(Harness.screenText().startsWith("Play Rankings Options Extras "));
        Harness.press(Harness.FIRE);
        assertEquals(10, GameScreen2.state);
        assertEquals(page(237, "Open Menu"), Harness.screenText());
        // The host answers false, so the game stays on the same link page.
        Harness.press(Harness.FIRE);
        assertEquals("[" + url + "]", requests.toString());
        assertEquals(page(237, "Open Menu"), Harness.screenText());

        Harness.press(Harness.RIGHT);
        assertEquals(page(236, "Open Menu"), Harness.screenText());
        // The left soft key on page 236 opens page 239, whose own left soft key comes back to 236.
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(page(239, "Continue"), Harness.screenText());
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(page(236, "Open Menu"), Harness.screenText());
        Harness.press(Harness.RIGHT);
        assertEquals(page(237, "Open Menu"), Harness.screenText());
        Harness.press(Harness.LEFT);
        assertEquals(page(236, "Open Menu"), Harness.screenText());
        // Paging and the inner page made no request; only the first FIRE did.
        assertEquals(1, requests.size());

        Harness.press(Harness.RIGHT_SOFT);
        assertEquals(3, GameScreen2.state);
        assertEquals(0, GameScreen2.currentScreen);

        // the daily result of a fourth day in a row (three tests done, streak 4): Continue opens Extras at its intro
        Harness.onGameThread(() -> {
            // setStatic throws checked exceptions, which a Runnable cannot, so they are wrapped;
            // onGameThread rethrows the failure as an AssertionError.
            try {
                setStatic("slotStates", new int[] {2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0});
                setStatic("streak", 4);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // Rebuilds screen 4 from the values just set, puts the focus on item 1 and opens it as
            // the current screen.
            Harness.game.buildMenu(4);
            GameScreen2.screens[4].setFocus(1, 0);
            GameScreen2.currentScreen = 4;
            GameScreen2.screens[4].open();
        });
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(10, GameScreen2.state);
        assertEquals(page(231, "Yes No"), Harness.screenText());
        // Yes on the intro page goes on to link page 237.
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(page(237, "Open Menu"), Harness.screenText());

        // a phone that opens the URL: the game closes itself (destroyApp(false))
        phoneOpensUrls = true;
        // The proxy now returns true, so the second request is recorded and the game sets
        // quitting.
        Harness.press(Harness.FIRE);
        assertEquals("[" + url + ", " + url + "]", requests.toString());
        assertTrue(Harness.game.quitting);
    }
}
