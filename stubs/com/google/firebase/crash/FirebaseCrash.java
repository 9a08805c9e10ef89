/*
 * Stand-in for Firebase crash reporting, which can't be had here: reports go to the log.
 */
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

	public static void report(Throwable t) {
		Log.e("FirebaseCrash", String.valueOf(t.getMessage()), t);
	}

	/** Logs a message at the given priority. */
	public static void logcat(int priority, String tag, String message) {
		Log.println(priority, tag, message);
	}
}
