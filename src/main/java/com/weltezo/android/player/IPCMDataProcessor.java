/*
 * Hook that receives each PCM chunk and its valid byte count before playback.
 */
package com.weltezo.android.player;

public interface IPCMDataProcessor {

    void destroy();

    void process(byte[] data, int size);
}
