/*
 * Formats each message and writes it to Android's log under one fixed tag. log, logFormat, print,
 * printf and i go to info, while d, w and e go to debug, warn and error. Debug output is on from
 * the start and can be silenced with setDebug(false); the other levels are always written.
 */
package com.weltezo.android.log;

import android.util.Log;

import java.util.Locale;

/**
 * The app's logger: static, printf-style ({@code Logger2.info("id=%s", id)}). A call with no arguments
 * logs its text as it is.
 */
public final class Logger2 {

    private static final String TAG = "Weltezo";

    /**
     * Volatile, so a switch made on one thread is seen by logging on any other.
     */
    private static volatile boolean debug = true;

    private Logger2() {
    }

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void debug(String fmt, Object... args) {
        if (debug) {
            Log.d(TAG, format(fmt, args));
        }
    }

    public static void info(String fmt, Object... args) {
        Log.i(TAG, format(fmt, args));
    }

    public static void warn(String fmt, Object... args) {
        Log.w(TAG, format(fmt, args));
    }

    public static void error(String fmt, Object... args) {
        Log.e(TAG, format(fmt, args));
    }

    public static void log(String fmt, Object... args) {
        info(fmt, args);
    }

    public static void logFormat(String fmt, Object... args) {
        info(fmt, args);
    }

    public static void print(String fmt, Object... args) {
        info(fmt, args);
    }

    public static void printf(String fmt, Object... args) {
        info(fmt, args);
    }

    public static void d(String fmt, Object... args) {
        debug(fmt, args);
    }

    public static void i(String fmt, Object... args) {
        info(fmt, args);
    }

    public static void w(String fmt, Object... args) {
        warn(fmt, args);
    }

    public static void e(String fmt, Object... args) {
        error(fmt, args);
    }

    /**
     * Package-private, so classes of this package can reuse it. On any runtime error the raw
     * pattern is returned; e.g. format("%d", "x") gives "%d".
     */
    static String format(String fmt, Object... args) {
        if (fmt == null) {
            return "null";
        }
        if (args == null || args.length == 0) {
            return fmt;
        }
        try {
            return String.format(Locale.ENGLISH, fmt, args);
        } catch (RuntimeException e) {
            return fmt;
        }
    }
}
