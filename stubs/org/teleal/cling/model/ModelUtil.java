/* Stand-in for Cling: UPnP time strings (H:MM:SS with optional fraction) to and from milliseconds. */
package org.teleal.cling.model;

import java.util.Locale;

public class ModelUtil {
	/**
	 * Works in milliseconds, whereas Cling's ModelUtil converts to and from seconds.
	 */
	public static long fromTimeString(String time) {
		String[] p = time.split(":");
		return Math.round((Long.parseLong(p[0]) * 3600 + Long.parseLong(p[1]) * 60 + Double.parseDouble(p[2])) * 1000);
	}

	public static String toTimeString(long ms) {
		long s = ms / 1000;
		return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}
}
