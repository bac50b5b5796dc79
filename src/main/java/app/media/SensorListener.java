/*
 * Feeds accelerometer readings into the game engine's static acceleration fields. openSensor must
 * run first: if the sensor API is present, it finds user-context acceleration sensors, records the
 * URL and channel names of the last one found, opens that connection and registers this object as
 * its listener with a buffer of one. Each callback matches the data by channel name, copies the
 * first value and then notifies the owner.
 */
package app.media;

import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public final class SensorListener implements DataListener
{
	public SensorListener(final GameEngine gameEngine) {
		owner = gameEngine;
	}
	
	public final void dataReceived(SensorConnection sc, Data done[],
			boolean flag) {
		System.currentTimeMillis();
		// Any failure, such as an empty value array, is swallowed, so values set earlier stay in
		// place and the owner may not be notified for that batch.
		try
		{
			for (int i = 0; i < done.length; i++) {
		
				// The first stored channel name drives X and the second drives Y; a third name, if
				// any, is stored but not matched here.
				if (((ChannelInfo) done[i].getChannelInfo()).getName()
						.compareTo(channelNames[0]) == 0) {
					// Data type 1 is the double channel type and 2 the int type, so either form
					// ends up in the same double field.
					if (((ChannelInfo) done[i].getChannelInfo()).getDataType() == 1) 
					{
						GameEngine.accelerationX = done[i].getDoubleValues()[0];
					}
					done[i].getChannelInfo().getDataType();
					if (((ChannelInfo) done[i].getChannelInfo()).getDataType() == 2) 
					{
						GameEngine.accelerationX = done[i].getIntValues()[0];
					}
				}
				else if (((ChannelInfo) done[i].getChannelInfo()).getName()
						.compareTo(channelNames[1]) == 0) {
					if (((ChannelInfo) done[i].getChannelInfo()).getDataType() == 1) 
					{
						GameEngine.accelerationY = done[i].getDoubleValues()[0];
					}
					done[i].getChannelInfo().getDataType();
					if (((ChannelInfo) done[i].getChannelInfo()).getDataType() == 2) 
					{
						GameEngine.accelerationY = done[i].getIntValues()[0];
					}
				}
			}
			// The owner is notified once per batch, after every channel in it has been copied.
			owner.onAccelerationChanged();

		}
		catch (final Throwable throwable) {
		}
	}

	final void openSensor() {
		try {
			// Without this property the sensor API is absent, so no connection is made and no
			// callbacks arrive.
			if (System.getProperty("microedition.sensor.version") == null) {
				return;
			}
			try {
				final SensorInfo[] sensorInfo = SensorManager.findSensors(
						"acceleration", SensorInfo.CONTEXT_TYPE_USER);
				for (int i = 0; i < sensorInfo.length; i++) {
					final SensorInfo sensorinfo1 = sensorInfo[i];
					// Each pass overwrites the URL, so when several sensors match, the last one is
					// the one opened.
					sensorUrl = sensorinfo1.getUrl();
					sensorinfo1.getPropertyNames();

					// Ask for details about its data channels.
					final ChannelInfo channelinfo[] = sensorinfo1.getChannelInfos();
					for (int j = 0; j < channelinfo.length; j++) {
						final ChannelInfo channelinfo1 = channelinfo[j];
						// channelNames holds three names; a fourth channel throws out of bounds,
						// which is caught below and stops before connecting.
						channelNames[j] = channelinfo1.getName();
						channelinfo1.getDataType();
					}
				}
				// Connect to the sensor.
				sensorConnection = (SensorConnection)Connector.open(sensorUrl);
				// Asynchronous data fetching.
				sensorConnection.setDataListener(this, 1);
			}
			catch (Exception exception) {
				exception.printStackTrace();
				return;
			}
		}
		catch (Throwable throwable) {
		}
	}

	private String channelNames[] = new String[3];
	public int level1Max = 150 + 150;
	public int level2Max = 600 + 50;
	public int level3Max = 200 - 80;
	public int level4Max = 240 - 50;
	public int level1Min = 0 + 300;
	public int level3Min = 0 - 120;
	public int level4Min = 0 - 190;
	public int level5Min = 0 - 300;
	private SensorConnection sensorConnection;
	private String sensorUrl;
	private GameEngine owner;
}
