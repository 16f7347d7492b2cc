/*
 * Runs the "Tell a friend" flow end to end. The intro is drawn on the game canvas, and
 * MicroEmulator's Form holds a TextField for the number and the message text. Its Commands are
 * fired through MIDletBridge, each message is recorded in the static Connection.SENT vector, and
 * the result screens are drawn by SmsSender. SENT is cleared before each test, so counts start at
 * zero. The helpers find screens by their first text, read SmsSender's private currentScreen by
 * reflection, and look up commands by label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

/**
 * Recommend by SMS (the main menu's "Tell a friend", command 105), played in the real game: the intro
 * screen, the phone's own Form for the number, the message the phone sends (recorded by the SMS
 * stand-in in stubs/) and the screens after it. One game per class: each test starts and ends at the
 * main menu.
 */
public class SmsTest {
    /**
     * Index of "Tell a friend" in the main menu; openTheIntro moves the selection until it equals
     * this.
     */
    private static final int MAIN_MENU_ITEM = 4;

    @BeforeClass
    public static void startGame() throws Exception {
        Harness.startAtMainMenu();
    }

    @Before
    public void atTheMainMenuWithNothingSent() throws Exception {
        // SENT is static and outlives each test, so it is emptied; the wait also lets a previous
        // test's return to the main menu complete.
        org.microemu.cldc.sms.Connection.SENT.removeAllElements();
        Harness.until("the main menu", 5000, () -> GameScreen2.state == 3 && GameScreen2.currentScreen == 0);
    }

    @Test
    public void aTypedNumberAndSendSendTheGamesTextThenSentThenTheMainMenu() throws Exception {
        openTheForm();
        Form form = currentForm();
        assertEquals(MidiGameCanvas.getString(14), form.getTitle());
        // The form holds exactly two items: the number field and the message.
        assertEquals(2, form.size());
        TextField number = (TextField) form.get(0);
        assertEquals(MidiGameCanvas.getString(175), number.getLabel());
        assertEquals("", number.getString());
        assertEquals(MidiGameCanvas.getString(GameScreen2.smsKey), ((StringItem) form.get(1)).getText());
        // Commands in the order MicroEmulator holds them: string 171, which sends, then string
        // 170, which cancels.
        assertEquals("[" + MidiGameCanvas.getString(171) + ", " + MidiGameCanvas.getString(170) + "]", labels(form).toString());

        type(form, "5550123");
        fire(form, MidiGameCanvas.getString(171));

        // The message goes out after the command returns, so its arrival is polled.
        Harness.until("the message sent", 5000, () -> org.microemu.cldc.sms.Connection.SENT.size() > 0);
        assertEquals(1, org.microemu.cldc.sms.Connection.SENT.size());
        String[] sms = (String[]) org.microemu.cldc.sms.Connection.SENT.elementAt(0);
        assertEquals("sms://5550123", sms[0]);
        assertEquals(MidiGameCanvas.getString(235), sms[1]);
        assertTrue(sms[1].startsWith("Hi! I train my brain with Brain Energy"));

        Harness.until("the sent screen", 5000, () -> showing(177));
        assertTrue(Display.getDisplay(Harness.game).getCurrent() instanceof MidiGameCanvas);
        // Only the left soft key is set; the right one reads null.
        assertEquals(MidiGameCanvas.getString(2) + "|null", Harness.softKeys());
        String screen = Harness.screenText();
        assertTrue(screen, screen.contains(MidiGameCanvas.getString(177)));
        assertTrue(screen, screen.contains(MidiGameCanvas.getString(2)));

        Harness.press(Harness.LEFT_SOFT);
        backAtTheMainMenu();
        // Still one message: leaving the sent screen sends nothing more.
        assertEquals(1, org.microemu.cldc.sms.Connection.SENT.size());
    }

    @Test
    public void anEmptyNumberSaysSoAndComesBackToTheForm() throws Exception {
        openTheForm();
        Form form = currentForm();
        type(form, "");
        fire(form, MidiGameCanvas.getString(171));

        Harness.until("the no-number screen", 5000, () -> showing(178));
        assertTrue(Display.getDisplay(Harness.game).getCurrent() instanceof MidiGameCanvas);
        assertEquals(MidiGameCanvas.getString(2) + "|null", Harness.softKeys());
        String screen = Harness.screenText();
        assertTrue(screen, screen.contains(MidiGameCanvas.getString(178)));
        // An empty number sends nothing.
        assertEquals(0, org.microemu.cldc.sms.Connection.SENT.size());

        Harness.press(Harness.LEFT_SOFT);
        Harness.until("the form again", 5000, () -> Display.getDisplay(Harness.game).getCurrent() instanceof Form);
        Form again = currentForm();
        assertEquals(MidiGameCanvas.getString(175), ((TextField) again.get(0)).getLabel());
        assertEquals(MidiGameCanvas.getString(235), ((StringItem) again.get(1)).getText());

        // and from there a number goes out
        type(again, "+441234567890");
        fire(again, MidiGameCanvas.getString(171));
        Harness.until("the sent screen", 5000, () -> showing(177));
        assertEquals(1, org.microemu.cldc.sms.Connection.SENT.size());
        // A leading plus sign is kept in the address.
        assertEquals("sms://+441234567890", ((String[]) org.microemu.cldc.sms.Connection.SENT.elementAt(0))[0]);
        Harness.press(Harness.LEFT_SOFT);
        backAtTheMainMenu();
    }

