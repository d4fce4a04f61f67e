/*
 * Shows a full-width recording dialog at the bottom of the screen and wires its recorder view to
 * CommonRecorderViewModel. Taps on the record button call the view model directly. Other widgets
 * reach it through string keys passed to bindViewEvent. The view model answers with named VM
 * events whose handlers update the view, show toasts, ask for microphone permissions or dismiss
 * the dialog. Listeners and the speech-to-text flag are held in fields until onCreate and
 * onCreateView hand them over, so callers must set them first. hasCallUpload records whether an
 * upload started, so onDismiss can report a cancel otherwise.
 */
package com.weltezo.android.widget.recorder.view;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.event.wrapper.ViewEventWrappers;

import com.google.android.material.tabs.TabLayout;
import com.weltezo.android.R;
import com.weltezo.android.base.WeltezoBaseDialogFragment;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.recorder.TabLayoutEventWrapper;
import com.weltezo.android.recorder.listener.RecordStatListener;
import com.weltezo.android.recorder.pojo.RecordConstant;
import com.weltezo.android.upload.listener.OnAudioUploadListener;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.RecordButton;
import com.weltezo.android.widget.recorder.RecordingError;
import com.weltezo.android.widget.recorder.viewmodel.CommonRecorderViewModel;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Implements the EasyPermissions callbacks, so results forwarded from onRequestPermissionsResult
 * land in onPermissionsGranted or onPermissionsDenied.
 */
