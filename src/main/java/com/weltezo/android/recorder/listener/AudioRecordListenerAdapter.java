/*
 * Gives every OnAudioRecordListener callback an empty body, so a subclass overrides only the
 * events it needs; being abstract, it must be subclassed even when nothing is overridden.
 */
package com.weltezo.android.recorder.listener;

import com.weltezo.android.recorder.pojo.AudioInfo;

public abstract class AudioRecordListenerAdapter implements OnAudioRecordListener {

    @Override
    public void onStart() {

    }

    @Override
    public void onStop(AudioInfo info) {

    }

    @Override
    public void onPause(AudioInfo info) {

    }

    @Override
    public void onResume(long curDuration) {

    }

    @Override
    public void onTranscriberResult(String result) {

    }

    @Override
    public void onAudioFrameCaptured(byte[] data) {

    }

    @Override
    public void onFailure(int errorCode, String message) {

    }
}
