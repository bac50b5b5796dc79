package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.media.GameLauncher;
import app.core.AppController;
import app.core.DisplayController;

/**
 * MIDlet that owns either the game canvas or one of four lifecycle screens; the lifecycle
 * callbacks act on whichever is set, checking the canvas first.
 */
public class GloftGLMH extends MIDlet {
	public static GloftGLMH instance;
	private GameCanvas gameCore;
	public static boolean running;
	public static boolean exitRequested;
	public static int languageCode = -1;
	public static int sessionSlot = -1;

	private Image screenImage = null;
	private Graphics screenGraphics = null;
	public static String operatorUrl;
	String[] fullVersionKeys = { "ASP4", "ASCR", "MBRC", "DITW" };

	private LifecycleState menuScreen = null;
	private LifecycleState introScreen = null;
	private LifecycleState loadingScreen = null;
	private LifecycleState gameOverScreen = null;

	/**
	 * Publishes the static instance before building the canvas, so code run by the GameCanvas
	 * constructor can already reach it.
	 */
	public GloftGLMH() {
		instance = this;
		createScreenBuffer();
		gameCore = new GameCanvas(this);
	}

	public final void showMenu() {
		// Each show method drops the canvas and off-screen buffer first, so only one large
		// consumer of memory is alive when the new screen starts.
		releaseScreen();
		menuScreen = new GameLauncher(this);
		menuScreen.start2();
	}

	public final void showIntro() {
		releaseScreen();
		introScreen = new DisplayController(this);
		introScreen.start2();
	}

	public final void showLoading() {
		releaseScreen();
		loadingScreen = new app.GameLauncher(this);
		loadingScreen.start2();
	}

	public final void showGameOver() {
		releaseScreen();
		gameOverScreen = new AppController(this);
		gameOverScreen.start2();
	}

	@Override
	public void startApp() {
		try {
			// While the canvas exists, start and pause do nothing here, and the screen fields are
			// not consulted even if one was set earlier.
			if (gameCore != null) {

			} else if (menuScreen != null) {
				menuScreen.start2();
			} else if (introScreen != null) {
				introScreen.start2();
			} else if (loadingScreen != null) {
				loadingScreen.start2();
			} else if (gameOverScreen != null) {
				gameOverScreen.start2();
			}
		} catch (Throwable ex) {
		}
	}

	@Override
	public void pauseApp() {
		try {
			if (gameCore != null) {

			} else if (menuScreen != null) {
				menuScreen.pause();
			} else if (introScreen != null) {
				introScreen.pause();
			} else if (loadingScreen != null) {
				loadingScreen.pause();
			} else if (gameOverScreen != null) {
				gameOverScreen.pause();
			}
		} catch (Throwable ex) {
		}
	}

	@Override
	public void destroyApp(boolean unconditional) {
		try {
			if (gameCore != null) {
				quit();
			} else if (menuScreen != null) {
				menuScreen.destroy();
			} else if (introScreen != null) {
				introScreen.destroy();
			} else if (loadingScreen != null) {
				loadingScreen.destroy();
			} else if (gameOverScreen != null) {
				gameOverScreen.destroy();
			}
		} catch (Throwable ex) {
		}
	}

	/**
	 * Setting exitFlag before dropping the reference lets the canvas see it should stop; gc() is
	 * then asked to reclaim the 240x320 buffer.
	 */
	private void releaseScreen() {
		if (gameCore != null) {
			gameCore.exitFlag = true;
			gameCore = null;
		}
		screenImage = null;
		screenGraphics = null;
		menuScreen = null;
		introScreen = null;
		loadingScreen = null;
		gameOverScreen = null;
		System.gc();
	}

	final void quit() {
		releaseScreen();
		notifyDestroyed();
	}

	/**
	 * Rebuilds the buffer and canvas, then restores the saved slot and language and enters state 4
	 * with no keys held.
	 */
	public final void restartGame() {
		createScreenBuffer();
		gameCore = new GameCanvas(this);
		gameCore.menuCursor = sessionSlot;
		GameCanvas.languageIndex = languageCode;
		gameCore.setState(4);
		gameCore.pressedKeys = 0;
	}

	/**
	 * Indexes 0..3 pick a Full-Version-URL-<key> property; anything above 3 uses URL-OPERATOR. A
	 * negative index throws before the try.
	 */
	final void openUrl(int purchaseIndex) {
		if (gameCore != null) {
			releaseScreen();
		}

		String url;
		if (purchaseIndex > 3) {
			url = getAppProperty("URL-OPERATOR");
		} else {
			url = getAppProperty("Full-Version-URL-"
					+ fullVersionKeys[purchaseIndex]);
		}

		try {
			// Failures from platformRequest, including a missing property, are swallowed.
			platformRequest(url);
		} catch (Exception ex) {
		}
	}

	/**
	 * gc() first gives the 240x320 image the best chance to fit; on failure both buffer fields
	 * stay as they were.
	 */
	private void createScreenBuffer() {
		try {
			System.gc();
			screenImage = Image.createImage(240, 320);
			screenGraphics = screenImage.getGraphics();
		} catch (Exception e) {
		}
	}

	public final Graphics getScreenGraphics() {
		return screenGraphics;
	}

	public final Image getScreenImage() {
		return screenImage;
	}
}
