/*
 * Drives the discover feed screen. It loads pages of shuoshuo through DiscoverPageModel, wraps
 * each one as a DiscoverItem in a synced list that the views bind to, and runs audio playback
 * through DiscoverPlayModel, whose callbacks set the float player properties. Item clicks become
 * view-model events that open the detail, user, hash tag, reply and scroll screens. Upload tasks
 * announced over EventBus are inserted as DiscoverUploadItem placeholders, and a listener follows
 * each one through processing, upload and publish. Navigation clicks turn auto play off and
 * onResume turns it back on, while mNextPlayable carries the next item from a play end to the
 * float player buttons.
 */
package com.weltezo.android.discover;

import android.app.Application;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.au.beldelix.collection.CollectionUtil;
import com.au.vm.VMList;
import com.au.vm.view.utils.ViewProperty;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.base.ListPageModel;
import com.weltezo.android.base.ListPageViewModel;
import com.weltezo.android.http.Response;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.player.IPlayable;
import com.weltezo.android.player.model.PlayModel;
import com.weltezo.android.polo.DiscoverShuoShuoInfo;
import com.weltezo.android.polo.FeatureShuoshuoComment;
import com.weltezo.android.polo.PublishResponseInfo;
import com.weltezo.android.polo.ShuoshuoComment;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.recorder.listener.RecordStatListener;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.upload.AudioUploadManager;
import com.weltezo.android.upload.listener.AudioListenerAdapter;
import com.weltezo.android.upload.pojo.AudioUploadInfo;
import com.weltezo.android.upload.pojo.StringHolder;
import com.weltezo.android.upload.task.AudioTaskImpl;
import com.weltezo.android.util.MaskUtils;
import com.weltezo.android.util.TimeFormatter;
import com.weltezo.android.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also serves as the shuoshuo list holder for DiscoverPlayModel, which receives this instance in
 * the constructor.
 */
