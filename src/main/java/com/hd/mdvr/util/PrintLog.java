package com.hd.mdvr.util;

import android.util.Log;

/**
 * Log output of the app: m (method trace), d (debug), i (info) and e (error).
 */
public class PrintLog {

	public static void m(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
