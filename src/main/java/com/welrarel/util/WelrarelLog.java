/*
 * Sends messages under the fixed tag "Dialer" to logTagged, whose body is empty.
 */
package com.welrarel.util;

public class WelrarelLog {
	final static String TAG = "Dialer";

	public static void log(String msg) {
		logTagged(TAG, msg);
	}

	// Logging is disabled
	public static void logTagged(String tag, String msg) {
	}
}
