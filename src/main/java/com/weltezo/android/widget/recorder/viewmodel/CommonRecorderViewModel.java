/*
 * Owns a VoiceManager that records, plays back, applies voice effects to and uploads a single
 * take, and translates between the fragment's view events and VM events. Recorder callbacks store
 * the finished take in mAudioInfo, which the transcriber, delete, upload and effect handlers then
 * read. clear deletes the take's files and resets the controller. The controller stays null if
 * creating it throws, so the public methods check for it; after permissions are granted it is
 * released and rebuilt. Once a recording finishes, a PlayModel plays a placeholder item, and
 * onCleared releases both the PlayModel and the controller.
 */
package com.weltezo.android.widget.recorder.viewmodel;

import android.app.Application;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.discover.StubPlayable;
import com.weltezo.android.manager.VoiceManager;
import com.weltezo.android.player.listener.OnPlayStateListenerAdapter;
import com.weltezo.android.player.model.PlayModel;
import com.weltezo.android.recorder.listener.AudioRecordListenerAdapter;
import com.weltezo.android.recorder.listener.RecordStatListener;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.upload.listener.OnAudioUploadListener;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.NetworkUtil;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.widget.recorder.RecordingError;
import com.melbelio.easylib.base.vm.BaseViewModel;

public class CommonRecorderViewModel extends BaseViewModel {

    /**
     * Null when VoiceManager.create throws; replaced by onPermissionsGranted.
     */
    private VoiceManager mCommonRecorderViewController;
    /**
     * VM event keys handled by the fragment; the delete result and playing state carry booleans,
     * and the recording error carries a RecordingError.
     */
    public static final String VM_EVENT_START_RECORDING = "vm_ev_start_recording";
    public static final String VM_EVENT_STOP_RECORDING = "vm_ev_stop_recording";
    public static final String VM_EVENT_RECORDING_ERROR = "vm_ev_recording_error";
    public static final String VM_EVENT_DELETE_RESULT = "vm_ev_delete_result";
    public static final String VM_EVENT_START_UPLOAD = "vm_ev_start_upload";
    public static final String VM_EVENT_RECORD_BTN_LONG_CLICK = "vm_ev_record_btn_long_click";
    public static final String VM_EVENT_REQUEST_RECORD_PERMISSIONS = "vm_ev_request_record_permissions";
    public static final String VM_EVENT_PLAYING_STATE_NOTIFY = "vm_ev_start_playing_state_notify";

    /**
     * View event keys the fragment binds to its widgets; registerViewEventHandlers handles them.
     */
    public static final String VIEW_EVENT_RECORD_CLICK = "view_ev_record_click";
    public static final String VIEW_EVENT_DELETE_CLICK = "view_ev_delete_click";
    public static final String VIEW_EVENT_UPLOAD_CLICK = "view_ev_upload_click";
    public static final String VIEW_EVENT_RECORD_LONG_CLICK = "view_ev_record_long_click";
    public static final String VIEW_EVENT_VOICE_EFFECT = "view_ev_voice_effect";
    /**
     * Current take: set by onStop, changed by the transcriber and effect handlers, nulled by
     * clear.
     */
    private AudioInfo mAudioInfo;

    private RecordStatListener mStatListener;
    public void setStatListener(RecordStatListener listener) {
        mStatListener = listener;
    }

    private PlayModel mPlayModel;
    private StubPlayable mBuguPlayable;

    public CommonRecorderViewModel(Application application) {
        super(application);
        mBuguPlayable = new StubPlayable();
        // Built with a scene key and a null second argument; used only to play mBuguPlayable after
        // a finished recording.
        mPlayModel = new PlayModel<>("scene_record_completed_reminder_response", null);
        // The controller is built before the handlers; the handlers read it through model at call
        // time, so they pick up a controller rebuilt later.
        initRecorderViewController();
        registerViewEventHandlers();
    }

