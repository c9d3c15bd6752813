/*
 * Static wrappers that write to the Android device log at info, debug, error or verbose level
 * under the given tag. logEvent and track use the event as the tag, and logSent and logReceived
 * prefix "<< " and ">> ".
 */
package com.beldano.android;

import android.util.Log;

/**
 * The app's logging calls: messages go to the device log under their tag.
 */
public final class Analytics {

	private Analytics() {
	}

	public static void log(String tag, String message) {
		Log.i(tag, message);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}

	public static void logEvent(String event, String value) {
		Log.i(event, value);
	}

	public static void track(String event, String value) {
		Log.i(event, value);
	}

	public static void logSent(String tag, String message) {
		Log.v(tag, "<< " + message);
	}

	public static void logReceived(String tag, String message) {
		Log.v(tag, ">> " + message);
	}
}
