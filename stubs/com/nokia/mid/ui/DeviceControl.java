/*
 * Stand-in for the device API com.nokia.mid.ui.DeviceControl, which no registry serves.
 * There is no backlight here, so setLights does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void setLights(int num, int level) {
	}
}
