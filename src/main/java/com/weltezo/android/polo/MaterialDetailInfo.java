/*
 * Published material with author, tag and audio url. It tracks only play state; progress and
 * duration are fixed at 0, so PlayModel never updates its progress. Its null name() means no play
 * stats are reported.
 */
package com.weltezo.android.polo;

import com.weltezo.android.player.IPlayable;

public class MaterialDetailInfo implements IPlayable {
    public long publishId;
    public long hashTagId;
    public String hashTagName;
    public String shareUrl;
    public User publishAuthorInfo;
    public String readText;
    public String audioUrl;

    public int audioDuration;
    /**
     * 1 while playing, 0 after playing(false), and 2 at start and after reset().
     */
    private int mPlayState = 2;

    @Override
    public void reset() {
        mPlayState = 2;
    }

    @Override
    public int getPlayState() {
        return mPlayState;
    }

    @Override
    public boolean playing() {
        return mPlayState == 1;
    }

    @Override
    public void playing(boolean playing) {
        mPlayState = playing ? 1 : 0;
    }

    @Override
    public int progress() {
        return 0;
    }

    @Override
    public void progress(int progress) {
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
    public String url() {
        return audioUrl;
    }

    @Override
    public String playId() {
        // Uses the audio url, so two instances with the same url share a playId.
        return audioUrl;
    }
}
