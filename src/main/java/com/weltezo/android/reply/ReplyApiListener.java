/*
 * Builds reply requests for the reply API with an untyped payload and no topic, since the base
 * class is given a topic id of -1.
 */
package com.weltezo.android.reply;

import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.Response;
import com.weltezo.android.util.NetworkUtil;

import io.reactivex.Observable;

public abstract class ReplyApiListener extends BaseReplyListener<Object> {
    public ReplyApiListener(int targetId, int speakId, String pageName) {
        super(targetId, speakId, -1, pageName);
    }

    /**
     * Stores params so the base class can tag the success stat. Audio replies send the voice URL,
     * recognition text, size, duration and tuning id with empty text. Text replies send null audio
     * fields and zero numbers.
     */
    public Observable<Response<Object>> buildRequest(ReplyParams params) {
        this.params = params;
        Observable ret = params.audioInfo != null ? ApiClient.getInstance().getApiService().reply(
                NetworkUtil.generateBusinessId(), params.targetId, params.type,
                params.audioInfo.voiceUrl,
                "",
                params.audioInfo.recognitionText,
                params.audioInfo.voiceSize,
                params.audioInfo.voiceDuration,
                params.audioInfo.voiceTuningId) : ApiClient.getInstance().getApiService().reply(NetworkUtil.generateBusinessId(), params.targetId, params.type,
                null, params.text, null, 0, 0, 0L);

        // The network call runs on the IO scheduler, and the base class moves delivery back to the
        // main thread.
        return ret.subscribeOn(io.reactivex.schedulers.Schedulers.io());

    }
}
