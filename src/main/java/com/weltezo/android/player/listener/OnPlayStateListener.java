/*
 * Playback callbacks; onPlayStop gets true for a natural end or an error, and false for a
 * requested stop.
 */
package com.weltezo.android.player.listener;

public interface OnPlayStateListener {

    void onPlayStart();

    void onPlayStop(boolean isAuto);

    void onFrameRead(byte[] audioData, int size);
}
