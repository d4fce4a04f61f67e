/*
 * Wraps a native object, created with the "soundtouch" tag, as a PCM processor whose tempo and
 * pitch can be changed. Tempo, pitch, process and destroy lock the instance, so a setting change
 * or a release does not overlap a process call. setAudioFormat takes no lock.
 */
package com.weltezo.android.thirdpart.soundtouch;

import com.weltezo.android.player.IPCMDataProcessor;
import com.weltezo.android.thirdpart.common.jni.JniObjWrapper;

public class SoundTouchProcessor extends JniObjWrapper implements IPCMDataProcessor {

    public SoundTouchProcessor() {
        super("soundtouch");
    }

    private native void nativeSetAudioFormat(long thiz, int sampleRate, int channelLayout, int sampleFmt);
    private native void nativeSetPitchSemiTones(long thiz, float pitch);
    private native void nativeSetTempo(long thiz, float tempo);
    private native void nativeFilter(long thiz, byte[] buffer, int len);

    public synchronized void setTempo(float tempo) {
        nativeSetTempo(nativeHandle, tempo);
    }

    public synchronized void setPitchSemiTones(float pitch) {
        nativeSetPitchSemiTones(nativeHandle, pitch);
    }

    public void setAudioFormat(int sampleRate, int channelLayout, int sampleFmt) {
        nativeSetAudioFormat(nativeHandle, sampleRate, channelLayout, sampleFmt);
    }

    @Override
    public synchronized void process(byte[] buf, int pos) {
        nativeFilter(nativeHandle, buf, pos);
    }

    @Override
    public synchronized void destroy() {
        // After release the handle is 0, and isValid reports false.
        release();
    }
}
