/*
 * Starts download tasks through the inherited DownloadRequestManager. startTask registers a task
 * with addTask and, only when that returns true, logs it and calls resumeQueuedTasks. The pause,
 * stop and foreground or background callbacks have empty bodies.
 */
package com.weltezo.android.download.glide;

import androidx.annotation.MainThread;

import com.weltezo.android.download.DownloadTask;
import com.weltezo.android.download.ForegroundDetector;

class ForegroundDownloadScheduler extends DownloadRequestManager {

    public ForegroundDownloadScheduler(ForegroundDetector foregroundDetector) {
        super(foregroundDetector);
    }

    @Override
    public void pauseTask(DownloadTask downloadTask) {

    }

    @Override
    public void stopTask(DownloadTask downloadTask) {

    }

    @Override
    public void onAppForeground() {

    }

    @Override
    public void onAppBackground() {

    }

    @Override
    @MainThread
    public void startTask(DownloadTask downloadTask) {
        // The cast throws ClassCastException for any task that is not a GlideDownloadTask.
        if (!addTask((GlideDownloadTask) downloadTask)) {
            return;
        }
        com.weltezo.android.log.Logger2.log("发起下载任务:" + downloadTask.toString());
        resumeQueuedTasks();
    }

}
