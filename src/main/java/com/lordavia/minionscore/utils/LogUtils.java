/*
 * Thin wrappers over android.util.Log that supply a fixed default tag when the caller omits one.
 * Each overload forwards directly to the matching Log level. Only the debug overloads check the
 * shared static flag, so the other levels are written whatever its value.
 */
package com.lordavia.minionscore.utils;

import android.util.Log;

/**
 * Log输出
 */
public class LogUtils {

	public static final String DEFAULT_TAG = "lordavia_tag";

	/**
	 * Public and mutable, so it can be changed directly or through setDebugEnabled; the change
	 * applies process-wide to every later debug call.
	 */
	public static boolean debugEnabled = true;

	public static void setDebugEnabled(boolean enabled) {
		debugEnabled = enabled;
	}

	public static void debug(String info, Throwable tr) {
		debug(DEFAULT_TAG, info, tr);
	}

	public static void debug(String tag, String info, Throwable tr) {
		if (debugEnabled) {
			Log.d(tag, info, tr);
		}
	}

	public static void debug(String info) {
		debug(DEFAULT_TAG, info);
	}

	public static void debug(String tag, String info) {
		if (debugEnabled) {
			Log.d(tag, info);
		}
	}

	/**
	 * Warn, info, error and verbose ignore debugEnabled, so turning debugging off still leaves
	 * these messages in the log.
	 */
	public static void warn(String info, Throwable tr) {
		Log.w(DEFAULT_TAG, info, tr);
	}

	public static void warn(String tag, String info, Throwable tr) {
		Log.w(tag, info, tr);
	}

	public static void warn(String info) {
		Log.w(DEFAULT_TAG, info);
	}

	public static void warn(String tag, String info) {
		Log.w(tag, info);
	}

	public static void info(String msg, Throwable tr) {
		Log.i(DEFAULT_TAG, msg, tr);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void info(String msg) {
		Log.i(DEFAULT_TAG, msg);
	}

	public static void info(String tag, String msg, Throwable tr) {
		Log.i(tag, msg, tr);
	}

	public static void error(String error, Throwable tr) {
		Log.e(DEFAULT_TAG, error, tr);
	}

	public static void error(String tag, String error) {
		Log.e(tag, error);
	}

	public static void error(String error) {
		Log.e(DEFAULT_TAG, error);
	}

	public static void error(String tag, String error, Throwable tr) {
		Log.e(tag, error, tr);
	}

	public static void verbose(String msg, Throwable tr) {
		Log.v(DEFAULT_TAG, msg, tr);
	}

	public static void verbose(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void verbose(String msg) {
		Log.v(DEFAULT_TAG, msg);
	}

	public static void verbose(String tag, String msg, Throwable tr) {
		Log.v(tag, msg, tr);
	}
}