    private void registerViewEventHandlers() {
        CommonRecorderViewModel model = this;
        bindViewEventHandler(CommonRecorderViewModel.VIEW_EVENT_RECORD_LONG_CLICK,
                (payload, data) -> {
                    model.fireEvent(CommonRecorderViewModel.VM_EVENT_RECORD_BTN_LONG_CLICK);
                });

        bindViewEventHandler(CommonRecorderViewModel.VIEW_EVENT_DELETE_CLICK,
                (payload, data) -> {
                    RecordStatListener listener = mStatListener;
                    if(listener != null) {
                        listener.onEvent(RecordStatListener.EventType.CLICK, RecordStatListener.EventLabel.DELETE,null);
                    }

                    // The result goes to the fragment either way; playback is paused and files are
                    // removed only on success.
                    boolean deleted = model.mCommonRecorderViewController.deleteRecord();
                    if (deleted) {
                        model.exitAudition();
                        model.clear();
                    }
                    model.fireEvent(CommonRecorderViewModel.VM_EVENT_DELETE_RESULT, deleted);
                });

        bindViewEventHandler(CommonRecorderViewModel.VIEW_EVENT_UPLOAD_CLICK,
                (payload, data) -> {
                    // When offline, returns before stats or upload, so the dialog stays open.
                    if (!NetworkUtil.isNetworkAvailable(AppContext.getContext())) {
                        ToastUtils.showToast("网络异常");
                        return;
                    }

                    RecordStatListener listener = mStatListener;
                    if (listener != null) {
                        listener.onEvent(RecordStatListener.EventType.CLICK, RecordStatListener.EventLabel.UPLOAD,model.mAudioInfo);
                    }

                    // Pauses any audition, uploads, then fires START_UPLOAD, on which the fragment
                    // sets its flag and dismisses.
                    model.exitAudition();
                    model.mCommonRecorderViewController.uploadAudio(model.mAudioInfo, false);
                    model.fireEvent(CommonRecorderViewModel.VM_EVENT_START_UPLOAD);
                });

        bindViewEventHandler(CommonRecorderViewModel.VIEW_EVENT_VOICE_EFFECT,
                (payload, data) -> {

                    // Tab changes before any take exists are ignored.
                    if(mAudioInfo == null) {
                        return;
                    }

                    // Payload 1 maps to tuning id 2, payload 2 to 3, and anything else, such as 0,
                    // to 1; the second argument tells the controller whether the player is busy.
                    switch ((int) payload) {
                        case 1:
                            mAudioInfo.voiceTuningId = 2L;
                            break;
                        case 2:
                            mAudioInfo.voiceTuningId = 3L;
                            break;
                        default:
                            mAudioInfo.voiceTuningId = 1L;
                    }
                    model.mCommonRecorderViewController.setEffect(mAudioInfo.voiceTuningId, mCommonRecorderViewController.isPlayerBusy());
                });
    }

    /**
     * 结束试听
     */
    private void exitAudition() {
        // Pauses only if the player is busy, so calling this when idle is harmless.
        if (mCommonRecorderViewController.isPlayerBusy()) {
            mCommonRecorderViewController.pausePlayer();
        }
    }

