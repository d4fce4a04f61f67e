/*
 * A process-wide singleton that passes download progress to listeners registered for each URL.
 * QrGlideModule's network interceptor calls notifyProgress as response bytes are read.
 * notifyProgress turns the byte counts into a percentage and posts one update per listener through
 * AppContext.post, so listeners are called through that post rather than on the reading thread.
 * addListener, removeListener and notifyProgress all lock the dispatcher, so a URL's list is not
 * changed while it is being walked.
 */
package com.weltezo.android.download.glide;

import android.text.TextUtils;

import com.weltezo.android.app.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProgressDispatcher {

    private final Map<String, List<OkProgressListener>> listeners =
            new ConcurrentHashMap<>();

    private static class Holder {
        /**
         * The instance is created when getInstance first loads Holder, and JVM class
         * initialization ensures there is exactly one.
         */
        private static ProgressDispatcher instance = new ProgressDispatcher();
    }

    private ProgressDispatcher() {
    }

    public static ProgressDispatcher getInstance() {
        return Holder.instance;
    }

    public void addListener(String url, OkProgressListener listener) {
        // An empty URL or a null listener is ignored without error.
        if (TextUtils.isEmpty(url) || null == listener) {
            return;
        }
        List<OkProgressListener> listenerList;
        // Lookup and insert happen under one lock, so two callers adding the first listener for a
        // URL share a single list, and no add lands in a list being walked or dropped.
        synchronized (this) {
            listenerList = listeners.get(url);
            if (null == listenerList) {
                listenerList = Collections.synchronizedList(new ArrayList<OkProgressListener>());
                listeners.put(url, listenerList);
            }
            // A listener added twice is stored twice and receives two updates per event. Each
            // removeListener call drops one copy.
            listenerList.add(listener);
        }
    }

    public void removeListener(String url, OkProgressListener listener) {
        if (TextUtils.isEmpty(url) || null == listener) {
            return;
        }
        synchronized (this) {
            List<OkProgressListener> listenerList = listeners.get(url);
            if (null != listenerList) {
                listenerList.remove(listener);
                // A URL whose last listener is removed is dropped from the map, so notifyProgress
                // for it returns early.
                if (listenerList.isEmpty()) {
                    listeners.remove(url);
                }
            }
        }
    }

    public void notifyProgress(String url, long read, long total, boolean done) {
        // OkHttp reports -1 for an unknown length. Rejecting total <= 0 avoids dividing by zero,
        // so such downloads produce no progress updates.
        if (TextUtils.isEmpty(url) || total <= 0L) {
            return;
        }
        // when finished, the reported amount is the full length
        long current = done ? total : read;
        // For example, read 2500 with total 10000 gives 25.0. Any report with done set gives 100
        // and reports total as the amount read.
        float progress = done ? 100f : read * 100f / total;
        synchronized (this) {
            List<OkProgressListener> listenerList = listeners.get(url);
            if (null == listenerList) {
                return;
            }
            for (final OkProgressListener listener : listenerList) {
                if (listener == null) {
                    continue;
                }
                final float fProgress = progress;
                final long fread = current;
                final long ftotal = total;
                final boolean fdone = done;
                // The lambda captures the listener when it is posted, so a listener removed after
                // this point still receives this update.
                AppContext.post(() -> dispatchUpdate(listener, fread, ftotal, fProgress, fdone));
            }
        }
    }

    private static void dispatchUpdate(OkProgressListener listener, long read, long total, float progress, boolean done) {
        listener.update(read, total, progress, done);
    }
}
