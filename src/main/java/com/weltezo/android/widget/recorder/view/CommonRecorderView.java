/*
 * A recorder panel that inflates its own layout and drives it through an integer page state,
 * changing visibility, timers, the effect tabs and the screen-on flag in updateViews. When
 * internal implementation is enabled, a record click checks permissions and creates one
 * VoiceManager lazily. That manager's recording, upload, processing and playback callbacks set
 * mPageState, refresh the views and forward results to the host's OnRecordListener and
 * OnPlayStateListener, while RecordStatListener receives click events. setRecordListener should
 * run before the first record click, because the record type it stores is passed to
 * VoiceManager.create only once. Detaching from the window releases the manager and the play model
 * and drops every listener.
 */
package com.weltezo.android.widget.recorder.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.IntDef;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.android.material.tabs.TabLayout;
import com.weltezo.android.R;
import com.weltezo.android.discover.StubPlayable;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.VoiceManager;
import com.weltezo.android.player.listener.OnPlayStateListener;
import com.weltezo.android.player.listener.OnPlayStateListenerAdapter;
import com.weltezo.android.player.model.PlayModel;
import com.weltezo.android.recorder.listener.AudioRecordListenerAdapter;
import com.weltezo.android.recorder.listener.RecordStatListener;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.recorder.pojo.RecordConstant;
import com.weltezo.android.upload.listener.AudioProcessAdapter;
import com.weltezo.android.upload.listener.AudioUploadAdapter;
import com.weltezo.android.util.CustomCountDownTimer;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.TimeFormatter;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.BottomBgTextView;
import com.weltezo.android.widget.RecordButton;
import com.weltezo.android.widget.RotateBackground;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import pub.devrel.easypermissions.EasyPermissions;

public class CommonRecorderView extends LinearLayout {

    private static final int COUNT_DOWN_INTERVAL = 1000; // The interval to count down (i.e. 1 second)

