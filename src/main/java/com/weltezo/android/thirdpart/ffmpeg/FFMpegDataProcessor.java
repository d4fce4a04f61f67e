/*
 * Adapts the native filter to the PCM processor interface. process and destroy share the instance
 * lock, so destroy cannot release the handle in the middle of a process call.
 */
package com.weltezo.android.thirdpart.ffmpeg;

import com.weltezo.android.player.IPCMDataProcessor;

public class FFMpegDataProcessor extends FFMpegFilter implements IPCMDataProcessor {
    @Override
    public synchronized void process(byte[] buf, int pos) {
        filterData(buf, pos);
    }

    @Override
    public synchronized void destroy() {
        release();
    }
}
