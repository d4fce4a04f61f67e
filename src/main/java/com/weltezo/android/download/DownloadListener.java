/*
 * Callbacks a download task reports through: start, pause, stop, success, failure with its error,
 * and progress updates.
 */
package com.weltezo.android.download;

public interface DownloadListener {

    void onTaskStart(DownloadTask downloadTask);

    void onTaskPaused(DownloadTask downloadTask);

    void onTaskStop(DownloadTask downloadTask);

    void onTaskSuccess(DownloadTask downloadTask);

    void onTaskFailed(DownloadTask downloadTask, Throwable error);

    void onProgress(DownloadTask downloadTask, float progress);
}
