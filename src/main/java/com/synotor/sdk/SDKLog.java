package com.synotor.sdk;

import android.util.Log;

class SDKLog {
	private static final String TAG = "SDKLog";

	static void debug(String msg) {
		Log.d(TAG, msg);
	}

	static void error(String msg) {
		Log.e(TAG, msg);
	}

	/**
	 * Throws AssertionError when the condition does not hold.
	 */
	static void Assert(boolean condition) {
		// Unlike the assert statement, this check runs even when assertions are disabled.
		if (!condition) {
			throw new AssertionError("SDK assertion failed");
		}
	}
}
