/*
 * Drives a page where the user steps through a pageable list of speaking materials, records a
 * voice clip for the current one, auditions it with optional looping background music and
 * publishes it through an upload pipeline. The view sends string-keyed events, registered in
 * registerViewEventHandlers, and this class answers through fireEvent with the VM_EVENT keys. A
 * VoiceManager built in initRecorderViewController records and plays; its callbacks fill
 * mAudioInfo, the current recording, and pass on to listeners the page sets. setLoadingState picks
 * the current material after each list load, which fixes the publish type and the record limit;
 * publishing may wait for the recorder's stop callback and ends once upload processing starts and
 * clear(false) drops the recording.
 */
package com.weltezo.android.module.shuoshuo.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.au.callevex.PlayCommand;
import com.weltezo.android.base.ListPageModel;
import com.weltezo.android.base.ListPageViewModel;
import com.weltezo.android.discover.StubPlayable;
import com.weltezo.android.manager.VoiceManager;
import com.weltezo.android.module.shuoshuo.model.ShuoshuoMaterialListModel;
import com.weltezo.android.player.IPlayable;
import com.weltezo.android.player.listener.OnPlayStateListener;
import com.weltezo.android.player.listener.OnPlayStateListenerAdapter;
import com.weltezo.android.player.model.PlayModel;
import com.weltezo.android.polo.MaterialDetailInfo;
import com.weltezo.android.polo.ShuoshuoMaterialInfo;
import com.weltezo.android.recorder.listener.OnAudioRecordListener;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.recorder.pojo.RecordConstant;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.upload.AudioUploadManager;
import com.weltezo.android.upload.listener.AudioListenerAdapter;
import com.weltezo.android.upload.pojo.StringHolder;
import com.weltezo.android.upload.task.AudioTaskImpl;
import com.weltezo.android.util.FileUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 大家录音页
 */
public class PublicRecordViewModel extends ListPageViewModel<ShuoshuoMaterialInfo> {
    public static final String VIEW_EVENT_RECORD_CLICK = "view_ev_record_click";
    public static final String VIEW_EVENT_DELETE_CLICK = "view_ev_delete_click";
    public static final String VIEW_EVENT_PUBLISH_CLICK = "view_ev_publish_click";
    public static final String VIEW_EVENT_CLOSE_CLICK = "view_ev_close_click";
    public static final String VIEW_EVENT_AUDITION_CLICK = "view_ev_audition_click";
    public static final String VIEW_EVENT_EDIT_CLICK = "view_ev_edit_click";
    public static final String VIEW_EVENT_EXIT_AUDITION = "view_ev_exit_audition";
    public static final String VIEW_EVENT_NEXT = "view_ev_next";
    public static final String VIEW_EVENT_VOICE_EFFECT = "view_ev_voice_effect";
    public static final String VIEW_EVENT_PLAY_SHUOSHUO_AUDIO = "view_ev_play_shuoshuo_audio";   //播放说说电台指标
    public static final String VM_EVENT_PUBLISH_START = "vm_ev_publish_start";
    public static final String VM_EVENT_CLOSE = "vm_ev_close";
    public static final String VM_EVENT_DELETE_RESULT = "vm_ev_delete_result";
    public static final String VM_EVENT_AUDITION_START = "vm_ev_audition_start";
    public static final String VM_EVENT_AUDITION_FINISH = "vm_ev_audition_finish";
    public static final String VM_EVENT_GET_MATERIAL_LIST_START = "vm_ev_get_material_list_start";
    public static final String VM_EVENT_GET_MATERIAL_LIST_SUCCESS = "vm_ev_get_material_list_success";
    public static final String VM_EVENT_GET_MATERIAL_LIST_FAILURE = "vm_ev_get_material_list_failure";
    public static final String VM_EVENT_CHANGE_MATERIAL_SUCCESS = "vm_ev_change_material_success";
    public static final String VM_EVENT_EDIT_CLICK = "vm_ev_edit_click";
    public static final String VM_EVENT_START_PROCESS_FILE = "vm_ev_start_process_file";
    public static final String VM_EVENT_START_RECORD_REACHED_MAX_LENGTH_ERROR = "vm_ev_start_record_reached_max_length_error";
    public static final String VM_EVENT_REQUEST_RECORD_PERMISSIONS = "vm_ev_request_record_permissions";
    public static final String VM_EVENT_PLAY_SHUOSHUO_AUDIO_STATE = "vm_ev_play_shuoshuo_audio_state";//回应电台播放状态通知
    private static final String PRIVATE_RECORD_PLAY_BGM_ID = "id_private_record_play_bgm";
    private static final int INVALID_POSITION = 0;

