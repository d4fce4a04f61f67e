/*
 * Declares the contract for a download engine: it reacts to the app moving between foreground and
 * background, and it starts, pauses or stops single tasks.
 */
package com.weltezo.android.download.engine;

import com.weltezo.android.download.DownloadTask;

/**
 * 下载引擎
 */
public interface DownloadEngine {

    void onAppForeground();

    void onAppBackground();

    void startTask(DownloadTask task);

    void pauseTask(DownloadTask task);

    void stopTask(DownloadTask task);

}
