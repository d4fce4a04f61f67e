/*
 * Turns a finished voice recording or a confirmed text into a reply request, sends it through the
 * subclass's buildRequest, and reports the outcome. Upload and dialog callbacks feed sendReply,
 * and the returned Observable is observed on the Android main thread. On success a "comment_suc"
 * stat is sent and the typed payload goes to onReplyResult; a non-OK response or a stream error
 * goes to showError instead. The success stat reads the protected params field to tell voice
 * replies from text ones, and only a subclass's buildRequest sets that field.
 */
package com.weltezo.android.reply;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.http.Response;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.recorder.listener.RecordStatListener;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.util.NetworkUtil;
import com.weltezo.android.util.ToastUtils;

import io.reactivex.Observable;

/**
 * T is the type of the server payload that a successful response hands to onReplyResult.
 */
public abstract class BaseReplyListener<T> implements IReplyServiceListener {

    private String pageName;
    private int speakId;
    /**
     * A value below zero means there is no topic, and the "qe_topic_id" stat property is then
     * omitted.
     */
    private int topicId;
    private int targetId;

    protected ReplyParams params;

    public BaseReplyListener(int targetId, int speakId, int topicId, String pageName) {
        this.topicId = -1;
        this.targetId = targetId;
        this.speakId = speakId;
        this.topicId = topicId;
        this.pageName = pageName;
    }

    /**
     * Only one kind of reply is sent. A non-null audioInfo wins and sets type 2; otherwise the
     * text is used with type 1. These params are local and are not stored in the params field.
     */
    private void sendReply(AudioInfo audioInfo, String text) {
        ReplyParams params = new ReplyParams();

        if (audioInfo != null) {
            params.audioInfo = audioInfo;
            params.type = 2;
        } else {
            params.text = text;
            params.type = 1;
        }

        params.targetId = this.targetId;
        // Results are delivered on the main thread so the handlers can show toasts and call UI
        // code. The scheduler the request runs on is left to buildRequest.
        this.buildRequest(params).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(this::handleReplyResponse,
                this::handleReplyError);
    }

    private void handleReplyResponse(Response response) throws Exception {
        if (response.isOK()) {
            StatTracker.EventBuilder builder = StatTracker.newCustomEvent(this.pageName, "comment_suc")
                    .setIntProperty("qe_speak_id", this.speakId);
            // When params is null or holds no audio, the reply counts as text (flag 2), even if a
            // voice reply was sent.
            if (this.params != null && this.params.audioInfo != null) {
                builder.setIntProperty("qe_ts", this.params.audioInfo.voiceDuration)
                        .setLongProperty("qe_whine", this.params.audioInfo.voiceTuningId)
                        .setLongProperty("qe_sound", this.params.audioInfo.bgMusicId)
                        .setIntProperty("qe_flag", 1);
            } else {
                builder.setIntProperty("qe_flag", 2);
            }

            if (this.topicId >= 0) {
                builder.setIntProperty("qe_topic_id", topicId);
            }
            builder.send2();

            // This is an unchecked cast of response.data to T; a payload of another type only
            // fails where the subclass uses it.
            this.onReplyResult((T) response.data);
        } else {
            this.showError(response, null);
        }

    }

    private void handleReplyError(Throwable throwable) throws Exception {
        this.showError(null, throwable);
    }

    public void onConfirmTextContent(String textContent) {
        this.sendReply((AudioInfo)null, textContent);
    }

    /**
     * Only the UPLOAD label carrying an AudioInfo records "comment_publish"; every other event is
     * just logged.
     */
    public void onRecordStat(RecordStatListener.EventType type, RecordStatListener.EventLabel label, Object obj) {
        Logger2.info("Receive record EventType:%s, Label:%s", type.toString(), label.toString());
        switch (label) {
            case UPLOAD:
                if (obj instanceof AudioInfo) {
                    AudioInfo audioInfo = (AudioInfo)obj;
                    StatTracker.newControlEvent(pageName, "comment_publish")
                            .setIntProperty("qe_speak_id", this.speakId)
                            .setIntProperty("qe_ts", audioInfo.voiceDuration)
                            .setIntProperty("qe_flag", 1)
                            .setLongProperty("qe_whine", audioInfo.voiceTuningId)
                            .send2();
                }
                break;
            default:
                break;
        }
    }

    public void onUploadStart() {
    }

    public void onUploadProgress(int progress) {
    }

    public void onUploadError(Throwable e) {
    }

    public void onUploadCompleted(AudioInfo audioInfo) {
        this.sendReply(audioInfo, null);
    }

    public void onCancel() {
    }

    protected abstract Observable<Response<T>> buildRequest(ReplyParams params);


    public abstract void onReplyResult(T data);


    /**
     * A response takes precedence over a throwable, and when both are null nothing is shown. For a
     * throwable, the message depends on whether the network is reachable.
     */
    public void showError(Response<T> response, Throwable throwable) {
        if (response != null) {
            ToastUtils.showToast(response.fullErrorMsg());
        } else if (throwable != null) {
            if (!NetworkUtil.isNetworkAvailable(AppContext.getContext())) {
                ToastUtils.showToast("网络异常");
            } else {
                ToastUtils.showToast("发生未知错误:" + throwable.getMessage());
            }
        }
    }

    /**
     * Returns this same object, typed as the listener interface that the dialogs expect.
     */
    public IReplyServiceListener asListener() {
        return this;
    }
}
