package com.lordavia.common.ad;

import android.util.Log;

/**
 * Log output of the ad layer, under one tag unless a tag is given.
 */
public class AdLog {

    private static final String TAG = "AdLog";

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
