/*
 * Provides a static front end over one full-screen GameCanvas that the whole game shares. It
 * forwards key events to the GameMidlet and loads images, sounds and localized strings out of
 * packed resource files. It keeps one music Player and one sound Player, saves byte arrays in
 * record stores, and draws two soft-key labels over each repainted frame. A packed id carries a
 * file selector in its high 16 bits and an entry index in its low 16 bits; loadResource caches the
 * last file read in resourceData, and extractEntry slices entries out of it. setEngine must run
 * first to create the canvas, then loadTables to read settings, find the languages and create the
 * command cache and font.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MidiGameCanvas extends GameCanvas implements PlayerListener
{
    private static GameMidlet	engine;
    /**
     * Describes the left soft-key slot: the command id (-1 when empty), its label or image, and
     * the priority value that setCommand compares against.
     */
    private static int		leftId;
    private static String	leftLabel;
    private static Image	leftImage;
    private static int		leftValue;
    private static int		rightId;
    private static String	rightLabel;
    private static Image	rightImage;
    private static int		rightValue;
    /**
     * Keys are command ids tagged in bit 24 and above. The plain id maps to the value, id | 1 <<
     * 24 to the label, id | 2 << 24 to the image and id | 3 << 24 to the priority. Ids must stay
     * below 1 << 24 or the tags collide.
     */
    private static Hashtable	commandCache;
    private static Font		font;
    private static MidiGameCanvas canvas;
    /**
     * Indexed by getMediaTypeIndex, which returns 0, so every player is created as "audio/midi".
     */
    private static final String[] mimeTypes = {"audio/midi", "audio/wav", "audio/amr", "audio/mpeg"};

    private static Player	musicPlayer;
    private static Player	soundPlayer;
    /**
     * soundPlayerId and soundLoops let resumeSound rebuild the sound player after it has been
     * closed.
     */
    private static int		soundPlayerId;
    private static int		musicVolume;
    private static int		sfxVolume;
    private static int		soundLoops;

    /**
     * Mode 0 reads resource files from the JAR and mode 1 reads record stores of the same name; a
     * static int starts at 0.
     */
    private static int		resourceMode;
    private static String	currentResource;
    /**
     * Holds the whole of currentResource: a 4-byte big-endian total length, a 4-byte entry count,
     * one 4-byte start offset per entry, and then the entry data.
     */
    private static byte[]	resourceData;
    private static int		currentLanguage;
    private static String[]	languageCodes;

    // string table used by this game
    private static String[]	settings;

    /**
     * One row per language: [0] is its display name (string 0) and [1] is string 3 of its table.
     */
    private static String[][]	languages;

    public MidiGameCanvas()
    {
	// Passing false keeps key events flowing to keyPressed, keyReleased and keyRepeated instead of
	// suppressing game keys.
	super(false);
	setFullScreenMode(true);
    }

    // ===== Input =====

    public final void keyPressed(int keyCode)
    {
	// -21 and -22 act as the left and right soft keys. Each fires the command id assigned to its
	// side with state 3, and does nothing when that side is empty. Other keys go to the engine
	// with state 0; releases use 1 and repeats use 2.
	if (keyCode == -21)
	{
	    if (leftId != -1) engine.handleKey(leftId, 3);
	} else if (keyCode == -22) {
	    if (rightId != -1) engine.handleKey(rightId, 3);
	} else {
	    engine.handleKey(keyCode, 0);
	}
	// After every key event, the midlet is asked to skip its next update.
	GameMidlet.skipNextUpdate();
    }

    private static void stopPlayer(Player p)
    {
	// Closing releases the player's resources; any error raised while closing is ignored.
	if (p != null) try { p.close(); } catch (Exception ex) {}
    }

    public static int screenHeight()
    {
	return canvas.getHeight();
    }

    public static byte[] loadRecord(String name)
    {
	byte[] data = null;
	try {
	    RecordStore rs = RecordStore.openRecordStore(name, false);
	    // Reads record id 1, which is the only record in a store that saveRecord has just
	    // recreated. A missing store or any other error returns null.
	    data = rs.getRecord(1);
	    rs.closeRecordStore();
	} catch (Exception ex) {}
	return data;
    }

    public static void setMusicVolume(int v)
    {
	musicVolume = v;
	// A volume of zero stops the music at once. Raising the volume again restarts nothing;
	// playMusic must be called.
	if (musicVolume == 0) stopMusic();
    }

    private static byte[] loadItemBytes(int packedId)
    {
	byte[] data = null;
	if (packedId != -1) {
	    int prefix = packedId >>> 16;
	    int idx = packedId & 65535;
	    // Prefix 0 names the file after the decimal index itself; any other prefix names file "r"
	    // plus the prefix. For example, (1 << 16) | 68 reads entry 68 of file "r1".
	    String resourceName = prefix == 0 ? "" + idx : "r" + prefix;
	    loadResource(resourceName);
	    if (resourceData != null) data = extractEntry(idx);
	}
	return data;
    }

    private static Player startPlayer(int packedId, int loopCount, int volume)
    {
	Player p = null;
	try {
	    // If createPlayer returns null, the getState call throws and the exception is caught, so
	    // this method returns null too.
	    p = createPlayer(packedId);
	    if (p.getState() != Player.PREFETCHED)
	    {
		p.prefetch();
	    }
	    p.setLoopCount(loopCount);
	    VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
	    // The level is volume × 20 on VolumeControl's 0..100 scale, so volume 5 reaches 100.
	    if (vc != null) vc.setLevel(volume * 20);
	    p.start();
	} catch (Exception ex) {}
	return p;
    }

    public static int getCurrentLanguage()
    {
	return currentLanguage;
    }

    public static String[][] getLanguages()
    {
	return languages;
    }

    /**
     * An entry's length is the distance to the next entry's offset, or to the end of the data for
     * the last entry. With offsets 20 and 50 for entries 0 and 1, entry 0 is 30 bytes.
     * loadResource must have succeeded first, and index must be below the entry count.
     */
    private static byte[] extractEntry(int index)
    {
	int totalSize = resourceData.length;
	int count = readInt(4);
	int offset = readInt(8 + index * 4);
	int size;
	if (index == count - 1) {
	    size = totalSize - offset;
	} else {
	    size = readInt(8 + index * 4 + 4) - offset;
	}
	byte[] entry = new byte[size];
	System.arraycopy(resourceData, offset, entry, 0, size);
	return entry;
    }

    /**
     * A single argument replaces "%U"; several arguments replace "%0U", "%1U" and so on, in order.
     * replaceToken searches only once, so just the first occurrence of each token changes:
     * "%0U/%1U" with {"3","9"} gives "3/9". On any exception, the template is returned as far as
     * it got.
     */
    public static String formatTemplate(String template, String[] args)
    {
	try {
	    if (args.length == 1) {
		template = replaceToken(template, "%U", args[0]);
	    } else {
		for (int i = 0; i < args.length; i++) {
		    template = replaceToken(template, "%" + i + "U", args[i]);
		}
	    }
	} catch (Exception ex) {}
	return template;
    }

    public static void repaintScreen()
    {
	// Draws the engine's frame and then the soft-key labels over it into the GameCanvas off-screen
	// buffer, and then flushes that buffer to the display.
	Graphics g = canvas.getGraphics();
	engine.paint(g);
	drawHud(g);
	canvas.flushGraphics();
    }

    public final void showNotify() {}

    public static Image loadImage(int packedId)
    {
	Image img = null;
	if (packedId != -1) {
	    byte[] data = loadItemBytes(packedId);
	    // Returns null for id -1 or when the entry can't be loaded; errors from createImage are
	    // not caught here.
	    if (data != null) img = Image.createImage(data, 0, data.length);
	}
	return img;
    }

    public static void clearCommands()
    {
	// -1 marks a slot as empty for keyPressed and drawHud.
	leftId = -1;
	leftImage = null;
	leftLabel = null;
	rightId = -1;
	rightImage = null;
	rightLabel = null;
    }

    private static void loadResource(String name)
    {
	// Acts as a one-file cache: asking again for the loaded file costs nothing, while switching
	// between two files rereads each one.
	if (name.equals(currentResource)) return;
	currentResource = name;
	try {
	    switch (resourceMode)
	    {
	    case 0: {
		InputStream is = canvas.getClass().getResourceAsStream(name);
		// The first four bytes give the total size, which counts those four bytes too, so the body
		// read starts at offset 4 and bytes 0..3 of the new buffer stay zero.
		resourceData = new byte[4];
		is.read(resourceData, 0, 4);
		int size = readInt(0);
		resourceData = new byte[size];
		int offset = 4;
		while (offset < size) {
		    offset += is.read(resourceData, offset, size - offset);
		}
		is.close();
		break;
	    }
	    case 1:
		resourceData = loadRecord(name);
		break;
	    }
	} catch (Exception ex) {
	    // Clearing the name makes the next request retry the load instead of hitting the cache.
	    currentResource = null;
	    resourceData = null;
	}
    }

    public static int mapKeyToAction(int keyCode)
    {
	// Digit keys, '*' (42) and '#' (35) pass through unchanged.
	if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35) {
	    return keyCode;
	}

	int result = 0;
	try {
	    result = canvas.getGameAction(keyCode);
	} catch (Exception ex) {}

	if (result != 0) {
	    // Canvas game actions become keypad codes: FIRE (8) becomes '5', UP (1) '2', DOWN (6) '8',
	    // LEFT (2) '4' and RIGHT (5) '6'. Any other action gives 0.
	    if (result == 8) {
		result = 53;
	    } else if (result == 1) {
		result = 50;
	    } else if (result == 6) {
		result = 56;
	    } else if (result == 2) {
		result = 52;
	    } else if (result == 5) {
		result = 54;
	    } else {
		result = 0;
	    }
	}
	return result;
    }

    public static int getSoftKeyBarHeight()
    {
	// The font height plus 6 pixels of padding.
	return font.getHeight() + 2 + 2 + 2;
    }

    public static int getSfxVolume()
    {
	return sfxVolume;
    }

    public final void paint(Graphics g) { super.paint(g); }

    public static void registerCommand(int id, int value, Image img, int extra)
    {
	// The label is looked up now through getString(value) in the current language; setCommandLabel
	// can replace it later.
	commandCache.put(new Integer(id), new Integer(value));
	commandCache.put(new Integer(id | (1 << 24)), getString(value));
	if (img != null) {
	    commandCache.put(new Integer(id | (2 << 24)), img);
	}
	commandCache.put(new Integer(id | (3 << 24)), new Integer(extra));
    }

    public static Scoreboard createScoreboard()
    {
	return new Scoreboard();
    }

    public final void playerUpdate(Player p, String event, Object data) {}

    public static String getString(int packedId)
    {
	String str = null;
	if (packedId != -1) {
	    try {
		int prefix = packedId >>> 16;
		int idx = packedId & 65535;
		// The file name joins the language number and the id's prefix, so language 1 with prefix 2
		// reads "l1_2".
		String file = "l" + currentLanguage + "_" + prefix;
		loadResource(file);
		byte[] data = extractEntry(idx);
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		// Entries hold strings in DataOutput.writeUTF form: a two-byte length followed by modified
		// UTF-8. Any failure, including a missing language file, gives null, which loadTables uses
		// to find the end of the language list.
		str = dis.readUTF();
		dis.close();
	    } catch (Exception ex) {}
	}
	return str;
    }

    public final void keyReleased(int keyCode)
    {
	// Soft-key releases are dropped; other releases go to the engine with state 1.
	if (keyCode == -21 || keyCode == -22) {}
	else engine.handleKey(keyCode, 1);
	GameMidlet.skipNextUpdate();
    }

    private static void resumeSound()
    {
	if (sfxVolume != 0 && soundPlayer != null) {
	    try {
		// A closed player can't be restarted, so it is rebuilt from the stored id and loop count;
		// a player that was only stopped simply resumes.
		if (soundPlayer.getState() == Player.CLOSED) {
		    soundPlayer = startPlayer(soundPlayerId, soundLoops, sfxVolume);
		} else {
		    soundPlayer.start();
		}
	    } catch (Exception ex) {}
	}
    }

    public static int screenWidth()
    {
	return canvas.getWidth();
    }

    public final void keyRepeated(int keyCode)
    {
	if (keyCode == -21 || keyCode == -22) {}
	else engine.handleKey(keyCode, 2);
	GameMidlet.skipNextUpdate();
    }

    public static void playSound(int packedId, int loopCount)
    {
	if (sfxVolume != 0 && packedId != -1) {
	    // Music and sound never play at the same time: the music and any earlier sound are closed
	    // first.
	    stopMusic();
	    stopSoundPlayer();
	    soundLoops = loopCount;
	    soundPlayer = startPlayer(packedId, loopCount, sfxVolume);
	    soundPlayerId = packedId;
	}
    }

    public static void saveRecord(String name, byte[] data)
    {
	try {
	    // Deleting first means the new store's only record gets id 1, which is the id loadRecord
	    // reads. Null data just deletes the store.
	    RecordStore.deleteRecordStore(name);
	} catch (Exception ex) {}
	if (data != null) {
	    try {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		rs.addRecord(data, 0, data.length);
		rs.closeRecordStore();
	    } catch (Exception ex) {}
	}
    }

    /**
     * Places a registered command in a soft-key slot. An unregistered id throws
     * NullPointerException when its priority is unboxed. Slot 1 forces the left side, slot 0
     * chooses from the priority, and any other slot forces the right side.
     */
    public static void setCommand(int id, int slot)
    {
	String str = (String) commandCache.get(new Integer(id | (1 << 24)));
	Image img = (Image) commandCache.get(new Integer(id | (2 << 24)));
	int value = ((Integer) commandCache.get(new Integer(id | (3 << 24)))).intValue();
	boolean assignLeft = true;
	int replaceId = -1;

	if (slot == 0) {
	    // Priority 0 or 1 prefers the left. If the left holds a higher priority value, that
	    // command moves right (slot 3) and the new one goes left; otherwise the new command takes
	    // the right. For example, if left holds id 7 at priority 1 and id 9 arrives at priority 0,
	    // id 7 moves right and id 9 goes left.
	    if (value == 0 || value == 1) {
		if (leftId != -1) {
		    if (value < leftValue) {
			replaceId = leftId;
		    } else {
			assignLeft = false;
		    }
		}
	    } else {
		// Priority 2 and above prefers the right. It takes the right when it is empty, or pushes a
		// lower-valued right command to the left (slot 1). When the right holds an equal or higher
		// value, the new command goes left instead.
		if (rightId == -1) {
		    assignLeft = false;
		} else if (value > rightValue) {
		    replaceId = rightId;
		    assignLeft = false;
		}
	    }
	    if (replaceId != -1) {
		// Both slots are emptied before the displaced command is placed again, so the command on
		// the other side is lost. The recursive call passes slot 1 or 3, which places directly
		// without recursing further.
		clearCommands();
		if (assignLeft) {
		    setCommand(replaceId, 3);
		} else {
		    setCommand(replaceId, 1);
		}
	    }
	} else if (slot != 1) {
	    assignLeft = false;
	}

	if (assignLeft) {
	    leftId = id;
	    leftImage = img;
	    leftLabel = str;
	    leftValue = value;
	} else {
	    rightId = id;
	    rightImage = img;
	    rightLabel = str;
	    rightValue = value;
	}
    }

    public static void stopSound()
    {
	if (soundPlayer != null) {
	    // The player is stopped, not closed, so resumeSound can continue it.
	    try { soundPlayer.stop(); } catch (Exception ex) {}
	}
    }

    public static void setCurrentLanguage(int idx)
    {
	currentLanguage = idx;
    }

    public static void showScreen(boolean repaint)
    {
	if (repaint) {
	    // When the flag is false, the display is left as it is.
	    Display.getDisplay(engine).setCurrent(canvas);
	}
    }

    public static void stopMusic()
    {
	stopPlayer(musicPlayer);
	musicPlayer = null;
    }

    public static void playMusic(int packedId, int loopCount)
    {
	if (musicVolume != 0 && packedId != -1) {
	    stopSoundPlayer();
	    stopMusic();
	    musicPlayer = startPlayer(packedId, loopCount, musicVolume);
	}
    }

    public static void setSfxVolume(int v)
    {
	sfxVolume = v;
	if (sfxVolume == 0) {
	    stopSoundPlayer();
	} else {
	    // Closing the current sound and then resuming rebuilds it from its stored id at the new
	    // level, so it restarts from the beginning.
	    stopPlayer(soundPlayer);
	    resumeSound();
	}
    }

    public static String getLanguageCode()
    {
	return languageCodes[currentLanguage];
    }

    private static String replaceToken(String str, String token, String value)
    {
	int pos = str.indexOf(token);
	if (pos >= 0) {
	    // Only the first match is replaced.
	    return str.substring(0, pos) + value + str.substring(pos + token.length());
	}
	return str;
    }

    private static int getMediaTypeIndex()
    {
	return 0;
    }

    private static int readInt(int pos)
    {
	// Reads big-endian, so bytes 00 00 01 02 give 258.
	return (resourceData[pos] & 255) << 24 | (resourceData[pos + 1] & 255) << 16 | (resourceData[pos + 2] & 255) << 8 | resourceData[pos + 3] & 255;
    }

    public static void setEngine(GameMidlet midlet)
    {
	// The canvas is created only once; later calls just replace the midlet.
	if (canvas == null) {
	    canvas = new MidiGameCanvas();
	}
	engine = midlet;
    }

    public static void stopSoundPlayer()
    {
	stopPlayer(soundPlayer);
	soundPlayerId = -1;
	soundPlayer = null;
    }

    public final void hideNotify() {}

    private static Player createPlayer(int packedId)
    {
	try {
	    byte[] data = loadItemBytes(packedId);
	    Player mp = Manager.createPlayer(new ByteArrayInputStream(data), mimeTypes[getMediaTypeIndex()]);
	    mp.addPlayerListener(canvas);
	    return mp;
	} catch (Exception ex) {
	    return null;
	}
    }

    public static void loadTables()
    {
	// Resource "p" is a run of pairs, each a one-byte 1-based index followed by a UTF string, read
	// until end of file. Setting i is stored at i - 1, so indices 1..8 fit.
	settings = new String[8];

	try {
	    DataInputStream dis = new DataInputStream(canvas.getClass().getResourceAsStream("p"));
	    while (true) {
		try {
		    byte idx = dis.readByte();
		    settings[idx - 1] = dis.readUTF();
		} catch (EOFException e) {
		    break;
		}
	    }
	    dis.close();
	} catch (Exception ex) {}

	int languageCount = 0;
	Vector languageData = new Vector();
	String idField = null;
	// Probes language numbers from 0 upward until string 1 of the next language can't be read.
	// With files for languages 0 and 1 only, the loop stops at 2 with a count of 2. For each
	// language found, strings 0, 1 and 3 are kept in that order.
	do {
	    setCurrentLanguage(languageCount);
	    if ((idField = getString(1)) != null) {
		languageCount++;
		languageData.addElement(getString(0));
		languageData.addElement(idField);
		languageData.addElement(getString(3));
	    }
	} while (idField != null);

	languages = new String[languageCount][2];
	languageCodes = new String[languageCount];
	int dataIdx = 0;
	int defaultLanguage = 0;
	for (int i = 0; i < languageCount; i++) {
	    languages[i][0] = (String) languageData.elementAt(dataIdx++);
	    languageCodes[i] = (String) languageData.elementAt(dataIdx++);
	    // The default language is the one whose code (string 1) equals setting 7; if none matches,
	    // language 0 is used.
	    if (languageCodes[i].equals(settings[6])) {
		defaultLanguage = i;
	    }
	    languages[i][1] = (String) languageData.elementAt(dataIdx++);
	}

	setCurrentLanguage(defaultLanguage);
	// Command state is reset here, so loadTables must run before registerCommand or setCommand.
	commandCache = new Hashtable();
	leftId = -1;
	rightId = -1;
	font = createFont(32, 0, 8);
    }

    public static void setCommandLabel(int id, String v)
    {
	// Updates the cached label and refreshes any slot showing this id, so the next drawHud shows
	// the new text.
	commandCache.put(new Integer(id | (1 << 24)), v);
	if (leftId == id) leftLabel = v;
	if (rightId == id) rightLabel = v;
    }

    public static String getSetting(int idx)
    {
	return settings[idx - 1];
    }

    private static void drawHud(Graphics g)
    {
	// Resets the clip to the full screen so the labels draw whatever clip the engine's paint left
	// behind.
	g.setClip(0, 0, screenWidth(), screenHeight());
	int y = screenHeight() - 2;
	g.setFont(font);

	if (leftId != -1) {
	    if (leftImage != null) {
		// The image is placed so its bottom edge sits 2 pixels above the bottom of the screen.
		int imgY = y - leftImage.getHeight();
		g.drawImage(leftImage, 2, imgY, 20);
	    } else {
		// Four black copies offset by one pixel around x + 1 form an outline, and the white copy
		// goes on top; anchor 36 is BOTTOM | LEFT.
		int x = 2;
		int textY = y - 1;
		g.setColor(0);
		g.drawString(leftLabel, x, textY, 36);
		g.drawString(leftLabel, x + 1, textY - 1, 36);
		g.drawString(leftLabel, x + 2, textY, 36);
		g.drawString(leftLabel, x + 1, textY + 1, 36);
		g.setColor(16777215);
		g.drawString(leftLabel, x + 1, textY, 36);
	    }
	}

	if (rightId != -1) {
	    if (rightImage != null) {
		int imgY = y - rightImage.getHeight();
		g.drawImage(rightImage, screenWidth() - 2 - rightImage.getWidth(), imgY, 20);
	    } else {
		int x = screenWidth() - 2;
		int textY = y - 1;
		g.setColor(0);
		// Draws the same outline anchored BOTTOM | RIGHT (40) against the right edge.
		g.drawString(rightLabel, x - 1, textY, 40);
		g.drawString(rightLabel, x, textY - 1, 40);
		g.drawString(rightLabel, x + 1, textY, 40);
		g.drawString(rightLabel, x, textY + 1, 40);
		g.setColor(16777215);
		g.drawString(rightLabel, x, textY, 40);
	    }
	}
    }

    public static Font createFont(int face, int style, int size)
    {
	// Face and size are forced to 32 (FACE_MONOSPACE) and 8 (SIZE_SMALL) whatever is passed in;
	// only the style is honoured.
	if (size != 8) size = 8;
	if (face != 32) face = 32;
	return Font.getFont(face, style, size);
    }
}
