/*
 * Builds a download task from URL, save path, priority, overwrite flag and listener.
 */
package com.weltezo.android.download;

public interface DownloadTaskFactory {
    DownloadTask create(String taskUrl, String saveTo, int priority, boolean overwrite, DownloadListener listener);
}
