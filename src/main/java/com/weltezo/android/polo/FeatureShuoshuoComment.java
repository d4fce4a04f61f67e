/*
 * Playable comment reply whose audio comes from replyInfo. It tracks its own play state and
 * progress and mirrors play changes onto a DiscoverShuoShuoInfo parent's entry.
 */
package com.weltezo.android.polo;

import com.weltezo.android.player.IPlayable;

public class FeatureShuoshuoComment implements IPlayable {
    public CommentDetail replyInfo;
    public User replierUserInfo;
    public Object parent;

    private int progress;
    /**
     * 1 while playing, 0 after playing(false), and 2 at start and after reset().
     */
    private int mPlayState = 2;

    @Override
    public void reset() {
        progress = 0;
        mPlayState = 2;
    }

    @Override
    public int getPlayState() {
        return 0;
    }

    @Override
    public boolean playing() {
        return mPlayState == 1;
    }

    @Override
    public void playing(boolean playing) {
        mPlayState = playing ? 1 : 0;
        // When parent is a DiscoverShuoShuoInfo, its recEntity must be non-null here.
        if(parent instanceof DiscoverShuoShuoInfo) {
            ((DiscoverShuoShuoInfo) parent).recEntity.playing(playing);
        }
    }

    @Override
    public int progress() {
        return progress;
    }

    @Override
    public void progress(int progress) {
        this.progress = progress;
    }

    @Override
    public long duration() {
        // Returns 0 without replyInfo, which makes PlayModel skip progress updates.
        return (long) (replyInfo != null ? replyInfo.audioDuration : 0L);
    }

    @Override
    public void duration(long duration) {
        if(replyInfo != null) {
            replyInfo.audioDuration = duration;
        }
    }

    @Override
    public String name() {
        return "comment_play";
    }

    @Override
    public String url() {
        // Returns "" rather than null when there is no audio, which PlayModel.playItem treats as
        // an item it cannot start.
        if(replyInfo != null && replyInfo.audioUrl != null) {
            return replyInfo.audioUrl;
        }
        return "";
    }

    @Override
    public String playId() {
        // Built from hashCode, which this class does not override, so it follows object identity.
        return String.valueOf(hashCode());
    }


    public static class CommentDetail {
        public int replyId;
        public int replierId;
        public int contentType;
        public long replyTime;
        public long audioDuration;
        public String replyText;
        public String audioUrl;
        public int audioSize;
    }
}
