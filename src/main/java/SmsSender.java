/*
 * Drives a static, step-by-step flow that sends the stored message as an SMS. updateState is
 * called repeatedly with key codes and moves state through an intro menu (0), a phone-number form
 * (1), sending (2) and result screens for sent (3), failed (4) and empty number (5), with -1 for a
 * cancelled form. The six menus are built lazily, and paint and pointerPressed forward to
 * whichever menu is current. While the form is up, commandAction receives its commands and sets
 * the state for the next updateState call. Every finish goes through reset, which clears all
 * static fields so the next session starts over.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements CommandListener {

    private static Menu[] screens;
    private static Menu currentScreen;
    private static String phoneNumber;
    private static String message;
    private static String menuTitle;
    private static int state = 0;
    private static Form form;
    private static TextField numberField;
    private static Command okCommand;
    private static Command cancelCommand;
    private static SmsSender instance;

    /**
     * Must be set before the form is built, since the text is appended to the form and sent as the
     * payload; reset clears it.
     */
    public static void setMessage(String msg) {
        message = msg;
    }

    // Interactive state machine
    public static int updateState(int keyCode) {
        // Returns 0 while the flow continues, 1 once a sent or failed screen is dismissed, and 2
        // when the intro is declined or the form is cancelled. Both nonzero results reset
        // everything.
        int result = 0;
        if (state == -1) {   // cancelled
            reset();
            return 2;
        }
        if (screens == null) {
            buildMenus();
        }
        // Input reaches the current menu only once that menu is showing for this state; after a
        // state change this call falls through below and shows the new screen instead.
        if (currentScreen != null && currentScreen == screens[state]) {
            // State 2 is shown as its menu on one call and sent on the next, so its screen is
            // visible while the message goes out.
            if (state == 2) {
                MessageConnection msgConn = null;
                try {
                    // An empty number skips sending and leads to the state 5 screen, which returns
                    // to the form.
                    phoneNumber = numberField.getString();
                    if (phoneNumber != null && !phoneNumber.equals("")) {
                        MidiGameCanvas.repaintScreen();
                        MidiGameCanvas.showScreen(false);
                        GameMidlet.showScreen((Displayable) null);
                        msgConn = (MessageConnection) Connector.open("sms://" + phoneNumber);
                        TextMessage txtMsg = (TextMessage) msgConn.newMessage("text");
                        txtMsg.setAddress("sms://" + phoneNumber);
                        txtMsg.setPayloadText(message);
                        msgConn.send(txtMsg);
                        msgConn.close();
                        MidiGameCanvas.showScreen(true);
                        state = 3;
                    } else {
                        state = 5;
                    }
                } catch (Exception e) {
                    if (msgConn != null) try { msgConn.close(); } catch (Exception ex) {}
                    state = 4;
                } finally {
                    MidiGameCanvas.showScreen(true);
                }
            } else {
                int[] menuResult = currentScreen.tick(keyCode);
                if (menuResult != null) {
                    if (state == 0) {
                        // On the intro, a menu result of 5 in its second slot declines; any other
                        // choice moves to the form.
                        if (menuResult[1] == 5) {
                            result = 2;
                        } else {
                            state = 1;
                        }
                    }
                    if (state == 3 || state == 4) {
                        result = 1;
                    }
                    // Dismissing the empty-number screen returns to the form; currentScreen still
                    // points at screen 5, so the next call rebuilds the form.
                    if (state == 5) {
                        state = 1;
                    }
                }
            }
            if (result != 0) {
                reset();
            }
            return result;
        }
        if (state == 1) {
            // Clearing currentScreen makes the form build run once; later calls in state 1 do
            // nothing until commandAction changes the state.
            if (currentScreen != null) {
                currentScreen = null;
                MidiGameCanvas.clearCommands();
                MidiGameCanvas.showScreen(false);
                // Constraint 3 is TextField.PHONENUMBER, and the field holds up to 15 characters.
                numberField = new TextField(MidiGameCanvas.getString(175), "", 15, 3);
                form = new Form(MidiGameCanvas.getString(14));
                form.append(numberField);
                form.append(message);
                // Command types 1 and 2 are Command.SCREEN and Command.BACK.
                okCommand = new Command(MidiGameCanvas.getString(171), 1, 0);
                form.addCommand(okCommand);
                cancelCommand = new Command(MidiGameCanvas.getString(170), 2, 0);
                form.addCommand(cancelCommand);
                if (instance == null) {
                    instance = new SmsSender();
                }
                form.setCommandListener(instance);
                GameMidlet.showScreen(form);
            }
        } else {
            currentScreen = screens[state];
            currentScreen.show();
        }

        return result;
    }

    /**
     * Creates six full-screen menus indexed by state, each titled with string 14 and holding one
     * subtitle item. Screens 0, 3, 4 and 5 get a setFocus call with 1, and screen 0 gets a second
     * call with 5. Screen 1 is never shown, since state 1 uses the form.
     */
    private static void buildMenus() {
        if (menuTitle == null) {
            menuTitle = MidiGameCanvas.getString(174);
        }
        screens = new Menu[6];
        for (int i = 0; i < screens.length; i++) {
            String subtitle = null;
            int leftSoft = -1;
            int rightSoft = -1;
            if (i == 0) {
                subtitle = menuTitle;
                leftSoft = 1;
                rightSoft = 5;
            }
            if (i == 2) {
                subtitle = MidiGameCanvas.getString(176);
            }
            if (i == 3) {
                subtitle = MidiGameCanvas.getString(177);
                leftSoft = 1;
            }
            if (i == 4) {
                subtitle = MidiGameCanvas.getString(179);
                leftSoft = 1;
            }
            if (i == 5) {
                subtitle = MidiGameCanvas.getString(178);
                leftSoft = 1;
            }
            screens[i] = GameMidlet.createScreen();
            screens[i].init(1, 1, MidiGameCanvas.screenWidth(), MidiGameCanvas.screenHeight(), 0, -1);
            screens[i].setTitle(MidiGameCanvas.getString(14), null);
            screens[i].addItem(0, 1, subtitle, null, 0);
            screens[i].resize(MidiGameCanvas.screenWidth(), MidiGameCanvas.screenHeight());
            if (leftSoft != -1) {
                screens[i].setFocus(leftSoft, 0);
            }
            if (rightSoft != -1) {
                screens[i].setFocus(rightSoft, 1);
            }
        }
    }

    public static void paint(Graphics g) {
        // Nothing is painted while the form is up, because currentScreen is null then.
        if (currentScreen != null) {
            currentScreen.draw(g, 0, 0);
        }
    }

    public static void pointerPressed(int x, int y) {
        if (currentScreen != null) {
            currentScreen.handleKey(x, y);
        }
    }

    /**
     * Returns state to 0 and drops menus, strings, commands, the form and the listener, so the
     * next updateState rebuilds everything.
     */
    private static void reset() {
        MidiGameCanvas.clearCommands();
        state = 0;
        screens = null;
        currentScreen = null;
        message = null;
        menuTitle = null;
        okCommand = null;
        cancelCommand = null;
        form = null;
        numberField = null;
        instance = null;
    }

    /**
     * Acts only while the form is up: OK moves to sending and any other command to -1, which the
     * next updateState turns into a reset with result 2.
     */
    public final void commandAction(Command cmd, Displayable d) {
        if (state == 1) {
            if (cmd == okCommand) {
                state = 2;
            } else {
                state = -1;
            }
            MidiGameCanvas.showScreen(true);
        }
    }
}
