/*
 * Every message goes to android.util.Log under the one tag, ACountry, with one method per
 * priority. fatal uses Log.wtf, which reports a condition that should never happen.
 */
package com.ralvanex.acountry;

import android.util.Log;

/**
 * The game's log, over android.util.Log. The native-log switch is on while a GameMain lives.
 */
public class Logger {
	private static final String TAG = "ACountry";
	private static boolean nativeLogEnabled = false;

	public static void SetEnableNativeLog(boolean enable) {
		nativeLogEnabled = enable;
	}

	public static void verbose(String msg) {
		Log.v(TAG, msg);
	}

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void warn(String msg) {
		Log.w(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}

	public static void fatal(String msg) {
		Log.wtf(TAG, msg);
	}
}
