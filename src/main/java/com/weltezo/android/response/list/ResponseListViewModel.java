/*
 * Drives the "responses to me" list page. ResponseListModel loads pages of UserResponse, each
 * carrying a nested list of ReplyItem. After each load, only the first two replies stay visible
 * and the rest are parked for expand and collapse. A shared PlayModel plays reply audio and a
 * prologue clip, and its playable-changed callback pushes progress and play state into the single
 * affected nested row. Item taps arrive as view events and are answered with toasts, network calls
 * or VM events the page reacts to. A ResponseTipManager watcher surfaces new-response counts only
 * while the page is shown; onDestroy releases the player and unbinds the watcher.
 */
package com.weltezo.android.response.list;

import android.app.Application;
import android.view.View;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.beldelix.collection.CollectionUtil;
import com.au.vm.utils.FromUI;
import com.weltezo.android.base.ListPageModel;
import com.weltezo.android.base.ListPageViewModel;
import com.weltezo.android.player.IPlayable;
import com.weltezo.android.player.model.PlayModel;
import com.weltezo.android.polo.ReplyItem;
import com.weltezo.android.polo.UserResponse;
import com.weltezo.android.popup.PopupPayload;
import com.weltezo.android.reply.ReplyApiListener;
import com.weltezo.android.response.PrologueAudio;
import com.weltezo.android.response.ResponseTipManager;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.util.TimeFormatter;
import com.weltezo.android.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ResponseListViewModel extends ListPageViewModel<UserResponse> {

    public static final String VIEW_EVENT_ITEM_REPLY_BTN_CLICK = "ve_item_reply_btn_click";

    public static final String VIEW_EVENT_ITEM_EXPAND_BTN_CLICK = "ve_item_expand_btn_click";

    public static final String VIEW_EVENT_ITEM_MORE_CLICK = "ve_item_more_btn_click";

    public static final String VIEW_EVENT_ITEM_AVATAR_ICON_CLICK = "ve_item_avatar_icon_click";

    public static final String VIEW_EVENT_REPLY_ITEM_CLICK = "ve_reply_item_click";

    public static final String VM_EVENT_SHOW_USER = "vme_show_user";

    public static final String VM_EVENT_SHOW_REPLY_PANEL = "vme_show_reply_panel";

    public static final String VM_EVENT_ITEM_POPUP_MORE_MENU = "vme_item_popup";

    public static final String VM_EVENT_ITEM_POPUP_REPORT_DIALOG = "vme_item_popup_report_dlg";

    /**
     * Both the base class (through model()) and the delete and report handlers use this one model
     * instance.
     */
    private ResponseListModel mListModel;

    /**
     * A single player shared by every reply and the prologue clip, so starting one playable makes
     * it the current one reported by getCurrentPlayable.
     */
    private PlayModel mPlayModel;

    private PrologueAudio mPrologueAudioInfo;

    // 回复列表
    public static final String PROP_REPLY_ITEM_LIST = "prop_reply_item_list";
    // 回复条目播放状态动画
    public static final String PROP_REPLY_ITEM_ANIMATE = "prop_reply_item_animate";
    // 回复条目音频进度
    public static final String PROP_REPLY_ITEM_PROGRESS = "prop_reply_item_progress";

    public static final String PROP_BRAND_AUDIO_INFO = "prop_brand_audio_info";
    public static final String PROP_BRAND_AUDIO_TITLE = "prop_brand_audio_title";
    public static final String PROP_BRAND_AUDIO_DURATION = "prop_brand_audio_duration";

    public static final String NEW_RESPONSE_COUNT = "new_response_count";

    /**
     * Non-null only between registration in the constructor and onDestroy. The null check in
     * registerNewResponseObserver keeps it from being bound twice.
     */
    private FromUI.SimplePropertyWatcher<ResponseTipManager.TipState> mNewResponseObserver;

    /**
     * Set by onPageShown and cleared by onPageHide. The tip watcher ignores changes while it is
     * false.
     */
    private boolean mPageShown;

    {
        mListModel = new ResponseListModel();
        // This initializer runs before the constructor body. The callbacks below read
        // mPrologueAudioInfo when they are invoked, not when the PlayModel is built, which is why
        // assigning that field after this statement still works.
        mPlayModel = new PlayModel<>("response", "respond_comment", new PlayModel.StatArgs() {
            @Override
            public StatTracker.EventBuilder appendTo(Object playable, StatTracker.EventBuilder eb) {
                return appendPlayInfo((IPlayable) playable, eb);
            }

            public StatTracker.EventBuilder appendPlayInfo(IPlayable playable, StatTracker.EventBuilder eb) {
                // Reply plays are tagged with the parent response's publishId and the reply's
                // replyId; prologue plays are tagged with the clip's file name.
                if (playable instanceof ReplyItem) {
                    ReplyItem ri = (ReplyItem) playable;
                    eb.setIntProperty("qe_speak_id", ri.parent.publishId).setIntProperty("qe_comment_id", ri.replyId);
                } else if (playable instanceof PrologueAudio) {
                    eb.setProperty("qe_music_name", mPrologueAudioInfo.fileName());
                }
                return eb;
            }
        }, new PlayModel.SimpleCallback<IPlayable>() {
            @Override
            public void onPlayableChanged(IPlayable playable) {
                // Identity comparison: only the exact PrologueAudio instance held here counts as
                // the prologue clip. It is republished whole under PROP_BRAND_AUDIO_INFO.
                if (playable == mPrologueAudioInfo) {
                    setValue(PROP_BRAND_AUDIO_INFO, mPrologueAudioInfo);
                } else if (playable instanceof ReplyItem) {
                    List<UserResponse> data = (List<UserResponse>) getValue("dataList");
                    ReplyItem ri = (ReplyItem) playable;
                    UserResponse prepare = ri.parent;
                    // Locates the row to update. urIdx is the parent response's position in
                    // dataList, and repIdx is the reply's position in that response's visible
                    // userReplyList; a reply parked in shrinkReplyItems is not found there.
                    final int urIdx = data.indexOf(prepare);
                    final int repIdx = prepare.userReplyList.indexOf(playable);
                    // This first update targets only the progress property of one reply inside one
                    // response row. For example, urIdx 3 and repIdx 1 rebind just the second
                    // reply's progress bar in the fourth row, not the whole list.
                    setValue("dataList", UpdateSingle.ofUpdater(urIdx, PROP_REPLY_ITEM_LIST, new UpdateSingle.SingleValueUpdater() {

                        @Override
                        public Object onUpdate(Object value) {
                            UserResponse ur = (UserResponse) value;
                            return toUpdatedResponse(ur);
                        }

                        public Object toUpdatedResponse(UserResponse ur) {
                            return UpdateSingle.ofUpdater(repIdx, PROP_REPLY_ITEM_PROGRESS, new UpdateSingle.SingleValueUpdater() {
                                @Override
                                public Object onUpdate(Object vi) {
                                    ReplyItem cr = (ReplyItem) vi;
                                    return progressOf(cr);
                                }

                                public Object progressOf(ReplyItem cr) {
                                    return cr.audioProgress;
                                }
                            });
                        }
                    }));

                    // A second, separate update pushes the reply's current play state into the
                    // same row and reply, feeding the animation consumer in ReplyItemBinder.
                    setValue("dataList", UpdateSingle.ofUpdater(urIdx, PROP_REPLY_ITEM_LIST, new UpdateSingle.SingleValueUpdater() {

                        @Override
                        public Object onUpdate(Object value) {
                            UserResponse ur = (UserResponse) value;
                            return toUpdatedResponse(ur);
                        }

                        public Object toUpdatedResponse(UserResponse ur) {
                            return UpdateSingle.ofUpdater(repIdx, PROP_REPLY_ITEM_ANIMATE, new UpdateSingle.SingleValueUpdater() {
                                @Override
                                public Object onUpdate(Object vi) {
                                    ReplyItem cr = (ReplyItem) vi;
                                    return playStateOf(cr);
                                }

                                public Object playStateOf(ReplyItem cr) {
                                    return cr.getPlayState();
                                }
                            });
                        }
                    }));
                }
            }

            @Override
            public void onLoadError(IPlayable playable) {
                ToastUtils.showToast("缓冲失败");
            }

            @Override
            public void onKicked(IPlayable playable) {

            }
        });
        mPrologueAudioInfo = new PrologueAudio();
    }

    public ResponseListViewModel(Application application) {
        super(application);
        // Event handlers and the tip watcher are registered once, at construction; onDestroy
        // undoes only the watcher.
        registerViewEventHandlers();
        registerNewResponseObserver();
    }

    private void registerViewEventHandlers() {
        // Each event name matches one bound in UserResponseBinder or ReplyItemBinder. The reply
        // click handler is typed on ReplyItem, because it comes from the nested list.
        bindListItemViewEventHandler(VIEW_EVENT_ITEM_EXPAND_BTN_CLICK, (ListItemViewEventHandler<UserResponse>) (vei, pos, item, view) -> onItemExpandReplyClick((View) view, pos, item));
        bindListItemViewEventHandler(VIEW_EVENT_ITEM_REPLY_BTN_CLICK, (ListItemViewEventHandler<UserResponse>) (vei, pos, item, view) -> onItemReplyClick((View) view, pos, item));
        bindListItemViewEventHandler(VIEW_EVENT_ITEM_MORE_CLICK, (ListItemViewEventHandler<UserResponse>) (vei, pos, item, view) -> onItemMoreClick((View) view, pos, item));
        bindListItemViewEventHandler(VIEW_EVENT_ITEM_AVATAR_ICON_CLICK, (ListItemViewEventHandler<UserResponse>) (vei, pos, item, view) -> onItemAvatarClick((View) view, pos, item));
        bindListItemViewEventHandler(VIEW_EVENT_REPLY_ITEM_CLICK, (ListItemViewEventHandler<ReplyItem>) (vei, pos, item, view) -> onReplyItemPlayPauseClick((View) view, pos, item));
    }

    private void registerNewResponseObserver() {
        if (mNewResponseObserver == null) {
            mNewResponseObserver = new FromUI.SimplePropertyWatcher<ResponseTipManager.TipState>() {
                @Override
                public void onChanged(ResponseTipManager.TipState o) {
                    onTipStateChanged(o);
                }

                public void onTipStateChanged(ResponseTipManager.TipState state) {
                    // Tip changes are acted on only while the page is visible. Otherwise the count
                    // waits in ResponseTipManager until onPageShown reads it.
                    if (mPageShown) {
                        ensureNotifyNewResponse();
                    }
                }
            };
            ResponseTipManager.getInstance().bindState(mNewResponseObserver);
        }
    }

    @Override
    protected ListPageModel<UserResponse> model() {
        return mListModel;
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Stops using the shared player and detaches from the singleton tip manager, so it no
        // longer holds this view model through the watcher.
        mPlayModel.release();
        if (mNewResponseObserver != null) {
            ResponseTipManager.getInstance().unbindState(mNewResponseObserver);
            mNewResponseObserver = null;
        }
    }

    /**
     * Builds a control event for the respond_comment page. A null response, as in the prologue
     * click, leaves out qe_speak_id.
     */
    private StatTracker.EventBuilder statClick(String selfName, UserResponse response) {
        StatTracker.EventBuilder eb = StatTracker.newControlEvent("respond_comment", selfName);
        if (response != null) {
            eb.setIntProperty("qe_speak_id", response.publishId);
        }
        return eb;
    }

    void onBrandIntroductionAudioPlayClick(View view) {
        statClick("ear_click", null).setProperty("qe_music_name"
                , mPrologueAudioInfo.fileName()).setPlayStatus(mPrologueAudioInfo)
                .send2();
        // Plays the single PrologueAudio instance, so onPlayableChanged recognises it by identity
        // and republishes PROP_BRAND_AUDIO_INFO.
        mPlayModel.playItem(mPrologueAudioInfo);
    }

    /**
     * Mutates the live dataList and the player, so it is called only from main-thread callbacks.
     * If the removed response owns the current reply, playback is stopped so it does not continue
     * after its row is gone.
     */
    @MainThread
    private void removeFromList(UserResponse item) {
        List<UserResponse> list = (List<UserResponse>) getValue("dataList");
        list.remove(item);
        IPlayable playable = mPlayModel.getCurrentPlayable();
        // The current playable is checked only against the response's visible replies in
        // userReplyList.
        if (playable != null && (playable instanceof ReplyItem)) {
            if (item.userReplyList != null && item.userReplyList.contains(playable)) {
                mPlayModel.stop();
            }
        }
    }

    void onItemReplyClick(View v, int pos, UserResponse item) {
        statClick("speak_comment", item).send2();
        // The playing state is captured before the reply panel opens, so a cancelled reply resumes
        // playback only if audio was playing at the moment of the tap.
        final boolean wasPlaying = mPlayModel.isPlaying();
        fireEvent(VM_EVENT_SHOW_REPLY_PANEL, new ReplyApiListener(item.getFirstReplyId(), item.publishId, "respond_comment") {
            @Override
            public void onReplyResult(Object data) {
                ToastUtils.showToast("回复成功");
                // A successful reply removes the response from this list.
                removeFromList(item);
            }

            @Override
            public void onCancel() {
                if (wasPlaying) {
                    mPlayModel.resumeCurrent();
                }
            }
        }.asListener());
    }

    void onItemAvatarClick(View v, int pos, UserResponse item) {
        fireEvent(VM_EVENT_SHOW_USER, item.replierUserInfo);
    }

    void onItemMoreClick(View v, int pos, UserResponse item) {
        PopupPayload pl = new PopupPayload(item, v);
        fireEvent(VM_EVENT_ITEM_POPUP_MORE_MENU, pl);
    }

    void onItemDeleteClick(View v, int pos, UserResponse item) {
        // The click is logged with the replier's userId before the request. The response is
        // deleted by its first reply id.
        statClick("delete_click", item).setLongProperty("qe_user_id", item.replierUserInfo.userId).send2();
        // Results are observed on the main thread, which removeFromList needs. A non-OK response
        // reports its message and code; a thrown error reports its message.
        mListModel.deleteResponse2(item.getFirstReplyId()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((response) -> {
            if (response.isOK()) {
                ToastUtils.showToast("删除成功");
                removeFromList(item);
            } else {
                ToastUtils.showToast("删除失败:" + response.message + "(" + response.code + ")");
            }
        }, (throwable) -> {
            ToastUtils.showToast("删除失败:" + throwable.getMessage());
        });
    }

    void onItemReportClick(View v, int pos, final UserResponse item) {
        fireEvent(VM_EVENT_ITEM_POPUP_REPORT_DIALOG, item);
    }

    void onItemReportSelected(UserResponse item, String reason) {
        // Shows a success toast or the server's full error message; a failed request shows the
        // throwable's text.
        mListModel.reportResponse(item, reason).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((response) -> {
            ToastUtils.showToast(response.isOK() ? "举报成功" : "举报失败:" + response.fullErrorMsg());
        }, (throwable) -> {
            ToastUtils.showToast("举报失败:" + String.valueOf(throwable));
        });
    }

    void onReplyItemPlayPauseClick(View view, int pos, ReplyItem item) {
        // Replies without a playable URL are ignored, and such taps are neither logged nor sent to
        // the player.
        if (item != null && item.url() != null && !item.url().isEmpty()) {
            statClick("comment_click", item.parent).setPlayStatus(item).send2();
            mPlayModel.playItem(item);
        }
    }

    void onItemExpandReplyClick(View view, int pos, UserResponse item) {
        List<UserResponse> list = (List<UserResponse>) getValue("dataList");
        // State 1 means expanded. Collapsing moves every reply from index 2 onward back into
        // shrinkReplyItems, then clears that sublist, which removes those replies from
        // userReplyList. For example, 5 replies become 2 visible and 3 parked.
        if (item.replyExpandState == 1) {
            List<ReplyItem> remainingItems = item.userReplyList.subList(2, item.userReplyList.size());
            if (item.shrinkReplyItems != null) {
                item.shrinkReplyItems.addAll(remainingItems);
            }
            remainingItems.clear();
            item.replyExpandState = 0;
            // The same item is written back at its position so the row rebinds with its shorter
            // reply list and new button text.
            list.set(pos, item);
        } else {
            // Nothing is done when userReplyList already holds at least userReplyCount replies.
            // For example, a count of 2 with 2 visible replies returns without changing state.
            if (item.userReplyCount - item.userReplyList.size() <= 0) {
                // 没有剩余的
                return;
            }
            if (item.shrinkReplyItems != null) {
                // Expanding appends the parked replies after the two visible ones and empties the
                // parking list, so each reply is in exactly one of the two lists.
                item.userReplyList.addAll(item.shrinkReplyItems);
                item.shrinkReplyItems.clear();
            }
            item.replyExpandState = 1;
            list.set(pos, item);
        }
    }

    /**
     * Publishes the prologue clip's title and formatted duration before the first refresh, so the
     * header is filled without waiting for the list.
     */
    public void initData() {
        setBindingValue(PROP_BRAND_AUDIO_TITLE, mPrologueAudioInfo.title);
        setBindingValue(PROP_BRAND_AUDIO_DURATION, TimeFormatter.formatCountdownSeconds(mPrologueAudioInfo.duration()));
        refresh();
    }

    @Override
    protected void setLoadingState(State newState) {
        super.setLoadingState(newState);
        switch (newState) {
            // A pull-down refresh counts as seeing the new responses. The manager's count and the
            // page's NEW_RESPONSE_COUNT are both reset to 0.
            case STATE_DOWN_REFRESHING:
                // 下拉刷新了，以前的数据清0
                ResponseTipManager.getInstance().clearNewCount();
                setValue(NEW_RESPONSE_COUNT, 0);
                break;

            default:
                break;
        }
    }

    private void ensureNotifyNewResponse() {
        int newCount = ResponseTipManager.getInstance().getNewResponseCount();
        String tipSource = ResponseTipManager.getInstance().getTipSource();
        // The count is shown only for tips whose source is "response", compared
        // case-insensitively. For example, 3 new responses with source "Response" set
        // NEW_RESPONSE_COUNT to 3.
        if (newCount > 0 && "response".equalsIgnoreCase(tipSource)) {
            setValue(NEW_RESPONSE_COUNT, newCount);
            List<UserResponse> dataList = (List<UserResponse>) getValue("dataList");
            // With nothing on screen, a refresh is started, so the new responses are loaded rather
            // than only counted.
            if (CollectionUtil.isEmpty(dataList)) {
                refresh();
            }
        }
    }

    void onPageShown() {
        mPageShown = true;
        // The count is read and published before it is cleared; the reverse order would always
        // show 0.
        ensureNotifyNewResponse();
        ResponseTipManager.getInstance().clearNewCount();
    }

    void onPageHide() {
        // Leaving the page stops any playback and makes the tip watcher ignore further changes
        // until the page is shown again.
        mPlayModel.stop();
        mPageShown = false;
    }

    @Override
    protected void onDataListLoaded(List<UserResponse> dataList) {
        // The base class handles the loaded page first. The cleanup below then changes the same
        // list objects in place.
        super.onDataListLoaded(dataList);
        if (dataList == null ||dataList.isEmpty()) {
            return;
        }

        // null safety
        CollectionUtil.remove(dataList, (userResponse) -> userResponse.userReplyList == null || userResponse.userReplyList.isEmpty());

        for (UserResponse resp : dataList) {
            for (ReplyItem item : resp.userReplyList) {
                // Each reply gets a back-reference to its response, which the stat args, the
                // playable-changed callback and removeFromList rely on.
                item.parent = resp;
            }
            // Only the first two replies stay visible. For example, 5 replies leave 2 in
            // userReplyList and append 3 to shrinkReplyItems, because clearing the sublist removes
            // them from the backing list.
            if (resp.userReplyList.size() > 2) {
                List<ReplyItem> remainingItems = resp.userReplyList.subList(2, resp.userReplyList.size());
                if (resp.shrinkReplyItems == null) {
                    resp.shrinkReplyItems = new ArrayList<>();
                }
                resp.shrinkReplyItems.addAll(remainingItems);
                remainingItems.clear();
            }
        }

        // Playback is stopped when the loaded page is the first page.
        if (model().isFirstPage()) {
            mPlayModel.stop();
        }
    }

}
