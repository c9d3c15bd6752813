package com.beldano.android;

import android.util.Log;

/**
 * The app's event and debug log, written to logcat under the given tag.
 */
public class Analytics {

	public static void log(String tag, String message) {
		Log.i(tag, message);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void logEvent(String tag, String event) {
		Log.i(tag, event);
	}

	public static void track(String tag, String value) {
		Log.i(tag, value);
	}

	public static void logSent(String tag, String message) {
		Log.v(tag, "> " + message);
	}

	public static void logReceived(String tag, String message) {
		Log.v(tag, "< " + message);
	}
}