    /**
     * Page-side listener that the recorder callbacks built in initRecorderViewController forward
     * to; it may be null, so each forward is null-checked.
     */
    private OnAudioRecordListener mAudioRecordListener;
    /**
     * Page-side play listener that the VoiceManager play callbacks forward to after doing their
     * own work; may be null.
     */
    private OnPlayStateListenerAdapter mPlayStateListenerAdapter;
    /**
     * Set when publish is pressed while a recording is still open; the recorder's onStop then
     * starts the upload, and onStart clears it again.
     */
    private boolean isPendingPublish;
    private ShuoshuoMaterialListModel mPublicShuoshuoListModel;
    /**
     * Materials of the current list, the same list bound as "dataList" after a successful load, or
     * a one-entry list holding a default material when loading yields nothing.
     */
    private List<ShuoshuoMaterialInfo> mShuoshuoMaterialInfoList;
    /**
     * The material being answered; its type picks mShuoshuoType, and when its type is 1 its
     * talkMaterialInfo is the audio played through mPlayModel.
     */
    private ShuoshuoMaterialInfo mShuoshuoMaterialInfo; // 大家说说素材信息
    private VoiceManager mCommonRecordUploadController;
    /**
     * Publish type sent with the upload, derived from the material type in updateShuoshuoType; 100
     * also shortens the record limit.
     */
    private int mShuoshuoType;
    /**
     * Index of mShuoshuoMaterialInfo inside mShuoshuoMaterialInfoList, reset by setLoadingState
     * and advanced by getNextMaterial.
     */
    private int mCurrentMaterialIndex;
    /**
     * The recording in progress or finished; null means nothing is recorded, and isPublished reads
     * it that way after clear has dropped it.
     */
    private AudioInfo mAudioInfo;
    /**
     * Placeholder item that onStop plays through mPlayModel in place of the talk audio once a
     * type-100 recording has reached its limit.
     */
    private StubPlayable mBuguPlayable = new StubPlayable();
    /**
     * Player for the talk audio of type-1 materials; switchResponsePlaying, onStop and onCleared
     * drive it.
     */
    private PlayModel mPlayModel = new PlayModel<>("public_shuoshuo_play_audio", new PlayModel.SimpleCallback() {

        @Override
        public void onLoadError(IPlayable playable) {

        }

        @Override
        public void onKicked(IPlayable playable) {

        }

        @Override
        public void onPlayableChanged(IPlayable playable) {
            if (playable instanceof MaterialDetailInfo) {
                // Writes the current entry back into its own slot of the bound list when the play
                // model switches to a MaterialDetailInfo item.
                List<ShuoshuoMaterialInfo> dataList = (List<ShuoshuoMaterialInfo>) getValue("dataList");
                if (dataList != null) {
                    dataList.set(mCurrentMaterialIndex, dataList.get(mCurrentMaterialIndex));
                }
            }
        }
    });

    /**
     * Upload callback handed both to setUploadCallback and to each upload call, so a single object
     * sees every stage of a task.
     */
    private AudioListenerAdapter mAudioUploadWrapperListener = new AudioListenerAdapter() {
        @Override
        public void onProcessStart(String taskId) {
            super.onProcessStart(taskId);
            // Only replies to a type-1 material carry a share URL; it is copied into the task
            // before the upload begins.
            if (mShuoshuoMaterialInfo != null && mShuoshuoMaterialInfo.talkMaterialInfo != null && mShuoshuoMaterialInfo.type == 1) {
                //回应电台时把分享链接写入上传任务
                AudioTaskImpl audioTask = AudioUploadManager.getInstance().findTask(taskId);
                if (audioTask != null) {
                    audioTask.getUploadInfo().shareUrl = mShuoshuoMaterialInfo.talkMaterialInfo.shareUrl;
                }
            }
            // Announces the new task id on the default EventBus to any subscriber of StringHolder.
            EventBus.getDefault().post(new StringHolder(taskId));
            mCommonRecordUploadController.upload(taskId, mAudioUploadWrapperListener);
            // Drops the recording but keeps its files, since the upload still reads them; from
            // here isPublished returns true.
            clear(false);
        }
    };

    public PublicRecordViewModel(@NonNull Application application) {
        super(application);
        // Starts with an empty bound list so getValue("dataList") is non-null before the first
        // load finishes.
        setBindingValue("dataList", Collections.emptyList());
    }

