/*
 * Extends DownloadTask with two package-visible fields, a Glide File target and an
 * OkProgressListener. All constructor arguments pass unchanged to the superclass.
 */
package com.weltezo.android.download.glide;

import com.bumptech.glide.request.target.Target;
import com.weltezo.android.download.DownloadListener;
import com.weltezo.android.download.DownloadTask;

import java.io.File;

class GlideDownloadTask extends DownloadTask {

    Target<File> target;
    OkProgressListener progressListener;

    public GlideDownloadTask(String srcUrl, String savePath,
                             int priority, boolean overWrite, DownloadListener callback) {
        super(srcUrl, savePath, priority, overWrite, callback);
    }
}
