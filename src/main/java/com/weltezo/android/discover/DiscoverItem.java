/*
 * View-model item for one feed post that plays the post's audio and then its comments in list
 * order. Every IPlayable call is forwarded to currentPlayable, which is either the post entity,
 * the current CommentItem, or a shared stub that sits in place while a comment is being switched
 * to. playNext advances along that sequence, and isAtEnd reports when nothing follows. reset
 * returns to the post with default visibility. Exposure sends a stat event carrying the post id
 * and, when present, the topic id.
 */
package com.weltezo.android.discover;

import android.view.View;

import androidx.annotation.NonNull;

import com.au.beldelix.collection.CollectionUtil;
import com.au.vm.VMList;
import com.au.vm.annotation.VMItem;
import com.au.vm.view.utils.ObservableItem;
import com.au.vm.view.utils.ViewProperty;
import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.player.IPlayable;
import com.weltezo.android.polo.DiscoverShuoShuoInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.util.MaskUtils;
import com.weltezo.android.util.TimeFormatter;

@SuppressWarnings("unchecked")
public class DiscoverItem extends ObservableItem<DiscoverItem> implements IPlayable {

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Data Source for ViewModel Objects
    //////////////////////////////////////////////////////////////////////////////////////////////
    @VMItem(name = "prop_AvatarResIconId", propClass = ViewProperty.ImageId.class)
    public int avatarResId;

    @VMItem(name = "prop_UserNameAndTime", propClass = ViewProperty.Text.class)
    public CharSequence userNameAndTime;

    @VMItem(name = "prop_ShuoshuoContent", propClass = ViewProperty.Text.class)
    public CharSequence content;

    @VMItem(name = "prop_AudioDuration", propClass = ViewProperty.Text.class)
    public CharSequence audioDurationText;

    @VMItem(name = "prop_ReplyNum", propClass = ViewProperty.AnyProperty.class)
    public int replyNum;

    /**
     * -1 means no comment is selected. selectComment updates the value and pushes it to the view
     * as a pager index.
     */
    @VMItem(name = "prop_CommentIndex", propClass = ViewProperty.PagerIndex.class)
    public int commentIndex = -1;

    // 1 while playing, 0 when stopped, 2 initial state
    @VMItem(name = "prop_AnimatePlaying", propClass = ViewProperty.AnyProperty.class)
    public int playState = 2;

    @VMItem(name = "prop_ReplyState", propClass = ViewProperty.AnyProperty.class)
    public int replyState = 0;

    @VMItem(name = "prop_WaveVisibility", propClass = ViewProperty.Visibility.class)
    public int waveVisibility;

    @VMItem(name = "prop_ShuoshuoContentVisibility", propClass = ViewProperty.Visibility.class)
    public int shuoshuoContentVisibility;

    @VMItem(name = "prop_AudioProgress", propClass = ViewProperty.Progress.class)
    public int audioProgress;

    @VMItem(name = "prop_HashTagText", propClass = ViewProperty.Text.class)
    public String hashTagText;

    @VMItem(name = "prop_HashTagVisibility", propClass = ViewProperty.Visibility.class)
    public int hashTagVisibility;

    @VMItem(name = "prop_AudioDurationLong", propClass = ViewProperty.AnyProperty.class)
    public long audioDurationMs;

    /**
     * Comments are played after the post, in this list's order.
     */
    @VMItem(name = "prop_CommentList", propClass = VMList.class)
    public VMList<CommentItem> commentList;

    /**
     * Starts as the primary dark color and turns gray once post progress reaches 30. reset does
     * not restore it, so the change is one-way for this item.
     */
    @VMItem(name = "prop_TextColor", propClass = ViewProperty.TextColor.class)
    public int textColor = AppContext.getContext().getResources().getColor(R.color.textColorPrimaryDark);

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Data source for this object
    //////////////////////////////////////////////////////////////////////////////////////////////
    public DiscoverShuoShuoInfo info;

