/*
 * Shows a paged list of one user's posts, either the private set (type 2) or the public set, and
 * handles the clicks, playback and replies for each row. Pages load through UserShuoshuoListModel,
 * and both refresh and load-more pass through sameDayFunction, which marks the rows that start a
 * new day. Playback runs through a PlayModel that setShuoshuoType builds, so setShuoshuoType must
 * run before setPageName, before any play event and before the first refresh; setUserId must also
 * run before the first refresh. The constructor registers on EventBus and onDestroy unregisters,
 * and in between finished uploads by the host user can trigger a refresh.
 */
package com.weltezo.android.module.user.viewmodel;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.base.ListPageModel;
import com.weltezo.android.base.ListPageViewModel;
import com.weltezo.android.discover.CommentPublishTask;
import com.weltezo.android.discover.DiscoverFormatter;
import com.weltezo.android.http.ListData;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.user.model.UserShuoshuoListModel;
import com.weltezo.android.player.model.PlayModel;
import com.weltezo.android.polo.PublishResponseInfo;
import com.weltezo.android.polo.ShuoshuoComment;
import com.weltezo.android.polo.UserShuoshuoInfo;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.upload.AudioUploadManager;
import com.weltezo.android.upload.listener.OnAudioPublishListener;
import com.weltezo.android.upload.pojo.StringHolder;
import com.weltezo.android.upload.task.AudioTaskImpl;
import com.weltezo.android.util.TimeFormatter;
import com.weltezo.android.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.functions.Function;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserShuoshuoListViewModel extends ListPageViewModel<UserShuoshuoInfo> {

    public static final String VIEW_EVENT_PLAY = "vm_event_play";
    public static final String VM_EVENT_SHOW_REPLY_PANEL = "vm_event_show_reply_panel";
    public static final String VIEW_EVENT_CLICK_ITEM = "view_event_click_item";
    public static final String VIEW_EVENT_COMMENT = "view_event_comment";
    public static final String VM_EVENT_OPEN_DETAIL = "vm_event_open_detail";
    private long mUserId;
    private int mShuoshuoType;
    private String mPlayScene;
    private String mPageName;
    private PlayModel mPlayModel;
    private UserShuoshuoListModel mModel;

    public int getShuoshuoType() {
        return mShuoshuoType;
    }

    public String getPlayScene() {
        return mPlayScene;
    }

    public void setShuoshuoType(int shuoshuotype) {
        this.mShuoshuoType = shuoshuotype;
        // Type 2 picks the private scene and every other value picks the public one; the scene key
        // is also what getPlayScene hands out.
        mPlayScene = PlayModel.makeUniqueKey(mShuoshuoType == 2 ? "scene_user_private" : "scene_user_public");
        // Each call builds a new PlayModel that combines a stat appender for play events with
        // callbacks that update the list rows.
        mPlayModel = new PlayModel<UserShuoshuoInfo>(mPlayScene, "", new PlayModel.StatArgs<UserShuoshuoInfo>() {
            @Override
            public StatTracker.EventBuilder appendTo(UserShuoshuoInfo item, StatTracker.EventBuilder builder) {
                return appendArgs(item, builder);
            }

            public StatTracker.EventBuilder appendArgs(UserShuoshuoInfo userShuoshuoInfo, StatTracker.EventBuilder builder) {
                // Every play stat carries the publish id, but the topic id is added only when
                // hashTagId() is not -1.
                builder.setIntProperty("qe_speak_id", userShuoshuoInfo.publishId);
                int hashTagId = userShuoshuoInfo.hashTagId();
                if (hashTagId != -1) {
                    builder.setIntProperty("qe_topic_id", hashTagId);
                }
                return builder;
            }
        }, new PlayModel.SimpleCallback<UserShuoshuoInfo>() {
            @Override
            public void onPlayableChanged(UserShuoshuoInfo playable) {
                onPlayStart((UserShuoshuoInfo) playable);
            }

            @Override
            public void onKicked(UserShuoshuoInfo playable) {
                onPlayKicked((UserShuoshuoInfo) playable);
            }

            @Override
            public void onLoadError(UserShuoshuoInfo playable) {
                onPlayLoadError((UserShuoshuoInfo) playable);
            }

            // indexOf compares with equals, so only an item still in the bound list gets a
            // single-row update of "dataList"; an item that is no longer shown (index -1) is
            // ignored.
            public void onPlayStart(UserShuoshuoInfo userShuoshuoInfo) {
                int index;
                List dataList = getDataList();
                index = dataList.indexOf(userShuoshuoInfo);
                if (index != -1) {
                    UserShuoshuoListViewModel.this.setBindingValue("dataList", UpdateSingle.ofValue(userShuoshuoInfo));
                }
            }

            public void onPlayKicked(UserShuoshuoInfo userShuoshuoInfo) {

            }

            public void onPlayLoadError(UserShuoshuoInfo userShuoshuoInfo) {

            }
        });
    }

    public void setUserId(long userId) {
        this.mUserId = userId;
    }

    public void setPageName(String str) {
        this.mPageName = str;
        // mPlayModel stays null until setShuoshuoType runs, so calling this first throws a
        // NullPointerException.
        mPlayModel.setPageName(mPageName);
    }

    public UserShuoshuoListViewModel(Application application) {
        super(application);
        registerViewEventHandlers();
        // The registration lasts until onDestroy and lets handleUploadWrapperTaskEvent receive
        // StringHolder events.
        EventBus.getDefault().register(this);
        mModel = new UserShuoshuoListModel();
    }

    private void registerViewEventHandlers() {
        bindListItemViewEventHandler(VIEW_EVENT_CLICK_ITEM, new ListItemViewEventHandler<UserShuoshuoInfo>() {
            @Override
            public void onListItemViewEvent(String action, int position, UserShuoshuoInfo item, Object param) {
                handleClick(action, position, item, param);
            }

            public void handleClick(String str, int position, UserShuoshuoInfo userShuoshuoInfo, Object obj) {
                // Only topic-type posts open a detail page; clicks on any other publish type do
                // nothing, not even send a stat.
                if (DiscoverFormatter.isTopicType(userShuoshuoInfo.publishType)) {
                    StatTracker.newSpeakDetailEvent(mPageName, userShuoshuoInfo).send2();
                    fireEvent(VM_EVENT_OPEN_DETAIL, userShuoshuoInfo);
                }
            }
        });
        bindListItemViewEventHandler(VIEW_EVENT_PLAY, new ListItemViewEventHandler<UserShuoshuoInfo>() {
            @Override
            public void onListItemViewEvent(String action, int position, UserShuoshuoInfo item, Object param) {
                handlePlay(action, position, item, param);
            }

            public void handlePlay(String str, int position, UserShuoshuoInfo userShuoshuoInfo, Object obj) {
                StatTracker.newSpeakClickEvent(mPageName, userShuoshuoInfo).send2();
                Logger2.info("VIEW_EVENT_PLAY  = %s", userShuoshuoInfo);
                mPlayModel.playItem(userShuoshuoInfo);
            }
        });
        bindListItemViewEventHandler(VIEW_EVENT_COMMENT, new ListItemViewEventHandler<UserShuoshuoInfo>() {
            @Override
            public void onListItemViewEvent(String action, int position, UserShuoshuoInfo item, Object param) {
                handleComment(action, position, item, param);
            }

            public void handleComment(String str, int position, UserShuoshuoInfo userShuoshuoInfo, Object obj) {
                StatTracker.newSpeakReplyEvent(mPageName, userShuoshuoInfo).send2();
                // A new task is built for each reply action, keyed by the post id, its topic id
                // and the page name; a successful reply only shows a toast.
                CommentPublishTask commentTask = new CommentPublishTask(userShuoshuoInfo.publishId, userShuoshuoInfo.hashTagId(), mPageName) {
                    @Override
                    public void onReplyResult(ShuoshuoComment shuoshuoComment) {
                        ToastUtils.showToast("回应成功");
                    }
                };

                // The view gets the listener through this event and opens the reply panel with it,
                // so the reply itself is sent from the view side.
                fireEvent(VM_EVENT_SHOW_REPLY_PANEL, commentTask.asListener());
            }
        });

    }

    @Override
    protected ListPageModel<UserShuoshuoInfo> model() {
        return mModel;
    }

    @Override
    protected Observable<ListData<UserShuoshuoInfo>> createRefreshObservable() {
        // The query is reset on each refresh, so a changed user id or type takes effect at the
        // next refresh; load-more keeps whatever query the last refresh set.
        mModel.setQuery(mUserId, mShuoshuoType);
        return super.createRefreshObservable().map(sameDayFunction());
    }

    @Override
    protected Observable<ListData<UserShuoshuoInfo>> createLoadMoreObservable() {
        return super.createLoadMoreObservable().map(sameDayFunction());
    }

    @Override
    protected void onDataListLoaded(List<UserShuoshuoInfo> datas) {
        super.onDataListLoaded(datas);
        // Playback stops only when a first page arrives, meaning the list was replaced; pages
        // added by load-more leave the current item playing.
        if (model().isFirstPage()) {
            mPlayModel.stop();
        }
    }

    // Shows the date only on items that start a new day compared to the previous item.
    private Function<ListData<UserShuoshuoInfo>, ListData<UserShuoshuoInfo>> sameDayFunction() {
        // Example: the bound list ends with a post from day D and the next page holds posts from
        // D, D and D+1. They get showDate false, false and true, so a day that spans two pages
        // shows its date once. On a first page the first row always shows its date.
        return new Function<ListData<UserShuoshuoInfo>, ListData<UserShuoshuoInfo>>() {
            @Override
            public ListData<UserShuoshuoInfo> apply(ListData<UserShuoshuoInfo> listData) throws Exception {
                return this.markShowDates(listData);
            }

            public ListData<UserShuoshuoInfo> markShowDates(ListData<UserShuoshuoInfo> listData) throws Exception {
                List<UserShuoshuoInfo> list = listData.list;
                int size = list.size();
                for (int sameDay = 0; sameDay < size; sameDay++) {
                    UserShuoshuoInfo userShuoshuoInfo = list.get(sameDay);
                    boolean isSame;
                    if (sameDay == 0) {
                        // The first row of a later page has no neighbour in its own page, so it is
                        // compared with the last row already in the bound list.
                        isSame = !model().isFirstPage() && isSameDay(getLastUserShuoshuoInfo(), userShuoshuoInfo);
                    } else {
                        isSame = isSameDay(list.get(sameDay - 1), userShuoshuoInfo);
                    }
                    // A null entry is skipped, but it still counts as a neighbour, and because
                    // isSameDay returns false for it, the row after it shows its date.
                    if (userShuoshuoInfo != null) {
                        userShuoshuoInfo.showDate = !isSame;
                    }
                }
                return listData;
            }
        };
    }

    private UserShuoshuoInfo getLastUserShuoshuoInfo() {
        // Reads the currently bound rows; a missing or empty list gives null, which counts as a
        // different day.
        List list = (List) getBindingValue("dataList");
        if (list == null || list.isEmpty()) {
            return null;
        }
        return (UserShuoshuoInfo) list.get(list.size() - 1);
    }

    private boolean isSameDay(UserShuoshuoInfo userShuoshuoInfo, UserShuoshuoInfo userShuoshuoInfo1) {
        // When either side is missing the rows count as different days, so a date is shown.
        if (userShuoshuoInfo == null || userShuoshuoInfo1 == null) {
            return false;
        }
        return TimeFormatter.isSameDay(userShuoshuoInfo.createTime, userShuoshuoInfo1.createTime);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUploadWrapperTaskEvent(StringHolder stringHolder) {
        AudioTaskImpl audioTask;
        int publishType;
        Logger2.info("handleUploadWrapperTaskEvent = %s", stringHolder.text);
        if (!isHostUser()) {
            return;
        }
        audioTask = AudioUploadManager.getInstance().findTask(stringHolder.text);
        if (audioTask == null) {
            return;
        }
        publishType = audioTask.getUploadInfo().audioInfo.publishType;
        Logger2.info("publishType = %d,RequestShuoType = %d", publishType, this.mShuoshuoType);
        if (2 == mShuoshuoType && DiscoverFormatter.isReplyType(publishType)) {
            refreshAfterUploadSuccess(audioTask);
        }
        if (1 == mShuoshuoType && DiscoverFormatter.isTopicType(publishType)) {
            refreshAfterUploadSuccess(audioTask);
        }
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        EventBus.getDefault().unregister(this);
        // The play model is released here, so no further play callbacks reach this list after
        // destroy.
        mPlayModel.release();
    }

    private void refreshAfterUploadSuccess(@NonNull AudioTaskImpl audioTask) {
        // The refresh waits for the publish to succeed rather than the upload alone, so the new
        // post is on the server when the list reloads; a failed publish is only logged.
        audioTask.addPublishListener(new OnAudioPublishListener() {
            @Override
            public void onPublishStart() {
                Logger2.info("onPublishStart");
            }

            @Override
            public void onPublishSuccess(PublishResponseInfo publishResponseInfo) {
                Logger2.info("onPublishSuccess");
                UserShuoshuoListViewModel.this.refresh();
            }

            @Override
            public void onPublishError(Throwable error) {
                Logger2.error(Log.getStackTraceString(error));
            }
        });
    }

    public boolean isHostUser() {
        // True only when mUserId matches the signed-in user, which limits upload refreshes to
        // one's own profile.
        return UserManager.getInstance().isCurrentUserId(mUserId);
    }


}
