/*
 * Callbacks for the progress, success and failure of an OSSUploadTask, fired through
 * UploadListenerManager.
 */
package com.weltezo.android.manager.oss;

public interface OSSUploadListener {
    void onProgress(OSSUploadTask task, long currentSize, long totalSize);

    void onSuccess(OSSUploadTask task);

    void onFailure(OSSUploadTask task, OSSException exception);

}