    /**
     * Returns true only if a controller exists; any Throwable is printed and leaves the field
     * null.
     */
    private boolean initRecorderViewController() {
        try {
            mCommonRecorderViewController = VoiceManager.create(
                    this.getApplication().getApplicationContext(), 1,
                    new AudioRecordListenerAdapter() {
                        @Override
                        public void onStart() {
                            fireEvent(VM_EVENT_START_RECORDING);
                        }

                        @Override
                        public void onStop(AudioInfo audioInfo) {
                            // Stored before the stop event fires, so the fragment's handler and
                            // later clicks see the new take.
                            mAudioInfo = audioInfo;
                            CommonRecorderViewModel.this.fireEvent(VM_EVENT_STOP_RECORDING);
                            if (mCommonRecorderViewController.isRecordFinished()) {

                                // onCleared nulls mBuguPlayable, so a late stop callback skips
                                // playback.
                                if(mPlayModel == null || mBuguPlayable == null) {
                                    return;
                                }
                                mPlayModel.playItem(mBuguPlayable);
                            }
                        }

                        @Override
                        public void onTranscriberResult(String result) {
                            super.onTranscriberResult(result);
                            // The transcript is attached to the current take and is dropped when
                            // there is none.
                            if (mAudioInfo != null) {
                                mAudioInfo.recognitionText = result;
                            }
                        }

                        @Override
                        public void onFailure(int code, String message) {
                            RecordingError error = new RecordingError(code, message);
                            CommonRecorderViewModel.this.fireEvent(
                                    CommonRecorderViewModel.VM_EVENT_RECORDING_ERROR, error);

                            // For code 1 the take is also deleted, playback paused and state
                            // cleared, and the fragment resets its views for the same code.
                            if (code == 1) {
                                mCommonRecorderViewController.deleteRecord();
                                exitAudition();
                                clear();
                            }
                        }
                    });
            // Turns player start and stop into PLAYING_STATE_NOTIFY events with true and false.
            mCommonRecorderViewController.setPlayStateListener(new OnPlayStateListenerAdapter(){
                @Override
                public void onPlayStart() {
                    super.onPlayStart();
                    fireEvent(VM_EVENT_PLAYING_STATE_NOTIFY, true);
                }

                @Override
                public void onPlayStop(boolean manualStop) {
                    super.onPlayStop(manualStop);
                    fireEvent(VM_EVENT_PLAYING_STATE_NOTIFY, false);
                }
            });

        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        if (mCommonRecorderViewController == null) {
            return false;
        }

        return true;
    }

    public void onPermissionsGranted() {
        if (mCommonRecorderViewController != null) {
            //获得权限后，释放旧的控制器并重新初始化
            mCommonRecorderViewController.release();
            mCommonRecorderViewController = null;
        }
        initRecorderViewController();
    }

    public void setAudioUploadListener(OnAudioUploadListener listener) {
        if (mCommonRecorderViewController != null) {
            mCommonRecorderViewController.setUploadListener(listener);
        }
    }

    public void startRecording() {
        // Does nothing when there is no controller or a recording is already running.
        if (mCommonRecorderViewController == null
                || mCommonRecorderViewController.isRecording()) {
            return;
        }

        mCommonRecorderViewController.start();
    }

    public void stopRecording() {
        // Does nothing unless a recording is running.
        if (mCommonRecorderViewController == null
                || !mCommonRecorderViewController.isRecording()) {
            return;
        }

        // VoiceManager ends the take with resumeRecording(); its stopRecording() only pauses it.
        mCommonRecorderViewController.resumeRecording();
    }

    public boolean isRecording() {
        if (mCommonRecorderViewController == null) {
            return false;
        }

        return mCommonRecorderViewController
                .isRecording();
    }

    public boolean isPlaying() {
        if (mCommonRecorderViewController == null) {
            return false;
        }

        // Playing here means the controller's player is busy.
        return mCommonRecorderViewController.isPlayerBusy();
    }

    public void startPlaying() {
        if (mCommonRecorderViewController == null) {
            return;
        }

        mCommonRecorderViewController
                .stopPlayback();
    }

    public void stopPlaying() {
        if (mCommonRecorderViewController == null) {
            return;
        }

        mCommonRecorderViewController
                .pausePlayer();
    }

    public void setEnableSpeechToText(boolean enable) {
        // Does nothing without a controller.
        if(mCommonRecorderViewController == null) {
            return;
        }

        mCommonRecorderViewController.setSpeechEnabled(enable);
    }

    private void clear() {
        if (mAudioInfo != null) {
            // Deletes both the raw and the effect file before dropping the take, then resets the
            // controller.
            FileUtils.delete(mAudioInfo.filePath);
            FileUtils.delete(mAudioInfo.effectFilePath);
            mAudioInfo = null;
        }
        if (mCommonRecorderViewController != null) {
            mCommonRecorderViewController.reset();
        }
    }

    public void onPageHide() {
        // A no-op when nothing is recording.
        stopRecording();
    }

    @Override
    public void onCleared() {
        super.onCleared();
        //释放录音控制器
        if (mCommonRecorderViewController != null) {
            // Releases the controller, stops and releases the play model, and drops the playable
            // so a late stop callback does not play it.
            mCommonRecorderViewController.release();
        }
        if(mPlayModel != null) {
            mPlayModel.stop();
            mPlayModel.release();
        }

        mBuguPlayable = null;
    }
}
