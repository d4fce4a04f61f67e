/*
 * Downloads one music file to a given path and reports its progress through
 * OnMusicDownloadListener. Only one task is tracked at a time: each startDownload first drops the
 * previous task, and release does the same. If the file already exists at the target path, the
 * listener gets only onSuccess and no task is built. The downloadCompleted flag is shared between
 * the task callbacks and cancelPendingDownload. It decides whether dropping a task also deletes
 * its file: an unfinished file is deleted, a finished one is kept.
 */
package com.weltezo.android.module.shuoshuo.manager;

import android.text.TextUtils;

import androidx.annotation.MainThread;

import com.weltezo.android.download.DownloadManager2;
import com.weltezo.android.download.DownloadTask;
import com.weltezo.android.download.Downloader;
import com.weltezo.android.download.ThrottledDownloadListener;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.util.FileUtils;

/**
 * 下载音乐 管理
 */
public class MusicDownloadManager {


    /**
     * The listener may be null; every callback below is null-checked before use.
     */
    public static MusicDownloadManager create(OnMusicDownloadListener listener) {
        return new MusicDownloadManager(listener);
    }


    private String url;
    private String savePath;
    private MusicDownloadManager.OnMusicDownloadListener listener;
    /**
     * The task built by the latest startDownload, or null when no task is held.
     */
    private DownloadTask downloadTask;
    /**
     * Set to false when a task starts and to true when it succeeds. It also stays false for a task
     * that never reached onTaskStart, so dropping such a task still deletes its file and reports
     * onCancel.
     */
    private boolean downloadCompleted;

    private MusicDownloadManager(OnMusicDownloadListener listener) {
        this.listener = listener;
    }

    @MainThread
    public void startDownload(String url, String savePath) {
        // On an empty url or save path, only onFailure fires, with the given values passed
        // through. Any task already running is left alone.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(savePath)) {
            if (listener != null) {
                listener.onFailure(url, savePath, new Throwable("Url and/or savePath is null"));
            }
            return;
        }
        // The old task is dropped before the new values are stored. Its onCancel reports its own
        // url and path, read from the task object.
        cancelPendingDownload();
        this.url = url;
        this.savePath = savePath;
        // 检查本地是否已经下载了相同的音乐。
        boolean isExistLocalMusic = FileUtils.exists(savePath);
        // Example: a second request with the same savePath as a completed download gets onSuccess
        // at once, with no onStart, and downloadTask stays null.
        if (isExistLocalMusic) {
            // 本地已经下载过了，直接回调“完成”。
            if (listener != null) {
                listener.onSuccess(url, savePath);
            }
            return;
        }
        // 本地不存在相同的音乐，走下载流程。
        if (listener != null) {
            // onStart fires before the task is built, so it always comes before any progress
            // callback.
            listener.onStart(url, savePath);
        }
        downloadTask = Downloader.newBuilder(url)
                .setSavePath(savePath)
                .setListener(new ThrottledDownloadListener() {

                    @Override
                    public void onTaskStart(DownloadTask task) {
                        super.onTaskStart(task);
                        downloadCompleted = false;
                    }

                    @Override
                    public void onThrottledProgress(DownloadTask task, float percent) {
                        if (MusicDownloadManager.this.listener != null) {
                            // The float percent is truncated, not rounded: 42.9 is reported as 42.
                            MusicDownloadManager.this.listener.onUpdateProgress(task.getUrl(), task.getSavePath(), (int) percent);
                        }
                    }

                    @Override
                    public void onTaskSuccess(DownloadTask task) {
                        super.onTaskSuccess(task);
                        // 标记下载完成。后面task被remove的时候，不进行删除文件操作。
                        downloadCompleted = true;
                        if (MusicDownloadManager.this.listener != null) {
                            MusicDownloadManager.this.listener.onSuccess(task.getUrl(), task.getSavePath());
                        }
                    }

                    @Override
                    public void onTaskFailed(DownloadTask task, Throwable error) {
                        super.onTaskFailed(task, error);
                        //下载失败，删除对应文件
                        FileUtils.delete(task.getSavePath());
                        if (MusicDownloadManager.this.listener != null) {
                            MusicDownloadManager.this.listener.onFailure(task.getUrl(), task.getSavePath(), error);
                        }
                    }

                })
                .build();
    }

    /**
     * The task is always removed from the DownloadManager2 singleton. Its file is deleted, and
     * onCancel fired, only if the task had not succeeded. After success, only the reference is
     * cleared.
     */
    private void cancelPendingDownload() {
        if (downloadTask != null) {
            DownloadManager2.getInstance().removeTask(downloadTask);
            // 如果未结束，则删除对应文件
            if (!downloadCompleted) {
                FileUtils.delete(downloadTask.getSavePath());
                if (listener != null) {
                    listener.onCancel(downloadTask.getUrl(), downloadTask.getSavePath());
                }
            }
            // Clearing the reference makes repeated calls to this method, such as a release after
            // a new request, do nothing.
            downloadTask = null;
        }
    }

    /**
     * Drops any pending task the same way startDownload does; the listener reference stays set.
     */
    public void release() {
        cancelPendingDownload();
        Logger2.log("onCleared");
    }

    /**
     * Usual sequence: onStart, then onUpdateProgress zero or more times, then onSuccess or
     * onFailure. onCancel fires when an unfinished task is replaced or released. A file already on
     * disk gives only onSuccess, and empty arguments give only onFailure.
     */
    public interface OnMusicDownloadListener {
        void onStart(String url, String savePath);

        void onUpdateProgress(String url, String savePath, int percent);

        void onFailure(String url, String savePath, Throwable error);

        void onSuccess(String url, String savePath);

        void onCancel(String url, String savePath);

    }
}
