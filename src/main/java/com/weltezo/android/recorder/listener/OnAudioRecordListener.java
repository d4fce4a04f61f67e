/*
 * Declares the recording callbacks: lifecycle events, where pause and stop carry an AudioInfo and
 * resume the current duration, plus transcription text, captured frames and coded failures.
 */
package com.weltezo.android.recorder.listener;

import com.weltezo.android.recorder.pojo.AudioInfo;

/**
 * 录音回调
 *
 */

public interface OnAudioRecordListener {

    void onStart();

    void onStop(AudioInfo info);

    void onPause(AudioInfo info);

    void onResume(long curDuration);


    void onTranscriberResult(String result);

    /**
     * 采集到音频帧时回调
     *
     */
    void onAudioFrameCaptured(byte[] data);

    void onFailure(int errorCode, String message);
}
