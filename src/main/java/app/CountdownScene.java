/*
 * Drives a 3D countdown animation loaded from an M3G file. init loads the world once and adjusts
 * its camera, background, two meshes and their appearances, and start recolours both meshes for
 * the current theme. update advances the animation clock and plays a sound at four time
 * thresholds, and render draws the world into the given 2D Graphics. All state is static, so init
 * must run before start, update or render, and the loaded world must contain objects with user IDs
 * 1000, 3000, 4000, 4001, 5000 and 5001.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

public final class CountdownScene {
   private static Graphics3D graphics3D;
   private static World world;
   private static Camera camera;
   /**
    * Accumulated frame time since start, scaled by 1300/1000 in update to get the animation time.
    */
   private static int elapsed = 0;
   /**
    * How many countdown sounds have played, 0 to 4; each sound advances it by one, so each
    * threshold fires only once per run.
    */
   private static int stage = 0;
   /**
    * One packed RGB value per theme, indexed by GameEngine.themeIndex in start, so that index must
    * stay within 0..4.
    */
   private static int[] colors = new int[]{288741, 12985130, 12867861, 104518, 8799198};

   public static void init() {
      graphics3D = Graphics3D.getInstance();

      try {
         // Only the first root object of the file is used; if loading throws, world stays null and
         // the find calls below throw NullPointerException.
         world = (World)Loader.load("/MBRC/countdown.m3g")[0];
      } catch (Exception ignored) {
      }

      ((Background)(Object)world.find(1000)).setColorClearEnable(false);
      camera = (Camera)(Object)world.find(3000);
      float[] values = new float[4];
      camera.getProjection(values);
      // Keeps the field of view from the file but sets aspect 0.75 (matching the 240x320 viewport,
      // 240/320 = 0.75) and near and far planes of 100 and 250.
      values[1] = 0.75F;
      values[2] = 100.0F;
      values[3] = 250.0F;
      camera.setPerspective(values[0], values[1], values[2], values[3]);
      ((Transformable)camera).getTranslation(values);
      // Moves the camera 100 units down the Y axis from its position in the file.
      values[1] -= 100.0F;
      ((Transformable)camera).setTranslation(values[0], values[1], values[2]);
      Mesh mesh;
      (mesh = (Mesh)world.find(4000)).getVertexBuffer().setDefaultColor(-65536);
      Appearance appearance;
      // This texture is reconfigured here and then also set on appearance 5001 below, so both
      // meshes draw the same image.
      Texture2D texture = (appearance = (Appearance)world.find(5000)).getTexture(0);
      texture.setFiltering(209, 209);
      texture.setBlending(226);
      PolygonMode polygonMode;
      (polygonMode = appearance.getPolygonMode()).setCulling(160);
      (mesh = (Mesh)world.find(4001)).getVertexBuffer().setDefaultColor(-2147483393);
      (appearance = (Appearance)world.find(5001)).setTexture(0, texture);
      // A new compositing mode replaces whatever appearance 5001 had, so only the second mesh gets
      // this blending.
      CompositingMode compositingMode = new CompositingMode();
      compositingMode.setBlending(64);
      appearance.setCompositingMode(compositingMode);
      polygonMode = appearance.getPolygonMode();
      polygonMode.setCulling(160);
   }

   public static void start() {
      elapsed = 0;
      // The theme colour's low 24 bits are kept and the top byte is forced, fully opaque for mesh
      // 4000 and 0x40 for mesh 4001, e.g. 0x123456 becomes 0xFF123456 and 0x40123456.
      Mesh mesh;
      (mesh = (Mesh)world.find(4000)).getVertexBuffer().setDefaultColor(-16777216 | colors[GameEngine.themeIndex]);
      (mesh = (Mesh)world.find(4001)).getVertexBuffer().setDefaultColor(1073741824 | colors[GameEngine.themeIndex]);
   }

   public static boolean update() {
      // Animation time runs 1.3 times faster than elapsed and is computed before this frame's time
      // is added, e.g. elapsed 1000 gives 1300.
      int animationTime = elapsed * 1300 / 1000;
      world.animate(animationTime);
      // one sound per countdown step, a different one on the last
      if((elapsed = (int)((long)elapsed + GameEngine.frameTime)) >= 2807 && stage == 3) {
         GameEngine.playSound(1);
         stage = 4;
      } else if(elapsed >= 2038 && stage == 2) {
         GameEngine.playSound(0);
         stage = 3;
      } else if(elapsed >= 1269 && stage == 1) {
         GameEngine.playSound(0);
         stage = 2;
      } else if(elapsed >= 500 && stage == 0) {
         GameEngine.playSound(0);
         stage = 1;
      }

      // The end test uses animation time, so 4500 corresponds to about 3462 elapsed, after the
      // last threshold at 2807; resetting both counters lets the countdown run again.
      if(animationTime >= 4500) {
         elapsed = 0;
         stage = 0;
         return true;
      } else {
         return false;
      }
   }

   public static void render(Graphics graphics) {
      try {
         graphics3D.bindTarget(graphics, true, 12);
         // Always draws into a 240x320 area at the top-left, whatever the size of the Graphics
         // target.
         graphics3D.setViewport(0, 0, 240, 320);
         graphics3D.render(world);
         graphics3D.releaseTarget();
      } catch (Exception e) {
         // Any failure is shown as text at the top-left instead of being rethrown.
         graphics.drawString(e.toString(), 0, 0, 0);
      }

   }
}
