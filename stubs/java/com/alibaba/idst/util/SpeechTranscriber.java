// Stand-in for the Alibaba NLS speech SDK (com.alibaba.idst.util.SpeechTranscriber), which no registry
// serves. There is no recognition service: start() opens a task and reports it started, sendAudio takes
// the audio (and counts it), and stop() ends the task with onTranscriptionCompleted and
// onChannelClosed. No text is recognised, so no result callbacks come.
package com.alibaba.idst.util;

import android.util.Log;

import java.util.UUID;

public class SpeechTranscriber {
    private static final String TAG = "SpeechTranscriber";

    private final SpeechTranscriberCallback callback;
    private String token;
    private String appkey;
    private boolean intermediateResult;
    private boolean punctuationPrediction;
    private boolean inverseTextNormalization;
    private String taskId;
    private long audioBytes;

    SpeechTranscriber(SpeechTranscriberCallback callback) {
        this.callback = callback;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void enableIntermediateResult(boolean enable) {
        intermediateResult = enable;
    }

    public void enablePunctuationPrediction(boolean enable) {
        punctuationPrediction = enable;
    }

    public void enableInverseTextNormalization(boolean enable) {
        inverseTextNormalization = enable;
    }

    /**
     * @return 0 when the task started, -1 without a token or appkey, or while a task runs
     */
    public int start() {
        if (taskId != null || token == null || appkey == null) {
            return -1;
        }
        taskId = UUID.randomUUID().toString().replace("-", "");
        audioBytes = 0;
        Log.i(TAG, "start task " + taskId);
        if (callback != null) {
            callback.onTranscriptionStarted(message("TranscriptionStarted"), 0);
        }
        return 0;
    }

    /**
     * @return the number of bytes taken, or -1 when no task runs
     */
    public int sendAudio(byte[] data, int length) {
        if (taskId == null || data == null) {
            return -1;
        }
        int taken = Math.max(0, Math.min(length, data.length));
        audioBytes += taken;
        return taken;
    }

    /**
     * @return 0 when a running task was ended, -1 otherwise
     */
    public int stop() {
        if (taskId == null) {
            return -1;
        }
        Log.i(TAG, "stop task " + taskId + " after " + audioBytes + " audio bytes");
        if (callback != null) {
            callback.onTranscriptionCompleted(message("TranscriptionCompleted"), 0);
            callback.onChannelClosed(message("ChannelClosed"), 0);
        }
        taskId = null;
        return 0;
    }

    private String message(String name) {
        return "{\"header\":{\"namespace\":\"SpeechTranscriber\",\"name\":\"" + name
                + "\",\"status\":0,\"task_id\":\"" + taskId + "\"}}";
    }
}
