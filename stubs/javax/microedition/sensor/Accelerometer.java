/*
 * Stand-in accelerometer for JSR-256 (no device here). The emulator loads it with
 * "--impl javax.microedition.sensor.Accelerometer": it announces microedition.sensor.version,
 * answers Connector.open of its URL (scheme "sensor") and hands the readings that a run or a
 * test sets with tilt(x, y, z) to the listener set on the connection.
 */
package javax.microedition.sensor;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public final class Accelerometer extends ConnectorAdapter implements ImplementationInitialization, SensorInfo, SensorConnection {
	static final String URL = "sensor:acceleration;contextType=user";
	static Accelerometer instance;

	private final Channel[] channels = { new Channel("axis_x"), new Channel("axis_y"), new Channel("axis_z") };
	private DataListener listener;

	public void registerImplementation(Map parameters) {
		instance = this;
		ImplFactory.registerGCF("sensor", this);
		System.setProperty("microedition.sensor.version", "1.0");
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
		listener = null;
	}

	public static void tilt(double x, double y, double z) {
		Accelerometer a = instance;
		DataListener l = a == null ? null : a.listener;
		if (l != null) {
			a.channels[0].value = x;
			a.channels[1].value = y;
			a.channels[2].value = z;
			l.dataReceived(a, a.channels, false);
		}
	}

	public Connection open(String name, int mode, boolean timeouts) throws IOException {
		if (!name.startsWith(URL)) {
			throw new ConnectionNotFoundException(name);
		}
		return this;
	}

	public String getUrl() {
		return URL;
	}

	public String[] getPropertyNames() {
		return new String[0];
	}

	public ChannelInfo[] getChannelInfos() {
		return channels;
	}

	/**
	 * The buffer size is ignored: each tilt call hands the listener one value per channel, whereas
	 * JSR-256 collects that many values per channel before calling dataReceived.
	 */
	public void setDataListener(DataListener l, int bufferSize) {
		listener = l;
	}

	public void close() {
		listener = null;
	}

	static final class Channel implements ChannelInfo, Data {
		private final String name;
		double value;

		Channel(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public int getDataType() {
			return TYPE_DOUBLE;
		}

		public ChannelInfo getChannelInfo() {
			return this;
		}

		public double[] getDoubleValues() {
			return new double[] { value };
		}

		public int[] getIntValues() {
			return new int[] { (int) value };
		}
	}
}
