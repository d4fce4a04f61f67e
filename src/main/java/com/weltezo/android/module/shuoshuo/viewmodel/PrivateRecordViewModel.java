/*
 * Drives a private voice-recording screen. It owns a VoiceManager controller that records, plays
 * back and uploads audio, and turns named view events into controller calls and outgoing vm
 * events. The current recording lives in mAudioInfo, which the recorder's pause and stop callbacks
 * fill in. It is cleared, optionally with its files, after delete, close or exit, or once
 * processing for upload starts. Publishing during a recording sets isPendingPublish so that onStop
 * starts the upload; otherwise the upload starts at once. Recorder and playback callbacks are
 * passed on to optional listeners set by the view, and audition background music is controlled
 * through PlayCommand under one channel name.
 */
package com.weltezo.android.module.shuoshuo.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.au.callevex.PlayCommand;
import com.weltezo.android.manager.VoiceManager;
import com.weltezo.android.player.listener.OnPlayStateListener;
import com.weltezo.android.player.listener.OnPlayStateListenerAdapter;
import com.weltezo.android.recorder.listener.OnAudioRecordListener;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.recorder.pojo.RecordConstant;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.upload.listener.AudioListenerAdapter;
import com.weltezo.android.upload.pojo.StringHolder;
import com.weltezo.android.util.FileUtils;
import com.melbelio.easylib.base.vm.BaseViewModel;

import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.EasyPermissions;

public class PrivateRecordViewModel extends BaseViewModel {

    /**
     * Event names the view sends in; each one gets a handler in registerViewEventHandlers.
     */
    public static final String VIEW_EVENT_RECORD_CLICK = "view_ev_record_click";
    public static final String VIEW_EVENT_DELETE_CLICK = "view_ev_delete_click";
    public static final String VIEW_EVENT_PUBLISH_CLICK = "view_ev_publish_click";
    public static final String VIEW_EVENT_CLOSE_CLICK = "view_ev_close_click";
    public static final String VIEW_EVENT_AUDITION_CLICK = "view_ev_audition_click";
    public static final String VIEW_EVENT_EDIT_CLICK = "view_ev_edit_click";
    public static final String VIEW_EVENT_EXIT_AUDITION = "view_ev_exit_audition";

    /**
     * Event names this view model fires back to the view.
     */
    public static final String VM_EVENT_RECORD_CLICK = "vm_ev_record_click";
    public static final String VM_EVENT_DELETE_RESULT = "vm_ev_delete_result";
    public static final String VM_EVENT_PUBLISH_START = "vm_ev_publish_start";
    public static final String VM_EVENT_CLOSE = "vm_ev_close";
    public static final String VM_EVENT_AUDITION_START = "vm_ev_audition_start";
    public static final String VM_EVENT_AUDITION_FINISH = "vm_ev_audition_finish";
    public static final String VM_EVENT_REQUEST_RECORD_PERMISSIONS = "vm_ev_request_record_permissions";
    public static final String VM_EVENT_START_PROCESS_FILE = "vm_ev_start_process_file";
    public static final String VM_EVENT_EDIT_CLICK = "vm_ev_edit_click";
    public static final String VM_EVENT_START_RECORD_REACHED_MAX_LENGTH_ERROR = "vm_ev_start_record_reached_max_length_error";
    private static final String PRIVATE_RECORD_PLAY_BGM_ID = "id_private_record_play_bgm";
    /**
     * A voiceTuningId equal to this means no voice effect, so setAudioInfo skips setEffect.
     */
    private static final int INVALID_POSITION = 0;

    private VoiceManager mCommonRecordUploadController;
    private AudioInfo mAudioInfo;
    private int mShuoshuoType;
    /**
     * Set when publish is clicked during a recording; cleared when a new recording starts and
     * after onStop has started the upload.
     */
    private boolean isPendingPublish;
    private OnAudioRecordListener mAudioRecordListener;
    private OnPlayStateListenerAdapter mPlayStateListenerAdapter;

    /**
     * Upload callback set on the controller. When processing yields a path, it posts the path on
     * the EventBus, hands it to upload with this same listener, and clears state while keeping the
     * recorded files on disk.
     */
    private AudioListenerAdapter mAudioUploadWrapperListener = new AudioListenerAdapter() {
        @Override
        public void onProcessStart(final String path) {
            super.onProcessStart(path);
            EventBus.getDefault().post(new StringHolder(path));
            mCommonRecordUploadController.upload(path, mAudioUploadWrapperListener);
            // After this mAudioInfo is null, and isPublished then returns true.
            clear(false);
        }
    };