public class CommonRecorderFragment extends WeltezoBaseDialogFragment<CommonRecorderViewModel>
        implements EasyPermissions.PermissionCallbacks {

    private CommonRecorderView mCommonRecorderView;

    /**
     * Request code used by both permission requests below; the callbacks do not check it.
     */
    private static final int RC_RECORD_PERMISSIONS = 2001;

    /**
     * Assigned only by newInstance, passed to the view model in onCreateView, told of a cancel in
     * onDismiss and dropped in onDestroyView.
     */
    private OnAudioUploadListener mAudioUploadListener;
    /**
     * Asked on a long press while not recording; a true answer dismisses the dialog.
     */
    private OnRecordBtnLongClickListener mOnRecordBtnLongClickListener;

    private RecordButton mRecordButton;

    /**
     * Set just before the upload-driven dismiss so onDismiss skips onCancel.
     */
    private boolean hasCallUpload;

    /**
     * Read in onCreate for the view model and in onCreateView for the recorder view, and never
     * pushed again, so setRecordStatListener must be called before the fragment is created.
     */
    private RecordStatListener mStatListener;

    /**
     * Read only in onCreateView, so later changes do not reach the view model.
     */
    private boolean enableSpeechToText;

    /**
     * With no long-click listener, a long press while idle does nothing.
     */
    public static CommonRecorderFragment newInstance(
            OnAudioUploadListener onAudioUploadListener) {
        CommonRecorderFragment dialog = new CommonRecorderFragment();
        dialog.mAudioUploadListener = onAudioUploadListener;
        return dialog;
    }

    public static CommonRecorderFragment newInstance(
            OnAudioUploadListener onAudioUploadListener,
            OnRecordBtnLongClickListener onRecordBtnLongClickListener) {
        CommonRecorderFragment dialog = new CommonRecorderFragment();
        dialog.mAudioUploadListener = onAudioUploadListener;
        dialog.mOnRecordBtnLongClickListener = onRecordBtnLongClickListener;
        return dialog;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_common_recorder_dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only place the stat listener reaches the view model.
        vm().setStatListener(mStatListener);
    }

    public void setRecordStatListener(RecordStatListener listener) {
        mStatListener = listener;
    }

    public void setEnableSpeechToText(boolean enableSpeechToText) {
        this.enableSpeechToText = enableSpeechToText;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Anchors the dialog at the bottom, stretches it to full width, clears the window
        // background and dims what lies behind by half.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.5f);
        }
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // The max duration below is 60 * 1000 = 60000 ms, a one-minute cap.
        mCommonRecorderView = view.findViewById(R.id.recorder_view);
        mCommonRecorderView.setRecordStatListener(mStatListener);
        //设置最大录制时长
        mCommonRecorderView.setMaxDuration(60 * 1000);
        //设置是否显示录音前提示
        mCommonRecorderView.setTipsBeforeRecordingVisibility(true);
        //设置是否显示关闭按钮
        mCommonRecorderView.setShowCloseBtn(true);
        mCommonRecorderView.mBtnClose.setOnClickListener((v) -> dismiss());

        mRecordButton = mCommonRecorderView.mBtnRecord;
        // In record mode a tap toggles recording when permissions are held and asks for them
        // otherwise; in any other mode it toggles playback.
        ViewUtils.setThrottledClickListener(mRecordButton, (v) -> {
            if (mRecordButton.isRecordMode()) {
                if (EasyPermissions.hasPermissions(getContext(),
                        RecordConstant.PERMISSIONS)) {
                    if (!vm().isRecording()) {
                        vm().startRecording();

                        // Copied to a local before the null check, in the same way as the view
                        // model.
                        RecordStatListener listener = mStatListener;
                        if(listener != null) {
                            listener.onEvent(RecordStatListener.EventType.CLICK, RecordStatListener.EventLabel.RECORD,null);
                        }

                    } else {
                        vm().stopRecording();
                    }
                } else {
                    // If the user grants permission, onPermissionsGranted clicks this button
                    // again, so this same tap goes on to start recording.
                    EasyPermissions.requestPermissions(this,
                            getContext().getString(R.string.perm_request_permissions_tips),
                            RC_RECORD_PERMISSIONS, RecordConstant.PERMISSIONS);
                }
            } else {
                if (vm().isPlaying()) {
                    vm().stopPlaying();
                } else {
                    vm().startPlaying();
                }
            }
        });

        // These widget events go by key to the handlers the view model registers in its
        // constructor; the tab wrapper's int payload picks the voice effect.
        vm().bindViewEvent(CommonRecorderViewModel.VIEW_EVENT_RECORD_LONG_CLICK,
                mCommonRecorderView.mBtnRecord,
                ViewEventWrappers.LONG_CLICK);
        vm().bindViewEvent(CommonRecorderViewModel.VIEW_EVENT_DELETE_CLICK,
                mCommonRecorderView.mBtnDelete,
                ViewEventWrappers.CLICK);
        vm().bindViewEvent(CommonRecorderViewModel.VIEW_EVENT_UPLOAD_CLICK,
                mCommonRecorderView.mBtnUpload,
                ViewEventWrappers.CLICK);
        vm().bindViewEvent(CommonRecorderViewModel.VIEW_EVENT_VOICE_EFFECT,
                mCommonRecorderView.mTlEffect,
                new TabLayoutEventWrapper());
        // On a successful delete the views are reset and the first effect tab is reselected; on
        // failure only a toast is shown and the recording stays.
        vm().bindVmEventHandler(CommonRecorderViewModel.VM_EVENT_DELETE_RESULT, (value) -> {
            boolean result = ((boolean) value);
            if (result) {
                mCommonRecorderView.resetViews();
                TabLayout.Tab tab = mCommonRecorderView.mTlEffect
                        .getTabAt(
                                0);
                if (tab != null) {
                    tab.select();
                }
            } else {
                Toast.makeText(getContext(), R.string.common_delete_error,
                        Toast.LENGTH_SHORT)
                        .show();
            }
        });

        vm().bindVmEventHandler(CommonRecorderViewModel.VM_EVENT_START_RECORDING,
                (value) -> {
                    mCommonRecorderView.startRecording();
                });
        vm().bindVmEventHandler(CommonRecorderViewModel.VM_EVENT_STOP_RECORDING, (value) -> {
            mCommonRecorderView.stopRecording();
        });
        vm().bindVmEventHandler(CommonRecorderViewModel.VM_EVENT_RECORDING_ERROR,
                (value) -> {

                    // A null error shows nothing.
                    if(value == null) {
                        return;
                    }

                    RecordingError error = ((RecordingError) value);

                    Toast
                            .makeText(getContext(), error.message, Toast.LENGTH_SHORT)
                            .show();

                    // Code 1 is also the case where the view model deletes and clears the take, so
                    // the view is reset to match.
                    if (error.code == 1) {
                        mCommonRecorderView.resetViews();
                    }
                });
        vm().bindVmEventHandler(CommonRecorderViewModel.VM_EVENT_START_UPLOAD,
                (value) -> {
                    // Set before dismiss so the onDismiss that follows does not call onCancel.
                    hasCallUpload = true;
                    dismiss();
                });

        vm().bindVmEventHandler(CommonRecorderViewModel.VM_EVENT_RECORD_BTN_LONG_CLICK,
                (value) -> {
                    // A long press stops an active recording; otherwise it defers to the listener
                    // and dismisses when it returns true.
                    if(vm().isRecording()) {
                        vm().stopRecording();
                    } else {
                        if (mOnRecordBtnLongClickListener != null && mOnRecordBtnLongClickListener
                                .onLongClick()) {
                            dismiss();
                        }
                    }
                }
        );

        // Same rationale text and request code as the tap path.
        vm().bindVmEventHandler(CommonRecorderViewModel.VM_EVENT_REQUEST_RECORD_PERMISSIONS, (value) -> {
            EasyPermissions.requestPermissions(this,
                    getContext().getString(R.string.perm_request_permissions_tips),
                    RC_RECORD_PERMISSIONS, RecordConstant.PERMISSIONS);
        });

        vm().bindVmEventHandler(CommonRecorderViewModel.VM_EVENT_PLAYING_STATE_NOTIFY, (value) -> {
           // True switches the button to mode 2, starts its playing state and the audition
           // countdown; false stops the button only when it is in play mode and always cancels the
           // countdown.
           if((boolean) value) {
               //播放状态下
               mRecordButton.changeMode(2);
               mRecordButton.startPlaying();
               mCommonRecorderView.startAuditionCountDownTimer();
           } else {
               if(mRecordButton.isPlayMode()) {
                   mRecordButton.stopPlaying();
               }
               mCommonRecorderView.cancelAuditionCountDownTimer();
           }
        });

        // Handed to the view model here, so the upload listener and speech flag must be set before
        // the view is created.
        vm().setAudioUploadListener(mAudioUploadListener);
        vm().setEnableSpeechToText(enableSpeechToText);
        // Touches outside the dialog do not close it.
        getDialog().setCanceledOnTouchOutside(false);
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.DialogAnimation);
        }

        return view;
    }

    /**
     * Any dismissal not caused by a started upload reports onCancel, provided the listener is
     * still set.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(!hasCallUpload) {
            if(mAudioUploadListener != null) {
                mAudioUploadListener.onCancel();
            }
        }
    }

    /**
     * Rebuilds the view model's controller first, then clicks the record button so the tap that
     * asked for permission now passes the hasPermissions check.
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        vm().onPermissionsGranted();
        if (mCommonRecorderView != null && mCommonRecorderView.mBtnRecord != null) {
            mCommonRecorderView.mBtnRecord.performClick();
        }
    }

    /**
     * Beyond logging, the user is told only when some permission is permanently denied.
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Logger2.log("onPermissionsDenied");
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            ToastUtils.showToastResId(R.string.perm_request_permissions_denied_tips);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets EasyPermissions call back into onPermissionsGranted or onPermissionsDenied on this
        // fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        // Stops a recording in progress when the page is hidden.
        vm().onPageHide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped with the view, so a dismissal after this cannot call onCancel.
        mAudioUploadListener = null;
    }

    /**
     * Return true from onLongClick to have the dialog dismissed.
     */
    public interface OnRecordBtnLongClickListener {

        boolean onLongClick();
    }
}
