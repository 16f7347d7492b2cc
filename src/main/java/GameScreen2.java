/*
 * Drives a small game's front end on the MIDP lcdui API as a state machine keyed by the static
 * state field, with twenty Menu screens, a daily round that picks one slot from each of three
 * groups, free and multiplayer play, and progress kept in a record. update is the heartbeat: it
 * drains the event queue that handleKey fills, passing each event through dispatchEvent, then
 * advances whatever the current state owns, and paint redraws once per update from that same
 * state. Menus return command pairs that handleCommand turns into screen changes or into
 * changeState(6), which builds the GameScreen for slotOrder[currentSlot]. When that mode finishes,
 * update scores it through recordResult or recordScore, rebuilds the affected menus and saves. On
 * start, getDayNumber decides whether the saved round is kept, replaced by initRound, or discarded
 * by startGame. Most game state is static and shared by all these methods, so saveState and
 * loadState must write and read it in one fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply onStart, which onInit runs once, and isSlotAllowed, which every slot scan
 * checks alongside slotAvailable[slotOrder[slot]]; update also reacts to the quitting flag by
 * tearing down screens and images.
 */
public abstract class GameScreen2 extends GameMidlet {
   public static int logoImageId = -1;
   public static int linkTitleImageId = -1;
   public static int linkImageId = -1;
   /**
    * topColor, midColor and bottomColor are the stops of the two-band gradient that drawBackground
    * paints behind menus; startColor and endColor are the edge and centre colours of the radial
    * fill in drawIntro.
    */
   public static int topColor = 14190;
   public static int midColor = 1737677;
   public static int bottomColor = 6350847;
   public static int accentColor = 8516351;
   public static int shadowColor = 282520;
   public static int endColor = 6284798;
   public static int startColor = 14190;
   public static int extraCount = 0;
   public static int extraTimer = 0;
   public static int lightColor = 10484272;
   public static int darkColor = 10484272;
   public static int panelColor = 2975507;
   public static int whiteColor = 16777215;
   public static int titleKey = -1;
   public static int smsKey = -1;
   public static int linkTitleKey = -1;
   public static int linkTextKey = -1;
   public static int helpKey = 121;
   public static boolean darkTheme = false;
   public static String appId = "-999";
   /**
    * While true, playSound plays nothing; setState sets it for actions 0 and 1, and update clears
    * it after dispatching a kind 0 or kind 3 event in any state other than 1.
    */
   public boolean actionPressed = false;
   public boolean backPending = false;
   public boolean needsRedraw = false;
   public static boolean allUnlocked = false;
   private static boolean hasOptions = false;
   private static boolean hasSms = false;
   /**
    * True until onInit completes; update calls onInit on every tick while it is set, and the
    * quitting path sets it again so the next update rebuilds everything from scratch.
    */
   private static boolean starting = true;
   private boolean needsPaint = false;
   /**
    * Both are set by update: frameDelta is the accumulated step capped at 150 ms and drives game
    * modes, while tickDelta is never below the raw step and drives menu, scoreboard and message
    * timers.
    */
   public static int frameDelta = 0;
   public static int tickDelta = 0;
   public static int tickAccum = 0;
   private static int introTicks = 0;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Set by updateScreenSize: 2 for clearly tall screens, 0 for clearly wide ones, 1 for
    * near-square ones.
    */
   public static int layoutMode;
   public static int displayMode = 0;
   /**
    * Shared by setProgress, drawProgressBar and the state 5 loader, where progressValue also
    * indexes the next image to load or the next menu to build.
    */
   public static int progressMax = 100;
   public static int progressValue = 0;
   /**
    * Per-slot state: 0 locked, 1 unlocked, 3 picked for today's round and not yet played, 2 picked
    * and played today; slot modulo 3 gives the slot's group.
    */
   private static int[] slotStates = new int[12];
   /**
    * Best three free-play scores per slot in descending order, maintained by recordScore and shown
    * in the records and score screens.
    */
   private static int[][] slotScores = new int[12][3];
   /**
    * One row per day for 25 days: {day number, weighted average score of that day, result count};
    * row 24 is always the current day and a count of 4 marks a day without results.
    */
   private static int[][] history = new int[25][3];
   /**
    * startDay is an absolute day number; dayOfYear is the current round's day counted so that
    * startDay itself is day 1.
    */
   private static int startDay = 0;
   private static int dayOfYear = 0;
   /**
    * Highest unlocked slot index; every slot from 0 to activeSlot is unlocked. It only grows
    * through recordResult or is recomputed by startGame.
    */
   private static int activeSlot = 2;
   /**
    * Counts days on which all three picked slots were played; recordResult compares it with
    * streakThresholds to unlock slots.
    */
   private static int streak = 0;
   /**
    * Five best daily averages in descending order, filled in update once a day's three picks are
    * played.
    */
   private static int[] topScores = new int[]{0, 0, 0, 0, 0};
   /**
    * One score weight per group; initRound decays and bounds them, recordResult adds each daily
    * score, and drawPieChart shows their shares.
    */
   private static int[] weights = new int[]{10000, 10000, 10000};
   /**
    * The slot each group picked in the latest round; initRound rejects it during its first 50
    * tries so a group does not repeat the same slot on consecutive days.
    */
   private static int[] pendingSlots = new int[]{-1, -1, -1};
   /**
    * A slot a group must pick in the next round, set when recordResult unlocks it and reset to -1
    * once that slot is played in a daily round.
    */
   private static int[] forcedSlots = new int[]{-1, -1, -1};
   /**
    * 1 while playing a daily pick, 0 while playing from the free list; update combines it with
    * playerCount to decide how the finished score is recorded.
    */
   public static int outcome = 0;
   public static int currentSlot = 0;
   /**
    * -1 before onInit; then 0 language list, 1 first prompt, 2 intro, 3 menus, 4 scoreboard, 5
    * loading, 6 playing a mode, 7 language confirmation, 8 SmsSender, 10 MenuScreens.
    */
   public static int state = -1;
   /**
    * Set by command 149, so finishing one daily pick immediately starts the next unplayed one.
    */
   public static boolean autoAdvance = false;
   public GameScreen currentMode;
   /**
    * First-run sequence: 0 not begun, then 1, 2 and 3 as screens 15, 4, 5 and 16 are walked
    * through; loadState turns an interrupted 1 or 2 into 4.
    */
   public int roundState = 0;
   public boolean warningShown = false;
   public boolean[] demoShown = new boolean[12];
   /**
    * Millisecond countdowns for the flashing messages on screens 3, 4 and 19; while one runs,
    * handleKey ignores input on its screen.
    */
   public int bonusTimerA = 0;
   public int bonusTimerB = 0;
   public int bonusTimerC = 0;
   public int playerCount = 0;
   public int resultCount = 0;
   /**
    * One row per player: {score in the current round, rounds won}; resultCount counts players who
    * have played this round and bestIndex is the leader so far.
    */
   public int[][] playerResults;
   public int bestIndex = 0;
   public int roundCount = 0;
   public boolean showHints = true;
   public int selectedLanguage = -1;
   public static int volumeLevel = 3;
   public Menu menuScreen;
   public String[] menuLabels;
   public String[] playerNames;
   public Scoreboard scoreboard;
   /**
    * Six-entry event queue, oldest at index 0; -999 marks an empty entry. handleKey appends,
    * shiftQueue pops and clearQueue empties.
    */
   public static int[] eventParams = new int[]{-999, -999, -999, -999, -999, -999};
   public static int[] eventKinds = new int[]{-999, -999, -999, -999, -999, -999};
   /**
    * Indexed by countActiveSlots() - 1 to choose the rank text on the daily result screen.
    */
   private static final int[] rankKeys = new int[]{84, 83, 82};
   /**
    * Page id that buildScoreMenu builds into screens[7]; set from the chosen command or from the
    * screen's nextScreen on back.
    */
   private static int subMenu = 0;
   /**
    * Maps a slot index to the mode id used by changeState(6) and by slotNameKeys and slotDescKeys;
    * the slot index itself drives groups and unlock order.
    */
   public static final int[] slotOrder = new int[]{7, 5, 0, 9, 10, 11, 4, 3, 1, 8, 6, 2};
   public static final boolean[] slotAvailable = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true};
   public static final int[] slotNameKeys = new int[]{53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64, 61};
   public static final int[] slotDescKeys = new int[]{65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 73};
   public static String recordName = "no_name";
   public static Menu[] screens;
   public static int currentScreen = 0;
   public Font smallFont = MidiGameCanvas.createFont(0, 0, 8);
   public Font normalFont = MidiGameCanvas.createFont(0, 0, 0);
   public Font boldFont = MidiGameCanvas.createFont(0, 1, 16);
   private static Image[] images;
   public static Image[] slotImages;
   public static Image progressImage;
   /**
    * Milliseconds since the current menu screen opened; handleCommand resets it and drawBarChart
    * uses it to animate today's bar.
    */
   public static int resultTimer = 0;
   /**
    * February has 28 days here; getDayNumber adds the leap day itself.
    */
   private static final int[] daysInMonth = new int[]{31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
   private int seed = 0;
   public static boolean queueDirty = false;
   /**
    * Indexed by slot: the streak needed to unlock that slot. With the first three slots open, slot
    * 3 unlocks at streak 1 and slot 11 at streak 20.
    */
   public int[] streakThresholds = new int[]{0, 0, 0, 1, 2, 3, 5, 8, 11, 14, 17, 20};
   private int labelX = 0;
   /**
    * Last percentages shown in the pie legend, so layoutPercentLabels re-wraps labels only when a
    * value changes.
    */
   private int[] lastPercents = new int[3];
   private String[][] percentLabels = new String[3][];
   public String[] chartLabels;
   /**
    * Per-group colours: outerColors paint the lower pie layer and legend box borders, innerColors
    * the upper layer and box fills.
    */
   private int[] innerColors = new int[]{16669104, 5913803, 6409471};
   private int[] outerColors = new int[]{11412764, 3804297, 348308};
   /**
    * progressDirty makes the next paint draw only the progress bar; progressEnabled lets startGame
    * show its own progress steps.
    */
   public static boolean progressDirty = false;
   public static boolean progressEnabled = true;

   public abstract void onStart();

   public abstract boolean isSlotAllowed(int slot);

   public final String getAppId() {
      return appId;
   }

   public final String getTitle() {
      return MidiGameCanvas.getString(titleKey);
   }

   /**
    * Starts a new day's round: unlocks slots 0 to activeSlot, picks one slot per group, shifts
    * history so row 24 is today, decays the weights and saves. dayOfYear must already hold today's
    * day.
    */
   public final void initRound() {
      for(int slot = 0; slot <= activeSlot; ++slot) {
         slotStates[slot] = 1;
      }

      for(int slot = activeSlot + 1; slot < 12; ++slot) {
         slotStates[slot] = 0;
      }

      for(int group = 0; group < 3; ++group) {
         int slot = -1;

         // Retries until the pick is set, unlocked, available, not already picked and allowed. The
         // random pick nextRandom(4) * 3 + group is one of group, group + 3, group + 6 or group +
         // 9, so it stays in the group.
         for(int tries = 0; slot == -1 || slotStates[slot] == 0 || !slotAvailable[slotOrder[slot]] || slotStates[slot] == 3 || !this.isSlotAllowed(slot); ++tries) {
            slot = this.nextRandom(4) * 3 + group;
            // During the first 50 tries a forced slot wins outright, otherwise a pick equal to
            // last round's choice is thrown away; after that both rules lapse so the loop can
            // still finish.
            if (tries < 50 && forcedSlots[group] != -1) {
               slot = forcedSlots[group];
            } else if (tries < 50 && pendingSlots[group] == slot) {
               slot = -1;
            }

            // After 100 tries any unlocked slot from 0 to activeSlot may be taken, even one from
            // another group.
            if (tries > 100) {
               slot = this.nextRandom(activeSlot + 1);
            }
         }

         slotStates[slot] = 3;
         pendingSlots[group] = slot;
      }

      // Days elapsed since the newest row, capped at 25. Example: newest row day 10 and today 12
      // gives shift 2, so rows 2..24 move to 0..22 and rows 23 and 24 become days 11 and 12.
      int shift = Math.min(dayOfYear - history[24][0], 25);

      for(int row = 0; row < 25 - shift; ++row) {
         history[row][0] = history[row + shift][0];
         history[row][1] = history[row + shift][1];
         history[row][2] = history[row + shift][2];
      }

      // Fresh rows get consecutive day numbers ending at dayOfYear, a score of 0 and the no-result
      // count 4.
      for(int row = 25 - shift; row < 25; ++row) {
         history[row][0] = dayOfYear - (25 - row - 1);
         history[row][1] = 0;
         history[row][2] = 4;
      }

      // Today's count restarts at 0 because recordResult averages each new result into this row.
      history[24][2] = 0;
      // Each round removes a tenth of every weight, so 10000 becomes 9000.
      weights[0] -= weights[0] / 10;
      weights[1] -= weights[1] / 10;
      weights[2] -= weights[2] / 10;

      // Bounds each weight to 1000..300000 and to between an eighth of and three times the sum of
      // the other two, using values already adjusted earlier in the loop. Example: {300000, 1000,
      // 1000} becomes {6000, 1000, 1000}.
      for(int index = 0; index < 3; ++index) {
         weights[index] = Math.max(1000, weights[index]);
         weights[index] = Math.min(300000, weights[index]);
         weights[index] = Math.max((weights[(index + 1) % 3] + weights[(index + 2) % 3]) / 8, weights[index]);
         weights[index] = Math.min((weights[(index + 1) % 3] + weights[(index + 2) % 3]) * 3, weights[index]);
      }

      this.saveState();
   }

   /**
    * Resets all progress to a fresh first day, runs initRound for the first picks and, when
    * screens exist, rebuilds the round, free-play, result and record menus. Progress updates
    * appear only while progressEnabled is still set.
    */
   public final void startGame() {
      boolean showProgress = progressEnabled;
      if (showProgress) {
         setProgress(0);
      }

      activeSlot = -1;
      int found = 0;

      // activeSlot ends on the third slot that is available and allowed, so exactly three slots
      // start unlocked; with every slot allowed this is 2.
      while(found < 3) {
         ++activeSlot;
         if (slotAvailable[slotOrder[activeSlot]] && this.isSlotAllowed(activeSlot)) {
            ++found;
         }
      }

      // startDay is set first, so the relative day computed next is 1.
      startDay = getDayNumber(true);
      dayOfYear = getDayNumber(false);
      streak = 0;
      topScores = new int[]{0, 0, 0, 0, 0};

      // These state values only last until initRound resets slots up to activeSlot to 1 and picks
      // again.
      for(int slot = 0; slot < 12; ++slot) {
         if (slot <= activeSlot) {
            slotStates[slot] = 3;
         } else {
            slotStates[slot] = 0;
         }

         slotScores[slot][0] = 0;
         slotScores[slot][1] = 0;
         slotScores[slot][2] = 0;
      }

      if (showProgress) {
         setProgress(20);
      }

      // Day 0 rows fall outside the columns drawBarChart draws, so a fresh history shows no old
      // bars.
      for(int row = 0; row < 25; ++row) {
         history[row][0] = 0;
         history[row][1] = 0;
         history[row][2] = 4;
      }

      this.demoShown = new boolean[12];
      weights = new int[]{10000, 10000, 10000};
      pendingSlots = new int[]{-1, -1, -1};
      forcedSlots = new int[]{-1, -1, -1};
      this.roundState = 0;
      if (showProgress) {
         setProgress(40);
      }

      // initRound ends with saveState, so a reset overwrites any stored record at once.
      this.initRound();
      if (showProgress) {
         setProgress(60);
      }

      // During the first start screens is still null; the state 5 loader builds the menus later.
      if (screens != null) {
         this.buildMenu(2);
         this.buildMenu(11);
         if (showProgress) {
            setProgress(80);
         }

         this.buildMenu(4);
         this.buildMenu(10);
      }

      if (showProgress) {
         setProgress(100);
      }

   }

   /**
    * Writes every persistent field to the record named recordName. The order must match loadState
    * exactly: header ints, 12 slot rows, 25 history rows, demo flags, options, top scores, then
    * the three per-group triples. Nothing is saved while allUnlocked is set, and an IOException
    * silently drops the save.
    */
   public final void saveState() {
      if (!allUnlocked) {
         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(startDay);
            out.writeInt(dayOfYear);
            out.writeInt(activeSlot);
            out.writeInt(streak);

            for(int slot = 0; slot < 12; ++slot) {
               out.writeInt(slotStates[slot]);
               out.writeInt(slotScores[slot][0]);
               out.writeInt(slotScores[slot][1]);
               out.writeInt(slotScores[slot][2]);
            }

            for(int row = 0; row < 25; ++row) {
               out.writeInt(history[row][0]);
               out.writeInt(history[row][1]);
               out.writeInt(history[row][2]);
            }

            for(int slot = 0; slot < 12; ++slot) {
               out.writeBoolean(this.demoShown[slot]);
            }

            out.writeBoolean(this.warningShown);
            out.writeInt(this.roundState);
            out.writeBoolean(this.showHints);
            out.writeInt(this.selectedLanguage);

            for(int rank = 0; rank < 5; ++rank) {
               out.writeInt(topScores[rank]);
            }

            for(int group = 0; group < 3; ++group) {
               out.writeInt(weights[group]);
               out.writeInt(pendingSlots[group]);
               out.writeInt(forcedSlots[group]);
            }

            byte[] data = bytes.toByteArray();
            out.close();
            bytes.close();
            MidiGameCanvas.saveRecord(recordName, data);
         } catch (IOException e) {
         }

      }
   }

   /**
    * Reads the record in saveState's order and returns true only if the record exists and every
    * field was read; otherwise it returns false and onInit calls startGame. A stored language
    * other than -1 is applied at the end.
    */
   public final boolean loadState() {
      boolean loaded = false;

      try {
         byte[] data = MidiGameCanvas.loadRecord(recordName);
         if (data != null) {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream in = new DataInputStream(bytes);
            startDay = in.readInt();
            dayOfYear = in.readInt();
            activeSlot = in.readInt();
            streak = in.readInt();

            for(int slot = 0; slot < 12; ++slot) {
               slotStates[slot] = in.readInt();
               slotScores[slot][0] = in.readInt();
               slotScores[slot][1] = in.readInt();
               slotScores[slot][2] = in.readInt();
            }

            for(int row = 0; row < 25; ++row) {
               history[row][0] = in.readInt();
               history[row][1] = in.readInt();
               history[row][2] = in.readInt();
            }

            for(int slot = 0; slot < 12; ++slot) {
               this.demoShown[slot] = in.readBoolean();
            }

            this.warningShown = in.readBoolean();
            this.roundState = in.readInt();
            // An interrupted first-run sequence is not resumed; 4 sends later play through the
            // normal path.
            if (this.roundState == 2 || this.roundState == 1) {
               this.roundState = 4;
            }

            this.showHints = in.readBoolean();
            this.selectedLanguage = in.readInt();

            for(int rank = 0; rank < 5; ++rank) {
               topScores[rank] = in.readInt();
            }

            for(int group = 0; group < 3; ++group) {
               weights[group] = in.readInt();
               pendingSlots[group] = in.readInt();
               forcedSlots[group] = in.readInt();
            }

            if (this.selectedLanguage != -1) {
               MidiGameCanvas.setCurrentLanguage(this.selectedLanguage);
            }

            in.close();
            bytes.close();
            loaded = true;
         }
      } catch (IOException e) {
      }

      return loaded;
   }

   public final void loadStrings() {
      // Four player names match the maximum playerCount of 4; both arrays are rebuilt after a
      // language change.
      this.playerNames = new String[]{MidiGameCanvas.getString(94), MidiGameCanvas.getString(95), MidiGameCanvas.getString(96), MidiGameCanvas.getString(97)};
      this.chartLabels = new String[]{MidiGameCanvas.getString(164), MidiGameCanvas.getString(165), MidiGameCanvas.getString(163)};
   }

   /**
    * Rebuilds screens[menu] from current state, creating the 20-entry array on first use, then
    * always calls buildSubMenu with the same id and repaints. The last addItem argument matches
    * the command values handleCommand acts on, and 100 is the value it ignores for plain text
    * items.
    */
   public final void buildMenu(int menu) {
      // Index 0 is the locked-slot icon; indexes 1 to 3 are group icons chosen as 1 + slot % 3.
      int[] icons = new int[]{65574, 65577, 65576, 65575};
      if (screens == null) {
         screens = new Menu[20];
      }

      switch(menu) {
      case 0:
         screens[0] = new Menu();
         // The title uses slotImages[5] when the loader managed to load it, otherwise the title
         // string.
         screens[0].init(0, 7, screenWidth, screenHeight, 0, 101);
         if (slotImages[5] != null) {
            screens[0].setTitle(null, slotImages[5]);
         } else {
            screens[0].setTitle(MidiGameCanvas.getString(titleKey), null);
         }

         screens[0].addItem(0, 0, MidiGameCanvas.getString(22), 65588, 1);
         if (hasOptions) {
            screens[0].addItem(1, 0, MidiGameCanvas.getString(13), 65591, 102);
         }

         screens[0].addItem(2, 0, MidiGameCanvas.getString(25), 65587, 6);
         if (MenuScreens.isItemAvailable(0)) {
            screens[0].addItem(3, 0, MidiGameCanvas.getString(230), 65593, 104);
         } else if (MenuScreens.isItemAvailable(1)) {
            screens[0].addItem(3, 0, MidiGameCanvas.getString(15), 65593, 104);
         }

         if (hasSms) {
            screens[0].addItem(4, 0, MidiGameCanvas.getString(14), 65592, 105);
         }

         screens[0].addItem(5, 0, MidiGameCanvas.getString(24), 65586, 7);
         screens[0].addItem(6, 0, MidiGameCanvas.getString(142), 65571, 8);
         screens[0].setFocus(6, 1);
         break;
      case 1:
         screens[1] = new Menu();
         screens[1].init(0, 7, screenWidth, screenHeight, 0, 0);
         screens[1].setTitle(MidiGameCanvas.getString(26), null);
         screens[1].addItem(0, 0, MidiGameCanvas.getString(27), 65588, 2);
         screens[1].addItem(1, 0, MidiGameCanvas.getString(98), 65579, 12);
         screens[1].addItem(2, 0, MidiGameCanvas.getString(154), 65594, 4);
         screens[1].addItem(3, 0, MidiGameCanvas.getString(28), 65572, 5);
         screens[1].addItem(4, 0, MidiGameCanvas.getString(169), 65573, 16);
         if (!hasOptions) {
            screens[1].addItem(5, 0, MidiGameCanvas.getString(225), 65596, 19);
         }

         screens[1].addItem(6, 0, MidiGameCanvas.getString(152), 65596, 10);
         break;
      case 2:
         screens[2] = new Menu();
         screens[2].init(0, 13, screenWidth, screenHeight, 0, 1);
         // The round screen's title shows dayOfYear, counted from the first play day.
         screens[2].setTitle(MidiGameCanvas.formatTemplate(MidiGameCanvas.getString(31), new String[]{dayOfYear + ""}), null);
         screens[2].addItem(0, 0, MidiGameCanvas.getString(23), 65601, 149);

         // Lists each picked but unplayed slot with command 150 + slot; item 0 sends 149, which
         // plays them in order.
         for(int slot = 0; slot < 12; ++slot) {
            if (slotAvailable[slotOrder[slot]] && this.isSlotAllowed(slot) && slotStates[slot] == 3) {
               int[] labelKeys = new int[]{166, 167, 168};
               String label = MidiGameCanvas.getString(labelKeys[slot % 3]);
               screens[2].addItem(slot + 1, 0, label, icons[1 + slot % 3], 150 + slot);
            }
         }

         screens[2].setFocus(13, 1);
         break;
      case 6:
         if (screens[6] == null) {
            screens[6] = new Menu();
            screens[6].init(0, 4, screenWidth, screenHeight, 0, 0);
         }

         screens[6].setTitle(MidiGameCanvas.getString(25), null);
         Image soundIcon;
         if (MidiGameCanvas.getSfxVolume() != 0) {
            soundIcon = MidiGameCanvas.loadImage(65580);
         } else {
            soundIcon = MidiGameCanvas.loadImage(65581);
         }

         Image[] soundIcons = new Image[]{soundIcon, soundIcon};
         screens[6].addImageItem(0, MidiGameCanvas.getString(132), soundIcons, volumeLevel, 5, 106);
         if (MidiGameCanvas.getLanguages().length > 1) {
            screens[6].addItem(2, 0, MidiGameCanvas.getString(137), 65585, 115);
         }

         screens[6].addItem(3, 0, MidiGameCanvas.getString(87), 65589, 9);
         break;
      case 7:
         this.buildScoreMenu();
         break;
      case 9:
         screens[9] = new Menu();
         screens[9].init(2, 1, screenWidth, screenHeight, 1, 6);
         screens[9].addItem(0, 1, MidiGameCanvas.getString(88), -1, 100);
         screens[9].setFocus(2, 0);
         screens[9].setFocus(7, 1);
         break;
      case 10:
         screens[10] = new Menu();
         screens[10].init(1, 1, screenWidth, screenHeight, 0, 1);
         screens[10].setTitle(MidiGameCanvas.getString(156), null);
         String records = "";

         // Lines are joined with the two-character marker backslash-n and show each unlocked
         // slot's best free-play score.
         for(int slot = 0; slot < 12; ++slot) {
            if (slotAvailable[slotOrder[slot]] && this.isSlotAllowed(slot) && (activeSlot >= slot || allUnlocked)) {
               if (!records.equals("")) {
                  records = records + "\\n";
               }

               records = records + MidiGameCanvas.getString(slotNameKeys[slotOrder[slot]]) + " = " + formatScore(slotScores[slot][0]);
            }
         }

         screens[10].addItem(0, 1, records, -1, 100);
         break;
      case 11:
         screens[11] = new Menu();
         screens[11].init(0, 12, screenWidth, screenHeight, 0, 1);
         screens[11].setTitle(MidiGameCanvas.getString(99), null);
         int number = 0;

         // number counts only available and allowed slots, so the labels run 1..n without gaps;
         // slots beyond activeSlot show a placeholder and are disabled unless allUnlocked.
         for(int slot = 0; slot < 12; ++slot) {
            if (slotAvailable[slotOrder[slot]] && this.isSlotAllowed(slot)) {
               ++number;
               String label;
               if (slot > activeSlot && !allUnlocked) {
                  label = number + ") " + MidiGameCanvas.getString(229);
                  screens[11].addItem(slot, 0, label, icons[0], 150 + slot);
                  screens[11].markDisabled(slot, 1);
               } else {
                  label = number + ") " + MidiGameCanvas.getString(slotNameKeys[slotOrder[slot]]);
                  screens[11].addItem(slot, 0, label, icons[1 + slot % 3], 150 + slot);
               }
            }
         }

         screens[11].setFocus(13, 1);
         break;
      case 12:
         screens[12] = new Menu();
         screens[12].init(0, 4, screenWidth, screenHeight, 0, 1);
         screens[12].setTitle(MidiGameCanvas.getString(102), null);
         String[] countLabels = new String[]{MidiGameCanvas.getString(103), MidiGameCanvas.getString(104), MidiGameCanvas.getString(105), MidiGameCanvas.getString(106)};
         int[] countIcons = new int[]{65597, 65598, 65599, 65600};

         // Commands 110 to 113, which handleCommand turns into player counts 1 to 4.
         for(int index = 0; index < 4; ++index) {
            screens[12].addItem(index, 0, countLabels[index], countIcons[index], 109 + index + 1);
         }

         break;
      case 13:
         screens[13] = new Menu();
         screens[13].init(1, 2, screenWidth, screenHeight, 0, 1);
         screens[13].setTitle(MidiGameCanvas.getString(100), null);
         // Once every player has played, the winner bestIndex is named; before that an interim
         // text is shown.
         if (this.resultCount == this.playerCount) {
            screens[13].addItem(0, 1, MidiGameCanvas.formatTemplate(MidiGameCanvas.getString(101), new String[]{this.playerNames[this.bestIndex]}), -1, 100);
         } else {
            screens[13].addItem(0, 1, MidiGameCanvas.getString(107), -1, 100);
         }

         String results = "";

         for(int player = 0; player < this.resultCount; ++player) {
            results = results + "\\n" + this.playerNames[player] + MidiGameCanvas.getString(251) + " " + formatScore(this.playerResults[player][0]);
         }

         screens[13].addItem(1, 1, results, -1, 100);
         screens[13].setFocus(107, 1);
         screens[13].setFocus(1, 0);
         break;
      case 14:
         screens[14] = new Menu();
         screens[14].init(2, 2, screenWidth, screenHeight, 0, 11);
         screens[14].setTitle(MidiGameCanvas.getString(147), null);
         if (this.playerResults != null) {
            int rounds = 0;

            // Each finished multiplayer round adds one win to one player, so the sum of wins is
            // the number of rounds played.
            for(int player = 0; player < this.playerResults.length; ++player) {
               rounds += this.playerResults[player][1];
            }

            screens[14].addItem(0, 1, MidiGameCanvas.formatTemplate(MidiGameCanvas.getString(148), new String[]{rounds + ""}), -1, 100);
            String wins = "";

            for(int player = 0; player < this.playerResults.length; ++player) {
               if (player != 0) {
                  wins = wins + "\\n";
               }

               wins = wins + this.playerNames[player] + MidiGameCanvas.getString(251) + " " + this.playerResults[player][1];
            }

            screens[14].addItem(1, 1, wins, -1, 100);
         }
         break;
      case 19:
         screens[19] = new Menu();
         screens[19].init(1, 1, screenWidth, screenHeight, 0, 1);
         screens[19].setTitle(MidiGameCanvas.getString(225), null);
         String ranking = "";

         // Lists all five ranks, including zero entries.
         for(int rank = 0; rank < 5; ++rank) {
            if (rank != 0) {
               ranking = ranking + "\\n";
            }

            ranking = ranking + (rank + 1) + MidiGameCanvas.getString(251) + " " + formatScore(topScores[rank]);
         }

         screens[19].addItem(0, 1, ranking, -1, 100);
         break;
      default:
         break;
      }

      this.buildSubMenu(menu);
      MidiGameCanvas.repaintScreen();
   }

   /**
    * Builds the screens whose content depends on the latest result or on roundState; buildMenu
    * calls it for every id, and ids without a case leave screens untouched.
    */
   public final void buildSubMenu(int menu) {
      int[] rankIcons = new int[]{-1, 65564, 65565, 65566};
      String text;
      switch(menu) {
      case 3:
         screens[3] = new Menu();
         screens[3].init(2, 1, screenWidth, screenHeight, 1, 1);
         screens[3].setTitle(MidiGameCanvas.getString(33), null);
         // Fills the template with the slot's name and its three best scores, each formatted by
         // formatScore.
         text = MidiGameCanvas.formatTemplate(MidiGameCanvas.getString(34), new String[]{MidiGameCanvas.getString(slotNameKeys[slotOrder[currentSlot]]), formatScore(slotScores[currentSlot][0]) + "", formatScore(slotScores[currentSlot][1]) + "", formatScore(slotScores[currentSlot][2]) + ""});
         screens[3].addItem(0, 1, text, -1, 100);
         // Only single-player results get focus 108, which handleCommand answers by starting the
         // same mode again.
         if (this.playerCount != 1) {
            break;
         }

         screens[3].setFocus(108, 1);
         break;
      case 4:
         screens[4] = new Menu();
         screens[4].init(1, 5, screenWidth, screenHeight, 0, 1);
         // countActiveSlots counts picks played today, so the icon index runs from 1 to 3.
         if (countActiveSlots() > 0) {
            screens[4].addItem(1, 1, null, rankIcons[countActiveSlots()], 100);
            screens[4].setValue(1, 1, 0);
         }

         // All three played shows the finished title and today's average with its rank text; one
         // or two played shows the partial title; none shows only the hint.
         if (countActiveSlots() == 3) {
            screens[4].setTitle(MidiGameCanvas.getString(29), null);
            screens[4].addItem(2, 1, MidiGameCanvas.getString(30), -1, 100);
            screens[4].addItem(3, 1, MidiGameCanvas.formatTemplate(MidiGameCanvas.getString(36), new String[]{formatScore(history[24][1]), MidiGameCanvas.getString(rankKeys[countActiveSlots() - 1])}), -1, 100);
         } else if (countActiveSlots() > 0) {
            screens[4].setTitle(MidiGameCanvas.getString(35), null);
            screens[4].addItem(2, 1, MidiGameCanvas.formatTemplate(MidiGameCanvas.getString(36), new String[]{formatScore(history[24][1]), MidiGameCanvas.getString(rankKeys[countActiveSlots() - 1])}), -1, 100);
            screens[4].addItem(3, 1, MidiGameCanvas.getString(155), -1, 100);
         } else if (countActiveSlots() == 0) {
            screens[4].setTitle(MidiGameCanvas.getString(35), null);
            screens[4].addItem(2, 1, MidiGameCanvas.getString(155), -1, 100);
         }

         // If another slot can still unlock, the message shows the streak and the threshold of
         // that slot; otherwise the text depends on whether more than three slots were ever
         // playable.
         if (this.nextPlayableIndex() != -1) {
            text = "\\n" + MidiGameCanvas.formatTemplate(MidiGameCanvas.getString(90), new String[]{streak + "", this.streakThresholds[this.nextPlayableIndex()] + ""});
            screens[4].addItem(4, 1, text, -1, 100);
         } else if (this.countPlayableSlots() > 3) {
            text = "\\n" + MidiGameCanvas.formatTemplate(MidiGameCanvas.getString(89), new String[]{streak + ""});
            screens[4].addItem(4, 1, text, -1, 100);
         } else {
            text = "\\n" + MidiGameCanvas.formatTemplate(MidiGameCanvas.getString(91), new String[]{streak + ""});
            screens[4].addItem(4, 1, text, -1, 100);
         }
         break;
      case 5:
         screens[5] = new Menu();
         screens[5].init(1, 1, screenWidth, screenHeight, 0, 1);
         screens[5].addItem(0, 1, null, -1, 100);
         break;
      case 8:
         screens[8] = new Menu();
         screens[8].init(1, 4, screenWidth, screenHeight, 0, 0);
         screens[8].setTitle(MidiGameCanvas.getString(142), null);
         screens[8].addItem(0, 1, MidiGameCanvas.formatTemplate(MidiGameCanvas.getString(143), new String[]{MidiGameCanvas.getString(titleKey)}) + "\\n", -1, 100);
         screens[8].addItem(1, 1, null, 65555, 100);
         screens[8].addItem(2, 1, MidiGameCanvas.getString(144), -1, 100);
         screens[8].addItem(3, 1, MidiGameCanvas.getString(145), -1, 100);
         break;
      case 15:
         screens[15] = new Menu();
         screens[15].init(2, 3, screenWidth, screenHeight, 0, 1);
         screens[15].addItem(1, 1, null, 65558, 100);
         screens[15].setValue(1, 1, 0);
         if (this.roundState == 0) {
            screens[15].addItem(2, 1, MidiGameCanvas.formatTemplate(MidiGameCanvas.getString(108), new String[]{MidiGameCanvas.getString(titleKey)}), -1, 100);
         } else if (this.roundState == 1) {
            screens[15].addItem(2, 1, MidiGameCanvas.getString(109), -1, 100);
         } else if (this.roundState == 2) {
            screens[15].addItem(2, 1, MidiGameCanvas.getString(110), -1, 100);
         }
         break;
      case 16:
         screens[16] = new Menu();
         screens[16].init(1, 1, screenWidth, screenHeight, 0, 1);
         screens[16].addItem(0, 1, null, -1, 100);
         break;
      case 17:
         screens[17] = new Menu();
         screens[17].init(2, 1, screenWidth, screenHeight, 0, 1);
         screens[17].addItem(0, 1, MidiGameCanvas.getString(219), -1, 100);
         screens[17].setFocus(2, 0);
         screens[17].setFocus(7, 1);
         break;
      case 18:
         screens[18] = new Menu();
         screens[18].init(2, 1, screenWidth, screenHeight, 0, 1);
         screens[18].addItem(0, 1, MidiGameCanvas.getString(228), -1, 100);
         screens[18].setFocus(2, 0);
         screens[18].setFocus(7, 1);
         break;
      default:
         break;
      }

   }

   /**
    * Builds one page of screens[7] chosen by subMenu. Commands on page 0 and page 2 become the
    * next subMenu in handleCommand, page 5 lists unlocked slots with command 6 + slot, and pages 6
    * to 17 show one slot's description. The queue is cleared afterwards so keys pressed during the
    * rebuild are dropped.
    */
   public final void buildScoreMenu() {
      screens[7] = new Menu();
      if (subMenu == 0) {
         screens[7].init(0, 4, screenWidth, screenHeight, 0, 0);
         screens[7].setTitle(MidiGameCanvas.getString(111), null);
         screens[7].addItem(0, 0, MidiGameCanvas.getString(112), 65586, 1);
         screens[7].addItem(1, 0, MidiGameCanvas.getString(113), 65597, 2);
         screens[7].addItem(2, 0, MidiGameCanvas.getString(114), 65588, 5);
         screens[7].addItem(3, 0, MidiGameCanvas.getString(115), 65584, 18);
      } else if (subMenu == 1) {
         screens[7].init(1, 1, screenWidth, screenHeight, 0, 0);
         screens[7].setTitle(MidiGameCanvas.getString(116), null);
         screens[7].addItem(0, 1, MidiGameCanvas.getString(117), -1, 100);
      } else if (subMenu == 18) {
         screens[7].init(1, 1, screenWidth, screenHeight, 0, 0);
         screens[7].setTitle(MidiGameCanvas.getString(118), null);
         screens[7].addItem(0, 1, MidiGameCanvas.getString(119), -1, 100);
      } else if (subMenu == 3) {
         screens[7].init(1, 1, screenWidth, screenHeight, 0, 2);
         screens[7].setTitle(MidiGameCanvas.getString(120), null);
         screens[7].addItem(0, 1, MidiGameCanvas.getString(helpKey), -1, 100);
      } else if (subMenu == 4) {
         screens[7].init(1, 1, screenWidth, screenHeight, 0, 2);
         screens[7].setTitle(MidiGameCanvas.getString(123), null);
         screens[7].addItem(0, 1, MidiGameCanvas.getString(124), -1, 100);
      } else if (subMenu == 19) {
         screens[7].init(1, 1, screenWidth, screenHeight, 0, 2);
         screens[7].setTitle(MidiGameCanvas.getString(35), null);
         screens[7].addItem(0, 1, MidiGameCanvas.getString(125), -1, 100);
      } else if (subMenu == 20) {
         screens[7].init(1, 1, screenWidth, screenHeight, 0, 2);
         screens[7].setTitle(MidiGameCanvas.getString(37), null);
         screens[7].addItem(0, 1, MidiGameCanvas.getString(126), -1, 100);
      } else if (subMenu == 21) {
         screens[7].init(1, 1, screenWidth, screenHeight, 0, 2);
         screens[7].setTitle(MidiGameCanvas.getString(169), null);
         screens[7].addItem(0, 1, MidiGameCanvas.getString(127), -1, 100);
      } else if (subMenu == 22) {
         screens[7].init(1, 1, screenWidth, screenHeight, 0, 2);
         screens[7].setTitle(MidiGameCanvas.getString(225), null);
         screens[7].addItem(0, 1, MidiGameCanvas.getString(128), -1, 100);
      } else if (subMenu == 23) {
         screens[7].init(1, 1, screenWidth, screenHeight, 0, 2);
         screens[7].setTitle(MidiGameCanvas.getString(152), null);
         screens[7].addItem(0, 1, MidiGameCanvas.getString(129), -1, 100);
      } else if (subMenu == 2) {
         screens[7].init(0, 7, screenWidth, screenHeight, 0, 0);
         screens[7].setTitle(MidiGameCanvas.getString(113), null);
         screens[7].addItem(0, 0, MidiGameCanvas.getString(27), 65588, 3);
         screens[7].addItem(1, 0, MidiGameCanvas.getString(98), 65579, 4);
         screens[7].addItem(2, 0, MidiGameCanvas.getString(154), 65594, 19);
         screens[7].addItem(3, 0, MidiGameCanvas.getString(28), 65572, 20);
         screens[7].addItem(4, 0, MidiGameCanvas.getString(169), 65573, 21);
         if (!hasOptions) {
            screens[7].addItem(5, 0, MidiGameCanvas.getString(225), 65596, 22);
         }

         screens[7].addItem(6, 0, MidiGameCanvas.getString(152), 65596, 23);
      } else if (subMenu == 5) {
         int[] icons = new int[]{65577, 65576, 65575};
         screens[7].init(0, 12, screenWidth, screenHeight, 0, 0);
         screens[7].setTitle(MidiGameCanvas.getString(131), null);

         for(int slot = 0; slot < 12; ++slot) {
            if (slotAvailable[slotOrder[slot]] && this.isSlotAllowed(slot) && (slot <= activeSlot || allUnlocked)) {
               screens[7].addItem(slot, 0, MidiGameCanvas.getString(slotNameKeys[slotOrder[slot]]), icons[slot % 3], 6 + slot);
            }
         }
      } else if (subMenu >= 6 && subMenu <= 17) {
         // Page 9, for example, describes slot 3.
         int slot = subMenu - 6;
         screens[7].init(1, 1, screenWidth, screenHeight, 0, 5);
         screens[7].setTitle(MidiGameCanvas.getString(slotNameKeys[slotOrder[slot]]), null);
         screens[7].addItem(0, 1, MidiGameCanvas.getString(slotDescKeys[slotOrder[slot]]), -1, 100);
      }

      clearQueue();
   }

   /**
    * One-time start-up run from update while starting is set: calls the subclass hook, reads
    * settings, seeds the random generator, loads or creates progress, loads intro images and then
    * enters the language list or the first prompt. Progress is shown between the steps.
    */
   public final void onInit() {
      setProgress(0);
      this.onStart();
      setProgress(20);
      // Settings 3 and 6 only need to exist to enable the scoreboard and SMS paths used across the
      // class.
      hasOptions = MidiGameCanvas.getSetting(3) != null;
      hasSms = MidiGameCanvas.getSetting(6) != null;
      progressImage = MidiGameCanvas.loadImage(65569);
      setProgress(40);
      // Seeding before startGame or initRound makes the first picks depend on the clock.
      this.seedTimer();
      this.selectedLanguage = -1;
      setProgress(50);
      // Stored dayOfYear d is compared with today's relative day t. If t equals d - 1 nothing
      // changes; if t is earlier the game restarts; if t is later than d a new round begins; if t
      // equals d the stored round is kept. Example: d = 5 and t = 7 starts a new round for day 7.
      if (!this.loadState()) {
         this.startGame();
      } else if (dayOfYear - 1 != getDayNumber(false)) {
         if (dayOfYear - 1 > getDayNumber(false)) {
            this.startGame();
         } else if (dayOfYear != getDayNumber(false)) {
            dayOfYear = getDayNumber(false);
            this.initRound();
         }
      }

      setProgress(70);
      images = new Image[4];
      images[0] = MidiGameCanvas.loadImage(65545);
      images[1] = MidiGameCanvas.loadImage(-1);
      images[2] = MidiGameCanvas.loadImage(65556);
      images[3] = MidiGameCanvas.loadImage(logoImageId);
      setProgress(80);
      MidiGameCanvas.registerCommand(107, 240, null, 2);
      // When setting 7 exists and no language was stored, the current language is adopted and
      // saved, which skips the language list.
      if (MidiGameCanvas.getSetting(7) != null && this.selectedLanguage == -1) {
         this.selectedLanguage = MidiGameCanvas.getCurrentLanguage();
         MidiGameCanvas.setCurrentLanguage(this.selectedLanguage);
         this.saveState();
      }

      if (hasOptions) {
         this.scoreboard = MidiGameCanvas.createScoreboard();
      }

      setProgress(100);
      // The language list appears only when no language is stored and more than one exists;
      // otherwise commands are registered here, because the language path registers them after a
      // choice.
      if (this.selectedLanguage == -1 && MidiGameCanvas.getLanguages().length > 1) {
         this.changeState(0);
      } else {
         registerCommands();
         this.changeState(1);
      }

      starting = false;
   }

   // Days counted from the start of 2006; relative to the first play day unless absolute is set.
   public static int getDayNumber(boolean absolute) {
      // Calendar fields 1, 2 and 5 are year, zero-based month and day of month. Example: 1 March
      // 2008 gives 730 + 0 + 59 + 1 leap day + 1 = 791; with startDay 780 the relative result is
      // 12.
      Calendar now = Calendar.getInstance();
      int year = now.get(1);
      int day = (year - 2006) * 365 + (year - 2005) / 4;
      int month = now.get(2);
      for(int index = 0; index < month; ++index) {
         day += daysInMonth[index];
      }

      if (month > 1 && year % 4 == 0) {
         ++day;
      }

      day += now.get(5);
      if (!absolute) {
         day -= startDay - 1;
      }

      return day + 0;
   }

   /**
    * Runs the entry work for newState and only then stores it, so each case still sees the
    * previous state. It always clears the queue and sets queueDirty so the next update clears it
    * again.
    */
   public final void changeState(int newState) {
      switch(newState) {
      case 0:
         if (MidiGameCanvas.getLanguages().length > 1) {
            // Commands are registered here because on first run registerCommands has not been
            // called yet.
            MidiGameCanvas.registerCommand(0, 3, null, 0);
            MidiGameCanvas.registerCommand(5, 7, null, 2);
            this.menuScreen = new Menu();
            String[][] languages = MidiGameCanvas.getLanguages();
            this.menuScreen.init(0, languages.length, screenWidth, screenHeight, 3, 6);
            this.menuLabels = new String[languages.length];

            for(int index = 0; index < languages.length; ++index) {
               this.menuScreen.addItem(index, 0, languages[index][0], -1, 100);
               this.menuLabels[index] = languages[index][1];
            }

            this.menuScreen.setFocus(0, 0);
            if (screens == null) {
               this.menuScreen.setFocus(107, 1);
            } else {
               this.menuScreen.setTitle(MidiGameCanvas.getString(137), null);
               this.menuScreen.setFocus(5, 1);
            }

            this.menuScreen.open();
         }
         break;
      case 1:
         MidiGameCanvas.repaintScreen();
         MidiGameCanvas.setCommand(2, 0);
         MidiGameCanvas.setCommand(7, 0);
         break;
      case 2:
         MidiGameCanvas.repaintScreen();
         introTicks = 0;
         break;
      case 3:
         // Returning to menus reopens whichever screen currentScreen names.
         screens[currentScreen].open();
         screens[currentScreen].show();
         break;
      case 4:
         // The scoreboard view depends on whether it was entered from the main menu.
         if (hasOptions) {
            setProgress(0);
            MidiGameCanvas.stopMusic();
            MidiGameCanvas.clearCommands();
            MidiGameCanvas.repaintScreen();
            setProgress(40);
            if (currentScreen == 0) {
               this.scoreboard.select(0);
            } else {
               this.scoreboard.select(1);
            }

            setProgress(80);
            this.scoreboard.tick(1);
         }
         break;
      case 5:
         // state still holds the previous value, so arriving from the intro starts at the main
         // menu.
         if (state == 2) {
            currentScreen = 0;
         }

         // The loader takes 9 steps for images plus 20 for menus when none exist yet. If images
         // are already loaded it starts at step 9 and only builds menus.
         progressValue = 0;
         progressMax = 9;
         MidiGameCanvas.repaintScreen();
         this.loadStrings();
         if (slotImages == null) {
            slotImages = new Image[9];
         } else {
            progressValue = 9;
         }

         if (screens == null) {
            progressMax += 20;
         }
         break;
      case 6:
         MidiGameCanvas.stopMusic();
         MidiGameCanvas.repaintScreen();
         // The mode id from slotOrder, not the slot index, selects the GameScreen subclass.
         if (slotOrder[currentSlot] == 0) {
            this.currentMode = new RaceScreen(this);
         } else if (slotOrder[currentSlot] == 2) {
            this.currentMode = new EquationScreen(this);
         } else if (slotOrder[currentSlot] == 1) {
            this.currentMode = new PathPuzzleLevel(this);
         } else if (slotOrder[currentSlot] == 3) {
            this.currentMode = new ChoiceMenu(this);
         } else if (slotOrder[currentSlot] == 4) {
            this.currentMode = new PathPuzzle(this);
         } else if (slotOrder[currentSlot] == 5) {
            this.currentMode = new DigitRecallScreen(this);
         } else if (slotOrder[currentSlot] == 6) {
            this.currentMode = new MemoryGridScreen(this);
         } else if (slotOrder[currentSlot] == 7) {
            // LinkPuzzle.mode must be set before construction because ids 7 and 10 share that
            // class.
            LinkPuzzle.mode = 1;
            this.currentMode = new LinkPuzzle(this);
         } else if (slotOrder[currentSlot] == 11) {
            this.currentMode = new ColorPairsLevel(this);
         } else if (slotOrder[currentSlot] == 10) {
            LinkPuzzle.mode = 0;
            this.currentMode = new LinkPuzzle(this);
         } else if (slotOrder[currentSlot] == 9) {
            this.currentMode = new ArrowSequenceScreen(this);
         } else if (slotOrder[currentSlot] == 8) {
            this.currentMode = new ArrowPanel(this);
         }
         break;
      case 7:
         if (MidiGameCanvas.getLanguages().length > 1) {
            MidiGameCanvas.repaintScreen();
            this.menuScreen = new Menu();
            String[][] languages = MidiGameCanvas.getLanguages();
            this.menuScreen.init(1, 1, screenWidth, screenHeight, 0, 6);
            this.menuScreen.setTitle(MidiGameCanvas.getString(137), null);
            this.menuScreen.addItem(0, 1, MidiGameCanvas.formatTemplate(MidiGameCanvas.getString(146), new String[]{languages[this.selectedLanguage][0]}), -1, 100);
            this.menuScreen.setFocus(6, 1);
            this.menuScreen.setFocus(13, 0);
            this.menuScreen.open();
         }
         break;
      case 8:
         if (hasSms) {
            MidiGameCanvas.stopMusic();
            MidiGameCanvas.clearCommands();
            SmsSender.setMessage(MidiGameCanvas.getString(smsKey));
            MidiGameCanvas.repaintScreen();
         }
         break;
      case 10:
         MidiGameCanvas.stopMusic();
         MidiGameCanvas.clearCommands();
         if (currentScreen == 0) {
            MenuScreens.startScreens(true);
         } else {
            MenuScreens.startScreens(false);
         }
         break;
      default:
         break;
      }

      state = newState;
      clearQueue();
      queueDirty = true;
   }

   /**
    * Counts slots in state 2, meaning today's picks already played; 3 means the day's round is
    * complete.
    */
   public static int countActiveSlots() {
      int count = 0;
      for(int slot = 0; slot < 12; ++slot) {
         if (slotStates[slot] == 2) {
            ++count;
         }
      }
      return count;
   }

   /**
    * Counts slots that are both available and allowed, whatever their lock state.
    */
   public final int countPlayableSlots() {
      int count = 0;
      for(int slot = 0; slot < 12; ++slot) {
         if (slotAvailable[slotOrder[slot]] && this.isSlotAllowed(slot)) {
            ++count;
         }
      }
      return count;
   }

   /**
    * Example: 240 by 320 gives 7 * 320 / 8 = 280, which is at least 240, so mode 2; 320 by 240
    * gives mode 0; 200 by 210 passes neither test and gives mode 1.
    */
   public static void updateScreenSize() {
      screenWidth = MidiGameCanvas.screenWidth();
      screenHeight = MidiGameCanvas.screenHeight();
      if (7 * screenHeight / 8 >= screenWidth) {
         layoutMode = 2;
      } else if (7 * screenWidth / 8 >= screenHeight) {
         layoutMode = 0;
      } else {
         layoutMode = 1;
      }
   }

   /**
    * Actions 0 and 1 mute playSound until the event is dispatched and mark back feedback in states
    * 2 and 3. They also interrupt a running mode and reset the current menu's holdTicks.
    */
   public final void setState(int action) {
      if (action == 0 || action == 1) {
         this.actionPressed = true;
         if (state == 2 || state == 3) {
            this.backPending = true;
         }

         if (state == 6) {
            this.currentMode.interruptPending = true;
         }

         if (state == 3) {
            screens[currentScreen].holdTicks = 0;
         }
      }

   }

   /**
    * The first argument of each call is the id that dispatchEvent compares with param for kind 3
    * events, for example 5 and 0 in the language list or 2 and 7 in the first prompt.
    */
   public static void registerCommands() {
      MidiGameCanvas.registerCommand(3, 5, null, 1);
      MidiGameCanvas.registerCommand(4, 6, null, 1);
      MidiGameCanvas.registerCommand(8, 10, null, 4);
      MidiGameCanvas.registerCommand(11, 170, null, 2);
      MidiGameCanvas.registerCommand(0, 3, null, 0);
      MidiGameCanvas.registerCommand(1, 2, null, 0);
      MidiGameCanvas.registerCommand(2, 4, null, 0);
      MidiGameCanvas.registerCommand(5, 7, null, 2);
      MidiGameCanvas.registerCommand(6, 8, null, 3);
      MidiGameCanvas.registerCommand(7, 9, null, 2);
      MidiGameCanvas.registerCommand(9, 11, null, 2);
      MidiGameCanvas.registerCommand(104, 162, null, 0);
      MidiGameCanvas.registerCommand(109, 160, null, 0);
      MidiGameCanvas.registerCommand(12, 162, null, 0);
      MidiGameCanvas.registerCommand(10, 12, null, 2);
      MidiGameCanvas.registerCommand(13, 50, null, 2);
      MidiGameCanvas.registerCommand(103, 158, null, 2);
      MidiGameCanvas.registerCommand(105, 238, null, 0);
      MidiGameCanvas.registerCommand(108, 159, null, 2);
      MidiGameCanvas.registerCommand(109, 160, null, 0);
      MidiGameCanvas.registerCommand(106, 240, null, 0);
      MidiGameCanvas.registerCommand(107, 240, null, 2);
   }

   // Linear congruential step; returns a value in [0, bound).
   public final int nextRandom(int bound) {
      // Linear congruential step with int overflow wrapping; the low 16 bits times bound, shifted
      // right 16, fall in [0, bound). Example: low bits 32768 with bound 4 gives 131072 >>> 16 =
      // 2.
      this.seed = -1644122275 * this.seed - 1644122275;
      return bound * (this.seed & 0xffff) >>> 16;
   }

   public final void seedTimer() {
      // Only the low 32 bits of the clock are kept.
      this.seed = (int)System.currentTimeMillis();
   }

   /**
    * Main tick. It batches short steps until at least 10 ms have passed, drains queued input, runs
    * onInit or the current state's logic, and marks the screen for one repaint. On quitting it
    * releases screens and images and returns to the not-started state.
    */
   public final void update(int elapsed) {
      int step = Math.max(1, elapsed);
      tickDelta = step;
      int accumulated = step + tickAccum;
      // Example: steps of 4 ms accumulate to 4, 8, then 12, and only the third call runs with
      // frameDelta 12.
      if (accumulated < 10) {
         tickAccum = accumulated;
         return;
      }

      tickAccum = 0;
      // A 400 ms step gives frameDelta 150 but tickDelta 400, so modes never jump more than 150 ms
      // while timers stay in real time.
      frameDelta = Math.min(150, accumulated);
      tickDelta = Math.max(tickDelta, frameDelta);
      // setProgress(0) clears this flag, so a startGame run later in the same tick skips its own
      // progress steps.
      progressEnabled = true;
      if (queueDirty) {
         clearQueue();
         queueDirty = false;
      }

      int stop = 0;

      // Events are handled oldest first until the queue is empty or a running mode waits for
      // input; in that case the rest stay queued for the next tick.
      while(eventKinds[0] != -999 && stop == 0) {
         int param = eventParams[0];
         int kind = eventKinds[0];
         this.dispatchEvent(param, kind);
         if (this.actionPressed && state != 1 && (kind == 0 || kind == 3)) {
            this.actionPressed = false;
         }

         shiftQueue();
         if (state == 6 && this.currentMode.awaitingInput) {
            stop = 1;
         }
      }

      updateScreenSize();
      if (starting) {
         this.onInit();
      } else if (hasOptions && state == 4) {
         // The scoreboard returns 1 when it is finished, and control goes back to the menus.
         if (this.scoreboard.tick(tickDelta) == 1) {
            this.changeState(3);
            if (currentScreen == 0) {
               this.playSound(65536, -1, 1);
            }
         }
      } else if (state == 10) {
         // Any result other than 1 from MenuScreens returns to the menus.
         if (MenuScreens.processInput(tickDelta) != 1) {
            this.changeState(3);
            if (currentScreen == 0) {
               this.playSound(65536, -1, 1);
            }
         }
      } else if (hasSms && state == 8) {
         if (SmsSender.updateState(tickDelta) != 0) {
            this.changeState(3);
            if (currentScreen == 0) {
               this.playSound(65536, -1, 1);
            }
         }
      } else if (MidiGameCanvas.getLanguages().length > 1 && (state == 0 || state == 7)) {
         this.menuScreen.tick(tickDelta);
      } else if (state == 2) {
         // The intro lasts just over 6000 ms; dispatchEvent can jump introTicks to skip either
         // half.
         introTicks += frameDelta;
         if (introTicks > 6000) {
            this.changeState(5);
         }
      } else if (state == 5) {
         // Each tick loads one image, skipping ids of -1 so the entry stays null; from step 9 on,
         // each tick builds menu progressValue - 9. Leaving the state drops the intro images.
         int[] imageIds = new int[]{65559, 65561, 65562, 65563, 65560, logoImageId, 65557, 65567, 65568};
         if (progressValue < 9 && imageIds[progressValue] != -1) {
            slotImages[progressValue] = MidiGameCanvas.loadImage(imageIds[progressValue]);
         } else if (progressValue >= 9) {
            this.buildMenu(progressValue - 9);
         }

         ++progressValue;
         if (progressValue > progressMax) {
            images = null;
            this.changeState(3);
         }
      } else if (state == 3) {
         resultTimer += tickDelta;
         if (currentScreen == 3 && this.bonusTimerA > 0) {
            // The sound fires on the tick that carries the timer across 2000; for example 2050
            // minus a 100 ms tick lands on 1950.
            if (this.bonusTimerA > 2000 && this.bonusTimerA - tickDelta <= 2000) {
               this.playSound(65537, 1, 2);
            }

            this.bonusTimerA -= tickDelta;
            if (this.bonusTimerA <= 0) {
               screens[currentScreen].open();
            }
         }

         if (currentScreen == 4 && this.bonusTimerB > 0) {
            if (this.bonusTimerB > 2000 && this.bonusTimerB - tickDelta <= 2000) {
               this.playSound(65538, 1, 2);
            }

            this.bonusTimerB -= tickDelta;
            if (this.bonusTimerB <= 0) {
               screens[currentScreen].open();
            }
         }

         if (currentScreen == 19 && this.bonusTimerC > 0) {
            if (this.bonusTimerC > 2000 && this.bonusTimerC - tickDelta <= 2000) {
               this.playSound(65541, 1, 2);
            }

            this.bonusTimerC -= tickDelta;
            if (this.bonusTimerC <= 0) {
               screens[currentScreen].open();
            }
         }

         // The current screen returns null or a command pair for handleCommand.
         int[] command = screens[currentScreen].tick(tickDelta);
         if (command != null) {
            this.handleCommand(command);
         }
      } else if (state == 6) {
         this.currentMode.update(frameDelta, tickDelta);
         // PREPARING_LEVEL marks a finished game here. The result is recorded, menus are rebuilt
         // and the next screen is chosen while progress is drawn.
         if (this.currentMode.state == GameScreen.SCREEN_STATE_PREPARING_LEVEL) {
            setProgress(0);
            if (this.currentMode.settingsChanged) {
               this.buildMenu(6);
            }

            setProgress(10);
            if (outcome == 1) {
               // Playing the forced slot in a daily round ends its guarantee for future rounds.
               if (forcedSlots[currentSlot % 3] == currentSlot) {
                  forcedSlots[currentSlot % 3] = -1;
               }

               this.recordResult(this.currentMode.score);
               screens[4].setFocus(107, 1);
               screens[4].setFocus(1, 0);
               setProgress(50);

               int rank;
               // Once all three picks are played, today's average is inserted into topScores from
               // the bottom up. Example: {900, 500, 0, 0, 0} with 700 ends at rank 0 as {900, 700,
               // 500, 0, 0}.
               for(rank = 4; countActiveSlots() == 3 && rank >= 0 && history[24][1] > topScores[rank]; --rank) {
                  if (rank < 4) {
                     topScores[rank + 1] = topScores[rank];
                  }

                  topScores[rank] = history[24][1];
               }

               // rank stays 4 only when nothing was inserted.
               if (rank != 4) {
                  this.buildMenu(19);
                  if (hasOptions && !allUnlocked) {
                     this.scoreboard.addEntry(0, new int[]{history[24][1]}, null);
                  }
               }

               setProgress(60);
               this.saveState();
               currentScreen = 4;
               setProgress(80);
            } else if (outcome == 0 && this.playerCount == 1) {
               setProgress(40);
               this.recordScore(this.currentMode.score);
               setProgress(60);
               this.buildMenu(3);
               setProgress(80);
               currentScreen = 3;
            } else if (outcome == 0) {
               ++this.roundCount;
               this.playerResults[this.resultCount][0] = this.currentMode.score;
               setProgress(40);
               if (this.playerResults[this.resultCount][0] > this.playerResults[this.bestIndex][0]) {
                  this.bestIndex = this.resultCount;
               }

               ++this.resultCount;
               setProgress(60);
               this.buildMenu(13);
               currentScreen = 13;
               setProgress(80);
            }

            if (hasOptions && !allUnlocked) {
               setProgress(90);
               // The score is mapped piecewise for the scoreboard: below 6000 it is score / 20 +
               // 50, else (score - 6000) / 40 + 350. Examples: 4000 gives 250 and 10000 gives 450;
               // both pieces give 350 at 6000.
               if (this.currentMode.score < 6000) {
                  this.scoreboard.addEntry(-1, new int[]{this.currentMode.score / 20 + 50}, null);
               } else {
                  this.scoreboard.addEntry(-1, new int[]{(this.currentMode.score - 6000) / 40 + 350}, null);
               }
            }

            setProgress(100);
            this.currentMode = null;
            // With picks left and autoAdvance set, the next unplayed pick starts directly instead
            // of showing the result screen.
            if (countActiveSlots() < 3 && autoAdvance) {
               this.handleCommand(new int[]{1, 149});
            } else {
               this.changeState(3);
               screens[currentScreen].open();
            }
         } else if (this.currentMode.state == GameScreen.SCREEN_STATE_LEVEL_FAILURE) {
            if (this.currentMode.settingsChanged) {
               this.buildMenu(6);
            }

            currentScreen = 0;
            this.playSound(65536, -1, 1);
            this.changeState(3);
            screens[currentScreen].open();
            this.currentMode = null;
         }
      }

      if (this.bonusTimerA > 0 || this.bonusTimerB > 0 || this.bonusTimerC > 0) {
         MidiGameCanvas.repaintScreen();
      }

      // Each tick allows exactly one full paint.
      this.needsPaint = true;
      // Clearing screens, images and state and setting starting makes the next update run onInit
      // again.
      if (quitting) {
         this.needsPaint = false;
         slotImages = null;
         screens = null;
         state = -1;
         starting = true;
      }

   }

   /**
    * Applies a menu command. command[0] == 1 marks an item selection whose value is command[1],
    * tested in a fixed priority order; other commands are soft keys whose meaning depends on
    * currentScreen. If the screen changed while in state 3, the new screen is opened, resultTimer
    * is reset and back feedback is played.
    */
   public final void handleCommand(int[] command) {
      int restorePage = 0;
      int previousScreen = currentScreen;
      if (command[0] == 1) {
         if (command[1] == 101) {
            currentScreen = 17;
         } else if (MidiGameCanvas.getLanguages().length > 1 && command[1] == 115) {
            this.changeState(0);
         } else if (hasOptions && command[1] == 102) {
            this.changeState(4);
         } else if (hasSms && command[1] == 105) {
            this.changeState(8);
         } else if (command[1] == 104) {
            this.changeState(10);
         } else if (command[1] == 149) {
            currentSlot = 0;
            int found = 0;

            for(int slot = 0; slot < 12; ++slot) {
               if (slotStates[slot] == 3 && found == 0) {
                  currentSlot = slot;
                  found = 1;
               }
            }

            autoAdvance = true;
            outcome = 1;
            this.changeState(6);
         } else if (command[1] >= 150 && command[1] < 162) {
            currentSlot = command[1] - 150;
            autoAdvance = false;
            int start = 0;
            if (currentScreen == 2) {
               if (slotStates[currentSlot] == 3) {
                  outcome = 1;
                  start = 1;
               }
            } else if (currentScreen == 11) {
               this.resultCount = 0;
               this.bestIndex = 0;

               for(int player = 0; player < this.playerCount; ++player) {
                  this.playerResults[player][0] = 0;
               }

               if (slotStates[currentSlot] > 0 || allUnlocked) {
                  outcome = 0;
                  start = 1;
               }
            }

            if (start != 0) {
               this.changeState(6);
            }
         } else if (command[1] > 109 && command[1] < 114) {
            currentScreen = 11;
            this.playerCount = command[1] - 109;
            this.playerResults = new int[this.playerCount][2];
            this.roundCount = 0;
            this.buildMenu(14);
         } else if (currentScreen == 0 && command[1] == 1 && this.roundState == 0) {
            this.buildMenu(15);
            this.roundState = 1;
            this.saveState();
            currentScreen = 15;
         } else if (currentScreen == 0 && command[1] == 1 && this.roundState != 0) {
            this.roundState = 3;
            this.saveState();
            currentScreen = command[1];
         } else if (currentScreen == 7) {
            subMenu = command[1];
            this.buildMenu(7);
            screens[currentScreen].open();
            screens[currentScreen].show();
            if (this.backPending) {
               this.playSound(65536, -1, 1);
               this.backPending = false;
            }
         } else if (command[1] == 106) {
            volumeLevel = screens[6].getChoice(0);
            applyVolume(true, volumeLevel);
            if (MidiGameCanvas.getSfxVolume() != 0) {
               this.playSound(65539, 1, 2);
            }

            Image soundIcon;
            if (MidiGameCanvas.getSfxVolume() != 0) {
               soundIcon = MidiGameCanvas.loadImage(65580);
            } else {
               soundIcon = MidiGameCanvas.loadImage(65581);
            }

            Image[] soundIcons = new Image[]{soundIcon, soundIcon};
            screens[6].addImageItem(0, MidiGameCanvas.getString(132), soundIcons, volumeLevel, 5, 106);
            int cursorX = screens[6].cursorX;
            int cursorY = screens[6].cursorY;
            screens[6].moveCursor(cursorX, cursorY);
            screens[6].setPage(0);
         } else if (command[1] == 4) {
            screens[4].nextScreen = 1;
            currentScreen = command[1];
         } else if (command[1] == 2 && countActiveSlots() == 3) {
            screens[4].nextScreen = 1;
            currentScreen = 4;
         } else if (command[1] == 6) {
            MidiGameCanvas.stopMusic();
            currentScreen = command[1];
         } else if (command[1] != 100) {
            currentScreen = command[1];
         }
      } else {
         switch(command[1]) {
         // Soft-key command 1 advances from result screens; its target depends on currentScreen
         // and roundState.
         case 1:
            if (currentScreen == 3) {
               this.bonusTimerA = 0;
               currentScreen = 11;
               restorePage = 1;
               screens[currentScreen].setPage(currentSlot);
               this.playSound(65536, -1, 1);
            } else if (currentScreen == 5) {
               if (countActiveSlots() == 3) {
                  screens[16].setFocus(1, 0);
                  screens[16].setFocus(107, 1);
                  currentScreen = 16;
               } else {
                  currentScreen = 1;
               }

               if (this.roundState == 2) {
                  this.buildMenu(15);
                  currentScreen = 15;
                  this.roundState = 3;
                  this.saveState();
               } else {
                  this.playSound(65536, -1, 1);
               }

               screens[5].setFocus(106, 0);
               screens[5].setFocus(5, 1);
            } else if (currentScreen == 16) {
               currentScreen = 1;
               this.playSound(65536, -1, 1);
               screens[16].setFocus(106, 0);
               screens[16].setFocus(5, 1);
            } else if (currentScreen == 19) {
               screens[5].setFocus(107, 1);
               screens[5].setFocus(1, 0);
               currentScreen = 5;
               screens[19].setFocus(106, 0);
               screens[19].setFocus(5, 1);
            } else if (currentScreen == 4) {
               if (this.roundState == 1) {
                  this.buildMenu(15);
                  currentScreen = 15;
                  this.roundState = 2;
                  this.saveState();
               } else if (countActiveSlots() == 3 && history[24][1] == topScores[0] && topScores[1] > 0) {
                  screens[19].setFocus(1, 0);
                  screens[19].setFocus(107, 1);
                  this.bonusTimerC = 3000;
                  currentScreen = 19;
               } else if (MenuScreens.isItemAvailable(1) && countActiveSlots() == 3 && streak % 4 == 0) {
                  currentScreen = 5;
                  screens[5].setFocus(107, 1);
                  screens[5].setFocus(1, 0);
                  this.changeState(10);
               } else if (countActiveSlots() == 3) {
                  currentScreen = 5;
                  screens[5].setFocus(107, 1);
                  screens[5].setFocus(1, 0);
               } else {
                  currentScreen = 2;
                  this.playSound(65536, -1, 1);
               }

               screens[4].setFocus(106, 0);
               screens[4].setFocus(5, 1);
            } else if (currentScreen == 13) {
               if (this.resultCount < this.playerCount) {
                  this.changeState(6);
               } else {
                  this.playerResults[this.bestIndex][1]++;
                  this.buildMenu(14);
                  this.playSound(65536, -1, 1);
                  currentScreen = 14;
               }
            } else if (currentScreen == 14) {
               currentScreen = 11;
               restorePage = 1;
            } else if (currentScreen == 15) {
               if (this.roundState <= 1) {
                  currentSlot = 0;
                  outcome = 1;

                  while(!slotAvailable[slotOrder[currentSlot]] || !this.isSlotAllowed(currentSlot)) {
                     ++currentSlot;
                  }

                  this.changeState(6);
               } else if (this.roundState == 2) {
                  currentScreen = 5;
                  screens[5].setFocus(107, 1);
                  screens[5].setFocus(1, 0);
               } else if (this.roundState == 3) {
                  currentScreen = 16;
                  screens[16].setFocus(107, 1);
                  screens[16].setFocus(1, 0);
               }
            }
            break;
         // Command 2 confirms the dialogs on screens 9 (reset progress), 17 (quit) and 18 (leave
         // multiplayer).
         case 2:
            if (currentScreen == 9) {
               MidiGameCanvas.repaintScreen();
               this.startGame();
               currentScreen = 6;
            } else if (currentScreen == 17) {
               quitting = true;
            } else if (currentScreen == 18) {
               currentScreen = 0;
            }
            break;
         // Back: inside help pages it rebuilds the page named by nextScreen, elsewhere it moves to
         // the current screen's nextScreen.
         case 5:
            if (currentScreen == 7 && subMenu != 0) {
               subMenu = screens[currentScreen].nextScreen;
               this.buildMenu(7);
               screens[currentScreen].open();
               screens[currentScreen].show();
               if (this.backPending) {
                  this.playSound(65536, -1, 1);
                  this.backPending = false;
               }
            } else {
               if (MidiGameCanvas.getSfxVolume() != 0 && currentScreen == 6) {
                  this.playSound(65536, -1, 1);
               }

               currentScreen = screens[currentScreen].nextScreen;
            }
            break;
         case 6:
            currentScreen = 17;
            break;
         // Command 7 declines the same dialogs and returns where each came from.
         case 7:
            if (currentScreen == 9) {
               currentScreen = 6;
            } else if (currentScreen == 17) {
               currentScreen = 0;
            } else if (currentScreen == 18) {
               currentScreen = 11;
               screens[currentScreen].setPage(currentSlot);
            }
            break;
         case 13:
            // Leaving the free list after multiplayer rounds asks for confirmation on screen 18.
            if (currentScreen == 11 && this.playerCount > 1 && this.roundCount > 0) {
               currentScreen = 18;
            } else {
               currentScreen = 0;
            }
            break;
         case 108:
            this.changeState(6);
            break;
         default:
            break;
         }
      }

      // Screens reached with restorePage reopen at currentSlot's page; back feedback is skipped
      // for screen 6 and cleared there.
      if (state == 3 && currentScreen != previousScreen) {
         screens[currentScreen].open();
         screens[currentScreen].show();
         resultTimer = 0;
         if (restorePage != 0) {
            screens[currentScreen].setPage(currentSlot);
         }

         if (this.backPending && currentScreen != 6) {
            this.backPending = false;
            this.playSound(65536, -1, 1);
            return;
         }

         if (currentScreen == 6) {
            this.backPending = false;
         }
      }

   }

   /**
    * Piecewise linear map: 0..1000 to 0..3000, 1000..7000 to 3000..9000, then a quarter slope.
    * Examples: 500 gives 1500, 4000 gives 6000, 11000 gives 10000.
    */
   public static int scoreToPercent(int score) {
      int percent;
      if (score > 7000) {
         percent = 9000 + (score - 7000) * 2000 / 8000;
      } else if (score > 1000) {
         percent = 3000 + (score - 1000) * 6000 / 6000;
      } else {
         percent = 0 + (score - 0) * 3000 / 1000;
      }

      return percent;
   }

   /**
    * Records a daily result for currentSlot: updates the group weight and today's average, marks
    * the slot played and may unlock the next slot, then rebuilds the four menus that show these
    * values.
    */
   public final void recordResult(int score) {
      int group = currentSlot % 3;
      // Example: weight 10000 and score 5000 give 8000 + 5000 = 13000.
      weights[group] = 4 * weights[group] / 5 + score;
      // Later results count more, by (count + 20) / 20. Example: average 0 with count 0 and score
      // 5000 gives 5250; a second score of 4000 gives (5250 + 4400) / 2 = 4825.
      int total = history[24][1] * history[24][2];
      ++history[24][2];
      total += (history[24][2] + 20) * score / 20;
      history[24][1] = total / history[24][2];
      slotStates[currentSlot] = 2;
      this.bonusTimerB = 0;
      if (countActiveSlots() == 3) {
         ++streak;
         // When the completed streak reaches the next slot's threshold, that slot unlocks, is
         // forced into its group's next round and triggers the message on screen 4.
         if (this.nextPlayableIndex() != -1 && streak == this.streakThresholds[this.nextPlayableIndex()]) {
            activeSlot = this.nextPlayableIndex();
            forcedSlots[activeSlot % 3] = activeSlot;
            slotStates[activeSlot] = 1;
            this.bonusTimerB = 3000;
         }
      }

      setProgress(20);
      this.buildMenu(10);
      this.buildMenu(2);
      setProgress(35);
      this.buildMenu(11);
      this.buildMenu(4);
   }

   /**
    * Returns the first slot after activeSlot that is available and allowed, or -1 if none remains.
    */
   public final int nextPlayableIndex() {
      int slot = activeSlot + 1;

      while(slot < 12 && (!slotAvailable[slotOrder[slot]] || !this.isSlotAllowed(slot))) {
         ++slot;
      }

      if (slot >= 12 || !slotAvailable[slotOrder[slot]] || !this.isSlotAllowed(slot)) {
         slot = -1;
      }

      return slot;
   }

   /**
    * Inserts score into currentSlot's descending top three. Example: {800, 600, 0} with 700 stops
    * at place 2 as {800, 700, 600}. A new best after an earlier score starts the message on screen
    * 3; any placing saves, a miss clears the timer.
    */
   public final void recordScore(int score) {
      int place;
      for(place = 3; place > 0 && score > slotScores[currentSlot][place - 1]; --place) {
         if (place < 3) {
            slotScores[currentSlot][place] = slotScores[currentSlot][place - 1];
         }

         slotScores[currentSlot][place - 1] = score;
      }

      if (place == 0) {
         if (slotScores[currentSlot][1] > 0) {
            this.bonusTimerA = 3000;
         }

         this.buildMenu(10);
      }

      if (place < 3) {
         this.saveState();
      } else {
         this.bonusTimerA = 0;
      }

   }

   /**
    * Queues an input event unless no state is running, assets are loading, a message is on its
    * screen or kind is 2.
    */
   public final void handleKey(int param, int kind) {
      if (state != -1 && state != 5) {
         if (this.bonusTimerA > 0 && currentScreen == 3 || this.bonusTimerC > 0 && currentScreen == 19 || this.bonusTimerB > 0 && currentScreen == 4 || kind == 2) {
            return;
         }
      } else {
         return;
      }

      int index = 0;

      // The search stops at index 4, so at most five events wait and a further one replaces the
      // fifth.
      while(eventParams[index] != -999 && index < 4) {
         ++index;
      }

      eventParams[index] = param;
      eventKinds[index] = kind;
   }

   /**
    * Drops the oldest event and marks the last entry empty.
    */
   public static void shiftQueue() {
      for(int index = 0; index <= 4; ++index) {
         eventParams[index] = eventParams[index + 1];
         eventKinds[index] = eventKinds[index + 1];
      }

      eventParams[5] = -999;
      eventKinds[5] = -999;
   }

   public static void clearQueue() {
      for(int index = 0; index <= 5; ++index) {
         eventParams[index] = -999;
         eventKinds[index] = -999;
      }

   }

   /**
    * Routes one queued event to the current state's handler. kind 0 is a key whose action code
    * comes from mapKeyToAction; kind 3 carries a registered command id in param.
    */
   public final void dispatchEvent(int param, int kind) {
      int action = 0;
      if (kind == 0) {
         action = MidiGameCanvas.mapKeyToAction(param);
      }

      switch(state) {
      case 0:
         if (MidiGameCanvas.getLanguages().length > 1) {
            if (kind == 3 && param == 5) {
               this.changeState(3);
               return;
            }

            // On first run, choosing a language saves it and goes to the first prompt. Later, it
            // saves it, reloads strings and rebuilds all 20 menus with progress from 10 to 95
            // before returning to the menus.
            if (kind == 3 && param == 0 || kind == 0 && action == 53) {
               if (screens == null) {
                  this.selectedLanguage = this.menuScreen.selected;
                  MidiGameCanvas.setCurrentLanguage(this.selectedLanguage);
                  this.saveState();
                  registerCommands();
                  this.changeState(1);
                  return;
               }

               this.selectedLanguage = this.menuScreen.selected;
               this.saveState();
               this.needsRedraw = true;
               setProgress(0);
               MidiGameCanvas.setCurrentLanguage(this.selectedLanguage);
               registerCommands();
               setProgress(5);
               this.loadStrings();

               for(int menu = 0; menu < 20; ++menu) {
                  setProgress(menu * 90 / 20 + 10);
                  this.buildMenu(menu);
               }

               this.changeState(3);
               return;
            }

            // Actions 50 and 56 move through the list; on first run the soft key label follows the
            // highlighted language.
            if (kind == 0 && (action == 50 || action == 56)) {
               this.menuScreen.handleKey(param, kind);
               if (screens == null) {
                  MidiGameCanvas.setCommandLabel(0, this.menuLabels[this.menuScreen.selected]);
                  return;
               }
            }
         }
         break;
      case 1:
         // Command 2 or fire turns sound on at volumeLevel, command 7 mutes with level 0, and
         // either answer moves to the intro.
         if (kind == 3 || kind == 0 && action == 53) {
            if (kind == 3 && param == 2 || kind == 0 && action == 53) {
               this.actionPressed = false;
               applyVolume(true, volumeLevel);
               this.playSound(65536, -1, 1);
            } else if (kind == 3 && param == 7) {
               volumeLevel = 0;
               applyVolume(false, -1);
            }

            this.changeState(2);
            return;
         }
         break;
      case 2:
         // A key during the first intro half jumps to the second; a later key ends the intro.
         if (kind == 0) {
            if (introTicks < 3000) {
               introTicks = 3001;
            } else {
               introTicks = 6001;
            }
            return;
         }
         break;
      case 3:
         screens[currentScreen].handleKey(param, kind);
         return;
      case 4:
         if (hasOptions) {
            this.scoreboard.handleKey(param, kind);
            return;
         }
         break;
      case 6:
         this.currentMode.onKey(param, kind);
         break;
      case 7:
         if (MidiGameCanvas.getLanguages().length > 1) {
            if (kind == 3 && param == 13) {
               currentScreen = 0;
               this.changeState(3);
               return;
            }

            if (kind == 3 && param == 6) {
               currentScreen = 17;
               this.changeState(3);
               return;
            }

            if (kind == 0 && (action == 50 || action == 56)) {
               this.menuScreen.handleKey(param, kind);
               return;
            }
         }
         break;
      case 8:
         if (hasSms) {
            SmsSender.pointerPressed(param, kind);
            return;
         }
         break;
      case 9:
         return;
      case 10:
         MenuScreens.handleKey(param, kind);
         return;
      default:
         break;
      }

   }

   /**
    * Sets both effect and music volume: level when it is not -1, otherwise 4 if enabled and 0 if
    * not.
    */
   public static void applyVolume(boolean enabled, int level) {
      int volume = enabled ? Math.min(5, 4) : 0;
      if (level != -1) {
         volume = level;
      }

      MidiGameCanvas.setSfxVolume(volume);
      MidiGameCanvas.setMusicVolume(volume);
   }

   public final String[][] getLinks() {
      return new String[][]{{MidiGameCanvas.getString(225), MidiGameCanvas.getString(226)}};
   }

   public final String getLabel(int value) {
      return formatScore(value);
   }

   /**
    * A pending progress update takes priority and draws only the bar; otherwise the screen is
    * cleared and drawn for the current state, at most once per update.
    */
   public final void paint(Graphics graphics) {
      if (progressDirty) {
         drawProgressBar(graphics);
         progressDirty = false;
      } else if (this.needsPaint) {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         switch(state) {
         case 0:
            if (MidiGameCanvas.getLanguages().length > 1) {
               if (screens != null) {
                  drawBackground(graphics);
               }

               this.menuScreen.draw(graphics, 0, 0);
            }
            break;
         case 1:
            this.drawHelp(graphics);
            break;
         case 2:
            drawIntro(graphics);
            break;
         case 3:
            drawBackground(graphics);
            screens[currentScreen].draw(graphics, 0, 0);
            if (currentScreen == 5) {
               this.drawBarChart(graphics);
            }

            if (currentScreen == 16) {
               this.drawPieChart(graphics);
            }

            if (currentScreen == 3 && this.bonusTimerA > 0) {
               this.drawMessage(graphics, MidiGameCanvas.getString(78), this.bonusTimerA);
            }

            if (currentScreen == 4 && this.bonusTimerB > 0) {
               this.drawMessage(graphics, MidiGameCanvas.getString(85), this.bonusTimerB);
            }

            if (currentScreen == 19 && this.bonusTimerC > 0) {
               this.drawMessage(graphics, MidiGameCanvas.getString(86), this.bonusTimerC);
            }
            break;
         case 4:
            if (hasOptions) {
               drawBackground(graphics);
               this.scoreboard.draw(graphics);
            }
            break;
         case 5:
            drawProgressBar(graphics);
            break;
         case 6:
            int[] gradients = new int[]{8524295, 13893968, 16727456, 14190, 1737677, 6350847, 4327816, 7102975, 12955391};
            // Game backgrounds use one colour triple per group. Example: currentSlot 4 is group 1,
            // so entries 3, 4 and 5 form its top and bottom bands.
            Menu.drawGradient(graphics, 0, 0, screenWidth, screenHeight / 2, gradients[currentSlot % 3 * 3], gradients[currentSlot % 3 * 3 + 1], 8);
            Menu.drawGradient(graphics, 0, screenHeight / 2, screenWidth, screenHeight / 2, gradients[currentSlot % 3 * 3 + 1], gradients[currentSlot % 3 * 3 + 2], 8);
            this.currentMode.paint(graphics);
            break;
         case 7:
            if (MidiGameCanvas.getLanguages().length > 1) {
               drawBackground(graphics);
               this.menuScreen.draw(graphics, 0, 0);
            }
            break;
         case 8:
            if (hasSms) {
               drawBackground(graphics);
               SmsSender.paint(graphics);
            }
            break;
         case 10:
            MenuScreens.paint(graphics);
            break;
         default:
            break;
         }

         // allUnlocked adds a frame around the screen.
         if (allUnlocked) {
            graphics.setColor(16711680);
            graphics.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
         }

         this.needsPaint = false;
      }

   }

   public static void drawBackground(Graphics graphics) {
      Menu.drawGradient(graphics, 0, 0, screenWidth, screenHeight / 2, topColor, midColor, 8);
      Menu.drawGradient(graphics, 0, screenHeight / 2, screenWidth, screenHeight / 2, midColor, bottomColor, 8);
   }

   /**
    * Draws message centred on a black band, trying the bold, normal and small fonts until every
    * wrapped line fits within screenWidth - 8. The text colour alternates every 500 ms of timer.
    */
   public final void drawMessage(Graphics graphics, String message, int timer) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      Font font = this.boldFont;
      String[] lines = Menu.wrapText(message, font, screenWidth - 8);
      boolean fits = true;

      for(int line = 0; line < lines.length; ++line) {
         if (font.stringWidth(lines[line]) > screenWidth - 8) {
            font = this.normalFont;
            fits = false;
         }
      }

      if (!fits) {
         lines = Menu.wrapText(message, font, screenWidth - 8);

         for(int line = 0; line < lines.length; ++line) {
            if (font.stringWidth(lines[line]) > screenWidth - 8) {
               font = this.smallFont;
            }
         }
      }

      // Vertically centres all lines, each font height plus 2 pixels tall.
      int top = (screenHeight - lines.length * (font.getHeight() + 2)) / 2;
      graphics.setColor(0);
      graphics.setFont(font);
      graphics.fillRect(2, top - 4, screenWidth - 4, lines.length * (font.getHeight() + 2) + 6);
      graphics.setColor(80674);
      if (timer % 1000 > 500) {
         graphics.setColor(55552);
      }

      for(int line = 0; line < lines.length; ++line) {
         // Anchor 17 is HCENTER | TOP, so each line is centred on the screen.
         graphics.drawString(lines[line], screenWidth / 2, top + line * (font.getHeight() + 2), 17);
      }

   }

   /**
    * Re-wraps the three legend labels only when a percentage changed or needsRedraw was set after
    * a language change, and centres them by the widest label.
    */
   private void layoutPercentLabels(int[] percents, int margin) {
      boolean unchanged = true;

      for(int index = 0; index < 3; ++index) {
         if (this.lastPercents[index] != percents[index]) {
            unchanged = false;
         }

         this.lastPercents[index] = percents[index];
      }

      if (this.needsRedraw || !unchanged) {
         if (this.needsRedraw) {
            this.needsRedraw = false;
         }

         int widest = 0;

         for(int index = 0; index < 3; ++index) {
            String label = this.chartLabels[index] + " " + percents[index] + "%";
            int width = this.normalFont.stringWidth(label);
            widest = Math.max(width, widest);
            this.percentLabels[index] = Menu.wrapText(label, this.normalFont, screenWidth - margin);
         }

         if (widest < screenWidth - margin) {
            // Example: screen 176, margin 14 and widest label 100 give labelX (176 - 14 - 100) / 2
            // = 31.
            this.labelX = screenWidth - margin - widest >> 1;
         } else {
            this.labelX = 6;
         }

      }
   }

   /**
    * Draws the rotating three-slice pie of weights with an optional two-frame image above and a
    * legend below; sizes fit between the top and the soft-key bar.
    */
   public final void drawPieChart(Graphics graphics) {
      Font font = this.smallFont;
      int top = 4;
      int bottom = screenHeight - MidiGameCanvas.getSoftKeyBarHeight() - 4;
      int baseHeight = screenHeight / 5;
      boolean showImage = false;
      // space is what remains after the base pie height, gaps and three legend rows; the image is
      // shown only if it fits in it.
      int space = bottom - (baseHeight + 8 + 6) - 3 * (font.getHeight() + 2);
      if (slotImages[6] != null && slotImages[6].getHeight() + 8 < space) {
         showImage = true;
         space -= slotImages[6].getHeight() + 8;
      }

      int pieHeight;
      // Spare room beyond half the base height centres a pie 1.5 times the base height; otherwise
      // the pie grows by whatever room there is.
      if (space > baseHeight / 2) {
         top = 4 + (space - baseHeight / 2) / 2;
         pieHeight = baseHeight + baseHeight / 2;
      } else {
         pieHeight = baseHeight + space;
      }

      graphics.setFont(font);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawBackground(graphics);
      // Rotation angle: one full turn every 8192 ms.
      int angle = (((int)System.currentTimeMillis() & 0x1fff) * 360 >> 13) % 360;
      // Slices get at least 10 degrees and slice 0 takes the remainder. Example: equal weights
      // give 120 each and percentages 33, 33 and 34.
      int total = weights[0] + weights[1] + weights[2];
      int[] sweeps = new int[3];
      sweeps[2] = weights[2] * 360 / total;
      sweeps[2] = Math.max(10, sweeps[2]);
      sweeps[1] = weights[1] * 360 / total;
      sweeps[1] = Math.max(10, sweeps[1]);
      sweeps[0] = 360 - sweeps[1] - sweeps[2];
      sweeps[0] = Math.max(10, sweeps[0]);
      int[] percents = new int[3];
      percents[2] = weights[2] * 100 / total;
      percents[1] = weights[1] * 100 / total;
      percents[0] = 100 - percents[2] - percents[1];
      if (showImage) {
         Image image = slotImages[6];
         int frameWidth = image.getWidth() / 2;
         int frameHeight = image.getHeight();
         int imageX = screenWidth - frameWidth >> 1;
         // The strip's second frame shows for the last 300 ms of every 3000 ms.
         int frame = resultTimer % 3000 < 2700 ? 0 : 1;
         graphics.setClip(imageX, top, frameWidth, frameHeight);
         graphics.drawImage(image, imageX - frame * frameWidth, top, 20);
         graphics.setClip(0, 0, screenWidth, screenHeight);
         top += frameHeight + 8;
      }

      int pieWidth = Math.min(3 * pieHeight / 2, 3 * screenWidth / 5);
      int pieX = (screenWidth >> 1) - pieWidth / 2;
      int start = 0;

      for(int slice = 0; slice < 3; ++slice) {
         graphics.setColor(this.outerColors[slice]);
         int from = (start + angle) % 360;
         // An arc crossing 360 degrees is drawn as two arcs, one up to 360 and one from 0.
         if (from + sweeps[slice] > 360) {
            int part = 360 - from;
            graphics.fillArc(pieX, top + 6, pieWidth, pieHeight, from, part);
            graphics.fillArc(pieX, top + 6, pieWidth, pieHeight, 0, sweeps[slice] - part);
         } else {
            graphics.fillArc(pieX, top + 6, pieWidth, pieHeight, (start + angle) % 360, sweeps[slice]);
         }

         start += sweeps[slice];
      }

      start = 0;

      // The second pass, 6 pixels higher in the inner colours, covers the first so the outer
      // colour shows as a lower rim.
      for(int slice = 0; slice < 3; ++slice) {
         graphics.setColor(this.innerColors[slice]);
         int from = (start + angle) % 360;
         if (from + sweeps[slice] > 360) {
            int part = 360 - from;
            graphics.fillArc(pieX, top, pieWidth, pieHeight, from, part);
            graphics.fillArc(pieX, top, pieWidth, pieHeight, 0, sweeps[slice] - part);
         } else {
            graphics.fillArc(pieX, top, pieWidth, pieHeight, (start + angle) % 360, sweeps[slice]);
         }

         start += sweeps[slice];
      }

      int rowY = top + (pieHeight + 8 + 6);
      int legendHeight = 3 * (font.getHeight() + 2);
      graphics.setColor(16777215);
      graphics.fillRect(2, rowY - 1, screenWidth - 4, legendHeight + 1);
      int box = Math.max(font.getHeight() - 4, 4);
      this.layoutPercentLabels(percents, box + 6);
      int boxX = this.labelX;

      for(int index = 0; index < 3; ++index) {
         graphics.setColor(this.outerColors[index]);
         graphics.fillRect(boxX, rowY + 2, box, box);
         graphics.setColor(this.innerColors[index]);
         graphics.fillRect(boxX + 1, rowY + 2 + 1, box - 2, box - 2);
         // Each legend label cycles through its wrapped lines once every 4096 ms.
         int line = ((int)System.currentTimeMillis() & 0xfff) * this.percentLabels[index].length >> 12;
         graphics.setColor(0);
         graphics.drawString(this.percentLabels[index][line], boxX + box + 4, rowY, 20);
         rowY += font.getHeight() + 2;
      }

   }

   /**
    * Draws one bar per recent day on a 0 to 12000 scale, labelled as score / 100, with today's bar
    * growing in and then cycling a date and score label. Day images sit under each bar, and
    * placeholders fill future columns.
    */
   public final void drawBarChart(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      drawBackground(graphics);
      Font font = this.smallFont;
      graphics.setFont(font);
      int usable = screenWidth - 4 - font.stringWidth("100");
      int[] spacings = new int[]{0, 9, 12, 15, 18, 21};
      int step = spacings[4];
      // Fixed 18-pixel columns. Example: width 176 with a 20-pixel label gives usable 152 and 152
      // / 18 - 1 = 7 columns, never more than 25.
      int columns = Math.min(-1 + usable / step, 25);
      int chartTop = 3 * font.getHeight() / 2;
      int chartBottom = screenHeight - MidiGameCanvas.getSoftKeyBarHeight();
      if (slotImages[3] != null) {
         chartBottom -= slotImages[3].getHeight();
      } else {
         chartBottom -= 2;
      }

      int axisX = 2 + font.stringWidth("100");
      graphics.setColor(darkTheme ? 0 : 16777215);
      graphics.fillRect(axisX + step / 2 - 2, chartTop, 2, chartBottom - chartTop);
      graphics.fillRect(axisX + step / 2 - 2, chartBottom - 2, axisX + step / 2 + columns * step - (axisX + step / 2) + 2, 2);

      for(int tick = 0; tick < 6; ++tick) {
         graphics.drawLine(axisX + step / 2 - 4, chartTop + tick * (chartBottom - chartTop) / 6, axisX + step / 2, chartTop + tick * (chartBottom - chartTop) / 6);
      }

      // At 1/3 and 2/3 of the height from the top the values are 8000 and 4000, shown as 80 and
      // 40.
      graphics.drawString("80", axisX + step / 2 - 4, chartTop + 1 * (chartBottom - chartTop) / 3, 24);
      graphics.drawString("40", axisX + step / 2 - 4, chartTop + 2 * (chartBottom - chartTop) / 3, 24);
      graphics.drawString("120", axisX + step / 2 - 4, chartTop + 2, 24);
      graphics.drawString(MidiGameCanvas.getString(157), axisX + step / 2, chartTop - font.getHeight(), 17);
      // Columns 1 to columns show the newest days, with today in the last column once at least
      // that many days have passed.
      int firstDay = Math.max(0, history[24][0] - columns);

      for(int row = 0; row < 25; ++row) {
         int column = history[row][0] - firstDay;
         if (column > 0 && column <= columns) {
            // Past days without results switch to count 4, which also picks the image drawn under
            // them.
            if (history[row][2] == 0 && row != 24) {
               history[row][2] = 4;
            }

            if (slotImages[3] != null) {
               graphics.drawImage(slotImages[history[row][2]], axisX + column * step, chartBottom, 17);
            }

            int barX = axisX + column * step;
            // Example: a chart 200 pixels high and a score of 6000 give a 98-pixel bar, clamped to
            // chartTop.
            int barTop = Math.max(chartTop, chartBottom - 2 - history[row][1] * (chartBottom - chartTop - 4) / 12000);
            graphics.setColor(10144241);
            if (row == 24) {
               // Today's bar grows over 3000 * score / 12000 ms, 1500 ms for 6000; half a second
               // later resultTimer jumps past 10000 and the label starts.
               int growTime = 3000 * history[row][1] / 12000;
               graphics.setColor(16580608);
               if (resultTimer > growTime + 500 && resultTimer < 10000) {
                  resultTimer = 10001;
               }

               if (resultTimer > 10000) {
                  Font labelFont = this.normalFont;
                  String[] lines = Menu.wrapText(MidiGameCanvas.getString(138) + MidiGameCanvas.getString(251) + " " + history[row][0] + "\\n" + MidiGameCanvas.getString(139) + MidiGameCanvas.getString(251) + " " + history[row][1] / 100, labelFont, Math.max(3 * step, 36));
                  // The label shows one line per second, drawn four times offset by a pixel in
                  // another colour as an outline.
                  int line = (resultTimer - 10000) / 1000 % lines.length;
                  int textX = Math.max(barX - labelFont.stringWidth(lines[line]) / 2, axisX + 2 * step / 3);
                  textX = Math.min(textX, screenWidth - 2 - labelFont.stringWidth(lines[line]));
                  graphics.setColor(16777215);
                  graphics.drawString(lines[line], textX + 1, barTop - labelFont.getHeight() - 1, 20);
                  graphics.drawString(lines[line], textX - 1, barTop - labelFont.getHeight() - 1, 20);
                  graphics.drawString(lines[line], textX, barTop - labelFont.getHeight() + 1 - 1, 20);
                  graphics.drawString(lines[line], textX, barTop - labelFont.getHeight() - 1 - 1, 20);
                  graphics.setColor(16580608);
                  graphics.drawString(lines[line], textX, barTop - labelFont.getHeight() - 1, 20);
               } else if (resultTimer < growTime) {
                  int fullHeight = history[row][1] * (chartBottom - chartTop - 4) / 12000;
                  barTop = chartBottom - 2 - fullHeight * resultTimer / growTime;
               }
            }

            graphics.fillRect(barX - step / 3, barTop, 2 * step / 3, chartBottom - 2 - barTop);
            graphics.setColor(0);
            graphics.drawRect(barX - step / 3, barTop, 2 * step / 3, chartBottom - 2 - barTop);
         }
      }

      if (slotImages[0] != null) {
         // When fewer days exist than columns, columns after today show slotImages[0].
         for(int column = history[24][0] + 1 - firstDay; column <= columns; ++column) {
            if (column > 0 && column <= columns) {
               graphics.drawImage(slotImages[0], axisX + column * step, chartBottom, 17);
            }
         }
      }

   }

   /**
    * Sets the progress bar to a percentage of progressMax and forces an immediate repaint,
    * clearing the input queue now and on the next tick. A percent of 0 starts a new 100-step run
    * and stops nested startGame progress.
    */
   public static void setProgress(int percent) {
      progressDirty = true;
      queueDirty = true;
      if (percent == 0) {
         progressMax = 100;
         progressEnabled = false;
      }

      // Example: during loading with progressMax 29, percent 50 gives 14.
      progressValue = percent * progressMax / 100;
      clearQueue();
      MidiGameCanvas.repaintScreen();
   }

   /**
    * Outside start-up and loading, draws a row of two-frame image cells; otherwise it draws a
    * plain bar over the intro art.
    */
   public static void drawProgressBar(Graphics graphics) {
      if (!starting && state != 5) {
         drawBackground(graphics);
      } else {
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
      }

      int percent = 100 * progressValue / (progressMax + 1);
      if (!starting && state != 5) {
         int cellWidth = progressImage.getWidth() / 2 + 4;
         int cells = (screenWidth - 4) / cellWidth;
         // Example: percent 50 over 10 cells gives filled 6, so cells 0 to 6 show the right frame
         // and the rest the left.
         int filled = percent * cells / 100 + 1;
         int left = (screenWidth - cells * cellWidth) / 2;

         for(int cell = 0; cell < cells; ++cell) {
            graphics.setClip(left + 2 + cell * cellWidth, 0, progressImage.getWidth() / 2, screenHeight);
            if (cell > filled) {
               graphics.drawImage(progressImage, left + 2 + cell * cellWidth, 3 * screenHeight / 4, 20);
            } else {
               graphics.drawImage(progressImage, left + 2 + cell * cellWidth - progressImage.getWidth() / 2, 3 * screenHeight / 4, 20);
            }
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
      } else {
         if (state == 5 && (images[1] != null || images[3] != null)) {
            drawIntro(graphics);
         }

         int barWidth = 4 * screenWidth / 5;
         int fill = barWidth * percent / 100;
         graphics.setColor(0);
         graphics.fillRect((screenWidth - barWidth) / 2 - 1, 4 * screenHeight / 5 + 2, barWidth + 2, 10);
         graphics.setColor(16777215);
         graphics.fillRect((screenWidth - barWidth) / 2, 4 * screenHeight / 5 + 3, fill, 8);
      }

   }

   /**
    * Shows images[0] for the first 3000 ms. After that it shows images[1] on a radial gradient
    * with images[3] below it, or images[3] alone, or the wrapped title text when neither image
    * exists.
    */
   public static void drawIntro(Graphics graphics) {
      if (introTicks < 3000) {
         graphics.drawImage(images[0], screenWidth / 2, screenHeight / 2, 3);
      } else if (images[1] != null && images[3] != null) {
         drawBackground(graphics);
         int[] outer = new int[]{(startColor & 16711680) >> 16, (startColor & 0xff00) >> 8, startColor & 255};
         int[] inner = new int[]{(endColor & 16711680) >> 16, (endColor & 0xff00) >> 8, endColor & 255};
         int maxRadius = images[1].getWidth() / 2;

         for(int radius = maxRadius; radius > 0; radius -= 3) {
            // Circles shrink by 3 pixels and blend from startColor at maxRadius toward endColor at
            // the centre. Example: maxRadius 30 and radius 15 gives each channel halfway between
            // the two colours.
            graphics.setColor(inner[0] + radius * (outer[0] - inner[0]) / maxRadius, inner[1] + radius * (outer[1] - inner[1]) / maxRadius, inner[2] + radius * (outer[2] - inner[2]) / maxRadius);
            graphics.fillArc(screenWidth / 2 - radius, 3 * screenHeight / 7 - radius, radius * 2, radius * 2, 0, 360);
         }

         graphics.drawImage(images[1], screenWidth / 2, 3 * screenHeight / 7, 3);
         // Anchor 33 is HCENTER | BOTTOM, so images[3] ends at the lower edge of images[1].
         graphics.drawImage(images[3], screenWidth / 2, 3 * screenHeight / 7 + images[1].getHeight() / 2, 33);
      } else if (images[3] != null) {
         graphics.drawImage(images[3], screenWidth / 2, 3 * screenHeight / 7, 3);
      } else {
         Font font = MidiGameCanvas.createFont(0, 1, 16);
         graphics.setFont(font);
         graphics.setColor(0);
         String[] lines = Menu.wrapText(MidiGameCanvas.getString(titleKey), font, screenWidth - 4);
         int lineHeight = font.getHeight() + 4;
         int textHeight = lines.length * lineHeight;

         for(int line = 0; line < lines.length; ++line) {
            graphics.drawString(lines[line], screenWidth / 2, (screenHeight - textHeight) / 2 + line * lineHeight, 17);
         }
      }

   }

   /**
    * Centres text 38 with images[2] above it, as a single block.
    */
   public final void drawHelp(Graphics graphics) {
      Font font = this.normalFont;
      graphics.setFont(font);
      graphics.setColor(0);
      String[] lines = Menu.wrapText(MidiGameCanvas.getString(38), font, screenWidth - 4);
      int lineHeight = font.getHeight() + 4;
      int textHeight = lines.length * lineHeight;
      int imageHeight = 0;
      if (images != null && images[2] != null) {
         imageHeight = images[2].getHeight() + 4;
      }

      int totalHeight = textHeight + imageHeight;
      if (images != null && images[2] != null) {
         graphics.drawImage(images[2], screenWidth / 2, (screenHeight - totalHeight) / 2, 17);
      }

      for(int line = 0; line < lines.length; ++line) {
         graphics.drawString(lines[line], screenWidth / 2, (screenHeight - totalHeight) / 2 + imageHeight + line * lineHeight, 17);
      }

   }

   /**
    * Shows score in hundredths with two decimals and the unit string. Example: 12345 gives 123.45
    * and 705 gives 7.05.
    */
   public static String formatScore(int score) {
      int fraction = score % 100;
      String fractionText = score % 100 < 10 ? "0" + fraction : Integer.toString(fraction);
      String text = score / 100 + "." + fractionText + " " + MidiGameCanvas.getString(157);
      return text;
   }

   /**
    * Channel 2 plays a sound effect and any other channel plays music; both are skipped while
    * actionPressed is set.
    */
   public final void playSound(int soundId, int loops, int channel) {
      if (!this.actionPressed) {
         if (channel == 2) {
            MidiGameCanvas.playSound(soundId, loops);
         } else {
            MidiGameCanvas.playMusic(soundId, loops);
         }

      }
   }
}
