/*
 * Wraps a native filter created with the "filter" tag and passes the stored handle to each native
 * call. The audio format and the filter graph string are set through the handle. filterData hands
 * a buffer and a length to native code. The constructor is package-private, so instances come from
 * inside this package.
 */
package com.weltezo.android.thirdpart.ffmpeg;

import com.weltezo.android.thirdpart.common.jni.JniObjWrapper;

public class FFMpegFilter extends JniObjWrapper {
    FFMpegFilter() {
        super("filter");
    }

    protected native void nativeSetAudioFormat(long thiz, int sampleRate, int channelLayout, int sampleFmt);
    protected native void nativeSetFilterComplex(long thiz, String filterComplex);
    protected native void nativeFilter(long thiz, byte[] buffer, int len);

    public void setAudioFormat(int sampleRate, int channelLayout, int sampleFmt) {
        nativeSetAudioFormat(nativeHandle, sampleRate, channelLayout, sampleFmt);
    }

    public void filterData(byte[] buffer, int len) {
        nativeFilter(nativeHandle, buffer, len);
    }
}
