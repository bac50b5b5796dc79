package app;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

import SellaNia.GloftGLMH;
import SellaNia.TrialOverlay;

/**
 * The MBRC canvas and frame loop. It loads the texts, fonts and sprites, then runs the five tests one
 * after another (Pick, Pattern, Code, Bar, Row) through PuzzleScreen, counts score and level, pauses
 * on the left soft key or when hidden, and ends back in the launcher after the last test or when the
 * trial runs out.
 */
final class GameEngine extends Canvas implements Runnable {
	// Key bits: digit d is 1 << d; the arrows also answer to 2, 8, 4 and 6; select is FIRE or 5.
	private static final int UP = 0x404, DOWN = 0x900, LEFT = 0x1010, RIGHT = 0x2040, BACK = 0x8000;
	// Answers given before a test ends and the next one starts.
	private static final int QUESTIONS = 3;

	static Graphics graphics;
	static BitmapFont[] fonts = new BitmapFont[16];
	static BitmapFont[] sprites = new BitmapFont[3];
	static String[] texts;
	static Random random = new Random();
	static int keysPressed;
	static int keysHeld;
	static boolean backPressed;
	static long frameTime;
	static int themeIndex;
	static int[] themeColors = new int[]{288741, 12985130, 12867861, 104518, 8799198};
	static int[] softwareRender = new int[1];
	static int renderSlot;
	static int gameMode;
	static int state;
	static int nextState;
	static int[] vars;
	static int cursor;
	static int blinkTicks;
	static int roundTicks;
	static int idleTimer;
	static int selectTimer;
	static boolean selectFlash;
	static boolean selectPushed;
	static int level;

	private static int score;
	private static int savedState;
	private static int softLeft;
	private static int savedLeft;
	private static boolean pauseRequested;
	private static boolean testOver;
	private static boolean quit;
	private static int keysDown;
	private static int keysLatched;
	private static String title = "";
	private static ParticleTrail[] fireworks = new ParticleTrail[4];

	GameEngine() {
		setFullScreenMode(true);
		// Static fields outlive an earlier run of the game.
		vars = null;
		level = score = keysDown = keysLatched = 0;
		quit = testOver = pauseRequested = false;
	}

