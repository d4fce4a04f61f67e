/*
 * Native filter that takes its gain in decibels and processes PCM buffers under the instance lock.
 */
package com.weltezo.android.thirdpart.ffmpeg;

import android.annotation.SuppressLint;

import com.weltezo.android.player.IPCMDataProcessor;

public class FFMpegVolumeFilter extends FFMpegFilter implements IPCMDataProcessor  {
    @SuppressLint("DefaultLocale")
    public synchronized void setVolume(double volume_db) {
        // Example: -3.5 becomes "volume=-3.500000dB", since %f prints six decimals.
        String complex = String.format("volume=%fdB", volume_db);
        nativeSetFilterComplex(nativeHandle, complex);
    }

    @Override
    public synchronized void process(byte[] buf, int pos) {
        filterData(buf, pos);
    }

    @Override
    public synchronized void destroy() {
        release();
    }
}
