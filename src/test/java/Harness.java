import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real game in MicroEmulator's headless host, in this JVM, the way the README starts it
 * (its phone, its class path, RMS in memory), and plays it: key presses through the emulator, the game's
 * clock advanced by calling its own update on its own thread, its state read there too.
 */
public class Harness {
    /**
     * Phone key codes: negative for the soft and navigation keys; press also takes characters,
     * passed as their code.
     */
    public static final int LEFT_SOFT = -21, RIGHT_SOFT = -22, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public static DCBrainEnergy game;

    /** Starts the game and waits until it runs its first frames. */
    public static DCBrainEnergy start() throws Exception {
        // --usesystemclassloader loads the game in this test's class loader, so the static fields
        // read here are the ones the game writes.
        Headless.main(new String[] {"--usesystemclassloader", "--device", "phone/device.xml", "DCBrainEnergy"});
        long end = System.currentTimeMillis() + 20000;
        // GameScreen2.state stays -1 until the game runs; this waits up to 20 s of wall time.
        while (!(GameMidlet.getInstance() instanceof DCBrainEnergy) || GameScreen2.state == -1) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            Thread.sleep(20);
        }
        game = (DCBrainEnergy) GameMidlet.getInstance();
        return game;
    }

    /** Starts the game as a new player does: English, no sound; waits for the main menu. */
    public static DCBrainEnergy startAtMainMenu() throws Exception {
        start();
        until("the language list", 10000, () -> GameScreen2.state == 0);
        press(FIRE);
        until("the sound question", 2000, () -> GameScreen2.state == 1);
        press(RIGHT_SOFT);
        until("the main menu", 15000, () -> GameScreen2.state == 3 && GameScreen2.currentScreen == 0);
        return game;
    }

    /** Runs the task on the game's thread, between two of its frames, and waits for it. */
    public static void onGameThread(final Runnable task) throws Exception {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        // callSerially runs the task on the display's event thread, between frames, so state is
        // never read or changed mid-frame.
        Display.getDisplay(game).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable e) {
                    // Any throwable, assertion errors included, is kept and rethrown on the test's
                    // thread, where JUnit sees it.
                    failure[0] = e;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            // At most 20 s of wall time; past that the method returns as if the task had run.
            long end = System.currentTimeMillis() + 20000;
            while (!done[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Presses and releases a key on the phone a frame after the last one, then lets the game take it. */
    public static void press(final int keyCode) throws Exception {
        // The key comes 50 ms after the last step and 50 ms before the next, so each press costs
        // 100 ms of game time.
        advance(50);
        onGameThread(new Runnable() {
            public void run() {
                DisplayAccess display = MIDletBridge.getMIDletAccess(game).getDisplayAccess();
                // Pressed and released in one task: both reach the game before any update from
                // this harness.
                display.keyPressed(keyCode);
                display.keyReleased(keyCode);
            }
        });
        advance(50);
    }

    /** Advances the game's clock by ms, in frames of at most 100 ms. */
    public static void advance(final int ms) throws Exception {
        onGameThread(new Runnable() {
            public void run() {
                // Whole 100 ms frames, then the rest: 250 ms runs as 100, 100 and 50.
                for (int left = ms; left > 0; left -= 100) {
                    game.update(Math.min(100, left));
                }
            }
        });
    }

    /**
     * Always true, so the check can run inside the for loop's condition.
     */
    private static boolean onGameThreadThen(Runnable task) throws Exception {
        onGameThread(task);
        return true;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Advances the clock until the condition, read on the game's thread, holds; fails after maxMs of game time. */
    public static void until(String what, int maxMs, final Condition condition) throws Exception {
        final boolean[] holds = new boolean[1];
        Runnable check = new Runnable() {
            public void run() {
                try {
                    holds[0] = condition.holds();
                } catch (Exception e) {
                    // Caught by onGameThread and rethrown on the test's thread.
                    throw new AssertionError(e);
                }
            }
        };
        // time is game time, 100 ms a step, not wall time; the check runs before the first
        // advance, so a condition that already holds costs nothing.
        for (int time = 0; onGameThreadThen(check) && !holds[0]; time += 100) {
            // This fails only once time is past maxMs, so up to maxMs + 100 ms may pass.
            if (time > maxMs) {
                throw new AssertionError("not reached in " + maxMs + " ms: " + what + " (state " + GameScreen2.state + ", screen " + GameScreen2.currentScreen + ", progress " + GameScreen2.progressValue + "/" + GameScreen2.progressMax + ")");
            }
            advance(100);
        }
    }

    /** A field the game keeps to itself (owner null for a static one). */
    public static Object field(Class type, Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared by type itself, not by its superclasses, so
        // pass the declaring class.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The texts of a menu's items, by item. */
    public static String[] texts(Menu menu) throws Exception {
        return (String[]) field(Menu.class, menu, "texts");
    }

    /** The labels of the soft keys shown, "left|right". */
    public static String softKeys() throws Exception {
        return field(MidiGameCanvas.class, null, "leftLabel") + "|" + field(MidiGameCanvas.class, null, "rightLabel");
    }

    /** The strings of the frame the game draws now, soft keys included, in the order drawn (a shadow's repeats dropped). */
    public static String screenText() throws Exception {
        final StringBuilder text = new StringBuilder();
        final J2SEMutableImage screen = new J2SEMutableImage(240, 320);
        Graphics2D awt = (Graphics2D) ((BufferedImage) screen.getImage()).getGraphics();
        awt.setClip(0, 0, 240, 320);
        final Graphics g = new J2SEDisplayGraphics(awt, screen) {
            private String last;

            public void drawString(String s, int x, int y, int anchor) {
                // A string equal to the one drawn just before it is skipped, since shadow and text
                // come as a pair; two equal texts in a row also show once.
                if (s != null && !s.equals(last)) {
                    text.append(s).append(' ');
                }
                last = s;
            }
        };
        onGameThread(new Runnable() {
            public void run() {
                try {
                    // needsPaint is set on game itself, so game must be a GameScreen2; paint then
                    // draws into g, and drawHud adds the soft keys.
                    GameScreen2.progressDirty = false;
                    Field needsPaint = GameScreen2.class.getDeclaredField("needsPaint");
                    needsPaint.setAccessible(true);
                    needsPaint.setBoolean(game, true);
                    game.paint(g);
                    Method hud = MidiGameCanvas.class.getDeclaredMethod("drawHud", Graphics.class);
                    hud.setAccessible(true);
                    hud.invoke(null, g);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        return text.toString();
    }
}
