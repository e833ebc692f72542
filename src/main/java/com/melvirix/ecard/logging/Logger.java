package com.melvirix.ecard.logging;

import android.util.Log;

/**
 * The app's one logger: each level takes (tag, message) and goes to android.util.Log.
 */
public final class Logger {
    /**
     * No instances; every method is static.
     */
    private Logger() {
    }

    /**
     * Verbose level.
     */
    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
