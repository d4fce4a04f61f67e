/*
 * Runs a private voice-recording screen as a small state machine held in mPageState: recorder
 * callbacks, view-model events, dialogs and the back key each set a state number and then call
 * updateViews, which re-applies widget visibility, the countdown timers, the wave animation and
 * keep-screen-on for that state. The view model does the recording, playback, editing and
 * publishing, and reports back through named events bound in onCreateView and through the recorder
 * and playback listeners. Microphone permission goes through EasyPermissions, and publish
 * completion arrives as an EventBus StringHolder event. EventBus registration in onCreateView is
 * paired with unregistration in onDestroyView.
 */
package com.weltezo.android.module.shuoshuo.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import cn.uc.android.lib.valuebinding.event.wrapper.ViewEventWrappers;

import com.weltezo.android.R;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.module.shuoshuo.listener.OnRecordActionListener;
import com.weltezo.android.module.shuoshuo.viewmodel.PrivateRecordViewModel;
import com.weltezo.android.player.listener.OnPlayStateListenerAdapter;
import com.weltezo.android.recorder.audio.AudioClipper;
import com.weltezo.android.recorder.listener.AudioRecordListenerAdapter;
import com.weltezo.android.recorder.listener.OnAudioRecordListener;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.recorder.pojo.RecordConstant;
import com.weltezo.android.stat.PageName;
import com.weltezo.android.upload.pojo.StringHolder;
import com.weltezo.android.util.CustomCountDownTimer;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.TimeFormatter;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewHeightAnimator;
import com.weltezo.android.widget.RecordButton;
import com.weltezo.android.widget.RotateBackground;
import com.weltezo.android.widget.WaveView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 私密录音Fragment
 */
@PageName("say_treehole")
public class PrivateRecordFragment extends ShuoshuoRecordBaseFragment<PrivateRecordViewModel> implements pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks {

    /**
     * 倒计时间隔
     */
    private static final int COUNT_DOWN_INTERVAL = 1000;

    /**
     * Request code handed to EasyPermissions.requestPermissions; results come back through
     * onRequestPermissionsResult, which forwards them to onPermissionsGranted or
     * onPermissionsDenied.
     */
    private static final int RC_RECORD_PERMISSIONS = 2001;

    /**
     * 默认的振幅比率
     */
    private static final float WAVE_DEFAULT_AMPLITUDE = 0.08f;
    /**
     * 水平面高度
     */
    private static final float WAVE_BASE_LEVEL = 0.85f;

    /**
     * Passed once to vm().setShuoshuoType in onCreateView.
     */
    private static final int mShuoshuoType = 1;

    // UI
    private RotateBackground mRotateBackground;
    private ImageView mIvCover;
    private TextView mTvTips;
    private TextView mTvDuration;
    private TextView mTvDurationDivider;
    private TextView mTvMaxDuration;
    private RecordButton mBtnRecord;
    private ImageView mBtnDelete;
    private Button mBtnPublish;
    private View mActionContainer;
    private Button mBtnAudition;
    private ImageView mBtnEdit;
    private TextView mTvBottomTips;
    private Button mBtnExitAudition;
    private WaveView mWaveView;
    private View mDurationContainer;
    private View mEmptyView;
    private TextView mTvMonth;
    private TextView mTvDay;

    private AlertDialog mProgressDialog;
    private AlertDialog mTipsDialog;

    /**
     * Values used: 0 (default branch, set on exit and publish), 1 set by recorder onStart, 2 by
     * onPause, 3 by onResume, 4 by onStop and audition finish, 5 by audition start, 6 after a
     * delete; updateViews switches on it and onBackPressed and onExit read it.
     */
    private int mPageState;
    /** 倒计时器 */
    private CustomCountDownTimer mCountDownTimer;
    /**
     * Runs only during audition (state 5), counting down from mDuration so that mTvDuration can
     * show playback progress.
     */
    private CustomCountDownTimer mAuditionCountDownTimer;
    /** 最大录音时长 */
    private int mMaxDuration = 2 * 60 * 1000;
    /** 已录制的时长 */
    private int mDuration;

