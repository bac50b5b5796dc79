/*
 * Keeps one display and one game view across lifecycle calls. The first start gets the display,
 * creates the view, makes it current and runs it on its own thread; later starts make the same
 * view current and resume it. Pause and destroy go to static GameView calls, and destroy also
 * restarts the game.
 */
package app.core;

import SellaNia.GloftGLMH;
import SellaNia.LifecycleState;

import javax.microedition.lcdui.Display;

public final class DisplayController implements LifecycleState
{
	static DisplayController instance;
	private static GameView gameView = null;
	private static Display display = null;
	public static GloftGLMH game;
	
	public DisplayController(GloftGLMH game2){
		super();
		game = game2;
		instance = this;
	}
	public final void start()
	{
		if(display == null)
			display = Display.getDisplay(game);
		// The view is static, so it outlives any one controller, and only the first start creates
		// a thread for it.
		if(gameView == null)
		{
			gameView = new GameView();
			display.setCurrent(gameView);
			(new Thread(gameView)).start();
		} else
		{
			display.setCurrent(gameView);
			gameView.resume();
		}
	}
	
	public final void pause()
	{
		GameView.pauseGame();
	}
	
	public final void destroy()
	{
		game.restartGame();
		game = null;
		System.gc();
		if(gameView != null)
		{
			GameView.resetLevel();
		}
	}	
	// Prefixes a resource path with the "/ASCR" folder.
	public static String resolvePath(final String file){
		if (file.indexOf("/") == 0){
			return "/ASCR" + file;
		}else{
			return "/ASCR" + "/" + file;
		}
	}
}
