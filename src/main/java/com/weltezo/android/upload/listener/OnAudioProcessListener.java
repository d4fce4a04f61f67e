/*
 * Callbacks for audio processing stages: start, file conversion, effect-file creation, and
 * completion with a new AudioInfo.
 */
package com.weltezo.android.upload.listener;

import com.weltezo.android.recorder.pojo.AudioInfo;

public interface OnAudioProcessListener {
    void onProcessStart(String localAudioPath);
    void onConvertFileStart();
    void onConvertFileCompleted();
    void onConvertFileError(Throwable throwable);
    void onCreateEffectFileStart();
    void onCreateEffectFileCompleted(AudioInfo newAudioInfo);
    void onCreateEffectFileError(Throwable throwable);
    void onProcessCompleted(AudioInfo newAudioInfo);
}