    /**
     * Only set by newInstance and may be null, so every call on it is null-checked; it lives in a
     * field rather than in arguments, so an instance made another way has no listener.
     */
    private OnRecordActionListener mOnRecordActionListener;

    private Animator mRecordingAnimator;

    /**
     * Natural height of mEmptyView, read on the first pre-draw; it is the target height of the
     * expanding recording animation.
     */
    private int mEmptyViewHeight;

    /**
     * The first expansion starts from height 0 because the view was GONE until then; later ones
     * start from its current height.
     */
    private boolean isFirstStartAnimator = true;

    /**
     * The listener is passed in directly rather than through a Bundle, so it only exists on
     * instances built here.
     */
    public static PrivateRecordFragment newInstance(OnRecordActionListener listener) {
        PrivateRecordFragment fragment = new PrivateRecordFragment();
        fragment.mOnRecordActionListener = listener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The root view comes from the base class, so all lookups below run against that inflated
        // layout.
        final View root = super.onCreateView(inflater, container, savedInstanceState);
        mIvCover = root.findViewById(R.id.cover);
        mTvTips = root.findViewById(R.id.tips);
        mTvDuration = root.findViewById(R.id.duration);
        mTvMaxDuration = root.findViewById(R.id.max_duration);
        mTvDurationDivider = root.findViewById(R.id.duration_divider);
        mBtnRecord = root.findViewById(R.id.record);
        mBtnDelete = root.findViewById(R.id.delete);
        mBtnPublish = root.findViewById(R.id.publish);
        mActionContainer = root.findViewById(R.id.action_container);
        mBtnAudition = root.findViewById(R.id.audition);
        mBtnEdit = root.findViewById(R.id.edit);
        mTvBottomTips = root.findViewById(R.id.bottom_tips);
        mBtnExitAudition = root.findViewById(R.id.exit_audition);
        mDurationContainer = root.findViewById(R.id.duration_container);
        mEmptyView = root.findViewById(R.id.empty_view);
        mTvMonth = root.findViewById(R.id.month);
        mTvDay = root.findViewById(R.id.day);


        // mDuration is still 0 here, so the elapsed label starts at zero and the limit label shows
        // mMaxDuration (120000 ms).
        mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
        mTvMaxDuration.setText(TimeFormatter.formatCountdownSeconds(mMaxDuration));
        mRotateBackground = root.findViewById(R.id.rotate_background);

        DrawableUtils.applyDefaultRadius(mBtnDelete);
        DrawableUtils.applyDefaultRadius(mBtnEdit);

        mWaveView = root.findViewById(R.id.wave_view);
        // Wave starts at the 0.85 water level with a 0.08 amplitude; the recording and playback
        // listeners then move the level with each audio frame.
        mWaveView.setWaveShiftRatio(1f);
        mWaveView.setWaterLevelRatio(WAVE_BASE_LEVEL);
        mWaveView.setAmplitudeRatio(WAVE_DEFAULT_AMPLITUDE);

        // One-shot pre-draw listener: it removes itself, reads the empty view's measured height
        // while that view is still laid out, then hides it, and returns true so the frame is
        // drawn.
        root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                root.getViewTreeObserver().removeOnPreDrawListener(this);
                mEmptyViewHeight = mEmptyView.getMeasuredHeight();
                // 恢复 view 状态
                mEmptyView.setVisibility(View.GONE);
                return true;
            }
        });


        // 录音按钮单击事件
        vm().bindViewEvent("view_ev_record_click", mBtnRecord, ViewEventWrappers.CLICK);
        // 发布按钮单击事件
        vm().bindViewEvent("view_ev_publish_click", mBtnPublish, ViewEventWrappers.CLICK);
        // 预览按钮单击事件
        vm().bindViewEvent("view_ev_audition_click", mBtnAudition, ViewEventWrappers.CLICK);
        // 编辑按钮单击事件
        vm().bindViewEvent("view_ev_edit_click", mBtnEdit, ViewEventWrappers.CLICK);
        // 退出预览事件
        vm().bindViewEvent("view_ev_exit_audition", mBtnExitAudition, ViewEventWrappers.CLICK);

        // 删除处理
        mBtnDelete.setOnClickListener(view -> {
            // Closes any open tips dialog first so that mTipsDialog only ever refers to the dialog
            // currently shown.
            dismissTipsDialog();
            mTipsDialog = DialogUtils.createCommonDialog(getContext())
                    .setMessage(R.string.shuoshuo_record_delete_tips)
                    .setPositiveText(R.string.common_delete_en)
                    .setPositiveListener((di, which) -> {
                        // The page moves to state 6 only if the view model reports the file was
                        // deleted; otherwise the screen stays as it is.
                        if (vm().deleteAudioFile()) {
                            mPageState = 6;
                            updateViews();
                        }
                    })
                    .build();
            mTipsDialog.show();
        });

        // 发布开始事件
        vm().bindVmEventHandler("vm_ev_publish_start", o -> {
            dismissTipsDialog();
            // Reuses the existing loading dialog when there is one and shows it again only if it
            // is hidden.
            if (mProgressDialog == null) {
                mProgressDialog = DialogUtils.showLoadingDialog(getContext());
            } else {
                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }
            }
        });

        vm().bindVmEventHandler("vm_ev_audition_start", o -> {
            dismissTipsDialog();
            // State 5 disables the record button, shows only the exit-audition button and starts
            // the audition timer.
            mPageState = 5;
            updateViews();
        });

        vm().bindVmEventHandler("vm_ev_audition_finish", o -> {
            // State 4 cancels the audition timer and puts the full duration back on both labels.
            mPageState = 4;
            updateViews();
        });
        vm().bindVmEventHandler("vm_ev_start_process_file", o -> {
            // Creates a new loading dialog and stores it in mProgressDialog; recorder onStop and
            // the publish-complete event dismiss whatever dialog this field holds.
            mProgressDialog = DialogUtils.showLoadingDialog(getContext());
        });

        vm().bindVmEventHandler("vm_ev_edit_click", o -> {
            dismissTipsDialog();
            // Hands the current AudioInfo to the base class's gotoEdit; onActivityResult accepts
            // an edited AudioInfo under request code 10001.
            gotoEdit(vm().getAudioInfo());
        });

        vm().bindVmEventHandler("vm_ev_request_record_permissions", o -> {
            // 如果权限没有获取到就申请权限
            EasyPermissions.requestPermissions(this, getContext().getString(R.string.perm_request_permissions_tips), RC_RECORD_PERMISSIONS, RecordConstant.PERMISSIONS);
        });

        vm().bindVmEventHandler("vm_ev_start_record_reached_max_length_error", o -> {
            // 已超过最大录制时长
            Toast.makeText(getContext(), R.string.shuoshuo_record_start_has_reached_max_length_error, Toast.LENGTH_SHORT).show();
        });

        vm().bindVmEventHandler("vm_ev_record_click", o -> {
            dismissTipsDialog();
        });

        // The recorder listener defined below drives state changes 1 to 4 and 6 from recorder
        // callbacks.
        vm().setAudioRecorderListener(mAudioRecordListener);
        vm().setPlayStateListener(new OnPlayStateListenerAdapter() {
            @Override
            public void onPlayStart() {
                if (mWaveView != null) {
                    mWaveView.startMotion();
                }
            }

            @Override
            public void onFrameRead(byte[] data, int position) {
                // The wave view can be null when a playback frame arrives, so this is checked
                // before each update.
                if (mWaveView != null) {
                    float amplitude = AudioClipper.calculateAmplitude(data);
                    // Raises the water level in proportion to the frame's amplitude; for example
                    // an amplitude of 0.5 gives 0.85 + 0.5 × 0.15 − 0.08 = 0.845, and 0 gives
                    // 0.77.
                    mWaveView.setWaterLevelRatio(WAVE_BASE_LEVEL + amplitude * (1 - WAVE_BASE_LEVEL) - 0.08f, true);
                }
            }
        });

        vm().setShuoshuoType(mShuoshuoType);

        // Needed for handleUploadWrapperTaskEvent; onDestroyView unregisters it.
        EventBus.getDefault().register(this);

        updateDate();
        // mPageState is 0 at this point, so the default branch draws the idle screen.
        updateViews();

        return root;
    }

    /**
     * 更新日期显示
     */
    private void updateDate() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so it is formatted as month + 1; March reads 2 and is
        // shown as 3.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        // 月份
        String monthString = String.format(Locale.ENGLISH, getString(R.string.shuoshuo_record_month), month + 1);
        mTvMonth.setText(monthString);
        // Pads the day to two digits, so 7 becomes "07".
        String dayString = String.format(Locale.ENGLISH, "%1$02d", day);
        mTvDay.setText(dayString);
    }


    /**
     * 关闭提示对话框
     */
    private void dismissTipsDialog() {
        // The field is cleared only when the dialog was still showing; a dialog already closed
        // another way stays referenced until the next one replaces it.
        if (mTipsDialog != null && mTipsDialog.isShowing()) {
            mTipsDialog.dismiss();
            mTipsDialog = null;
        }
    }

    /**
     * 更新页面的显示
     */
    private void updateViews() {
        // Each branch sets the visibility of nearly every control itself, so the result depends
        // mostly on the new state and little on the previous one.
        switch (mPageState) {
            case 1:
            case 3:
                // 录音状态
                mBtnRecord.startRecording();
                mBtnRecord.setEnabled(true);
                mRotateBackground.setVisibility(View.VISIBLE);
                mTvTips.setVisibility(View.GONE);
                mRotateBackground.start();
                mBtnDelete.setVisibility(View.GONE);
                mBtnEdit.setVisibility(View.GONE);
                mBtnPublish.setVisibility(View.GONE);
                mTvBottomTips.setText(R.string.shuoshuo_record_recording_tips);
                mTvBottomTips.setVisibility(View.VISIBLE);
                mActionContainer.setVisibility(View.GONE);
                mBtnExitAudition.setVisibility(View.GONE);
                // 显示录音动画
                if (mPageState == 1) {
                    startRecordingAnimation();
                }
                mDurationContainer.setVisibility(View.VISIBLE);
                mWaveView.setVisibility(View.VISIBLE);
                mWaveView.setShowWave(true);
                mWaveView.startMotion();
                // In state 3 the timer covers only the remaining time, as computed in
                // startCountDownTimer.
                startCountDownTimer();
                keepScreenOn(true);
                break;
            case 2:
            case 4:
                // 录音完成状态
                mBtnRecord.stopRecording();
                mBtnRecord.setEnabled(true);
                mRotateBackground.setVisibility(View.GONE);
                mTvTips.setVisibility(View.GONE);
                mRotateBackground.stop();
                mBtnDelete.setVisibility(View.VISIBLE);
                mBtnEdit.setVisibility(View.VISIBLE);
                mBtnPublish.setVisibility(View.VISIBLE);
                mActionContainer.setVisibility(View.VISIBLE);
                mBtnExitAudition.setVisibility(View.GONE);
                mDurationContainer.setVisibility(View.VISIBLE);
                mTvBottomTips.setVisibility(View.GONE);
                // Both timers are cancelled so that no later tick overwrites the final labels set
                // just below.
                cancelCountDownTimer();
                cancelAuditionCountDownTimer();
                mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
                mTvMaxDuration.setText(TimeFormatter.formatCountdownSeconds(mMaxDuration));
                mWaveView.cancelMotion();
                keepScreenOn(false);
                break;
            case 5:
                // 录音试听状态
                mBtnRecord.stopRecording();
                mBtnRecord.setEnabled(false);
                mRotateBackground.setVisibility(View.GONE);
                mTvTips.setVisibility(View.GONE);
                mRotateBackground.stop();
                mBtnDelete.setVisibility(View.GONE);
                mBtnEdit.setVisibility(View.GONE);
                mBtnPublish.setVisibility(View.GONE);
                mActionContainer.setVisibility(View.GONE);
                mBtnExitAudition.setVisibility(View.VISIBLE);
                mDurationContainer.setVisibility(View.VISIBLE);
                mTvBottomTips.setVisibility(View.GONE);
                // During audition the right-hand label shows the recorded length, while the
                // audition timer counts mTvDuration up towards it.
                mTvMaxDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
                startAuditionCountDownTimer();
                keepScreenOn(false);
                break;
            case 6:
                // 删除录音状态
                mBtnRecord.stopRecording();
                mBtnRecord.setEnabled(true);
                mRotateBackground.setVisibility(View.GONE);
                mTvTips.setVisibility(View.GONE);
                mRotateBackground.stop();
                // Zeroed before the label update so the elapsed label shows zero.
                mDuration = 0;
                mBtnDelete.setVisibility(View.GONE);
                mBtnEdit.setVisibility(View.GONE);
                mBtnPublish.setVisibility(View.GONE);
                mTvBottomTips.setText(R.string.shuoshuo_record_private_tips);
                mTvBottomTips.setVisibility(View.VISIBLE);
                mActionContainer.setVisibility(View.GONE);
                mBtnExitAudition.setVisibility(View.GONE);
                mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
                mDurationContainer.setVisibility(View.GONE);
                mWaveView.cancelMotion();
                mWaveView.setShowWave(false);
                // Unlike the default branch, this one leaves the empty view's height alone.
                cancelCountDownTimer();
                keepScreenOn(false);
                break;
            default:
                // 初始状态
                mBtnRecord.stopRecording();
                mBtnRecord.setEnabled(true);
                mRotateBackground.setVisibility(View.GONE);
                mTvTips.setVisibility(View.VISIBLE);
                mRotateBackground.stop();
                // Zeroed so the elapsed label shows zero and a later audition timer would not
                // start.
                mDuration = 0;
                mBtnDelete.setVisibility(View.GONE);
                mBtnEdit.setVisibility(View.GONE);
                mBtnPublish.setVisibility(View.GONE);
                mTvBottomTips.setText(R.string.shuoshuo_record_private_tips);
                mTvBottomTips.setVisibility(View.VISIBLE);
                mActionContainer.setVisibility(View.GONE);
                // Collapses the empty view that startRecordingAnimation expanded.
                stopRecordingAnimation();
                cancelCountDownTimer();
                mBtnExitAudition.setVisibility(View.GONE);
                mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
                mWaveView.cancelMotion();
                mWaveView.setShowWave(false);
                mDurationContainer.setVisibility(View.GONE);

                keepScreenOn(false);
                break;
        }
    }

    /**
     * 显示录音动画
     */
    private void startRecordingAnimation() {
        // Stops any running height animation first so that two animators never change the empty
        // view's height at once.
        cancelRecordingAnimator();
        mEmptyView.setVisibility(View.VISIBLE);
        // Animates from 0 on the first run, otherwise from the current height, up to
        // mEmptyViewHeight over 200 ms.
        mRecordingAnimator = ViewHeightAnimator.createHeightAnimator(mEmptyView, isFirstStartAnimator ? 0 : mEmptyView.getHeight(), mEmptyViewHeight, 200);
        mRecordingAnimator.start();
        isFirstStartAnimator = false;
    }

    /**
     * 停止录音动画
     */
    private void stopRecordingAnimation() {
        cancelRecordingAnimator();
        // INVISIBLE keeps the view's space while its height shrinks; both end and cancel set it to
        // GONE, so an interrupted collapse still hides it.
        mEmptyView.setVisibility(View.INVISIBLE);
        mRecordingAnimator = ViewHeightAnimator.createHeightAnimator(mEmptyView, mEmptyView.getHeight(), 0, 200);
        mRecordingAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                mEmptyView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                mEmptyView.setVisibility(View.GONE);
            }
        });
        mRecordingAnimator.start();
    }

    private void cancelRecordingAnimator() {
        // Only a started animator is cancelled, so cancel listeners fire only for an animation
        // that actually ran.
        if (mRecordingAnimator != null && mRecordingAnimator.isStarted()) {
            mRecordingAnimator.cancel();
        }
    }

    /**
     * 开始倒计时
     */
    private void startCountDownTimer() {
        // A zero limit means no countdown, no tick updates and no last-seconds colouring.
        if (mMaxDuration == 0) {
            return;
        }
        // In state 3 the length is mMaxDuration − mDuration; because onResume sets mDuration to
        // mMaxDuration − recordedDuration, the timer runs for recordedDuration ms, while a fresh
        // start runs the full 120000 ms.
        mCountDownTimer = new CustomCountDownTimer(mPageState == 3 ? (mMaxDuration - mDuration) : mMaxDuration, COUNT_DOWN_INTERVAL, new CustomCountDownTimer.TimerTickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                Logger2.d("onTick: " + millisUntilFinished);
                // Elapsed time is the limit minus the time left; with 115000 ms left that gives
                // 5000 ms.
                mDuration = (int) (mMaxDuration - millisUntilFinished);
                mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
                // With a 120000 ms limit this turns all three labels to the error colour once
                // mDuration reaches 114000 ms, meaning 6 s or less remain.
                if (mMaxDuration - mDuration <= 6000) {
                    // 最后 6 秒
                    mTvDuration.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorError));
                    mTvMaxDuration.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorError));
                    mTvDurationDivider.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorError));
                }
            }

            @Override
            public void onFinish() {
                Logger2.d("Count down finished");
                // Pins the elapsed time to the limit, since the last tick may come up to one 1000
                // ms interval before the end.
                mDuration = mMaxDuration;
                mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mMaxDuration));
                // 重置最后6秒的颜色
                resetDurationTextColor();
            }

            @Override
            public void onCancel() {
                // 重置最后6秒的颜色
                resetDurationTextColor();
            }
        });
        mCountDownTimer.start();
    }

    /**
     * 重置最后 6 秒的颜色为默认颜色
     */
    private void resetDurationTextColor() {
        // Puts back the normal colour after the last-six-seconds warning, both at the end and on
        // cancel.
        mTvDuration.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary_30));
        mTvMaxDuration.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary_30));
        mTvDurationDivider.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary_30));
    }

    /**
     * Nulling the field keeps a second cancel from reaching the same timer.
     */
    private void cancelCountDownTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    private void startAuditionCountDownTimer() {
        // Nothing was recorded, so there is nothing to count during audition.
        if (mDuration == 0) {
            return;
        }
        mAuditionCountDownTimer = new CustomCountDownTimer(mDuration, COUNT_DOWN_INTERVAL, new CustomCountDownTimer.TimerTickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows playback progress as recorded length minus time left; for a 30000 ms
                // recording with 20000 ms left it shows 10000 ms.
                mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration - millisUntilFinished));
            }

            @Override
            public void onFinish() {
                // Ends on the full recorded length, since the last tick may stop short of it.
                mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
            }

            @Override
            public void onCancel() {

            }
        });
        mAuditionCountDownTimer.start();
    }

    private void cancelAuditionCountDownTimer() {
        if (mAuditionCountDownTimer != null) {
            mAuditionCountDownTimer.cancel();
            mAuditionCountDownTimer = null;
        }
    }

    @Override
    protected int getLayoutResId() {
        // Layout the base class inflates in onCreateView.
        return R.layout.fragment_private_record;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result with request code 10001 and an extra_audio_info extra replaces
        // the view model's audio; any other result is ignored.
        if (resultCode == Activity.RESULT_OK) {
            // 编辑后
            if (requestCode == 10001) {
                if (data != null && data.hasExtra("extra_audio_info")) {
                    AudioInfo audioInfo = data.getParcelableExtra("extra_audio_info");
                    vm().setAudioInfo(audioInfo);
                }
            }
        }
    }

    /**
     * 录音监听
     */
    OnAudioRecordListener mAudioRecordListener = new AudioRecordListenerAdapter() {
        @Override
        public void onAudioFrameCaptured(byte[] data) {
            // 动画
            float amplitude = AudioClipper.calculateAmplitude(data);
            // Same level formula as playback; WAVE_DEFAULT_AMPLITUDE here and 0.08f there have the
            // same value.
            mWaveView.setWaterLevelRatio(WAVE_BASE_LEVEL + amplitude * (1 - WAVE_BASE_LEVEL) - WAVE_DEFAULT_AMPLITUDE, true);
            // 声音
            mBtnRecord.setSample(data);
        }

        @Override
        public void onStart() {
            // State 1 runs the expand animation and a full-length countdown, and keeps the screen
            // on.
            mPageState = 1;
            updateViews();
            if (mOnRecordActionListener != null) {
                mOnRecordActionListener.onStartRecording();
            }
        }

        @Override
        public void onPause(AudioInfo audioInfo) {
            // State 2 uses the same branch as 4: timers cancelled, labels refreshed, and delete,
            // edit and publish shown.
            mPageState = 2;
            updateViews();
            if (mOnRecordActionListener != null) {
                mOnRecordActionListener.onStopRecording();
            }
        }

        @Override
        public void onResume(long recordedDuration) {
            // mDuration has to be set before updateViews, because startCountDownTimer derives the
            // state-3 timer length from it.
            mDuration = (int) (mMaxDuration - recordedDuration);
            mPageState = 3;
            updateViews();
            if (mOnRecordActionListener != null) {
                mOnRecordActionListener.onStartRecording();
            }
        }

        @Override
        public void onStop(AudioInfo audioInfo) {
            // After a delete (6) or an exit (0) the actions are already hidden, so a late stop
            // must not bring the finished-recording screen back.
            if (mPageState == 6 || mPageState == 0) {
                // 删除或者退出已经隐去操作视图，忽略之后的流程
                return;
            }
            mPageState = 4;
            updateViews();
            // Closes the loading dialog opened by vm_ev_start_process_file.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                DialogUtils.dismissDialog(mProgressDialog);
            }
            if (mOnRecordActionListener != null) {
                mOnRecordActionListener.onStopRecording();
            }
        }

        @Override
        public void onFailure(int error, String message) {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            // Only error code 1 discards the cached audio and moves to state 6; any other error
            // only shows the toast.
            if (error == 1) {
                // 删除缓存
                vm().deleteAudioFile();
                // 界面刷新
                mPageState = 6;
                updateViews();
            }
        }
    };

    @Override
    public void onPageHide() {
        super.onPageHide();
        // Hands page-hide to the view model in addition to the base handling.
        vm().onPageHide();
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
    }

    @Override
    public void onResume() {
        // Refreshes the date so the screen shows the current day whenever the fragment resumes.
        super.onResume();
        // 尝试更新日期
        updateDate();
    }

    /**
     * 请求权限成功后的回调处理
     *
     * @param requestCode 请求码
     * @param perms       权限集合
     */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // The request code is not checked; the view model is told first, then a record click is
        // replayed 200 ms later so recording starts without a second tap.
        vm().onPermissionsGranted();
        if (mBtnRecord != null) {
            mBtnRecord.postDelayed(RecordPerformClickRunnable, 200);
        }
    }

    /**
     * Kept in a field so onDestroyView can remove this same pending callback.
     */
    private Runnable RecordPerformClickRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBtnRecord != null) {
                mBtnRecord.performClick();
            }
        }
    };

    /**
     * 请求权限被禁止的处理
     *
     * @param requestCode 请求码
     * @param perms       被拒绝的权限
     */
    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Logger2.d("onPermissionsDenied");
        // Only a permanent denial shows the settings hint; an ordinary denial returns without any
        // message.
        if (!EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            return;
        }
        ToastUtils.showToastResId(R.string.perm_request_permissions_denied_tips);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions is what triggers onPermissionsGranted and
        // onPermissionsDenied above.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView; the delayed click is also removed so it
        // cannot fire on a destroyed view.
        EventBus.getDefault().unregister(this);
        if (mBtnRecord != null){
            mBtnRecord.removeCallbacks(RecordPerformClickRunnable);
        }
    }

    @Override
    public boolean onBackPressed() {
        // An open tips dialog takes the back press first and nothing else happens.
        if (mTipsDialog != null && mTipsDialog.isShowing()) {
            mTipsDialog.dismiss();
            return true;
        }
        // true means the press was handled here; the default state (including 0) returns false so
        // the caller handles back itself.
        boolean result = true;
        switch (mPageState) {
            case 3:
            case 1:
                showExitRecordingDialog();
                break;
            case 2:
            case 4:
                // 未发布
                showExitNotPublishDialog();
                break;
            case 5:
                // 退出录音试听
                showExitAuditionDialog();
                break;
            case 6:
                // After a delete there is no recording to lose, so the page exits without asking.
                exitRecord();
                break;
            default:
                result = false;
                break;

        }
        return result;
    }

    /**
     * 展示退出录音的对话框
     */
    private void showExitRecordingDialog() {
        dismissTipsDialog();
        mTipsDialog = DialogUtils.createCommonDialog(getContext())
                .setMessage(R.string.shuoshuo_record_exit_recording_tips)
                .setPositiveText(R.string.common_rollback)
                .setPositiveListener((di, which) -> {
                    exitRecord();
                })
                .build();
        mTipsDialog.show();
    }

    /**
     * 展示退出试听对话框
     */
    private void showExitAuditionDialog() {
        dismissTipsDialog();
        mTipsDialog = DialogUtils.createCommonDialog(getContext())
                .setMessage(R.string.shuoshuo_record_exit_audition_tips)
                .setPositiveText(R.string.common_rollback)
                .setPositiveListener((di, which) -> {
                    exitRecord();
                })
                .build();
        mTipsDialog.show();
    }

    private void showExitNotPublishDialog() {
        dismissTipsDialog();
        mTipsDialog = DialogUtils.createCommonDialog(getContext())
                .setMessage(R.string.shuoshuo_record_exit_not_publish_tips)
                .setPositiveText(R.string.common_confirm)
                .setPositiveListener((di, which) -> {
                    exitRecord();
                })
                .build();
        mTipsDialog.show();
    }

    /**
     * 退出录音
     */
    private void exitRecord() {
        // Tells the view model first, then resets the screen to the idle state and finally
        // notifies the listener.
        vm().exit();
        mPageState = 0;
        updateViews();
        if (mOnRecordActionListener != null) {
            mOnRecordActionListener.onExit();
        }
    }


    /**
     * Any StringHolder posted on the default bus is taken as publish completion: the screen
     * resets, the loading dialog closes and the listener's onPublish runs, on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUploadWrapperTaskEvent(StringHolder storyId) {
        // 上传完成
        mPageState = 0;
        updateViews();
        DialogUtils.dismissDialog(mProgressDialog);
        if (mOnRecordActionListener != null) {
            mOnRecordActionListener.onPublish();
        }
    }

    @Override
    protected boolean onExit() {
        // Returning false tells the caller this page has nothing left to handle.
        if (mPageState == 0) {
            // 已经退出了
            return false;
        }
        dismissTipsDialog();
        // 没有音频文件
        if (mPageState == 6 || vm().isPublished()) {
            mPageState = 0;
            updateViews();
            if (mOnRecordActionListener != null) {
                mOnRecordActionListener.onExit();
            }
            return true;
        }
        showExitNotPublishDialog();
        return true;
    }

}
