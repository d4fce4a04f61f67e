/*
 * Passes each message straight to Android's log under the caller's tag; debug messages are dropped
 * until setDebug(true) is called, since the flag starts false.
 */
package com.au.callevex.log;

import android.util.Log;

/**
 * Logger of the playback engine: each call names its tag.
 */
public final class Logger2 {

    /**
     * Volatile, so a switch made on one thread is seen by calls on any other.
     */
    private static volatile boolean debug;

    private Logger2() {
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void debug(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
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