	public void run() {
		try {
			byte[] data = ResourceReader.readBytes("/texts", 0, 8192);
			Vector lines = new Vector();
			for (int i = 0, start = 0; i < data.length && data[i] != 0; ++i) {
				if (data[i] == '\n') {
					lines.addElement(new String(data, start, i - start, "ISO-8859-1"));
					start = i + 1;
				}
			}
			texts = new String[lines.size()];
			lines.copyInto(texts);
		} catch (Exception e) {
			throw new RuntimeException("texts not found");
		}

		for (int i = 0; i < 16; ++i) {
			fonts[i] = load(i == 10 ? "/arrows" : i == 15 ? "/cell" : "/font");
		}

		for (int i = 0; i < 4; ++i) {
			fireworks[i] = new ParticleTrail(i, 0);
		}

		CountdownScene.init();
		TrialOverlay.startTrial(90);
		startTest(0);
		long last = System.currentTimeMillis();

		while (!quit) {
			long now = System.currentTimeMillis();
			frameTime = now - last;
			last = now;
			synchronized (this) {
				// Nothing moves while the screen is hidden; the pause asked for by hideNotify starts
				// once it is shown again.
				if (isShown()) {
					keysPressed = keysLatched;
					keysLatched = 0;
					keysHeld = keysDown;
					backPressed = (keysPressed & BACK) != 0;
					screen(1);
				}

				if (testOver || TrialOverlay.isTrialExpired()) {
					screen(3);
					if (testOver && themeIndex < 4) {
						startTest(themeIndex + 1);
					} else {
						// The screen has freed its data, so paint shows black from now on.
						vars = null;
						quit = true;
					}
				}
			}

			repaint();
			serviceRepaints();

			try {
				Thread.sleep(Math.max(1L, 66L - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
			}
		}

		GameLauncher.instance.destroy();
	}

	private static BitmapFont load(String name) {
		try {
			BitmapFont font = new BitmapFont(ResourceReader.readBytes(name, 0, 16384), 0);
			font.preloadPalettes(-1, true);
			return font;
		} catch (Exception e) {
			// This test has no such sprite sheet.
			return null;
		}
	}

	private static void startTest(int test) {
		themeIndex = test;
		testOver = false;
		for (int k = 0; k < 3; ++k) {
			sprites[k] = load("/s" + test + k);
		}

		screen(0);
	}

	private static void screen(int phase) {
		switch (themeIndex) {
		case 0:
			PuzzleScreen.runPickScreen(phase);
			break;
		case 1:
			PuzzleScreen.runPatternScreen(phase);
			break;
		case 2:
			PuzzleScreen.runCodeScreen(phase);
			break;
		case 3:
			PuzzleScreen.runBarScreen(phase);
			break;
		default:
			PuzzleScreen.runRowScreen(phase);
		}
	}

	protected synchronized void paint(Graphics g) {
		graphics = g;
		if (vars == null) {
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
		} else {
			screen(2);
		}
	}

	protected synchronized void keyPressed(int code) {
		if (code == -6) {
			pauseRequested = true;
		} else {
			keysDown |= keyBit(code);
			keysLatched |= keyBit(code);
		}
	}

	protected void keyReleased(int code) {
		keysDown &= ~keyBit(code);
	}

	private static int keyBit(int code) {
		switch (code) {
		case -1:
			return 0x400;
		case -2:
			return 0x800;
		case -3:
			return 0x1000;
		case -4:
			return 0x2000;
		case -5:
			return 0x40000;
		case -7:
			return BACK;
		default:
			return code >= 48 && code <= 57 ? 1 << code - 48 : 0;
		}
	}

	protected void hideNotify() {
		pauseRequested = true;
	}

	// Inclusive of max.
	static int randomRange(int min, int max) {
		return (random.nextInt() & 2147483647) % (max - min + 1) + min;
	}

	static void initRound() {
		blinkTicks = roundTicks = 0;
	}

	// mode is 2 at every caller; first is the state a test opens with.
	static void setupScreen(int mode, int first) {
		nextState = state = first;
		setSoftKeys(15, -5);
	}

	// The code screen's single input row needs no layout of its own.
	static void initLayout(int rows) {
	}

	// Text index of the left soft key label, -5 for none; no caller gives the right one a label.
	static void setSoftKeys(int left, int right) {
		softLeft = left;
	}

	static boolean checkPause(boolean allowed) {
		if (!pauseRequested || !allowed) {
			return false;
		}

		pauseRequested = false;
		savedState = state;
		savedLeft = softLeft;
		return true;
	}

	// Tones end by themselves, so nothing is left to stop.
	static void onPause() {
	}

	static void resumeGame() {
		nextState = savedState;
		setSoftKeys(savedLeft, -5);
	}

	static void updateCommon() {
		++blinkTicks;
		++roundTicks;
	}

	static boolean updateIntro() {
		return (keysPressed & 0x40020) != 0;
	}

	static boolean updateCountdown() {
		return CountdownScene.update();
	}

	// The answer stays on screen for 20 frames; after the last question the test is over.
	static boolean updateResult() {
		if (roundTicks < 20) {
			return false;
		}

		testOver = vars[0] >= QUESTIONS;
		return !testOver;
	}

	static void submitAnswer(boolean ok) {
		++vars[0];
		roundTicks = 0;
		if (ok) {
			++score;
			level = level < 99 ? level + 1 : 99;
			for (int i = 0; i < 4; ++i) {
				fireworks[i].reset(160, 30, false);
			}
		} else if (level > 0) {
			--level;
		}
	}

	static boolean checkChoice(int correct) {
		boolean ok = cursor == correct;
		submitAnswer(ok);
		return ok;
	}

	static void moveCursor(int axis, int count) {
		if ((keysPressed & (axis == 0 ? LEFT : UP)) != 0 && cursor > 0) {
			--cursor;
		}

		if ((keysPressed & (axis == 0 ? RIGHT : DOWN)) != 0 && cursor < count - 1) {
			++cursor;
		}
	}

	// Back skips the question: the screen goes on to the state it passes.
	static void handleBack(int skipState) {
		nextState = skipState;
		roundTicks = 0;
	}

	static void drawBackground(Graphics g, String text) {
		title = text;
		g.setClip(0, 0, 240, 320);
		g.setColor(1052696);
		g.fillRect(0, 0, 240, 320);
	}

	static void drawHeader() {
		graphics.setColor(themeColors[themeIndex]);
		graphics.fillRect(0, 0, 240, 25);
		fonts[0].setPalette(6);
		fonts[0].drawString(graphics, title, 4, 7, 20);
	}

	static void drawIntro() {
		fonts[0].setPalette(6);
		fonts[0].drawString(graphics, title, 120, 60, 17);
		fonts[0].drawWrapped(graphics, texts[5 + themeIndex], 120, 160, 216, 200, 0, true);
	}

	static void drawCountdown() {
		CountdownScene.render(graphics);
	}

	static void drawPause() {
		PuzzleScreen.drawTranslucentBox(graphics, 0, 0, 25, 240, 295, 0);
		fonts[0].setPalette(6);
		fonts[0].drawString(graphics, texts[10], 120, 160, 3);
	}

	static void drawResult(boolean ok) {
		for (int i = 0; ok && i < 4; ++i) {
			fireworks[i].render(graphics);
		}

		fonts[0].setPalette(ok ? 12 : 10);
		fonts[0].drawString(graphics, texts[ok ? 11 : 12], 120, 32, 17);
	}

	static void drawHud() {
		fonts[0].setPalette(6);
		fonts[0].drawString(graphics, texts[13] + " " + score + "  " + texts[14] + " " + (level + 1), 236, 7, 24);
		if (softLeft >= 0) {
			fonts[0].drawString(graphics, texts[softLeft], 4, 316, 36);
		}
	}

	// Draws group frame of f, bouncing up to amp pixels along (dx, dy).
	static void drawArrow(BitmapFont f, int frame, int x, int y, int dx, int dy, int amp) {
		int offset = (blinkTicks & 7) * amp >> 3;
		f.drawFrame(graphics, frame, x + dx * offset, y + dy * offset, 0, 0, 0);
	}

	static void drawBorder(int x, int y, int w, int h, int thick, int rgb) {
		graphics.setColor(rgb);
		for (int i = 0; i < thick; ++i) {
			graphics.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
		}
	}

	static String replace(String s, String key, String value) {
		int at = s.indexOf(key);
		return at < 0 ? s : s.substring(0, at) + value + s.substring(at + key.length());
	}

	// 0 is the countdown tick, 1 the start; only with the launcher's sound on.
	static void playSound(int id) {
		if (GloftGLMH.running) {
			try {
				Manager.playTone(id == 0 ? 72 : 84, id == 0 ? 100 : 300, 80);
			} catch (Exception e) {
			}
		}
	}
}
