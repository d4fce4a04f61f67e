/*
 * Passes each PCM buffer to an NS noise-suppression instance, which is created on the first
 * intercept call from that call's sample rate; later rate changes are ignored, and channel count
 * and sample bits go unused.
 */
package com.weltezo.android.recorder.interceptors;

import com.weltezo.android.thirdpart.webrtc.NS;

public class NsAudioInterceptor implements AudioInterceptor {

    private NS ns;

    @Override
    public void intercept(byte[] buffer, int sampleRate, int channels, int sampleBit) {
        initNs(sampleRate, channels, sampleBit);
        ns.process(buffer);
    }

    private void initNs(int sampleRate, int channels, int sampleBit) {
        if (ns == null) {
            ns = new NS(sampleRate);
        }
    }

    @Override
    public void release() {
        if (ns != null) {
            ns.release();
        }
    }

    @Override
    public void onStop(int sampleRate, int channels, int sampleBit) {

    }
}
