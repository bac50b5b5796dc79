/*
 * Runs the front end of a MIDlet: a splash animation, an optional carrier logo, language choice, a
 * five-entry list with detail and price screens, a pause menu, and the hand-off into the midlet's
 * own screens. A thread started by the constructor repaints about every 66 ms. paint turns raw key
 * events into press masks, then calls one screen method chosen by screenState, and those methods
 * switch screens through setState. Resources come from packed files through loadData, readRecord
 * and releaseData, which share the record fields, so each load must finish and release before the
 * next begins. When the loop ends, run either calls the midlet's openUrl with pendingAction or
 * quits.
 */
package SellaNia;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main menu and canvas of the game.
 */
public final class GameCanvas extends Canvas implements Runnable {
	private static boolean isReady = false;

	/**
	 * Loaded once by loadMenuSprite from record 3 of /d1; frame 0 is drawn behind both softkey
	 * labels.
	 */
	private Sprite logoSprite = null;

	private static boolean soundOn = false;

	private static boolean Vibration = false;

	/** Midlet class reference. */
	private GloftGLMH midlet;

	/** Whether the screen needs a full redraw. */
	private boolean needsRedraw;

	/**
	 * Graphics of the midlet's screen image; every screen draws here, and paint copies the image
	 * to the display only when this and splashImage are non-null.
	 */
	private Graphics bufferGraphics;

	/**
	 * Off-screen image that holds the composed frame; it comes from the midlet, not from a
	 * resource.
	 */
	private Image splashImage;

	private Sprite fontSprite;

	private Sprite sideArrowSprite;

	private Sprite iconSprite;

	private Sprite selectorSprite;

	private Sprite buttonSprite;

	private Sprite ornamentSprite;

	/**
	 * Four sprites from records 0 to 3 of /d3, one for each of entries 0 to 3 in objectives;
	 * runLoadingStep drops them on its first step.
	 */
	private Sprite[] stageSprites;

	/**
	 * Order defines languageIndex: index i selects records 2i and 2i+1 of /d4, and languageToIndex
	 * maps each code to its block of language-name texts.
	 */
	private static String[] languageCodes = { "SP", "BR" };

	static int languageIndex;

	/**
	 * Selected entry, 0 to 4, in stageSelect and objectives; values 0 to 3 also index priceStrings
	 * and the entry-name text 74 + cursor.
	 */
	int menuCursor;

	/**
	 * Selects the screen method in paint; only setState changes it after construction, so every
	 * change also resets frameCounter and requests a redraw.
	 */
	private int screenState;

	/**
	 * Reset by setState; each screen uses it either as a load-step index or as an animation phase.
	 */
	private int frameCounter;

	private long lastFrameTime;

	boolean exitFlag;

	/**
	 * -1 means no pending action; drawStartScreen stores menuCursor here, and run passes it to the
	 * midlet after the loop and then quits.
	 */
	private static int pendingAction = -1;

	private static boolean shouldQuit;

	/**
	 * Record fields filled by loadData and cleared by releaseData; recordCount is the count of
	 * offsets, so only recordCount - 1 records exist.
	 */
	private int recordCount;

	/**
	 * Next record index the streaming path in readRecord can still reach; lower indices are no
	 * longer readable from the stream.
	 */
	private int lastLoadedIndex;

	private int[] recordOffsets;

	private byte[][] recordData;

	private InputStream dataStream;

	private byte[] textBytes;

	/**
	 * textOffsets[i] is the offset just past string i's terminator, and string i starts where
	 * string i - 1 ended.
	 */
	private short[] textOffsets;

	/**
	 * Key masks as of the previous frame, used by paint to find keys that went down since then.
	 */
	private int prevKeys;

	int pressedKeys;

	private int heldKeys;

	/**
	 * Releases that arrived before any frame saw the key as held; paint applies them one frame
	 * late so a quick tap still counts once.
	 */
	private int releasedKeys;

	private Image secondaryBackground;

	private Image mainBackground;

	/**
	 * Static ornament metrics, measured once by initSpriteMetrics in pixels from the sprite's
	 * 1/256 rectangle units.
	 */
	private static int spriteOffsetY;

	private static int spriteStep;

	private static int spriteWidth;

	private static int spriteHeight;

	private static boolean spriteMetricsReady = false;

	/**
	 * Starts at -1 so the first loadingScreen frame brings it to 0.
	 */
	private int stepCounter;

	/**
	 * Band colours used in order by drawColorBands; band k takes colors[k], so at most eight bands
	 * can be drawn.
	 */
	private final int[] colors = new int[] { 10437392, 10184973, 14387791, 15358232, 16240192, 15978352, 16777215,
			16777215 };

	/**
	 * 8 bands × 20 rows × 2 insets = 320 entries, filled by loadingScreen and read in the same
	 * order by drawColorBands.
	 */
	private final int[] pointTable = new int[320];

	private Sprite titleSprite;

	private final Random random;

	/**
	 * Frames the carrier logo has been shown; drawCarrierLogo finishes when it reaches 50.
	 */
	private int carrierFrames;

	private Image carrierLogo;

	/**
	 * Text index of each language's name, 44 plus its block index from languageToIndex, used as
	 * the language menu's labels.
	 */
	private int[] languageOffsets;

	/**
	 * Per-row horizontal text position, speed and left turning point for entry names too long to
	 * fit in stageSelect.
	 */
	private int[] textScrollX = new int[4];

	private int[] textScrollSpeed = new int[4];

	private int[] textScrollLimit = new int[4];

	private int menuIndex;

	/**
	 * Set when the exit-confirmation submenu of mainMenu is shown.
	 */
	private boolean inSubmenu;

	private boolean showingInfo;

	/**
	 * Set while mainMenu shows the language selection instead of its own items.
	 */
	private boolean showingHelp;

	/**
	 * Title text index for drawMenu, or -1 for no title.
	 */
	private int highlightIndex;

	/**
	 * Screen that mainMenu returns to; its value, 2 or 3, also picks the menu's item list.
	 */
	private int returnState;

	private int[] activeMenuItems;

	/**
	 * Text indices that double as the action codes switched on in mainMenu.
	 */
	private int[] mainMenuItems = { 18, 19, 22, 20, 21 };

	private int[] subMenuItems = { 18, 22, 20, 21 };

	private int[] exitMenuItems = { 23, 24 };

	private boolean menuFirstEntry;

	/**
	 * One-frame delays: a press sets a timer to 1, and objectives moves the cursor when it counts
	 * down to 0 on the next frame.
	 */
	private int upHoldTimer;

	private int downHoldTimer;

	/**
	 * Which of the two choices on the price screen is selected: 0 leads to state 5, 1 to state 15.
	 */
	private int soundToggleIndex = 1;

	/**
	 * Indexed by menuCursor 0 to 3; a value that parses as a number is inserted as is, otherwise
	 * drawInfoScreen picks the segment following "#" plus the operator code.
	 */
	private final String[] priceStrings = { "90", "90", "100", "90" };

