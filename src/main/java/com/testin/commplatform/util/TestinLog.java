/*
 * Thin wrappers over android.util.Log at info and error level that drop every message while
 * TestinConstants.DebugMode is false, checking the flag on each call.
 */
package com.testin.commplatform.util;

import android.util.Log;

/**
 * Writes to android.util.Log only in debug mode (TestinAgent.setDebugMode).
 */
public class TestinLog {

	public static void i(String tag, String msg) {
		if (TestinConstants.DebugMode)
			Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (TestinConstants.DebugMode)
			Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (TestinConstants.DebugMode)
			Log.e(tag, msg, tr);
	}
}
