/*
 * Checks three rules directly, without menu navigation. Menu.wrapText splits text at the
 * two-character sequence backslash-n and at a pixel width. A Menu level item moves by LEFT and
 * RIGHT only inside 0 to 5, and tick reports each real change. GameScreen2.applyVolume turns an
 * on/off flag and a level into the effect volume.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the settings and help screens rest on: wrapping text, the sound level item, applyVolume. */
public class MenuRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start(); // the phone's fonts and keys
    }

    @Test
    public void wrapTextBreaksAtBackslashNAndAtTheWidth() {
        Font font = MidiGameCanvas.createFont(0, 0, 8);
        // The Java literal holds a backslash followed by n, not a newline. Each such pair ends a
        // line, so a doubled pair yields an empty line and a trailing pair yields a final empty
        // string: four lines in all.
        assertArrayEquals(new String[] {"one", "", "two", ""}, Menu.wrapText("one\\n\\ntwo\\n", font, 1000));
        // The width fits exactly "aa bb", so the break falls at the space before "cc" and that
        // space is not kept on either line.
        assertArrayEquals(new String[] {"aa bb", "cc"}, Menu.wrapText("aa bb cc", font, font.stringWidth("aa bb")));
        // A word wider than the limit is cut inside the word; the pieces must join back to every
        // character, and each piece must fit the width.
        String[] cut = Menu.wrapText("abcdefgh", font, font.stringWidth("abc"));
        assertEquals("abcdefgh", String.join("", cut));
        for (String line : cut) {
            assertEquals(true, font.stringWidth(line) <= font.stringWidth("abc"));
        }
        // Null text gives an empty array, not null.
        assertEquals(0, Menu.wrapText(null, font, 100).length);
    }

    @Test
    public void soundLevelItemStaysWithin0To5() {
        Menu menu = new Menu();
        menu.init(0, 1, 240, 320, 0, -1);
        menu.addImageItem(0, "Sound", null, 9, 5, 106);
        assertEquals(5, menu.getChoice(0));
        menu.handleKey(Harness.LEFT, 0);
        // A change of level makes tick return {1, 106}; a refused key makes it return null.
        assertArrayEquals(new int[] {1, 106}, menu.tick(10));
        assertEquals(4, menu.getChoice(0));
        menu.handleKey(Harness.RIGHT, 0);
        assertArrayEquals(new int[] {1, 106}, menu.tick(10));
        menu.handleKey(Harness.RIGHT, 0);
        assertNull(menu.tick(10));
        assertEquals(5, menu.getChoice(0));
        // Re-adding slot 0 with 1 where 9 stood starts the level at 1: one LEFT reaches 0 and the
        // next is refused. The first add, given 9, read back as 5, so the start value is held to
        // the top of the range.
        menu.addImageItem(0, "Sound", null, 1, 5, 106);
        menu.handleKey(Harness.LEFT, 0);
        assertArrayEquals(new int[] {1, 106}, menu.tick(10));
        menu.handleKey(Harness.LEFT, 0);
        assertNull(menu.tick(10));
        assertEquals(0, menu.getChoice(0));
    }

    @Test
    public void applyVolumeTakesTheLevelElseOnOrOff() {
        // A level of 0 or more is used as given; -1 falls back to 4 when sound is on and to 0 when
        // it is off.
        GameScreen2.applyVolume(true, 2);
        assertEquals(2, MidiGameCanvas.getSfxVolume());
        GameScreen2.applyVolume(true, -1);
        assertEquals(4, MidiGameCanvas.getSfxVolume());
        GameScreen2.applyVolume(false, -1);
        assertEquals(0, MidiGameCanvas.getSfxVolume());
    }
}
