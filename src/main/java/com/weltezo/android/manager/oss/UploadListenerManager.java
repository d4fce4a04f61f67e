/*
 * Registry of upload listeners that passes each progress, success and failure event to every
 * listener in registration order. Each listener is stored once and removed by equality. The list's
 * own lock guards changes and every notification loop, and events arrive on whatever thread
 * reports them.
 */
package com.weltezo.android.manager.oss;

import java.util.ArrayList;
import java.util.List;

public class UploadListenerManager {
    private static UploadListenerManager instance;
    private final List<OSSUploadListener> listeners;

    private UploadListenerManager() {
        listeners = new ArrayList<>();
    }

    public static UploadListenerManager getInstance() {
        if (instance == null) {
            synchronized (UploadListenerManager.class) {
                if (instance == null) {
                    instance = new UploadListenerManager();
                }
            }
        }
        return instance;
    }

    /**
     * Null is rejected with IllegalArgumentException, and an equal listener that is already
     * registered is ignored, so no listener gets an event twice.
     */
    public synchronized void addListener(OSSUploadListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(OSSUploadListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The listener is null.");
        }
        synchronized (listeners) {
            int index = listeners.indexOf(listener);
            if (index == -1) {
                return;
            }
            listeners.remove(index);
        }
    }


    /**
     * Callbacks run inside the lock and must not add or remove listeners, because the for-each
     * loop fails on a list changed during iteration.
     */
    public void notifyProgress(OSSUploadTask task, long currentSize, long totalSize) {
        synchronized (listeners) {
            for (OSSUploadListener listener : listeners) {
                listener.onProgress(task, currentSize, totalSize);
            }
        }
    }

    public void notifySuccess(OSSUploadTask task) {
        synchronized (listeners) {
            for (OSSUploadListener listener : listeners) {
                listener.onSuccess(task);
            }
        }
    }

    public void notifyFailure(OSSUploadTask task, OSSException exception) {
        synchronized (listeners) {
            for (OSSUploadListener listener : listeners) {
                listener.onFailure(task, exception);
            }
        }
    }
}
