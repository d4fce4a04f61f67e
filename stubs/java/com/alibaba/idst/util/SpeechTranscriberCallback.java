// Stand-in for the Alibaba NLS speech SDK (com.alibaba.idst.util.SpeechTranscriberCallback), which no
// registry serves: the transcriber's callbacks, each with a JSON message and a code.
package com.alibaba.idst.util;

public interface SpeechTranscriberCallback {
    void onTranscriptionStarted(String msg, int code);

    void onTranscriptionCompleted(String msg, int code);

    void onTranscriptionResultChanged(String msg, int code);

    void onSentenceBegin(String msg, int code);

    void onSentenceEnd(String msg, int code);

    void onTaskFailed(String msg, int code);

    void onChannelClosed(String msg, int code);
}
