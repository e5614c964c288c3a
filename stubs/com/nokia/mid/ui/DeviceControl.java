package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which is not served here. There is no vibrator
 * on this host, so startVibra does nothing.
 */
public class DeviceControl {
	/**
	 * Arguments go unchecked here; the Nokia API rejects intensity outside 0 to 100 and vibrates.
	 */
	public static void startVibra(int intensity, long duration) {
	}
}
