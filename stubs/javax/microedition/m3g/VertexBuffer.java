/*
 * Stand-in for JSR-184 javax.microedition.m3g.VertexBuffer: keeps the default colour.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
	int defaultColor;

	public void setDefaultColor(int argb) {
		defaultColor = argb;
	}
}
