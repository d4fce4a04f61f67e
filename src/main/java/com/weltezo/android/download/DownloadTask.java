/*
 * Describes one download: its URL, save path, priority, overwrite flag and listener, plus the
 * engine the manager assigns. Listeners attached later are merged with the first into a
 * DownloadListenerGroup, so an engine only needs to call the single listener field.
 */
package com.weltezo.android.download;

import androidx.annotation.MainThread;

import com.weltezo.android.download.engine.DownloadEngine;

public class DownloadTask {

    private String url;
    private String savePath;
    private int priority;
    private boolean overwrite;
    private DownloadListener listener;
    protected DownloadEngine engine;

    public DownloadTask(String url, String savePath, int priority, boolean overwrite, DownloadListener listener) {
        this.url = url;
        this.savePath = savePath;
        this.priority = priority;
        this.overwrite = overwrite;
        this.listener = listener;
    }

    public void setEngine(DownloadEngine engine) {
        this.engine = engine;
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }

    public int getPriority() {
        return priority;
    }

    public DownloadListener getListener() {
        return listener;
    }

    public void addListener(DownloadListener listener) {
        if (listener == null) {
            return;
        }
        // The first listener is kept as is; a second one wraps both into a group with the new one
        // first, so a task built with A and then given M dispatches to M, then A. Later listeners
        // join that group.
        if (this.listener == null) {
            this.listener = listener;
        } else {
            if (this.listener instanceof DownloadListenerGroup) {
                ((DownloadListenerGroup) this.listener).addListener(listener);
            } else {
                DownloadListenerGroup group = new DownloadListenerGroup(listener);
                group.addListener(this.listener);
                this.listener = group;
            }
        }
    }

    public void removeListener(DownloadListener listener) {
        // Passing the sole listener, or calling when none is set, clears the field; a group stays
        // a group even when it empties, and a lone different listener is left untouched.
        if (this.listener == null || listener == this.listener) {
            this.listener = null;
            return;
        }
        if (this.listener instanceof DownloadListenerGroup) {
            ((DownloadListenerGroup) this.listener).removeListener(listener);
        }
    }

    @MainThread
    public void stop() {
        // Without an engine, as before the manager has assigned one, stop does nothing.
        if (engine != null) {
            engine.stopTask(this);
        }
    }

    void clearListener() {
        listener = null;
    }

    @Override
    public String toString() {
        return "Url:" + url + ", SaveTo:" + savePath;
    }
}
