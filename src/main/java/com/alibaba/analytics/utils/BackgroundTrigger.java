/*
 * Keeps one process-wide foreground/background flag and passes each change to registered
 * callbacks. init registers, at most once, the callback AppStatusMonitor builds for the
 * application context. addCallback and removeCallback manage the list, and setForeground flips the
 * flag and notifies every listener. All four methods synchronize on the class, so callbacks run on
 * the caller's thread, in registration order, while that lock is held.
 */
package com.alibaba.analytics.utils;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BackgroundTrigger {
    private static boolean initialized = false;
    /**
     * Starts as true, so no callback hears onBackground until setForeground(false) is first
     * called.
     */
    private static boolean isAppOnForeground = true;
    private static List<AppStatusChangeCallback> callbacks =
        Collections.synchronizedList(new ArrayList<AppStatusChangeCallback>());

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static synchronized void init(Application application) {
        // Later calls do nothing, so the monitor callback is registered only once.
        if (!initialized) {
            Logger.debug("BackgroundTrigger", "init BackgroundTrigger");
            AppStatusChangeCallback appStatusMonitor = AppStatusMonitor.getCallback(application
                                                                                         .getApplicationContext());
            addCallback(appStatusMonitor);
            initialized = true;
        } else {
            return;
        }
    }

    public static synchronized void addCallback(AppStatusChangeCallback callback) {
        // contains uses equals, so a callback already in the list is not added or notified again.
        if (callback == null || callbacks.contains(callback)) {
            return;
        }
        callbacks.add(callback);
        // A callback added while the app is in the background is told so right away
        if (!isAppOnForeground) {
            callback.onBackground();
        }
    }

    public static synchronized void removeCallback(AppStatusChangeCallback callback) {
        if (callback == null) {
            return;
        }
        callbacks.remove(callback);
    }

    public static synchronized void setForeground(boolean foreground) {
        Logger.debug("BackgroundTrigger", "Old IsAppOnForeground", isAppOnForeground,
                                     "Current IsAppOnForeground", foreground);
        // Passing the current state notifies nobody; only a real change reaches the callbacks.
        if (isAppOnForeground != foreground) {
            isAppOnForeground = foreground;
            for (int i = 0; i < callbacks.size(); i++) {
                if (foreground) {
                    callbacks.get(i).onForeground();
                } else {
                    callbacks.get(i).onBackground();
                }
            }
        } else {
            return;
        }
    }

    public interface AppStatusChangeCallback {
        public void onBackground();

        public void onForeground();
    }
}
