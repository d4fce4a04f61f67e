/*
 * A playable item for a bundled prologue track. It stores its own play state, position and
 * duration so a player can update them through the IPlayable setters.
 */
package com.weltezo.android.response;

import com.weltezo.android.R;
import com.weltezo.android.player.IPlayable;

public class PrologueAudio implements IPlayable {

    // 2 until played or after reset, 1 while playing, 0 once stopped
    public int state = 2;
    public int position;
    /**
     * The default of 27000 ms (27 s) stays in use until duration(long) replaces it.
     */
    public long durationMs = 27000L;
    /**
     * Holds the raw resource id turned into a string, not a web address.
     */
    public String audioUrl = String.valueOf(R.raw.prologue);
    public String title = "小耳朵";

    /**
     * Returns to the not-yet-played state 2 at position 0, so playing() is false again.
     */
    public void reset()
    {
        this.position = 0;
        this.state = 2;
    }

    public int getState() {
        return state;
    }

    @Override
    public boolean playing() {
        return state == 1;
    }

    @Override
    public void playing(boolean playing) {
        this.state = playing ? 1 : 0;
    }

    @Override
    public int getPlayState() {
        return 0;
    }

    @Override
    public int progress() {
        return this.position;
    }

    @Override
    public void progress(int progress) {
        this.position = progress;
    }

    @Override
    public long duration() {
        return durationMs;
    }

    @Override
    public void duration(long duration) {
        this.durationMs = duration;
    }

    @Override
    public String name() {
        return "ear_play";
    }

    @Override
    public String url() {
        return audioUrl;
    }

    /**
     * Object.toString is not overridden, so the id differs for each instance.
     */
    @Override
    public String playId() {
        return this.toString();
    }

    public String fileName()
    {
        return "prologue.mp3";
    }
}