public class DiscoverViewModel extends ListPageViewModel<DiscoverShuoShuoInfo>
        implements DiscoverPlayModel.ShuoshuoListHolder {
    public final static String VM_EVENT_SHOW_HASH_TAG = "vme_show_hash_tag";

    /**
     * Keys for setValue properties observed by the float player; PROP_FLOAT_PLAYER_VISIBILITY
     * holds View.VISIBLE or View.GONE and CURRENT_AUDIO_PLAY_DURATION holds formatted countdown
     * text.
     */
    public static final String PROP_PLAYING = "prop_playing";
    public static final String FLOAT_PLAYER_ENABLE = "prop_float_player_enable";
    public static final String CURRENT_AUDIO_PLAY_DURATION = "current_audio_play_duration";
    public static final String PROP_FLOAT_PLAYER_VISIBILITY = "prop_float_player_visibility";
    public static final String VM_EVENT_START_SHUOSHUO_DETIAL = "vme_start_shuoshuo_detail";
    public static final String VM_EVENT_SHOW_REPLY_PANEL = "vme_show_reply_panel";
    public static final String VM_EVENT_SHOW_USER = "vme_show_user";
    /**
     * Event payload is an int index into mItemList.
     */
    public static final String VM_EVENT_SCROLL_POSITION = "vme_scroll_position";

    protected DiscoverPageModel mModel;

    /**
     * Holds both feed items and DiscoverUploadItem placeholders; upload placeholders are inserted
     * into it directly, so its indexes do not always match the loaded data list.
     */
    VMList<DiscoverItem> mItemList = VMList.createSyncArray();
    private DiscoverPlayModel mPlayModel;

    /**
     * Field initializers such as mPlayCallback run before this body, so the callback passed to
     * DiscoverPlayModel is already non-null. Registering with EventBus here is paired with
     * unregistering in onDestroy.
     */
    public DiscoverViewModel(Application application) {
        super(application);
        EventBus.getDefault().register(this);
        initPageModel();
        mPlayModel = new DiscoverPlayModel(getPlayScene(), getPageName(), this, new PlayModel.StatArgs() {
            @Override
            public StatTracker.EventBuilder appendTo(Object item, StatTracker.EventBuilder event) {
                return appendItemArgs((DiscoverItem) item, event);
            }

            // Every play event gets the speak id; the topic id is added only when hashTagId() is
            // not -1.
            public StatTracker.EventBuilder appendItemArgs(DiscoverItem item, StatTracker.EventBuilder event) {
                event.setIntProperty("qe_speak_id", item.asListener().recEntity.publishId);
                int topicId = item.asListener().recEntity.hashTagId();
                if (topicId != -1) {
                    event.setIntProperty("qe_topic_id", topicId);
                }
                return event;
            }
        }, mPlayCallback);
    }

    /**
     * Overridable hook called from the constructor before mPlayModel is built; subclasses can
     * supply a different page model.
     */
    protected void initPageModel() {
        mModel = new DiscoverPageModel();
    }

    @Override
    protected ListPageModel<DiscoverShuoShuoInfo> model() {
        return mModel;
    }

    @Override
    public List<DiscoverItem> getList() {
        return mItemList;
    }

    private void showFloatPlayer() {
        setValue(PROP_FLOAT_PLAYER_VISIBILITY, View.VISIBLE);
        setValue(PROP_PLAYING, true);
        setValue(FLOAT_PLAYER_ENABLE, true);
    }

    private void hideFloatPlayer() {
        setValue(PROP_FLOAT_PLAYER_VISIBILITY, View.GONE);
        setValue(PROP_PLAYING, false);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        super.onDestroy(owner);
        EventBus.getDefault().unregister(this);
        mPlayModel.release();
        removeUploadItems();
        mItemList.unbindAll();
    }

    @Override
    protected void onDataListLoaded(List<DiscoverShuoShuoInfo> list) {
        super.onDataListLoaded(list);
        if (!CollectionUtil.isEmpty(list)) {
            for (DiscoverShuoShuoInfo info : list) {
                info.recEntity.parent = info;
            }
        }
        if (model().isFirstPage()) {
            mPlayModel.stop();
            hideFloatPlayer();
            removeUploadItems();
        }
    }

    @Override
    protected void replaceList(List<DiscoverShuoShuoInfo> list) {
        mItemList.clear();
        mItemList.addAll(convert(list));
    }

    @Override
    protected void addToList(List<DiscoverShuoShuoInfo> list) {
        mItemList.addAll(convert(list));
    }

    @Override
    protected boolean isListEmpty() {
        return mItemList.isEmpty();
    }

    /**
     * Wraps each info in a fresh DiscoverItem tagged with the page name; an empty input gives an
     * empty list.
     */
    private List<DiscoverItem> convert(List<DiscoverShuoShuoInfo> list) {
        List<DiscoverItem> items = new ArrayList<>();
        for (DiscoverShuoShuoInfo info : list) {
            DiscoverItem item = new DiscoverItem(getPageName(), info);
            items.add(item);
        }
        return items;
    }


    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        mPlayModel.setAutoPlay(true);
    }

    /**
     * Starts with no drawable; handlePlay sets it to the playing user's mask.
     */
    ViewProperty.BackgroundId mPlayerHeadIcon = new ViewProperty.BackgroundId((Integer) null);


    /**
     * Each callback casts its playable to DiscoverItem, so only DiscoverItem instances may be
     * played through mPlayModel. onPlayableChanged reuses handleProgress to refresh the countdown.
     */
    DiscoverPlayModel.DiscoverPlayCallback mPlayCallback = new DiscoverPlayModel.DiscoverPlayCallback() {
        @Override
        public void onProgress(IPlayable playable) {
            handleProgress((DiscoverItem) playable);
        }

        @Override
        public void onKicked(IPlayable playable) {
            handleKicked((DiscoverItem) playable);
        }

        @Override
        public void onLoadError(IPlayable playable) {
            handleLoadError((DiscoverItem) playable);
        }

        @Override
        public void onPause(IPlayable playable) {
            handlePause((DiscoverItem) playable);
        }

        @Override
        public void onPlay(IPlayable playable) {
            handlePlay((DiscoverItem) playable);
        }

        @Override
        public void onPlayEnd(IPlayable playable) {
            handlePlayEnd((DiscoverItem) playable);
        }

        @Override
        public void onStop(IPlayable playable) {
            handleStop((DiscoverItem) playable);
        }

        @Override
        public void onNextItem(DiscoverItem item) {
            onAllFinished(item);
        }

        @Override
        public void onPlayableChanged(IPlayable playable) {
            handleProgress((DiscoverItem) playable);
        }

        // Shows the float player, sets the head icon and, only when progress is 0, shows the full
        // duration as the countdown. It also fetches featured replies once per item. For a list of
        // 10, playing index 8 or 9 calls almostPlayToTheEnd so that the next page is requested
        // before playback runs out.
        public void handlePlay(DiscoverItem discoverItem) {
            showFloatPlayer();
            mPlayerHeadIcon.set(MaskUtils.getMaskDrawable(discoverItem.info.recEntity.userInfo.maskId));
            if (discoverItem.progress() == 0) {
                setValue(CURRENT_AUDIO_PLAY_DURATION, TimeFormatter.formatCountdownSeconds(discoverItem.duration()));
            }
            prepareShuoshuoFeatureRelyList(discoverItem);
            // Start loading the next page when playback nears the end of the list
            int index = mItemList.indexOf(discoverItem);
            if (index >= mItemList.size() - 2) {
                almostPlayToTheEnd();
            }
        }

        // A null item is ignored; otherwise the item is reset and the play flag cleared.
        public void handleStop(DiscoverItem item) {
            if (item != null) {
                item.reset();
                setValue(PROP_PLAYING, false);
            }
        }

        // The play flag stays true only when auto play is on and a later item exists, because only
        // then does the player continue by itself.
        public void handlePlayEnd(DiscoverItem item) {
            if (!mPlayModel.isAutoPlay() || mItemList.indexOf(item) >= mItemList.size() - 1) {
                setValue(PROP_PLAYING, false);
            }
            // Without auto play, remember the following item for the float player's play button
            if (!mPlayModel.isAutoPlay()) {
                int index = mItemList.indexOf(item);
                if (index < mItemList.size() - 1) {
                    mNextPlayable = mItemList.get(index + 1);
                }
            }
        }

        public void handlePause(DiscoverItem item) {
            setValue(PROP_PLAYING, false);
        }

        public void handleProgress(DiscoverItem discoverItem) {
            // Progress is a percentage and remaining time is duration times the unplayed fraction.
            // For example, duration 60 and progress 25 give 60 * (1 - 0.25) = 45, shown as a
            // 45-second countdown. The division by 100f keeps the fraction from truncating to 0.
            long second = (long) (discoverItem.duration() * (1 - discoverItem.progress() / 100f));
            setValue(CURRENT_AUDIO_PLAY_DURATION, TimeFormatter.formatCountdownSeconds(second));
        }

        // A load error hides the float player and leaves the item as it is.
        public void handleLoadError(DiscoverItem item) {
            hideFloatPlayer();
        }

        public void handleKicked(DiscoverItem item) {
            setValue(PROP_PLAYING, false);
            hideFloatPlayer();
        }
    };

    /**
     * Hook run when the play model reports its next item; it does nothing here.
     */
    protected void onAllFinished(DiscoverItem item) {
    }

    /**
     * Returns true when a next page was requested and false when the model has nothing more to
     * load.
     */
    protected boolean almostPlayToTheEnd() {
        if (model().hasMore()) {
            loadMore();
            return true;
        }
        return false;
    }

    /**
     * Only items that allow replies open the detail screen. Auto play is turned off so that
     * playback does not move on while the detail screen is open, and onResume turns it back on.
     */
    void clickToShowDetail(Object source, DiscoverItem discoverItem) {
        if (discoverItem.canReply()) {
            statClick("speak_detail", discoverItem.info).send2();
            fireEvent(VM_EVENT_START_SHUOSHUO_DETIAL, new StartDetailEvent(source, discoverItem.info.recEntity));
            mPlayModel.setAutoPlay(false);
        }
    }

    /**
     * Opens the detail of the comment's parent item, with no source view.
     */
    void onItemAudioWaveClick(Object source, int position, CommentItem commentItem) {
        clickToShowDetail(null, commentItem.parent);
    }

    void onItemClick(Object source, int position, DiscoverItem discoverItem) {
        clickToShowDetail(source, discoverItem);
    }

    /**
     * Only an idle item (reply state 0) opens the panel, so repeated taps during an upload or
     * shortly after success do nothing.
     */
    void onItemReplyClick(View clicked, int position, DiscoverItem discoverItem) {
        if (discoverItem.replyState == 0) {
            statClick("speak_reply", discoverItem.info).send2();
            replyItem(discoverItem);
        }
    }

    /**
     * Records whether audio was playing before the panel opens so that cancelling can resume it.
     * Reply state goes to 1 when upload is clicked and to 2 on success, then returns to 0 after
     * 2000 ms or at once on an upload or publish error.
     */
    private void replyItem(DiscoverItem discoverItem) {
        boolean shouldReplay = mPlayModel.isPlaying();
        int shuoshuoId = discoverItem.info.recEntity.publishId;
        int topicId = discoverItem.info.recEntity.hashTagId();
        fireEvent(VM_EVENT_SHOW_REPLY_PANEL, new CommentPublishTask(shuoshuoId, topicId, getPageName()) {
            @Override
            public void onReplyResult(ShuoshuoComment replyResultInfo) {
                discoverItem.addReply();
                ToastUtils.showToast("回应成功");
                discoverItem.setReplyState(2);
                AppContext.postDelayed(() -> clearReplyState(discoverItem), 2000L);
            }

            private void clearReplyState(DiscoverItem discoverItem) {
                discoverItem.setReplyState(0);
            }

            @Override
            public void showError(Response<ShuoshuoComment> response, Throwable t) {
                super.showError(response, t);
                discoverItem.setReplyState(0);
            }

            @Override
            public void onUploadError(Throwable t) {
                super.onUploadError(t);
                discoverItem.setReplyState(0);
            }

            @Override
            public void onCancel() {
                if (shouldReplay) {
                    mPlayModel.resumeCurrent();
                }
            }

            @Override
            public void onRecordStat(RecordStatListener.EventType eventType, RecordStatListener.EventLabel eventLabel, Object info) {
                super.onRecordStat(eventType, eventLabel, info);
                if (eventType == RecordStatListener.EventType.CLICK) {
                    switch (eventLabel) {
                        case UPLOAD:
                            discoverItem.setReplyState(1);
                            break;
                    }
                }
            }
        }.asListener());
    }

    protected void prepareShuoshuoFeatureRelyList(DiscoverItem discoverItem) {
        // commentList is assigned before the request starts, so a second call for the same item
        // skips the fetch even while the first is still in flight. Results are delivered on the
        // main thread, and a failed request only prints its stack trace, leaving the list empty.
        if (discoverItem.canShare() && discoverItem != null && discoverItem.commentList == null) {
            discoverItem.commentList = VMList.createSyncArray();
            mModel.getFeaturedReplyList(discoverItem.info.recEntity.publishId)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe((listData) -> {
                        if (listData != null && listData.list != null) {
                            List<CommentItem> list = new ArrayList<>();
                            for (FeatureShuoshuoComment comment : listData.list) {
                                // Each comment and CommentItem keeps a reference to its parent
                                // item, which onItemAudioWaveClick later uses to open the detail.
                                comment.parent = discoverItem;
                                list.add(new CommentItem(comment, discoverItem));
                            }
                            discoverItem.commentList.addAll(list);
                            discoverItem.notifyPropertyChanged("prop_CommentList", discoverItem.commentList);
                        }
                    }, (e) -> {
                        e.printStackTrace();
                    });
        }
    }

    /**
     * An item with no url yet can only be a local upload. Its file is copied first and the click
     * is replayed once the copy is ready, but only if the item is still in the list; other items
     * with no url are ignored.
     */
    void onItemPlayPauseClick(View clicked, int position, DiscoverItem discoverItem) {
        if (discoverItem == null) {
            return;
        }
        if (TextUtils.isEmpty(discoverItem.url())) {
            if (discoverItem instanceof DiscoverUploadItem) {
                DiscoverViewModel model = this;
                ((DiscoverUploadItem) discoverItem).startCopy(getApplication(), (ready) -> {
                    if (ready && model.mItemList.contains(discoverItem)) {
                        model.onItemPlayPauseClick(clicked, position, discoverItem);
                    }
                });
            }
            return;
        }
        statClick("speak_click", discoverItem.info).setPlayStatus(discoverItem).send2();
        // A direct item click overrides any next item that was remembered for the float player.
        mNextPlayable = null;
        DiscoverItem playable = mPlayModel.getCurrentPlayable();
        // Featured replies are fetched only when switching to a different item, not when toggling
        // the current one.
        if (playable == null || playable != discoverItem) {
            prepareShuoshuoFeatureRelyList(discoverItem);
        }
        mPlayModel.playItem(discoverItem);
    }

    void onItemAvatarClick(View clicked, int position, DiscoverItem discoverItem) {
        fireEvent(VM_EVENT_SHOW_USER, discoverItem.info.recEntity.userInfo);
        mPlayModel.setAutoPlay(false);
    }

    /**
     * Applies only on the discover_list page. The first hash tag is used, and a missing or empty
     * tag list throws inside the try and is just printed. Only a positive tag id fires the event.
     */
    void onItemHashTagClick(View clicked, int position, DiscoverItem discoverItem) {
        if ("discover_list".equalsIgnoreCase(getPageName())) {
            try {
                statClick("topic_detail", discoverItem.info).send2();
                ShuoshuoInfo.HashTagInfo hashTagInfo = discoverItem.info.recEntity.hashTagInfo.get(0);
                if (hashTagInfo.id > 0) {
                    fireEvent(VM_EVENT_SHOW_HASH_TAG, hashTagInfo);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * When nothing is current, the remembered next item is used and consumed. If the play model
     * has a pending replay for the current item it advances with playNext; otherwise the item is
     * handed to playItem.
     */
    void onFloatPlayPauseBtnClick(View clicked) {
        DiscoverItem item = mPlayModel.getCurrentPlayable();
        if (item == null) {
            if (mNextPlayable != null) {
                item = mNextPlayable;
                mNextPlayable = null;
            }
        }
        if (item != null) {
            statClick("suspend_click", item.info).send2();
            if (mPlayModel.hasPendingReplay() && item == mPlayModel.getCurrentPlayable()) {
                mPlayModel.playNext();
            } else {
                mPlayModel.playItem(item);
            }
        }
    }

    /**
     * Falls back to mNextPlayable without clearing it. Returns true, and requests a scroll, only
     * when the item is still in the list.
     */
    boolean onFloatPlayPauseLongClick(View clicked) {
        DiscoverItem item = mPlayModel.getCurrentPlayable();
        if (item == null) {
            item = mNextPlayable;
        }
        if (item != null) {
            int pos = mItemList.indexOf(item);
            if (pos >= 0) {
                fireEvent(VM_EVENT_SCROLL_POSITION, pos);
                return true;
            }
        }
        return false;
    }

    /**
     * When playNext cannot advance, the remembered next item is played instead; with neither, a
     * toast says this is the last audio.
     */
    void onFloatPlayNextBtnClick(View floatPlayBtn) {
        if (!mPlayModel.playNext()) {
            if (mNextPlayable != null) {
                mPlayModel.playItem(mNextPlayable);
                mNextPlayable = null;
            } else {
                ToastUtils.showToast("已到最后一条音频");
            }
        }
    }

    /**
     * Set by handlePlayEnd when auto play is off, read by the float player buttons, and cleared on
     * use or by a direct item play click.
     */
    private DiscoverItem mNextPlayable;

    /**
     * Opens the reply panel for the current item without the reply state check that
     * onItemReplyClick applies.
     */
    void onFloatReplyBtnClick(View view) {
        DiscoverItem item = mPlayModel.getCurrentPlayable();
        if (item != null && item.asListener() != null) {
            replyItem(item);
        }
    }


    /**
     * Builds a control event carrying the speak id and the topic id as returned by hashTagId(),
     * including -1, unlike the play stat arguments, which skip it.
     */
    private StatTracker.EventBuilder statClick(String control, DiscoverShuoShuoInfo item) {
        return StatTracker.newControlEvent(getPageName(), control)
                .setIntProperty("qe_speak_id", item.recEntity.publishId)
                .setIntProperty("qe_topic_id", item.recEntity.hashTagId());
    }


    /**
     * Float player state is reset before refresh so that it starts hidden for the new list.
     */
    void initData() {
        setValue(PROP_FLOAT_PLAYER_VISIBILITY, View.GONE);
        setValue(PROP_PLAYING, false);
        refresh();
    }

    /**
     * Returns the index of the first bound item, or -1 when none is bound, for example when the
     * list is empty or not yet shown.
     */
    private int findFirstVisibleItem() {
        for (int i = 0; i < mItemList.size(); i++) {
            if (mItemList.get(i).isBound()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Payload of VM_EVENT_START_SHUOSHUO_DETIAL; source is the clicked view or null when opened
     * from a comment wave.
     */
    public static class StartDetailEvent {
        public Object source;
        public ShuoshuoInfo info;

        public StartDetailEvent(Object source, ShuoshuoInfo info) {
            this.source = source;
            this.info = info;
        }
    }

    /**
     * Overridable; the name tags stats and new items, and the hash tag handler acts only when it
     * equals discover_list.
     */
    protected String getPageName() {
        return "discover_list";
    }

    /**
     * Passed to the play model; the upload event handler reacts only when this equals discover.
     */
    protected String getPlayScene() {
        return "discover";
    }

    /**
     * For each upload placeholder that still holds both a listener and a task, passes them to the
     * manager's bindListener. Placeholders that finished publishing have both cleared, so they are
     * skipped.
     */
    private void removeUploadItems() {
        for (DiscoverItem item : mItemList) {
            if (item instanceof DiscoverUploadItem) {
                DiscoverUploadItem uploadItem = (DiscoverUploadItem) item;
                if (uploadItem.listener != null && uploadItem.uploadTask != null) {
                    AudioUploadManager.getInstance()
                            .bindListener(uploadItem.uploadTask.getTaskId(), uploadItem.listener);
                }
            }
        }
    }

    /**
     * Builds a local shuoshuo from the upload task's audio info so the placeholder can show before
     * the server returns one. It uses the current user, the current time and zero replies, and
     * adds a hash tag list only when a tag name is set.
     */
    private DiscoverShuoShuoInfo buildShuoshuoInfo(AudioTaskImpl task) {
        DiscoverShuoShuoInfo info = new DiscoverShuoShuoInfo();
        info.recEntity = new ShuoshuoInfo();

        AudioUploadInfo audioUploadInfo = task.getUploadInfo();
        info.recEntity.audioURL = audioUploadInfo.audioInfo.voiceUrl;
        info.recEntity.title = audioUploadInfo.audioInfo.title;
        info.recEntity.text = audioUploadInfo.audioInfo.recognitionText;
        info.recEntity.createTime = System.currentTimeMillis();
        info.recEntity.duration = audioUploadInfo.audioInfo.voiceDuration;
        info.recEntity.publishType = audioUploadInfo.audioInfo.publishType;
        info.recEntity.replyNum = 0;
        info.recEntity.bgMusicId = String.valueOf(audioUploadInfo.audioInfo.bgMusicId);

        info.recEntity.userInfo = UserManager.getInstance().getUser();
        info.recEntity.parent = info;

        if (!TextUtils.isEmpty(audioUploadInfo.audioInfo.tagName)) {
            info.recEntity.hashTagInfo = new ArrayList<>();
            ShuoshuoInfo.HashTagInfo tagInfo = new ShuoshuoInfo.HashTagInfo((int) audioUploadInfo.audioInfo.tagId,
                    audioUploadInfo.audioInfo.tagName);
            info.recEntity.hashTagInfo.add(tagInfo);
        }
        return info;
    }

    /**
     * Runs on the main thread for StringHolder events whose text is an upload task id. Only the
     * discover scene reacts, and unknown task ids are ignored. The placeholder is inserted at the
     * first bound position, or at 0 when none is bound, and the list then scrolls to it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUploadWrapperTaskEvent(StringHolder holder) {
        if (getPlayScene().equalsIgnoreCase("discover")) {

            StringHolder audioTaskHolder = holder;
            AudioTaskImpl audioTaskWrapper = AudioUploadManager.getInstance().findTask(audioTaskHolder.text);
            if (audioTaskWrapper == null) {
                return;
            }
            int firstIndex = findFirstVisibleItem();
            DiscoverUploadItem item = new DiscoverUploadItem(getPageName(), buildShuoshuoInfo(audioTaskWrapper),
                    audioTaskWrapper);
            AudioListenerAdapter uploadListener = item.listener = new AudioListenerAdapter() {

                @Override
                public void onPublishSuccess(PublishResponseInfo publishResponseInfo) {
                    super.onPublishSuccess(publishResponseInfo);
                    AudioUploadManager.getInstance().bindListener(audioTaskHolder.text, this);
                    item.buildUserNameAndTime();
                    item.uploadTask = null;
                    item.listener = null;
                }

                @Override
                public void onProcessCompleted(AudioInfo audioInfo) {
                    super.onProcessCompleted(audioInfo);
                    item.sourcePath = audioInfo.filePath;
                }

                @Override
                public void onCreateEffectFileError(Throwable throwable) {
                    super.onCreateEffectFileError(throwable);
                    handleUploadFailed(item);
                }

                @Override
                public void onConvertFileError(Throwable throwable) {
                    super.onConvertFileError(throwable);
                    handleUploadFailed(item);
                }

                @Override
                public void onUploadError(Throwable throwable) {
                    super.onUploadError(throwable);
                    handleUploadFailed(item);
                }

                @Override
                public void onPublishError(Throwable throwable) {
                    super.onPublishError(throwable);
                    handleUploadFailed(item);
                }

                @Override
                public void onProgress(int progress) {
                    super.onProgress(progress);
                    item.selectComment(progress);
                }
            };
            mItemList.add(firstIndex == -1 ? 0 : firstIndex, item);
            if (firstIndex == -1) {
                // An empty feed shows its empty view until it is told of content.
                setLoadingState(State.STATE_NO_MORE_DATA);
            }
            fireEvent(VM_EVENT_SCROLL_POSITION, firstIndex == -1 ? 0 : firstIndex);


            // The listener is attached only after the item is in the list, so callbacks always
            // find it there.
            audioTaskWrapper.addTaskListener(uploadListener);
        }
    }

    private void handleUploadFailed(DiscoverUploadItem item) {
        if (item != null) {
            item.markUploadFailed();
        }
    }

    /**
     * Ignores items that are not upload placeholders; otherwise restarts the task and marks the
     * item as uploading again.
     */
    void onItemUploadRetryClick(Object clicked, int postion, DiscoverItem audioItem) {
        if (!(audioItem instanceof DiscoverUploadItem)) {
            return;
        }
        DiscoverUploadItem uploadItem = (DiscoverUploadItem) audioItem;
        uploadItem.uploadTask.retry();
        uploadItem.markUploading();
    }
}
