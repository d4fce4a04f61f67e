/*
 * Wraps one ShuoshuoComment as a bindable list row that is also an IPlayable, so the player can
 * drive its play state, progress and duration. Each annotated field backs a named view property,
 * and each setter the player calls updates the field and then notifies that property name so the
 * bound view refreshes. The play state holds 1 while playing and 0 after playing(false), and it is
 * 2 at construction and after reset().
 */
package com.weltezo.android.discover.detail;

import android.text.TextUtils;

import com.au.vm.annotation.VMItem;
import com.au.vm.view.utils.ObservableItem;
import com.au.vm.view.utils.ViewProperty;
import com.weltezo.android.player.IPlayable;
import com.weltezo.android.polo.ShuoshuoComment;
import com.weltezo.android.util.TimeFormatter;

public class CommentItem extends ObservableItem<CommentItem> implements IPlayable {
	/**
	 * The backing comment; duration() and url() read it, so it must be set before the player calls
	 * them, and the no-argument constructor leaves it null.
	 */
	public ShuoshuoComment comment;

	@VMItem(name = "prop_avatarResId", propClass = ViewProperty.ImageId.class)
	public int avatarResId;

	@VMItem(name = "prop_commentText", propClass = ViewProperty.Text.class)
	public String commentText;

	@VMItem(name = "prop_userNameAndTime", propClass = ViewProperty.Text.class)
	public String userNameAndTime;

	@VMItem(name = "prop_audioLayoutVisibility", propClass = ViewProperty.Visibility.class)
	public int audioLayoutVisibility;

	@VMItem(name = "prop_textCommentVisibility", propClass = ViewProperty.Visibility.class)
	public int textCommentVisibility;

	@VMItem(name = "prop_playDurationText", propClass = ViewProperty.Text.class)
	public String playDurationText;

	@VMItem(name = "prop_AudioDurationLong", propClass = ViewProperty.AnyProperty.class)
	public long audioDurationLong;

	@VMItem(name = "prop_playProgress", propClass = ViewProperty.Progress.class)
	public int playProgress;

	@VMItem(name = "prop_PlayingAnimateState", propClass = ViewProperty.AnyProperty.class)
	public int playAnimateState;

	/**
	 * Chains to the no-argument constructor first so the play state is already 2 when the comment
	 * is attached.
	 */
	public CommentItem(ShuoshuoComment comment) {
		this();
		this.comment = comment;
	}


	public CommentItem() {
		playAnimateState = 2;
	}

	@Override
	public void reset() {
		// Clears progress and state together, then sends one item-wide change instead of two
		// per-property notifications.
		playProgress = 0;
		playAnimateState = 2;
		notifyItemChanged();
	}

	@Override
	public boolean playing() {
		return playAnimateState == 1;
	}

	@Override
	public int getPlayState() {
		return playAnimateState;
	}

	@Override
	public void playing(boolean playing) {
		// Maps the flag to 1 or 0; only the constructors and reset() produce 2.
		playAnimateState = playing ? 1 : 0;
		notifyPropertyChanged("prop_PlayingAnimateState", playAnimateState);
	}

	@Override
	public long duration() {
		return comment.duration;
	}

	@Override
	public int progress() {
		return playProgress;
	}

	@Override
	public void progress(int progress) {
		playProgress = progress;
		notifyPropertyChanged("prop_playProgress", playProgress);
	}

	@Override
	public String url() {
		// Returns an empty string rather than null when there is no voice URL, so callers can test
		// the result with TextUtils.isEmpty.
		return comment.voiceUrl == null || TextUtils.isEmpty(comment.voiceUrl) ? "" : comment.voiceUrl;
	}

	@Override
	public String playId() {
		// The play id is the decimal string of this item's hashCode();
		// ShuoshuoDetailPlayModel.onPlayResponse compares event keys against it.
		return String.valueOf(hashCode());
	}

	@Override
	public String name() {
		return "comment_play";
	}

	@Override
	public void duration(long duration) {
		// Keeps the formatted text, the comment's own duration and the long copy in step, then
		// notifies both bound properties; later duration() calls read the updated
		// comment.duration.
		playDurationText = TimeFormatter.formatCountdownSeconds(duration);
		comment.duration = duration;
		audioDurationLong = duration;
		notifyPropertyChanged("prop_playDurationText", playDurationText);
		notifyPropertyChanged("prop_AudioDurationLong", audioDurationLong);
	}
}
