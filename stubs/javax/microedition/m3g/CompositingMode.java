/*
 * Stand-in for JSR-184 javax.microedition.m3g.CompositingMode: keeps the blending mode.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
	int blending;

	public void setBlending(int mode) {
		blending = mode;
	}
}
