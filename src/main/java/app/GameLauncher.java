/*
 * Bridges the MIDlet lifecycle to the game. The constructor stores the MIDlet and registers the
 * instance; start lazily gets the Display, and on the first call creates the GameEngine, shows it
 * and runs it on its own thread, while later calls only show it again. destroy hands control to
 * the MIDlet through restartGame and drops the static references.
 */
package app;

import SellaNia.GloftGLMH;
import SellaNia.LifecycleState;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

public final class GameLauncher implements LifecycleState {
   public static GameLauncher instance;
   public static GameEngine engine = null;
   private static Display display = null;
   public static GloftGLMH midlet;

   public GameLauncher(GloftGLMH midlet) {
      GameLauncher.midlet = midlet;
      System.gc();

      try {
         RecordStore store;
         // Opens the store without creating it; the record is read but its bytes are not kept, and
         // any failure, including a missing store, is ignored.
         if((store = RecordStore.openRecordStore("demoLicense", false)).getNumRecords() >= 1) {
            store.getRecord(1);
         }

         store.closeRecordStore();
      } catch (Exception ignored) {
      }

      instance = this;
   }

   public final void start() {
      if(display == null) {
         display = Display.getDisplay(midlet);
      }

      if(engine == null) {
         engine = new GameEngine();
         display.setCurrent(engine);
         (new Thread(engine)).start();
      } else {
         display.setCurrent(engine);
      }

   }

   public final void pause() {
   }

   public final void destroy() {
      midlet.restartGame();
      midlet = null;
      System.gc();
      if(engine != null) {
         engine = null;
      }

   }

   public static String toResourcePath(String path) {
      // A leading slash is kept, so "/a.bin" and "a.bin" both map to "/MBRC/a.bin".
      return path.indexOf("/") == 0?"/MBRC" + path:"/MBRC/" + path;
   }
}
