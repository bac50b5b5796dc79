/*
 * Runs a game loop at a fixed frame rate on its own thread, turns key events into key states
 * sampled once per frame, and supplies fixed-point math, random numbers and readers for packed
 * resource files, string tables and record stores. startGame starts a thread in run, which
 * repaints about every frameDelay ms. Each paint copies keyState into keyHeld, measures a clamped
 * frame delta and calls the subclass's updateGame with the Graphics held in graphics. Resource
 * reading shares one open stream through static state: loadResource reads a file's index, seekTo
 * moves to an entry, and readBytes, readObjectAt or readStringTable read it. Nearly all state is
 * static and shared by every instance.
 */
package app.media;

import SellaNia.TrialOverlay;

import com.nokia.mid.ui.DeviceControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameCanvas extends Canvas implements Runnable {

	/**
	 * Holds the Graphics of the current paint; it is only meaningful while updateGame runs, and
	 * translate and fillRect draw through it.
	 */
	public static Graphics graphics = null;

	/**
	 * -1 means stopped; startGame sets 0, run loops while it is at least 0, and reset sets -1 to
	 * end the loop.
	 */
	private static int state;

	private static Display display;

	/**
	 * True from construction until run starts, and during a paint, so paint ignores early and
	 * nested calls.
	 */
	private static boolean painting;

	/**
	 * Target milliseconds per frame; 33 gives roughly 30 frames a second.
	 */
	private static int frameDelay = 33;

	/**
	 * Time the loop thread last woke up, used to size the next sleep.
	 */
	private long lastTick;

	/**
	 * Time of the previous updateGame call, used to derive frameDelta.
	 */
	private static long lastUpdate;

	static int frame;

	/**
	 * Time of the last key press or backlight refresh; paint refreshes the light once this is over
	 * 5000 ms old.
	 */
	private static long lastKeyTime;

	// Key states as seen by the current frame
	static byte[] keyHeld;

	// Positive: ticks held, negative: released since last frame
	private static byte[] keyState;

	/**
	 * Maps key codes to slot indices 0 to 19 of keyState; softKeyMap is consulted only when this
	 * has no entry.
	 */
	private static Hashtable keyCodeMap;

	private static Hashtable softKeyMap;

	private static Random random;

	/**
	 * Sine values for angles 0 to quarterTurn, filled by loadSection; sine mirrors the other
	 * quadrants onto it.
	 */
	private static int[] sinTable;

	/**
	 * Angle units: 512 here, with halfTurn 1024, threeQuarterTurn 1536 and fullTurn 2048.
	 */
	private static int quarterTurn;

	private static int halfTurn;

	private static int threeQuarterTurn;

	private static int fullTurn;

	/**
	 * Path of the open packed file; loadResource skips reloading when asked for the same path.
	 */
	private static String currentFile;

	private static InputStream dataStream;

	/**
	 * Bytes consumed from dataStream since it was opened, including header and index bytes; seekTo
	 * compares it to entry offsets to decide how far to skip.
	 */
	private static int bytesRead;

	/**
	 * Global entry index where the last block ends, read from the file header.
	 */
	private static short indexEnd;

	/**
	 * Byte offsets of the current block's entries, with one extra value so the last entry's length
	 * is a difference too.
	 */
	private static int[] decodedBlock;

	private static short blockTotal;

	/**
	 * Global index of the first entry in each block; block 0 is the base file and block n is
	 * stored in "path.n".
	 */
	private static short[] blockStarts;

	private static int currentBlock;

	/**
	 * First byte of the entry seekTo last moved to; seekTo consumes it before returning.
	 */
	static int lastByte;

	private static byte[] skipBuffer;

	private static byte[][] records;

	/**
	 * Bytes consumed by the readObject helpers, which read the stream directly; readObjectAt adds
	 * it to bytesRead afterwards.
	 */
	private static int readCount;

	private static int stringCount;

	private static String encoding;

	private static byte[] stringData;

	private static int[] stringOffsets;

	/**
	 * Decoded strings from loadTextSection; while null, getString decodes from stringData and
	 * stringOffsets instead.
	 */
	private static String[] strings;

	/**
	 * Open only inside readRecord and writeRecord, which close it before returning.
	 */
	private static RecordStore recordStore;

	static {
		long _time = System.currentTimeMillis();
		// These must be set before any sine call, since sine masks with fullTurn - 1 and so relies
		// on fullTurn being the power of two 2048.
		quarterTurn = degreesToAngle(90);
		halfTurn = degreesToAngle(180);
		threeQuarterTurn = degreesToAngle(270);
		fullTurn = degreesToAngle(360);
		readCount = 0;
		encoding = "UTF-8";
	}

	/**
	 * Called once per painted frame, with graphics set and keyHeld updated.
	 */
	abstract void updateGame();

	/**
	 * Makes this canvas current and full screen at once, builds the key maps and starts the frame
	 * timers; the loop itself only starts with startGame.
	 */
	public GameCanvas(Object g, Object d) {
		state = -1;
		painting = true;
		display = (Display) d;
		showCanvas();
		softKeyMap = new Hashtable();
		keyCodeMap = new Hashtable();
		// Codes 48 to 57, 35 and 42 are the MIDP number, pound and star keys; each gets its own
		// slot in keyState.
		keyCodeMap.put(new Integer(48), new Integer(6));
		keyCodeMap.put(new Integer(49), new Integer(7));
		keyCodeMap.put(new Integer(50), new Integer(1));
		keyCodeMap.put(new Integer(51), new Integer(9));
		keyCodeMap.put(new Integer(52), new Integer(3));
		keyCodeMap.put(new Integer(53), new Integer(5));
		keyCodeMap.put(new Integer(54), new Integer(4));
		keyCodeMap.put(new Integer(55), new Integer(13));
		keyCodeMap.put(new Integer(56), new Integer(2));
		keyCodeMap.put(new Integer(57), new Integer(15));
		keyCodeMap.put(new Integer(35), new Integer(17));
		keyCodeMap.put(new Integer(42), new Integer(16));
		keyCodeMap.put(new Integer(-6), new Integer(18));
		keyCodeMap.put(new Integer(-7), new Integer(19));
		softKeyMap.put(new Integer(-5), new Integer(5));
		softKeyMap.put(new Integer(-1), new Integer(1));
		softKeyMap.put(new Integer(-2), new Integer(2));
		softKeyMap.put(new Integer(-3), new Integer(3));
		softKeyMap.put(new Integer(-4), new Integer(4));
		lastUpdate = System.currentTimeMillis();
		lastTick = lastUpdate;
	}

	/**
	 * Does nothing while the loop already runs; otherwise allocates the 20 key slots, reseeds the
	 * shared Random with the current time and starts the loop thread.
	 */
	protected final void startGame() {
		if (state >= 0) {
			return;
		}
		keyHeld = new byte[20];
		keyState = new byte[20];
		long _time = System.currentTimeMillis();
		if (random == null) {
			random = new Random(_time);
		} else {
			random.setSeed(_time);
		}
		state = 0;
		new Thread(this).start();
	}

	static long lastFrameTime;

	static int frameDelta;

	static int totalTime;

	static boolean paused;

	static boolean started;

	static boolean repainted;

	public void hideNotify() {
		// A hide that arrives while this canvas is still the current screen is stale: the
		// emulator queues one when the canvas is set current a second time before it shows.
		if (isShown()) {
			return;
		}
		// Exceptions here are swallowed so paused is set in every case; a running engine timer has
		// its value set to 1500.
		TrialOverlay.pauseTrial();
		try {
			SoundPlayer.stopAll();
			if (GameEngine.timerActive == true) {
				GameEngine.timerValue = 1500;
			}
		} catch (Exception exc) {
		}
		paused = true;
	}

	/**
	 * Acts only after a hide: rebases every timer to now so the paused time never reaches
	 * frameDelta, restores full screen, invalidates the engine's cached screen, forces a repaint
	 * and clears all key states.
	 */
	public void showNotify() {
		TrialOverlay.resumeTrial();
		if (paused) {
			lastFrameTime = System.currentTimeMillis();
			lastUpdate = lastFrameTime;
			lastTick = lastFrameTime;

			paused = false;
			started = true;
			showCanvas();
			repainted = true;
			GameEngine.screenCached = false;
			repaint();
			clearKeys();
		}
	}

	public void sizeChanged(int _width, int _height) {
	}

	/**
	 * Calling setCurrent only when another screen is current avoids queuing the second show
	 * described in hideNotify.
	 */
	private void showCanvas() {
		if (display.getCurrent() != this) {
			display.setCurrent(this);
		}
		setFullScreenMode(true);
	}

	/**
	 * Ends the loop after its current pass; run then drops key and record data and calls the
	 * launcher's destroy.
	 */
	protected static void reset() {
		state = -1;
	}

	public void run() {
		try {
			showCanvas();
			// From here paint may run updateGame.
			painting = false;
			while (state >= 0) {
				if (!paused) {
					repaint();
					// serviceRepaints blocks until paint returns, so the sleep below only fills
					// what is left of the frame.
					serviceRepaints();
					long _now = System.currentTimeMillis();
					// Clamping to now keeps a clock that stepped backwards from producing a longer
					// sleep.
					lastTick = Math.min(lastTick, _now);
					try {
						// Sleeps frameDelay minus the time since the last wake, at least 1 ms: a
						// 20 ms pass sleeps 13 ms, a 40 ms pass sleeps 1 ms.
						Thread.sleep(Math.max(1L, frameDelay - (_now - lastTick)));
					} catch (Exception e) {
					}
					lastTick = System.currentTimeMillis();
				} else {
					// While paused the thread polls every 10 ms without painting.
					lastTick = Math.min(lastTick, System.currentTimeMillis());
					Thread.sleep(10);
				}
			}
		} catch (Exception e) {
			new StringBuffer().append("!!FATAL ERROR!! in cGame.run().").append(e).toString();
			state = -1;
		}
		// Reached when state drops below 0 or an exception escapes; frees the buffers and lets the
		// launcher ask the host to restart.
		keyHeld = null;
		keyState = null;
		records = null;
		System.gc();
		GameLauncher.instance.destroy();
	}

	public void paint(Graphics g) {
		int _i;
		// Keeps the display light at full level, calling DeviceControl at most once every 5
		// seconds.
		if (System.currentTimeMillis() - lastKeyTime > 5000) {
			try {
				DeviceControl.setLights(0, 100);
				lastKeyTime = System.currentTimeMillis();
			} catch (Exception e) {
			}
		}
		// Skips frames while paused, before run starts, and when a paint is already in progress.
		if (paused || painting) {
			return;
		}
		painting = true;

		// Each slot is copied to keyHeld, then aged: a negative (released) slot clears to 0 and a
		// held one counts up, stopping at 126. A press sets 1; frames then see 1, 2, 3; a release
		// turns 3 into -3, one frame sees -3, and the slot returns to 0.
		for (_i = 0; _i < 20; _i++) {
			keyHeld[_i] = keyState[_i];
			if (keyState[_i] != 0) {
				if (keyState[_i] < 0) {
					keyState[_i] = 0;
				} else if (keyState[_i] < 126) {
					keyState[_i]++;
					// Soft keys count as released right after the press
					if (_i >= 18) {
						// A soft key slot pressed to 1 is seen held for one frame, stored as -2,
						// seen released on the next frame, then cleared.
						keyState[_i] = (byte) (-keyState[_i]);
					}
				}
			}
		}
		lastFrameTime = System.currentTimeMillis();
		// Clamped to 0 to 1000 ms so a clock jump or long stall cannot produce a huge step;
		// totalTime sums the clamped values.
		frameDelta = (int) (lastFrameTime - lastUpdate);
		if (frameDelta < 0) {
			frameDelta = 0;
		}
		if (frameDelta > 1000) {
			frameDelta = 1000;
		}
		lastUpdate = lastFrameTime;
		totalTime = totalTime + frameDelta;
		frame++;
		try {
			// Exceptions from updateGame are caught so the flags below are always reset and the
			// loop keeps going.
			graphics = g;
			updateGame();
		} catch (Exception e) {
			new StringBuffer().append("!!FATAL ERROR!! in Game_paint().").append(e).toString();
		}
		repainted = false;
		painting = false;
	}

	/**
	 * Presses a key from code, starting its slot at _ticks instead of 1, with the same slot rules
	 * as keyPressed.
	 */
	protected final void setKeyDown(byte _ticks, int _keyCode) {
		byte _key = mapKeyCode(_keyCode);
		if (keyState[_key] > 0) {
			return;
		}
		if (keyState[_key] < 0) {
			keyState[_key] = 0;
		}
		if (keyState[_key] < 126) {
			keyState[_key] = _ticks;
		}
		_key = mapGameKey(_keyCode);
		if (_key > 0) {
			if (keyState[_key] > 0) {
				return;
			}
			if (keyState[_key] < 0) {
				keyState[_key] = 0;
			}
			if (keyState[_key] < 126) {
				keyState[_key] = _ticks;
			}
		}
	}

	/**
	 * A slot already positive is left alone, so key repeats do not restart its count; a slot still
	 * negative from a release no frame has seen is reset so the new press starts at 1. Codes 50,
	 * 52, 53, 54 and 56 also press the second slot from mapGameKey.
	 */
	protected void keyPressed(int _keyCode) {
		lastKeyTime = System.currentTimeMillis();
		byte _key = mapKeyCode(_keyCode);
		if (keyState[_key] > 0) {
			return;
		}
		if (keyState[_key] < 0) {
			keyState[_key] = 0;
		}
		if (keyState[_key] < 126) {
			keyState[_key]++;
		}
		_key = mapGameKey(_keyCode);
		if (_key > 0) {
			if (keyState[_key] > 0) {
				return;
			}
			if (keyState[_key] < 0) {
				keyState[_key] = 0;
			}
			if (keyState[_key] < 126) {
				keyState[_key]++;
			}
		}
	}

	protected void keyRepeated(int _keyCode) {

	}

	/**
	 * Negating keeps the tick count and marks the slot released for exactly one frame; a slot
	 * already 0 or negative is unchanged.
	 */
	protected void keyReleased(int _keyCode) {
		byte _key = mapKeyCode(_keyCode);
		if (keyState[_key] > 0) {
			keyState[_key] = (byte) (-keyState[_key]);
		}
		_key = mapGameKey(_keyCode);
		if (_key > 0) {
			if (keyState[_key] > 0) {
				keyState[_key] = (byte) (-keyState[_key]);
			}
		}
	}

	/**
	 * Codes in neither map return 0, so slot 0 collects every unmapped key.
	 */
	private static byte mapKeyCode(int _code) {
		Integer _key = new Integer(_code);
		Integer _result = (Integer) keyCodeMap.get(_key);
		if (_result != null) {
			return _result.byteValue();
		}
		_result = (Integer) softKeyMap.get(_key);
		if (_result != null) {
			return _result.byteValue();
		}
		return 0;
	}

	/**
	 * Gives codes 50, 52, 53, 54 and 56 a second slot from 8 to 14; 0 means none, which callers
	 * skip by testing for a value above 0.
	 */
	private static byte mapGameKey(int _keyCode) {
		switch (_keyCode) {
			case 50:
				return 8;
			case 52:
				return 10;
			case 53:
				return 11;
			case 54:
				return 12;
			case 56:
				return 14;
			default:
				break;
		}
		return 0;
	}

	/**
	 * Returns quietly before startGame has allocated the key arrays.
	 */
	public static void clearKeys() {
		int _i;
		if (keyHeld == null || keyState == null) {
			return;
		}
		for (_i = 0; _i < 20; _i++) {
			keyHeld[_i] = 0;
			keyState[_i] = 0;
		}
	}

	/**
	 * True from the first frame after a press until the release is seen.
	 */
	public static boolean isHeld(int _key) {
		if (keyHeld[_key] > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Tests slot 16 only, and only on the first frame it is held, when its value is 1.
	 */
	public static boolean isSpecialHeld(int _key) {
		if (keyHeld[16] == 1) {
			return true;
		}
		return false;
	}

	/**
	 * True on the single frame that sees a release.
	 */
	public static boolean isKeyReleased(int _key) {
		if (keyHeld[_key] < 0) {
			return true;
		}
		return false;
	}

	static void placeholder() {
	}

	/**
	 * Object 0 of the file becomes sinTable, so this must run before sine or cosine; object 1 is
	 * read and dropped.
	 */
	static void loadSection(String _path, int _start, int _length) {
		loadResource(_path);
		sinTable = (int[]) readObjectAt(0);
		readObjectAt(1);
		closeResource();
	}

	// Fixed point values use 12 fractional bits
	static int toFixed(int _i) {
		return _i << 12;
	}

	/**
	 * Rounds to the nearest integer: 6144 (1.5) gives (6144 + 2048) >> 12 = 2.
	 */
	static int fromFixed(int _i) {
		return _i + 2048 >> 12;
	}

	/**
	 * The XOR has its sign bit clear only when both signs match; zero counts as non-negative.
	 */
	static boolean sameSign(int _a, int _b) {
		if ((_a ^ _b) >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a value from min up to but not including max: min 3, max 7 gives 3 plus a remainder
	 * 0 to 3, so 3 to 6.
	 */
	static int randomRange(int min, int max) {
		if (max == min) {
			return max;
		}
		int _i = random.nextInt();
		if (_i < 0) {
			_i = -_i;
		}
		return min + _i % (max - min);
	}

	static final int nextRandom() {
		return random.nextInt();
	}

	// A full turn is 2048 angle units
	static int degreesToAngle(int _i) {
		// 90 degrees gives (90 << 11) / 360 = 512.
		return (_i << 11) / 360;
	}

	/**
	 * 512 gives 512 * 360 >> 11 = 90 degrees.
	 */
	static int angleToDegrees(int _i) {
		return _i * 360 >> 11;
	}

	static int cosine(int _i) {
		return sine(quarterTurn - _i);
	}

	/**
	 * Masks the absolute angle into 0 to 2047, then reads the table at the angle's distance from
	 * 0, 1024 or 2048, negating between 512 (exclusive) and 1536. For example, 700 reads index 324
	 * negated, and 1800 reads index 248.
	 */
	static int sine(int _angle) {
		if (_angle < 0) {
			_angle = -_angle;
		}
		_angle &= fullTurn - 1;
		if (_angle <= quarterTurn) {
			return sinTable[_angle];
		}
		if (_angle < halfTurn) {
			int _mirrored = halfTurn - _angle;
			return -sinTable[_mirrored];
		}
		if (_angle <= threeQuarterTurn) {
			int _mirrored = _angle - halfTurn;
			return -sinTable[_mirrored];
		}
		int _mirrored = fullTurn - _angle;
		return sinTable[_mirrored];
	}

	static int addFixed(int _a, int _b) {
		long _l;
		return (int) (_l = (long) _a + ((long) _b));
	}

	/**
	 * Multiplies in long to avoid overflow, then rounds back to 12 fractional bits: 1.5 * 2.0 is
	 * 6144 * 8192, plus 2048, shifted right by 12, which gives 12288, that is 3.0.
	 */
	static int mulFixed(int _a, int _b) {
		long _l;
		return (int) (_l = ((long) _a * ((long) _b) + 2048L) >> 12);
	}

	/**
	 * Shifts one extra bit, divides, adds 1 and halves to round to nearest: 3.0 / 2.0 is (12288 <<
	 * 13) / 8192 = 12288, plus 1, shifted right by 1, giving 6144, that is 1.5. A zero divisor
	 * throws ArithmeticException.
	 */
	static int divFixed(int _a, int _b) {
		return (int) (((long) _a << 12 << 1) / ((long) _b) + 1L) >> 1;
	}

	static final int absInt(int _a) {
		return Math.abs(_a);
	}

	static final long absLong(long _a) {
		return Math.abs(_a);
	}

	static final int maxInt(int _a, int _b) {
		return Math.max(_a, _b);
	}

	static final int minInt(int _a, int _b) {
		return Math.min(_a, _b);
	}

	/**
	 * The header holds little-endian shorts: indexEnd, blockTotal, then one start per block,
	 * followed by block 0's offset table. A repeated path returns early, so seekTo clears
	 * currentFile when it must reread the base file.
	 */
	static void loadResource(String _path) {
		if (currentFile != null && _path.compareTo(currentFile) == 0) {
			return;
		}
		closeResource();
		currentFile = _path;
		dataStream = openResource(_path);
		indexEnd = (short) readShort();
		blockTotal = (short) readShort();
		blockStarts = new short[blockTotal];
		for (int _i = 0; _i < blockTotal; _i++) {
			blockStarts[_i] = (short) readShort();
		}
		currentBlock = 0;
		readBlockIndex();
	}

	private static InputStream openResource(String _path) {
		// resourcePath always yields an absolute path under /ASP4, so the class used for the
		// lookup does not change where it searches; a missing resource gives null.
		return _path.getClass().getResourceAsStream(GameLauncher.resourcePath(_path));
	}

	// Reads the offset table of the current block's entries
	private static void readBlockIndex() {
		int _length;
		// Each block's entry count is the gap to the next block's start, and the last block ends
		// at indexEnd. With starts {0, 40} and indexEnd 70, block 0 reads 41 offsets and block 1
		// reads 31.
		if (currentBlock == blockTotal - 1) {
			_length = indexEnd - blockStarts[currentBlock];
		} else {
			_length = blockStarts[currentBlock + 1] - blockStarts[currentBlock];
		}
		decodedBlock = new int[_length + 1];
		for (int _i = 0; _i < _length + 1; _i++) {
			// Offsets are little-endian ints.
			decodedBlock[_i] = (readByte() & 255) + ((readByte() & 255) << 8) + ((readByte() & 255) << 16) + ((readByte() & 255) << 24);
		}
	}

	/**
	 * currentFile is kept, so seekTo can reopen the same file; bytesRead restarts at 0 to match a
	 * fresh stream.
	 */
	static void closeResource() {
		if (dataStream != null) {
			try {
				dataStream.close();
			} catch (Exception e) {
			}
			dataStream = null;
		}
		bytesRead = 0;
		System.gc();
	}

	/**
	 * Picks the last block whose start is at most _start, opening that block's file when it
	 * differs from the current one or when the stream is closed, then skips forward to the entry.
	 */
	static int seekTo(int _start) {
		int _i = blockTotal - 1;
		while (_i >= 0 && blockStarts[_i] > _start) {
			_i--;
		}
		if (currentBlock != _i) {
			currentBlock = _i;
			closeResource();
			if (currentBlock == 0) {
				String _filePath = GameCanvas.currentFile;
				// Clearing currentFile gets past loadResource's same-path check, so the base file
				// and block 0's table are read again.
				currentFile = null;
				loadResource(_filePath);
			} else {
				dataStream = openResource(new StringBuffer().append(currentFile).append(".").append(currentBlock).toString());
				readBlockIndex();
			}
		} else if (dataStream == null) {
			if (currentBlock == 0) {
				String _filePath = GameCanvas.currentFile;
				currentFile = null;
				loadResource(_filePath);
			} else {
				dataStream = openResource(new StringBuffer().append(currentFile).append(".").append(currentBlock).toString());
			}
		}
		// Converts to an index within the block: with starts {0, 40}, entry 45 is index 5 of block
		// 1, and decodedBlock[5] and [6] give its offset and end. Offsets count from the start of
		// the block's file, like bytesRead.
		_start -= blockStarts[currentBlock];
		int _skip = decodedBlock[_start];
		int _length = decodedBlock[_start + 1] - decodedBlock[_start];
		int _i2 = _skip;
		// Forward moves skip only the gap; an offset behind bytesRead reopens the file, and _i2
		// keeps the full offset since bytesRead is back to 0.
		if (bytesRead != _skip) {
			if (bytesRead <= _skip) {
				_i2 = _skip - bytesRead;
			} else {
				// Cannot seek backwards, so reopen the stream
				closeResource();
				if (currentBlock == 0) {
					dataStream = openResource(currentFile);
				} else {
					dataStream = openResource(new StringBuffer().append(currentFile).append(".").append(currentBlock).toString());
				}
				if (dataStream == null) {
				}
			}
			skipBytes(_i2);
		}
		// The entry's first byte always goes into lastByte, so the returned length, and the data
		// readBytes returns, exclude it; an empty entry returns 0 and reads nothing.
		if (_length > 0) {
			lastByte = readByte() & 255;
			_length--;
		}
		return _length;
	}

	static byte[] readBytes(int _start) {
		// The array is sized to the entry's length minus the byte seekTo consumed.
		byte[] _data = new byte[seekTo(_start)];
		readFully(_data, 0, _data.length);
		return _data;
	}

	/**
	 * Skips by reading through a shared 256-byte buffer so bytesRead stays exact: 600 bytes are
	 * read as 256, 256 and 88.
	 */
	static void skipBytes(int _i) {
		if (_i == 0) {
			return;
		}
		if (skipBuffer == null) {
			skipBuffer = new byte[256];
		}
		while (_i > 256) {
			readFully(skipBuffer, 0, 256);
			_i -= 256;
		}
		if (_i > 0) {
			readFully(skipBuffer, 0, _i);
		}
	}

	static int readByte() {
		int value = 0;
		try {
			value = dataStream.read();
		} catch (Exception e) {
		}
		// Counted on every call so bytesRead stays in step with the offsets seekTo compares
		// against.
		bytesRead++;
		return value;
	}

	/**
	 * Little-endian: the low byte comes first.
	 */
	static int readShort() {
		return readByte() & 255 | (readByte() & 255) << 8;
	}

	/**
	 * Loops until length bytes are in, then adds the full length to bytesRead.
	 */
	private static int readFully(byte[] b, int offset, int length) {
		int _off = offset;
		int _i = length;
		try {
			while (_i > 0) {
				int _totalLength = dataStream.read(b, _off, _i);
				_i -= _totalLength;
				_off += _totalLength;
			}
		} catch (Exception e) {
		}
		bytesRead += length;
		return length;
	}

	private static Object readObjectAt(int _start) {
		seekTo(_start);
		readCount = 0;
		// readObject reads the stream through its own helpers, which count into readCount instead
		// of bytesRead.
		Object result = readObject(dataStream);
		bytesRead += readCount;
		return result;
	}

	/**
	 * Loads once, then keeps the table. The current stream is set aside while readByte and
	 * readFully read the records file, then put back. The file holds a count byte, then for each
	 * record a length byte and that many bytes, so counts and lengths are at most 255.
	 */
	static void loadRecords(String _path) {
		if (records == null) {
			InputStream _is = dataStream;
			dataStream = openResource(_path);
			int _counter = readByte();
			records = new byte[_counter][];
			for (int _i = 0; _i < _counter; _i++) {
				int _bytes = readByte();
				records[_i] = new byte[_bytes];
				readFully(records[_i], 0, _bytes);
			}
			try {
				dataStream.close();
			} catch (Exception e) {
			}
			dataStream = _is;
		}
	}

	static String getRecordString(int _i) {
		// An index past the table or a decoding failure returns an empty string.
		if (_i >= records.length) {
			return "";
		}
		try {
			return new String(records[_i], "UTF-8");
		} catch (Exception e) {
		}
		return "";
	}

	static final void collectGarbage() {
		System.gc();
	}

	static final void translate(int _x, int _y) {
		graphics.translate(_x, _y);
	}

	static final void fillRect(int _x, int _y, int _w, int _h) {
		graphics.fillRect(_x, _y, _w, _h);
	}

	static void copyArray(Object _src, int _srcOffset, Object _dest, int _destOffset, int _length) {
		System.arraycopy(_src, _srcOffset, _dest, _destOffset, _length);
	}

	// Header byte: high nibble is element width or depth, bit 3 selects a 16-bit length, low bits the type
	private static Object readObject(InputStream _is) {
		Object _result = null;
		try {
			int _info = readUnsignedByte(_is);
			// For example, header 0x2A gives _t 2, bit 3 set so a 16-bit count follows, and type
			// 2: an int array of 4-byte values.
			int _t = _info >> 4;
			int _type = _info & 7;
			int _d = 0;
			if ((_info & 8) != 0) {
				_d = readUnsignedShort(_is);
			} else {
				_d = readUnsignedByte(_is);
			}
			// Types 0 to 2 are flat byte, short and int arrays; for short and int, _t 0 stores
			// sign-extended bytes and _t 1 sign-extended shorts. Any higher type builds a nested
			// array whose element kind comes from the low two bits (0 byte, 1 short, 2 or 3 int),
			// one level deep when _t is 2 and two otherwise.
			switch (_type) {
				case 0: {
					byte[] _array = new byte[_d];
					for (int _i = 0; _i < _d; _i++) {
						_array[_i] = (byte) readUnsignedByte(_is);
					}
					_result = _array;
					break;
				}
				case 1: {
					short[] _array = new short[_d];
					if (_t == 0) {
						for (int _i = 0; _i < _d; _i++) {
							_array[_i] = (byte) readUnsignedByte(_is);
						}
					} else {
						for (int _i = 0; _i < _d; _i++) {
							_array[_i] = (short) readUnsignedShort(_is);
						}
					}
					_result = _array;
					break;
				}
				case 2: {
					int[] _array = new int[_d];
					if (_t == 0) {
						for (int _i = 0; _i < _d; _i++) {
							_array[_i] = (byte) readUnsignedByte(_is);
						}
					} else if (_t == 1) {
						for (int _i = 0; _i < _d; _i++) {
							_array[_i] = (short) readUnsignedShort(_is);
						}
					} else {
						for (int _i = 0; _i < _d; _i++) {
							_array[_i] = readInt(_is);
						}
					}
					_result = _array;
					break;
				}
				default: {
					Object[] _array;
					switch (_type & 3) {
						case 0:
							if (_t == 2) {
								_array = new byte[_d][];
							} else {
								_array = new byte[_d][][];
							}
							break;
						case 1:
							if (_t == 2) {
								_array = new short[_d][];
							} else {
								_array = new short[_d][][];
							}
							break;
						default:
							if (_t == 2) {
								_array = new int[_d][];
							} else {
								_array = new int[_d][][];
							}
							break;
					}
					for (int _i = 0; _i < _d; _i++) {
						// Each element is read recursively and must match the array's element
						// type; any exception leaves the result null.
						_array[_i] = readObject(_is);
					}
					_result = _array;
					break;
				}
			}
		} catch (Exception e) {
		}
		return _result;
	}

	private static int readUnsignedByte(InputStream _is) throws IOException {
		// Only successful reads are counted, so end of stream adds nothing to readCount.
		int _i = _is.read();
		if (_i >= 0) {
			readCount++;
		}
		return _i;
	}

	private static int readUnsignedShort(InputStream _is) throws IOException {
		return (readUnsignedByte(_is) & 255) | ((readUnsignedByte(_is) & 255) << 8);
	}

	/**
	 * Little-endian, lowest byte first.
	 */
	private static int readInt(InputStream _is) throws IOException {
		return (readUnsignedByte(_is) & 255) | ((readUnsignedByte(_is) & 255) << 8) | ((readUnsignedByte(_is) & 255) << 16) | ((readUnsignedByte(_is) & 255) << 24);
	}

	private static int readFullyFrom(InputStream _in, byte[] b, int _off, int _length) {
		int _offset = _off;
		int _i = _length;
		try {
			while (_i > 0) {
				int _totalLength = _in.read(b, _offset, _i);
				_i -= _totalLength;
				_offset += _totalLength;
			}
		} catch (Exception e) {
		}
		readCount += _length;
		return _length;
	}

	/**
	 * Reads an int count, then count cumulative end offsets (offset 0 is implicit), then the text
	 * bytes. With count 2 and ends {3, 5}, string 0 is bytes 0 to 2 and string 1 is bytes 3 to 4.
	 * Returns the data length plus 4 bytes for each of the count + 1 ints read.
	 */
	private static int readStringTable(InputStream _is) {
		try {
			stringCount = readInt(_is);
			stringOffsets = new int[stringCount + 1];
			for (int _i = 1; _i < stringCount + 1; _i++) {
				stringOffsets[_i] = readInt(_is);
			}
			stringData = new byte[stringOffsets[stringCount]];
			int _offset = 0;
			int _length = stringData.length;
			readFullyFrom(_is, stringData, _offset, _length);
		} catch (Exception e) {
		}
		return stringData.length + ((stringCount + 1) << 2);
	}

	static void loadTextSection(String _path, int _start) {
		// strings must be null while the loop below runs, so getString decodes from the raw table
		// instead of the old array.
		clearStrings();
		loadResource(_path);
		seekTo(_start);
		readStringTable(dataStream);
		// Closing keeps currentFile, so a later seekTo in the same file reopens the stream itself.
		closeResource();
		String[] _strings = new String[stringCount];
		for (int _i = 0; _i < stringCount; _i++) {
			_strings[_i] = getString(_i);
		}
		strings = _strings;
		stringOffsets = null;
		stringData = null;
		System.gc();
	}

	/**
	 * Decodes with encoding from the raw table when no decoded array exists; an entry of zero
	 * length gives null.
	 */
	static String getString(int _i) {
		if (strings != null) {
			return strings[_i];
		}
		try {
			int _length = stringOffsets[_i + 1] - stringOffsets[_i];
			if (_length == 0) {
				return null;
			}
			return new String(stringData, stringOffsets[_i], _length, encoding);
		} catch (Exception e) {
			new StringBuffer().append("Text_GetString.unable to create string, might try another encoding.").append(e).toString();
		}
		return null;
	}

	static void clearStrings() {
		if (strings != null) {
			for (int _i = 0; _i < stringCount; _i++) {
				strings[_i] = null;
			}
			strings = null;
		}
		stringOffsets = null;
		stringData = null;
		stringCount = 0;
	}

	private static void closeRecordStore() {
		if (recordStore == null) {
			return;
		}
		try {
			recordStore.closeRecordStore();
		} catch (javax.microedition.rms.RecordStoreException e) {
		}
		recordStore = (RecordStore) null;
	}

	private static void openRecordStore(String _name) throws RecordStoreException {
		recordStore = RecordStore.openRecordStore(_name, true);
	}

	/**
	 * Each store keeps a single record under ID 1; the store is created if missing, and an empty
	 * store or a store error returns null.
	 */
	static byte[] readRecord(String _name) {
		byte[] _data = (byte[]) null;
		try {
			openRecordStore(_name);
			if (recordStore.getNumRecords() > 0) {
				_data = recordStore.getRecord(1);
			}
		} catch (RecordStoreException _caught) {
			_data = null;
		}
		closeRecordStore();
		return _data;
	}

	/**
	 * Overwrites record 1 when the store has records, otherwise adds the first one; store errors
	 * are ignored and the store is always closed.
	 */
	static void writeRecord(String _name, byte[] _data) {
		try {
			openRecordStore(_name);
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, _data, 0, _data.length);
			} else {
				recordStore.addRecord(_data, 0, _data.length);
			}
		} catch (RecordStoreException e) {
		}
		closeRecordStore();
	}

	static void reserveRecord(String _name) {
	}

}
