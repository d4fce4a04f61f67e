/*
 * Backs the screen for editing a recorded voice post before it is published: it lets the user pick
 * background music, a voice effect and a hash tag, and it keeps the AudioInfo being edited in step
 * with those picks. A cached InitConfigData, read from preferences, supplies the music and tag
 * lists, and a built-in list supplies the three effects. Every list is pushed to the view through
 * binding keys, and item clicks come back as view events. Each selection index points into its
 * list, so a new pick can clear the old one with two single-item updates. setAudioInfo must run
 * before onCreate, because onCreate reads mAudioInfo and the voice controller that setAudioInfo
 * creates.
 */
package com.weltezo.android.module.shuoshuo.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListSetUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;

import com.au.callevex.PlayCommand;
import com.google.gson.Gson;
import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.manager.VoiceManager;
import com.weltezo.android.module.shuoshuo.manager.MusicDownloadManager;
import com.weltezo.android.player.listener.OnPlayStateListenerAdapter;
import com.weltezo.android.polo.EffectItemInfo;
import com.weltezo.android.polo.InitConfigData;
import com.weltezo.android.polo.RecordBgMusicInfo;
import com.weltezo.android.polo.RecordHashTagInfo;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.PrefsStore;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShuoshuoEditViewModel extends BaseViewModel {

    /**
     * Zero marks an unset tagId or voiceTuningId in AudioInfo.
     */
    private static final int INVALID_ID = 0;
    /**
     * Selection index meaning nothing is selected in the matching list.
     */
    private static final int INVALID_POSITION = -1;

    public static final String KEY_TEXT_TITLE = "title";
    public static final String KEY_BGM_LIST = "bgmList";
    public static final String KEY_EFFECT_LIST = "effectList";
    public static final String KEY_HASH_TAG_LIST = "hashTagList";

    public static final String VIEW_EVENT_BGM_ITEM_CLICK = "view_ev_bgm_item_click";
    public static final String VIEW_EVENT_EFFECT_ITEM_CLICK = "view_ev_hash_effect_click";
    public static final String VIEW_EVENT_HASH_TAG_ITEM_CLICK = "view_ev_hash_tag_item_click";
    public static final String VIEW_EVENT_REFRESH_HASH_TAG_CLICK = "view_ev_refresh_hash_tag_click";
    public static final String VIEW_EVENT_CLEAR_TEXT_CLICK = "view_ev_clear_text_click";

    public static final String PROP_BGM_SELECTED_UPDATE = "prop_bgm_selected_update";
    public static final String PROP_EFFECT_SELECTED_UPDATE = "prop_effect_selected_update";
    public static final String PROP_HASH_TAG_SELECTED_UPDATE = "prop_hash_tag_selected_update";
    public static final String PROP_BGM_DOWNLOAD_PROGRESS_UPDATE = "prop_bgm_download_progress_update";
    public static final String PROP_BGM_DOWNLOAD_STATE_UPDATE = "prop_bgm_download_state_update";

    public static final String VM_EVENT_PUBLISH_SUCCESS = "vm_ev_publish_success";
    public static final String VM_EVENT_PUBLISH_FAILURE = "vm_ev_publish_failure";
    public static final String VM_EVENT_GET_AUDIO_FILE_SAMPLE = "vm_ev_get_audio_file_sample";
    public static final String VM_EVENT_REFRESH_HASH_TAG_START = "vm_ev_refresh_hash_tag_start";
    public static final String VM_EVENT_REFRESH_HASH_TAG_SUCCESS = "vm_ev_refresh_hash_tag_success";
    public static final String VM_EVENT_REFRESH_HASH_TAG_FAILURE = "vm_ev_refresh_hash_tag_failure";
    public static final String VM_EVENT_PLAY_START = "vm_ev_play_start";
    public static final String VM_EVENT_PLAY_STOP = "vm_ev_play_stop";
    public static final String VM_EVENT_BGM_LIST_EMPTY = "vm_ev_bgm_list_empty";
    public static final String VM_EVENT_HASH_TAG_LIST_EMPTY = "vm_ev_hash_tag_list_empty";
    public static final String VM_EVENT_CLEAR_TEXT = "vm_ev_clear_text";

    /**
     * Parameter key under which the background music path is handed to the shuoshuo_edit play
     * channel.
     */
    private static final String EDIT_PLAY_BGM_ID = "id_edit_play_bgm";

    /**
     * Index into recordBgMusicList of the selected music; the download callbacks look it up to
     * find the item they should update.
     */
    private int mBgmSelectedPosition = INVALID_POSITION;

    private int mEffectSelectedPosition = INVALID_POSITION;

    private int mHashTagSelectedPosition = INVALID_POSITION;

    private InitConfigData mInitConfigData;

    private GetAudioFileSampleTask mGetAudioFileSampleTask;

    private AudioInfo mAudioInfo;

    private VoiceManager mCommonRecordUploadController;

    private MusicDownloadManager mBgmDownloadManager;

    /**
     * Item whose download has started, so that the next music click can mark it with state 4 once
     * it is abandoned.
     */
    private RecordBgMusicInfo mCurDownloadBgmInfo;

    /**
     * The effect list holds voiceTuningId 1, 2 and 3 at positions 0, 1 and 2; the effect click
     * handler and initViewStatus rely on this layout.
     */
    private List<EffectItemInfo> mEffectInfoList = new ArrayList<EffectItemInfo>() {
        {
            add(new EffectItemInfo(1, "原声", R.drawable.icon_effect_original));
            add(new EffectItemInfo(2, "大叔", R.drawable.icon_effect_sunshine_male));
            add(new EffectItemInfo(3, "少女", R.drawable.icon_effect_clear_female));
        }
    };

    public ShuoshuoEditViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        super.onCreate(owner);
        // The config must be loaded first, because the next two calls read its music and tag
        // lists.
        getInitConfigData();
        registerViewEventHandlers();
        initViewStatus();
    }

    /**
     * Sets up the three lists and binds every click handler; when no config is cached at all,
     * neither list is set and no empty event is fired.
     */
    private void registerViewEventHandlers() {
        if (mInitConfigData != null) {
            if (mInitConfigData.recordBgMusicList != null) {
                setBindingValue(KEY_BGM_LIST, ListSetUpdate.of(mInitConfigData.recordBgMusicList));
            } else {
                fireEvent(VM_EVENT_BGM_LIST_EMPTY);
            }

            if (mInitConfigData.recordHashTagList != null) {
                setBindingValue(KEY_HASH_TAG_LIST, ListSetUpdate.of(mInitConfigData.recordHashTagList));
            } else {
                fireEvent(VM_EVENT_HASH_TAG_LIST_EMPTY);
            }
        }

        setBindingValue(KEY_EFFECT_LIST, ListSetUpdate.of(mEffectInfoList));

        // Stops any playback first, records the chosen music in AudioInfo, then swaps the selected
        // flag from the old item to the new one.
        bindListItemViewEventHandler(VIEW_EVENT_BGM_ITEM_CLICK, (viewId, position, extra1, extra2) -> {
            stopPlay();

            RecordBgMusicInfo bgmInfo = mInitConfigData.recordBgMusicList.get(position);
            mAudioInfo.bgMusicId = bgmInfo.musicId;
            mAudioInfo.bgMusicUrl = bgmInfo.resUrl;
            if (mBgmSelectedPosition != INVALID_POSITION) {
                RecordBgMusicInfo lastBgmInfo = mInitConfigData.recordBgMusicList.get(mBgmSelectedPosition);
                lastBgmInfo.isSelected = false;
                setBindingValue(KEY_BGM_LIST, UpdateSingle.ofValue(lastBgmInfo));
            }
            mBgmSelectedPosition = position;
            bgmInfo.isSelected = true;
            setBindingValue(KEY_BGM_LIST, UpdateSingle.ofValue(bgmInfo));

            handleBgmListItemClick(bgmInfo);
        });

        // Maps the clicked position to a tuning id, e.g. position 1 gives voiceTuningId 2;
        // positions 0 and anything unexpected give 1. The effect is applied to the voice
        // controller, the selection mark moves, and playback restarts so the user hears the
        // change.
        bindListItemViewEventHandler(VIEW_EVENT_EFFECT_ITEM_CLICK, (viewId, position, extra1, extra2) -> {
            stopPlay();

            switch (position) {
                case 1:
                    mAudioInfo.voiceTuningId = 2;
                    break;
                case 2:
                    mAudioInfo.voiceTuningId = 3;
                    break;
                case 0:
                default:
                    mAudioInfo.voiceTuningId = 1;
            }
            mCommonRecordUploadController.setEffect(mAudioInfo.voiceTuningId, false);
            if (mEffectSelectedPosition != INVALID_POSITION) {
                EffectItemInfo effectInfo = mEffectInfoList.get(mEffectSelectedPosition);
                effectInfo.isSelected = false;
                setBindingValue(KEY_EFFECT_LIST, UpdateSingle.ofValue(effectInfo));
            }
            mEffectSelectedPosition = position;
            EffectItemInfo effectInfo = mEffectInfoList.get(mEffectSelectedPosition);
            effectInfo.isSelected = true;
            setBindingValue(KEY_EFFECT_LIST, UpdateSingle.ofValue(effectInfo));

            startPlay();
        });

        // Only changes the selection and AudioInfo.tagId; unlike the other two lists, it neither
        // stops nor starts playback.
        bindListItemViewEventHandler(VIEW_EVENT_HASH_TAG_ITEM_CLICK, (viewId, position, extra1, extra2) -> {
            RecordHashTagInfo hashTagInfo = mInitConfigData.recordHashTagList.get(position);
            mAudioInfo.tagId = hashTagInfo.hashTagId;
            if (mHashTagSelectedPosition != INVALID_POSITION) {
                RecordHashTagInfo lastHashTagInfo = mInitConfigData.recordHashTagList.get(mHashTagSelectedPosition);
                lastHashTagInfo.isSelected = false;
                setBindingValue(KEY_HASH_TAG_LIST, UpdateSingle.ofValue(lastHashTagInfo));
            }
            mHashTagSelectedPosition = position;
            hashTagInfo.isSelected = true;
            setBindingValue(KEY_HASH_TAG_LIST, UpdateSingle.ofValue(hashTagInfo));
        });

        bindViewEventHandler(VIEW_EVENT_REFRESH_HASH_TAG_CLICK, (viewId, extra) -> {
            refreshHashTagList();
        });

        bindViewEventHandler(VIEW_EVENT_CLEAR_TEXT_CLICK, (viewId, extra) -> {
            fireEvent(VM_EVENT_CLEAR_TEXT);
        });
    }

    /**
     * Each callback reads the currently selected music and acts only when its resUrl equals the
     * callback's URL. Events from a download that a later click has replaced therefore never touch
     * the newly selected item. State 3 is set on start, 1 on success, 2 on failure and 4 on
     * cancel.
     */
    MusicDownloadManager.OnMusicDownloadListener onMusicDownloadListener =
            new MusicDownloadManager.OnMusicDownloadListener() {
        @Override
        public void onStart(String resUrl, String filePath) {
            RecordBgMusicInfo recordBgMusicInfo = mInitConfigData.recordBgMusicList.get(mBgmSelectedPosition);
            if (recordBgMusicInfo.resUrl != null && recordBgMusicInfo.resUrl.equals(resUrl)) {
                recordBgMusicInfo.downloadState = 3;
                setBindingValue(KEY_BGM_LIST, UpdateSingle.ofValue(recordBgMusicInfo));
                mCurDownloadBgmInfo = recordBgMusicInfo;
            }
        }

        @Override
        public void onUpdateProgress(String resUrl, String filePath, int progress) {
            RecordBgMusicInfo recordBgMusicInfo = mInitConfigData.recordBgMusicList.get(mBgmSelectedPosition);
            if (recordBgMusicInfo.resUrl != null && recordBgMusicInfo.resUrl.equals(resUrl)) {
                recordBgMusicInfo.downloadProgress = progress;
                setBindingValue(KEY_BGM_LIST, UpdateSingle.ofValue(recordBgMusicInfo));
            }
        }

        @Override
        public void onSuccess(String resUrl, String filePath) {
            RecordBgMusicInfo recordBgMusicInfo = mInitConfigData.recordBgMusicList.get(mBgmSelectedPosition);
            if (recordBgMusicInfo.resUrl != null && recordBgMusicInfo.resUrl.equals(resUrl)) {
                recordBgMusicInfo.downloadState = 1;
                setBindingValue(KEY_BGM_LIST, UpdateSingle.ofValue(recordBgMusicInfo));
                // Playback with the music starts only once its file is fully downloaded.
                startPlay();
            }
        }

        @Override
        public void onFailure(String resUrl, String filePath, Throwable error) {
            RecordBgMusicInfo recordBgMusicInfo = mInitConfigData.recordBgMusicList.get(mBgmSelectedPosition);
            if (recordBgMusicInfo.resUrl != null && recordBgMusicInfo.resUrl.equals(resUrl)) {
                recordBgMusicInfo.downloadState = 2;
                setBindingValue(KEY_BGM_LIST, UpdateSingle.ofValue(recordBgMusicInfo));
            }
        }

        @Override
        public void onCancel(String resUrl, String filePath) {
            RecordBgMusicInfo recordBgMusicInfo = mInitConfigData.recordBgMusicList.get(mBgmSelectedPosition);
            if (recordBgMusicInfo.resUrl != null && recordBgMusicInfo.resUrl.equals(resUrl)) {
                recordBgMusicInfo.downloadState = 4;
                setBindingValue(KEY_BGM_LIST, UpdateSingle.ofValue(recordBgMusicInfo));
            }
        }
    };

    /**
     * Creates the download manager lazily on the first click, then marks any download still
     * tracked as abandoned (state 4) before it starts a new one.
     */
    private void handleBgmListItemClick(RecordBgMusicInfo recordBgMusicInfo) {
        if (mBgmDownloadManager == null) {
            mBgmDownloadManager = MusicDownloadManager.create(onMusicDownloadListener);
        }

        if (mCurDownloadBgmInfo != null) {
            mCurDownloadBgmInfo.downloadState = 4;
            setBindingValue(KEY_BGM_LIST, UpdateSingle.ofValue(mCurDownloadBgmInfo));
            mCurDownloadBgmInfo = null;
        }

        // With no URL there is nothing to download, so playback starts at once; otherwise it waits
        // for onSuccess.
        if (TextUtils.isEmpty(recordBgMusicInfo.resUrl)) {
            startPlay();
        } else {
            // 下载中
            mBgmDownloadManager.startDownload(recordBgMusicInfo.resUrl, getBgmFilePath(recordBgMusicInfo));
        }
    }

    /**
     * Builds the local file name from the music id, the title and the extension of the URL without
     * its query. For example, musicId 7, title Rain and resUrl a/b.mp3?x=1 give 7_Rain.mp3 in the
     * bgm directory. The path is also stored in filePath.
     */
    private String getBgmFilePath(RecordBgMusicInfo recordBgMusicInfo) {
        String resUrl = getRealBgmResUrl(recordBgMusicInfo.resUrl);
        if (TextUtils.isEmpty(resUrl)) {
            return "";
        }
        String bgFileName = new StringBuilder(recordBgMusicInfo.musicId + "_")
                .append(recordBgMusicInfo.title)
                .append(resUrl.substring(resUrl.lastIndexOf(".")))
                .toString();
        File bgmFile = new File(FileUtils.getDir(getApplication(), "bgm"), bgFileName);
        recordBgMusicInfo.filePath = bgmFile.getPath();
        return bgmFile.getPath();
    }

    /**
     * Runs only when a voice controller exists and its player is idle. It stops the voice
     * playback, then sends the selected music to the play channel, looping at volume 0.3.
     */
    private void startPlay() {
        if (mCommonRecordUploadController != null && !mCommonRecordUploadController.isPlayerBusy()) {
            mCommonRecordUploadController.stopPlayback();
            if (mBgmSelectedPosition != INVALID_POSITION) {
                RecordBgMusicInfo recordBgMusicInfo = mInitConfigData.recordBgMusicList.get(mBgmSelectedPosition);
                // The file path is filled lazily for items chosen before any download set it, e.g.
                // those restored by initViewStatus.
                if (TextUtils.isEmpty(recordBgMusicInfo.filePath)) {
                    getBgmFilePath(recordBgMusicInfo);
                }
                String playPath;
                if (TextUtils.isEmpty(recordBgMusicInfo.filePath)) {
                    playPath = getRealBgmResUrl(recordBgMusicInfo.resUrl);
                } else {
                    playPath = recordBgMusicInfo.filePath;
                }
                // When resUrl is empty, both filePath and the stripped URL are empty, so no play
                // command is sent.
                if (!TextUtils.isEmpty(playPath)) {
                    PlayCommand.create("shuoshuo_edit")
                            .setLoop(true)
                            .addNonEmptyParam(EDIT_PLAY_BGM_ID, playPath)
                            .setVolume(0.3f)
                            .send();
                }
            }
        }
    }

    /**
     * For example, song.mp3?t=5 has its ? at index 8, so song.mp3 is returned; a URL without ?
     * comes back unchanged and null or empty gives "".
     */
    private String getRealBgmResUrl(String resUrl) {
        if (TextUtils.isEmpty(resUrl)) {
            return "";
        }
        // strip the query part, if any
        int queryIndex = resUrl.indexOf("?");
        return queryIndex < 0 ? resUrl : resUrl.substring(0, queryIndex);
    }

    /**
     * Pauses both the voice player and the music channel, and only while the player is busy, so
     * calling it when idle does nothing.
     */
    private void stopPlay() {
        if (mCommonRecordUploadController != null && mCommonRecordUploadController.isPlayerBusy()) {
            mCommonRecordUploadController.pausePlayer();
            PlayCommand.create("shuoshuo_edit")
                    .pause()
                    .send();
        }
    }

    /**
     * Sends the recognised text and the ids of the tags now shown, so the server can return a new
     * set.
     */
    @SuppressLint("CheckResult")
    private void refreshHashTagList() {
        fireEvent(VM_EVENT_REFRESH_HASH_TAG_START);

        List<Integer> hashTagIdList = new ArrayList<>();
        for (RecordHashTagInfo hashTagInfo: mInitConfigData.recordHashTagList) {
            hashTagIdList.add(hashTagInfo.hashTagId);
        }
        ApiClient.getInstance().getApiService()
                .refreshHashTagList(mAudioInfo.recognitionText, hashTagIdList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // On success the tag list is replaced, the binding is cleared and then
                    // refilled, and the whole config is written back under the preferences key
                    // that getInitConfigData reads, so later screens start with the new tags.
                    mInitConfigData.recordHashTagList = response.data;
                    fireEvent(VM_EVENT_REFRESH_HASH_TAG_SUCCESS);
                    setBindingValue(KEY_HASH_TAG_LIST, Collections.emptyList());
                    setBindingValue(KEY_HASH_TAG_LIST, ListSetUpdate.of(mInitConfigData.recordHashTagList));
                    PrefsStore.putString(AppContext.getContext(), "key_init_config_data", new Gson().toJson(mInitConfigData));
                }, (e) -> {
                    // Errors reach the view as the failure event, with the throwable attached.
                    fireEvent(VM_EVENT_REFRESH_HASH_TAG_FAILURE, e);
                });
    }

    /**
     * Leaves mInitConfigData null when nothing is cached; later code checks for null only in
     * registerViewEventHandlers and initViewStatus.
     */
    private void getInitConfigData() {
        String initConfigData = PrefsStore.getString2(getApplication(), "key_init_config_data");
        if (!TextUtils.isEmpty(initConfigData)) {
            mInitConfigData = new Gson().fromJson(initConfigData, InitConfigData.class);
        }
    }

    /**
     * Replaces the audio being edited, builds a voice controller for its file, and restarts sample
     * loading. Any earlier sample task is cancelled first so that a stale result cannot arrive
     * after the new one.
     */
    public void setAudioInfo(AudioInfo audioInfo) {
        mAudioInfo = audioInfo;
        initRecorderViewController();

        // get AudioInfo sample data
        if (mGetAudioFileSampleTask != null) {
            mGetAudioFileSampleTask.cancel(true);
        }
        mGetAudioFileSampleTask = new GetAudioFileSampleTask();
        mGetAudioFileSampleTask.execute(audioInfo.filePath);
    }

    /**
     * Restores the selections stored in AudioInfo. Music is matched by bgMusicId and a tag only
     * when tagId is nonzero. An effect is matched and applied only when voiceTuningId is nonzero;
     * otherwise the first effect (id 1) is marked.
     */
    private void initViewStatus() {
        if (mInitConfigData != null) {
            if (mInitConfigData.recordBgMusicList != null) {
                int bgmSize = mInitConfigData.recordBgMusicList.size();
                RecordBgMusicInfo bgmInfo;
                for (int i = 0; i < bgmSize; i++) {
                    bgmInfo = mInitConfigData.recordBgMusicList.get(i);
                    if (bgmInfo.musicId == mAudioInfo.bgMusicId) {
                        mBgmSelectedPosition = i;
                        bgmInfo.isSelected = true;
                        setBindingValue(KEY_BGM_LIST, UpdateSingle.ofValue(bgmInfo));
                        break;
                    }
                }
            }

            if (mAudioInfo.tagId != INVALID_ID && mInitConfigData.recordHashTagList != null) {
                int hashTagSize = mInitConfigData.recordHashTagList.size();
                RecordHashTagInfo hashTagInfo;
                for (int i = 0; i < hashTagSize; i++) {
                    hashTagInfo = mInitConfigData.recordHashTagList.get(i);
                    if (hashTagInfo.hashTagId == mAudioInfo.tagId) {
                        mHashTagSelectedPosition = i;
                        hashTagInfo.isSelected = true;
                        setBindingValue(KEY_HASH_TAG_LIST, UpdateSingle.ofValue(hashTagInfo));
                        break;
                    }
                }
            }
        }

        if (mAudioInfo.voiceTuningId != INVALID_ID && mEffectInfoList != null) {
            mCommonRecordUploadController.setEffect(mAudioInfo.voiceTuningId, false);
            int effectSize = mEffectInfoList.size();
            EffectItemInfo effectInfo;
            for (int i = 0; i < effectSize; i++) {
                effectInfo = mEffectInfoList.get(i);
                if (effectInfo.voiceTuningId == mAudioInfo.voiceTuningId) {
                    mEffectSelectedPosition = i;
                    effectInfo.isSelected = true;
                    setBindingValue(KEY_EFFECT_LIST, UpdateSingle.ofValue(effectInfo));
                    // Returns at the first match; a nonzero id that matches no effect leaves no
                    // effect marked.
                    return;
                }
            }
        } else if (mEffectInfoList != null) {
            EffectItemInfo effectInfo = mEffectInfoList.get(0);
            mEffectSelectedPosition = 0;
            effectInfo.isSelected = true;
            setBindingValue(KEY_EFFECT_LIST, UpdateSingle.ofValue(effectInfo));
        }
    }

    /**
     * The listener turns play state changes into view events. A stop made by the user also pauses
     * the music channel, so the music does not play on without the voice.
     */
    private void initRecorderViewController() {
        mCommonRecordUploadController = VoiceManager.create(getApplication().getApplicationContext(), new File(mAudioInfo.filePath));
        mCommonRecordUploadController.setPlayStateListener(new OnPlayStateListenerAdapter() {
            @Override
            public void onPlayStop(boolean userStop) {
                super.onPlayStop(userStop);
                fireEvent(VM_EVENT_PLAY_STOP, userStop);
                if (userStop) {
                    PlayCommand.create("shuoshuo_edit")
                            .pause()
                            .send();
                }
            }

            @Override
            public void onPlayStart() {
                super.onPlayStart();
                fireEvent(VM_EVENT_PLAY_START);
            }
        });
    }

    /**
     * Reads the audio file's samples on a background thread and delivers them on the main thread
     * through the sample event. A task cancelled with cancel(true) does not reach onPostExecute.
     */
    private class GetAudioFileSampleTask extends AsyncTask<String, Void, short[]> {

        @Override
        protected short[] doInBackground(String... params) {
            return readSamples(params);
        }

        @Override
        protected void onPostExecute(short[] samples) {
            onSamplesReady(samples);
        }

        protected short[] readSamples(String... params) {
            return FileUtils.readAudioSamples(new File(params[0]));
        }

        protected void onSamplesReady(short[] samples) {
            // Runs AsyncTask's own onPostExecute before firing the event.
            super.onPostExecute(samples);
            fireEvent(VM_EVENT_GET_AUDIO_FILE_SAMPLE, samples);
        }
    }

    /**
     * Checks size, then duration, then publish type, and reports only the first one that is zero
     * through the publish failure event before returning false.
     */
    public boolean checkAudioInfo() {
        String errorMessage = null;
        if (mAudioInfo.voiceSize == 0) {
            errorMessage = "voiceSize is required";
        } else if (mAudioInfo.voiceDuration == 0) {
            errorMessage = "voiceDuration is required";
        } else if (mAudioInfo.publishType == 0) {
            errorMessage = "publishType is required";
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            fireEvent(VM_EVENT_PUBLISH_FAILURE, errorMessage);
            return false;
        }
        return true;
    }

    /**
     * Copies the current title binding into AudioInfo before returning it, so callers get the text
     * as it is in the editor now.
     */
    public AudioInfo getAudioInfo() {
        mAudioInfo.title = getBindingValue(KEY_TEXT_TITLE).toString();
        return mAudioInfo;
    }

    /**
     * Releases the voice controller, stops sample loading, releases the download manager and
     * pauses the music channel, so no playback or download outlives the view model.
     */
    @Override
    public void onCleared() {
        super.onCleared();
        if (mCommonRecordUploadController != null) {
            mCommonRecordUploadController.release();
        }

        if (mGetAudioFileSampleTask != null) {
            mGetAudioFileSampleTask.cancel(true);
        }

        if (mBgmDownloadManager != null) {
            mBgmDownloadManager.release();
        }

        PlayCommand.create("shuoshuo_edit").pause().send();
    }

    /**
     * Does no other work and always returns true.
     */
    public boolean onTitleEditorDone(View v) {

        return true;
    }
}
