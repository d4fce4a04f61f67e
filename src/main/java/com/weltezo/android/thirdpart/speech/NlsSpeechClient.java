/*
 * Streams audio to a cloud transcriber and reports the recognized text to a listener. Construction
 * creates the client and reads a cached token. start reads the token again if none is held, and
 * fails early with onError when none is valid. Otherwise it opens a new transcriber with
 * intermediate results and punctuation turned on. write forwards audio while a transcriber exists.
 * The callback field turns transcriber events into listener calls, parsing each JSON message with
 * Gson.
 */
package com.weltezo.android.thirdpart.speech;

import android.text.TextUtils;

import com.alibaba.idst.util.NlsClient;
import com.alibaba.idst.util.SpeechTranscriber;
import com.alibaba.idst.util.SpeechTranscriberCallback;
import com.google.gson.Gson;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.NlsTokenManager;
import com.weltezo.android.polo.NlsToken;
import com.weltezo.android.polo.NlsTranscriptionResult;

public class NlsSpeechClient implements ISpeechClient
{
    private NlsToken mNlsToken;
    private NlsClient mNlsClient;
    private SpeechTranscriber mSpeechTranscriber;
    private OnProcessListener mOnProcessListener;

    public NlsSpeechClient()
    {
        mNlsClient = new NlsClient();
        // Null if the cached token has expired; start tries again.
        mNlsToken = getLocalNlsToken();
    }

    @Override
    public boolean start(OnProcessListener onProcessListener)
    {
        mOnProcessListener = onProcessListener;

        if (mNlsToken == null) {
            mNlsToken = getLocalNlsToken();
        }

        if (mNlsToken == null) {
            Logger2.error("Nls token is invalid or empty");
            if (mOnProcessListener != null) {
                mOnProcessListener.onError(-1, "Token is invalid or empty!");
            }

            // Asks the manager to fetch a token and reports failure. The next start reads the
            // cache again, because mNlsToken is still null.
            NlsTokenManager.getInstance().fetchNlsToken();
            return false;
        }

        // Each start that gets this far creates a new transcriber with the same callback,
        // replacing the stored reference.
        mSpeechTranscriber = mNlsClient.createTranscriberRequest(mSpeechTranscriberCallback);
        mSpeechTranscriber.setToken(mNlsToken.tk);
        mSpeechTranscriber.setAppkey(mNlsToken.appKey);

        // 设置是否返回中间识别结果
        mSpeechTranscriber.enableIntermediateResult(true);
        //设置是否在后处理中添加标点
        mSpeechTranscriber.enablePunctuationPrediction(true);
        //设置是否开启逆文本规整
        mSpeechTranscriber.enableInverseTextNormalization(false);

        int ret = mSpeechTranscriber.start();
        // A start code of zero or more counts as success. A negative code returns false without
        // calling onError here.
        if (ret >= 0) {
            return true;
        }
        return false;
    }

    private NlsToken getLocalNlsToken()
    {
        // An expired token gives null rather than the cached one, so start treats it the same as a
        // missing token.
        if (NlsTokenManager.getInstance().isNlsTokenExpired()) {
            return null;
        }

        return NlsTokenManager.getInstance().getCachedNlsToken();
    }

    @Override
    public void stop()
    {
        // Nulling the transcriber makes later write calls skip sending until start runs again.
        if (mSpeechTranscriber != null) {
            //close request
            mSpeechTranscriber.stop();
            mSpeechTranscriber = null;
        }
    }

    @Override
    public void write(byte[] buf, int offset, int len)
    {
        if (mSpeechTranscriber != null) {
            int ret2 = mSpeechTranscriber.sendAudio(buf, buf.length);
            // A negative send result is only logged; the listener is not told.
            if (ret2 < 0) {
                Logger2.warn("Failed to send audio: " + ret2);
            }
        }
    }

    @Override
    public void release()
    {
        // Releases the client that start uses to create transcribers.
        mNlsClient.release();
    }

    /**
     * Field initializers run before the constructor body, so the callback exists by the time start
     * passes it to createTranscriberRequest.
     */
    SpeechTranscriberCallback mSpeechTranscriberCallback = new SpeechTranscriberCallback() {
        @Override
        public void onTranscriptionStarted(String msg, int code) {
            Logger2.info("OnTranscriptionStarted " + msg + ": " + code);
            if (mOnProcessListener != null) {
                mOnProcessListener.onStarted();
            }
        }

        @Override
        public void onTranscriptionCompleted(String msg, int code) {
            Logger2.info("OnTranscriptionCompleted " + msg + ": " + code);
            if (mOnProcessListener != null) {
                mOnProcessListener.onCompleted();
            }
        }

        @Override
        public void onTranscriptionResultChanged(String msg, int code) {
            Logger2.info("OnTranscriptionResultChanged " + msg + ": " + code);
            // Empty messages, and messages without a payload, are dropped. Otherwise the text goes
            // out as an intermediate result.
            if (!TextUtils.isEmpty(msg)) {
                NlsTranscriptionResult ntr = parseMsg(msg);
                if (ntr == null || ntr.payload == null) {
                    return;
                }

                if (mOnProcessListener != null) {
                    mOnProcessListener.onResult(ntr.payload.result, false);
                }
            }
        }

        @Override
        public void onSentenceBegin(String msg, int code) {
            Logger2.info("onSentenceBegin " + msg + ": " + code);
        }

        @Override
        public void onSentenceEnd(String msg, int code) {
            Logger2.info("OnSentenceEnd " + msg + ": " + code);
            // Sentence end sends the text with isFullResult true, which marks it as a finished
            // sentence.
            if (!TextUtils.isEmpty(msg)) {
                NlsTranscriptionResult ntr = parseMsg(msg);
                if (ntr == null || ntr.payload == null) {
                    return;
                }

                if (mOnProcessListener != null) {
                    mOnProcessListener.onResult(ntr.payload.result, true);
                }
            }
        }

        @Override
        public void onTaskFailed(String msg, int code) {
            Logger2.error("OnTaskFailed " + msg + ": " + code);
            // Failures pass the transcriber's own code and message to onError, unlike the -1 used
            // for a missing token.
            if (mOnProcessListener != null) {
                mOnProcessListener.onError(code, msg);
            }
        }

        @Override
        public void onChannelClosed(String msg, int code) {
            Logger2.info("OnChannelClosed " + msg + ": " + code);
        }
    };

    private NlsTranscriptionResult parseMsg(String msg)
    {
        if (TextUtils.isEmpty(msg)) {
            return null;
        }

        // Gson throws on malformed JSON, and nothing in this class catches that exception.
        NlsTranscriptionResult ntr = new Gson().fromJson(msg, NlsTranscriptionResult.class);
        return ntr;
    }
}
