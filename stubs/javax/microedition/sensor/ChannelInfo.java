/*
 * Stand-in for JSR-256 javax.microedition.sensor.ChannelInfo (no registry serves JSR-256).
 */
package javax.microedition.sensor;

public interface ChannelInfo {
	int TYPE_DOUBLE = 1;
	int TYPE_INT = 2;

	String getName();

	int getDataType();
}
