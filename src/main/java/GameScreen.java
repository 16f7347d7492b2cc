/*
 * Runs one level of a digit-entry game as a state machine: update advances timers and the current
 * state, paint draws whatever that state shows, onKey routes key presses and soft commands, and
 * setState installs each state's soft commands before switching. A level loads its images one per
 * tick, shows an info panel, counts down, then loops through preparing an order (onEnter), taking
 * typed digits and scoring them in finishAttempt, which picks the state that follows. The level
 * clock (progress) runs down during orders and is refilled by streak bonuses; once it drops below
 * zero the level ends with a rating. Much of the state is static and shared: GameScreen2's slot,
 * progress and screen fields, and Balance tables indexed by slotOrder[currentSlot]. A demo mode
 * replays targetText on its own, lighting keypad keys as it goes.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen {

	/* GENERAL */

	public Image[] sprites;
	/**
	 * One entry per imageIds entry, loaded during the intro; it is sized from
	 * GameScreen2.progressMax as loadAssets leaves it, before the ten sprite steps are added.
	 */
	public Image[] pageImages;
	public int[] imageIds;
	public int state = SCREEN_STATE_INTRO;
	/**
	 * State that the menu's resume item returns to; set just before the menu opens.
	 */
	public int previousState = state;
	/**
	 * attempts grows on every finishAttempt call, correctCount only on correct ones; both appear
	 * in the end-of-level report.
	 */
	public int attempts, correctCount;

	/**
	 * Compared with GameScreen2.displayMode: light mode drops the score line from the report, and
	 * full mode with several players adds the player name to the level info.
	 */
	static final int DISPLAY_FULL = 0;
	static final int DISPLAY_LIGHT = 1;

	/**
	 * States 8 and 14 are not defined; LEVEL_BONUS_SALUTE, PREPARING_LEVEL and LEVEL_FAILURE have
	 * no case in update or paint here and fall to the default branch.
	 */
	public static final int SCREEN_STATE_INTRO = 0;
	public static final int SCREEN_STATE_LEVEL_INFO = 1;
	public static final int SCREEN_STATE_LEVEL_READY = 2;
	public static final int SCREEN_STATE_PAUSE_INFO = 3;
	public static final int SCREEN_STATE_PREPARING_LEVEL = 4;
	public static final int SCREEN_STATE_MENU = 5;
	public static final int SCREEN_STATE_LEVEL_BONUS_SALUTE = 6;
	public static final int SCREEN_STATE_LEVEL_FAILURE = 7;
	public static final int SCREEN_STATE_REPORT_FAILURE = 9;
	public static final int SCREEN_STATE_PREPARING_ORDER = 10;
	public static final int SCREEN_STATE_LEVEL_ORDER = 11;
	public static final int SCREEN_STATE_REPORT_BONUS = 12;
	public static final int SCREEN_STATE_REPORT_TIMEOUT = 13;
	public static final int SCREEN_STATE_LEVEL_WARNING = 15;
	public static final int SCREEN_STATE_FINAL = 16;
	public static final int SCREEN_STATE_FINAL_PHONE = 17;
	public static final int SCREEN_STATE_FINAL_MESSAGE = 18;

	/**
	 * awaitingInput is cleared by every setState and set again only for LEVEL_ORDER;
	 * interruptPending is consumed by update, and settingsChanged is raised when the menu changes
	 * the volume.
	 */
	public boolean awaitingInput = false, settingsChanged = false, interruptPending = false;
	public boolean autoPlay = false;
	/**
	 * Caption blinked over the board while the demo runs; reset loads it from the string table.
	 */
	public String message = "";
	// key codes that unlock the cheats when typed in the pause menu
	private final int[] CHEAT_SEQUENCE = {54, 51, 52, 51, 54, 52, 56, 55};
	/**
	 * The counter is the index of the next expected key in the sequence; each matching key refills
	 * the 1500 ms timer, and update clears the counter if the timer runs out first.
	 */
	public int cheatSequenceCounter = 0, cheatSequenceTimer = 1500;
	/**
	 * Set to 10 by the first action-35 press in an order and cleared only when the next order is
	 * prepared, so a second press in the same order grants the bonus.
	 */
	private int bonusTimerAlt = 0;

	/* SCORING */

	public String typedText;

	/**
	 * The answer for the current order; typedText is checked against it as a prefix and for
	 * equality.
	 */
	public String targetText = "";

	public boolean lastCorrect = false;

	/**
	 * Raw points during play; at level end it is scaled by the slot's score factor and converted
	 * with scoreToPercent before being shown.
	 */
	public int score = 0;
	/**
	 * Starts equal to maxProgress and grows with every addBonus, so it totals the level time
	 * granted; the report shows it divided by 1000 as seconds.
	 */
	public int elapsed = 0;

	public int pointsPerHit = 10;

	public int streak = 0, level = 0;
	/**
	 * Loaded per slot on reset.
	 */
	public int multiplier = 1;

	/**
	 * Animation clock in ms, wrapped at 1,000,000 (a multiple of 2000, so the 2000 ms caption
	 * blink stays in phase) and set to 0 by addBonus and showMessage to restart the HUD animation.
	 */
	public int frameTime = 0;

	/**
	 * Time spent in LEVEL_READY; the countdown and the switch to the first order both use a 3300
	 * ms span.
	 */
	public int introTime;
	/**
	 * Remaining level time in ms; drawn as the top bar, run down during orders, clamped at -1, and
	 * the level ends once it is below zero.
	 */
	public int progress;
	public static int maxProgress = 0;
	/**
	 * Level time still to be added to progress; tickProgress moves it over at five times the tick
	 * length.
	 */
	public int boost = 0;

	public boolean timed = false;

	public int timeRemaining;
	/**
	 * Per-character allowance: an order starts with length times this, and every key then refills
	 * it to one allowance.
	 */
	public static int timeLimit = 2000;

	public boolean bonusMode = false;
	public int bonusRemaining = 0;
	/**
	 * Length of the bonus screen shown before an order when bonusMode is set; reset reloads it per
	 * slot.
	 */
	public static int bonusLimit = 4000;
	
	public boolean canRetry = false;
	public int retryTimer = 0;
	/**
	 * retryDuration is static, so the 3/2 growth applied on each demo start (2000, 3000, 4500 ms)
	 * carries over to later screens.
	 */
	public static int retryDuration = 2000;
	
	public boolean canRefresh = false;
	public int refreshTimer = 0;
	/**
	 * Length of the closing-and-opening border transition after a skipped or refreshed order.
	 */
	public static int refreshDuration = 1500;
	
	/**
	 * When set, framed boards and centered tiles are clipped to the board rectangle instead of the
	 * whole screen.
	 */
	public boolean clipped = false;
	
	/**
	 * Recomputed by updateLayout from the screen size, the soft key bar and the HUD sprite size.
	 */
	public int boardX = 0, boardY = 0;
	public int boardWidth = 0, boardHeight = 0;
	public int hudX = 0, hudY = 0;
	public int hudSpriteWidth = 0, hudSpriteHeight = 0;
	public int footerHeight = 0;
	
	/**
	 * flashTimer counts down from 2000 while a hint is shown and keeps falling to -2000 before
	 * update sets it back to 0; new hints start only at 0, which gives a pause of about 2000 ms
	 * between them. Setting it to -1 ends a hint and starts that pause.
	 */
	public int flashTimer, flashIndex;
	public String[] flashMessages;
	
	/**
	 * Time spent in the current order; read for the idle hint and the fast-answer hint.
	 */
	public int idleTime = 0;
	
	/**
	 * Demo delay until the next character is typed; it may go negative, which is what triggers the
	 * next character.
	 */
	private int dropTimer = 0;
	/**
	 * Position in sourceText of the next character the demo types; restarted at every order.
	 */
	private int typeIndex = 0;
	/**
	 * The first demo character of an order waits dropIntervalMax, each later one dropInterval;
	 * both come from the slot's Balance entries.
	 */
	public int dropInterval = 500;
	public int dropIntervalMax = 800;
	/**
	 * Set for slots whose timed flag is false; the demo then shows the arrow pad instead of the
	 * keypad.
	 */
	public boolean untimed = false;
	
	public String sourceText;
	
	/**
	 * Per-digit highlight timers in ms for the demo keypad; update lowers all of them every tick
	 * and a digit lights while its value is above zero.
	 */
	public int[] digitCounts;
	{
		digitCounts = new int[10];
	}
	
	/**
	 * Clears every highlight so keys lit for the previous order do not carry over.
	 */
	public void setSourceText(String sourceText){
		for( int i = 0 ; i < digitCounts.length ; i++ ) digitCounts[i]=0;
		this.sourceText = sourceText;
	}
	
	/**
	 * typeIndex advances even when the character is rejected, so a rejected character still uses
	 * up one drop interval and yields "". Past the end of sourceText it keeps returning "".
	 */
	private String nextAcceptedChar(){
		
		if( typeIndex < sourceText.length()){
		
			String t = "" + sourceText.charAt(typeIndex++);

			if (isCharAllowed(t)) {
				return t;
			}
			
		}
		
		return "";
	}

	// lights up the keypad keys that autoplay has just pressed
	private void drawKeypad(Graphics g) {
		if (untimed) {
			drawArrowPad(g);
			return;
		}
		// Anchor 36 is Graphics.BOTTOM | RIGHT, so (x, y) is the lower right corner of the keypad
		// and of each highlight.
		int x = GameScreen2.screenWidth - 1 - 2 - sprites[0].getWidth();
		int y = boardY + sprites[0].getHeight();
		// With a HUD sprite the keypad is moved to a fixed height near the top instead of
		// following the board.
		if (sprites[4] != null) {
			y = 24 + sprites[0].getHeight();
		}
		g.drawImage(sprites[0], x, y, 36);
		int keyWidth = sprites[1].getWidth() + 1;
		int keyHeight = sprites[1].getHeight() + 2;
		for (int digit = 0; digit < 10; digit++) {
			if (digitCounts[digit] > 0) {
				int column;
				int row;
				if (digit == 0) {
					column = 1;
					row = 0;
				} else {
					int index = digit - 1;
					column = index % 3;
					row = 2 - index / 3 + 1;
				}
				g.drawImage(sprites[1], x + column * keyWidth + 5, y - row * keyHeight - 5, 36);
			}
		}
	}

	// lights up the arrows (keys 2, 4, 6, 8) that autoplay has just pressed
	private void drawArrowPad(Graphics g) {
		int x = GameScreen2.screenWidth - 1 - 2 - sprites[2].getWidth();
		int y = boardY;
		if (sprites[4] != null) {
			y = 24;
		}
		g.drawImage(sprites[2], x, y, 20);
		// Offsets place the four arrows as a cross: digit 2 gives arrow 0 at the top, 4 gives
		// arrow 1 on the left, 6 gives arrow 2 on the right and 8 gives arrow 3 at the bottom,
		// each a quarter-width tile of sprites[3].
		int[] offsetsX = {4 + sprites[3].getWidth() / 4, 4, 4 + 2 * sprites[3].getWidth() / 4, 4 + sprites[3].getWidth() / 4};
		int[] offsetsY = {4, 4 + sprites[3].getHeight(), 4 + sprites[3].getHeight(), 4 + 2 * sprites[3].getHeight()};
		for (int digit = 2; digit <= 8; digit += 2) {
			if (digitCounts[digit] > 0) {
				int arrow = digit / 2 - 1;
				drawTiles(g, arrow, sprites[3], x + offsetsX[arrow], y + offsetsY[arrow], 4, 1, false);
			}
		}
	}
	
	/**
	 * panel shows the text screens (info, report, warning, final message); buttonPanel is the
	 * pause menu.
	 */
	public Menu panel,buttonPanel;

	/**
	 * Set after the player or demo quits; it makes the next level info show only its short
	 * heading.
	 */
	public boolean gameEnded = false;

	public GameScreen2 game;

	public java.util.Random random = new java.util.Random();

	/**
	 * Recomputed by updateLayout; it decides where the board and bonus timer sit and whether the
	 * HUD shows outside the info screens.
	 */
	public boolean useCompactLayout = true;

	/**
	 * reset runs inside this constructor, so a subclass's loadAssets is called before that
	 * subclass's own field initializers and constructor body run.
	 */
	public GameScreen(GameScreen2 game) {
		this.game = game;
		reset();
	}

	/**
	 * Order matters: the Balance values and loadAssets must come before pageImages is sized from
	 * progressMax, and the ten extra progress steps are then added for the shared sprites loaded
	 * at the end of the intro.
	 */
	public final void reset() {

		autoPlay = false;
		gameEnded = false;

		message = MidiGameCanvas.getString(161);
		
		GameScreen2.setProgress(0);
		
		setState(SCREEN_STATE_INTRO);
		
		introTime = 0;
		boost=0;
		bonusLimit = Balance.bonusLimits[GameScreen2.slotOrder[GameScreen2.currentSlot]];
		maxProgress = Balance.maxProgresses[GameScreen2.slotOrder[GameScreen2.currentSlot]];
		// The level clock starts full and elapsed starts at the same amount.
		progress = maxProgress;
		elapsed = progress;
		multiplier = Balance.multipliers[GameScreen2.slotOrder[GameScreen2.currentSlot]];

		attempts = 0;
		score = 0;
		correctCount = 0;

		streak = 0;
		level = 0;

		typedText = "";
		
		GameScreen2.progressValue = 0;
		
		canRetry = false;
		timed = false;
		bonusMode = false;
		canRefresh = false;
		clipped = false;

		loadDifficulty();

		loadAssets();

		pageImages = new Image[GameScreen2.progressMax];
		// Adds ten steps to the shared progress count for the sprite ids loaded after the page
		// images.
		GameScreen2.progressMax += 10;
		sprites = new Image[10];

		panel = new Menu();
		panel.init(2,1,GameScreen2.screenWidth,GameScreen2.screenHeight,0,-1);
		
		buildButtons();
		
		flashTimer = 0;
		flashIndex = -1;
		// Hint texts indexed by flashIndex: 0 and 1 follow streak bonuses, 2 a half-finished
		// streak, 3 quick answers, 4 and 5 misses, and 6 to 8 come from the order loop's idle and
		// low-time checks.
		flashMessages = new String[]{MidiGameCanvas.getString(242),MidiGameCanvas.getString(243),MidiGameCanvas.getString(244),MidiGameCanvas.getString(245),MidiGameCanvas.getString(246),MidiGameCanvas.getString(247),MidiGameCanvas.getString(248),MidiGameCanvas.getString(249),MidiGameCanvas.getString(250)};
		
		MidiGameCanvas.clearCommands();

	}
	
	
	/**
	 * Reads the demo typing speed and the timed flag for the current slot; also called when the
	 * level info starts a demo.
	 */
	public final void loadDifficulty() {
		int index = GameScreen2.slotOrder[GameScreen2.currentSlot];
		this.dropIntervalMax = Balance.dropIntervalMaxes[index];
		dropInterval = Balance.dropIntervals[index];
		untimed = (Balance.timedFlags[index]) == false;		
	}


	/**
	 * The last argument of each item matches a code handled in update's menu case: 14 resumes, 6
	 * quits, 19 restarts as a demo and 16 reports a volume change on the image item at position 3.
	 */
	public final void buildButtons(){

		buttonPanel = new Menu();
		buttonPanel.init(0,5,GameScreen2.screenWidth,GameScreen2.screenHeight,0,-1);
		buttonPanel.setTitle(MidiGameCanvas.getString(48),null);
		buttonPanel.addItem(0,0,MidiGameCanvas.getString(49),65590,14);
		buttonPanel.addItem(1,0,MidiGameCanvas.getString(81),65588,6);
		buttonPanel.addItem(2,0,MidiGameCanvas.getString(158),65586,19);
		Image st1,st2;
		
		// The sound icon reflects whether sound effects are on; both entries of the state array
		// are the same image.
		if( MidiGameCanvas.getSfxVolume() != 0 ){
			st1 = st2 = MidiGameCanvas.loadImage(65580);
		}else{
			st1 = st2 = MidiGameCanvas.loadImage(65581);
		}

		Image[] states = new Image[]{st1, st2};

		buttonPanel.addImageItem(3,MidiGameCanvas.getString(132),states, GameScreen2.volumeLevel, 5, 16);

		buttonPanel.setFocus(13,1);

	}
	
	
	public abstract void loadAssets();
	public abstract void onTick(int delta);
	public abstract void drawFrame(Graphics g);
	public abstract void drawOverlay(Graphics g);

	public abstract void onAnswered(boolean correct);
	public abstract void onEnter();


	/**
	 * delta drives the animation clock, demo typing, the cheat window, the level clock and the
	 * order timer, while dt drives hints, retry, countdown, bonus and refresh timers.
	 */
	public final void update(int delta, int dt) {

		frameTime += delta;
		frameTime %= 1000000;
		// A running hint lasts until the timer goes below zero and then pauses another 2000 ms
		// before returning to 0, as no hint starts while the value is nonzero.
		if (flashTimer != 0) {
			flashTimer -= dt;
			if (flashTimer < -2000) {
				flashTimer = 0;
			}
		}
		// a pending interruption pauses the running game; other screens just reset their panels
		if( interruptPending ){
			// States not listed, such as PREPARING_ORDER, leave interruptPending set, so it is
			// handled on a later tick once the screen reaches a listed state.
			switch(state){
			case SCREEN_STATE_INTRO:
			case SCREEN_STATE_LEVEL_INFO:
			case SCREEN_STATE_PAUSE_INFO:
			case SCREEN_STATE_MENU:
			case SCREEN_STATE_FINAL:
			case SCREEN_STATE_FINAL_PHONE:
			case SCREEN_STATE_FINAL_MESSAGE:
				if( panel != null ) panel.offset=0;
				if( buttonPanel != null ) buttonPanel.offset=0;
				interruptPending = false;
				break;
			case SCREEN_STATE_LEVEL_READY:
			case SCREEN_STATE_REPORT_FAILURE:
			case SCREEN_STATE_LEVEL_ORDER:
			case SCREEN_STATE_REPORT_BONUS:
			case SCREEN_STATE_REPORT_TIMEOUT:
			case SCREEN_STATE_LEVEL_WARNING:
				previousState = state;
				setState(SCREEN_STATE_MENU);
				interruptPending = false;
				break;
			}
		}
		if (retryTimer > 0) {
			retryTimer -= dt;
		}
		
		// The demo wears down key highlights and its typing delay, and score is forced to 0 each
		// tick so a demo never scores.
		if( autoPlay ){
			dropTimer -= delta;
			for( int i = 0 ; i < digitCounts.length ; i++ ){
				digitCounts[i] -= delta;
			}
			score = 0;
		}
		
		if( cheatSequenceCounter > 0 ){
			cheatSequenceTimer -= delta;
			if( cheatSequenceTimer < 0 ){
				cheatSequenceCounter = 0;
				cheatSequenceTimer = 1500;
			}
		}
		
		switch (state) {

		case SCREEN_STATE_INTRO:
			// one image per tick: first the page images, then the ten shared sprites
			if (GameScreen2.progressValue < GameScreen2.progressMax-10) {
				// An id of -1 marks a page with no image; progressValue still advances.
				if (imageIds[GameScreen2.progressValue] != -1) {
					pageImages[GameScreen2.progressValue] = MidiGameCanvas.loadImage(imageIds[GameScreen2.progressValue]);
				}
				GameScreen2.progressValue++;
			}else{
				
				if( GameScreen2.progressValue < GameScreen2.progressMax){
					int[] ids = {65634,65635,65636,65637,65612,65614,65615,65613,65617,65616};
					// Maps the last ten steps onto the sprite list; with progressMax 25,
					// progressValue 15 gives index 0 and 24 gives index 9.
					int index = GameScreen2.progressValue+10-GameScreen2.progressMax;
					if( ids[index] != -1 ) sprites[index] = MidiGameCanvas.loadImage(ids[index]);
					GameScreen2.progressValue++;
					// Breaking here keeps resize from running until all ten sprites are loaded,
					// since it reads the HUD sprite size.
					break;
				}

				resize();

				if( autoPlay ){
					setState(SCREEN_STATE_PREPARING_ORDER);					
				}else{
					setState(SCREEN_STATE_LEVEL_INFO);
				}

			}

			break;
		case SCREEN_STATE_LEVEL_INFO:

			panel.tick(delta);
			
			break;
		case SCREEN_STATE_LEVEL_READY:
			introTime += dt;
			// The countdown runs 3300 ms, the same span drawCountdown divides into three digits.
			if (introTime > 3000 + 300) {
				setState(SCREEN_STATE_PREPARING_ORDER);
			}
			break;
		case SCREEN_STATE_PAUSE_INFO:
			panel.tick(delta);

			break;
		case SCREEN_STATE_MENU:

			// The result holds an event type in [0] and an item or result code in [1]; null means
			// nothing happened this tick.
			int[] res = buttonPanel.tick(delta);
			
			if( res != null && res[0] == 1){
				
				// reset sets the state back to INTRO, so the salute state lasts only inside this
				// step; gameEnded is set after reset because reset clears it.
				if (res[1] == 6 ){
					setState(SCREEN_STATE_LEVEL_BONUS_SALUTE);
					reset();
					gameEnded = true;
				}else if (res[1] == 19) {
					// reset clears autoPlay and timed, so the demo flags are set afterwards;
					// returning skips onTick for this tick.
					reset();
					autoPlay = true;
					timed = false;
					retryDuration = 3 * retryDuration / 2;

					return;
				}else if (res[1]==14){
					// Resuming from a player order abandons it: the blank answer is scored as a
					// miss, and the state finishAttempt chose is replaced by a fresh order.
					if( !autoPlay && (previousState==SCREEN_STATE_LEVEL_ORDER || previousState== SCREEN_STATE_REPORT_FAILURE || previousState == SCREEN_STATE_REPORT_BONUS ) ){
						typedText = "";
						finishAttempt();
						setState(SCREEN_STATE_PREPARING_ORDER);
					}else{
						setState(previousState);
					}
				}else if( res[1]==16 ){
					settingsChanged = true;
					
					GameScreen2.volumeLevel = buttonPanel.getChoice(3);
					GameScreen2.applyVolume(true, GameScreen2.volumeLevel);

					Image st1;
					
					if( MidiGameCanvas.getSfxVolume() != 0 ){
						st1 = MidiGameCanvas.loadImage(65580);
					}else{
						st1 = MidiGameCanvas.loadImage(65581);
					}

					Image[] states = new Image[]{st1, st1};

					buttonPanel.addImageItem(3,MidiGameCanvas.getString(132),states, GameScreen2.volumeLevel, 5, 16);
					int ii2 = buttonPanel.panelWidth, jj2 = buttonPanel.panelHeight;
					buttonPanel.resize(ii2, jj2);
					buttonPanel.refreshItem(3);
				}
			}else if( res != null && res[0] == 0 && res[1] == 13 ){
				setState(SCREEN_STATE_FINAL_MESSAGE);
				showMessage(MidiGameCanvas.getString(227),-1);
			}

			break;
		case SCREEN_STATE_REPORT_FAILURE:
			tickProgress(dt);
			// Setting -1 makes the HUD's retryTimer > 0 check fail, so the success or failure face
			// stops.
			if (retryTimer <= 0) {
				retryTimer = -1;
				setState(SCREEN_STATE_PREPARING_ORDER);
			}
			break;
		case SCREEN_STATE_PREPARING_ORDER:
			idleTime = 0;

			// The level is over once the clock has run out; the demo restarts the level instead of
			// reporting.
			if (progress < 0) {
				if (autoPlay) {
					setState(SCREEN_STATE_LEVEL_BONUS_SALUTE);
					reset();
					gameEnded = true;
					
					return;
				} else {
					// Example: scoreToPercent giving 4000 selects (4000+500)/1500 = 3, string 44;
					// below 1000 selects string 47, and 10000 or more is clamped to the last
					// entry, string 40.
					score = score * Balance.scoreFactors[GameScreen2.slotOrder[GameScreen2.currentSlot]] / 9;
					score = GameScreen2.scoreToPercent(score);
					int[] scoreTexts = new int[]{47, 46, 45, 44, 43, 42, 41, 40};
					int reportType = Math.min(scoreTexts.length-1, (score+500)/1500);
					String successString = MidiGameCanvas.getString(39);
					// Template values in order: rating text, correct answers, attempts and granted
					// seconds.
					String failString = MidiGameCanvas.formatTemplate(successString,new String[]{MidiGameCanvas.getString(scoreTexts[reportType])
																						,""+correctCount
																						,""+attempts
																						,""+elapsed/1000});
					if( GameScreen2.displayMode != DISPLAY_LIGHT ){
						String scoreString = MidiGameCanvas.getString(79);
						scoreString = MidiGameCanvas.formatTemplate(scoreString,new String[]{GameScreen2.formatScore(score)});
						failString += scoreString;
					}
					showMessage(failString, -1);
					// Pause info waits for the player, whose confirm key moves on to
					// PREPARING_LEVEL.
					setState(SCREEN_STATE_PAUSE_INFO);
					return;
				}
			}

			// The double-press bonus window applies to one order only.
			bonusTimerAlt = 0;

			updateLayout();
			tickProgress(dt);
			// targetText is read right after onEnter, so whatever onEnter leaves there is the new
			// order.
			onEnter();

			typedText = "";
			if (autoPlay){				
				setSourceText(targetText);
			}
			if (timed) {
				// Example: a four-character target with a 2000 ms allowance starts with 8000 ms.
				timeRemaining = targetText.length() * timeLimit;
			}
			// With bonusMode the bonus screen shows first, and its timer is set after setState;
			// expiry goes straight to LEVEL_ORDER with the same target.
			if (bonusMode) {
				setState(SCREEN_STATE_REPORT_BONUS);
				bonusRemaining = bonusLimit;
			} else {
				setState(SCREEN_STATE_LEVEL_ORDER);
			}

			break;
		case SCREEN_STATE_LEVEL_ORDER:
			
			// One demo character per drop interval; the key highlight lasts at most 400 ms, or
			// less if the slot's drop interval is shorter.
			if (autoPlay && dropTimer < 0) {

				String t = nextAcceptedChar();

				typedText = typedText+t;

				dropTimer = dropInterval;
				
				int digitString = GameScreen.parseNumber(t);
				
				if( digitString < 10 ){
					digitCounts[digitString] = Math.min(400, Balance.dropIntervals[ GameScreen2.slotOrder[GameScreen2.currentSlot]] );
				}

			}

			// A timed order's clock runs only after the first character is typed.
			if (!typedText.equals("") && timed) {
				timeRemaining -= delta;
			}

			if (timed && timeRemaining < 0) {
				finishAttempt();
			}
			
			// Untimed orders end on the full length or on the first wrong character; for target
			// "42" a typed "5" fails the prefix check at once.
			if ( !timed ){
				if (targetText.length() == typedText.length()) {
					finishAttempt();
				}else if ( !targetText.substring(0, typedText.length()).equals(typedText) ){
					finishAttempt();
				}
			}

			// The clock is clamped at -1 so PREPARING_ORDER sees a value below zero without it
			// growing further negative.
			progress = Math.max(-1, progress - delta);

			tickProgress(dt);

			// Hint 6 after 8 s without an answer while more than 8 s of level time remain, hint 7
			// while 2 to 6 s remain, and hint 8 under 0.1 s; each needs the hint timer idle at 0.
			idleTime += delta;
			if (idleTime > 8000
					&& progress > 8000 && flashTimer == 0) {
				flashIndex = 6;
				flashTimer = 2000;
			}

			if (progress > 2000 && progress < 5000 + 1000
					&& flashTimer == 0) {
				flashIndex = 7;
				flashTimer = 2000;
			}

			if (progress < 100 && flashTimer == 0) {
				flashIndex = 8;
				flashTimer = 2000;
			}

			break;
		case SCREEN_STATE_REPORT_BONUS:
			// The bonus screen keeps draining pending boost into the clock; the clock does not run
			// down here.
			bonusRemaining -= dt;
			tickProgress(dt);
			panel.tick(delta);
			if (bonusRemaining < 0) {
				setState(SCREEN_STATE_LEVEL_ORDER);
			}
			break;
		case SCREEN_STATE_REPORT_TIMEOUT:
			// Counts down the border transition, then prepares the next order.
			refreshTimer -= dt;
			if (refreshTimer < 0) {
				setState(SCREEN_STATE_PREPARING_ORDER);
			}

			break;
		case SCREEN_STATE_LEVEL_WARNING:

			panel.tick(delta);

			break;
		case SCREEN_STATE_FINAL_MESSAGE:

			panel.tick(delta);

			break;
		default:
			break;
		}
		
		// Runs after the state step on every tick except the two early returns that reset the
		// level.
		onTick(delta);

	}

	/**
	 * boost is replaced, not added to, so a bonus still draining is cut off; elapsed grows by the
	 * full amount at once. Restarting frameTime starts the bonus HUD animation from its first
	 * frame.
	 */
	public final void addBonus(int delta) {
		if( !autoPlay ) game.playSound(65542,1,2);
		frameTime = 0;
		boost = delta;

		elapsed+=delta;

	}
	
	// moves the pending boost into the progress bar
	public final void tickProgress(int delta){
		// Example: a boost of 3000 drains in 600 ms of ticks; progress is capped at maxProgress,
		// and boost above that cap is lost.
		if (boost > 0) {
			boost -= 5 * delta;
			progress += 5 * delta;
			progress = Math.min(progress, maxProgress);
		}
		if (boost < 0) {
			boost = 0;
		}
	}

	/**
	 * Compact layout needs GameScreen2.layoutMode 2 and any slot except 1, 2, 3 and 8. With
	 * padding2 at 4, the board starts 4 px down plus the HUD height and 4 px in compact layout, or
	 * plus 19 px otherwise.
	 */
	public final void updateLayout() {
		final int padding = 4;
		final int padding2 = Math.max(2, padding);

		useCompactLayout = true;

		if( GameScreen2.layoutMode != 2 || GameScreen2.slotOrder[GameScreen2.currentSlot] == 8
			|| GameScreen2.slotOrder[GameScreen2.currentSlot] == 3 
			|| GameScreen2.slotOrder[GameScreen2.currentSlot] == 2 
			|| GameScreen2.slotOrder[GameScreen2.currentSlot] == 1 
		){
			useCompactLayout = false;
		}

		boardY = 0;

		if (padding2 > 3){
			boardY += padding2;
		}

		if (sprites[4] != null) {

			if (useCompactLayout){
				boardY += hudSpriteHeight + padding2;
			}else{
				boardY += padding2 * 4 + 3;				
			}

			// With a HUD sprite, hudY is the HUD's bottom edge; drawHud and drawPanel subtract the
			// sprite height from it.
			hudY = hudSpriteHeight + padding2;

		} else {
			boardY += padding2 * 4 + 3;

			hudY = boardY;
		}

		// Board and footer heights leave room for the soft key bar and 8 px of padding below.
		boardHeight = GameScreen2.screenHeight
				- (boardY + MidiGameCanvas.getSoftKeyBarHeight() + (padding2 * 2));

		footerHeight = GameScreen2.screenHeight
				- (hudY + MidiGameCanvas.getSoftKeyBarHeight() + (padding2 * 2));

		// Horizontal margin is 12 px, or 16 px in compact layout, mirrored on both sides.
		int boardPadding = padding*3;

		if (useCompactLayout) {
			boardPadding += padding2;
		}

		boardX = boardPadding;

		// hudX is the HUD's right edge, 2 px from the screen side.
		hudX = GameScreen2.screenWidth - (padding2/2);

		boardWidth = GameScreen2.screenWidth - (boardPadding * 2);

	}

	public final void drawProgressBar(Graphics g) {

		// The board frame is skipped on the warning screen and drawn only when drawing is clipped
		// to the board.
		if (clipped && state != SCREEN_STATE_LEVEL_WARNING) {
			drawRoundedFrame(g, boardX, boardY, boardWidth, boardHeight, true, false, -1);
		}

		 if (sprites[4] != null) {
			 drawHud(g, hudX - hudSpriteWidth, hudY - hudSpriteHeight);
		 }

		int color = 7539978;
		int color2 = 11280179;
		
		int color4 = 16761820;
		int color5 = 16745656;
		int color6 = 14495854;
		
		// The bar colors cycle through three sets by currentSlot % 3.
		if (GameScreen2.currentSlot % 3 == 1) {
			color = 83594;
			color2 = 4421323;
			
			color4 = 12189695;
			color5 = 6350591;
			color6 = 5618687;			
		}else if (GameScreen2.currentSlot % 3 == 2) {
			color = 3607668;
			color2 = 5253041;
			
			color4 = 12758015;
			color5 = 10719487;
			color6 = 9141247;			
		}
		
		int progressWidth = GameScreen2.screenWidth - 16;

		// Example: on a 176 px screen the bar is 160 px wide, and half the level time left fills
		// 80 px.
		int fillWidth = progress * progressWidth / maxProgress;

		g.setColor(color);
		g.fillRect(4, 4, progressWidth + 8, 14);
		g.setColor(color2);
		g.fillRect(6, 6, progressWidth + 4, 10);
		g.setColor(color);
		g.fillRect(8, 8, progressWidth , 6);
		g.setColor(color4);
		g.fillRect(8, 8, fillWidth, 2);
		g.setColor(color5);
		g.fillRect(8, 10, fillWidth, 2);
		g.setColor(color6);
		g.fillRect(8, 12, fillWidth, 2);

		// While boost drains the fill blinks green, showing in the parts of each 900-unit cycle
		// above 300.
		if (boost % 900 > 300) {
			g.setColor(0xFF00);
			g.fillRect(8, 8, fillWidth, 6);
		}

	}

	public final void finishAttempt() {
		
		// Ends a hint that is showing so the result can trigger a new hint after the pause.
		if( flashTimer > 0 ) flashTimer = -1;
		
		attempts++;

		// An empty target never counts as correct, even against an empty answer.
		if (targetText.equals(typedText) && targetText.length() != 0) {

			correctCount++;
			streak++;

			int streakLength = Balance.streakLengths[GameScreen2.slotOrder[GameScreen2.currentSlot]];

			// Example: maxProgress 60000 and streakLength 5: streak 5 gives mult 1, level 1, a
			// bonus of 60000/6 = 10000; streak 10 gives 120000/9 = 13333; streak 15 gives
			// 180000/12 = 15000.
			if ((streak % streakLength) == 0 && !autoPlay) {
				level++;

				int mult = streak / streakLength;

				addBonus(mult * maxProgress / (3+mult+2*level));
				score += level*10;

				// After the third bonus the streak drops to 2*streakLength, so every later bonus
				// again has mult 3.
				if( mult == 3 ) streak = 2*streakLength;

				if( mult > 1 ){
					flashIndex = 0; flashTimer = 2000;
				}
				if( mult == 1 ){
					flashIndex=1; flashTimer=2000;
				}

			} else {
				if (!autoPlay) game.playSound(65539, 1, 2);

				if ( pointsPerHit > 13
						&& flashTimer == 0 && correctCount % 3 == 0) {
					flashIndex = 3;
					flashTimer = 2000;
				}
				// Hint 2 at the middle of a streak, e.g. the third correct answer when
				// streakLength is 5.
				if ( streak == (streakLength+1)/2 && flashTimer == 0){
					flashIndex = 2;
					flashTimer = 2000;
				}
				// A fast answer beats 700 ms plus 400 ms per character, 1900 ms for three
				// characters, checked on every third correct answer.
				if (idleTime < 700 + targetText.length()
						* 400 && flashTimer == 0 && correctCount % 3 == 0) {
					flashIndex = 3;
					flashTimer = 2000;
				}

			}

			score += pointsPerHit;

			onAnswered(true);

			lastCorrect = true;
		} else {

			// Blank answers, from a timeout or a skip, never raise these miss hints.
			if (streak > 1 && flashTimer == 0 && !typedText.equals("")) {
				flashIndex = 5;
				flashTimer = 2000;
			}

			if (streak == 0 && flashTimer == 0
					&& (attempts - correctCount) % 2 == 0 && !typedText.equals("")) {
				flashIndex = 4;
				flashTimer = 2000;
			}

			streak = 0;

			// Blank answers cost a quarter of pointsPerHit, wrong ones half: 2 or 5 points with
			// pointsPerHit 10.
			if(typedText.equals("")) score -= pointsPerHit / 4;
			else{
				if( !autoPlay ) game.playSound(65540, 1, 2);				
				score -= pointsPerHit / 2;
			}

			onAnswered(false);

			lastCorrect = false;

		}

		score = Math.max(0, score);
		
		// The first pending bonus in a game shows a one-time warning; then a wrong non-blank
		// answer with canRetry shows the failure report, canRefresh shows the transition, and
		// anything else goes to the next order.
		if( !game.warningShown && boost > 0 && !autoPlay ){
			setState(SCREEN_STATE_LEVEL_WARNING);
			game.warningShown = true;
			showMessage(MidiGameCanvas.getString(93), -1 );
		}else if( canRetry && !typedText.equals("")) {
			setState(SCREEN_STATE_REPORT_FAILURE);
			retryTimer = retryDuration;
		} else if( canRefresh ) {
			refreshTimer = refreshDuration;

			setState(SCREEN_STATE_REPORT_TIMEOUT);

		} else {
			setState(SCREEN_STATE_PREPARING_ORDER);
		}
		
		// If a hint started during this attempt, the failure report is held for at least 2000 ms
		// so the hint can be read.
		if( !autoPlay && state == SCREEN_STATE_REPORT_FAILURE && flashTimer > 0 ){
			retryDuration = Math.max(2000,retryDuration );
			retryTimer = retryDuration;
		}
		
	}

	public final void setState(int state) {
		
		// Commands are cleared before the switch, so each case installs only the soft commands its
		// state uses; this.state is assigned only after the case has run.
		awaitingInput = false;

		MidiGameCanvas.clearCommands();
		
		switch( state ){
		case SCREEN_STATE_LEVEL_INFO: {

			String warning = "";
			// The doubled backslash puts a two-character backslash-n sequence into the text, not a
			// Java newline.
			if( GameScreen2.displayMode == GameScreen.DISPLAY_FULL && game.playerCount > 1 ) warning = game.playerNames[game.resultCount]+"\\n";
			String levelName = MidiGameCanvas.getString(GameScreen2.slotNameKeys[GameScreen2.slotOrder[GameScreen2.currentSlot]]);
			String text;

			// After a quit only the heading is shown; string 51 is used once the demo was seen and
			// no demo is running, string 52 otherwise.
			if (gameEnded) {
				if( !autoPlay && game.demoShown[GameScreen2.currentSlot] ){
					text = warning+MidiGameCanvas.formatTemplate(MidiGameCanvas.getString(51),new String[]{levelName});
				}else{
					text = warning+MidiGameCanvas.formatTemplate(MidiGameCanvas.getString(52),new String[]{levelName});
				}
			} else {
				String intro;
				if( !autoPlay && game.demoShown[GameScreen2.currentSlot] ){
					intro = warning+MidiGameCanvas.formatTemplate(MidiGameCanvas.getString(51),new String[]{levelName});
				}else{
					intro = warning+MidiGameCanvas.formatTemplate(MidiGameCanvas.getString(52),new String[]{levelName});
				}
				text = intro
						+ "\\n\\n"
						+ (MidiGameCanvas.getString(24))+
						MidiGameCanvas.getString(251)+
						"\\n"+
						(MidiGameCanvas.getString(GameScreen2.slotDescKeys[GameScreen2.slotOrder[GameScreen2.currentSlot]]))
						+	"\\n\\n" + MidiGameCanvas.formatTemplate(MidiGameCanvas.getString(77),new String[]{""+Balance.streakLengths[GameScreen2.slotOrder[GameScreen2.currentSlot]]});
				if( timed ){
					text = text + "\\n\\n" + MidiGameCanvas.getString(80);
				}
			}

			showMessage(text, -1);
		
			// Commands 1 and 13 are the ones onKey's level info case handles: 1 starts the level,
			// 13 goes to LEVEL_FAILURE.
			MidiGameCanvas.setCommand(1,0);
			MidiGameCanvas.setCommand(13,0);
			
			break;
		}
		case SCREEN_STATE_PAUSE_INFO:
		case SCREEN_STATE_LEVEL_WARNING:
			MidiGameCanvas.setCommand(1,0);
			MidiGameCanvas.setCommand(107,0);	
			break;
		case SCREEN_STATE_MENU:
			buttonPanel.open();
			break;
		case SCREEN_STATE_REPORT_FAILURE:
		case SCREEN_STATE_REPORT_BONUS:
			// Command 9 opens the pause menu in onKey.
			MidiGameCanvas.setCommand(106,0);
			MidiGameCanvas.setCommand(9,0);
			break;
		case SCREEN_STATE_LEVEL_ORDER:
			// A new order accepts input, gives the demo its longer first delay and restarts demo
			// typing at the first character.
			awaitingInput = true;
			dropTimer = dropIntervalMax;
			typeIndex = 0;
			MidiGameCanvas.setCommand(9,0);
			MidiGameCanvas.setCommand(104,0);
			break;
		case SCREEN_STATE_FINAL_MESSAGE:
			// In onKey, command 2 leads to LEVEL_FAILURE and command 7 to the pause menu.
			MidiGameCanvas.setCommand(2,0);
			MidiGameCanvas.setCommand(7,0);
			break;
		default:
			break;
		}
		
		this.state = state;
		
		// During a demo the usual commands are replaced: 109 is the one onKey uses to stop the
		// demo.
		if( autoPlay && (this.state == SCREEN_STATE_LEVEL_ORDER || this.state == SCREEN_STATE_REPORT_BONUS || this.state == SCREEN_STATE_REPORT_FAILURE) ){
			MidiGameCanvas.clearCommands();
			MidiGameCanvas.setCommand(107,0);
			MidiGameCanvas.setCommand(109,0);
		}
		
		// Opening the menu ends a running hint.
		if( state == SCREEN_STATE_MENU && flashTimer > 0 ) flashTimer = -1;

		game.needsRedraw = true;

	}

	public final void paint(Graphics g) {
		switch (state) {
		case SCREEN_STATE_INTRO:
			GameScreen2.drawProgressBar(g);
			break;
		case SCREEN_STATE_LEVEL_INFO:
		case SCREEN_STATE_PAUSE_INFO:
		case SCREEN_STATE_FINAL_MESSAGE:
			drawPanel(g);
			break;
		case SCREEN_STATE_LEVEL_READY:
			drawCountdown(g);
			break;
		case SCREEN_STATE_MENU:
			GameScreen2.drawBackground(g);
			buttonPanel.draw(g, 0, 0);
			break;
		case SCREEN_STATE_REPORT_FAILURE:
			drawFrame(g);
			drawProgressBar(g);
			if (autoPlay) {
				drawKeypad(g);
			}
			break;
		case SCREEN_STATE_PREPARING_ORDER:
			// Before the first attempt there is no frame to draw yet, only the bar.
			if (attempts != 0) {
				drawFrame(g);
			}
			drawProgressBar(g);
			break;
		case SCREEN_STATE_LEVEL_ORDER:
			drawFrame(g);
			drawProgressBar(g);
			if (autoPlay) {
				drawKeypad(g);
			}
			break;
		case SCREEN_STATE_REPORT_BONUS:
			drawOverlay(g);
			drawProgressBar(g);
			drawBonusTimer(g);
			break;
		case SCREEN_STATE_REPORT_TIMEOUT:
			drawTimeoutTransition(g);
			drawProgressBar(g);
			break;
		case SCREEN_STATE_LEVEL_WARNING:
			drawPanel(g);
			drawProgressBar(g);
			break;
		default:
			break;
		}
		// blinking caption while autoplay runs
		if (autoPlay && frameTime % 2000 < 1000) {
			// && binds before ||, so the caption is skipped outside the order, bonus and failure
			// states, and also on the bonus screen of slot 9.
			if (state == SCREEN_STATE_REPORT_BONUS && GameScreen2.slotOrder[GameScreen2.currentSlot] == 9
					|| state != SCREEN_STATE_LEVEL_ORDER && state != SCREEN_STATE_REPORT_BONUS && state != SCREEN_STATE_REPORT_FAILURE) {
				return;
			}
			// Four copies shifted by 1 px draw an outline before the black text on top; anchor 17
			// is Graphics.TOP | HCENTER.
			g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
			Font font = game.boldFont;
			g.setFont(font);
			g.setColor(8441597);
			g.drawString(message, GameScreen2.screenWidth / 2 + 1, GameScreen2.screenHeight / 2 - font.getHeight() / 2, 17);
			g.drawString(message, GameScreen2.screenWidth / 2 - 1, GameScreen2.screenHeight / 2 - font.getHeight() / 2, 17);
			g.drawString(message, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 - font.getHeight() / 2 - 1, 17);
			g.drawString(message, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 - font.getHeight() / 2 + 1, 17);
			g.setColor(0);
			g.drawString(message, GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 - font.getHeight() / 2, 17);
		}
	}

	/**
	 * Not drawn on slot 2. Tile sheet sprites[8] holds 4x3 frames: with bonusLimit 4000, 1000 ms
	 * left gives tile 12 - 3 = 9.
	 */
	public final void drawBonusTimer(Graphics g) {
		if (GameScreen2.slotOrder[GameScreen2.currentSlot] != 2) {
			int radius = Math.min(GameScreen2.screenWidth, GameScreen2.screenHeight) / 20;
			int y = boardY + boardHeight - 2 * radius;
			if (sprites[4] != null) {
				if (useCompactLayout) {
					y = hudY - hudSpriteHeight / 2 - radius;
				} else {
					y = hudY - hudSpriteHeight + 4 + 3;
				}
			}
			int size = Math.max(4, radius);
			if (sprites[8] != null) {
				Image image = sprites[8];
				drawTiles(g, 12 - 12 * bonusRemaining / bonusLimit, image, GameScreen2.screenWidth / 2 - image.getWidth() / 8, y, 4, 3, false);
				return;
			}
			int color = 6863584;
			if (GameScreen2.currentSlot % 3 == 1) {
				color = 6863584;
			} else if (GameScreen2.currentSlot % 3 == 2) {
				color = 6863584;
			}
			g.setColor(color);
			g.fillArc(GameScreen2.screenWidth / 2 - size - 1, y - 1, 2 * size + 2, 2 * size + 2, 0, 360);
			g.setColor(29094);
			g.fillArc(GameScreen2.screenWidth / 2 - size, y, 2 * size, 2 * size, 0, 360);
			g.setColor(color);
			// The used part grows from 0 to 360 degrees; starting at (450 - sweep) % 360 makes it
			// end at 90 degrees, the top, so sweep 90 covers 0 to 90.
			int sweep = Math.min(360, 360 - 360 * bonusRemaining / bonusLimit);
			g.fillArc(GameScreen2.screenWidth / 2 - size - 1, y - 1, 2 * size + 2, 2 * size + 2, (450 - sweep) % 360, sweep);
		}
	}

	// black borders close in over the board and open again while the refresh timer runs
	public final void drawTimeoutTransition(Graphics g) {
		g.setColor(0);
		// The frame is drawn only in the first half; drawFrame may change the color, so black is
		// set again.
		if (refreshTimer > refreshDuration / 2) {
			drawFrame(g);
			g.setColor(0);
		}
		// The inset peaks at half the board when the timer is at half the duration; with 1500 ms,
		// the values 1500, 750 and 0 give insets of 0, half and 0.
		int insetX = (refreshDuration / 2 - Math.abs(refreshDuration / 2 - refreshTimer)) * boardWidth / refreshDuration;
		int insetY = (refreshDuration / 2 - Math.abs(refreshDuration / 2 - refreshTimer)) * boardHeight / refreshDuration;
		g.fillRect(boardX, boardY, boardWidth, insetY);
		g.fillRect(boardX, boardY, insetX, boardHeight);
		g.fillRect(boardX + boardWidth - insetX, boardY, insetX, boardHeight);
		g.fillRect(boardX, boardY + boardHeight - insetY, boardWidth, insetY);
	}

	public final void drawCountdown(Graphics g) {
		// Example: introTime 0, 1100 and 2200 give 3, 2 and 1, and 3300 gives 0; the tile used is
		// count - 1 in a 3x1 sheet.
		int count = 3 - 3 * introTime / 3300;
		if (sprites[5] != null) {
			g.drawImage(sprites[5], GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2, 3);
			if (sprites[6] != null) {
				int y = GameScreen2.screenHeight / 2 - sprites[5].getHeight() / 2 + 70;
				int x = GameScreen2.screenWidth / 2 - sprites[6].getWidth() / 6;
				drawTiles(g, count - 1, sprites[6], x, y, 3, 1, true);
				return;
			}
			g.setFont(game.boldFont);
			g.setColor(0);
			int y = GameScreen2.screenHeight / 2 - sprites[5].getHeight() / 2 + 70;
			int x = GameScreen2.screenWidth / 2;
			g.drawString(count + "", x, y, 17);
			return;
		}
		Font font = game.boldFont;
		g.setFont(font);
		g.setColor(16777215);
		// Fallback box is a white square twice the width of "00", framed and centered on the
		// screen.
		g.fillRect(GameScreen2.screenWidth / 2 - font.stringWidth("00"), GameScreen2.screenHeight / 2 - font.stringWidth("00"),
				2 * font.stringWidth("00"), 2 * font.stringWidth("00"));
		drawRoundedFrame(g, GameScreen2.screenWidth / 2 - font.stringWidth("00"), GameScreen2.screenHeight / 2 - font.stringWidth("00"),
				2 * font.stringWidth("00"), 2 * font.stringWidth("00"), false, false, -1);
		g.setColor(0);
		g.drawString(count + "", GameScreen2.screenWidth / 2, GameScreen2.screenHeight / 2 - font.getHeight() / 2, 17);
	}

	// draws a rounded frame around the rectangle; it flashes in the result color right after an answer
	public final void drawRoundedFrame(Graphics g, int x, int y, int width, int height, boolean highlight, boolean thin, int color) {
		g.setClip(0, 0, GameScreen2.screenWidth, GameScreen2.screenHeight);
		g.setColor(17287);
		// Default border is 8 px. In the first 900 ms of a failure report a highlighted frame
		// takes the result color and pulses every 300 ms: 12 px then 4 px, or 20 px then 4 px for
		// thin frames before the halving below.
		int border = 2 * Math.max(4, 2);
		int sinceAnswer = retryDuration - retryTimer;
		if (state == SCREEN_STATE_REPORT_FAILURE && highlight && sinceAnswer <= 900) {
			if (lastCorrect) {
				g.setColor(3204111);
			} else {
				g.setColor(15204352);
			}
			border = sinceAnswer % 600 < 300 ? thin ? 5 * border / 2 : 3 * border / 2 : border / 2;
		}
		// Thin frames halve the border with a 4 px floor: 8 becomes 4 and 20 becomes 10.
		if (thin) {
			int half = border / 2;
			border = Math.max(Math.max(4, 2), half);
		}
		if (color != -1) {
			g.setColor(color);
		}
		// Four side bars plus a half-circle at each corner round the outside of the rectangle.
		g.fillRect(x - border, y, border, height);
		g.fillRect(x + width, y, border, height);
		g.fillRect(x, y - border, width, border);
		g.fillRect(x, y + height, width, border);
		g.fillArc(x - border, y - border, 2 * border, 2 * border, 45, 180);
		g.fillArc(x + width - border, y - border, 2 * border, 2 * border, 315, 180);
		g.fillArc(x - border, y + height - border, 2 * border, 2 * border, 135, 180);
		g.fillArc(x + width - border, y + height - border, 2 * border, 2 * border, 225, 180);
	}

	/**
	 * type 0 is a key press, with action from MidiGameCanvas.mapKeyToAction; type 3 is a soft
	 * command, with k the command id.
	 */
	public final void onKey(int k,int type) {

		int action = 0;
		if (type == 0) {
			// Outside the text states key 53 is given action 0, so it cannot reach the action-53
			// branches and is typed as a digit.
			if (state != SCREEN_STATE_LEVEL_INFO && state != SCREEN_STATE_LEVEL_WARNING && state != SCREEN_STATE_MENU && state != SCREEN_STATE_PAUSE_INFO && state != SCREEN_STATE_FINAL_MESSAGE
					&& k == 53) {
				action = 0;
			} else {
				action = MidiGameCanvas.mapKeyToAction(k);
			}
		}
		
		// Command 109 or action 53 stops a running demo the same way the menu's quit item ends a
		// game.
		if( autoPlay && (state == SCREEN_STATE_REPORT_BONUS || state == SCREEN_STATE_LEVEL_ORDER || state == SCREEN_STATE_REPORT_FAILURE )
				&&
				( type==3 && k==109
					||
					type==0 && action == 53
				) ){
			setState(SCREEN_STATE_LEVEL_BONUS_SALUTE);
			reset();
			gameEnded = true;
			return;
		}
		
		// Any other key press is ignored while the demo types.
		if( type == 0 && autoPlay && (state == SCREEN_STATE_REPORT_BONUS || state == SCREEN_STATE_LEVEL_ORDER || state == SCREEN_STATE_REPORT_FAILURE ) ){
			return;
		}

		// The check runs before the window is opened, so a single press only opens it and the
		// second press in the same order adds 10000.
		if( GameScreen2.allUnlocked && type == 0 && action == 35 && state == SCREEN_STATE_LEVEL_ORDER
				&&
				bonusTimerAlt > 0
		  ){			
			addBonus(10000);
		}
		
		if( GameScreen2.allUnlocked && type == 0 && action == 35 && state == SCREEN_STATE_LEVEL_ORDER ){
			this.bonusTimerAlt = 10;
		}

		// Opening the menu costs 1000 ms of level time if more than 2000 ms remain.
		if( type == 3 && k == 9 ){
			if( progress > 2000 ) progress -= 1000;
			previousState = state;
			setState(SCREEN_STATE_MENU);
			return;
		}else if( type == 3 && k == 104 ||
				type == 0 && action == 53 && state == SCREEN_STATE_LEVEL_ORDER ){
			if(progress>2000) progress -= 500;
			setState(SCREEN_STATE_REPORT_TIMEOUT);
			typedText = "";
			finishAttempt();
			return;
		}else if( type == 3 && k == 103 ){
			setState(SCREEN_STATE_PREPARING_ORDER);
			autoPlay = true;
			timed = false;
			retryDuration = 3 * retryDuration / 2;
			return;
		}
		
		switch (state) {
		case SCREEN_STATE_LEVEL_INFO:
			if( type == 3 && k == 1
				||
				( type == 0 && action == 53 ) ){

				// On a slot's first start the demo runs before the countdown; the slot is marked
				// as shown either way.
				if (game.demoShown[GameScreen2.currentSlot]){
					setState(SCREEN_STATE_LEVEL_READY);
				}else{
					autoPlay = true;
					loadDifficulty();
					timed = false;
					setState(SCREEN_STATE_PREPARING_ORDER);
				}
				game.demoShown[GameScreen2.currentSlot] = true;
				return;
			}
			if( type == 3 && k == 13 ){
				setState(SCREEN_STATE_LEVEL_FAILURE);
				return;
			}
			panel.handleKey(k,type);
			return;
		case SCREEN_STATE_PAUSE_INFO:
			if( type == 3 && k == 1
					||
					( type == 0 && action == 53 ) ){
				setState(SCREEN_STATE_PREPARING_LEVEL);
				return;
			}
			panel.handleKey(k,type);
			return;
		case SCREEN_STATE_MENU:
			
				if( GameScreen2.allUnlocked && type == 0 && action == 42 ){
					progress = 1500;
				}

				// Each matching key moves on and refills the window; any other key press restarts
				// the sequence. The full sequence unlocks everything and rebuilds the menu.
				if( cheatSequenceTimer > 0 && k == CHEAT_SEQUENCE[cheatSequenceCounter] && type == 0 ){
					cheatSequenceCounter++;
					cheatSequenceTimer = 1500;
					if( cheatSequenceCounter == CHEAT_SEQUENCE.length ){
						GameScreen2.setProgress(0);
						GameScreen2.allUnlocked = true;
						game.buildMenu(11);
						GameScreen2.setProgress(100);
						buttonPanel.open();
						cheatSequenceCounter = 0;
					} 
				}else if( type == 0 ){
					cheatSequenceCounter = 0;
					cheatSequenceTimer = 1500;
				}
			
			// The menu still receives every key, including the ones that matched the sequence.
			buttonPanel.handleKey(k,type);
			return;
		case SCREEN_STATE_LEVEL_ORDER:

			if (state == SCREEN_STATE_LEVEL_ORDER
					&& typedText.length() < targetText.length() ) {

				// In timed orders key -8 or action 42 erases the answer and restarts the
				// allowance.
				if( timed && type == 0 && ( k==-8 || action == 42 ) ){
					typedText = "";
					timeRemaining = timeLimit;
					return;
				}

				// Every key refills the allowance, so after the first key each character gets one
				// timeLimit rather than the full order time.
				timeRemaining = timeLimit;

				String t = keyToChar(k,type,action);

				if (t.length() == 0) {
					return;
				}

				typedText = typedText+t;

				// The last character leaves 200 ms before update's timeout check ends the attempt.
				if( timed && typedText.length() == targetText.length() ){
					timeRemaining = 200;
				}

				// Each correct character of an untimed answer earns a point; a wrong one is caught
				// by update's prefix check on the next tick.
				if (!timed && (targetText.substring(0,
						typedText.length()).equals(typedText))
						&& !typedText.equals("") ) {
					score++;
					return;
				} 
			}

			break;
		case SCREEN_STATE_LEVEL_WARNING:
			if( type == 3 && k == 1
				||
				( type == 0 && action == 53 ) ){
				// Dismissing the warning continues as finishAttempt would have: the failure report
				// for a non-blank answer with canRetry, otherwise the next order.
				if( canRetry && !typedText.equals("")  ) {
					setState(SCREEN_STATE_REPORT_FAILURE);
					retryTimer = retryDuration;
					return;
				}
				setState(SCREEN_STATE_PREPARING_ORDER);
				return;
			}
			panel.handleKey(k,type);
			break;
		case SCREEN_STATE_FINAL_MESSAGE:
			
			if( type == 3 && k == 2
					||
					( type == 0 && action == 53 ) ){
				setState(SCREEN_STATE_LEVEL_FAILURE);
				return;
			}

			if( type == 3 && k == 7 ) {
			    setState(SCREEN_STATE_MENU);
			    return;
			}
			
			if( type == 0 ){
				panel.handleKey(k,type);
				return;
			}
			
			break;
		default:
			break;
		}

	}

	/**
	 * Key codes 48 to 57 are the characters '0' to '9'. On slots 1, 3, 4, 8 and 9 the arrow
	 * actions also type. Soft commands always give "".
	 */
	public final String keyToChar(int key,int type,int action) {

		String val = "";
		
		if (type == 0 ){

		    if (key == 48) {
				val = "0";
			} else if (key == 49) {
				val = "1";
			} else if (key == 50) {
				val = "2";
			} else if (key == 51) {
				val = "3";
			} else if (key == 52) {
				val = "4";
			} else if (key == 53) {
				val = "5";
			} else if (key == 54) {
				val = "6";
			} else if (key == 55) {
				val = "7";
			} else if (key == 56) {
				val = "8";
			} else if (key == 57) {
				val = "9";
			} else {
				// on these slots the arrow keys also type 2, 4, 6 and 8
				if( GameScreen2.slotOrder[GameScreen2.currentSlot] == 4 || GameScreen2.slotOrder[GameScreen2.currentSlot] == 8 
						|| GameScreen2.slotOrder[GameScreen2.currentSlot] == 9 || GameScreen2.slotOrder[GameScreen2.currentSlot] == 1
						|| GameScreen2.slotOrder[GameScreen2.currentSlot] == 3 ){
					if (action == 50) {
						val = "2";
					} else if (action == 52) {
						val = "4";
					} else if (action == 54) {
						val = "6";
					} else if (action == 56) {
						val = "8";
					}
				}
			}
		}
		if (val.equals("") || !isCharAllowed(val) ) {
			return "";
		}

		return val;
	}
	
	/**
	 * Accepts every character; both player typing and demo typing pass through this check.
	 */
	public boolean isCharAllowed(String val){
		return true;
	}
	
	/**
	 * Cuts tile index from a sheet of bx by by tiles, row by row: with bx 5, index 7 is column 2,
	 * row 1. The clip shows one tile and the whole sheet is drawn offset beneath it; trimming at
	 * the edges shrinks the clip but not the offset.
	 */
	public final void drawTiles(Graphics g, int index, Image sprite, int x, int y, int bx, int by,boolean centered){

		int targetRegionX2 = x;
		int targetRegionY2 = y;
		
		int lw = sprite.getWidth() / bx;
		int lh = sprite.getHeight() / by;
		
		// Centered tiles on a clipped board stay inside the board; all others stay 1 px inside the
		// screen.
		if( clipped && centered ){
			if( targetRegionX2 < boardX ){
				lw -= (boardX-targetRegionX2);
				targetRegionX2 = boardX;
			}
			if( targetRegionY2 < boardY ){
				lh -= (boardY-targetRegionY2);
				targetRegionY2 = boardY;
			}
			
			if( targetRegionX2+lw > boardX + boardWidth ) lw = boardX + boardWidth - targetRegionX2;
			if( targetRegionY2+lh > boardY + boardHeight ) lh = boardY + boardHeight - targetRegionY2;
		}else{
			if( targetRegionX2 < 1 ){
				lw -= (1-targetRegionX2);
				targetRegionX2 = 1;
			}
			if( targetRegionY2 < 1 ){
				lh -= (1-targetRegionY2);
				targetRegionY2 = 1;
			}
			
			if( targetRegionX2+lw > GameScreen2.screenWidth-1 ) lw = GameScreen2.screenWidth-1 - targetRegionX2;
			if( targetRegionY2+lh > GameScreen2.screenHeight-1 ) lh = GameScreen2.screenHeight-1 - targetRegionY2;
		}
		
		if( lh < 1 || lw < 1 ) return;
		
		g.setClip(targetRegionX2, targetRegionY2, lw, lh );
		 
		g.drawImage(sprite, x - index%bx * sprite.getWidth() / bx, y - index/bx * sprite.getHeight() / by, 20);
		
		g.setClip(0,0,GameScreen2.screenWidth,GameScreen2.screenHeight);
		
	}

	/**
	 * The digit sheet holds ten 5x2 tiles indexed by digit. Numbers over 999 recurse on the
	 * leading part drawn further left, so 1234 draws 12, then 3 and 4. Shifting y up by a quarter
	 * of the sheet centers a half-height tile on y.
	 */
	public final void drawNumber(Graphics g, Image sprite,int number, int x, int y,Font f, int color) {
		
		if( sprite == null && f != null ){
			g.setFont(f);
			g.setColor(color);
			g.drawString(number+"",x,y-f.getHeight()/2+0,17 );
			return;
		}
		
		if( sprite != null ){

			if (number > 999) {
				drawNumber(g,sprite,number / 100, x - (sprite.getWidth() / 5) - 1,y,f,color);
				drawTiles(g, (number % 100) / 10, sprite, x, y - sprite.getHeight() / 4, 5, 2,true);
				drawTiles(g, number % 10, sprite, x + sprite.getWidth() / 5 + 2, y - sprite.getHeight() / 4, 5, 2,true);
			} else if (number > 99) {
				drawTiles(g, number / 100, sprite, x - (3 * sprite.getWidth() / 10) - 2, y - sprite.getHeight() / 4, 5, 2,true);
				drawTiles(g, (number % 100) / 10, sprite, x - sprite.getWidth() / 10, y - sprite.getHeight() / 4, 5, 2,true);
				drawTiles(g, number % 10, sprite, x + sprite.getWidth() / 10 + 2, y - sprite.getHeight() / 4, 5, 2,true);
			} else if (number > 9) {
				drawTiles(g, number / 10, sprite, x - sprite.getWidth() / 5 - 1, y - sprite.getHeight() / 4, 5, 2,true);
				drawTiles(g, number % 10, sprite, x + 1, y - sprite.getHeight() / 4, 5, 2,true);
			} else {
				drawTiles(g, number, sprite, x - sprite.getWidth() / 10, y - sprite.getHeight() / 4, 5, 2,true);
			}
		
		}

	}

	public final void drawMessageBox(Graphics g, Image sprite) {

		// Nothing is drawn for an empty answer or a lone "-".
		if (typedText.equals("") || typedText.equals("-")) {
			return;
		}

		if( sprite == null){
			Font font = game.normalFont;

			g.setFont(font);

			// The font box is two lines high and as wide as " 9999 ", at the bottom center of the
			// board.
			int height = 2*font.getHeight();
			int width = font.stringWidth(" 9999 ");

			drawRoundedFrame(g, GameScreen2.screenWidth / 2- width / 2, boardY+boardHeight-height, width, height, true, false, -1);
			g.setColor(0);
			
			g.fillRect(GameScreen2.screenWidth / 2- width / 2, boardY+boardHeight-height, width, height);
			
			g.setColor(0xFFFFFF);
			g.drawString(typedText, GameScreen2.screenWidth / 2, boardY+boardHeight-(3*height) / 4, 17);
			
		}else{
			// The sprite box is one sheet high (two tile rows) and six tiles wide.
			int height = 2*sprite.getHeight() / 2;
			int width = 6*sprite.getWidth() / 5;
	
			drawRoundedFrame(g, GameScreen2.screenWidth / 2- width / 2, boardY+boardHeight-height, width, height, true, false, -1);
	
			g.setColor(0);
			
			g.fillRect(GameScreen2.screenWidth / 2- width / 2, boardY+boardHeight-height, width, height);
			
			drawNumber(g,sprite, parseNumber(typedText), GameScreen2.screenWidth / 2, boardY+boardHeight - height / 2,null,0);
		}
	}

	/**
	 * Each character adds its digit times a power of ten by position: "407" gives 400 + 0 + 7.
	 * Non-digit characters count as 0 but keep their place, "4a" gives 40, and an empty string
	 * gives 0.
	 */
	public static int parseNumber(String x) {
		int sum = 0;

		int len = x.length();

		for (int j = 0; j < len; j++) {
			int value = 0;

			for (int i = 0; i < "0123456789".length(); i++) {
				if (("0123456789").charAt(i) == x.charAt(j)) {
					value = i;
				}
			}
			for (int i = 0; i < len - j - 1; i++)
				value *= 10;

			sum += value;
		}

		return sum;
	}

	public final void showMessage(String text,int height) {
		panel.clear();
		// Replaces the panel's contents with one text item; restarting frameTime restarts the HUD
		// animation.
		panel.addItem(0,1,text,height,-1);
		frameTime = 0;
	}

	public final void drawPanel(Graphics g) {
		
		// Centered horizontally, with its top at the HUD's bottom edge.
		panel.draw(g,(GameScreen2.screenWidth-panel.panelWidth)/2,hudY );

		if (sprites[4] != null) {
			 drawHud(g, hudX-hudSpriteWidth, hudY-hudSpriteHeight);
		 }
		
	}

	public final void drawHud(Graphics g, int x, int y) {
		
		if( autoPlay ) return;

		// The frame list is chosen by situation: warning screen or pending boost, a running retry
		// (success or failure pair), the info screens (idle loop), and otherwise nothing unless
		// the layout is compact.
		int[] frames = new int[]{0,0,0,0,5};
		
		if( state != SCREEN_STATE_LEVEL_WARNING && boost<=0){

			if( retryTimer > 0 ){
				if( lastCorrect ){
					frames = new int[]{1,6};									
				}else if( !lastCorrect ){
					frames = new int[]{2,7};
				}
			}else if( state != SCREEN_STATE_LEVEL_INFO && state != SCREEN_STATE_PAUSE_INFO ){
				if( !useCompactLayout ) return;
			}else{
				frames = new int[]{0,4,9,4,5,0,4,9,4};
			}

		}else{
			frames = new int[]{3,8,8};
		}

		// Frames change every 300 ms: frameTime 1000 with the nine-frame idle list selects entry
		// 3.
		int val = frames[frameTime/300%frames.length];

		// The backdrop tile follows currentSlot % 3, like the bar colors.
		drawTiles(g, GameScreen2.currentSlot%3, sprites[7], x, y, 3, 1,false);

		drawTiles(g, val, sprites[4], x, y, 5, 2,false);
		// speech bubble with the current flash message
		if( flashTimer > 0 && flashIndex>=0 ){
			// Without a bubble sprite, tiles are taken as 5 px; the bubble must fit left of the
			// HUD with four tiles to spare.
			int imageWidth = 5;
			if( sprites[9] != null ) imageWidth = sprites[9].getWidth()/3;
			int maxWidth5 = x - 4*imageWidth;
			
			Font bg = MidiGameCanvas.createFont(0,1,0);
			
			int width = 9999;
			
			// Rounds the text width up to whole tiles plus one: 23 px with 5 px tiles gives 25. A
			// null message leaves 9999, which never fits.
			if( flashMessages[flashIndex] != null ) width = (1+bg.stringWidth(flashMessages[flashIndex])/imageWidth)*imageWidth;
			
			if( width < maxWidth5 ){
				if( sprites[9] != null ){
					
					// Left cap, middle tiles stepping right, and a right cap at x - imageWidth;
					// the last middle tile is pulled back to end where the right cap begins.
					int dx = x-imageWidth-width;
					
					drawTiles(g,0, sprites[9], dx-imageWidth, y+hudSpriteHeight/2-(sprites[9].getHeight())/2 ,3, 1,false);
					for( ; dx < x - imageWidth ; dx+=imageWidth ){
						if( dx+imageWidth > x-imageWidth ) dx = x - 2*imageWidth;
						drawTiles(g,1, sprites[9], dx, y+hudSpriteHeight/2-(sprites[9].getHeight())/2 ,3, 1,false);
					}
					drawTiles(g,2, sprites[9], x-imageWidth, y+hudSpriteHeight/2-(sprites[9].getHeight())/2 ,3, 1,false);
				}else{
					g.setColor(0xFFFFFF);
					g.fillRoundRect(x-2*imageWidth-width, y+hudSpriteHeight/2-(bg.getHeight()), width+2*imageWidth, 2*bg.getHeight(), imageWidth, imageWidth);
				}
				g.setColor(0);
				g.setFont(bg);
				// Centers the text within the rounded width.
				int start = (width-bg.stringWidth(flashMessages[flashIndex]))/2;
				g.drawString(flashMessages[flashIndex], x-1*imageWidth-width+start, y+hudSpriteHeight/2-(bg.getHeight())/2,20);

			}
		}

	}

	/**
	 * HUD frame size is one tile of the 5x2 sheet; updateLayout needs it, and the panels are then
	 * sized to the new layout.
	 */
	public final void resize() {
		if( sprites[4] != null ){
			hudSpriteWidth = sprites[4].getWidth()/5;
			hudSpriteHeight = sprites[4].getHeight()/2;
		}else if( sprites[4] != null ){
			hudSpriteWidth = sprites[4].getWidth()/3;
			hudSpriteHeight = sprites[4].getHeight()/1;
			
		}
		updateLayout();
		
		if( panel != null ) panel.resize(boardWidth,footerHeight);
		if( buttonPanel != null ) buttonPanel.resize(GameScreen2.screenWidth,GameScreen2.screenHeight);
	}

	
	public final void drawBackground(Graphics g,int x,int y,int w,int h,int index){
		
		// Sets the clip to the board and leaves it in place after drawing.
		if( clipped ) g.setClip(boardX,boardY,boardWidth,boardHeight);
		
		int[] color = new int[]{0xFFFF,0xFFFF00,0xFF00FF,0xAAAAAA};
		
		if( index < 0 ){
			g.setColor(0xFFFFFF);
			g.fillRect(x,y,w,h);
		}else{
			// The fill color is index / 3 and the circle color is index % 3, raised by one when it
			// would equal the fill, so the two always differ: index 4 fills color 1 and draws
			// color 2.
			int val2 = index/3;
			g.setColor(color[val2]);

			g.fillRect(x,y,w,h);
			
			int val1 = index%3;
			
			if( val1 >= val2 ) val1++;
			
			g.setColor(color[val1]);
			g.fillArc(x+4,y+4,w-8,h-8,0,360);
		}
		
	}

}
