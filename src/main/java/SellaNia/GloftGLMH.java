/*
 * Runs the application lifecycle and switches between a GameCanvas and four alternative screens,
 * each held as a LifecycleState. At most one of these is live at a time. Each show method and quit
 * first calls releaseScreen, which drops the canvas, the offscreen buffer and every screen, and
 * each show method then builds and starts one new screen. The MIDlet callbacks forward to the
 * first non-null holder in a fixed order. While the canvas exists, startApp and pauseApp do
 * nothing and destroyApp quits.
 */
package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.media.GameLauncher;
import app.core.AppController;
import app.core.DisplayController;

public class GloftGLMH extends MIDlet {
	public static GloftGLMH instance;
	private GameCanvas gameCore;
	public static boolean running;
	public static boolean exitRequested;
	/**
	 * Both start at -1, and restartGame copies them into each new canvas.
	 */
	public static int languageCode = -1;
	public static int sessionSlot = -1;

	private Image screenImage = null;
	private Graphics screenGraphics = null;
	public static String operatorUrl;
	/**
	 * Indexed by openUrl's purchaseIndex 0 to 3 to build the Full-Version-URL- property name.
	 */
	String[] fullVersionKeys = { "ASP4", "ASCR", "MBRC", "DITW" };

	private LifecycleState asp4Screen = null;
	private LifecycleState ascrScreen = null;
	private LifecycleState mbrcScreen = null;
	private LifecycleState ditwScreen = null;

	public GloftGLMH() {
		instance = this;
		createScreenBuffer();
		gameCore = new GameCanvas(this);
	}

	public final void showAsp4() {
		releaseScreen();
		asp4Screen = new GameLauncher(this);
		asp4Screen.start();
	}

	public final void showAscr() {
		releaseScreen();
		ascrScreen = new DisplayController(this);
		ascrScreen.start();
	}

	public final void showMbrc() {
		releaseScreen();
		mbrcScreen = new app.GameLauncher(this);
		mbrcScreen.start();
	}

	public final void showDitw() {
		releaseScreen();
		ditwScreen = new AppController(this);
		ditwScreen.start();
	}

	@Override
	public void startApp() {
		try {
			if (gameCore != null) {

			} else if (asp4Screen != null) {
				asp4Screen.start();
			} else if (ascrScreen != null) {
				ascrScreen.start();
			} else if (mbrcScreen != null) {
				mbrcScreen.start();
			} else if (ditwScreen != null) {
				ditwScreen.start();
			}
		} catch (Throwable ex) {
		}
	}

	@Override
	public void pauseApp() {
		try {
			if (gameCore != null) {

			} else if (asp4Screen != null) {
				asp4Screen.pause();
			} else if (ascrScreen != null) {
				ascrScreen.pause();
			} else if (mbrcScreen != null) {
				mbrcScreen.pause();
			} else if (ditwScreen != null) {
				ditwScreen.pause();
			}
		} catch (Throwable ex) {
		}
	}

	@Override
	public void destroyApp(boolean unconditional) {
		try {
			if (gameCore != null) {
				quit();
			} else if (asp4Screen != null) {
				asp4Screen.destroy();
			} else if (ascrScreen != null) {
				ascrScreen.destroy();
			} else if (mbrcScreen != null) {
				mbrcScreen.destroy();
			} else if (ditwScreen != null) {
				ditwScreen.destroy();
			}
		} catch (Throwable ex) {
		}
	}

	private void releaseScreen() {
		if (gameCore != null) {
			// Sets the canvas's exitFlag before the field reference to it is cleared.
			gameCore.exitFlag = true;
			gameCore = null;
		}
		screenImage = null;
		screenGraphics = null;
		asp4Screen = null;
		ascrScreen = null;
		mbrcScreen = null;
		ditwScreen = null;
		System.gc();
	}

	final void quit() {
		releaseScreen();
		notifyDestroyed();
	}

	/**
	 * Rebuilds the buffer and canvas, restores the saved menu cursor and language from the static
	 * fields, then puts the canvas in state 4 with no keys recorded as pressed.
	 */
	public final void restartGame() {
		createScreenBuffer();
		gameCore = new GameCanvas(this);
		gameCore.menuCursor = sessionSlot;
		GameCanvas.languageIndex = languageCode;
		gameCore.setState(4);
		gameCore.pressedKeys = 0;
	}

	final void openUrl(int purchaseIndex) {
		if (gameCore != null) {
			releaseScreen();
		}

		String url;
		// Indexes above 3 use the operator URL; for example, index 2 reads the property
		// Full-Version-URL-MBRC.
		if (purchaseIndex > 3) {
			url = getAppProperty("URL-OPERATOR");
		} else {
			url = getAppProperty("Full-Version-URL-"
					+ fullVersionKeys[purchaseIndex]);
		}

		try {
			platformRequest(url);
		} catch (Exception ex) {
		}
	}

	private void createScreenBuffer() {
		try {
			System.gc();
			// Fixed 240x320 offscreen buffer. If creation fails, the exception is swallowed and
			// the getters return whatever the fields already held, which is null after
			// releaseScreen.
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
