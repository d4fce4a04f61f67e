/*
 * Implements every upload callback with an empty body, so a caller of uploadAudio can override
 * only the events it needs.
 */
package com.weltezo.android.upload.listener;

import com.weltezo.android.recorder.pojo.AudioInfo;

public abstract class AudioUploadAdapter implements OnAudioUploadListener {
    @Override
    public void onUploadStart() {

    }

    @Override
    public void onUploadProgress(int percent) {

    }

    @Override
    public void onUploadCompleted(AudioInfo audioInfo) {

    }

    @Override
    public void onUploadError(Throwable throwable) {

    }

    @Override
    public void onCancel() {

    }
}