    @Override
    protected ListPageModel model() {
        return mPublicShuoshuoListModel;
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        super.onCreate(owner);
        // Handlers use the controller on every event, so they are only registered when a
        // VoiceManager could be built.
        if (initRecorderViewController()) {
            registerViewEventHandlers();
        }
        // model() returns this field, so it is set before loadShuoshuoMaterialList starts the
        // refresh.
        mPublicShuoshuoListModel = new ShuoshuoMaterialListModel();
        loadShuoshuoMaterialList();
    }

    private void registerViewEventHandlers() {
        //开始，暂停录音
        PublicRecordViewModel self = this;
        bindViewEventHandler(VIEW_EVENT_RECORD_CLICK, (eventKey, data) -> {
            // Without record permission no recording starts; the page is asked to request it, and
            // onPermissionsGranted later rebuilds the controller.
            if (EasyPermissions.hasPermissions(getApplication(), RecordConstant.PERMISSIONS)) {
                if (!mCommonRecordUploadController.isRecording()) {
                    // Any talk audio playing is stopped before the microphone starts.
                    self.stopResponsePlay();
                    // A finished recording that has reached its limit cannot be extended, so the
                    // page shows an error instead of starting again.
                    if (mCommonRecordUploadController.isPlayingAudio() && mCommonRecordUploadController.isRecordFinished()) {
                        fireEvent(VM_EVENT_START_RECORD_REACHED_MAX_LENGTH_ERROR);
                    } else {
                        // startRecording resumes a paused recording or starts a new one.
                        startRecording();
                    }
                } else {
                    stopRecording();
                }
            } else {
                fireEvent(VM_EVENT_REQUEST_RECORD_PERMISSIONS);
            }
        });
        //删除录音
        bindViewEventHandler(VIEW_EVENT_DELETE_CLICK, (eventKey, data) -> {
            // Pauses an open recording first, then leaves audition, reports whether playback was
            // on, and deletes the files through clear(true).
            if (mCommonRecordUploadController.isRecording() || mCommonRecordUploadController.isRecordPaused()) {
                mCommonRecordUploadController.pauseRecording();
            }
            exitAudition();
            boolean isPlaying = mCommonRecordUploadController.isPlaying();
            fireEvent(VM_EVENT_DELETE_RESULT, isPlaying);
            clear(true);
        });
        //发布上传说说
        bindViewEventHandler(VIEW_EVENT_PUBLISH_CLICK, (eventKey, data) -> {
            // While a recording is still open the upload cannot start yet: isPendingPublish is set
            // and onStop runs startProcessUploadAndPublish once the recorder delivers the final
            // AudioInfo.
            if (mCommonRecordUploadController.isRecording() || mCommonRecordUploadController.isRecordPaused()) {
                isPendingPublish = true;
                mCommonRecordUploadController.resumeRecording();
                fireEvent(VM_EVENT_START_PROCESS_FILE);
            } else {
                // With the recording already closed, processing and upload start at once.
                startProcessUploadAndPublish();
                fireEvent(VM_EVENT_PUBLISH_START);
            }
        });

        //关闭页面
        bindViewEventHandler(VIEW_EVENT_CLOSE_CLICK, (eventKey, data) -> {
            // Same teardown as deleting, including removal of the files, before the page is told
            // to close.
            if (mCommonRecordUploadController.isRecording() || mCommonRecordUploadController.isRecordPaused()) {
                mCommonRecordUploadController.pauseRecording();
            }
            exitAudition();
            mCommonRecordUploadController.isPlaying();
            clear(true);
            fireEvent(VM_EVENT_CLOSE);
        });
        //试听
        bindViewEventHandler(VIEW_EVENT_AUDITION_CLICK, (eventKey, data) -> {
            // A tap while the player is already busy is ignored.
            if (mCommonRecordUploadController.isPlayerBusy()) {
                return;
            }
            mCommonRecordUploadController.stopPlayback();

            // Needs a recording in mAudioInfo; a bgMusicId of 0 means no background track,
            // otherwise the track loops under the clip at volume 0.1 on the "public_shuoshuo"
            // channel that exitAudition and onPlayStop later pause.
            if (mAudioInfo.bgMusicId != 0) {
                PlayCommand.create("public_shuoshuo")
                        .setLoop(true)
                        .addNonEmptyParam(PRIVATE_RECORD_PLAY_BGM_ID, mAudioInfo.bgMusicUrl)
                        .setVolume(0.1f)
                        .send();
            }
            fireEvent(VM_EVENT_AUDITION_START);
        });
        //修改录音
        bindViewEventHandler(VIEW_EVENT_EDIT_CLICK, (eventKey, data) -> {
            // Editing is only offered once a recording exists.
            if (mAudioInfo != null) {
                fireEvent(VM_EVENT_EDIT_CLICK);
            }
        });
        //退出试听
        bindViewEventHandler(VIEW_EVENT_EXIT_AUDITION, (eventKey, data) -> {
            exitAudition();
            fireEvent(VM_EVENT_AUDITION_FINISH);
        });
        //下一条
        bindViewEventHandler(VIEW_EVENT_NEXT, (eventKey, data) -> {
            // Moves to the next material, or loads more when the end of the list is reached.
            getNextMaterial();
        });
        //声音特效
        bindViewEventHandler(VIEW_EVENT_VOICE_EFFECT, (effectType, extra) -> {
            stopResponsePlay();
            // Maps the effect choice to a tuning id: 1 gives 2, 2 gives 3, and anything else gives
            // 1; the id stays in mAudioInfo so it goes out with the upload and the stats.
            switch ((int) effectType) {
                case 1:
                    mAudioInfo.voiceTuningId = 2L;
                    break;

                case 2:
                    mAudioInfo.voiceTuningId = 3L;
                    break;

                default:
                    mAudioInfo.voiceTuningId = 1L;
                    break;
            }
            // Applies the chosen tuning to the recorder with the flag true; setAudioInfo applies a
            // restored tuning with the flag false.
            mCommonRecordUploadController.setEffect(mAudioInfo.voiceTuningId, true);
        });

        //说说电台回应播放
        bindListItemViewEventHandler(VIEW_EVENT_PLAY_SHUOSHUO_AUDIO, new ListItemViewEventHandler<ShuoshuoMaterialInfo>() {
            @Override
            public void onListItemViewEvent(String eventKey, int index, ShuoshuoMaterialInfo item, Object data) {
                handlePlayShuoshuoAudio(eventKey, index, item, data);
            }

            public void handlePlayShuoshuoAudio(String eventKey, int index, ShuoshuoMaterialInfo item, Object obj) {
                // Pauses any audition first; while recording, the talk audio is not toggled, so it
                // cannot play into the microphone.
                if (mCommonRecordUploadController.isPlayerBusy()) {
                    mCommonRecordUploadController.pausePlayer();
                }
                if (mCommonRecordUploadController.isRecording()) {
                    return;
                }
                switchResponsePlaying();
            }
        });
    }

