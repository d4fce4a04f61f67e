/*
 * Base listener that passes only rising progress, and at most one update per interval (500 ms by
 * default), on to onThrottledProgress. The other callbacks do nothing unless overridden.
 */
package com.weltezo.android.download;

import android.os.SystemClock;

public abstract class ThrottledDownloadListener implements DownloadListener {

    private long lastUpdateTime;
    private float lastProgress;
    private long minIntervalMs;

    public ThrottledDownloadListener() {
        this(500);
    }

    public ThrottledDownloadListener(long minIntervalMs) {
        this.minIntervalMs = minIntervalMs;
    }

    @Override
    public void onTaskStart(DownloadTask downloadTask) {

    }

    @Override
    public void onTaskPaused(DownloadTask downloadTask) {
        // A pause or stop re-sends the last recorded progress, so a value held back by throttling
        // still reaches the subclass.
        if (lastProgress > 0) {
            onThrottledProgress(downloadTask, lastProgress);
        }
    }

    @Override
    public void onTaskStop(DownloadTask downloadTask) {
        if (lastProgress > 0) {
            onThrottledProgress(downloadTask, lastProgress);
        }
    }

    @Override
    public void onTaskSuccess(DownloadTask downloadTask) {

    }

    @Override
    public void onTaskFailed(DownloadTask downloadTask, Throwable error) {

    }

    @Override
    public final void onProgress(DownloadTask downloadTask, float progress) {
        // Equal or lower progress is dropped, so repeats never reach the subclass.
        if (lastProgress >= progress) {
            return;
        }
        lastProgress = progress;
        long now = SystemClock.elapsedRealtime();
        // With 500 ms: 10 at t=1000 is delivered, 20 at t=1200 is held because only 200 ms have
        // passed, and 100 at t=1300 is delivered anyway because a value of 100 skips the interval
        // check.
        if (now - lastUpdateTime > minIntervalMs || progress == 100) {
            lastUpdateTime = now;
            onThrottledProgress(downloadTask, progress);
        }
    }

    public abstract void onThrottledProgress(DownloadTask downloadTask, float progress);

}
