/*
 * Entry point for starting downloads. newBuilder collects a URL and options; build creates the
 * task through a Glide-based factory and registers it with DownloadManager2, which starts it at
 * once. The builder never sets overwrite, so it stays false, and savePath stays null unless
 * setSavePath is called.
 */
package com.weltezo.android.download;

import androidx.annotation.NonNull;

import com.weltezo.android.download.glide.GlideDownloadTaskFactory;

public class Downloader {

    private static DownloadTaskFactory taskFactory = new GlideDownloadTaskFactory();

    public static Builder newBuilder(@NonNull String taskUrl) {
        return new Builder(taskUrl);
    }

    public static class Builder {
        private String url;
        private String savePath;
        // 2 selects the keep-alive engine
        private int priority = 2;
        private boolean overwrite;
        private DownloadListener listener;

        public Builder(@NonNull String url) {
            this.url = url;
        }

        public Builder setSavePath(@NonNull String savePath) {
            this.savePath = savePath;
            return this;
        }

        public Builder resetPriority() {
            this.priority = 2;
            return this;
        }

        public Builder setListener(@NonNull DownloadListener listener) {
            this.listener = listener;
            return this;
        }

        public DownloadTask build() {
            // The task is returned even when the manager already had the URL and skipped it, so a
            // caller may hold a task that never runs.
            DownloadTask task = taskFactory.create(url, savePath, priority, overwrite, listener);
            DownloadManager2.getInstance().addTask(task);
            return task;
        }
    }

}