    @Override
    protected void setLoadingState(State state) {
        super.setLoadingState(state);
        // Runs the base class's state change first, then updates the current material from the
        // list it has just bound.
        switch (state) {
            case STATE_NO_DATA:
            case STATE_REFRESH_ERROR:
            case STATE_ERROR:
                List<ShuoshuoMaterialInfo> dataList = (List<ShuoshuoMaterialInfo>) getValue("dataList");
                // When nothing was ever loaded a default material is put in as the only entry and
                // reported as a success, so the page always has something to answer; if earlier
                // pages exist, the failure is reported and the old list stays.
                if (dataList == null || dataList.isEmpty()) {
                    mShuoshuoMaterialInfo = mPublicShuoshuoListModel.createDefaultMaterial();
                    if (mShuoshuoMaterialInfoList == null) {
                        mShuoshuoMaterialInfoList = new ArrayList<>();
                    } else {
                        mShuoshuoMaterialInfoList.clear();
                    }
                    mShuoshuoMaterialInfoList.add(mShuoshuoMaterialInfo);
                    setBindingValue("dataList", mShuoshuoMaterialInfoList);
                    updateShuoshuoType();
                    updateMaxRecordDuration();
                    fireEvent(VM_EVENT_GET_MATERIAL_LIST_SUCCESS, mShuoshuoMaterialInfo);
                } else {
                    fireEvent(VM_EVENT_GET_MATERIAL_LIST_FAILURE);
                }
                break;
            case STATE_SUCCESS:
            case STATE_NO_MORE_DATA:
                // Places the index at the start of the newly loaded block: with a page size of 10
                // and getPageIndex returning 3, the index is (3 - 2) * 10 = 10.
                if (mPublicShuoshuoListModel.isFirstPage()) {
                    mCurrentMaterialIndex = 0;
                } else {
                    mCurrentMaterialIndex = (mPublicShuoshuoListModel.getPageIndex() - 2) * mPublicShuoshuoListModel.getPageSize();
                }
                // Expects the bound list to be non-empty and to hold the computed index; get
                // throws otherwise.
                mShuoshuoMaterialInfoList = (List<ShuoshuoMaterialInfo>) getValue("dataList");
                mShuoshuoMaterialInfo = mShuoshuoMaterialInfoList.get(mCurrentMaterialIndex);
                updateShuoshuoType();
                updateMaxRecordDuration();
                // A type-1 material starts its talk audio as soon as it becomes current.
                startResponsePlay();
                fireEvent(VM_EVENT_GET_MATERIAL_LIST_SUCCESS, mShuoshuoMaterialInfo);
                break;
            case STATE_LOAD_MORE_ERROR:
                fireEvent(VM_EVENT_GET_MATERIAL_LIST_FAILURE);
                break;

            default:
                break;
        }
    }

