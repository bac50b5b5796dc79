/*
 * Links the host MIDlet to the game engine through static fields. The constructor stores the
 * MIDlet, start creates the GameEngine canvas on its display and starts the loop, and destroy,
 * called when the loop ends, asks the host to restart and drops the reference.
 */
package app.media;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Display;

public final class GameLauncher implements SellaNia.LifecycleState
{

    static GameLauncher instance;
    static GameEngine game = null;
    public static GloftGLMH host;

    public GameLauncher(GloftGLMH midlet)
    {
    	host = midlet;
        instance = this;
    }

    public final void start()
    {
        @SuppressWarnings("unused")
		int[] keyCodes = {-6, -7, -5, -1, -2, -3, -4};
        // Creates and starts the engine only once. An exception during creation or start leaves
        // game null, so a later start will try again.
        if(game == null)
            try
            {
                game = new GameEngine(host, Display.getDisplay(host));
                game.startGame();
            }
            catch(Exception e) { game = null; }
    }

    public final void pause()
    {
    }

    public final void destroy()
    {
        host.restartGame();
        host = null;
        System.gc();
    }

    /**
     * Adds a slash only when the name has none in front, so "a.bin" and "/a.bin" both become
     * "/ASP4/a.bin".
     */
    public static String resourcePath(String s)
    {
        if(s.indexOf("/") == 0)
            return (new StringBuffer()).append("/ASP4").append(s).toString();
        else
            return (new StringBuffer()).append("/ASP4/").append(s).toString();
    }
}
