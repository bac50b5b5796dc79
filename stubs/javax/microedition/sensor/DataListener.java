/*
 * Stand-in for JSR-256 javax.microedition.sensor.DataListener (no registry serves JSR-256).
 */
package javax.microedition.sensor;

public interface DataListener {
	void dataReceived(SensorConnection sensor, Data[] data, boolean isDataLost);
}