    //自动播放当前说说回应电台
    private void startResponsePlay() {
        // Only type-1 materials with talk info have audio to play; the playing() check keeps the
        // toggle from turning off audio that is already on.
        if (mShuoshuoMaterialInfo == null || mShuoshuoMaterialInfo.type != 1) {
            return;
        }
        if (mShuoshuoMaterialInfo.talkMaterialInfo == null) {
            return;
        }
        if (!mShuoshuoMaterialInfo.talkMaterialInfo.playing()) {
            switchResponsePlaying();
        }
    }

    //关闭当前说说回应电台音效
    public void stopResponsePlay() {
        // Mirror of startResponsePlay: toggles only when the talk audio of a type-1 material is
        // playing, so calling it at any time is harmless.
        if (mShuoshuoMaterialInfo == null || mShuoshuoMaterialInfo.type != 1) {
            return;
        }
        if (mShuoshuoMaterialInfo.talkMaterialInfo == null) {
            return;
        }
        if (mShuoshuoMaterialInfo.talkMaterialInfo.playing()) {
            switchResponsePlaying();
        }
    }

    //打开（关闭开启）说说回应电台播放开关
    private void switchResponsePlaying() {
        // Both starting and stopping come here; callers choose by checking playing() first.
        if (mShuoshuoMaterialInfo == null || mShuoshuoMaterialInfo.type != 1) {
            return;
        }

        mPlayModel.playItem(mShuoshuoMaterialInfo.talkMaterialInfo);

        // Sends a single-item update so only the list row of this material rebinds to show its new
        // play state.
        setBindingValue("dataList", UpdateSingle.ofValue(mShuoshuoMaterialInfo));
    }

    //退出试听
    private void exitAudition() {
        // Pauses both the recorded clip and the looping background track sent by the audition
        // handler.
        if (mCommonRecordUploadController.isPlayerBusy()) {
            mCommonRecordUploadController.pausePlayer();
            PlayCommand.create("public_shuoshuo")
                    .pause()
                    .send();
        }
    }

    public void onPageHide() {
        // Leaving the page silences the talk audio and closes any recording.
        stopResponsePlay();
        stopRecording();
    }

    // 素材类型 -> 发布类型
    private void updateShuoshuoType() {
        // Material type to publish type: 5 gives 10, 6 gives 11, 1 gives 100, any other type gives
        // 12. mShuoshuoMaterialInfo must be non-null here.
        if (mShuoshuoMaterialInfo.type == 5) {
            mShuoshuoType = 10;
        } else if (mShuoshuoMaterialInfo.type == 6) {
            mShuoshuoType = 11;
        } else if (mShuoshuoMaterialInfo.type == 1) {
            mShuoshuoType = 100;
        } else {
            mShuoshuoType = 12;
        }
    }

    /**
     * Type 100 gets a record parameter of 60000, every other type 120000; skipped when no
     * controller exists, as when initRecorderViewController failed.
     */
    private void updateMaxRecordDuration() {
        if (mCommonRecordUploadController == null) {
            return;
        }

        if (mShuoshuoType == 100) {
            mCommonRecordUploadController.setRecordParam(60000);
        } else {
            mCommonRecordUploadController.setRecordParam(120000);
        }
    }