    /**
     * With CLICK_TO_UPLOAD the upload button calls uploadAudio, and any other value calls
     * uploadRecord. NO_NEED also hides the upload button in the stopped state and makes onStop
     * report success directly.
     */
    @IntDef({UploadType.CLICK_TO_UPLOAD, UploadType.CLICK_TO_CALLBACK, UploadType.NO_NEED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface UploadType {
        int CLICK_TO_UPLOAD = 0;
        int CLICK_TO_CALLBACK = 1;
        int NO_NEED = 2;
    }

    /**
     * These view fields are public so hosts can reach the views directly; initView assigns them
     * once during construction.
     */
    public ImageView mBtnDelete;
    public ImageView mBtnUpload;
    public ImageView mBtnClose;
    public RecordButton mBtnRecord;
    public TextView mTvDuration;
    public TextView mTvMaxDuration;
    public TextView mTvDurationDivider;
    public TabLayout mTlEffect;
    private RotateBackground mRotateBackground;

    /**
     * The first timer runs while recording and is bounded by mMaxDuration; the audition timer runs
     * during playback for mDuration.
     */
    private CustomCountDownTimer mCountDownTimer;
    private CustomCountDownTimer mAuditionCountDownTimer;

    /**
     * Elapsed recording time in milliseconds, updated by recording timer ticks; it also sets the
     * length of the audition timer.
     */
    private long mDuration;
    /**
     * Recording limit in milliseconds; a value of 0 stops startCountDownTimer from creating a
     * timer.
     */
    private long mMaxDuration;

    /**
     * Passed to VoiceManager.create and used by setRecordListener to choose mMaxDuration.
     */
    private int mRecordType;

    private RecordStatListener mStatListener;

    private OnRecordListener mRecordListener;
    /**
     * Null until initController succeeds; while it is null, startRecording and stopRecording only
     * switch the views without any audio work.
     */
    private VoiceManager mCommonRecordUploadController;
    /**
     * Set from onStop; the upload click does nothing with the manager until this is non-null.
     */
    private AudioInfo mAudioInfo;

    private int mUploadType = UploadType.CLICK_TO_UPLOAD;

    /**
     * Holds 1, 2 or 3, mapped from the selected tab position, and is copied into mAudioInfo on
     * stop and again before upload.
     */
    private int mVoiceTuningId = 1;
    /**
     * Values set in this class: 0 reset, 1 recording started, 2 after onPause, 3 after onResume, 4
     * stopped.
     */
    private int mPageState = 0; // 页面状态

    private TextView mTvTips; // 底部的tips

    /**
     * When true, the tips text takes the place of the duration row in the reset state and is
     * hidden while recording.
     */
    private boolean mTipsBeforeRecordingVisibility = false;

    private Typeface mTabBoldTypeface;

    private View mLayoutRecordDuration;
    private View mLayoutHeader;

    // 录音开始前的header区域的可见性
    private int mHeaderAndFooterBeforeRecordingVisibility = View.VISIBLE;

    /**
     * When true, the stopped state switches the record button into mode 2 so the next click plays
     * the recording.
     */
    private boolean isClickPlayAfterRecording = true;
    private OnPlayStateListener mPlayStateListener;
    private StubPlayable mBuguPlayable = new StubPlayable();
    /**
     * onStop plays the stub playable through this model when the recording is finished;
     * onDetachedFromWindow pauses and releases it.
     */
    private PlayModel mPlayModel = new PlayModel<>("scene_record_completed_reminder_view", null);

    /**
     * initController is only called from the record click when this flag is true, so while it is
     * false the manager is never created here.
     */
    private boolean isNeedInternalImp;

    public CommonRecorderView(Context context) {
        this(context, null);
    }

    public CommonRecorderView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The other two constructors funnel into this one, so initView runs exactly once per instance.
     */
    public CommonRecorderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setNeedInternalImp(boolean needInternalImp) {
        isNeedInternalImp = needInternalImp;
    }

    public void setRecordStatListener(RecordStatListener listener) {
        mStatListener = listener;
    }

    /**
     * 设置录音回调
     */
    public void setRecordListener(int recordType, OnRecordListener listener) {
        // Example: type 3 gives 2 * 60 * 1000 = 120000 ms, and types 1, 2 and 4 give 60000 ms. Any
        // other type keeps the previous limit, which starts at 0 and then disables the recording
        // timer.
        mRecordListener = listener;
        mRecordType = recordType;
        if (mRecordType == 3) {
            mMaxDuration = 2 * 60 * 1000L;
        } else if (mRecordType == 1) {
            mMaxDuration = 60 * 1000L;
        } else if (mRecordType == 2) {
            mMaxDuration = 60 * 1000L;
        } else if (mRecordType == 4) {
            mMaxDuration = 60 * 1000L;
        }
        // The right-hand duration label shows the limit until playback temporarily replaces it.
        mTvMaxDuration.setText(TimeFormatter.formatCountdownSeconds(mMaxDuration));
    }

    /**
     * 设置播放回调
     */
    public void setPlayListener(OnPlayStateListener listener) {
        mPlayStateListener = listener;
    }

    /**
     * 设置上传类型
     */
    public void setUploadType(@UploadType int uploadType) {
        mUploadType = uploadType;
    }

    /**
     * 设置false 录制完成后不切换到播放模式
     */
    public void setClickPlayAfterRecording(boolean clickPlayAfterRecording) {
        isClickPlayAfterRecording = clickPlayAfterRecording;
    }

    /**
     * headers和footer在record前的可见性
     */
    public void setHeaderAndFooterBeforeRecordingVisibility(int visibility) {
        // The value is stored as well as applied, because reset, upload and delete restore it
        // later.
        mHeaderAndFooterBeforeRecordingVisibility = visibility;
        setHeaderAndFooterVisibility(visibility);
    }
    
    /**
     * 设置header和footer可见性
     */
    private void setHeaderAndFooterVisibility(int visibility) {
        mLayoutHeader.setVisibility(visibility);
        mLayoutRecordDuration.setVisibility(visibility);
        mBtnDelete.setVisibility(visibility);
    }

    /**
     * 是否显示录音tips
     */
    public void setTipsBeforeRecordingVisibility(boolean visibility) {
        // Stored so updateViews can swap the tips and the duration row by page state.
        mTipsBeforeRecordingVisibility = visibility;
        mTvTips.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public void setShowCloseBtn(boolean isShow) {
        if (isShow) {
            mBtnClose.setVisibility(View.VISIBLE);
        } else {
            mBtnClose.setVisibility(View.GONE);
        }
    }

    public void setTipsText(String text) {
        mTvTips.setText(text);
    }

    public void setTipsText(@StringRes int stringRes) {
        mTvTips.setText(stringRes);
    }

    public void setTipsTextColor(@ColorInt int color) {
        mTvTips.setTextColor(color);
    }

    private void initView() {
        // Attaches to this LinearLayout; every findViewById below relies on the ids in this
        // layout.
        LayoutInflater.from(getContext()).inflate(R.layout.view_common_recorder, this, true);
        mBtnDelete = findViewById(R.id.delete);
        mBtnUpload = findViewById(R.id.publish);
        mBtnClose = findViewById(R.id.close);
        mBtnRecord = findViewById(R.id.record);
        mRotateBackground = findViewById(R.id.rotate_background);
        mTvDuration = findViewById(R.id.duration);
        mTvMaxDuration = findViewById(R.id.max_duration);
        mTvDurationDivider = findViewById(R.id.duration_divider);
        mTlEffect = findViewById(R.id.tab_layout);
        mLayoutHeader = findViewById(R.id.layout_header);
        mLayoutRecordDuration = findViewById(R.id.layout_record_duration);
        // The indicator is removed because selection is shown by the tab text view's bold typeface
        // and bottom background instead.
        mTlEffect.setSelectedTabIndicator(null);
        mTvTips = findViewById(R.id.bottom_tips);

        // deleteRecordedFile ignores the click unless the delete button is visible, which
        // updateViews allows only in the stopped state.
        mBtnDelete.setOnClickListener(v -> deleteRecordedFile());

        mBtnUpload.setOnClickListener(v -> {
            // Restores the pre-recording header and footer first, even if no manager or audio info
            // exists.
            setHeaderAndFooterVisibility(mHeaderAndFooterBeforeRecordingVisibility);
            if (mCommonRecordUploadController != null && mAudioInfo != null) {
                // Refreshed here because a different effect tab may have been selected after
                // onStop stored the id.
                mAudioInfo.voiceTuningId = mVoiceTuningId;
                // Playback is paused before the upload starts.
                if (mCommonRecordUploadController.isPlayerBusy()) {
                    mCommonRecordUploadController.pausePlayer();
                }
                if (mUploadType == UploadType.CLICK_TO_UPLOAD) {
                    mCommonRecordUploadController.uploadAudio(mAudioInfo, false);
                } else {
                    mCommonRecordUploadController.uploadRecord(mAudioInfo);
                }
            }
            // The stat event fires whether or not an upload started, and its audio info may be
            // null.
            if (mStatListener != null) {
                mStatListener.onEvent(RecordStatListener.EventType.CLICK,
                        RecordStatListener.EventLabel.UPLOAD, mAudioInfo);
            }
        });

        ViewUtils.setThrottledClickListener(mBtnRecord, v -> {
            if (isNeedInternalImp) {
                // Without the recording permissions the host is told and the click ends: no
                // manager is created and no stat event is sent.
                if (!EasyPermissions.hasPermissions(getContext(), RecordConstant.PERMISSIONS)) {
                    if (mRecordListener != null) {
                        mRecordListener.onPermissionDenied();
                    }
                    return;
                }
                // initController does nothing once a manager exists, so repeated clicks reuse the
                // same instance.
                initController();
            }


            if (mCommonRecordUploadController != null) {
                // In record mode a first click calls start and a later click calls
                // resumeRecording, the same call stopRecording uses to end a take. In play mode, a
                // busy player is paused; otherwise stopPlayback is called.
                if (mBtnRecord.isRecordMode()) {
                    if (!mCommonRecordUploadController.isRecording()) {
                        mCommonRecordUploadController.start();
                    } else {
                        mCommonRecordUploadController.resumeRecording();
                    }
                } else if (mCommonRecordUploadController.isPlayerBusy()) {
                    mCommonRecordUploadController.pausePlayer();
                } else {
                    mCommonRecordUploadController.stopPlayback();
                }
            }
            // The button mode is read again after the manager call to choose between the RECORD
            // and PLAY stat labels.
            if (mStatListener != null) {
                if (mBtnRecord.isRecordMode()) {
                    mStatListener.onEvent(RecordStatListener.EventType.CLICK,
                            RecordStatListener.EventLabel.RECORD, null);
                } else {
                    mStatListener.onEvent(RecordStatListener.EventType.CLICK,
                            RecordStatListener.EventLabel.PLAY, null);
                }
            }
        });

        // Shared by whichever tab is selected; unselected tabs fall back to the default typeface.
        mTabBoldTypeface = Typeface.create("fzltzhk.ttf", Typeface.BOLD);

        // Tab order must match the position mapping in mTabSelectedListener: original, male,
        // female.
        String[] tabText = {
                getContext().getString(R.string.common_record_view_voice_original),
                getContext().getString(R.string.common_record_view_voice_sunshine_male),
                getContext().getString(R.string.common_record_view_voice_clear_female),
        };
        for (int i = 0; i < tabText.length; i++) {
            TabLayout.Tab tab = mTlEffect.newTab();
            View tabItem = LayoutInflater.from(getContext())
                    .inflate(R.layout.common_record_voice_effect_tab_item, null);
            BottomBgTextView tvName = tabItem.findViewById(R.id.name);
            tvName.setText(tabText[i]);
            // The first tab starts styled as selected with its bottom background; the others start
            // with it hidden.
            if (i != 0) {
                tvName.isShowBottomBg(false);
            } else {
                tvName.setTypeface(mTabBoldTypeface);
            }
            tab.setCustomView(tabItem);
            mTlEffect.addTab(tab);
        }
        // The listener is attached only after all tabs exist, so building the tabs fires no
        // selection callbacks or stat events.
        mTlEffect.addOnTabSelectedListener(mTabSelectedListener);

        // Tab 0 is selected explicitly; no manager exists yet, so at most tab styling and a stat
        // event result, not an effect change.
        TabLayout.Tab tab = mTlEffect.getTabAt(0);
        if (tab != null) {
            tab.select();
        }

        // Effect tabs stay blocked and dimmed until the stopped state enables them.
        setEffectTabLayoutEnabled(false);

        mTvMaxDuration.setText(TimeFormatter.formatCountdownSeconds(0));
        mTvDuration.setText(TimeFormatter.formatCountdownSeconds(0L));

        DrawableUtils.applyDefaultRadius(mBtnDelete);
        DrawableUtils.applyDefaultRadius(mBtnUpload);
    }

    /**
     * Visibility of the delete button acts as the state guard, so the early return covers both
     * recording and not yet started.
     */
    public void deleteRecordedFile() {
        if (mBtnDelete.getVisibility() != View.VISIBLE) {
            // 录音过程中或未开始录音不允许删除
            return;
        }
        setHeaderAndFooterVisibility(mHeaderAndFooterBeforeRecordingVisibility);

        if (mCommonRecordUploadController != null) {
            if (mCommonRecordUploadController.isPlayerBusy()) {
                mCommonRecordUploadController.pausePlayer();
            }
            // The manager is reset and the views return to state 0 only when isPlaying reports
            // true; otherwise a toast is shown, but onCancel and the stat event below still fire.
            if (mCommonRecordUploadController.isPlaying()) {
                mCommonRecordUploadController.reset();
                mPageState = 0;
                resetViews();
            } else {
                Toast.makeText(getContext(), R.string.common_delete_error, Toast.LENGTH_SHORT).show();
            }
        }
        // onCancel reaches the host even when no manager exists.
        if (mRecordListener != null) {
            mRecordListener.onCancel();
        }
        if (mStatListener != null) {
            mStatListener.onEvent(RecordStatListener.EventType.CLICK,
                    RecordStatListener.EventLabel.DELETE, null);
        }
    }

    /**
     * Restyles the chosen tab, sends a stat event and, when a manager exists, applies the matching
     * voice effect.
     */
    TabLayout.OnTabSelectedListener mTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            // Relies on every tab having the custom view set in initView; a tab without one would
            // fail here.
            View parent = tab.getCustomView();
            BottomBgTextView tvName = parent.findViewById(R.id.name);
            tvName.isShowBottomBg(true);
            tvName.setTypeface(mTabBoldTypeface);

            int position = tab.getPosition();
            // The stat event is sent even when no manager exists yet.
            statTuningSelection(position);
            if (mCommonRecordUploadController != null) {
                // Position 0 and any unknown position map to 1, 1 maps to 2, 2 maps to 3. Without
                // a manager mVoiceTuningId keeps its previous value.
                switch (position) {
                    default:
                        mVoiceTuningId = 1;
                        break;
                    case 1:
                        // 阳光男声
                        mVoiceTuningId = 2;
                        break;
                    case 2:
                        // 清亮女声
                        mVoiceTuningId = 3;
                        break;
                }
                // The second argument is true for any state except 0; for example, after a stop
                // (state 4) it is true.
                mCommonRecordUploadController
                        .setEffect(mVoiceTuningId, mPageState != 0);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            View parent = tab.getCustomView();
            BottomBgTextView tvName = parent.findViewById(R.id.name);
            tvName.isShowBottomBg(false);
            tvName.setTypeface(null);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Uses the same position mapping as the tab listener, with the default branch also covering
     * position 0.
     */
    private void statTuningSelection(int tuningPosition) {
        switch (tuningPosition) {
            default:
                if (mStatListener != null) {
                    mStatListener.onEvent(RecordStatListener.EventType.CLICK,
                            RecordStatListener.EventLabel.EFFECT_ORIGINAL, null);
                }
                break;
            case 1:
                if (mStatListener != null) {
                    mStatListener.onEvent(RecordStatListener.EventType.CLICK,
                            RecordStatListener.EventLabel.EFFECT_SUNSHINE_MALE, null);
                }
                break;
            case 2:
                if (mStatListener != null) {
                    mStatListener.onEvent(RecordStatListener.EventType.CLICK,
                            RecordStatListener.EventLabel.EFFECT_CLEAR_FEMALE, null);
                }
                break;
        }
    }

    public void setOnRecordButtonLongClickListener(@Nullable OnLongClickListener listener) {
        mBtnRecord.setOnLongClickListener(listener);
    }

    /**
     * Disabling installs touch listeners that consume every event, while enabling returns false so
     * TabLayout handles touches normally. It assumes the TabLayout's first child is the
     * LinearLayout that holds the tab views. Alpha drops to 0.3 while disabled.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setEffectTabLayoutEnabled(boolean enabled) {
        LinearLayout tabStrip = (LinearLayout) mTlEffect.getChildAt(0);
        int tabCount = tabStrip.getChildCount();
        for (int i = 0; i < tabCount; i++) {
            View tabItem = tabStrip.getChildAt(i);
            if (!enabled) {
                tabItem.setOnTouchListener((v, event) -> true);
            } else {
                tabItem.setOnTouchListener((v, event) -> false);
            }
        }
        if (enabled) {
            mTlEffect.setAlpha(1);
        } else {
            mTlEffect.setAlpha(0.3F);
        }
    }

    /**
     * Overrides the type-based limit in milliseconds; it applies to the next recording timer, not
     * one already running.
     */
    public void setMaxDuration(int duration) {
        mMaxDuration = duration;
        mTvMaxDuration.setText(TimeFormatter.formatCountdownSeconds(mMaxDuration));
    }

    /**
     * True for the reset state 0, the stopped state 4 and state 6; false for 1, 2 and 3.
     */
    public boolean isInInitialState() {
        return mPageState == 0
                || mPageState == 6
                || mPageState == 4;
    }

    /**
     * 开始录音，会唤醒录音界面
     */
    public void startRecording() {
        // With a manager, state 1 is only set later by its onStart callback; without one the views
        // switch to recording at once.
        if (mCommonRecordUploadController != null) {
            mCommonRecordUploadController.start();
        } else {
            mPageState = 1;
            updateViews();
        }
    }

    /**
     * 结束录音，会唤醒播放界面
     */
    public void stopRecording() {
        // With a manager, resumeRecording is called and the onStop callback moves the views to
        // state 4; without one state 4 is applied directly.
        if (mCommonRecordUploadController != null) {
            mCommonRecordUploadController.resumeRecording();
        } else {
            mPageState = 4;
            updateViews();
        }
    }

    /**
     * 根据页面state更新具体view
     */
    private void updateViews() {
        // The default label shares the state 0 branch, so any other value resets the views. Every
        // caller here passes 0, 1 or 4, while states 2 and 3 are set without calling this method.
        switch (mPageState) {
            default:
            case 0:
                mBtnDelete.setVisibility(View.GONE);
                mBtnUpload.setVisibility(View.GONE);
                // The reset text is built from a string resource with 0, not from TimeFormatter.
                mTvDuration.setText(String.format(getContext().getString(R.string.common_second_with_label), 0));
                mBtnRecord.stopPlaying();
                mBtnRecord.changeMode(1);
                setEffectTabLayoutEnabled(false);
                cancelCountDownTimer();
                mLayoutRecordDuration.setVisibility(mHeaderAndFooterBeforeRecordingVisibility);
                mLayoutHeader.setVisibility(mHeaderAndFooterBeforeRecordingVisibility);
                // When tips are enabled they replace the duration row that the two lines above
                // just restored.
                if (mTipsBeforeRecordingVisibility) {
                    mTvTips.setVisibility(View.VISIBLE);
                    mLayoutRecordDuration.setVisibility(View.GONE);
                }
                // 重置音效
                TabLayout.Tab tab = mTlEffect.getTabAt(0);
                if (tab != null) {
                    tab.select();
                }
                keepScreenOn(false);
                break;
            // Stopped: the recording timer is cancelled, delete and (unless NO_NEED) upload
            // appear, and the effect tabs are enabled.
            case 4:
                cancelCountDownTimer();
                mBtnDelete.setVisibility(View.VISIBLE);
                mBtnUpload.setVisibility(mUploadType == UploadType.NO_NEED ? View.GONE : View.VISIBLE);
                mBtnRecord.stopRecording();
                if (isClickPlayAfterRecording) {
                    mBtnRecord.changeMode(2);
                }
                // The rotating background is hidden and stopped so it runs only during recording.
                mRotateBackground.setVisibility(View.GONE);
                mRotateBackground.stop();

                setEffectTabLayoutEnabled(true);
                mLayoutHeader.setVisibility(View.VISIBLE);
                keepScreenOn(false);
                break;
            // Recording: the timer starts only when mMaxDuration is above 0, and the screen is
            // kept on.
            case 1:
                startCountDownTimer();
                mBtnRecord.startRecording();
                mRotateBackground.setVisibility(View.VISIBLE);
                mRotateBackground.start();
                mBtnDelete.setVisibility(View.GONE);
                mBtnUpload.setVisibility(View.GONE);
                if (mTipsBeforeRecordingVisibility) {
                    mTvTips.setVisibility(View.GONE);
                }
                mLayoutHeader.setVisibility(View.VISIBLE);
                mLayoutRecordDuration.setVisibility(View.VISIBLE);
                keepScreenOn(true);
                break;
        }
    }

    public void resetViews() {
        // The state is set before updateViews because the switch reads mPageState.
        mPageState = 0;
        updateViews();
    }

    public long getDuration() {
        return mDuration;
    }

    public boolean isRecording() {
        return mPageState == 1;
    }

    public boolean isStopped() {
        return mPageState == 4;
    }

    /**
     * Restores the 30 percent secondary colour after the last-seconds warning colour.
     */
    private void resetDurationTextColor() {
        mTvDuration.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.textColorSecondary_30));
        mTvMaxDuration.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.textColorSecondary_30));
        mTvDurationDivider.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.textColorSecondary_30));
    }

    /**
     * Example with mMaxDuration 60000: a tick with 5000 ms left sets mDuration to 55000. The
     * remaining 5000 is at most 6000, so all three labels turn to the error colour. The timer
     * itself never stops the recording.
     */
    private void startCountDownTimer() {
        if (mMaxDuration == 0L) {
            return;
        }
        // max duration
        mCountDownTimer = new CustomCountDownTimer(mMaxDuration, COUNT_DOWN_INTERVAL,
                new CustomCountDownTimer.TimerTickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                Logger2.log("onTick: " + millisUntilFinished);
                mDuration = mMaxDuration - millisUntilFinished;
                mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
                if ((mMaxDuration - mDuration) <= 6000L) {
                    // 6 seconds left
                    mTvDuration.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.textColorError));
                    mTvMaxDuration.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.textColorError));
                    mTvDurationDivider.setTextColor(androidx.core.content.ContextCompat.getColor(getContext(), R.color.textColorError));
                }
            }

            @Override
            public void onFinish() {
                Logger2.log("Count down finished");
                // On finish the elapsed time is pinned to the full limit, so mDuration equals
                // mMaxDuration for the audition timer.
                mDuration = mMaxDuration;
                mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
                resetDurationTextColor();
            }

            @Override
            public void onCancel() {
                resetDurationTextColor();
            }
        });
        mCountDownTimer.start();
    }

    /**
     * Nulled after cancelling so a later cancel is a no-op.
     */
    private void cancelCountDownTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    /**
     * Start count down timer in audition mode, lasting mDuration
     */
    public void startAuditionCountDownTimer() {
        if (mDuration == 0L) {
            return;
        }
        mTvMaxDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
        mAuditionCountDownTimer = new CustomCountDownTimer(mDuration, COUNT_DOWN_INTERVAL,
                new CustomCountDownTimer.TimerTickListener() {
            @Override
            public void onTick(long millisUntilFinished) {
                mTvDuration.setText(TimeFormatter
                        .formatCountdownSeconds(mDuration - millisUntilFinished));
            }

            @Override
            public void onFinish() {
                mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
                mTvMaxDuration.setText(TimeFormatter.formatCountdownSeconds(mMaxDuration));
            }

            @Override
            public void onCancel() {
                mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
                mTvMaxDuration.setText(TimeFormatter.formatCountdownSeconds(mMaxDuration));
            }
        });
        mAuditionCountDownTimer.start();
    }

    /**
     * Called from onPlayStop so the labels return to the recording totals when playback ends.
     */
    public void cancelAuditionCountDownTimer() {
        if (mAuditionCountDownTimer != null) {
            mAuditionCountDownTimer.cancel();
            mAuditionCountDownTimer = null;
        }
    }

    /**
     * Any Throwable during setup is printed and swallowed; the assignment happens first, so a
     * failure after create can leave a manager with only some listeners attached.
     */
    private void initController() {
        if (mCommonRecordUploadController == null) {
            try {
                mCommonRecordUploadController = VoiceManager.create(getContext(), mRecordType,
                        new AudioRecordListenerAdapter() {

                    @Override
                    public void onAudioFrameCaptured(byte[] buffer) {
                        // Each captured frame drives the record button display and is forwarded to
                        // the host.
                        mBtnRecord.setSample(buffer);
                        if (mRecordListener != null) {
                            mRecordListener.onAudioFrameCaptured(buffer);
                        }
                    }

                    @Override
                    public void onStart() {
                        // State 1 is set before updateViews, which then starts the timer, the
                        // animation and keep-screen-on.
                        mPageState = 1;
                        updateViews();
                        if (mRecordListener != null) {
                            mRecordListener.onStartRecording();
                        }
                    }

                    @Override
                    public void onPause(AudioInfo audioInfo) {
                        // Pause and resume only record the state; the views are not refreshed.
                        mPageState = 2;
                    }

                    @Override
                    public void onResume(long duration) {
                        mPageState = 3;
                    }

                    @Override
                    public void onStop(AudioInfo audioInfo) {
                        // The views switch to the stopped state before the host is notified.
                        mPageState = 4;
                        updateViews();

                        // If the play model or playable was cleared by onDetachedFromWindow, the
                        // method returns here. onStopRecording and the mAudioInfo update are then
                        // skipped.
                        if (mCommonRecordUploadController.isRecordFinished()) {
                            if (mPlayModel == null || mBuguPlayable == null) {
                                return;
                            }
                            mPlayModel.playItem(mBuguPlayable);
                        }

                        if (mRecordListener != null) {
                            mRecordListener.onStopRecording();
                        }
                        // Stored for the upload click and transcriber results, tagged with the
                        // effect id selected at this moment.
                        mAudioInfo = audioInfo;
                        mAudioInfo.voiceTuningId = mVoiceTuningId;
                        // With NO_NEED there is no upload step, so success is reported straight
                        // from the stop.
                        if (mUploadType == UploadType.NO_NEED && mRecordListener != null) {
                            mRecordListener.onSuccess(mAudioInfo);
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        // Only error code 1 resets the views and the manager; every code is
                        // forwarded to the host as a Throwable.
                        if (errorCode == 1) {
                            resetViews();
                            mCommonRecordUploadController.reset();
                        }
                        if (mRecordListener != null) {
                            mRecordListener.onFailure(new Throwable(errorMessage));
                        }
                    }

                    @Override
                    public void onTranscriberResult(String result) {
                        super.onTranscriberResult(result);
                        if (mAudioInfo != null) {
                            // The transcription is attached only when a stopped recording's info
                            // already exists.
                            mAudioInfo.recognitionText = result;
                        }
                    }
                });

                mCommonRecordUploadController.setUploadListener(new AudioUploadAdapter() {
                    @Override
                    public void onUploadError(Throwable error) {
                        if (mRecordListener != null) {
                            mRecordListener.onFailure(error);
                        }
                    }

                    @Override
                    public void onUploadCompleted(AudioInfo audioInfo) {
                        // After an upload the panel and manager return to the initial state before
                        // success is reported.
                        resetViews();
                        mCommonRecordUploadController.reset();
                        if (mRecordListener != null) {
                            mRecordListener.onSuccess(audioInfo);
                        }
                    }

                    @Override
                    public void onUploadProgress(int progress) {
                    }

                    @Override
                    public void onUploadStart() {
                    }
                });

                mCommonRecordUploadController.setProcessListener(new AudioProcessAdapter() {
                    @Override
                    public void onCreateEffectFileError(Throwable error) {
                        super.onCreateEffectFileError(error);
                        if (mRecordListener != null) {
                            mRecordListener.onFailure(error);
                        }
                    }

                    @Override
                    public void onConvertFileError(Throwable error) {
                        super.onConvertFileError(error);
                        if (mRecordListener != null) {
                            mRecordListener.onFailure(error);
                        }
                    }

                    @Override
                    public void onProcessCompleted(AudioInfo audioInfo) {
                        // With CLICK_TO_UPLOAD the panel stays as it is after processing; other
                        // types reset the panel and the manager first.
                        if (mUploadType != UploadType.CLICK_TO_UPLOAD) {
                            resetViews();
                            mCommonRecordUploadController.reset();
                        }
                        if (mRecordListener != null) {
                            mRecordListener.onSuccess(audioInfo);
                        }
                    }
                });

                mCommonRecordUploadController.setPlayStateListener(new OnPlayStateListenerAdapter() {
                    @Override
                    public void onPlayStart() {
                        super.onPlayStart();
                        // Forces play mode even when isClickPlayAfterRecording left the button in
                        // record mode.
                        mBtnRecord.changeMode(2);
                        mBtnRecord.startPlaying();
                        startAuditionCountDownTimer();
                        if (mPlayStateListener != null) {
                            mPlayStateListener.onPlayStart();
                        }
                    }

                    @Override
                    public void onPlayStop(boolean isFinished) {
                        super.onPlayStop(isFinished);
                        // The button animation is stopped only if it is in play mode; the audition
                        // timer is cancelled in every case.
                        if (mBtnRecord.isPlayMode()) {
                            mBtnRecord.stopPlaying();
                        }
                        cancelAuditionCountDownTimer();
                        if (mPlayStateListener != null) {
                            mPlayStateListener.onPlayStop(isFinished);
                        }
                    }

                    @Override
                    public void onFrameRead(byte[] buffer, int readSize) {
                        // Playback frames are passed through to the host listener unchanged.
                        super.onFrameRead(buffer, readSize);
                        if (mPlayStateListener != null) {
                            mPlayStateListener.onFrameRead(buffer, readSize);
                        }
                    }
                });
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * 用于外部业务判断录音状态
     */
    public int getPageState() {
        return mPageState;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The manager is released on detach, but the reference is kept.
        if (mCommonRecordUploadController != null) {
            mCommonRecordUploadController.release();
        }
        if (mPlayModel != null) {
            mPlayModel.pauseCurrent();
            mPlayModel.release();
        }
        // Clearing these makes any later callback skip host notifications; onStop also returns
        // early once the playable is null.
        mBuguPlayable = null;
        mStatListener = null;
        mRecordListener = null;
        mPlayStateListener = null;
    }

    @Override
    public void setBackground(Drawable background) {
        // The background goes to the inner container view rather than to this LinearLayout itself.
        findViewById(R.id.layout_container).setBackground(background);
    }

    /**
     * Host callbacks for results, lifecycle, PCM frames and denied permissions; all calls come
     * from this view's click handlers and manager callbacks.
     */
    public interface OnRecordListener {
        /**
         * 录制成功
         */
        void onSuccess(AudioInfo info);

        /**
         * 开始
         */
        void onStartRecording();

        /**
         * 结束
         */
        void onStopRecording();

        /**
         * 录音失败
         */
        void onFailure(Throwable e);

        /**
         * 取消录音
         */

        void onCancel();

        /**
         * 音频PCM数据
         */
        void onAudioFrameCaptured(byte buffer[]);

        /**
         * 拒绝权限
         */
        void onPermissionDenied();
    }

    /**
     * 录音时保持屏幕常亮
     */
    protected void keepScreenOn(boolean isOn) {
        // The window flag is applied to the hosting Activity, found by unwrapping the context; if
        // none is found nothing happens.
        Activity activity = scanForActivity(getContext());
        if (activity != null) {
            if (isOn) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * Recursively follows getBaseContext through ContextWrapper layers until an Activity is found;
     * it returns null for a null context or a chain ending in a non-wrapper.
     */
    private Activity scanForActivity(Context cont) {
        if (cont == null) {
            return null;
        } else if (cont instanceof Activity) {
            return (Activity) cont;
        } else if (cont instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) cont).getBaseContext());
        }

        return null;
    }
}
