/*
 * Implements every processing callback with an empty body, so a subclass overrides only the stages
 * it cares about, for example just onProcessCompleted to get the resulting AudioInfo.
 */
package com.weltezo.android.upload.listener;

import com.weltezo.android.recorder.pojo.AudioInfo;

public abstract class AudioProcessAdapter implements OnAudioProcessListener {

    @Override
    public void onProcessStart(String localAudioPath) {

    }

    @Override
    public void onConvertFileStart() {

    }

    @Override
    public void onConvertFileCompleted() {

    }

    @Override
    public void onConvertFileError(Throwable throwable) {

    }

    @Override
    public void onCreateEffectFileStart() {

    }

    @Override
    public void onCreateEffectFileCompleted(AudioInfo newAudioInfo) {

    }

    @Override
    public void onCreateEffectFileError(Throwable throwable) {

    }

    @Override
    public void onProcessCompleted(AudioInfo newAudioInfo) {

    }

}