    private void getNextMaterial() {
        // Advances inside the loaded list; e.g. with 3 entries and index 1, index becomes 2, but
        // at index 2 the check 2 < 2 fails and a load starts instead.
        if (mCurrentMaterialIndex < mShuoshuoMaterialInfoList.size() - 1) {
            stopResponsePlay();
            mCurrentMaterialIndex++;
            mShuoshuoMaterialInfo = mShuoshuoMaterialInfoList.get(mCurrentMaterialIndex);
            updateShuoshuoType();
            updateMaxRecordDuration();
            fireEvent(VM_EVENT_CHANGE_MATERIAL_SUCCESS, mShuoshuoMaterialInfo);
            startResponsePlay();
        } else {
            stopResponsePlay();
            fireEvent(VM_EVENT_GET_MATERIAL_LIST_START);
            // With no more pages the list is loaded again from the start; otherwise the next page
            // is appended and setLoadingState moves the index to it.
            if (mPublicShuoshuoListModel == null || !mPublicShuoshuoListModel.hasMore()) {
                loadShuoshuoMaterialList();
            } else {
                loadMoreShuoshuoMaterialList();
            }
        }
    }

    public int getCurrentMaterialIndex() {
        return mCurrentMaterialIndex;
    }

    public ShuoshuoMaterialInfo getCurrentMaterial() {
        // Returns the entry only when at least one more entry follows it; otherwise null.
        if (mShuoshuoMaterialInfoList != null && mShuoshuoMaterialInfoList.size() > mCurrentMaterialIndex + 1) {
            return mShuoshuoMaterialInfoList.get(mCurrentMaterialIndex);
        }
        return null;
    }

    public void onPermissionsGranted() {
        // Replaces the controller built without permission; registered handlers read the field on
        // each event, so they use the new instance.
        if (mCommonRecordUploadController != null) {
            mCommonRecordUploadController.release();
            mCommonRecordUploadController = null;
        }
        initRecorderViewController();
    }

    public boolean deleteAudioFile() {
        // Leaves audition, and deletes the files only when the controller reports it is playing;
        // that result is returned to the caller.
        if (mCommonRecordUploadController.isRecording() || mCommonRecordUploadController.isRecordPaused()) {
            mCommonRecordUploadController.resumeRecording();
        }
        exitAudition();
        boolean isPlaying = mCommonRecordUploadController.isPlaying();
        if (isPlaying) {
            clear(true);
        }
        return isPlaying;
    }

    public void exit() {
        // Same teardown as the close handler, without sending VM_EVENT_CLOSE.
        if (mCommonRecordUploadController.isRecording() || mCommonRecordUploadController.isRecordPaused()) {
            mCommonRecordUploadController.pauseRecording();
        }
        exitAudition();
        mCommonRecordUploadController.isPlaying();
        clear(true);
    }

    public AudioInfo getAudioInfo() {
        return mAudioInfo;
    }

    //编辑
    public void setAudioInfo(AudioInfo audioInfo) {
        mAudioInfo = audioInfo;
        // A tuning id of 0 is left alone; any other restored tuning is put back on the recorder.
        if (mAudioInfo.voiceTuningId != 0 && mCommonRecordUploadController != null) {
            mCommonRecordUploadController.setEffect(mAudioInfo.voiceTuningId, false);
        }
    }

    /**
     * deleteFile true removes both the raw and the effect file; false keeps them for an upload
     * that has just started. The recorder is reset either way.
     */
    private void clear(boolean deleteFile) {
        if (mAudioInfo != null) {
            if (deleteFile) {
                FileUtils.delete(mAudioInfo.filePath);
                FileUtils.delete(mAudioInfo.effectFilePath);
            }
            mAudioInfo = null;
        }
        if (mCommonRecordUploadController != null) {
            mCommonRecordUploadController.reset();
        }
    }