    @Test
    public void cancelOnTheFormReturnsToTheMainMenuAndSendsNothing() throws Exception {
        openTheForm();
        Form form = currentForm();
        type(form, "5550123");
        // String 170 is the cancel command.
        fire(form, MidiGameCanvas.getString(170));
        backAtTheMainMenu();
        // Half a second of game time, so a late send would still show in SENT.
        Harness.advance(500);
        assertEquals(0, org.microemu.cldc.sms.Connection.SENT.size());
    }

    @Test
    public void backOnTheIntroReturnsToTheMainMenu() throws Exception {
        openTheIntro();
        // The right soft key is Back, string 7 of the intro's soft keys.
        Harness.press(Harness.RIGHT_SOFT);
        backAtTheMainMenu();
        assertEquals(0, org.microemu.cldc.sms.Connection.SENT.size());
    }

    /** From the main menu: down to "Tell a friend", select it, and see the intro. */
    private static void openTheIntro() throws Exception {
        // At most 8 presses, so a missing item fails on the assert instead of looping.
        for (int i = 0; i < 8 && GameScreen2.screens[0].selected != MAIN_MENU_ITEM; i++) {
            Harness.press(Harness.DOWN);
        }
        assertEquals(MAIN_MENU_ITEM, GameScreen2.screens[0].selected);
        Harness.press(Harness.FIRE);
        // The intro counts as shown only when state is 8 and SmsSender's screen starts with string
        // 174.
        Harness.until("the intro", 5000, () -> GameScreen2.state == 8 && showing(174));
        assertEquals(MidiGameCanvas.getString(2) + "|" + MidiGameCanvas.getString(7), Harness.softKeys());
        String screen = Harness.screenText();
        assertTrue(screen, screen.contains(MidiGameCanvas.getString(14)));
        assertTrue(screen, screen.contains(MidiGameCanvas.getString(174)));
        assertTrue(screen, screen.contains("Continue"));
        assertTrue(screen, screen.contains("Back"));
    }

    /** From the main menu to the phone's Form for the number. */
    private static void openTheForm() throws Exception {
        openTheIntro();
        Harness.press(Harness.LEFT_SOFT);
        // The Form replaces the game canvas on the Display.
        Harness.until("the form", 5000, () -> Display.getDisplay(Harness.game).getCurrent() instanceof Form);
    }

    private static void backAtTheMainMenu() throws Exception {
        // The canvas must be current as well, because the game's state can reach the main menu
        // before the Display has switched back from the Form.
        Harness.until("the main menu", 5000, () -> GameScreen2.state == 3 && GameScreen2.currentScreen == 0
                && Display.getDisplay(Harness.game).getCurrent() instanceof MidiGameCanvas);
        String screen = Harness.screenText();
        assertTrue(screen, screen.contains(MidiGameCanvas.getString(14)));
        assertTrue(screen, screen.contains(MidiGameCanvas.getString(22)));
    }

    private static Form currentForm() {
        Displayable current = Display.getDisplay(Harness.game).getCurrent();
        assertTrue("the phone shows " + current, current instanceof Form);
        return (Form) current;
    }

    /** The Commands the phone offers on the form, as MicroEmulator holds them. */
    private static Vector commands(Form form) {
        // A Form gives no public access to its Commands, so they are read from MicroEmulator's UI
        // for the current Displayable.
        DisplayAccess display = MIDletBridge.getMIDletAccess(Harness.game).getDisplayAccess();
        // The UI read must belong to this very form object.
        assertTrue(display.getCurrent() == form);
        Vector commands = new Vector();
        Vector ui = display.getCurrentUI().getCommandsUI();
        for (int i = 0; i < ui.size(); i++) {
            commands.addElement(((CommandUI) ui.elementAt(i)).getCommand());
        }
        return commands;
    }

    private static Vector labels(Form form) {
        Vector commands = commands(form);
        Vector labels = new Vector();
        for (int i = 0; i < commands.size(); i++) {
            labels.addElement(((Command) commands.elementAt(i)).getLabel());
        }
        return labels;
    }

    /** Types into the number field as the phone's editor would leave it. */
    private static void type(final Form form, final String number) throws Exception {
        // Sets the field on the game thread, as the phone's editor leaves it, without firing any
        // Command.
        Harness.onGameThread(() -> ((TextField) form.get(0)).setString(number));
    }

    /** Chooses the Command with this label, through MicroEmulator, on the game's thread. */
    private static void fire(final Form form, String label) throws Exception {
        Command chosen = null;
        Vector commands = commands(form);
        for (int i = 0; i < commands.size(); i++) {
            // If two commands share a label, the last one found is chosen.
            if (((Command) commands.elementAt(i)).getLabel().equals(label)) {
                chosen = (Command) commands.elementAt(i);
            }
        }
        assertNotNull("no command " + label + " on the form", chosen);
        final Command command = chosen;
        // Goes through MicroEmulator's display access, which hands the command to the form's
        // listener as a key press on the phone would.
        Harness.onGameThread(() -> MIDletBridge.getMIDletAccess(Harness.game).getDisplayAccess().commandAction(command, form));
    }

    /** SmsSender shows its screen with the subtitle of this string on the game's canvas. */
    private static boolean showing(int string) throws Exception {
        // While SmsSender has no screen, this reads null and the check is false; otherwise the
        // screen's first text is compared.
        Menu screen = (Menu) Harness.field(SmsSender.class, null, "currentScreen");
        return screen != null && Display.getDisplay(Harness.game).getCurrent() instanceof MidiGameCanvas
                && MidiGameCanvas.getString(string).equals(Harness.texts(screen)[0]);
    }
}
