/*
 * Installs a singleton as the default uncaught-exception handler the first time getInstance runs,
 * remembering whichever handler was set before. On a crash it calls each registered CrashListener
 * in the order added, then passes the original exception to that earlier handler.
 */
package com.alibaba.analytics.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static volatile CrashHandler instance = null;
    private List<CrashListener> listeners = Collections.synchronizedList(new ArrayList<CrashListener>());
    private Thread.UncaughtExceptionHandler defaultHandler;

    private CrashHandler() {
        // Captured before the replacement, so the saved delegate is never this instance.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    public static CrashHandler getInstance() {
        if (instance == null) {
            synchronized (CrashHandler.class) {
                if (instance == null) {
                    instance = new CrashHandler();
                } else {
                    return instance;
                }
            }
        } else {
            return instance;
        }
        return instance;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            for (int i = 0; i < listeners.size(); i++) {
                CrashListener listener = listeners.get(i);
                listener.onCrash(t, e);
            }
        } catch (Throwable e1) {
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(t, e);
            }
            return;
        }

        if (defaultHandler == null) {
            return;
        }

        defaultHandler.uncaughtException(t, e);
    }

    public void addCrashListener(CrashListener l) {
        // No null or duplicate check; a listener added twice is called twice.
        listeners.add(l);
    }
}
