/*
 * Runs posted tasks one at a time, in order, on a dedicated named background thread that the
 * constructor starts.
 */
package com.weltezo.android.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class WorkerThread2 {
    private Handler handler;
    private HandlerThread workerThread;

    public WorkerThread2(String name) {
        workerThread = new HandlerThread(name);
        workerThread.start();
        // getLooper waits until the started thread has prepared its looper, so start must come
        // first.
        handler = new Handler(workerThread.getLooper());
    }

    public void post(Runnable runnable) {
        // Exceptions are printed and dropped so one failing task leaves the thread running; Errors
        // still propagate.
        handler.post(() -> runSafely(runnable));
    }

    private static void runSafely(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void quit() {
        if (workerThread != null) {
            // quitSafely lets messages already due run and drops delayed ones; later posts are not
            // executed.
            workerThread.quitSafely();
        }
    }

    public Looper getLooper() {
        return workerThread.getLooper();
    }
}
