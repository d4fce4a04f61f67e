/*
 * Runs command lines through native code and creates volume filters. execute times each command
 * and logs it at info on success or warn on failure. It turns a native result of 0 into true.
 */
package com.weltezo.android.thirdpart.ffmpeg;

import android.os.SystemClock;
import android.util.Log;

public class FFMpeg {
    public static boolean execute(String cmd) {
        long begin = SystemClock.elapsedRealtime();
        int ret = nativeExec(cmd);
        long timespan = SystemClock.elapsedRealtime() - begin;
        if (ret == 0) {
            Log.i("VOICE-APP", "ts:" + timespan + ", cmd:" + cmd);
        }
        else {
            Log.w("VOICE-APP", "ts:" + timespan + ", cmd:" + cmd);
        }

        return (ret == 0);
    }

    /**
     * Returns null when native creation gives a 0 handle, so callers must check. Otherwise the
     * audio format is set before the filter is returned.
     */
    public static FFMpegVolumeFilter createAudioFilter(int sampleRate, int channels, int sampleFmt) {
        FFMpegVolumeFilter filter = new FFMpegVolumeFilter();
        if (!filter.isValid()) {
            filter = null;
        }
        else {
            filter.setAudioFormat(sampleRate, channels, sampleFmt);
        }

        return filter;
    }

    private static native int nativeExec(String cmd);
}
