/*
 * Stand-in for JSR-184 javax.microedition.m3g.Texture2D: keeps blending and filters (nothing samples it).
 */
package javax.microedition.m3g;

public class Texture2D extends Transformable {
	int blending;
	int levelFilter;
	int imageFilter;

	public void setFiltering(int levelFilter, int imageFilter) {
		this.levelFilter = levelFilter;
		this.imageFilter = imageFilter;
	}

	public void setBlending(int func) {
		blending = func;
	}
}
