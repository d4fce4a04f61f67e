/*
 * Holds process-wide static references to the application, its context and a main-thread Handler,
 * all set together by init, and posts runnables onto the main looper through that one handler.
 */
package com.weltezo.android.app;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppContext {

    private static Context context;

    private static Application application;
    private static Handler handler;

    /**
     * Must run before any other method here; until then the getters return null and post,
     * postDelayed and removeCallbacks throw on the null handler.
     */
    public static void init(Application app) {
        context = app.getApplicationContext();
        application = app;
        handler = new Handler(Looper.getMainLooper());
    }

    public static Context getContext() {
        return context;
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Compares two fixed literals, so it always returns false, while isRelease always returns
     * true.
     */
    public static boolean isDebug() {
        return "release".equals("debug");
    }

    public static boolean isRelease() {
        return "release".equals("release");
    }

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delay) {
        handler.postDelayed(runnable, delay);
    }

    public static void removeCallbacks(Runnable runnable) {
        handler.removeCallbacks(runnable);
    }
}
