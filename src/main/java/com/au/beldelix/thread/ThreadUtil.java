/*
 * Routes work to the Android main thread through a single Handler created by init. Until init
 * runs, runOnMainThread returns false and the post and cancel methods do nothing. Callers already
 * on the main thread run the task at once, while others enqueue it, optionally removing earlier
 * queued copies of the same Runnable first.
 */
package com.au.beldelix.thread;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.au.beldelix.app.Assert;

public class ThreadUtil {

    private static Handler mainHandler = null;

    public static void init() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
    }

    public static boolean isMainThread() {
        Assert.assertTrue(null != mainHandler);
        return Looper.myLooper() == mainHandler.getLooper();
    }

    public static boolean runOnMainThread(Runnable run) {
        return runOnMainThreadReplacing(run, false);
    }

    public static boolean runOnMainThreadReplacing(Runnable run, boolean replace) {
        if (mainHandler != null) {
            // Because the task runs inline here, replace has no effect for main-thread callers,
            // and copies already queued still run later.
            if (Looper.myLooper() == mainHandler.getLooper()) {
                run.run();
            } else {
                if (replace) {
                    // remove previous runnables
                    mainHandler.removeCallbacks(run);
                }
                mainHandler.post(run);
            }

            return true;
        }

        return false;
    }


    public static void postDelayedOnMainThread(Runnable run, long delayMills, boolean replace) {
        if (mainHandler != null) {
            if (replace) {
                mainHandler.removeCallbacks(run);
            }

            // The task is scheduled against uptime, so time spent in deep sleep does not count
            // toward the delay.
            mainHandler.postAtTime(run, SystemClock.uptimeMillis() + delayMills);
        }
    }

    public static void cancelOnMainThread(Runnable run) {
        if (mainHandler != null) {
            mainHandler.removeCallbacks(run);
        }
    }
}
