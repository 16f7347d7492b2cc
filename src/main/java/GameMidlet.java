/*
 * Runs the game loop by re-queuing itself with Display.callSerially, so each run call does one
 * frame on the UI event thread. On the first call run sets up the timer and tables; after a resume
 * it restores state. It then updates with a smoothed frame delay and repaints. The loop stops when
 * pauseApp or destroyApp set their flags, and startApp starts it again. Subclasses get setState
 * codes 2 after init, 1 on resume, 0 on pause and 3 on shutdown, and they supply drawing, updates,
 * key handling and content.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class GameMidlet extends MIDlet implements Runnable {
    private long lastTime;
    private int frameIndex;
    /**
     * Ring buffer of the last 8 raw frame deltas; smoothedDelay holds the sum of their values
     * capped at 500.
     */
    private int[] frameTimes;
    private int smoothedDelay;
    private boolean initialized;
    public boolean quitting;
    private boolean forcedDestroy;
    private boolean paused;
    private boolean resumeRequested;

    private static GameMidlet instance;
    private static Thread gameThread;
    /**
     * Set by skipNextUpdate; the next run clears it instead of updating and repainting, but still
     * re-queues the loop.
     */
    private static boolean skipUpdatePending;

    public GameMidlet() {
        instance = this;
        MidiGameCanvas.setEngine(this);
        MidiGameCanvas.showScreen(true);
    }

    public static GameMidlet getInstance() {
        return instance;
    }

    /**
     * Exceptions are swallowed so that the finally block can still re-queue the next frame; one
     * failed update does not stop the loop.
     */
    public final void run() {
        try {
            if (!initialized) {
                frameTimes = new int[8];
                resetTimer();
                MidiGameCanvas.loadTables();
                setState(2);
                initialized = true;
            } else if (resumeRequested) {
                setState(1);
                paused = false;
                resumeRequested = false;
                MidiGameCanvas.repaintScreen();
            }

            if (!paused && !quitting) {
                if (!skipUpdatePending) {
                    int delay = computeDelay();
                    update(delay);
                    MidiGameCanvas.repaintScreen();
                } else {
                    skipUpdatePending = false;
                }
            }

            Thread.yield();
        } catch (Exception e) {
        } finally {
            // Not re-queuing while paused or quitting ends the loop; startApp re-queues it on
            // resume.
            if (!quitting && !paused) {
                Display.getDisplay(this).callSerially(this);
            }
        }

        // Shutdown after a normal quit; it is skipped when destroyApp(true) has already sent
        // setState(3).
        if (quitting && !forcedDestroy) {
            MidiGameCanvas.stopMusic();
            MidiGameCanvas.stopSoundPlayer();
            setState(3);
            notifyDestroyed();
        }
    }

    /**
     * A forced destroy finishes shutdown here and waits for gameThread if one is set. A non-forced
     * destroy only raises quitting and leaves notifyDestroyed to the next run.
     */
    public final void destroyApp(boolean force) throws MIDletStateChangeException {
        MidiGameCanvas.stopMusic();
        MidiGameCanvas.stopSoundPlayer();
        forcedDestroy = force;
        quitting = true;

        if (force) {
            setState(3);

            try {
                if (gameThread != null) {
                    gameThread.join();
                    gameThread = null;
                }
            } catch (Exception e) {
            }
        }
    }

    public final void pauseApp() {
        // Guarded so that repeated pause notifications send setState(0) only once.
        if (!paused) {
            MidiGameCanvas.stopSound();
            MidiGameCanvas.stopMusic();
            setState(0);
            paused = true;
        }
    }

    /**
     * On a resume, lastTime is reset so the paused gap is not counted as one huge frame delta. The
     * loop is re-queued only if it was stopped by a pause.
     */
    public final void startApp() throws MIDletStateChangeException {
        if (initialized) {
            lastTime = System.currentTimeMillis();
            resumeRequested = true;

            if (paused) {
                Display.getDisplay(this).callSerially(this);
                return;
            }
        } else {
            Display.getDisplay(this).callSerially(this);
        }
    }

    public abstract void paint(Graphics g);

    public abstract void update(int delta);

    public abstract void handleKey(int code, int duration);

    public abstract void setState(int state);

    public abstract String[][] getLinks();

    public abstract String getLabel(int index);

    public String getAppId() {
        return "1002";
    }

    public String getTitle() {
        return MidiGameCanvas.getString(16);
    }

    public static Menu createScreen() {
        return new Menu();
    }

    /**
     * frameTimes must already exist, and run allocates it first. Eight entries of 40 sum to 320,
     * so the first average is 40.
     */
    public final void resetTimer() {
        lastTime = System.currentTimeMillis();
        frameIndex = 0;

        for (int i = 0; i < 8; i++) {
            frameTimes[i] = 40;
        }

        smoothedDelay = 320;
    }

    // Average of the last 8 frame times, each capped at 500 ms.
    public final int computeDelay() {
        long now = System.currentTimeMillis();
        int delta = (int) (now - lastTime);
        lastTime = now;

        // Removes the oldest entry and adds the newest, each capped, so the sum stays exact. For
        // example, all entries at 40 and a delta of 120 give 320 - 40 + 120 = 400, and 400 >> 3 =
        // 50.
        smoothedDelay -= Math.min(frameTimes[frameIndex], 500);
        smoothedDelay += Math.min(delta, 500);
        frameTimes[frameIndex] = delta;
        // Masking with 7 wraps the index 0..7, which works because the buffer size is a power of
        // two.
        frameIndex = frameIndex + 1 & 7;

        return smoothedDelay >> 3;
    }

    public static void showScreen(Displayable screen) {
        Display.getDisplay(instance).setCurrent(screen);
    }

    public static void skipNextUpdate() {
        skipUpdatePending = true;
    }
}
