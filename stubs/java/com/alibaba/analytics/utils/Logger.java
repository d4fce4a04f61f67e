// Stand-in for the analytics SDK's logger (com.alibaba.analytics.utils.Logger), which no registry serves.
// Each call joins its arguments with spaces (a Throwable adds its stack trace) and writes one line
// through the LogAdapter set with setLogAdapter, or android.util.Log without one. Debug lines are
// written only after setDebug(true).
package com.alibaba.analytics.utils;

import android.util.Log;

import com.ut.mini.internal.LogAdapter;

public class Logger {
    private static final String TAG = "Analytics";
    private static volatile LogAdapter sAdapter;
    private static volatile boolean sDebug;

    private Logger() {
    }

    public static void setLogAdapter(LogAdapter adapter) {
        sAdapter = adapter;
    }

    public static void setDebug(boolean debug) {
        sDebug = debug;
    }

    public static void d(String tag, Object... args) {
        if (sDebug) {
            write(Log.DEBUG, tag, null, args);
        }
    }

    public static void debug(String tag, Object... args) {
        d(tag, args);
    }

    public static void info(String tag, Object... args) {
        write(Log.INFO, tag, null, args);
    }

    public static void warn(String tag, Object... args) {
        write(Log.WARN, tag, null, args);
    }

    public static void error(String tag, Object... args) {
        write(Log.ERROR, tag, null, args);
    }

    public static void error(String tag, Throwable throwable, Object... args) {
        write(Log.ERROR, tag, throwable, args);
    }

    public static void exception(String tag, Throwable throwable) {
        write(Log.ERROR, tag, throwable);
    }

    private static void write(int priority, String tag, Throwable throwable, Object... args) {
        StringBuilder sb = new StringBuilder();
        if (args != null) {
            for (Object arg : args) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                if (arg instanceof Throwable) {
                    sb.append(Log.getStackTraceString((Throwable) arg));
                } else {
                    sb.append(arg);
                }
            }
        }
        if (throwable != null) {
            sb.append('\n').append(Log.getStackTraceString(throwable));
        }
        String finalTag = tag == null ? TAG : tag;
        LogAdapter adapter = sAdapter;
        if (adapter != null) {
            adapter.log(priority, finalTag, sb.toString());
        } else {
            Log.println(priority, finalTag, sb.toString());
        }
    }
}
