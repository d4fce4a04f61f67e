/*
 * Contract for a streaming speech-to-text client: start it with a listener, write audio, stop,
 * then release. Partial and final text arrive through onResult.
 */
package com.weltezo.android.thirdpart.speech;

public interface ISpeechClient
{
    interface OnProcessListener {
        void onStarted();
        void onResult(String result, boolean isFullResult);
        void onError(int errorCode, String errorMessage);
        void onCompleted();
    }

    boolean start(OnProcessListener onProcessListener);

    void stop();

    void write(byte[] buf, int offset, int len);

    void release();
}