    public PrivateRecordViewModel(@NonNull Application application) {
        super(application);
    }


    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        super.onCreate(owner);
        // If the controller cannot be created, no handlers are bound; onPermissionsGranted later
        // re-creates only the controller, not the handlers.
        boolean initSucc = initRecorderViewController();
        if (initSucc) {
            registerViewEventHandlers();
        }
    }

    private void registerViewEventHandlers() {
        // Toggle for the record button. VM_EVENT_RECORD_CLICK always fires first. Without
        // permissions the view is only asked to request them. While recording, the click stops the
        // recording. Otherwise it starts or resumes, unless audio is playing and the recording is
        // finished, which is reported as the max-length error.
        bindViewEventHandler(VIEW_EVENT_RECORD_CLICK, (sender, data) -> {
            fireEvent(VM_EVENT_RECORD_CLICK);
            if (EasyPermissions.hasPermissions(getApplication(), RecordConstant.PERMISSIONS)) {
                if (!mCommonRecordUploadController.isRecording()) {
                    if (!mCommonRecordUploadController.isPlayingAudio()) {
                        // The record-click statistic is sent only when no audio is playing.
                        clickRecordStat();
                    }
                    if (mCommonRecordUploadController.isPlayingAudio() && mCommonRecordUploadController.isRecordFinished()) {
                        fireEvent(VM_EVENT_START_RECORD_REACHED_MAX_LENGTH_ERROR);
                    } else {
                        startRecording();
                    }
                } else {
                    stopRecording();
                }
            } else {
                fireEvent(VM_EVENT_REQUEST_RECORD_PERMISSIONS);
            }
        });

        // Pauses an active or paused recording, stops audition, reports the controller's isPlaying
        // result, then clears state and deletes the recorded files.
        bindViewEventHandler(VIEW_EVENT_DELETE_CLICK, (sender, data) -> {
            if (mCommonRecordUploadController.isRecording() || mCommonRecordUploadController.isRecordPaused()) {
                mCommonRecordUploadController.pauseRecording();
            }

            exitAudition();

            fireEvent(VM_EVENT_DELETE_RESULT, mCommonRecordUploadController.isPlaying());
            clear(true);
        });

        bindViewEventHandler(VIEW_EVENT_PUBLISH_CLICK, (sender, data) -> {
            if (mCommonRecordUploadController.isRecording() || mCommonRecordUploadController.isRecordPaused()) {
                // Publishing continues in onStop once the recorder has produced the file
                mCommonRecordUploadController.resumeRecording();
                isPendingPublish = true;
                fireEvent(VM_EVENT_START_PROCESS_FILE);
            } else {
                // When not recording, mAudioInfo must already hold a recording, because the
                // publish statistic reads its fields before uploading.
                startProcessUploadAndPublish();

                fireEvent(VM_EVENT_PUBLISH_START);
            }

        });

        // Same teardown as exit(), followed by the close event once state is cleared.
        bindViewEventHandler(VIEW_EVENT_CLOSE_CLICK, (sender, data) -> {
            if (mCommonRecordUploadController.isRecording() || mCommonRecordUploadController.isRecordPaused()) {
                mCommonRecordUploadController.pauseRecording();
            }
            exitAudition();
            mCommonRecordUploadController.isPlaying();
            clear(true);
            fireEvent(VM_EVENT_CLOSE);
        });

        bindViewEventHandler(VIEW_EVENT_AUDITION_CLICK, (sender, data) -> {
            // Audition starts only when the player is not busy. If the recording has background
            // music, it loops at volume 0.1 on the channel that exitAudition and onCleared pause.
            // mAudioInfo must be non-null here.
            if (!mCommonRecordUploadController.isPlayerBusy()) {
                mCommonRecordUploadController.stopPlayback();
                if (mAudioInfo.bgMusicId != 0) {
                    PlayCommand.create("private_shuoshuo")
                            .setLoop(true)
                            .addNonEmptyParam(PRIVATE_RECORD_PLAY_BGM_ID, mAudioInfo.bgMusicUrl)
                            .setVolume(0.1f)
                            .send();
                }
                fireEvent(VM_EVENT_AUDITION_START);
            }
        });
        // Edit is forwarded only when a recording exists.
        bindViewEventHandler(VIEW_EVENT_EDIT_CLICK, (sender, data) -> {
            if (mAudioInfo != null) {
                fireEvent(VM_EVENT_EDIT_CLICK);
            }
        });
        bindViewEventHandler(VIEW_EVENT_EXIT_AUDITION, (sender, data) -> {
            exitAudition();
            fireEvent(VM_EVENT_AUDITION_FINISH);
        });
    }

    /**
     * Pauses both the controller's player and the background music, but only while the player is
     * busy.
     */
    private void exitAudition() {
        if (mCommonRecordUploadController.isPlayerBusy()) {
            mCommonRecordUploadController.pausePlayer();
            PlayCommand.create("private_shuoshuo").pause().send();
        }
    }

    /**
     * Re-creates the controller once permissions arrive and releases any earlier one. The bound
     * handlers read the field on each call, so they use the new controller, but handlers are never
     * bound if creation failed in onCreate.
     */
    public void onPermissionsGranted() {
        if (mCommonRecordUploadController != null) {
            mCommonRecordUploadController.release();
            mCommonRecordUploadController = null;
        }
        initRecorderViewController();
    }


    /**
     * Returns the controller's isPlaying result and clears with file deletion only when it is
     * true; otherwise the recording and its files are kept.
     */
    public boolean deleteAudioFile() {
        if (mCommonRecordUploadController.isRecording() || mCommonRecordUploadController.isRecordPaused()) {
            mCommonRecordUploadController.resumeRecording();
        }
        exitAudition();
        boolean playerIdle = mCommonRecordUploadController.isPlaying();
        if (playerIdle) {
            clear(true);
        }
        return playerIdle;
    }


    /**
     * Leaving the screen: pauses recording, stops audition, then clears state and deletes the
     * recorded files.
     */
    public void exit() {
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

    /**
     * audioInfo must be non-null. The effect is applied only if a controller already exists; a
     * controller created later does not receive it from here.
     */
    public void setAudioInfo(AudioInfo audioInfo) {
        mAudioInfo = audioInfo;
        if (mAudioInfo.voiceTuningId != INVALID_POSITION && mCommonRecordUploadController != null) {
            mCommonRecordUploadController.setEffect(mAudioInfo.voiceTuningId, false);
        }
    }


    /**
     * isDeleteFile removes both the raw file and the effect file. The controller is reset either
     * way, even when no recording is held.
     */
    private void clear(boolean isDeleteFile) {
        if (mAudioInfo != null) {
            if (isDeleteFile) {
                FileUtils.delete(mAudioInfo.filePath);
                FileUtils.delete(mAudioInfo.effectFilePath);
            }
            mAudioInfo = null;
        }
        if (mCommonRecordUploadController != null) {
            mCommonRecordUploadController.reset();
        }
    }

    /**
     * Builds the controller with a recorder listener and a playback listener that pass events on
     * to the view's listeners, then sets the upload callback and enables speech. Any Throwable is
     * printed and swallowed. The result only says whether the field is non-null, so it is true if
     * create succeeded but a later setter threw.
     */
    private boolean initRecorderViewController() {
        try {
            mCommonRecordUploadController =
                    VoiceManager.create(getApplication().getApplicationContext(),
                            3,
                            new OnAudioRecordListener() {
                                @Override
                                public void onAudioFrameCaptured(byte[] frameData) {
                                    if (mAudioRecordListener != null) {
                                        mAudioRecordListener.onAudioFrameCaptured(frameData);
                                    }
                                }

                                @Override
                                public void onStart() {
                                    // A new recording drops any publish request left over from the
                                    // previous one.
                                    isPendingPublish = false;
                                    if (mAudioRecordListener != null) {
                                        mAudioRecordListener.onStart();
                                    }
                                }

                                @Override
                                public void onPause(AudioInfo audioInfo) {
                                    updateAudioInfo(audioInfo);
                                    // publishType is set after updateAudioInfo because that call
                                    // may adopt the recorder's object as mAudioInfo.
                                    mAudioInfo.publishType = mShuoshuoType;
                                    if (mAudioRecordListener != null) {
                                        mAudioRecordListener.onPause(audioInfo);
                                    }
                                }

                                @Override
                                public void onTranscriberResult(String text) {
                                    // A transcription that arrives before any pause or stop has no
                                    // AudioInfo to store into and is dropped.
                                    if (mAudioInfo != null) {
                                        mAudioInfo.recognitionText = text;
                                    }
                                }

                                @Override
                                public void onResume(long startOffset) {
                                    if (mAudioRecordListener != null) {
                                        mAudioRecordListener.onResume(startOffset);
                                    }
                                }

                                @Override
                                public void onStop(AudioInfo audioInfo) {
                                    updateAudioInfo(audioInfo);
                                    mAudioInfo.publishType = mShuoshuoType;
                                    // Completes a publish requested during recording: the stop
                                    // callback delivers the final file, so the upload starts here
                                    // and the flag is reset.
                                    if (isPendingPublish) {
                                        startProcessUploadAndPublish();
                                        fireEvent(VM_EVENT_PUBLISH_START);
                                        isPendingPublish = false;
                                    }
                                    if (mAudioRecordListener != null) {
                                        mAudioRecordListener.onStop(audioInfo);
                                    }
                                }

                                @Override
                                public void onFailure(int error, String info) {
                                    if (mAudioRecordListener != null) {
                                        mAudioRecordListener.onFailure(error, info);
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
                public void onFrameRead(byte[] data, int amplitude) {
                    if (mPlayStateListenerAdapter != null) {
                        mPlayStateListenerAdapter.onFrameRead(data, amplitude);
                    }
                }

                @Override
                public void onPlayStop(boolean isSucc) {
                    // Each playback stop pauses the background music and tells the view that
                    // audition has finished.
                    PlayCommand.create("private_shuoshuo").pause().send();
                    fireEvent(VM_EVENT_AUDITION_FINISH);
                    if (mPlayStateListenerAdapter != null) {
                        mPlayStateListenerAdapter.onPlayStop(isSucc);
                    }
                }
            });
            mCommonRecordUploadController.setUploadCallback(mAudioUploadWrapperListener);
            mCommonRecordUploadController.setSpeechEnabled(true);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return mCommonRecordUploadController != null;
    }

    private void startProcessUploadAndPublish() {
        clickPublishStat();
        // Requires a non-null mAudioInfo, since clickPublishStat reads its fields just before this
        // upload call.
        mCommonRecordUploadController.uploadAudioSegment(mAudioInfo, 1, 0, 0);
    }


    /**
     * The first callback adopts the recorder's object. Later ones copy only the file, size,
     * duration and format fields, so title, music, tuning, publishType and recognition text
     * already on mAudioInfo are kept.
     */
    private void updateAudioInfo(AudioInfo audioInfo) {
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
    }

    public void setAudioRecorderListener(OnAudioRecordListener listener) {
        mAudioRecordListener = listener;
    }

    public void setPlayStateListener(OnPlayStateListenerAdapter listener) {
        mPlayStateListenerAdapter = listener;
    }

    /**
     * A paused recording is resumed instead of starting a new one; nothing happens while already
     * recording or without a controller.
     */
    private void startRecording() {
        if (mCommonRecordUploadController != null) {
            if (mCommonRecordUploadController.isRecordPaused()) {
                mCommonRecordUploadController.resumeRecordingIfPaused();
            } else if (!mCommonRecordUploadController.isRecording()) {
                mCommonRecordUploadController.start();
            }
        }
    }

    private void stopRecording() {
        if (mCommonRecordUploadController != null && mCommonRecordUploadController.isRecording()) {
            mCommonRecordUploadController.stopRecording();
        }
    }

    public void setShuoshuoType(int shuoshuoType) {
        mShuoshuoType = shuoshuoType;
    }

    /**
     * True whenever no recording is held: before anything is recorded, after delete, close or
     * exit, and once upload processing has started.
     */
    public boolean isPublished() {
        return mAudioInfo == null;
    }

    /**
     * Hiding the page stops only an active recording; a paused one is left as it is.
     */
    public void onPageHide() {
        stopRecording();
    }

    @Override
    public void onCleared() {
        // The controller is released and the background-music channel paused even if audition
        // never started.
        super.onCleared();
        if (mCommonRecordUploadController != null) {
            mCommonRecordUploadController.release();
        }
        PlayCommand.create("private_shuoshuo").pause().send();
    }

    private void clickRecordStat() {
        StatTracker.newControlEvent("say_treehole", "centre_record").send2();
    }

    /**
     * Reads several mAudioInfo fields, so it must run while a recording is held.
     */
    private void clickPublishStat() {
        StatTracker.newControlEvent("say_treehole", "record_publish")
                .setIntProperty("qe_flag", 1)
                .setIntProperty("qe_ts", mAudioInfo.voiceDuration)
                .setLongProperty("qe_whine", mAudioInfo.voiceTuningId)
                .setLongProperty("qe_sound", mAudioInfo.bgMusicId)
                .setProperty("qe_title", mAudioInfo.title)
                .setIntProperty("qe_file_size", mAudioInfo.voiceSize)
                .send2();
    }
}
