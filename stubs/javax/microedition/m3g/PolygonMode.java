/*
 * Stand-in for JSR-184 javax.microedition.m3g.PolygonMode: keeps the culling mode.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
	int culling;

	public void setCulling(int mode) {
		culling = mode;
	}
}
