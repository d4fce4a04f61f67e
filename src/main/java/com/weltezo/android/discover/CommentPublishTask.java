/*
 * Builds the request that publishes a comment on a target, choosing a voice payload or a text
 * payload from the reply params. The target id fills both id arguments of the base listener.
 * buildRequest stores the params on the inherited field, then returns an Observable subscribed on
 * the IO scheduler. Subscribing, observing and handling the result are left to the caller and to
 * subclasses.
 */
package com.weltezo.android.discover;

import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.Response;
import com.weltezo.android.polo.ShuoshuoComment;
import com.weltezo.android.reply.BaseReplyListener;
import com.weltezo.android.reply.ReplyParams;
import com.weltezo.android.util.NetworkUtil;

public abstract class CommentPublishTask extends BaseReplyListener<ShuoshuoComment> {

    public CommentPublishTask(int targetUserId, int type, String content) {
        super(targetUserId, targetUserId, type, content);
    }

    @Override
    public io.reactivex.Observable<Response<ShuoshuoComment>> buildRequest(ReplyParams replyParams) {
        this.params = replyParams;

        final io.reactivex.Observable<Response<ShuoshuoComment>> request;
        // With audio info, the request sends the voice URL, an empty text, the recognition text,
        // size, duration and tuning id. Otherwise the voice fields are null and the numeric fields
        // are 0, with only the typed text filled in. A new business id is generated on every call.
        if (replyParams.audioInfo != null) {
            request = ApiClient.getInstance()
                    .getApiService()
                    .publishComment(
                            NetworkUtil.generateBusinessId(),
                            replyParams.targetId,
                            replyParams.type,
                            replyParams.audioInfo.voiceUrl,
                            "",
                            replyParams.audioInfo.recognitionText,
                            replyParams.audioInfo.voiceSize,
                            replyParams.audioInfo.voiceDuration,
                            replyParams.audioInfo.voiceTuningId
                    );
        } else {
            request = ApiClient.getInstance()
                    .getApiService()
                    .publishComment(
                            NetworkUtil.generateBusinessId(),
                            replyParams.targetId,
                            replyParams.type,
                            null,
                            replyParams.text,
                            null,
                            0,
                            0,
                            0
                    );
        }

        // Only subscribeOn is applied, so the caller chooses which thread observes the result.
        return request.subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }
}