    private boolean initRecorderViewController() {
        try {
            // The recorder callbacks keep mAudioInfo in step and then forward to the listener the
            // page set. The constructor may throw; the error is printed and the result is whether
            // a controller was still assigned.
            mCommonRecordUploadController = VoiceManager.create(getApplication().getApplicationContext(), 3, new OnAudioRecordListener() {
                @Override
                public void onAudioFrameCaptured(byte[] data) {
                    if (mAudioRecordListener != null) {
                        mAudioRecordListener.onAudioFrameCaptured(data);
                    }
                }

                @Override
                public void onStart() {
                    // A new recording start cancels any publish left pending.
                    isPendingPublish = false;
                    if (mAudioRecordListener != null) {
                        mAudioRecordListener.onStart();
                    }
                }

                @Override
                public void onPause(AudioInfo audioInfo) {
                    updateAudioInfo(audioInfo);
                    // The publish type is stamped on every pause and stop, so it follows material
                    // changes made while recording.
                    mAudioInfo.publishType = mShuoshuoType;
                    if (mAudioRecordListener != null) {
                        mAudioRecordListener.onPause(audioInfo);
                    }
                }

                @Override
                public void onTranscriberResult(String msg) {
                    if (mAudioInfo != null) {
                        // Speech recognition text is kept only once a recording exists; it
                        // survives later updateAudioInfo calls, which do not touch it.
                        mAudioInfo.recognitionText = msg;
                    }
                }

                @Override
                public void onResume(long seconds) {
                    if (mAudioRecordListener != null) {
                        mAudioRecordListener.onResume(seconds);
                    }
                }

                @Override
                public void onStop(AudioInfo audioInfo) {
                    updateAudioInfo(audioInfo);
                    // After a type-100 recording hits its limit the play model moves to the stub
                    // item.
                    if (mShuoshuoType == 100 && mCommonRecordUploadController.isRecordFinished()) {
                        mPlayModel.playItem(mBuguPlayable);
                    }
                    mAudioInfo.publishType = mShuoshuoType;
                    // Finishes a publish that was requested while the recording was still open.
                    if (isPendingPublish) {
                        startProcessUploadAndPublish();
                        fireEvent(VM_EVENT_PUBLISH_START);
                    }

                    if (mAudioRecordListener != null) {
                        mAudioRecordListener.onStop(audioInfo);
                    }
                }

                @Override
                public void onFailure(int errCode, String msg) {
                    if (mAudioRecordListener != null) {
                        mAudioRecordListener.onFailure(errCode, msg);
                    }
                }
            });
            mCommonRecordUploadController.setPlayStateListener(new OnPlayStateListener() {
                @Override
                public void onPlayStart() {
                    if (mPlayStateListenerAdapter != null) {
                        mPlayStateListenerAdapter.onPlayStart();
                    }
                }

                @Override
                public void onFrameRead(byte[] audio, int position) {
                    if (mPlayStateListenerAdapter != null) {
                        mPlayStateListenerAdapter.onFrameRead(audio, position);
                    }
                }

                @Override
                public void onPlayStop(boolean isFileEnd) {
                    // When the clip stops, the background track is paused too and the page is told
                    // audition has ended.
                    PlayCommand.create("public_shuoshuo")
                            .pause()
                            .send();
                    fireEvent(VM_EVENT_AUDITION_FINISH);
                    if (mPlayStateListenerAdapter != null) {
                        mPlayStateListenerAdapter.onPlayStop(isFileEnd);
                    }
                }
            });
            // Routes upload progress to mAudioUploadWrapperListener, whose onProcessStart starts
            // the actual upload.
            mCommonRecordUploadController.setUploadCallback(mAudioUploadWrapperListener);
            mCommonRecordUploadController.setSpeechEnabled(true);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return mCommonRecordUploadController != null;
    }

    private void startProcessUploadAndPublish() {
        // talkId stays 0 unless the material is a type-1 reply with talk info; the hashTagId read
        // still needs talkMaterialInfo to be non-null for every type.
        long talkId = 0;
        if (mShuoshuoMaterialInfo != null && mShuoshuoMaterialInfo.type == 1 && mShuoshuoMaterialInfo.talkMaterialInfo != null) {
            talkId = mShuoshuoMaterialInfo.talkMaterialInfo.publishId;
        }
        // The stats event is sent before the upload starts, while mAudioInfo is still set.
        clickPublishStat();
        mCommonRecordUploadController.uploadAudioSegment(mAudioInfo, mShuoshuoType, mShuoshuoMaterialInfo.talkMaterialInfo.hashTagId, talkId);
    }

    private void updateAudioInfo(AudioInfo audioInfo) {
        // The first callback adopts the recorder's object; later ones copy only the file and
        // format fields, so values set through setAudioInfo or the effect handler, such as tuning,
        // background music and title, are kept.
        if (mAudioInfo == null) {
            mAudioInfo = audioInfo;
        } else {
            mAudioInfo.filePath = audioInfo.filePath;
            mAudioInfo.effectFilePath = audioInfo.effectFilePath;
            mAudioInfo.voiceSize = audioInfo.voiceSize;
            mAudioInfo.voiceDuration = audioInfo.voiceDuration;
            mAudioInfo.channels = audioInfo.channels;
            mAudioInfo.clipInfos = audioInfo.clipInfos;
            mAudioInfo.sampleBit = audioInfo.sampleBit;
            mAudioInfo.sampleRate = audioInfo.sampleRate;
        }
        // Tags the recording with the hashtag of the current material when it has talk info.
        if (mShuoshuoMaterialInfo != null && mShuoshuoMaterialInfo.talkMaterialInfo != null) {
            mAudioInfo.tagId = mShuoshuoMaterialInfo.talkMaterialInfo.hashTagId;
            mAudioInfo.tagName = mShuoshuoMaterialInfo.talkMaterialInfo.hashTagName;
        }
    }

    private void loadShuoshuoMaterialList() {
        // Restarts the list from its first page through the base class.
        refresh();
    }

    private void loadMoreShuoshuoMaterialList() {
        // Asks the base class for the next page.
        loadMore();
    }

    public void setAudioRecorderListener(OnAudioRecordListener audioRecorderListener) {
        mAudioRecordListener = audioRecorderListener;
    }

    public void setPlayStateListener(OnPlayStateListenerAdapter playStateListener) {
        mPlayStateListenerAdapter = playStateListener;
    }

    public boolean isRecording() {
        if (mCommonRecordUploadController != null) {
            return mCommonRecordUploadController.isRecording();
        }
        return false;
    }

    public void startRecording() {
        if (mCommonRecordUploadController != null) {
            // A paused recording is resumed; an idle recorder starts a new one; a running one is
            // left as is.
            if (mCommonRecordUploadController.isRecordPaused()) {
                mCommonRecordUploadController.resumeRecordingIfPaused();
            } else if (!mCommonRecordUploadController.isRecording()) {
                mCommonRecordUploadController.start();
            }
        }
    }

    public void stopRecording() {
        // Only a running recording is stopped; the recorder then calls onStop with the final
        // AudioInfo.
        if (mCommonRecordUploadController != null && mCommonRecordUploadController.isRecording()) {
            mCommonRecordUploadController.stopRecording();
        }
    }

    public boolean hasRecorded() {
        if (mCommonRecordUploadController != null) {
            // Reports the controller's isPlayingAudio state.
            return mCommonRecordUploadController.isPlayingAudio();
        }
        return false;
    }

    public boolean isRecordingReachedMaxLength() {
        if (mCommonRecordUploadController != null) {
            // True once the recording has reached its limit, which blocks the record button.
            return mCommonRecordUploadController.isRecordFinished();
        }
        return false;
    }

    public boolean isPublished() {
        // Null also holds before any recording and after delete or close, so this is true in those
        // cases as well.
        return mAudioInfo == null;
    }

    public boolean isPlaying() {
        if (mCommonRecordUploadController != null) {
            // Reports whether the clip player is busy, the same check the audition handler uses.
            return mCommonRecordUploadController.isPlayerBusy();
        }
        return false;
    }

    public void startPlaying() {
        if (mCommonRecordUploadController != null) {
            mCommonRecordUploadController.stopPlayback();
        }
    }

    public void stopPlaying() {
        if (mCommonRecordUploadController != null) {
            mCommonRecordUploadController.pausePlayer();
        }
    }

    @Override
    public void onCleared() {
        super.onCleared();
        // Frees the recorder, pauses the background channel and releases the talk player when the
        // view model goes away.
        if (mCommonRecordUploadController != null) {
            mCommonRecordUploadController.release();
        }
        PlayCommand.create("public_shuoshuo")
                .pause()
                .send();
        if (mPlayModel != null) {
            mPlayModel.pauseCurrent();
            mPlayModel.release();
        }
    }

    private void clickPublishStat() {
        // Needs the material's talk info and a recording; without either no stats event is sent.
        if (mShuoshuoMaterialInfo == null || mShuoshuoMaterialInfo.talkMaterialInfo == null || mAudioInfo == null) {
            return;
        }
        // Sends the publish event with the talk and topic ids, duration, tuning id, background
        // music id, title and file size of the recording.
        StatTracker.newControlEvent("say_open", "record_publish")
                .setLongProperty("qe_speak_id", mShuoshuoMaterialInfo.talkMaterialInfo.publishId)
                .setLongProperty("qe_topic_id", mShuoshuoMaterialInfo.talkMaterialInfo.hashTagId)
                .setIntProperty("qe_flag", 1)
                .setIntProperty("qe_ts", mAudioInfo.voiceDuration)
                .setLongProperty("qe_whine", mAudioInfo.voiceTuningId)
                .setLongProperty("qe_sound", mAudioInfo.bgMusicId)
                .setProperty("qe_title", mAudioInfo.title)
                .setIntProperty("qe_file_size", mAudioInfo.voiceSize)
                .send2();
    }
}
