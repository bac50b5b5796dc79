/*
 * Stand-in for JSR-184 javax.microedition.m3g.Background: keeps the colour-clear flag.
 */
package javax.microedition.m3g;

public class Background extends Object3D {
	boolean colorClear = true;

	public void setColorClearEnable(boolean enable) {
		colorClear = enable;
	}
}
