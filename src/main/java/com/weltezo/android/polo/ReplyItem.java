/*
 * Playable audio reply whose state fields are public and read directly by the player methods.
 * Duration and progress go both ways, so PlayModel's prepared event fills audioDuration and
 * progress updates work.
 */
package com.weltezo.android.polo;

import com.weltezo.android.player.IPlayable;

public class ReplyItem implements IPlayable {
    public int replyId = 0;
    public int replierId;
    public int contentType;
    public long replyTime;
    public long audioDuration;
    public String replyText;
    public String audioUrl;
    public int audioSize;
    public UserResponse parent;
    public int audioProgress;
    /**
     * 1 while playing, 0 after playing(false), and 2 at start and after reset().
     */
    public int mPlayState = 2;

    @Override
    public void reset() {
        audioProgress = 0;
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
        return audioProgress;
    }

    @Override
    public void progress(int progress) {
        this.audioProgress = progress;
    }

    @Override
    public long duration() {
        return audioDuration;
    }

    @Override
    public void duration(long duration) {
        this.audioDuration = duration;
    }

    @Override
    public String name() {
        // A fixed non-empty name, so PlayModel reports play stats for every reply under it.
        return "comment_play";
    }

    @Override
    public String url() {
        return audioUrl;
    }

    @Override
    public String playId() {
        // Built from hashCode, which this class does not override, so it follows object identity.
        return String.valueOf(hashCode());
    }
}
