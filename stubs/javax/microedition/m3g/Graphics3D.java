/*
 * Stand-in for JSR-184 javax.microedition.m3g.Graphics3D. The 3D renderer is not rebuilt: binding,
 * viewport and render run and draw nothing.
 */
package javax.microedition.m3g;

public class Graphics3D {
	private static Graphics3D instance;

	public static Graphics3D getInstance() {
		if (instance == null) {
			instance = new Graphics3D();
		}
		return instance;
	}

	public void bindTarget(Object target, boolean depthBuffer, int hints) {
	}

	public void setViewport(int x, int y, int width, int height) {
	}

	public void render(World world) {
	}

	public void releaseTarget() {
	}
}
