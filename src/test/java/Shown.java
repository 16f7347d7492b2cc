import java.lang.reflect.Field;
import java.lang.reflect.Method;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** What the phone shows now: the strings the game draws for its screen and soft keys, repeats (shadows) dropped. */
public class Shown extends J2SEDisplayGraphics {
    private final StringBuilder text = new StringBuilder();
    private String last;

    private Shown(J2SEMutableImage screen) {
        super(clipped((Graphics2D) ((BufferedImage) screen.getImage()).getGraphics()), screen);
    }

    private static Graphics2D clipped(Graphics2D g) {
        g.setClip(0, 0, 240, 320);
        return g;
    }

    public void drawString(String s, int x, int y, int anchor) {
        if (s != null && !s.equals(last)) {
            text.append(s).append(' ');
        }
        last = s;
    }

    public static String now() throws Exception {
        final Shown g = new Shown(new J2SEMutableImage(240, 320));
        Harness.onGameThread(() -> {
            try {
                GameScreen2.progressDirty = false;
                Field paint = GameScreen2.class.getDeclaredField("needsPaint");
                paint.setAccessible(true);
                paint.set(Harness.game, true);
                Harness.game.paint(g);
                Method hud = MidiGameCanvas.class.getDeclaredMethod("drawHud", Graphics.class);
                hud.setAccessible(true);
                hud.invoke(null, g);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return g.text.toString();
    }
}
