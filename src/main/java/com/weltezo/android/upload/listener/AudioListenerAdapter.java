/*
 * Gives empty bodies for every processing, publishing and uploading callback, so a subclass
 * overrides only the ones it needs. One instance can follow a task through all stages, which is
 * how uploadAudioClip and bindListener use it.
 */
package com.weltezo.android.upload.listener;

import com.weltezo.android.polo.PublishResponseInfo;
import com.weltezo.android.recorder.pojo.AudioInfo;

/**
 * OnAudioProcessListener + OnAudioPublishListener + OnAudioUploadListener
 */

public abstract  class AudioListenerAdapter implements
        OnAudioProcessListener,
        OnAudioPublishListener,
        OnAudioUploadListener {

    /**
     * onProgress is not declared by any of the three interfaces, so only code holding this adapter
     * type can call it.
     */
    public void onProgress(int total) {

    }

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

    /**
     * The publish callbacks sit between process and upload, so a single subclass can track the
     * whole clip pipeline.
     */
    @Override
    public void onPublishStart() {

    }

    @Override
    public void onPublishSuccess(PublishResponseInfo publishResponseInfo) {

    }

    @Override
    public void onPublishError(Throwable throwable) {

    }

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
