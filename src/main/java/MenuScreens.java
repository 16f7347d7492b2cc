/*
 * Static controller for a few link and promotion pages, built as Menu screens. Page 0 is an entry
 * page. Pages 1 and 2 exist only when entries 0 and 1 of a "!.!"-separated link setting are
 * present, and page 3 is a notice for an empty entry. startScreens loads the arrow icons, lays
 * out, builds the pages and reports loading progress. After that, paint, handleKey and
 * processInput all act on screens[currentIndex], and processInput returns exitFlag, where 0 means
 * leave. Choosing a link page either shows the notice or opens its URL through the platform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreens {
    private static String launchUrl;
    private static Menu[] screens;
    private static Image[] icons;
    private static int iconWidth;
    private static int currentIndex;
    private static int savedIndex;
    private static int screenWidth;
    private static int screenHeight;
    private static int offsetX;
    private static int offsetY;
    private static int contentWidth;
    private static int contentHeight;
    private static int exitFlag;
    public static boolean showArrows = false;

    private static final int[][] imageKeys = {
        {GameScreen2.linkTitleImageId, GameScreen2.linkImageId},
    };
    private static final int[][] textKeys = {
        {GameScreen2.linkTitleKey, GameScreen2.linkTextKey},
    };

    private static void openLink(String url) {
        // Adds app id, setting 2 and language code as query parameters. When platformRequest
        // returns true, MIDP requires the MIDlet to exit before the request is served, so
        // destroyApp(false) raises quitting and the game loop shuts down. Failures from the
        // request are ignored.
        launchUrl = url + "&aid=" + GameScreen2.appId + "&car=" + MidiGameCanvas.getSetting(2) + "&lng=" + MidiGameCanvas.getLanguageCode();
        try {
            if (GameMidlet.getInstance().platformRequest(launchUrl)) {
                GameMidlet.getInstance().destroyApp(false);
            }
        } catch (Exception e) {
        }
    }

    // Returns the entry at the given index of the "!.!"-separated link list,
    // "nolink" for an empty entry and "none" when there is no list or the index is out of range.
    private static String getLinkValue(int index) {
        String result = "";
        String raw = MidiGameCanvas.getSetting(5);

        int idx = 0;
        if (MidiGameCanvas.getSetting(5) != null) {
            for (int i = 0; i < raw.length(); i++) {
                boolean append = true;
                String ch = "" + raw.charAt(i);

                // At a separator start, the next two chars are gathered. On a match, the entry
                // counter advances and i skips the rest, so separator chars are never appended.
                // For example, "a!.!b" yields "a" for index 0 and "b" for index 1, and "!.!b"
                // yields "nolink" for index 0.
                if (ch.equals("" + "!.!".charAt(0))) {
                    String seg = ch;
                    for (int j = 1; j < "!.!".length(); j++) {
                        seg = seg + raw.charAt(i + j);
                    }

                    if (seg.equals("!.!")) {
                        idx++;
                        i += "!.!".length() - 1;
                        append = false;
                    }
                }

                if (idx == index && append) {
                    result += ch;
                }
            }

            if (result.equals("")) {
                result = "nolink";
            }
        } else {
            result = "none";
        }

        if (index != 0 && index != 1) {
            result = "none";
        }

        return result;
    }

    /**
     * Item 0 needs entry 0 present, 1 needs either entry present, 2 needs a non-empty entry 0, and
     * 3 needs either entry non-empty.
     */
    public static boolean isItemAvailable(int index) {
        boolean result = false;

        if (index == 0) {
            if (!getLinkValue(0).equals("none")) {
                result = true;
            }
        } else if (index == 1) {
            if (!getLinkValue(0).equals("none") || !getLinkValue(1).equals("none")) {
                result = true;
            }
        } else if (index == 2) {
            if (!getLinkValue(0).equals("none") && !getLinkValue(0).equals("nolink")) {
                result = true;
            }
        } else if (index == 3) {
            if (!getLinkValue(0).equals("none") && !getLinkValue(0).equals("nolink") || !getLinkValue(1).equals("none") && !getLinkValue(1).equals("nolink")) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Cycles only through pages 1 and 2, wrapping 2 to 1, and skips pages whose entry (page index
     * - 1) is "none", which createScreens never built. From page 0 this lands on the first
     * available link page.
     */
    private static void nextScreen() {
        currentIndex++;
        if (currentIndex > 2) {
            currentIndex = 1;
        }

        while (getLinkValue(currentIndex - 1).equals("none")) {
            currentIndex++;
            if (currentIndex > 2) {
                currentIndex = 1;
            }
        }

        screens[currentIndex].open();
        screens[currentIndex].show();
    }

    /**
     * The mirror of nextScreen, wrapping 1 to 2.
     */
    private static void previousScreen() {
        currentIndex--;
        if (currentIndex < 1) {
            currentIndex = 2;
        }

        while (getLinkValue(currentIndex - 1).equals("none")) {
            currentIndex--;
            if (currentIndex < 1) {
                currentIndex = 2;
            }
        }

        screens[currentIndex].open();
        screens[currentIndex].show();
    }

    private static void computeLayout() {
        // Reserves a 5-pixel margin, the arrow icon and 2 pixels on each side. For example, an
        // icon width of 8 gives padding 30 and centres the content at offsetX 15.
        int padding = (5 + iconWidth + 2) * 2;
        contentWidth = MidiGameCanvas.screenWidth() - padding;
        contentHeight = MidiGameCanvas.screenHeight() - 12;
        offsetX = MidiGameCanvas.screenWidth() - contentWidth >> 1;
        offsetY = (MidiGameCanvas.screenHeight() - contentHeight >> 1) + 2;
        // Subtracted after offsetY is computed, so the soft key bar shortens the content without
        // moving it.
        contentHeight -= MidiGameCanvas.getSoftKeyBarHeight();
    }

    /**
     * Slots 0 and 3 are always built; slots 1 and 2 stay null unless their link entry is present,
     * and navigation skips them the same way.
     */
    private static void createScreens() {
        screens = new Menu[4];

        screens[0] = new Menu();
        screens[0].init(1, 1, contentWidth, contentHeight, 1, -1);

        screens[0].addItem(0, 1, MidiGameCanvas.getString(231), null, -1);
        screens[0].resize(contentWidth, contentHeight);
        screens[0].setFocus(2, 0);
        screens[0].setFocus(7, 1);

        GameScreen2.setProgress(50);

        for (int i = 1; i <= 1; i++) {
            if (!getLinkValue(i - 1).equals("none")) {
                Image[] images = new Image[1];
                Image img = MidiGameCanvas.loadImage(imageKeys[i - 1][0]);
                images[0] = MidiGameCanvas.loadImage(imageKeys[i - 1][1]);

                String textKey = MidiGameCanvas.getString(textKeys[i - 1][0]);
                String text = MidiGameCanvas.getString(textKeys[i - 1][1]);

                screens[i] = new Menu();
                screens[i].init(2, 3, contentWidth, contentHeight, 0, -1);

                // The image item is added only if it loaded. A title image is preferred, and the
                // text title is used otherwise.
                if (images[0] != null) {
                    screens[i].addItem(0, 1, null, images, -1);
                    screens[i].setValue(0, 1, 0);
                }

                screens[i].addItem(1, 1, text, null, -1);

                if (img != null) {
                    screens[i].setTitle(null, img);
                } else {
                    screens[i].setTitle(textKey, null);
                }

                screens[i].resize(contentWidth, contentHeight);
                screens[i].setFocus(20, 0);
                screens[i].setFocus(13, 1);
            }
        }

        GameScreen2.setProgress(70);

        if (!getLinkValue(1).equals("none")) {
            String text = MidiGameCanvas.getString(236);
            String textKey = MidiGameCanvas.getString(15);
            Image promoImg = MidiGameCanvas.loadImage(65545);

            screens[2] = new Menu();
            screens[2].init(2, 3, contentWidth, contentHeight, 0, -1);
            screens[2].addItem(0, 1, text, null, -1);

            if (promoImg != null) {
                screens[2].setTitle(null, promoImg);
            } else {
                screens[2].setTitle(textKey, null);
            }

            screens[2].resize(contentWidth, contentHeight);
            screens[2].setFocus(20, 0);
            screens[2].setFocus(13, 1);
        }

        screens[3] = new Menu();
        screens[3].init(2, 3, contentWidth, contentHeight, 0, -1);
        screens[3].addItem(0, 1, MidiGameCanvas.getString(239), null, -1);
        screens[3].resize(contentWidth, contentHeight);
        screens[3].setFocus(1, 0);
        screens[3].setFocus(-1, 1);

        GameScreen2.setProgress(90);

        int count = 0;
        for (int i = 0; i < 2; i++) {
            if (!getLinkValue(i).equals("none")) {
                count++;
            }
        }

        // Arrows appear only when both link entries exist, since there is then somewhere to switch
        // to.
        showArrows = count > 1;
    }

    public static void startScreens(boolean reverse) {
        GameScreen2.setProgress(0);
        exitFlag = 1;
        MidiGameCanvas.registerCommand(20, 238, null, 0);

        icons = new Image[2];
        icons[0] = MidiGameCanvas.loadImage(65553);

        GameScreen2.setProgress(20);

        icons[1] = MidiGameCanvas.loadImage(65554);
        iconWidth = 0;

        if (icons[0] != null) {
            iconWidth = icons[0].getWidth();
        }

        GameScreen2.setProgress(30);
        computeLayout();
        createScreens();
        // With reverse, nextScreen from 0 opens the first available link page; otherwise the entry
        // page is shown.
        currentIndex = 2;

        if (reverse) {
            currentIndex = 0;
            nextScreen();
        } else {
            currentIndex = 0;
        }

        GameScreen2.setProgress(100);
        screens[currentIndex].show();
    }

    public static void handleKey(int keyCode, int type) {
        int action = MidiGameCanvas.mapKeyToAction(keyCode);

        // Left and right actions on key type 0 switch link pages from any page; all other input
        // goes to the current page.
        if (action == 52 && type == 0) {
            previousScreen();
        } else if (action == 54 && type == 0) {
            nextScreen();
        } else {
            screens[currentIndex].handleKey(keyCode, type);
        }
    }

    public static void paint(Graphics g) {
        GameScreen2.drawBackground(g);
        screens[currentIndex].draw(g, offsetX, offsetY);

        // Anchors 6 and 10 are LEFT|VCENTER and RIGHT|VCENTER. screenWidth and screenHeight are
        // set by processInput, so they hold 0 until it has run.
        if (icons[0] != null && icons[1] != null && showArrows && currentIndex >= 1 && currentIndex <= 2) {
            int arrowY = screenHeight >> 1;
            g.drawImage(icons[0], 1, arrowY, 6);
            g.drawImage(icons[1], screenWidth - 1, arrowY, 10);
        }
    }

    public static int processInput(int packedInput) {
        screenWidth = MidiGameCanvas.screenWidth();
        screenHeight = MidiGameCanvas.screenHeight();

        int[] parts = screens[currentIndex].tick(packedInput);

        if (parts != null) {
            // parts[1] is compared with the codes passed to setFocus when the pages were built: 2
            // and 7 on page 0, 20 and 13 on link pages, 1 on page 3. Code 13 clears exitFlag on
            // any page.
            if (parts[1] == 13) {
                exitFlag = 0;
            }

            if (currentIndex == 0) {
                if (parts[1] == 2) {
                    // Setting 2 makes nextScreen wrap to 1, so it starts the search at the first
                    // link page.
                    currentIndex = 2;
                    nextScreen();
                } else if (parts[1] == 7) {
                    exitFlag = 0;
                }
            } else if (currentIndex == 3) {
                if (parts[1] == 1) {
                    currentIndex = savedIndex;
                    screens[currentIndex].show();
                }
            } else if (currentIndex >= 1 && currentIndex <= 2 && parts[1] == 20) {
                // An empty entry shows the notice page and remembers the link page, so that code 1
                // on page 3 returns to it.
                if (getLinkValue(currentIndex - 1).equals("nolink")) {
                    savedIndex = currentIndex;
                    currentIndex = 3;
                    screens[currentIndex].show();
                } else {
                    openLink(getLinkValue(currentIndex - 1));
                }
            }
        }

        return exitFlag;
    }
}
