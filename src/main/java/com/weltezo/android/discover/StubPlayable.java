/*
 * IPlayable that plays a bundled raw sound and tracks only its play state. It reports zero
 * duration and progress, and its setters ignore the values they are given.
 */
package com.weltezo.android.discover;

import com.weltezo.android.R;
import com.weltezo.android.player.IPlayable;

public class StubPlayable implements IPlayable {
    // 1 while playing, 0 when paused, 2 after reset
    private int state = 2;

    @Override
    public void reset() {
        state = 2;
    }

    @Override
    public int getPlayState() {
        return state;
    }

    @Override
    public boolean playing() {
        return state == 1;
    }

    @Override
    public void playing(boolean playing) {
        state = playing ? 1 : 0;
    }

    @Override
    public String url() {
        // The url is the raw resource id written as decimal text.
        return String.valueOf(R.raw.bugu);
    }

    @Override
    public String playId() {
        // hashCode is not overridden here, so each instance gets an id tied to its object
        // identity.
        return String.valueOf(hashCode());
    }

    @Override
    public long duration() {
        return 0;
    }

    @Override
    public void duration(long duration) {

    }

    @Override
    public String name() {
        return null;
    }

    @Override
    public int progress() {
        return 0;
    }

    @Override
    public void progress(int progress) {

    }
}
