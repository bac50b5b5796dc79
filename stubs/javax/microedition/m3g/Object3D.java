/*
 * Stand-in for JSR-184 javax.microedition.m3g.Object3D (M3G is served by no registry; the renderer is
 * not rebuilt). Keeps the user ID read from the file and the objects this one refers to, so find works;
 * animate changes nothing.
 */
package javax.microedition.m3g;

public abstract class Object3D {
	int userID;
	Object3D[] references = new Object3D[0];

	public Object3D find(int userID) {
		if (this.userID == userID) {
			return this;
		}
		for (int i = 0; i < references.length; i++) {
			Object3D found = references[i] == null ? null : references[i].find(userID);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public int animate(int time) {
		return 0;
	}
}
