/*
 * Routes SDK log messages to Android Log under one tag; debug messages are dropped unless
 * BuildConfig.DEBUG is true.
 */
package com.weltadex.actsdk;

import android.util.Log;

public class Logger {
    private static final String TAG = "ActSDK";

    public static void debug(String message) {
        if (BuildConfig.DEBUG)
            Log.d(TAG, message);

    }

    public static void info(String message) {
        Log.i(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
