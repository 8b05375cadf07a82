/*
 * Wraps android.util.Log behind three compile-time switches, one each for info, debug and error
 * output.
 */
package com.solneto.utils;

import android.util.Log;

public class LogUtil {
	/**
	 * All three are false, so every method here logs nothing; set a flag to true to enable that
	 * level.
	 */
	private static final boolean isDebugShow = false;
	private static final boolean isInfoShow = false;
	private static final boolean isErrorShow = false;

	public static void i(String tag, String msg) {
		if (isInfoShow) {
			Log.i(tag, msg);
		}
	}

	public static void i(Class clazz, String msg) {
		if (isInfoShow) {
			Log.i(clazz.getName(), msg);
		}
	}

	public static void d(Class clazz, String msg) {
		if (isDebugShow) {
			Log.d(clazz.getName(), msg);
		}
	}

	public static void e(Class clazz, String msg) {
		if (isErrorShow) {
			Log.e(clazz.getName(), msg);
		}
	}

	public static void e(Class clazz, String msg, Throwable tr) {
		if (isErrorShow) {
			Log.e(clazz.getName(), msg, tr);
		}
	}
}
