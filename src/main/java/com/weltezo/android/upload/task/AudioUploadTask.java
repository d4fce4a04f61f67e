/*
 * Uploads the audio's current file to OSS storage and reports the result to an
 * OnAudioUploadListener. execute first registers a callback with the shared UploadListenerManager
 * and then starts the upload through OssUploadManager. The callback matches events to this job by
 * local file path, sets voiceUrl from the stored OSS path on success, and unregisters itself on
 * success or failure.
 */
package com.weltezo.android.upload.task;

import android.util.Log;

import com.weltezo.android.exception.CustomException;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.CrashReporter;
import com.weltezo.android.manager.oss.OSSException;
import com.weltezo.android.manager.oss.OSSUploadListener;
import com.weltezo.android.manager.oss.OSSUploadTask;
import com.weltezo.android.manager.oss.OssUploadManager;
import com.weltezo.android.manager.oss.UploadListenerManager;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.upload.listener.OnAudioUploadListener;

public class AudioUploadTask implements IAudioTask {

    private OnAudioUploadListener listener;
    private AudioInfo audioInfo;

    public AudioUploadTask(AudioInfo audioInfo, OnAudioUploadListener listener) {
        this.audioInfo = audioInfo;
        this.listener = listener;
    }

    @Override
    public void execute() {
        // The listener is registered before uploadFile is called, so an early success or failure
        // cannot be missed.
        UploadListenerManager.getInstance().addListener(new OSSUploadListener() {
            @Override
            public void onSuccess(OSSUploadTask ossUploadTask) {
                Logger2.debug("onSuccess = %s", ossUploadTask);
                // The manager is shared by all uploads, so events count for this job only when the
                // task's local path equals its filePath or effectFilePath.
                if (ossUploadTask.localFilePath.equals(audioInfo.filePath)
                        || ossUploadTask.localFilePath.equals(audioInfo.effectFilePath)) {
                    audioInfo.voiceUrl = ossUploadTask.ossFilePath;
                    if (listener != null) {
                        listener.onUploadCompleted(audioInfo.copy());
                    }
                    // Removing itself ends this job's subscription; a callback for another job's
                    // file leaves it registered.
                    UploadListenerManager.getInstance().removeListener(this);
                }
            }

            @Override
            public void onFailure(OSSUploadTask ossUploadTask, OSSException ex) {
                Logger2.error("onFailure, ossUploadTask = %s", ossUploadTask);
                Logger2.error("onFailure, audio filePath = %s", audioInfo.filePath);
                Logger2.error("onFailure, audio effectFilePath = %s", audioInfo.effectFilePath);
                Logger2.error("onFailure exception = %s", Log.getStackTraceString(ex));
                // Every failure event is reported, including one for another job, and only the
                // path check below decides whether this listener is told.
                CrashReporter.getInstance().reportException(new CustomException("Upload file error", ex));

                if (ossUploadTask.localFilePath.equals(audioInfo.filePath)
                        || ossUploadTask.localFilePath.equals(audioInfo.effectFilePath)) {
                    if (listener != null) {
                        listener.onUploadError(ex);
                    }
                    UploadListenerManager.getInstance().removeListener(this);
                }
            }

            @Override
            public void onProgress(OSSUploadTask ossUploadTask, long currentSize, long totalSize) {
                Logger2.debug("onProgress currentSize = %d,totalSize = %d", currentSize, totalSize);
                if (listener != null) {
                    // Progress is forwarded without a path check. Multiplying in long before the
                    // cast keeps large sizes from overflowing: 512 of 2048 bytes gives 51200 /
                    // 2048 = 25.
                    listener.onUploadProgress((int) (currentSize * 100 / totalSize));
                }
            }
        });
        // filePath is uploaded here, which after processing is the MP3 that AudioProcessTask
        // produced.
        OssUploadManager.getInstance().uploadFile(audioInfo.filePath);
    }


    @Override
    public String getTaskId() {
        return null;
    }

    @Override
    public void cancel() {

    }
}
