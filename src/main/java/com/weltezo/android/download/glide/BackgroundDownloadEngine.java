/*
 * Runs downloads while the app is in the background. When the app goes to the background, the
 * manager is started and queued tasks are resumed; when the app returns to the foreground, the
 * manager is stopped. startTask adds a task and resumes it only if the app is already in the
 * background.
 */
package com.weltezo.android.download.glide;

import androidx.annotation.MainThread;

import com.weltezo.android.download.DownloadTask;
import com.weltezo.android.download.ForegroundDetector;
import com.weltezo.android.log.Logger2;

class BackgroundDownloadEngine extends DownloadRequestManager {

    public BackgroundDownloadEngine(ForegroundDetector appStatus) {
        super(appStatus);
    }

    @Override
    public void onAppForeground() {
        onStop();
    }

    @Override
    public void onAppBackground() {
        onStart();
        resumeQueuedTasks();
    }

    @MainThread
    @Override
    public void startTask(DownloadTask task) {
        // The cast accepts only GlideDownloadTask instances. If addTask returns false, the call
        // ends with nothing logged or resumed.
        if (!addTask((GlideDownloadTask) task)) {
            return;
        }

        // In the foreground the added task waits until onAppBackground calls resumeQueuedTasks.
        if (isAppForeground()) {
            Logger2.log("等去--后--台再继续下载任务:" + task.toString());
        } else {
            // 启动任务
            Logger2.log("发起后台下载任务:" + task.toString());
            resumeQueuedTasks();
        }
    }

    @Override
    public void pauseTask(DownloadTask task) {

    }

    @Override
    public void stopTask(DownloadTask task) {

    }
}
