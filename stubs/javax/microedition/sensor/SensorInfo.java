/*
 * Stand-in for JSR-256 javax.microedition.sensor.SensorInfo (no registry serves JSR-256).
 */
package javax.microedition.sensor;

public interface SensorInfo {
	String CONTEXT_TYPE_USER = "user";

	String getUrl();

	String[] getPropertyNames();

	ChannelInfo[] getChannelInfos();
}
