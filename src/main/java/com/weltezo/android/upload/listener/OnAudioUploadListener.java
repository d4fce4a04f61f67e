/*
 * Callbacks for an upload: start, percent progress, completion with its AudioInfo, error, or
 * cancel.
 */
package com.weltezo.android.upload.listener;

import com.weltezo.android.recorder.pojo.AudioInfo;

public interface OnAudioUploadListener {
    void onUploadStart();
    void onUploadProgress(int percent);
    void onUploadCompleted(AudioInfo audioInfo);
    void onUploadError(Throwable throwable);
    void onCancel();
}