    /**
     * A single static stub is shared by all items. It stands in as currentPlayable between
     * selecting a comment and the next playNext call.
     */
    private static final StubPlayable stub = new StubPlayable();

    private IPlayable currentPlayable;

    private String pageName2;

    private CommentItem currentComment;

    public DiscoverItem(String pageName2, DiscoverShuoShuoInfo info) {
        this.pageName2 = pageName2;
        this.info = info;
        this.currentPlayable = info.recEntity;
        this.userNameAndTime = buildUserNameAndTime();
        this.content = DiscoverFormatter.buildTitledText(info.recEntity);
        this.avatarResId = MaskUtils.getMaskDrawable(info.recEntity.userInfo.maskId);
        this.audioDurationMs = info.recEntity.duration;
        this.audioDurationText = TimeFormatter.formatCountdownSeconds(info.recEntity.duration);
        this.replyNum = info.recEntity.replyNum;
        // Any failure reading the first hashtag, such as a null or empty list or a null name,
        // leaves an empty tag, which reset turns into GONE visibility.
        try {
            this.hashTagText = info.recEntity.hashTagInfo.get(0).name.trim();
        } catch (Throwable e) {
            this.hashTagText = "";
        }
        // reset must run after hashTagText is assigned, because it calls isEmpty on it.
        reset();
    }

    public DiscoverShuoShuoInfo asListener() {
        return info;
    }

    @Override
    public void reset() {
        currentPlayable = info.recEntity;
        currentComment = null;
        commentIndex = -1;
        waveVisibility = View.GONE;
        shuoshuoContentVisibility = View.VISIBLE;
        audioProgress = 0;
        playState = 2;
        hashTagVisibility = hashTagText.isEmpty() ? View.GONE : View.VISIBLE;
        notifyItemChanged();
    }

    public void addReply() {
        // The counter on the shared post entity is incremented too, keeping both values in step.
        this.replyNum = ++info.recEntity.replyNum;
        notifyPropertyChanged("prop_ReplyNum", this.replyNum);
    }

    private String buildUserNameAndTime() {
        User user = info.recEntity.userInfo;
        return DiscoverFormatter.formatAuthorLine(user, info.recEntity.createTime);
    }

    public boolean isAtEnd() {
        boolean end = false;
        // At the post, the item is at its end only when there are no comments. At a comment, it is
        // at its end when that comment is last; with 3 comments at index 2, 2 >= 2 gives true.
        // While the stub is current, this returns false, so a pending comment does not count as
        // the end.
        if (currentPlayable == info.recEntity) {
            end = CollectionUtil.isEmpty(commentList);
        } else if (currentPlayable == currentComment) {
            end = commentList.indexOf(currentComment) >= commentList.size() - 1;
        }
        return end;
    }

    /**
     * Playback advances in two steps. From the post or a comment, this selects the next comment
     * and installs the stub. A second call then swaps the stub for that comment. It returns false
     * only when nothing follows.
     */
    public boolean playNext() {
        if (currentPlayable == info.recEntity) {
            if (CollectionUtil.isEmpty(commentList)) {
                return false;
            } else {
                selectComment(0);
            }
        } else if (currentPlayable == stub) {
            currentPlayable = currentComment;
        } else if (currentPlayable == currentComment) {
            int index = commentList.indexOf(currentComment);
            // An index of -1, meaning the current comment is no longer in the list, also ends the
            // sequence.
            if (index >= 0 && index < commentList.size() - 1) {
                selectComment(index + 1);
            } else {
                return false;
            }
        }
        return true;
    }

    public boolean canReply() {
        return true;
    }

    public boolean canShare() {
        return true;
    }

    public void setReplyState(int replyState) {
        this.replyState = replyState;
        notifyPropertyChanged("prop_ReplyState", this.replyState);
    }

