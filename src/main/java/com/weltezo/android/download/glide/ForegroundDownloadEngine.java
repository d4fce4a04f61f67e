/*
 * Runs downloads while the app is in the foreground, mirroring the background engine. Coming to
 * the foreground starts the manager and resumes queued tasks; going to the background stops it.
 * startTask adds a task and resumes it at once only if the app is currently in the foreground.
 */
package com.weltezo.android.download.glide;

import androidx.annotation.MainThread;

import com.weltezo.android.download.DownloadTask;
import com.weltezo.android.download.ForegroundDetector;
import com.weltezo.android.log.Logger2;

class ForegroundDownloadEngine extends DownloadRequestManager {

    public ForegroundDownloadEngine(ForegroundDetector appStatus) {
        super(appStatus);
    }


    @Override
    public void onAppForeground() {
        onStart();
        // 恢复暂停或者取出任务

        resumeQueuedTasks();
    }

    @Override
    public void onAppBackground() {
        onStop();
    }

    @MainThread
    @Override
    public void startTask(DownloadTask task) {
        // Passing any task type other than GlideDownloadTask fails this cast. If addTask returns
        // false, nothing is logged or resumed.
        if (!addTask((GlideDownloadTask) task)) {
            return;
        }

        // In the background the added task waits until onAppForeground calls resumeQueuedTasks.
        if (isAppForeground()) {
            // 启动任务
            Logger2.log("发起前台下载任务:" + task.toString());
            resumeQueuedTasks();
        } else {
            Logger2.log("等回--前--台再继续下载任务:" + task.toString());
        }
    }


    @Override
    public void pauseTask(DownloadTask task) {

    }

    @Override
    public void stopTask(DownloadTask task) {

    }

}
