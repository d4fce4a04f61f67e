/*
 * Backs the post detail screen: it holds the post, a list of CommentItem rows and one play model
 * shared by the post and the comments. initData must run first; it creates the
 * ShuoshuoDetailModel, starts the first page load through the ListPageViewModel base, and either
 * fetches the post or binds the one passed in. Paging results come back through replaceList or
 * addToList, which convert each ShuoshuoComment into a row and publish the reply total. Click
 * handlers send stat events and fire named VM events for the view to open panels, popups or pages,
 * and lifecycle callbacks stop and release the player.
 */
package com.weltezo.android.discover.detail;

import android.app.Application;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.au.beldelix.collection.CollectionUtil;
import com.au.vm.VMList;
import com.weltezo.android.base.ListPageModel;
import com.weltezo.android.base.ListPageViewModel;
import com.weltezo.android.discover.CommentPublishTask;
import com.weltezo.android.discover.DiscoverFormatter;
import com.weltezo.android.discover.ShuoshuoPair;
import com.weltezo.android.player.IPlayable;
import com.weltezo.android.player.model.PlayModel;
import com.weltezo.android.polo.ShuoshuoComment;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.popup.PopupPayload;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.util.MaskUtils;
import com.weltezo.android.util.TimeFormatter;
import com.weltezo.android.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ShuoshuoDetailViewModel extends ListPageViewModel<ShuoshuoComment> {
	public static final String PROP_SHUOSHUO_INFO = "prop_shuoshuo_info";
	public static final String VM_EVENT_SHOW_REPLY_PANEL = "vme_show_reply_panel";
	public static final String VM_EVENT_SHOW_REPLY_TEXT_PANEL = "vme_show_reply_text_panel";
	public static final String VM_EVENT_ITEM_POPUP = "vme_item_popup";
	public static final String VM_EVENT_SHOW_USER = "vme_show_user";
	public static final String VM_EVENT_SHOW_HASH_TAG = "vme_show_hash_tag";
	public static final String VM_EVENT_SCROLL_POSITION = "vme_scroll_position";
	public static final String PROP_SHUOSHUO_REPLY_NUM = "prop_shuoshuo_repy_num";
	public static final String PROP_SHUOSHUO_PLAY_STATE = "prop_is_shuoshuo_playing";
	public static final String PROP_SHUOSHUO_PROGRESS = "prop_shuoshuo_progress";

	/**
	 * Rows bound to the comment list; comments published from this screen are inserted at index 0.
	 */
	VMList<CommentItem> mList = VMList.createSyncArray();
	private ShuoshuoInfo mShuoshuoInfo;
	private int mPublishId;
	private ShuoshuoDetailModel mModel;
	/**
	 * The stat arguments and callbacks below read mShuoshuoInfo, so play events expect the post to
	 * be set.
	 */
	private ShuoshuoDetailPlayModel mPlayModel = new ShuoshuoDetailPlayModel(
			new PlayModel.StatArgs() {
				@Override
				public StatTracker.EventBuilder appendTo(Object target, StatTracker.EventBuilder eventBuilder) {
					return appendStatArgs((IPlayable) target, eventBuilder);
				}

				public StatTracker.EventBuilder appendStatArgs(IPlayable target, StatTracker.EventBuilder eventBuilder) {
					// Each play event carries the post id, the topic id unless hashTagId() returns
					// -1, and the comment id when the item is a comment row.
					eventBuilder.setIntProperty("qe_speak_id", mShuoshuoInfo.publishId);
					int hashTagId = mShuoshuoInfo.hashTagId();
					if (hashTagId != -1) {
						eventBuilder.setIntProperty("qe_topic_id", hashTagId);
					}
					if (target instanceof CommentItem) {
						eventBuilder.setIntProperty("qe_comment_id", ((CommentItem) target).comment.commentId);
					}
					return eventBuilder;
				}
			}, new PlayModel.SimpleCallback<IPlayable>() {
		@Override
		public void onKicked(IPlayable item) {

		}

		@Override
		public void onLoadError(IPlayable item) {

		}

		@Override
		public void onPlayableChanged(IPlayable playable) {
			// Only the post's state is mirrored into screen properties; comment rows update
			// through their own bound fields.
			if (playable == mShuoshuoInfo) {
				setBindingValue(PROP_SHUOSHUO_PLAY_STATE, playable.getPlayState());
				setBindingValue(PROP_SHUOSHUO_PROGRESS, playable.progress());
			}
		}

		@Override
		public void onStop(IPlayable stoped) {
			super.onStop(stoped);
			// Comment rows return to state 2 and progress 0 after a stop or an end, so their
			// animation and progress bar go idle.
			if (stoped instanceof CommentItem) {
				stoped.reset();
			}
		}

		@Override
		public void onPlayEnd(IPlayable playable) {
			super.onPlayEnd(playable);
			if (playable instanceof CommentItem) {
				playable.reset();
			}
		}
	});

	public ShuoshuoDetailViewModel(Application application) {
		super(application);
		// The post controls start in state 2 with no progress, the same state a new CommentItem
		// has.
		setBindingValue(PROP_SHUOSHUO_PLAY_STATE, 2);
		setBindingValue(PROP_SHUOSHUO_PROGRESS, 0);
	}

	void initData(final ShuoshuoInfo shuoshuoInfo, int publishId) {
		mPublishId = publishId;
		mShuoshuoInfo = shuoshuoInfo;
		mModel = new ShuoshuoDetailModel(publishId);
		// The comment list loads while the post may still be fetching, since paging needs only the
		// publish id.
		refresh();
		if (mShuoshuoInfo == null) {
			// Without a passed-in post it is fetched and published when it arrives; on failure
			// only a toast appears and mShuoshuoInfo stays null, so the handlers that check it do
			// nothing.
			mModel.fetchShuoshuoInfo()
					.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
					.subscribe(info -> {
						mShuoshuoInfo = info;
						setValue(PROP_SHUOSHUO_INFO, info);
					}, throwable -> {
						ToastUtils.showLongToast("网络开小差了~~~");
					});
		} else {
			mPlayModel.setShuoshuoInfo(mShuoshuoInfo);
			setValue(PROP_SHUOSHUO_INFO, mShuoshuoInfo);
		}
	}

	/**
	 * Must follow initData so the play model already holds the post to compare against.
	 */
	void setFromScene(String sceneUrl) {
		mPlayModel.syncFromScene(sceneUrl);
	}

	public void onShuoshuoCommentPublishSucc(ShuoshuoPair dataPair) {
		if (dataPair != null) {
			// Prepends the new row and asks the view to scroll to the top, then raises the reply
			// count locally and republishes the post so its counter changes without a reload.
			mList.add(0, convert(dataPair.comment));
			fireEvent(VM_EVENT_SCROLL_POSITION, 0);
			if (mShuoshuoInfo != null) {
				mShuoshuoInfo.replyNum += 1;
				setValue(PROP_SHUOSHUO_INFO, mShuoshuoInfo);
			}
		}
	}

	@Override
	protected boolean isListEmpty() {
		return CollectionUtil.isEmpty(mList);
	}

	@Override
	protected void addToList(List<ShuoshuoComment> info) {
		addCommentItems(convert(info));
	}

	@Override
	protected void replaceList(List<ShuoshuoComment> data) {
		mList.clear();
		addCommentItems(convert(data));
	}

	private void addCommentItems(List<CommentItem> list) {
		mList.addAll(list);
		// Republishes the total from the paging base after every replace or append, keeping the
		// reply counter in step with each loaded page.
		setValue(PROP_SHUOSHUO_REPLY_NUM, getTotal());
	}

	@Override
	protected ListPageModel<ShuoshuoComment> model() {
		return mModel;
	}

	@Override
	protected void onDataListLoaded(List<ShuoshuoComment> info) {
		// A non-empty first page replaces the rows, so a playing comment row is stopped; a playing
		// post is left running.
		if (info != null && !info.isEmpty() && model().isFirstPage()) {
			final IPlayable currentPlayable = mPlayModel.getCurrentPlayable();
			if (currentPlayable instanceof CommentItem) {
				mPlayModel.stop();
			}
		}
	}

	private List<CommentItem> convert(List<ShuoshuoComment> data) {
		final List<CommentItem> result = new ArrayList<>();
		for (ShuoshuoComment comment : data) {
			result.add(convert(comment));
		}
		return result;
	}

	private CommentItem convert(ShuoshuoComment comment) {
		CommentItem item = new CommentItem(comment);
		// Reads comment.userInfo without a null check, so each comment needs user info.
		item.avatarResId = MaskUtils.getMaskDrawable(comment.userInfo.maskId);
		// A non-empty voice URL shows the audio layout and hides the text; otherwise the reverse,
		// so exactly one of the two is visible.
		if (!TextUtils.isEmpty(comment.voiceUrl)) {
			item.audioLayoutVisibility = View.VISIBLE;
			item.textCommentVisibility = View.GONE;
		} else {
			item.audioLayoutVisibility = View.GONE;
			item.textCommentVisibility = View.VISIBLE;
		}
		item.commentText = comment.text;
		item.playDurationText = TimeFormatter.formatCountdownSeconds(comment.duration);
		item.audioDurationLong = comment.duration;
		item.userNameAndTime = DiscoverFormatter.formatAuthorLine(comment.userInfo, comment.commentTime);
		return item;
	}

	@Override
	public void onStop(@NonNull LifecycleOwner owner) {
		// Playback stops whenever the lifecycle owner stops.
		mPlayModel.stop();
	}

	private void fireReplyEvent(String eventName) {
		if (mShuoshuoInfo == null) {
			return;
		}
		// Captured before the panel opens so that a cancelled reply can resume what was playing.
		final boolean restoreMusic = mPlayModel.isPlaying();
		// The task goes to the view as a listener; a successful reply adds the comment through
		// onShuoshuoCommentPublishSucc, and cancel resumes only if playback was running when the
		// panel opened.
		CommentPublishTask task = new CommentPublishTask(mPublishId, mShuoshuoInfo.hashTagId(), "speak_detail") {
			@Override
			public void onReplyResult(ShuoshuoComment comment) {
				ToastUtils.showToast("评论成功");
				onShuoshuoCommentPublishSucc(new ShuoshuoPair(mShuoshuoInfo, comment));
			}

			@Override
			public void onCancel() {
				if (restoreMusic) {
					mPlayModel.resumeCurrent();
				}
			}
		};
		fireEvent(eventName, task.asListener());
	}

	void onHashTagClick(View view) {
		try {
			// If the post or its tag list is missing, the thrown exception is caught and no event
			// fires.
			statClick("topic_detail", mShuoshuoInfo).send2();
			fireEvent(VM_EVENT_SHOW_HASH_TAG, mShuoshuoInfo.hashTagInfo.get(0));
		} catch (Throwable ignored) {
		}
	}

	/**
	 * A long press opens the text reply panel without a stat event, unlike onRecordClick, and
	 * returns true to consume the click.
	 */
	boolean onRecordLongClick(View view) {
		fireReplyEvent(VM_EVENT_SHOW_REPLY_TEXT_PANEL);
		return true;
	}

	void onRecordClick(View v) {
		if (mShuoshuoInfo == null) {
			return;
		}
		statClick("speak_reply", mShuoshuoInfo).send2();
		fireReplyEvent(VM_EVENT_SHOW_REPLY_PANEL);
	}

	void onAudioItemClick(View view, int position, CommentItem data) {
		// Rows with no audio are ignored, since url() returns an empty string when there is no
		// voice URL.
		if (data == null || TextUtils.isEmpty(data.url())) {
			return;
		}
		// The stat is built from the row before playItem changes its state.
		statClick("comment_click", mShuoshuoInfo)
				.setIntProperty("qe_comment_id", data.comment.commentId)
				.setPlayStatus(data)
				.send2();
		mPlayModel.playItem(data);
	}

	void onItemMoreClick(View view, int position, CommentItem commentItem) {
		fireEvent(VM_EVENT_ITEM_POPUP, new PopupPayload(commentItem, view));
	}

	void onShare(View view) {
		// Uses the same popup event as the comment rows, with no item in the payload.
		fireEvent(VM_EVENT_ITEM_POPUP, new PopupPayload(null, view));
	}

	void onItemAvatarClick(View view, int position, CommentItem commentItem) {
		fireEvent(VM_EVENT_SHOW_USER, commentItem.comment.userInfo);
	}

	void onItemReportSelected(CommentItem item, String reportItem) {
		// Results are shown on the main thread; a non-OK response and a thrown error both show the
		// failure toast with the detail appended.
		mModel.reportComment(item.comment, reportItem)
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(response -> {
							final String finalMsg = response.isOK() ? "举报成功" : ("举报失败:" + response.fullErrorMsg());
							ToastUtils.showToast(finalMsg);
						}, throwable -> {
							ToastUtils.showToast("举报失败:" + throwable);
						}
				);
	}

	void onShuoshuoReportSelected(String reportItem) {
		if (mShuoshuoInfo == null) {
			return;
		}
		mModel.reportShuoshuo(mShuoshuoInfo, reportItem)
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(response -> {
							final String finalMsg = response.isOK() ? "举报成功" : ("举报失败:" + response.fullErrorMsg());
							ToastUtils.showToast(finalMsg);
						}, throwable -> {
							ToastUtils.showToast("举报失败:" + throwable);
						}
				);
	}

	void onShuoShuoPlayPauseClick(View view) {
		if (mShuoshuoInfo == null) {
			return;
		}
		// Status is 2 if the post is playing at click time and 1 otherwise, read before playItem
		// changes it.
		statClick("speak_click", mShuoshuoInfo)
				.setIntProperty("qe_play_status", mShuoshuoInfo.playing() ? 2 : 1)
				.send2();
		mPlayModel.playItem(mShuoshuoInfo);
	}

	/**
	 * Both ids come from the given post, so callers must pass a non-null one; onHashTagClick
	 * relies on its catch when it is null.
	 */
	private StatTracker.EventBuilder statClick(String clickName, ShuoshuoInfo shuoshuoInfo) {
		return StatTracker.newControlEvent("speak_detail", clickName)
				.setIntProperty("qe_speak_id", shuoshuoInfo.publishId)
				.setIntProperty("qe_topic_id", shuoshuoInfo.hashTagId());
	}


	@Override
	public void onDestroy(@NonNull LifecycleOwner owner) {
		// Releases the player and unbinds every row when the owner is destroyed.
		mPlayModel.release();
		mList.unbindAll();
	}

	public User getUser() {
		// This getter and getShareUrl return null until the post is known.
		return mShuoshuoInfo == null ? null : mShuoshuoInfo.userInfo;
	}

	public String getShareUrl() {
		return mShuoshuoInfo == null ? null : mShuoshuoInfo.shareUrl;
	}
}