	/**
	 * Starts in state 1, the splash animation; the drawing targets and language labels are set up
	 * before the thread starts, because run and paint use them from the first frame.
	 */
	GameCanvas(GloftGLMH mid) {
		this.screenState = 1;
		this.frameCounter = 0;
		this.lastFrameTime = System.currentTimeMillis();
		this.exitFlag = false;
		this.stepCounter = -1;
		this.random = new Random();
		this.carrierFrames = 0;
		this.menuFirstEntry = true;
		setFullScreenMode(true);
		this.midlet = mid;
		this.bufferGraphics = mid.getScreenGraphics();
		this.splashImage = mid.getScreenImage();
		this.needsRedraw = true;
		initLanguageOffsets();
		Display.getDisplay(mid).setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Hiding the canvas during the list (2) or detail (3) screen opens the pause menu with
	 * returnState set so it can go back; setState sets needsRedraw again, so in those cases the
	 * first line's false does not last.
	 */
	protected final void hideNotify() {
		this.needsRedraw = false;
		if (this.screenState == 2) {
			this.returnState = this.screenState;
			setState(11);
			this.frameCounter = 0;
			this.menuIndex = 0;
		} else if (this.screenState == 3) {
			this.returnState = this.screenState;
			setState(11);
		}
	}

	/**
	 * Forces a full redraw on return, and resets menuFirstEntry so the exit submenu again starts
	 * on its second item.
	 */
	protected final void showNotify() {
		this.needsRedraw = true;
		this.menuFirstEntry = true;
	}

	/**
	 * Loads the saved language first, so state 13 can skip the language menu when a code was
	 * stored.
	 */
	public final void run() {
		accessRecordStore(false);

		// Main loop, limited to one frame per 66 ms
		while (!this.exitFlag) {
			repaint();
			serviceRepaints();
			System.gc();
			long l = System.currentTimeMillis();
			try {
				// Sleeps only the rest of the 66 ms frame: if the work took 20 ms it sleeps 46 ms;
				// it does not sleep when 66 ms or more have passed or the clock has not moved.
				if (l - this.lastFrameTime < 66L)
					if (l - this.lastFrameTime > 0L) {
						Thread.sleep(66L - (l - this.lastFrameTime));
					}
			} catch (Exception exception) {
			}
			// Taken after the sleep, so the next elapsed time measures only the next frame's work.
			this.lastFrameTime = System.currentTimeMillis();
		}
		// An action chosen on the start screen is handed to the midlet, and the midlet then always
		// quits.
		if (pendingAction > -1) {
			this.midlet.openUrl(pendingAction);
			shouldQuit = true;
		}
		if (shouldQuit) {
			this.midlet.quit();
		}

		// Drops sprite and image references once the loop is over so their memory can be
		// reclaimed.
		this.fontSprite = null;
		this.sideArrowSprite = null;
		this.iconSprite = null;
		this.stageSprites = null;
		this.selectorSprite = null;
		this.buttonSprite = null;
		this.ornamentSprite = null;
		this.secondaryBackground = null;
		System.gc();
	}

	protected final void paint(Graphics graphics) {
		try {
			// Keys that went down since the previous frame
			this.pressedKeys = ~this.prevKeys & this.heldKeys;
			// Deferred releases are cleared only after pressedKeys is computed, so a key pressed
			// and released between two frames still reports one press.
			this.heldKeys &= (this.releasedKeys ^ 0xFFFFFFFF);
			this.releasedKeys = 0;
			this.prevKeys = this.heldKeys;
			switch (this.screenState) {
				case 0:
					game();
					break;
				case 1:
					loadingScreen();
					break;
				case 2:
					stageSelect();
					break;
				case 3:
					objectives();
					break;
				case 4:
					welcomeSequence();
					break;
				case 5:
					runLoadingStep();
					break;
				case 6:
					loading();
					break;
				case 9:
					drawInfoScreen();
					// Price screen: key bit 0x8000 goes back to the detail screen and resets the
					// choice to 1, the confirm bits go to state 5 or 15, and the bits of codes 1,
					// 50, 2 and 56 flip the choice.
					if ((this.pressedKeys & 0x8000) != 0) {
						setState(3);
						this.soundToggleIndex = 1;
					} else if ((this.pressedKeys & 0x14020) != 0) {
						if (this.soundToggleIndex == 0)
							setState(5);
						else
							setState(15);
					} else if ((this.pressedKeys & 0x404) != 0 || (this.pressedKeys & 0x900) != 0) {
						this.soundToggleIndex ^= 1;
					}
					break;
				case 11:
					mainMenu();
					break;
				case 13:
					// A negative code means no saved language, so the selection menu is shown;
					// otherwise the stored code is used directly and the game screen follows.
					if (GloftGLMH.languageCode < 0) {
						languageSelect();
						handleLanguageInput();
						break;
					}
					languageIndex = GloftGLMH.languageCode;
					GloftGLMH.operatorUrl = languageCodes[languageIndex];
					loadLanguageText();
					setState(0);
					break;
				case 15:
					drawStartScreen();
					break;
				case 16:
					// Waits for the carrier logo, then loads the font, texts and menu sprites that
					// the language menu of state 13 needs; the button sprite is record 3 of /d2.
					if (drawCarrierLogo(50)) {
						loadFontSprites();
						loadLanguageText();
						if (this.buttonSprite == null) {
							loadData("/d2", true);
							this.buttonSprite = new Sprite();
							this.buttonSprite.load(readRecord(3, false), 0);
							releaseData();
						}
						loadOrnamentSprite();
						loadMenuSprite();
						setState(13);
					}
					break;
				case 17:
					// Spends one frame in state 17 so the last splash frame is shown before the
					// loading of state 16 starts.
					setState(16);
					break;
				default:
					break;
			}
		} catch (Exception exception) {
		}
		// The buffer is copied each frame whatever the state; exceptions from the screen methods
		// are swallowed, so the copy still happens.
		if ((this.splashImage != null) && (this.bufferGraphics != null)) {
			graphics.drawImage(this.splashImage, 0, 0, 0x14);
		}
	}

	/**
	 * Callers that need other fields reset, such as menuCursor or menuIndex, must reset them
	 * themselves.
	 */
	final void setState(int state) {
		this.needsRedraw = true;
		this.frameCounter = 0;
		this.screenState = state;
	}

	/**
	 * Opens a packed resource: a record count, a table of offsets and the
	 * records themselves.
	 */
	private void loadData(String resourceName, boolean flag) {
		// Format: a 2-byte little-endian count, that many 4-byte little-endian offsets, then the
		// record bytes back to back. Record i holds offsets[i + 1] - offsets[i] bytes, so a count
		// of 3 with offsets 0, 10, 25 gives records of 10 and 15 bytes. Records of zero length
		// stay null. Any exception leaves whatever was read so far.
		releaseData();
		try {
			this.dataStream = "a".getClass().getResourceAsStream(resourceName);
			this.recordCount = (this.dataStream.read() & 0xFF);
			this.recordCount += ((this.dataStream.read() & 0xFF) << 8);
			this.recordOffsets = new int[this.recordCount];
			for (int i = 0; i < this.recordCount; i++) {
				this.recordOffsets[i] = (this.dataStream.read() & 0xFF);
				this.recordOffsets[i] += ((this.dataStream.read() & 0xFF) << 8);
				this.recordOffsets[i] += ((this.dataStream.read() & 0xFF) << 16);
				this.recordOffsets[i] += ((this.dataStream.read() & 0xFF) << 24);
			}

			this.recordData = new byte[this.recordCount][];
			for (int i = 0; i < this.recordCount - 1; i++) {
				int j;
				if ((j = this.recordOffsets[(i + 1)] - this.recordOffsets[i]) > 0) {
					this.recordData[i] = new byte[j];
					int k = 0, n;
					// read may return fewer bytes than asked, so the loop continues until the
					// record is full or the stream ends.
					while (k < j && (n = this.dataStream.read(this.recordData[i], k, j - k)) > 0) {
						k += n;
					}
				}
			}
			this.dataStream.close();
			this.dataStream = null;
			System.gc();
		} catch (Exception exception) {
		}
		System.gc();
	}

	/**
	 * Afterwards recordCount is 0, so readRecord and clearRecord reject every index until the next
	 * loadData.
	 */
	private void releaseData() {
		if (this.dataStream != null) {
			try {
				this.dataStream.close();
				this.dataStream = null;
			} catch (Exception exception) {
			}
		}
		this.recordOffsets = null;
		this.recordData = null;
		this.recordCount = 0;
		System.gc();
	}

	/**
	 * Frees one record's array after its contents have been copied or parsed.
	 */
	private void clearRecord(int index) {
		if ((index < 0) || (index >= this.recordCount - 1) || (this.recordData == null)) {
			return;
		}

		this.recordData[index] = null;
	}

	/**
	 * After a successful loadData this returns the cached array. The streaming branch used when
	 * recordData is null reads forward only: it skips the bytes between the last record read and
	 * this one, returns null for lower indices, and returns null for empty or out-of-range
	 * records.
	 */
	private byte[] readRecord(int index, boolean flag) {
		if ((index < 0) || (index >= this.recordCount - 1)) {
			return null;
		}

		int i;
		if ((i = this.recordOffsets[(index + 1)] - this.recordOffsets[index]) == 0) {
			return null;
		}

		if (this.recordData != null) {
			return this.recordData[index];
		}

		byte[] arrayOfByte = null;
		try {
			if (index < this.lastLoadedIndex) {
				return null;
			}

			int j;
			if ((j = this.recordOffsets[index] - this.recordOffsets[this.lastLoadedIndex]) > 0) {
				this.dataStream.skip(j);
			}

			arrayOfByte = new byte[i];
			int k = 0, n;
			while (k < i && (n = this.dataStream.read(arrayOfByte, k, i - k)) > 0) {
				k += n;
			}
			this.lastLoadedIndex = (index + 1);
		} catch (Exception exception) {
		}
		System.gc();

		return arrayOfByte;
	}

	private void loadLanguageText() {
		loadData("/d4", true);

		// Record 2i holds the language's text bytes and record 2i + 1 an optional offset table: a
		// 2-byte little-endian count followed by that many 2-byte little-endian offsets.
		byte[] arrayOfByte1 = readRecord(languageIndex << 1, false);
		byte[] arrayOfByte2 = readRecord((languageIndex << 1) + 1, false);
		this.textBytes = arrayOfByte1;
		if (arrayOfByte2 != null) {
			int k = (arrayOfByte2[0] & 0xFF) | ((arrayOfByte2[1] & 0xFF) << 8);
			this.textOffsets = new short[k];
			for (int m = 2, n = 0; n < k; n++)
				this.textOffsets[n] = ((short) ((arrayOfByte2[(m++)] & 0xFF) + ((arrayOfByte2[(m++)] & 0xFF) << 8)));
		} else {
			// No offset table: strings are separated by zero bytes
			int j = 0;
			// Each zero byte ends a string, and the next offset is the byte after it: "AB\0C\0"
			// gives offsets 3 and 5, so getText(0) is "AB" and getText(1) is "C".
			for (int i = 0; i < this.textBytes.length; i++)
				if (this.textBytes[i] == 0)
					j++;
			this.textOffsets = new short[j];
			for (int m = 0, n = 0; n < this.textBytes.length; n++)
				if (this.textBytes[n] == 0)
					this.textOffsets[m++] = ((short) (n + 1));
		}

		// The records are no longer needed once textBytes holds the bytes and textOffsets is
		// built.
		clearRecord((languageIndex << 1));
		clearRecord((languageIndex << 1) + 1);

		releaseData();
	}

	private void loadFontSprites() {
		// Record 1 of /d1 holds the font metrics and record 2 the glyph image; caches 0 and 1 are
		// built before the data is released.
		loadData("/d1", true);

		this.fontSprite = new Sprite();

		this.fontSprite.fontMetrics = readRecord(1, false);
		this.fontSprite.load(readRecord(2, false), 0);

		this.fontSprite.setSpacing(4);

		this.fontSprite.buildCache(0, 0, -1, -1);
		this.fontSprite.buildCache(1, 0, -1, -1);

		releaseData();
	}

	private String getText(int index) {
		if ((index < 0) || (index >= this.textOffsets.length)) {
			return "";
		}

		// Offsets are read as unsigned 16-bit values, so strings up to offset 65535 can be
		// reached; the length leaves out the terminator byte.
		int i = index == 0 ? 0 : this.textOffsets[(index - 1)] & 0xFFFF;
		int j;
		if ((j = (this.textOffsets[index] & 0xFFFF) - i - 1) == 0) {
			return "";
		}
		try {
			return new String(this.textBytes, i, j, "UTF-8");
		} catch (Exception exception2) {
			// Returned only if UTF-8 decoding is not supported.
			return "00";
		}
	}

	private String wrapText(String string, int width) {
		try {
			// Newlines become spaces so that only the font's own wrapping breaks lines; if
			// anything fails, the text is returned with the newlines replaced if that step ran.
			string = string.replace('\n', ' ');

			char[] arrayOfChar1 = new char[string.length()];
			string.getChars(0, arrayOfChar1.length, arrayOfChar1, 0);

			char[] arrayOfChar2 = this.fontSprite.wrapText(arrayOfChar1, width);

			return new String(arrayOfChar2);
		} catch (Exception exception) {
		}
		return string;
	}

	protected final void keyPressed(int keyCode) {
		// Replaces the mask with this key's bit, so only one held key is tracked at a time.
		this.heldKeys = mapKey(keyCode);
	}

	protected final void keyRepeated(int keyCode) {
		this.heldKeys = mapKey(keyCode);
	}

	/**
	 * A key already seen by a frame is cleared at once; otherwise the release waits in
	 * releasedKeys so paint still reports the press once.
	 */
	protected final void keyReleased(int keyCode) {
		int i = mapKey(keyCode);
		if ((this.prevKeys & i) != 0) {
			this.heldKeys &= (i ^ 0xFFFFFFFF);
		} else
			this.releasedKeys |= i;
	}

	/** Maps a key code to its bit in the key masks. */
	private static int mapKey(int keyCode) {
		// Negative device codes are folded to positive, so -1 and 1 give the same bit.
		if (keyCode < 0) {
			keyCode *= -1;
		}

		switch (keyCode) {
			case 1:
				return 1024;
			case 2:
				return 2048;
			case 3:
				return 4096;
			case 4:
				return 8192;
			case 5:
				return 16384;
			case 6:
				return 65536;
			case 7:
				return 32768;
			case 35:
				return 262144;
			case 42:
				return 131072;
			// Codes 48 to 57 are the Canvas KEY_NUM0 to KEY_NUM9 values and map to bits 0 to 9; 35
			// and 42 are KEY_POUND and KEY_STAR; unlisted codes give 0 and are ignored.
			case 48:
				return 1;
			case 49:
				return 2;
			case 50:
				return 4;
			case 51:
				return 8;
			case 52:
				return 16;
			case 53:
				return 32;
			case 54:
				return 64;
			case 55:
				return 128;
			case 56:
				return 256;
			case 57:
				return 512;
			default:
				return 0;
		}
	}

	/** Saves or loads the chosen language in the record store. */
	private boolean accessRecordStore(boolean save) {
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		try {
			// Store "jb" is created if missing and holds one single-byte record with
			// GloftGLMH.languageCode, so only values that fit a signed byte survive a save and
			// load.
			store = RecordStore.openRecordStore("jb", true);
			enumeration = store.enumerateRecords(null, null, false);

			if (save) {
				try {
					byte[] arrayOfByte1 = { (byte) GloftGLMH.languageCode };
					if (enumeration.hasNextElement()) {
						store.setRecord(enumeration.nextRecordId(), arrayOfByte1, 0, arrayOfByte1.length);
						return true;
					} else {
						store.addRecord(arrayOfByte1, 0, arrayOfByte1.length);
						return true;
					}
				} catch (Exception exception2) {
					enumeration.reset();
					return true;
				}
			}
			try {
				// On an empty store nextRecordId throws InvalidRecordIDException, so false is
				// returned and languageCode keeps its value.
				byte[] arrayOfByte2 = store.getRecord(enumeration.nextRecordId());
				GloftGLMH.languageCode = arrayOfByte2[0];
				return true;
			} catch (InvalidRecordIDException localInvalidRecordIDException1) {
				enumeration.reset();
				return false;
			}
		} catch (RecordStoreException localRecordStoreException) {
		} catch (Exception exception1) {
			exception1.printStackTrace();
			return false;
		} finally {
			// Runs on every return, including the early ones, so the enumeration is destroyed and
			// the store closed each time.
			if (enumeration != null) {
				enumeration.destroy();
			}
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException localRecordStoreException1) {
				}
			}
			System.gc();
		}
		return false;
	}

	private void drawBackLabel() {
		drawRightSoftkey(getText(35));
	}

	/**
	 * The logo sprite's frame 0 is drawn at the bottom-left corner of the 240×320 screen that
	 * every clip here assumes, and the label goes over it at x 5.
	 */
	private void drawLeftSoftkey(String text) {
		this.bufferGraphics.setClip(0, 0, 240, 320);
		this.fontSprite.setPalette(0);
		this.logoSprite.drawFrame(this.bufferGraphics, boolToInt(false), 0, 320, 36, 0, 0);
		this.fontSprite.drawString(this.bufferGraphics, text, 5, 315, 36);
	}

	private void drawRightSoftkey(String text) {
		this.bufferGraphics.setClip(0, 0, 240, 320);
		this.fontSprite.setPalette(0);
		this.logoSprite.drawFrame(this.bufferGraphics, boolToInt(false), 240, 320, 1, 0, 0);
		this.fontSprite.drawString(this.bufferGraphics, text, 235, 315, 40);
	}

	private static int boolToInt(boolean z) {
		if (z) {
			return 1;
		}
		return 0;
	}

	/**
	 * Loads /bk1 on first use and draws it centred on the screen; with flag false the caller's
	 * clip stays in force, which welcomeSequence relies on to redraw only a strip.
	 */
	private void drawBackground(boolean flag) {
		try {
			if (this.mainBackground == null) {
				this.mainBackground = Image.createImage("/bk1");
			}

			if (flag) {
				this.bufferGraphics.setClip(0, 0, 240, 320);
			}

			this.bufferGraphics.drawImage(this.mainBackground, 120, 160, 3);
		} catch (Exception exception) {
		}
	}

	/**
	 * Ignores its arguments: always copies the 240×37 strip at row 122 of the main background back
	 * to rows 122 to 158, centred at y 140, where the stage sprite and arrows are drawn.
	 */
	private void drawClippedBackground(int x, int y, int width, int height) {
		try {
			this.bufferGraphics.drawRegion(this.mainBackground, 0, 122, 240, 37, 0, 120, 140, 3);
		} catch (Exception exception) {
		}
	}

	/**
	 * Loads /bks on first use; drawSecondaryRegion needs this image to have been loaded first.
	 */
	private void drawSecondBackground(boolean clip) {
		try {
			if (this.secondaryBackground == null) {
				this.secondaryBackground = Image.createImage("/bks");
			}

			this.bufferGraphics.drawImage(this.secondaryBackground, 120, 160, 3);
		} catch (Exception exception) {
		}
	}

	/**
	 * Copies a rectangle of the secondary background back to the same spot: x 210 with width 30 is
	 * centred at 225, so it covers columns 210 to 239.
	 */
	private void drawSecondaryRegion(int x, int y, int width, int height) {
		try {
			this.bufferGraphics.drawRegion(this.secondaryBackground, x, y, width, height, 0, x + (width >> 1), y + (height >> 1), 3);
		} catch (Exception exception) {
		}
	}

	private void drawProgressBar(int progress, int total) {
		// Progress is capped at 6, and the white line is progress × 166 / 6 pixels long: 3 gives
		// 83 pixels, ending at x 120.
		if (progress > 6) {
			progress = 6;
		}

		this.bufferGraphics.setColor(-16756002);
		this.bufferGraphics.drawRect(36, 171, 168, 2);

		this.bufferGraphics.setColor(-1);
		this.bufferGraphics.drawLine(37, 171, 37 + progress * 166 / 6, 171);

		this.fontSprite.setPalette(0);
		this.fontSprite.drawPage(this.bufferGraphics, getText(8), 120, 160, 3);
	}

	private void drawMenu(int[] labels, int selectedIndex, int titleIndex) {
		String[] arrayOfString = new String[labels.length];
		for (int i = 0; i < labels.length; i++) {
			arrayOfString[i] = getText(labels[i]);
		}

		String str = titleIndex >= 0 ? getText(titleIndex) : null;

		int k = selectedIndex;

		// Layout: height is 30 × (items + 1) and the first item's centre is 160 - height / 2 + 30.
		// Five items give a height of 180 and centres at 100, 130, ..., 220. A title adds 24 to
		// the height and moves the items down 15.
		int m = 30 * (arrayOfString.length + 1);
		int n = 160 - (m >> 1) + 30;
		if (str != null) {
			m += 24;
			n += 15;
		}
		// The box is drawn only on a full redraw: top frame 2, frame 3 tiled by its own height
		// (rectangle units are 1/256 pixel, hence >> 8), then bottom frame 4.
		if (this.needsRedraw) {
			drawBackground(true);

			int i1 = m;
			int i2 = 160 - (i1 >> 1);

			this.bufferGraphics.setClip(0, 0, 240, 320);

			this.buttonSprite.drawFrame(this.bufferGraphics, 2, 120, i2, 33, 0, 0);

			int j = i2;
			int[] arrayOfInt = new int[4];
			this.buttonSprite.getFrameRect(arrayOfInt, 3, 0, 0, 0, 0, 0);
			int i3 = arrayOfInt[3] >> 8;
			for (; j < i2 + i1; j += i3) {
				this.buttonSprite.drawFrame(this.bufferGraphics, 3, 120, j, 17, 0, 0);
			}

			this.buttonSprite.drawFrame(this.bufferGraphics, 4, 120, j, 17, 0, 0);
		}

		this.fontSprite.setPalette(0);
		if (str != null) {
			this.fontSprite.drawString(this.bufferGraphics, str, 120, 160 - (m >> 1) + 15, 17);
		}
		// Item buttons and labels are drawn on every call, with frame 1 marking the selected item.
		for (int i = 0; i < arrayOfString.length; i++) {
			this.buttonSprite.drawFrame(this.bufferGraphics, i == k ? 1 : 0, 120, n + 30 * i, 3, 0, 0);
			this.fontSprite.drawString(this.bufferGraphics, arrayOfString[i], 120, n + 30 * i - 2, 3);
		}
	}

	/**
	 * The first argument is used as the clip's top, offset by the ornament's top, and the second
	 * as extra height; the clip is centred on the ornament's width.
	 */
	private void setScrollClip(int x, int y) {
		initSpriteMetrics();

		this.bufferGraphics.setClip(120 - spriteWidth / 2, x + spriteOffsetY, spriteWidth, y + spriteHeight + Math.abs(spriteOffsetY));
	}

	/**
	 * The height argument is not used: middle frames are tiled by spriteStep until 36 pixels are
	 * covered, and the bottom frame goes where tiling stopped. spriteStep must be positive or the
	 * loop does not end. Palette 1 marks a selected item.
	 */
	private void drawScrollItem(int y, int height, boolean selected) {
		initSpriteMetrics();

		this.ornamentSprite.setPalette(selected ? 1 : 0);

		this.ornamentSprite.drawFrame(this.bufferGraphics, 0, 120, y, 0, 0, 0);

		int i = y;
		for (; i < y + 36; i += spriteStep) {
			this.ornamentSprite.drawFrame(this.bufferGraphics, 1, 120, i, 0, 0, 0);
		}

		this.ornamentSprite.drawFrame(this.bufferGraphics, 2, 120, i, 0, 0, 0);
	}

	/**
	 * Measured only once per class, from the first ornament sprite: its top offset, middle tile
	 * step and width, and bottom height.
	 */
	private void initSpriteMetrics() {
		if (!spriteMetricsReady) {
			int[] arrayOfInt = new int[4];

			this.ornamentSprite.getFrameRect(arrayOfInt, 0, 0, 0, 0, 0, 0);
			spriteOffsetY = arrayOfInt[1] >> 8;

			this.ornamentSprite.getFrameRect(arrayOfInt, 1, 0, 0, 0, 0, 0);
			spriteStep = arrayOfInt[3] >> 8;
			spriteWidth = Math.abs(arrayOfInt[0] >> 8) + (arrayOfInt[2] >> 8);

			this.ornamentSprite.getFrameRect(arrayOfInt, 2, 0, 0, 0, 0, 0);
			spriteHeight = arrayOfInt[3] >> 8;

			spriteMetricsReady = true;
		}
	}

	/**
	 * Every band draws on rows 150 to 169, later bands over earlier ones. Each row takes a left
	 * and a right inset from pointTable, and step × 10 widens both sides; rows whose ends cross
	 * are skipped. The table index runs on across bands, so band k reads entries 40k to 40k + 39.
	 */
	private void drawColorBands(int bands, int step) {
		int i = 0;
		for (int k = 0; k < bands; k++) {
			this.bufferGraphics.setColor(this.colors[k]);

			for (int n = 0; n < 20; n++) {
				int j = this.pointTable[(i++)] - step * 10;
				int m = 240 - this.pointTable[(i++)] + step * 10;
				int i1 = n + 150;
				if (j < m) {
					this.bufferGraphics.drawLine(j, i1, m, i1);
				}
			}
		}
	}

	/**
	 * A missing, blank or "NA" CARRIER property ends at once. Otherwise /carrier_logo_<value>.png
	 * is drawn on the first frame only, and true comes after 50 calls, about 3.3 s at 66 ms; a
	 * failed image load is swallowed while the count still runs.
	 */
	private boolean drawCarrierLogo(int timeout) {
		if (this.carrierFrames == 0) {
			try {
				if (this.carrierLogo == null) {
					String str = ((MIDlet) GloftGLMH.instance).getAppProperty("CARRIER");
					if (str == null) {
						return true;
					}

					if (str.trim().equals("")) {
						return true;
					}

					if (str.equals("NA")) {
						return true;
					}

					this.carrierLogo = Image.createImage("/carrier_logo_" + str + ".png");
				}

				this.bufferGraphics.setClip(0, 0, 240, 320);
				this.bufferGraphics.drawImage(this.carrierLogo, 120, 160, 3);
			} catch (Exception exception) {
			}
		}

		this.carrierFrames += 1;
		if (this.carrierFrames < 50) {
			return false;
		}

		this.carrierLogo = null;
		return true;
	}

	private void languageSelect() {
		// Title (36 + i) and softkey texts (52 + i, 60 + i) are offset by the highlighted
		// language's block index, so the prompts follow the language under the cursor.
		int i = languageToIndex(languageIndex);
		if (this.needsRedraw) {
			drawMenu(this.languageOffsets, languageIndex, i + 36);

			this.bufferGraphics.setClip(0, 0, 240, 320);
			this.fontSprite.setPalette(0);

			this.needsRedraw = false;
		}

		drawLeftSoftkey(getText(i + 52));
		// The right softkey is drawn only when the selection is opened from the pause menu.
		if (this.screenState != 13) {
			drawRightSoftkey(getText(i + 60));
		}
	}

	private void handleLanguageInput() {
		// The bits of codes 2 and 56 move to the next language and those of codes 1 and 50 to the
		// previous one, both wrapping; key bit 0x8000 leaves the selection when it was opened from
		// the pause menu.
		if ((this.pressedKeys & 0x900) != 0) {
			languageIndex = (++languageIndex % languageCodes.length);
			this.needsRedraw = true;
		} else if ((this.pressedKeys & 0x404) != 0) {
			if (--languageIndex < 0) {
				languageIndex = (languageCodes.length - 1);
			}
			this.needsRedraw = true;
		} else if ((this.pressedKeys & 0x8000) != 0) {
			this.showingHelp = false;
			this.needsRedraw = true;
		} else if ((this.pressedKeys & 0x14020) != 0) {
			// Confirming stores and saves the code, then goes to the game screen, or back to the
			// pause menu when state 11 is active, and loads the new language's texts.
			GloftGLMH.languageCode = languageIndex;
			GloftGLMH.operatorUrl = languageCodes[languageIndex];
			accessRecordStore(true);

			if (this.screenState != 11) {
				setState(0);
			} else {
				this.showingHelp = false;
				this.needsRedraw = true;
			}
			loadLanguageText();
		}
	}

	private void initLanguageOffsets() {
		this.languageOffsets = new int[languageCodes.length];
		for (int i = 0; i < languageCodes.length; i++) {
			// With codes {"SP", "BR"} this gives {44, 45}.
			this.languageOffsets[i] = 44 + languageToIndex(i);
		}
	}

	/**
	 * Unknown codes map to block 0.
	 */
	private static int languageToIndex(int code) {
		String lang;
		if ((lang = languageCodes[code]).equals("SP")) {
			return 0;
		}
		if (lang.equals("BR")) {
			return 1;
		}
		if (lang.equals("EN")) {
			return 2;
		}
		if (lang.equals("DE")) {
			return 3;
		}
		if (lang.equals("FR")) {
			return 4;
		}
		if (lang.equals("IT")) {
			return 5;
		}
		if (lang.equals("PU")) {
			return 6;
		}
		if (lang.equals("RU")) {
			return 7;
		}
		return 0;
	}

	private void drawInfoScreen() {
		if (this.needsRedraw) {
			this.bufferGraphics.setClip(0, 0, 240, 320);
			drawBackground(true);

			this.titleSprite.drawFrame(this.bufferGraphics, 0, 120, 25, 0, 0, 0);

			this.fontSprite.setPalette(0);

			drawLeftSoftkey(getText(4));
			drawRightSoftkey(getText(3));

			// The text holds two '#' markers that are replaced by the price
			String str1 = getText(28);
			// The price is inserted in place of the first '#' and the second '#' is removed; with
			// price "90", "a#b#" becomes "a90b", followed by a newline and the entry's name.
			int i = str1.indexOf("#");
			int j = str1.indexOf("#", i + 1);
			StringBuffer localStringBuffer = new StringBuffer(str1);

			try {
				Integer.parseInt(this.priceStrings[this.menuCursor]);
				localStringBuffer.deleteCharAt(j).deleteCharAt(i).insert(i, this.priceStrings[this.menuCursor]).append("\n").append(getText(73 + this.menuCursor + 1));
			} catch (NumberFormatException localNumberFormatException) {
				try {
					// Non-numeric prices take the text after the three-character marker "#" plus
					// operator code, up to the next '#' or the end.
					int k = this.priceStrings[this.menuCursor].indexOf("#" + GloftGLMH.operatorUrl);

					int m = this.priceStrings[this.menuCursor].indexOf("#", k + 1);
					String str2 = m > 0 ? this.priceStrings[this.menuCursor].substring(k + 3, m) : this.priceStrings[this.menuCursor].substring(k + 3);

					localStringBuffer.delete(i, j + 1).insert(i, str2).append("\n").append(getText(73 + this.menuCursor + 1));
				} catch (Throwable localThrowable) {
				}
			}

			this.fontSprite.drawPage(this.bufferGraphics, localStringBuffer.toString(), 120, 160, 3);
		}

		// Selector frame 1 marks whichever of the two choices, at y 235 and 280, is active.
		this.selectorSprite.drawFrame(this.bufferGraphics, this.soundToggleIndex == 0 ? 1 : 0, 16, 235, 0, 0, 0);
		this.selectorSprite.drawFrame(this.bufferGraphics, this.soundToggleIndex == 1 ? 1 : 0, 16, 280, 0, 0, 0);

		this.fontSprite.setPalette(0);
		this.fontSprite.drawString(this.bufferGraphics, getText(29), 120, 235, 3);
		this.fontSprite.drawString(this.bufferGraphics, getText(30), 120, 280, 3);
	}

	private void runLoadingStep() {
		if (this.needsRedraw) {
			this.bufferGraphics.setClip(0, 0, 240, 320);
			drawBackground(true);
			this.needsRedraw = false;
		}

		// Advances one step per frame with a 500 ms sleep, so the bar fills over about three
		// seconds before the hand-off.
		drawProgressBar(this.frameCounter++, 6);

		this.fontSprite.setPalette(0);
		this.fontSprite.drawPage(this.bufferGraphics, getText(34), 120, 40, 17);

		// Frees the stage sprites on the first step so their memory is available to the midlet
		// screen that follows.
		if (this.frameCounter == 1) {
			this.stageSprites = null;
			System.gc();
		}

		if (this.frameCounter > 5) {
			// Records the chosen entry, then opens one of four midlet screens chosen by menuCursor
			// 0 to 3.
			GloftGLMH.sessionSlot = this.menuCursor;
			try {
				switch (this.menuCursor + 1) {
					case 1:
						this.midlet.showAsp4();
						return;
					case 2:
						this.midlet.showAscr();
						return;
					case 3:
						this.midlet.showMbrc();
						return;
					case 4:
						this.midlet.showDitw();
						break;
					default:
						return;
				}
			} catch (Exception localException1) {
			}
			return;
		}
		try {
			Thread.sleep(500L);
		} catch (Exception localException2) {
		}
	}

	private void drawStartScreen() {
		if (this.needsRedraw) {
			this.frameCounter = 0;
			this.needsRedraw = false;
			this.bufferGraphics.setClip(0, 0, 240, 320);
			drawBackground(true);
		}

		// frameCounter rises by two per frame (here and below), so the bar shows 0, 2, 4 and 6; on
		// the fourth frame the counter passes 5 and the run loop is ended with menuCursor as the
		// pending action.
		drawProgressBar(this.frameCounter++, 6);
		if (this.frameCounter > 5) {
			pendingAction = this.menuCursor;
			this.exitFlag = true;

			return;
		}

		this.frameCounter += 1;
		try {
			Thread.sleep(500L);
		} catch (Exception localException) {
		}
	}

	/**
	 * Record 0 of /d1 is the title sprite.
	 */
	private void loadTitleSprite() {
		loadData("/d1", true);

		this.titleSprite = new Sprite();

		this.titleSprite.load(readRecord(0, false), 0);

		releaseData();
	}

	/**
	 * Record 4 of /d2; loaded only if not already present, like the menu sprite below.
	 */
	private void loadOrnamentSprite() {
		if (this.ornamentSprite == null) {
			loadData("/d2", true);

			this.ornamentSprite = new Sprite();
			this.ornamentSprite.load(readRecord(4, false), 0);
			releaseData();
		}
	}

	private void loadMenuSprite() {
		if (this.logoSprite == null) {
			loadData("/d1", true);

			this.logoSprite = new Sprite();
			this.logoSprite.load(readRecord(3, false), 0);

			releaseData();
		}
	}

	/** Loads the menu resources step by step while showing a progress bar. */
	private void loading() {
		// One load step runs per frame so the progress bar is repainted between loads; the bar is
		// frameCounter × 46 / 8 pixels wide, so step 4 gives 23.
		if (this.needsRedraw) {
			drawBackground(true);
			this.needsRedraw = false;
		}
		if (this.fontSprite != null && this.frameCounter <= 7) {
			this.fontSprite.setPalette(0);
			this.fontSprite.drawString(this.bufferGraphics, getText(7), 120, 268, 17);
			this.bufferGraphics.setColor(-16753410);
			this.bufferGraphics.fillRect(97, 288, 46, 5);
			this.bufferGraphics.setColor(-1);
			this.bufferGraphics.fillRect(98, 289, this.frameCounter * 46 / 8, 3);
		}
		switch (this.frameCounter++) {
			case 0:
				// Steps: open /d2, build its sprites 0 to 2, release; open /d3, build the four
				// stage sprites, release; collect garbage; then show the list.
				loadData("/d2", true);
				break;
			case 1:
				this.sideArrowSprite = new Sprite();
				this.sideArrowSprite.load(readRecord(0, false), 0);
				this.iconSprite = new Sprite();
				this.iconSprite.load(readRecord(1, false), 0);
				this.selectorSprite = new Sprite();
				this.selectorSprite.load(readRecord(2, false), 0);
				break;
			case 2:
				releaseData();
				break;
			case 3:
				loadData("/d3", true);
				break;
			case 4:
				this.stageSprites = new Sprite[4];
				for (int i = 0; i < 4; i++) {
					this.stageSprites[i] = new Sprite();
					this.stageSprites[i].load(readRecord(i, false), 0);
					this.stageSprites[i].buildCache(0, 0, -1, -1);
				}
				break;
			case 5:
				releaseData();
				break;
			case 6:
				System.gc();
				break;
			case 7:
				setState(2);
				break;
			default:
				break;
		}
	}

	/**
	 * Screen shown after the language is chosen; needsRedraw is never cleared here, so the
	 * background and text are redrawn every frame.
	 */
	private void game() {
		if (this.needsRedraw) {
			drawBackground(true);
			this.fontSprite.setPalette(0);
			this.fontSprite.drawString(this.bufferGraphics, getText(0), 120, 160, 17);
		}
		this.fontSprite.setPalette(0);
		drawLeftSoftkey(getText(1));
		drawRightSoftkey(getText(2));
		if (((this.pressedKeys & 0x8000) != 0) || ((this.pressedKeys & 0x10000) != 0)) {
			// Both keys lead to the loading screen; GloftGLMH.running is true only when bit
			// 0x10000 was among the pressed keys.
			GloftGLMH.running = (this.pressedKeys & 0x10000) != 0;
			setState(6);
		}
	}

	private void loadingScreen() {
		// The title sprite is loaded on the first frame and again on the frame that takes
		// stepCounter from 10 to 11; the screen is cleared white on the first frame and at step
		// 10.
		if ((this.stepCounter == 10) || (this.frameCounter == 0)) {
			loadTitleSprite();
		}
		this.stepCounter += 1;
		if ((this.stepCounter == 10) || (this.frameCounter == 0)) {
			this.bufferGraphics.setColor(16777215);

			this.bufferGraphics.fillRect(0, 0, 240, 320);

			this.frameCounter += 1;
		}

		// At step 10 each inset is a random 0 to 49 plus 20 per band plus (row - 10) squared, so
		// rows near the band edges are set further in and later bands are narrower.
		if (this.stepCounter == 10) {
			int i = 0;
			for (int j = 0; j < 8; j++) {
				for (int k = 0; k < 20; k++) {
					int m;
					if ((m = k - 10) < 0) {
						m = -m;
					}

					int n = m * m;
					this.pointTable[(i++)] = (Math.abs(this.random.nextInt() % 50) + j * 20 + n);
					this.pointTable[(i++)] = (Math.abs(this.random.nextInt() % 50) + j * 20 + n);
				}
			}
		}
		if ((this.stepCounter >= 11) && (this.stepCounter <= 19)) {
			this.bufferGraphics.setColor(16777215);

			this.bufferGraphics.fillRect(0, 140, 240, 40);
		}

		// Steps 11 to 14 draw 2, 4, 6, 8 bands with step 14, 10, 6, 2, so the widening shrinks
		// from 140 to 20 pixels a side; steps 15 to 18 draw 2 to 8 bands with step equal to the
		// band count.
		if ((this.stepCounter >= 11) && (this.stepCounter <= 14)) {
			int i16 = this.stepCounter - 10 << 1;
			drawColorBands(i16, 2 * (9 - i16));
		}
		if ((this.stepCounter >= 15) && (this.stepCounter <= 18)) {
			int i16 = this.stepCounter - 14 << 1;
			drawColorBands(i16, i16);
		}
		if ((this.stepCounter == 19) && (this.titleSprite != null)) {
			this.titleSprite.drawFrame(this.bufferGraphics, 0, 120, 160, 0, 0, 0);
		}
		// The splash ends at step 77, about five seconds in.
		if (this.stepCounter == 77) {
			setState(17);
		}
	}

	/** List of the five entries with scrolling names for long texts. */
	private void stageSelect() {
		// A full redraw puts the cursor back on row 0 and resets each scrolling name to move left
		// at 1 pixel per frame with its turning point at -5.
		if (this.needsRedraw) {
			this.bufferGraphics.setClip(0, 0, 240, 320);
			this.frameCounter = 0;
			this.menuCursor = 0;
			drawBackground(true);
			this.needsRedraw = false;
			for (int i = 0; i < this.textScrollSpeed.length; i++) {
				this.textScrollSpeed[i] = -1;
				this.textScrollLimit[i] = -5;
			}
			this.titleSprite.drawFrame(this.bufferGraphics, 0, 120, 25, 0, 0, 0);
			this.fontSprite.setPalette(1);
			this.fontSprite.drawPage(this.bufferGraphics, wrapText(getText(15), 235), 120, 60, 1);
		}
		this.bufferGraphics.setClip(0, 0, 240, 320);
		for (int i = 0; i <= 4; i++) {
			this.selectorSprite.drawFrame(this.bufferGraphics, this.menuCursor == i ? 1 : 0, 16, 100 + i * 40 + 7, 0, 0, 0);
			this.iconSprite.drawModule(this.bufferGraphics, i, 20, 100 + i * 40, 0);
		}
		this.fontSprite.setPalette(0);
		for (int i = 0; i <= 4; i++) {
			if (i != 4) {
				// Rows 0 to 3 show entry names (text 74 + row); names longer than 25 characters
				// scroll inside a 185-pixel clip.
				String s = getText(i + 73 + 1).replace('\n', ' ');
				if (s.length() <= 25) {
					this.fontSprite.drawPage(this.bufferGraphics, s, 40, 100 + i * 40, 20);
				} else {
					this.bufferGraphics.setClip(36, 96 + i * 40 + 1, 185, 29);
					this.selectorSprite.drawFrame(this.bufferGraphics, this.menuCursor == i ? 1 : 0, 16, 100 + i * 40 + 7, 0, 0, 0);
					this.fontSprite.drawPage(this.bufferGraphics, s, this.textScrollX[i], 100 + i * 40, 20);
					this.bufferGraphics.setClip(0, 0, 240, 320);
					this.textScrollX[i] += this.textScrollSpeed[i];
					// Steps are ±1, so the position always lands exactly on -5 or 45 and turns: 0,
					// -1, ..., -5, then up to 45, then back.
					if (this.textScrollX[i] == this.textScrollLimit[i] || this.textScrollX[i] == 45) {
						this.textScrollSpeed[i] = -this.textScrollSpeed[i];
					}
				}
			} else {
				this.fontSprite.drawPage(this.bufferGraphics, getText(16), 40, 100 + i * 40, 20);
			}
		}
		// The bits of codes 1 and 50 move up and those of codes 2 and 56 move down, wrapping
		// between rows 0 and 4.
		if ((this.pressedKeys & 0x404) != 0) {
			this.menuCursor -= 1;
			if (this.menuCursor < 0) {
				this.menuCursor = 4;
			}
		} else if ((this.pressedKeys & 0x900) != 0) {
			this.menuCursor += 1;
			if (this.menuCursor >= 5) {
				this.menuCursor = 0;
			}
		}
		// Confirming opens the detail screen for the current row; key bit 0x8000 opens the pause
		// menu and returns to this list.
		if ((this.pressedKeys & 0x14020) != 0) {
			setState(3);
			return;
		}
		if ((this.pressedKeys & 0x8000) != 0) {
			this.returnState = 2;
			setState(11);
			return;
		}
		this.frameCounter += 1;
		if (this.frameCounter > 8) {
			this.frameCounter = 0;
		}
		if (this.screenState != 11) {
			drawLeftSoftkey(getText(4));
			drawBackLabel();
		}
	}

	private void welcomeSequence() {
		// Loads whatever the earlier screens did not, so this screen can be entered without them.
		if (this.fontSprite == null) {
			loadMenuSprite();
			loadLanguageText();
			loadFontSprites();
		}
		if (this.titleSprite == null) {
			loadTitleSprite();
		}
		if (this.ornamentSprite == null) {
			loadOrnamentSprite();
		}
		if (GloftGLMH.exitRequested) {
			setState(15);
			return;
		}
		if (this.needsRedraw) {
			this.frameCounter = 0;
			this.needsRedraw = false;
		}
		if (this.frameCounter == 0) {
			this.bufferGraphics.setClip(0, 0, 240, 320);
			drawBackground(false);

			this.titleSprite.drawFrame(this.bufferGraphics, 0, 120, 25, 0, 0, 0);

			this.fontSprite.setPalette(0);
			// For the entry whose full-version key is "MBRC" one text is shown; otherwise text 33
			// is shown with text 31, whose '#' is replaced by the entry's name.
			if (GloftGLMH.instance.fullVersionKeys[this.menuCursor].equals("MBRC")) {
				String text = getText(32);
				this.fontSprite.drawPage(this.bufferGraphics, wrapText(text, 235), 120, 160, 3);
			} else {
				this.fontSprite.drawPage(this.bufferGraphics, wrapText(getText(33), 235), 120, 180, 3);

				String str = getText(31);
				int i = str.indexOf('#');
				StringBuffer localStringBuffer = new StringBuffer(str);
				localStringBuffer.deleteCharAt(i).insert(i, getText(73 + this.menuCursor + 1));
				this.fontSprite.drawPage(this.bufferGraphics, wrapText(localStringBuffer.toString(), 235), 120, 140, 3);
			}

			drawLeftSoftkey(getText(5));
			drawRightSoftkey(getText(6));
		}

		this.fontSprite.prepareText(getText(13));

		// Over an 8-frame cycle the button strip is restored on frame 1 and the button with text
		// 13 is drawn on frame 4, so it blinks about twice a second; drawBackground(false) keeps
		// the strip clip set just before.
		if (this.frameCounter == 1) {
			setScrollClip(223, 37);

			drawBackground(false);
		}

		if (this.frameCounter == 4) {
			setScrollClip(223, 36);

			drawScrollItem(223, 36, false);

			this.fontSprite.setPalette(0);
			this.fontSprite.drawPage(this.bufferGraphics, getText(13), 120, 242, 3);
		}

		this.frameCounter += 1;
		this.frameCounter &= 7;

		// Key bit 0x8000 ends the loop and quits; confirming goes to the start screen, which hands
		// menuCursor to the midlet.
		if ((this.pressedKeys & 0x8000) != 0) {
			this.exitFlag = true;
			shouldQuit = true;
		} else if ((this.pressedKeys & 0x14020) != 0) {
			setState(15);
		}
	}

	private void objectives() {
		// A cursor move is applied one frame after the key press and then forces a full redraw of
		// the detail screen.
		if (this.upHoldTimer > 0) {
			this.upHoldTimer -= 1;
			if (this.upHoldTimer == 0) {
				this.menuCursor -= 1;
				if (this.menuCursor < 0) {
					this.menuCursor = 4;
				}

				this.needsRedraw = true;
			}
		}
		if (this.downHoldTimer > 0) {
			this.downHoldTimer -= 1;
			if (this.downHoldTimer == 0) {
				this.menuCursor += 1;
				if (this.menuCursor > 4) {
					this.menuCursor = 0;
				}

				this.needsRedraw = true;
			}
		}
		// A full redraw uses the main background for entries 0 to 3 and the secondary one for
		// entry 4; other frames restore only the animated strips.
		if (this.needsRedraw) {
			this.bufferGraphics.setClip(0, 0, 240, 320);
			this.frameCounter = 0;

			if (this.menuCursor < 4) {
				drawBackground(true);
			} else {
				drawSecondBackground(false);
			}
		} else {
			if (this.menuCursor < 4) {
				this.bufferGraphics.setClip(0, 122, 240, 37);

				drawClippedBackground(0, 122, 240, 37);
			} else {
				drawSecondaryRegion(0, 122, 30, 37);

				drawSecondaryRegion(210, 122, 30, 37);

				setScrollClip(242, 177);

				this.bufferGraphics.setClip(0, 224, 240, 72);

				drawSecondaryRegion(0, 224, 240, 72);
			}
		}

		this.bufferGraphics.setClip(0, 0, 240, 320);

		// Entry 4 draws text 17 once and blinks a button with text 9 on frames 0 to 3. For entries
		// 0 to 3 the redraw frame draws only the description (text 69 + cursor); the stage sprite
		// and the blinking text 11 appear from the next frame on.
		if (this.menuCursor == 4) {
			if (this.needsRedraw) {
				this.fontSprite.setPalette(0);
				this.fontSprite.drawPage(this.bufferGraphics, wrapText(getText(17), 184), 120, 160, 3);

				this.needsRedraw = false;
			}
			if (this.frameCounter < 4) {
				this.fontSprite.prepareText(getText(9));
				drawScrollItem(242, 36, false);

				this.fontSprite.setPalette(0);
				this.fontSprite.drawPage(this.bufferGraphics, getText(9), 120, 260, 3);
			}
		} else if (this.needsRedraw) {
			this.fontSprite.setPalette(0);
			this.fontSprite.drawPage(this.bufferGraphics, wrapText(getText(68 + this.menuCursor + 1), 238), 120, 265, 3);
		} else {
			this.stageSprites[this.menuCursor].drawFrame(this.bufferGraphics, 0, 120, 140, 0, 0, 0);

			if (this.frameCounter < 4) {
				this.fontSprite.prepareText(getText(11));

				setScrollClip(123, 36);

				drawScrollItem(123, 36, false);

				this.fontSprite.setPalette(0);
				this.fontSprite.drawPage(this.bufferGraphics, getText(11), 120, 141, 3);
			}
		}

		if (this.screenState != 4) {
			// Side arrows swing back and forth with the frame counter
			int k = 3 - this.frameCounter;
			if (k < 0) {
				k = -k;
			}
			k += 2;
			this.bufferGraphics.setClip(0, 122, 29, 37);
			this.sideArrowSprite.drawFrame(this.bufferGraphics, 0, k, 140, 0, 0, 0);
			this.bufferGraphics.setClip(211, 122, 29, 37);
			this.sideArrowSprite.drawFrame(this.bufferGraphics, 1, 217 - k, 140, 0, 0, 0);
		}

		if (this.screenState != 11) {
			this.bufferGraphics.setClip(0, 0, 240, 320);
			drawLeftSoftkey(getText(4));
			drawBackLabel();
		}

		// Cleared after drawing so the following frames only redraw the animated strips.
		if (this.needsRedraw) {
			this.needsRedraw = false;
		}

		System.gc();

		// The bits of codes 3 and 52 schedule a move to the previous entry and those of codes 4
		// and 54 a move to the next one.
		if ((this.pressedKeys & 0x1010) != 0) {
			this.upHoldTimer = 1;
			this.downHoldTimer = 0;
		} else if ((this.pressedKeys & 0x2040) != 0) {
			this.upHoldTimer = 0;
			this.downHoldTimer = 1;
		}

		this.frameCounter += 1;
		this.frameCounter &= 7;

		// Key bit 0x8000 opens the pause menu with this screen to return to; confirming on entry 4
		// goes to the start screen, on entries 0 to 3 to the price screen.
		if ((this.pressedKeys & 0x8000) != 0) {
			this.returnState = 3;
			setState(11);
		} else if ((this.menuCursor == 4) && ((this.pressedKeys & 0x14020) != 0)) {
			setState(15);
		} else if (((this.pressedKeys & 0x14020) != 0)) {
			setState(9);
			this.needsRedraw = true;
		}
	}

	private void mainMenu() {
		// The exit submenu shows items 23 and 24 under title 25; on first entry the selection
		// starts on index 1. Since menuFirstEntry is set on each frame outside the submenu,
		// choosing item 21 resets menuIndex to 0 and the next frame moves it to 1.
		if (this.inSubmenu) {
			if (this.menuFirstEntry) {
				this.menuIndex = 1;
				this.menuFirstEntry = false;
			}
			this.activeMenuItems = this.exitMenuItems;
			this.highlightIndex = 25;
		} else {
			if (this.showingHelp) {
				languageSelect();
				handleLanguageInput();
				return;
			}
			// The about view shows text 74 and text 26, the MIDlet-Version property and text 27;
			// key bit 0x8000 closes it.
			if (this.showingInfo) {
				if (this.needsRedraw) {
					this.needsRedraw = false;
					drawBackground(true);
					this.fontSprite.setPalette(0);
					this.fontSprite.drawPage(this.bufferGraphics, getText(74) + getText(26)
							+ ((MIDlet) GloftGLMH.instance).getAppProperty("MIDlet-Version") + getText(27), 120, 160, 3);
					this.frameCounter = 0;
				}
				drawRightSoftkey(getText(3));
				if ((this.pressedKeys & 0x8000) != 0) {
					this.needsRedraw = true;
					this.frameCounter = 0;
					this.showingInfo = false;
				}
				return;
			}
			// From the list (2) the menu omits item 19; from the detail screen (3) it includes it.
			// Any other returnState keeps the previous item list.
			switch (this.returnState) {
				case 2:
					this.activeMenuItems = this.subMenuItems;
					break;
				case 3:
					this.activeMenuItems = this.mainMenuItems;
					break;
				default:
					break;
			}
			this.highlightIndex = -1;
			this.menuFirstEntry = true;
		}

		if (this.needsRedraw) {
			drawMenu(this.activeMenuItems, this.menuIndex, this.highlightIndex);

			this.needsRedraw = false;
		}

		drawLeftSoftkey(getText(4));

		drawRightSoftkey(getText(3));

		// The bits of codes 2 and 56 move down and those of codes 1 and 50 move up, wrapping at
		// both ends of the active list.
		if ((this.pressedKeys & 0x900) != 0) {
			if (this.menuIndex == this.activeMenuItems.length - 1) {
				this.menuIndex = 0;
			} else
				this.menuIndex += 1;
			this.needsRedraw = true;
		}
		if ((this.pressedKeys & 0x404) != 0) {
			if (this.menuIndex == 0) {
				this.menuIndex = (this.activeMenuItems.length - 1);
			} else
				this.menuIndex -= 1;
			this.needsRedraw = true;
		}
		// Key bit 0x8000 leaves the submenu back to index 0, or else returns to returnState.
		if ((this.pressedKeys & 0x8000) != 0) {
			if (this.inSubmenu) {
				this.inSubmenu = false;
				this.menuIndex = 0;
			} else
				setState(this.returnState);
			this.needsRedraw = true;
		}
		if ((this.pressedKeys & 0x14020) != 0) {
			// Actions: 18 resumes returnState, 19 opens the list, 20 the about view, 21 the exit
			// submenu, 22 the language selection, 23 quits, 24 leaves the submenu; every choice
			// resets the selection to index 0.
			switch (this.activeMenuItems[this.menuIndex]) {
				case 18:
					setState(this.returnState);
					break;
				case 19:
					setState(2);
					break;
				case 20:
					this.showingInfo = true;
					break;
				case 21:
					this.inSubmenu = true;
					break;
				case 22:
					this.showingHelp = true;
					break;
				case 23:
					this.exitFlag = true;
					shouldQuit = true;
					break;
				case 24:
					this.inSubmenu = false;
					break;
				default:
					break;
			}
			this.frameCounter = 0;
			this.menuIndex = 0;
			this.needsRedraw = true;
		}
	}

}
