/*
 * Formats a message and writes it to Android's log under one fixed tag, at the level the method
 * names; log is the same as info.
 */
package cn.uc.android.library.log;

import android.util.Log;

import java.util.Locale;

/**
 * Logger of the bundled libraries: static, printf-style.
 */
public final class Logger {

    private static final String TAG = "UcLib";

    private Logger() {
    }

    public static void debug(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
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

    /**
     * With no arguments the text is logged unformatted, so a stray percent sign cannot throw, and
     * a null text becomes "null". A formatting error falls back to the raw pattern, and the fixed
     * locale keeps output independent of the device settings.
     */
    private static String format(String fmt, Object... args) {
        if (args == null || args.length == 0) {
            return String.valueOf(fmt);
        }
        try {
            return String.format(Locale.ENGLISH, fmt, args);
        } catch (RuntimeException e) {
            return fmt;
        }
    }
}
