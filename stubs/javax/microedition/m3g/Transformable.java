/*
 * Stand-in for JSR-184 javax.microedition.m3g.Transformable: keeps the translation read from the file.
 */
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
	float[] translation = new float[3];

	public void getTranslation(float[] xyz) {
		System.arraycopy(translation, 0, xyz, 0, 3);
	}

	public void setTranslation(float tx, float ty, float tz) {
		translation[0] = tx;
		translation[1] = ty;
		translation[2] = tz;
	}
}
