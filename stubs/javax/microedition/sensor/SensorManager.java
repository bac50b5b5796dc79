/*
 * Stand-in for JSR-256 javax.microedition.sensor.SensorManager (no registry serves JSR-256).
 * The only sensor is the stand-in accelerometer, once the emulator has registered it
 * (--impl javax.microedition.sensor.Accelerometer).
 */
package javax.microedition.sensor;

public final class SensorManager {
	public static SensorInfo[] findSensors(String quantity, String contextType) {
		Accelerometer a = Accelerometer.instance;
		if (a == null || !"acceleration".equals(quantity) || !SensorInfo.CONTEXT_TYPE_USER.equals(contextType)) {
			return new SensorInfo[0];
		}
		return new SensorInfo[] { a };
	}
}
