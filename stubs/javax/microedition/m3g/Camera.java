/*
 * Stand-in for JSR-184 javax.microedition.m3g.Camera: keeps the projection read from the file.
 */
package javax.microedition.m3g;

public class Camera extends Transformable {
	public static final int PERSPECTIVE = 50;
	int projection = PERSPECTIVE;
	float[] params = new float[4];

	public int getProjection(float[] values) {
		System.arraycopy(params, 0, values, 0, 4);
		return projection;
	}

	public void setPerspective(float fovy, float aspectRatio, float near, float far) {
		projection = PERSPECTIVE;
		params[0] = fovy;
		params[1] = aspectRatio;
		params[2] = near;
		params[3] = far;
	}
}
