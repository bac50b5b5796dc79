/*
 * Stand-in for JSR-184 javax.microedition.m3g.Appearance: its polygon mode, compositing mode and textures.
 */
package javax.microedition.m3g;

public class Appearance extends Object3D {
	PolygonMode polygonMode;
	CompositingMode compositingMode;
	/**
	 * This stub has two texture units; JSR-184 leaves their count to the implementation.
	 */
	Texture2D[] textures = new Texture2D[2];

	public Texture2D getTexture(int index) {
		return textures[index];
	}

	public void setTexture(int index, Texture2D texture) {
		textures[index] = texture;
	}

	public PolygonMode getPolygonMode() {
		return polygonMode;
	}

	public void setCompositingMode(CompositingMode compositingMode) {
		this.compositingMode = compositingMode;
	}
}
