package app.core;

import SellaNia.GloftGLMH;
import SellaNia.LifecycleState;
import app.sprite.GameLogic;

public class AppController implements LifecycleState
{
	public static AppController instance;
	public static GloftGLMH game;
	public GameLogic cache;
	private Thread thread;
	
	public AppController(){}
	public AppController(final GloftGLMH game2){
		super();
		game = game2;
		instance = this;
		cache = new GameLogic();
	}
	
	public void start()
	{
		// As DisplayController does for ASCR: the thread starts once, a later start only shows.
		cache.show();
		if (thread == null)
			(thread = new Thread(cache)).start();
	}
	
	public void pause()
	{
		GameLogic.pauseGame();
	}
	
	public void destroy()
	{
		// Restart runs while the static game reference is still set; it is nulled right after, so
		// any later call that reads it fails.
		game.restartGame();
		game = null;
		System.gc();
		cache = null;
	}
	
	// Prefixes a resource path with the "/DITW" folder.
	public static String resolvePath(final String file){
		// A leading slash is kept once, so "a.png" and "/a.png" both become "/DITW/a.png".
		if (file.indexOf("/") == 0){
			return "/DITW" + file;
		}else{
			return "/DITW" + "/" + file;
		}
	}
}
