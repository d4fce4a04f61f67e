package com.weltezo.android.player.listener;

/**
 * Implements every callback as a no-op, so a subclass overrides only the ones it needs.
 */
public abstract class OnPlayStateListenerAdapter implements OnPlayStateListener {

    @Override
    public void onPlayStart() {

    }

    @Override
    public void onPlayStop(boolean isAuto) {

    }

    @Override
    public void onFrameRead(byte[] audioData, int size) {

    }
}
