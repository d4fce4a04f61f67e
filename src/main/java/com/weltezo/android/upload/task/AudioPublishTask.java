/*
 * Publishes an uploaded recording to the server, either as a comment when scene is 100 or through
 * publishShuoshuo for any other scene. Both paths send the AudioInfo fields as request parameters
 * through the API service via RxJava, doing the work on the io scheduler and delivering results on
 * the Android main thread. Success and error go to private handlers. These forward to the
 * listener, and failures are also sent to the crash reporter. Only a successful non-comment
 * publish records a statistics event.
 */
package com.weltezo.android.upload.task;

import android.annotation.SuppressLint;

import com.weltezo.android.exception.CustomException;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.Response;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.manager.CrashReporter;
import com.weltezo.android.polo.PublishResponseInfo;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.upload.listener.OnAudioPublishListener;
import com.weltezo.android.upload.pojo.AudioUploadInfo;

/**
 * 发表树洞/评论
 */
public class AudioPublishTask implements IAudioTask {

    private OnAudioPublishListener listener;
    private AudioUploadInfo uploadInfo;

    public AudioPublishTask(AudioUploadInfo uploadInfo, OnAudioPublishListener publishListener) {
        this.uploadInfo = uploadInfo;
        this.listener = publishListener;
    }


    @Override
    public void execute() {
        // Scene 100 is the comment scene; every other value, including the default 0, takes the
        // publishShuoshuo path.
        if (uploadInfo.scene == 100) {
            publishComment2();
        } else {
            publishShuoshuo2();
        }
    }


    @SuppressLint("CheckResult")
    private void publishShuoshuo2() {
        // onPublishStart fires before the request is built, and only on this path.
        if (listener != null) {
            listener.onPublishStart();
        }
        AudioInfo audioInfo = uploadInfo.audioInfo;
        AudioPublishTask self = this;
        // The lambdas call through self, the enclosing task, and the returned Disposable is not
        // kept, so cancel() cannot stop an in-flight request.
        ApiClient.getInstance().getApiService()
                .publishShuoshuo(uploadInfo.businessId,
                        audioInfo.title,
                        audioInfo.voiceUrl,
                        audioInfo.recognitionText,
                        audioInfo.voiceSize,
                        audioInfo.voiceDuration,
                        audioInfo.bgMusicId,
                        audioInfo.voiceTuningId,
                        audioInfo.tagId,
                        audioInfo.publishType)
                .compose(ResponseTransformers.checkResponseWithData())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    self.onPublishSuccess(response);
                }, e1 -> {
                    self.onPublishError(e1);
                });
    }


    /**
     * The statistics event is recorded before the listener runs, and the response data is cast to
     * PublishResponseInfo for it.
     */
    private void onPublishSuccess(Response response) throws Exception {
        recordPublishStat();
        if (listener != null) {
            listener.onPublishSuccess((PublishResponseInfo) response.data);
        }
    }

    /**
     * The error is wrapped with the businessId before reporting, so crash reports can be traced to
     * a job, and is then passed on to the listener.
     */
    private void onPublishError(Throwable e1) throws Exception {
        CrashReporter.getInstance().reportException(new CustomException("Publish file error, businessId: " +
                uploadInfo.businessId, e1));
        if (listener != null) {
            listener.onPublishError(e1);
        }
    }

    @SuppressLint("CheckResult")
    private void publishComment2() {
        AudioInfo audioInfo = uploadInfo.audioInfo;
        AudioPublishTask self = this;
        // The speak id comes from the upload info, not from AudioInfo, and the comment request
        // sends no title.
        ApiClient.getInstance().getApiService()
                .publishComment(uploadInfo.businessId,
                        uploadInfo.speakId,
                        2,
                        audioInfo.voiceUrl,
                        "",
                        audioInfo.recognitionText,
                        audioInfo.voiceSize,
                        audioInfo.voiceDuration,
                        audioInfo.voiceTuningId
                )
                .compose(ResponseTransformers.checkResponseWithData())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    self.onReplySuccess(response);
                }, e1 -> {
                    self.onReplyError(e1);
                });
    }


    private void onReplySuccess(Response response) throws Exception {
        if (listener != null) {
            // Comment publishing hands the listener null rather than response data, so
            // onPublishSuccess must accept null.
            listener.onPublishSuccess(null);
        }
    }

    private void onReplyError(Throwable e1) throws Exception {
        CrashReporter.getInstance().reportException(new CustomException("Reply error, businessId: " +
                uploadInfo.businessId, e1));
        if (listener != null) {
            listener.onPublishError(e1);
        }
    }


    /**
     * Sends the "publish_suc" event: scene 1 goes under "say_treehole", while any other scene goes
     * under "say_open" and adds the speak and topic ids. Both carry duration, tuning id,
     * background music id and title.
     */
    private void recordPublishStat() {
        // Without audioInfo, none of the event properties can be filled, so nothing is sent.
        if (uploadInfo == null || uploadInfo.audioInfo == null) {
            return;
        }

        if (uploadInfo.scene == 1) {
            StatTracker.newCustomEvent("say_treehole", "publish_suc")
                    .setIntProperty("qe_flag", 1)
                    .setIntProperty("qe_ts", uploadInfo.audioInfo.voiceDuration)
                    .setLongProperty("qe_whine", uploadInfo.audioInfo.voiceTuningId)
                    .setLongProperty("qe_sound", uploadInfo.audioInfo.bgMusicId)
                    .setProperty("qe_title", uploadInfo.audioInfo.title)
                    .send2();
        } else {
            StatTracker.newCustomEvent("say_open", "publish_suc")
                    .setIntProperty("qe_speak_id", uploadInfo.speakId)
                    .setIntProperty("qe_topic_id", uploadInfo.topicId)
                    .setIntProperty("qe_flag", 1)
                    .setIntProperty("qe_ts", uploadInfo.audioInfo.voiceDuration)
                    .setLongProperty("qe_whine", uploadInfo.audioInfo.voiceTuningId)
                    .setLongProperty("qe_sound", uploadInfo.audioInfo.bgMusicId)
                    .setProperty("qe_title", uploadInfo.audioInfo.title)
                    .send2();
        }
    }


    /**
     * Returns null, as the other audio tasks do.
     */
    @Override
    public String getTaskId() {
        return null;
    }

    @Override
    public void cancel() {

    }
}
