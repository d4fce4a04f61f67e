/*
 * Creates GlideDownloadTask instances behind the DownloadTaskFactory interface. Callers get a
 * plain DownloadTask, which the Glide engines later cast back.
 */
package com.weltezo.android.download.glide;

import com.weltezo.android.download.DownloadListener;
import com.weltezo.android.download.DownloadTask;
import com.weltezo.android.download.DownloadTaskFactory;

public class GlideDownloadTaskFactory implements DownloadTaskFactory {
    @Override
    public DownloadTask create(String srcUrl, String savePath, int priority,
                               boolean overWrite, DownloadListener callback) {
        return new GlideDownloadTask(srcUrl, savePath, priority, overWrite, callback);
    }
}
