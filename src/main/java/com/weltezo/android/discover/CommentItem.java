/*
 * Wraps one reply comment as a playable list item bound to view properties. The title is taken
 * from the reply text, and duration and audio URL are read from, and written back to, the
 * comment's reply info. Play-state changes are pushed to the bound view by property name, and
 * reset returns progress and state to their initial values.
 */
package com.weltezo.android.discover;

import com.au.vm.annotation.VMItem;
import com.au.vm.view.utils.ObservableItem;
import com.au.vm.view.utils.ViewProperty;
import com.weltezo.android.player.IPlayable;
import com.weltezo.android.polo.FeatureShuoshuoComment;

@SuppressWarnings("unchecked")
public class CommentItem extends ObservableItem<CommentItem> implements IPlayable {
    public FeatureShuoshuoComment comment;

    @VMItem(name = "prop_CommentTitle", propClass = ViewProperty.Text.class)
    public CharSequence title;

    // 1 while playing, 0 when stopped, 2 initial state
    @VMItem(name = "prop_CommentPlayState", propClass = ViewProperty.AnyProperty.class)
    public int playState = 2;

    public DiscoverItem parent;

    private int progressMs;

    public CommentItem(FeatureShuoshuoComment comment, DiscoverItem parent) {
        this.comment = comment;
        this.parent = parent;
        // The constructor requires comment.replyInfo to be non-null, while url() also copes with a
        // null replyInfo by returning an empty string.
        this.title = comment.replyInfo.replyText;
    }

    @Override
    public void reset() {
        progressMs = 0;
        playState = 2;
        // The whole item is notified, not a single property, because both progress and state
        // change here.
        notifyItemChanged();
    }

    @Override
    public int getPlayState() {
        return playState;
    }

    @Override
    public boolean playing() {
        return playState == 1;
    }

    @Override
    public void playing(boolean playing) {
        // True maps to 1 and false to 0. The initial value 2 comes back only through reset.
        this.playState = playing ? 1 : 0;
        notifyPropertyChanged("prop_CommentPlayState", this.playState);
    }

    @Override
    public int progress() {
        return progressMs;
    }

    @Override
    public void progress(int progress) {
        // Progress is only stored here and sends no property change. A parent DiscoverItem reports
        // progress to the view through its own prop_AudioProgress.
        this.progressMs = progress;
    }

    @Override
    public long duration() {
        return comment.replyInfo.audioDuration;
    }

    @Override
    public void duration(long duration) {
        // This writes into the shared reply info, so the new duration is seen by anything else
        // holding the same comment object.
        comment.replyInfo.audioDuration = duration;
    }

    @Override
    public String url() {
        return comment.replyInfo != null && comment.replyInfo.audioUrl != null ? comment.replyInfo.audioUrl : "";
    }

    @Override
    public String playId() {
        return String.valueOf(hashCode());
    }

    @Override
    public String name() {
        return "comment_play";
    }
}
