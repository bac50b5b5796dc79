/*
 * Stand-in for JSR-256 javax.microedition.sensor.Data (no registry serves JSR-256).
 */
package javax.microedition.sensor;

public interface Data {
	ChannelInfo getChannelInfo();

	double[] getDoubleValues();

	int[] getIntValues();
}