    private void selectComment(int index) {
        // Selecting the index that is already selected does nothing, so the stub is not
        // reinstalled.
        if (commentIndex != index) {
            commentIndex = index;
            currentPlayable = stub; // preventing from playing at this point.
            // For an out-of-range index, commentIndex still changes but currentComment keeps its
            // previous value.
            if (index >= 0 && index < commentList.size()) {
                currentComment = commentList.get(index);
            }
            // Only the first comment swaps the post text for the waveform. Later comments keep
            // that layout.
            if (index == 0) {
                waveVisibility = View.VISIBLE;
                shuoshuoContentVisibility = View.GONE;
                notifyPropertyChanged("prop_WaveVisibility", waveVisibility);
                notifyPropertyChanged("prop_ShuoshuoContentVisibility", shuoshuoContentVisibility);
            }
            notifyPropertyChanged("prop_CommentIndex", commentIndex);
        }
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
        // Starting playback also marks the post entity as playing, even when a comment is current.
        // Stopping affects only currentPlayable, which may be the stub.
        if (playing) {
            currentPlayable.playing(true);
            info.recEntity.playing(true);
        } else {
            currentPlayable.playing(false);
        }
        this.playState = playing ? 1 : 0;
        notifyPropertyChanged("prop_AnimatePlaying", this.playState);
        // The state is mirrored onto the comment at commentIndex, so its own play-state property
        // updates as well.
        if (commentIndex >= 0 && commentList != null && commentIndex < commentList.size()) {
            CommentItem commentItem = commentList.get(commentIndex);
            if (commentItem != null) {
                commentItem.playing(playing);
            }
        }
    }

    @Override
    public int progress() {
        return currentPlayable.progress();
    }

    @Override
    public void progress(int progress) {
        /* 播放进度超过30%，显示正文文字色为【灰】*/
        if (progress >= 30 && currentPlayable == info.recEntity) {
            textColor = AppContext.getContext().getResources().getColor(R.color.textColPrimaryGray);
            notifyPropertyChanged("prop_TextColor", textColor);
        }
        currentPlayable.progress(progress);
        this.audioProgress = progress;
        notifyPropertyChanged("prop_AudioProgress", this.audioProgress);
    }

    @Override
    public long duration() {
        // While the stub is in place, the pending comment's duration is reported, so the length is
        // known before playback switches. Any other state reports 0.
        if (currentPlayable == stub && currentComment != null) {
            return currentComment.duration();
        } else if (currentPlayable == info.recEntity || currentPlayable == currentComment) {
            return currentPlayable.duration();
        }
        return 0;
    }

    @Override
    public void duration(long duration) {
        // Writes made while the stub is current are dropped, so they never reach the shared
        // instance.
        if (currentPlayable != stub) {
            currentPlayable.duration(duration);
        }
    }

    @Override
    public String url() {
        return currentPlayable.url();
    }

    @Override
    public String playId() {
        // When there is no current playable, the post's id is used instead.
        if (currentPlayable != null) {
            return currentPlayable.playId();
        }
        return info.recEntity.playId();
    }

    @Override
    public String name() {
        return currentPlayable.name();
    }

    @Override
    protected boolean needExposure() {
        return true;
    }

    @Override
    protected void onExposure() {
        StatTracker.EventBuilder builder = StatTracker
                .newCustomEventWithId(pageName2, "speak_show")
                .setLongProperty("qe_speak_id", info.recEntity.publishId);
        int hashTagId = info.recEntity.hashTagId();
        // A value of -1 means no topic, so the topic property is left out.
        if (hashTagId != -1) {
            builder.setIntProperty("qe_topic_id", hashTagId);
        }
        builder.send2();
        Logger2.info("Speak exposure, speak_id:%d, hashTagId:%d", info.recEntity.publishId, hashTagId);
    }

    @Override
    public int getViewType() {
        return 0;
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DiscoverItem,");
        sb.append("title:");
        sb.append(info.recEntity.title());
        // The ", hashTag:" label is appended before the lookup, so if the lookup fails the label
        // stays without a value.
        try {
            sb.append(", hashTag:");
            sb.append(info.recEntity.hashTagInfo.get(0).name);
        } catch (Throwable e) {
        }
        return sb.toString();
    }
}
