/*
 * Runs a voice recording screen tied to a selected material. It binds the layout's views and sends
 * clicks and tab changes to the view model as named view events. It then reacts to recorder
 * callbacks, player callbacks, view-model events and an EventBus upload event, and each reaction
 * sets the integer mPageState and calls updateViews. updateViews applies that state's visibility,
 * button mode, wave motion, countdown and keep-screen-on settings. mDuration and mMaxDuration are
 * shared by the countdown timers, the recorder callbacks and the duration labels. Record and next
 * stay disabled until a material-list result arrives, and several paths read mMaterialInfo.type,
 * so they expect a success event to have set it first.
 */
package com.weltezo.android.module.shuoshuo.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.wrapper.ViewEventWrappers;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.tabs.TabLayout;
import com.weltezo.android.R;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.module.shuoshuo.adapter.MaterialTopicItemBinding;
import com.weltezo.android.module.shuoshuo.adapter.PublicResponseAdapter;
import com.weltezo.android.module.shuoshuo.adapter.TopicFollowUpAdapter;
import com.weltezo.android.module.shuoshuo.layoutmanager.NoScrollLayoutManager;
import com.weltezo.android.module.shuoshuo.listener.OnRecordActionListener;
import com.weltezo.android.module.shuoshuo.viewmodel.PublicRecordViewModel;
import com.weltezo.android.player.listener.OnPlayStateListenerAdapter;
import com.weltezo.android.polo.ShuoshuoMaterialInfo;
import com.weltezo.android.recorder.TabLayoutEventWrapper;
import com.weltezo.android.recorder.audio.AudioClipper;
import com.weltezo.android.recorder.listener.AudioRecordListenerAdapter;
import com.weltezo.android.recorder.listener.OnAudioRecordListener;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.recorder.pojo.RecordConstant;
import com.weltezo.android.stat.PageName;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.upload.pojo.StringHolder;
import com.weltezo.android.util.CustomCountDownTimer;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.TimeFormatter;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.ViewHeightAnimator;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.BottomBgTextView;
import com.weltezo.android.widget.RecordButton;
import com.weltezo.android.widget.RotateBackground;
import com.weltezo.android.widget.WaveView;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Permission results reach onPermissionsGranted and onPermissionsDenied through the
 * EasyPermissions.onRequestPermissionsResult forwarding further down.
 */
@PageName("say_open")
public class PublicRecordFragment extends ShuoshuoRecordBaseFragment<PublicRecordViewModel>
        implements EasyPermissions.PermissionCallbacks {

    /**
     * Passed to EasyPermissions both from the record click and from the view-model permission
     * event, so both requests end in the same onPermissionsGranted handling.
     */
    private static final int RC_RECORD_PERMISSIONS = 2001;

    /**
     * onActivityResult reads only results that carry this request code together with RESULT_OK.
     */
    private static final int REQUEST_CODE_START_EDIT = 10001;
    private static final int COUNT_DOWN_INTERVAL = 1000;//每次减少的时间间隔
    /**
     * Frame amplitude a maps to a water level of a*(1-0.85)+0.85-0.08, so a=0 gives 0.77 and a=1
     * gives 0.92. 0.85 is also the resting level set in onCreateView, with 0.08 as the fixed wave
     * amplitude.
     */
    private static final float WAVE_BASE_LEVEL = 0.85F;
    private static final float WAVE_DEFAULT_AMPLITUDE = 0.08F;

    private TextView mTvDuration;
    private TextView mTvMaxDuration;
    private TextView mTvDurationDivider;
    private RecordButton mBtnRecord;
    private ImageView mBtnDelete;
    private Button mBtnPublish;
    private View mBottomContainer;

    private RotateBackground mRotateBackground;

    private Button mBtnAudition;
    private ImageView mBtnEdit;
    private TextView mTvTips;

    private Button mBtnExitAudition;
    private View mBtnNext;

    private TabLayout mRecordEffectTabLayout;
    private ImageView mIvRefresh;
    private View mDurationContainer;
    private ImageView mIvPublishForResponse;

    /**
     * Loading dialog used while publishing or processing a file; the recorder's onStop and the
     * upload event both dismiss it.
     */
    private androidx.appcompat.app.AlertDialog mProgressDialog;
    private androidx.appcompat.app.AlertDialog mTipsDialog;

    //控制页面的显示状态
    private int mPageState;

    //当前时长
    private int mDuration;
    //最大时长
    private int mMaxDuration = 120000;//单位毫秒

    /**
     * 录音录制回调
     */
    OnAudioRecordListener mAudioRecordListener = new AudioRecordListenerAdapter() {
        // Runs for each captured frame: the same bytes drive both the wave's water level and the
        // record button's sample drawing.
        @Override
        public void onAudioFrameCaptured(byte[] data) {
            // 根据采样计算振幅
            float amplitude = AudioClipper.calculateAmplitude(data);
            // 调整水位线
            mWaveView.setWaterLevelRatio(amplitude * (1F - WAVE_BASE_LEVEL) + WAVE_BASE_LEVEL - WAVE_DEFAULT_AMPLITUDE,true);
            // 绘制音浪
            mBtnRecord.setSample(data);
        }

        // State 1 is a fresh start, so updateViews also expands the empty view and starts a
        // countdown over the full maximum.
        @Override
        public void onStart() {
            mPageState = 1;
            updateViews();
            if (mOnRecordActionListener!=null){
                mOnRecordActionListener.onStartRecording();
            }
        }

        // Pausing moves to state 2, which cancels the countdown and shows delete and publish; the
        // listener gets the same onStopRecording call as a full stop.
        @Override
        public void onPause(AudioInfo audioInfo) {
            mPageState = 2;
            updateViews();
            if (mOnRecordActionListener!=null){
                mOnRecordActionListener.onStopRecording();
            }
        }

        // mDuration is rebuilt as mMaxDuration minus the given value, e.g. 120000 - 90000 = 30000.
        // State 3 then starts the countdown from mMaxDuration - mDuration, so the label resumes at
        // 30000 instead of zero.
        @Override
        public void onResume(long duration) {
            mDuration = (int) (mMaxDuration - duration);
            mPageState = 3;
            updateViews();
            if (mOnRecordActionListener!=null){
                mOnRecordActionListener.onStartRecording();
            }
        }

        // The early return keeps a late stop callback from pulling a deleted or reset page back
        // into the stopped layout.
        @Override
        public void onStop(AudioInfo audioInfo) {
            if (mPageState == 6 || mPageState == 0) {
                // 已删除或已回到初始状态
                return;
            }
            mPageState = 4;
            updateViews();

            // Closes the loading dialog that the publish or process-file events may have opened.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                DialogUtils.dismissDialog(mProgressDialog);
            }
            if (mOnRecordActionListener!=null){
                mOnRecordActionListener.onStopRecording();
            }

        }

        // The message is always shown; only code 1 discards the audio file and drops the page to
        // state 6, and other codes leave the state unchanged.
        @Override
        public void onFailure(int code, String human) {
            Toast.makeText(getContext(), human, Toast.LENGTH_SHORT).show();
            int recordErrorCode = 1;
            if (code == recordErrorCode) {
                // 录制失败，重置状态
                vm().deleteAudioFile();
                mPageState = 6;
                updateViews();
            }
        }
    };
    /**
     * Set by the material-list and change-material success events; its type is read in
     * updateViews, updateMaxDuration and the play listener.
     */
    private ShuoshuoMaterialInfo mMaterialInfo;
    private RecyclerView mHeaderListView;
    private View mEmptyView;
    /**
     * Height measured once in the pre-draw listener before the view is hidden;
     * startRecordingAnimation grows the view back to it.
     */
    private int mEmptyViewHeight;
    private View mLoadingContainer;
    private LottieAnimationView mLottieAnimationView;
    private View mTabLayoutContainer;
    private TextView mTvRecordingTips;

    private WaveView mWaveView;

    private OnRecordActionListener mOnRecordActionListener;

    /**
     * The listener is held only in a field, not in the arguments bundle, and every call site
     * null-checks it.
     */
    public static PublicRecordFragment newInstance(OnRecordActionListener recordActionListener) {
        PublicRecordFragment publicRecordFragment = new PublicRecordFragment();
        publicRecordFragment.mOnRecordActionListener = recordActionListener;
        return publicRecordFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every view reference below is looked up from this root; updateViews, the timers and the
        // animators use them later without null checks, so they must run after this method.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        mTvDuration = rootView.findViewById(R.id.duration);
        mTvMaxDuration = rootView.findViewById(R.id.max_duration);
        mTvDurationDivider = rootView.findViewById(R.id.duration_divider);
        mBtnRecord = rootView.findViewById(R.id.record);
        mBtnDelete = rootView.findViewById(R.id.delete);
        mBtnPublish = rootView.findViewById(R.id.publish);
        mBottomContainer = rootView.findViewById(R.id.bottom_container);
        mBtnAudition = rootView.findViewById(R.id.audition);
        mBtnEdit = rootView.findViewById(R.id.edit);
        mTvTips = rootView.findViewById(R.id.bottom_tips);
        mWaveView = rootView.findViewById(R.id.wave_view);
        mBtnExitAudition = rootView.findViewById(R.id.exit_audition);
        mBtnNext = rootView.findViewById(R.id.next);
        mIvRefresh = rootView.findViewById(R.id.refresh);
        // Tints the refresh icon primary gray; the same icon spins while a material request is in
        // flight.
        mIvRefresh.setColorFilter(ContextCompat.getColor(getContext(), R.color.textColPrimaryGray), PorterDuff.Mode.SRC_IN);

        // Labels start at mDuration, which is 0 on first creation, over the default 120000 ms
        // maximum until updateMaxDuration replaces it.
        mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
        mTvMaxDuration.setText(TimeFormatter.formatCountdownSeconds(mMaxDuration));
        mRotateBackground = rootView.findViewById(R.id.rotate_background);

        mRecordEffectTabLayout = rootView.findViewById(R.id.record_effect_tab_layout);
        mDurationContainer = rootView.findViewById(R.id.duration_container);
        mIvPublishForResponse = rootView.findViewById(R.id.publish_for_response);
        mHeaderListView = rootView.findViewById(R.id.header_list);
        // With no item animator, updates to the bound dataList redraw without change animations.
        mHeaderListView.setItemAnimator(null);
        mEmptyView = rootView.findViewById(R.id.empty_view);

        // Puts the wave at its resting level with a small fixed amplitude; recorder and player
        // frames later move the level around this base.
        mWaveView.setWaveShiftRatio(1F);
        mWaveView.setWaterLevelRatio(WAVE_BASE_LEVEL);
        mWaveView.setAmplitudeRatio(WAVE_DEFAULT_AMPLITUDE);

        mLoadingContainer = rootView.findViewById(R.id.loading_container);
        mLottieAnimationView = rootView.findViewById(R.id.refresh_lottie);
        // The lottie loader plays until the first material-list success pauses it and hides its
        // container; record and next stay disabled until a material-list result re-enables them.
        mLottieAnimationView.playAnimation();
        mBtnRecord.setEnabled(false);
        mBtnNext.setEnabled(false);
        mTabLayoutContainer = rootView.findViewById(R.id.tab_layout_container);
        mTvRecordingTips = rootView.findViewById(R.id.recording_tips);

        // Horizontal, non-scrolling list with three item binders that all share the view model;
        // its items come from the view model's dataList, which starts empty.
        RecyclerViewBinding recyclerViewBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mHeaderListView)
                .setLayoutManager(new NoScrollLayoutManager(getContext(),RecyclerView.HORIZONTAL,false))
                .addItemBinder(new MaterialTopicItemBinding(vm()))
                .addItemBinder(new TopicFollowUpAdapter(vm()))
                .addItemBinder(new PublicResponseAdapter(vm()))
                .build();

        vm().bind("dataList", Collections.emptyList(),recyclerViewBinding);
        initEffectTabLayout();
        DrawableUtils.applyDefaultRadius(mBtnDelete);
        DrawableUtils.applyDefaultRadius(mBtnEdit);
        DrawableUtils.applyDefaultRadius(mIvPublishForResponse);
        // Reads the empty view's laid-out height once before the first draw, then hides it.
        // Removing the listener keeps later draws from overwriting the stored value with a
        // collapsed height, and returning true lets this frame draw.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                mEmptyViewHeight = mEmptyView.getMeasuredHeight();
                mEmptyView.setVisibility(View.GONE);
                return true;
            }
        });

        // Without permissions the tap only requests them, and a grant clicks this button again. In
        // record mode the tap toggles recording and refuses to start when an existing take already
        // reached its length; in play mode it toggles playback. Response playback is stopped
        // before either start.
        ViewUtils.setThrottledClickListener(mBtnRecord, view -> {
            dismissTipsDialog();

            if (EasyPermissions.hasPermissions(getContext(), RecordConstant.PERMISSIONS)) {
                if (mBtnRecord.isRecordMode()) {
                    if (!vm().isRecording()) {
                        vm().stopResponsePlay();
                        //点击录音按钮，开始录音数据采样。
                        if (!vm().hasRecorded()) {
                            // The stat event is sent only while nothing is recorded yet, i.e. for
                            // the first start of a take.
                            clickRecordStat();
                        }
                        if (vm().hasRecorded() && vm().isRecordingReachedMaxLength()) {
                            Toast.makeText(getContext(), R.string.shuoshuo_record_start_has_reached_max_length_error,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            vm().startRecording();
                        }
                    } else {
                        vm().stopRecording();
                    }
                } else {
                    if (vm().isPlaying()) {
                        vm().stopPlaying();
                    } else {
                        vm().stopResponsePlay();
                        vm().startPlaying();
                    }
                }
            } else {
                EasyPermissions.requestPermissions(this, getContext().getString(R.string.perm_request_permissions_tips),
                        RC_RECORD_PERMISSIONS, RecordConstant.PERMISSIONS);
            }
        });

        // 绑定发布按钮点击事件
        vm().bindViewEvent("view_ev_publish_click", mBtnPublish, ViewEventWrappers.CLICK);
        // 绑定试听按钮点击事件
        vm().bindViewEvent("view_ev_audition_click", mBtnAudition, ViewEventWrappers.CLICK);
        // 绑定编辑按钮点击事件
        vm().bindViewEvent("view_ev_edit_click", mBtnEdit, ViewEventWrappers.CLICK);
        // 绑定退出试听按钮点击事件
        vm().bindViewEvent("view_ev_exit_audition", mBtnExitAudition, ViewEventWrappers.CLICK);
        // 绑定下一步键点击事件
        vm().bindViewEvent("view_ev_next", mBtnNext, ViewEventWrappers.CLICK);
        // 绑定语音特效按钮点击事件
        vm().bindViewEvent("view_ev_voice_effect", mRecordEffectTabLayout, new TabLayoutEventWrapper());
        // 绑定发布按钮回应点击事件
        vm().bindViewEvent("view_ev_publish_click", mIvPublishForResponse, ViewEventWrappers.CLICK);

        // 删除按钮点击事件
        mBtnDelete.setOnClickListener(view -> {
            // Replaces any open tips dialog with a delete confirmation; only a successful file
            // deletion moves to state 6, so a failed delete leaves the page as it was.
            dismissTipsDialog();
            mTipsDialog = DialogUtils.createCommonDialog(getContext())
                    .setMessage(R.string.shuoshuo_record_delete_tips)
                    .setTips(R.string.common_delete_en)
                    .setPositiveListener((dialog, which) -> {
                        if (vm().deleteAudioFile()) {
                            mPageState = 6;
                            updateViews();
                        }
                    }).build();
            mTipsDialog.show();
        });
        // VM事件：开始发布
        vm().bindVmEventHandler("vm_ev_publish_start", data -> {
            dismissTipsDialog();
            // Reuses the existing loading dialog and shows it again only if it is hidden.
            if (mProgressDialog == null) {
                mProgressDialog = DialogUtils.showLoadingDialog(getContext());
            } else if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        });
        // VM事件：开始试听
        vm().bindVmEventHandler("vm_ev_audition_start", data -> {
            // Audition start enters state 5, which disables the record button and runs a countdown
            // over the recorded mDuration.
            dismissTipsDialog();
            // 切换到试听模式
            mPageState = 5;
            updateViews();
        });
        // VM事件：结束试听
        vm().bindVmEventHandler("vm_ev_audition_finish", data -> {
            // Leaves audition only if still in it, so a finish event arriving after delete or exit
            // does not bring back the stopped layout.
            if (mPageState == 5) {
                // 切换到停止录制
                mPageState = 4;
                updateViews();
            }
        });
        // VM事件：开始处理文件
        vm().bindVmEventHandler("vm_ev_start_process_file", data -> {
            // Creates a new loading dialog each time and replaces the reference, so the recorder's
            // onStop or the upload event dismisses the most recent one.
            mProgressDialog = DialogUtils.showLoadingDialog(getContext());
        });
        // VM事件：编辑
        vm().bindVmEventHandler("vm_ev_edit_click", data -> {
            dismissTipsDialog();
            gotoEdit(vm().getAudioInfo());
        });

        // VM事件：开始获取素材列表
        vm().bindVmEventHandler("vm_ev_get_material_list_start", data -> {
            dismissTipsDialog();
            // Record and next are disabled and the refresh icon spins for the whole request; the
            // failure and success handlers both undo this.
            enableLoadingMaterialBtns(false);
            startLoadingMaterialAnimation();
        });
        // VM事件：获取素材列表失败
        vm().bindVmEventHandler("vm_ev_get_material_list_failure", data -> {
            stopLoadingMaterialAnimation();
            enableLoadingMaterialBtns(true);
            Toast.makeText(getContext(), R.string.common_request_error_tips, Toast.LENGTH_SHORT).show();
        });
        // VM事件：获取素材列表成功
        vm().bindVmEventHandler("vm_ev_get_material_list_success", data -> {
            stopLoadingMaterialAnimation();
            enableLoadingMaterialBtns(true);
            // A null payload still re-enables the buttons and stops the spin but leaves the page
            // state, the loader and mMaterialInfo untouched.
            if (data != null) {
                mMaterialInfo = (ShuoshuoMaterialInfo) data;
                mHeaderListView.scrollToPosition(vm().getCurrentMaterialIndex());
                // State 0 falls to the default branch of updateViews, the initial layout with
                // bottom tips and next visible.
                mPageState = 0;
                mLottieAnimationView.pauseAnimation();
                mLoadingContainer.setVisibility(View.GONE);
                mHeaderListView.setVisibility(View.VISIBLE);
                updateMaxDuration();
                updateViews();
            }
        });
        // VM事件：切换素材成功
        vm().bindVmEventHandler("vm_ev_change_material_success", data -> {
            stopLoadingMaterialAnimation();
            enableLoadingMaterialBtns(true);
            // Unlike the first load, switching material keeps the current page state and loader
            // visibility; only the maximum and the layout for the new type are refreshed.
            if (data != null) {
                mMaterialInfo = (ShuoshuoMaterialInfo) data;
                mHeaderListView.scrollToPosition(vm().getCurrentMaterialIndex());
                updateMaxDuration();
                updateViews();
            }
        });

        // VM事件：录音权限
        vm().bindVmEventHandler("vm_ev_request_record_permissions",
                data -> EasyPermissions.requestPermissions(this, getContext().getString(R.string.perm_request_permissions_tips),
                        RC_RECORD_PERMISSIONS, RecordConstant.PERMISSIONS));

        // Shown when the view model refuses to start because the current take is already at its
        // length.
        vm().bindVmEventHandler("vm_ev_start_record_reached_max_length_error",
                data -> Toast.makeText(getContext(), R.string.shuoshuo_record_start_has_reached_max_length_error,
                        Toast.LENGTH_SHORT).show());

        // States 1, 2 and 3 are entered only from these recorder callbacks.
        vm().setAudioRecorderListener(mAudioRecordListener);

        // 设置音频播放状态监听器
        vm().setPlayStateListener(new OnPlayStateListenerAdapter() {
            @Override
            public void onPlayStart() {
                if (mWaveView != null) {
                    mWaveView.startMotion();
                }
                // Type 1 materials reuse the record button as a playback indicator by switching it
                // to mode 2 while audio plays; this reads mMaterialInfo, so a success event must
                // already have set it.
                if (mMaterialInfo.type ==1){
                    mBtnRecord.changeMode(2);
                    mBtnRecord.startPlaying();
                }
            }

            @Override
            public void onFrameRead(byte[] sample, int length) {
                if (mWaveView != null) {
                    float amplitude = AudioClipper.calculateAmplitude(sample);
                    // Same level mapping as during recording, applied to playback frames.
                    mWaveView.setWaterLevelRatio(amplitude * (1F - WAVE_BASE_LEVEL) + WAVE_BASE_LEVEL - WAVE_DEFAULT_AMPLITUDE,true);
                }
            }

            @Override
            public void onPlayStop(boolean complete) {
                super.onPlayStop(complete);
                if (mWaveView != null) {
                    mWaveView.cancelMotion();
                }
                // Only type 1 stops the button's playback visuals, and only while the button is
                // still in play mode.
                if (mMaterialInfo.type == 1){
                    if (mBtnRecord.isPlayMode()){
                        mBtnRecord.stopPlaying();
                    }
                }
            }
        });
        // Paired with the unregister in onDestroyView, so upload events reach the fragment only
        // while its view exists.
        EventBus.getDefault().register(this);
        return rootView;
    }

    /**
     * Apart from updateViews, this is the only place the two buttons disabled at creation are
     * enabled again.
     */
    private void enableLoadingMaterialBtns(boolean enable) {
        mBtnNext.setEnabled(enable);
        mBtnRecord.setEnabled(enable);
    }

    private void startLoadingMaterialAnimation() {
        // Spins the refresh icon about its centre at constant speed, one full turn per 300 ms,
        // repeating until stopLoadingMaterialAnimation clears it.
        RotateAnimation animation = new RotateAnimation(0f,360f,
                RotateAnimation.RELATIVE_TO_SELF,0.5f,
                RotateAnimation.RELATIVE_TO_SELF,0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatMode(Animation.INFINITE);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(300);
        mIvRefresh.startAnimation(animation);
    }

    private void stopLoadingMaterialAnimation() {
        mIvRefresh.clearAnimation();
    }

    //更新最大时长
    private void updateMaxDuration() {
        // Type 1 allows 60000 ms and any other type 120000 ms; the label shows the new maximum at
        // once, and the next recording countdown starts from it.
        if (mMaterialInfo.type == 1){
            mMaxDuration = 60000;
        }else {
            mMaxDuration = 120000;
        }
        mTvMaxDuration.setText(TimeFormatter.formatCountdownSeconds(mMaxDuration));
    }

    /**
     * Bold typeface shared by the first tab at setup and by whichever tab is selected later.
     */
    private Typeface mTabBoldTypeface;

    private void initEffectTabLayout() {
        // With no indicator, the label's bottom background and bold typeface are the only marks of
        // the selected effect.
        mRecordEffectTabLayout.setSelectedTabIndicator(null);
        mTabBoldTypeface = Typeface.create("fzltzhk.ttf",Typeface.BOLD);
        String[] tabNames = new String[]{
                getContext().getString(R.string.common_record_view_voice_original),
                getContext().getString(R.string.common_record_view_voice_sunshine_male),
                getContext().getString(R.string.common_record_view_voice_clear_female)
        };
        for (int i =0 ;i<tabNames.length ;i++){
            String tabName = tabNames[i];
            TabLayout.Tab tab = mRecordEffectTabLayout.newTab();
            View tabItemView = LayoutInflater.from(getContext()).inflate(R.layout.common_record_voice_effect_tab_item,null);
            BottomBgTextView tvName = tabItemView.findViewById(R.id.name);
            tvName.setText(tabName);
            // The first tab is styled as selected by hand because TabLayout selects the first
            // added tab before the listener below is attached, so the listener never sees that
            // selection.
            if (i!=0){
                tvName.isShowBottomBg(false);
            }else {
                tvName.setTypeface(mTabBoldTypeface);
            }
            tab.setCustomView(tabItemView);
            mRecordEffectTabLayout.addTab(tab);
        }

        mRecordEffectTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View tabView = tab.getCustomView();
                BottomBgTextView nameView = tabView.findViewById(R.id.name);
                nameView.isShowBottomBg(true);
                nameView.setTypeface(mTabBoldTypeface);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View tabView = tab.getCustomView();
                BottomBgTextView nameView = tabView.findViewById(R.id.name);
                nameView.isShowBottomBg(false);
                nameView.setTypeface(null);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // Tab 0 is already selected, so this lands in onTabReselected, which does nothing, and tab
        // 0 stays the starting effect.
        mRecordEffectTabLayout.getTabAt(0).select();
    }

    /**
     * Clears the reference only when the dialog was showing; a dialog already closed by the user
     * keeps its reference until the next dialog replaces it.
     */
    private void dismissTipsDialog() {
        if (mTipsDialog != null && mTipsDialog.isShowing()) {
            mTipsDialog.dismiss();
            mTipsDialog = null;
        }
    }

    /**
     * 根据页面状态渲染视图
     */
    private void updateViews() {
        // States: 1 and 3 recording, 2 and 4 stopped with a take, 5 audition, 6 and 7 reset,
        // anything else including 0 the initial layout. Each branch sets most views itself, so a
        // state's look mostly does not depend on the one before it.
        switch (mPageState) {
            // 开始录制、恢复录制
            case 1:
            case 3:
                mBtnRecord.startRecording();
                mBtnRecord.setEnabled(true);
                mRotateBackground.setVisibility(View.VISIBLE);
                mRotateBackground.start();
                mBtnDelete.setVisibility(View.GONE);
                mBtnEdit.setVisibility(View.GONE);
                mIvPublishForResponse.setVisibility(View.GONE);
                mBtnPublish.setVisibility(View.GONE);
                mTvTips.setVisibility(View.GONE);
                mTabLayoutContainer.setVisibility(View.GONE);
                mBtnNext.setVisibility(View.GONE);
                mBottomContainer.setVisibility(View.GONE);
                mBtnExitAudition.setVisibility(View.GONE);
                mTvRecordingTips.setVisibility(View.VISIBLE);

                // Only a fresh start expands the empty view; a resume leaves its height as it is.
                if (mPageState == 1) {
                    startRecordingAnimation();
                }

                mDurationContainer.setVisibility(View.VISIBLE);
                mWaveView.setVisibility(View.VISIBLE);
                mWaveView.setShowWave(true);
                mWaveView.startMotion();
                // In state 3 the countdown resumes from mMaxDuration - mDuration; in state 1 it
                // covers the full maximum.
                startCountDownTimer();
                keepScreenOn(true);
                break;

            // 暂停录制，停止录制
            case 2:
            case 4:
                mBtnRecord.stopRecording();
                mBtnRecord.setEnabled(true);
                mRotateBackground.setVisibility(View.GONE);
                mRotateBackground.stop();
                mBtnDelete.setVisibility(View.VISIBLE);
                mBtnPublish.setVisibility(View.VISIBLE);
                mBtnExitAudition.setVisibility(View.GONE);
                mTvTips.setVisibility(View.GONE);
                mBtnNext.setVisibility(View.GONE);
                mTvRecordingTips.setVisibility(View.GONE);
                // Both timers are cancelled here because state 4 is entered from audition as well
                // as from recording.
                cancelCountDownTimer();
                cancelAuditionCountDownTimer();
                // Relabels from mDuration, which the recording countdown left at the elapsed time,
                // and restores the maximum label that state 5 overwrote.
                mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
                mTvMaxDuration.setText(TimeFormatter.formatCountdownSeconds(mMaxDuration));

                // Type 1 materials get the response layout: play mode, effect tabs and the
                // response publish icon, with no duration row or edit button. Other types show the
                // bottom container with edit.
                if (mMaterialInfo.type == 1){
                    mBtnRecord.changeMode(2);
                    mBottomContainer.setVisibility(View.GONE);
                    mDurationContainer.setVisibility(View.GONE);
                    mIvPublishForResponse.setVisibility(View.VISIBLE);
                    mBtnEdit.setVisibility(View.GONE);
                    mTabLayoutContainer.setVisibility(View.VISIBLE);
                }else {
                    mBottomContainer.setVisibility(View.VISIBLE);
                    mDurationContainer.setVisibility(View.VISIBLE);
                    mIvPublishForResponse.setVisibility(View.GONE);
                    mBtnEdit.setVisibility(View.VISIBLE);
                    mTabLayoutContainer.setVisibility(View.GONE);
                }

                mWaveView.cancelMotion();
                keepScreenOn(false);
                break;

            // 试听
            case 5:
                mBtnRecord.stopRecording();
                mBtnRecord.setEnabled(false);
                mRotateBackground.setVisibility(View.GONE);
                mRotateBackground.stop();
                mBtnDelete.setVisibility(View.GONE);
                mBtnEdit.setVisibility(View.GONE);
                mIvPublishForResponse.setVisibility(View.GONE);
                mBtnPublish.setVisibility(View.GONE);
                mTabLayoutContainer.setVisibility(View.GONE);
                mBottomContainer.setVisibility(View.GONE);
                mBtnExitAudition.setVisibility(View.VISIBLE);
                mDurationContainer.setVisibility(View.VISIBLE);
                mTvTips.setVisibility(View.GONE);
                mBtnNext.setVisibility(View.GONE);
                // During audition the right-hand label shows the recorded length instead of the
                // maximum, so the audition countdown reads elapsed over total.
                mTvMaxDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
                mTvRecordingTips.setVisibility(View.GONE);
                // Started after the labels are set; it returns at once if mDuration is 0.
                startAuditionCountDownTimer();
                keepScreenOn(false);
                break;
            case 6:
            case 7:
                // 停止录音
                mBtnRecord.stopRecording();
                mBtnRecord.setEnabled(true);
                mBtnRecord.changeMode(1);
                mRotateBackground.setVisibility(View.GONE);
                mRotateBackground.stop();
                // Zeroing mDuration before the label update makes the shown time read 0.
                mDuration = 0;
                mBtnDelete.setVisibility(View.GONE);
                mBtnEdit.setVisibility(View.GONE);
                mIvPublishForResponse.setVisibility(View.GONE);
                mBtnPublish.setVisibility(View.GONE);
                mTvTips.setVisibility(View.GONE);
                mTabLayoutContainer.setVisibility(View.GONE);
                mBottomContainer.setVisibility(View.GONE);
                mBtnExitAudition.setVisibility(View.GONE);
                mBtnNext.setVisibility(View.VISIBLE);
                mBtnNext.setEnabled(true);
                mDurationContainer.setVisibility(View.GONE);
                mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
                mTvRecordingTips.setVisibility(View.GONE);

                mWaveView.cancelMotion();
                mWaveView.setShowWave(false);
                cancelCountDownTimer();
                keepScreenOn(false);
                break;
            // Differs from 6 and 7 by showing the bottom tips and collapsing the empty view
            // through stopRecordingAnimation.
            default:
                mBtnRecord.stopRecording();
                mBtnRecord.setEnabled(true);
                mBtnRecord.changeMode(1);
                mRotateBackground.setVisibility(View.GONE);
                mRotateBackground.stop();
                mDuration = 0;
                mBtnDelete.setVisibility(View.GONE);
                mBtnEdit.setVisibility(View.GONE);
                mIvPublishForResponse.setVisibility(View.GONE);
                mBtnPublish.setVisibility(View.GONE);
                mTvTips.setVisibility(View.VISIBLE);
                mDurationContainer.setVisibility(View.GONE);
                mBtnNext.setVisibility(View.VISIBLE);
                mBtnNext.setEnabled(true);
                mBottomContainer.setVisibility(View.GONE);

                cancelCountDownTimer();
                stopRecordingAnimation();
                mBtnExitAudition.setVisibility(View.GONE);
                mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
                mTvRecordingTips.setVisibility(View.GONE);
                mTabLayoutContainer.setVisibility(View.GONE);

                mWaveView.cancelMotion();
                mWaveView.setShowWave(false);
                keepScreenOn(false);
                break;
        }
    }

    /**
     * The first expansion starts from 0 because the view is GONE after measuring; later expansions
     * start from the current height, so an interrupted collapse reverses from where it stopped.
     */
    private boolean isFirstStartAnimator = true;
    private Animator mRecordingAnimator;

    //开始执行录音动画
    private void startRecordingAnimation(){
        // Cancel first: the collapse animator's cancel listener sets the view GONE, so it must
        // fire before VISIBLE is set below.
        cancelRecordingAnimator();
        mEmptyView.setVisibility(View.VISIBLE);
        mRecordingAnimator =
                ViewHeightAnimator.createHeightAnimator(mEmptyView,isFirstStartAnimator?0:mEmptyView.getHeight(),mEmptyViewHeight,200);
        mRecordingAnimator.start();
        isFirstStartAnimator = false;
    }
    //执行结束录音动画
    private void stopRecordingAnimation(){
        cancelRecordingAnimator();
        // INVISIBLE keeps the layout space while the height shrinks to 0 over 200 ms; the listener
        // sets GONE whether the animator ends or is cancelled.
        mEmptyView.setVisibility(View.INVISIBLE);
        mRecordingAnimator = ViewHeightAnimator.createHeightAnimator(mEmptyView,mEmptyView.getHeight(),0,200);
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
    private void cancelRecordingAnimator(){
        // Only a started animator is cancelled; cancelling a collapse also fires its GONE
        // listener.
        if (mRecordingAnimator!=null&&mRecordingAnimator.isStarted()){
            mRecordingAnimator.cancel();
        }
    }

    /**
     * Recording countdown, replaced on each start and set to null by cancelCountDownTimer.
     */
    private CustomCountDownTimer mCountDownTimer;

    /**
     * 开始倒计时
     *
     */
    private void startCountDownTimer() {
        if (mMaxDuration == 0) {
            return;
        }
        int totalTime = mMaxDuration;
        // A resume counts only the remaining time, e.g. a 60000 maximum with 20000 recorded gives
        // 40000.
        if (mPageState == 3) {
            totalTime = mMaxDuration - mDuration;
        }
        mCountDownTimer = new CustomCountDownTimer(totalTime, COUNT_DOWN_INTERVAL,
                new CustomCountDownTimer.TimerTickListener() {
                    @Override
                    public void onTick(long millUntilFinished) {
                        Logger2.log("onTick: " + millUntilFinished);
                        // Elapsed time is recovered from the time remaining, e.g. 120000 - 115000
                        // = 5000, and shown as the current duration.
                        mDuration = (int) (mMaxDuration - millUntilFinished);
                        mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
                        // Once 6000 ms or less remain (e.g. 114000 elapsed of 120000), all three
                        // labels switch to the error color; onFinish and onCancel restore the
                        // secondary color.
                        if ((mMaxDuration - mDuration) <= 6000){
                            mTvDuration.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorError));
                            mTvMaxDuration.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorError));
                            mTvDurationDivider.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorError));
                        }

                    }

                    @Override
                    public void onFinish() {
                        Logger2.log("Count down finished");
                        // At the end the elapsed time is pinned to the maximum, so the stopped
                        // layout shows the full length.
                        mDuration = mMaxDuration;
                        mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mMaxDuration));
                        resetDurationTextColor();
                    }

                    @Override
                    public void onCancel() {
                        resetDurationTextColor();
                    }
                });
        mCountDownTimer.start();
    }

    private void resetDurationTextColor() {
        mTvDuration.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary_30));
        mTvMaxDuration.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary_30));
        mTvDurationDivider.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorSecondary_30));
    }

    /**
     * 结束倒计时
     *
     */
    private void cancelCountDownTimer() {
        // Setting the field to null after cancelling lets repeated calls from updateViews pass
        // without cancelling again.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    private CustomCountDownTimer mAuditionCountDownTimer;

    /**
     * 开始试听倒计时
     *
     */
    private void startAuditionCountDownTimer() {
        // With no recorded length there is nothing to count, so no audition timer is created.
        if (mDuration == 0) {
            return;
        }
        int totalTime = mDuration;
        mAuditionCountDownTimer = new CustomCountDownTimer(totalTime, COUNT_DOWN_INTERVAL,
                new CustomCountDownTimer.TimerTickListener() {
                    @Override
                    public void onTick(long millUntilFinished) {
                        // Shows elapsed playback, e.g. 30000 recorded with 20000 left shows 10000.
                        mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration - millUntilFinished));

                    }

                    @Override
                    public void onFinish() {
                        // Ends on the full recorded length.
                        mTvDuration.setText(TimeFormatter.formatCountdownSeconds(mDuration));
                    }

                    @Override
                    public void onCancel() {

                    }
                });
        mAuditionCountDownTimer.start();
    }

    /**
     * 结束试听倒计时
     *
     */
    private void cancelAuditionCountDownTimer() {
        if (mAuditionCountDownTimer != null) {
            mAuditionCountDownTimer.cancel();
            mAuditionCountDownTimer = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for the edit request that carries the audio info extra replaces the
        // view model's audio info; any other result is ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_START_EDIT
                && data != null && data.hasExtra("extra_audio_info")) {
            AudioInfo audioInfo = data.getParcelableExtra("extra_audio_info");
            vm().setAudioInfo(audioInfo);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // After informing the view model, the record button is clicked again after 200 ms so
        // recording proceeds without a second tap.
        vm().onPermissionsGranted();
        if (mBtnRecord != null) {
            mBtnRecord.postDelayed(RecordPerformClickRunnable, 200);
        }

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Logger2.log("onPermissionsDenied");
        // Only a permanent denial gets a toast; an ordinary denial is silent, and the next tap
        // asks again.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            ToastUtils.showToastResId(R.string.perm_request_permissions_denied_tips);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the system result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Kept in a field so onDestroyView can remove the same instance from the button's message
     * queue.
     */
    private Runnable RecordPerformClickRunnable = new Runnable() {
        @Override
        public void run() {
            if (mBtnRecord != null) {
                mBtnRecord.performClick();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        // Passes page hiding on to the view model.
        vm().onPageHide();
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the pending runnable keeps a delayed permission re-click from reaching a button
        // whose view is destroyed.
        EventBus.getDefault().unregister(this);
        if (mBtnRecord != null) {
            mBtnRecord.removeCallbacks(RecordPerformClickRunnable);
        }
    }

    @Override
    public boolean onBackPressed() {
        // An open tips dialog is closed first, and this consumes the back press without changing
        // state.
        if (mTipsDialog != null && mTipsDialog.isShowing()) {
            mTipsDialog.dismiss();
            return true;
        }

        // State 6 exits directly; recording, stopped and audition states ask first through their
        // dialogs; 0 and all other states return false so the host handles back.
        switch (mPageState) {
            case 6:
                exitRecord();
                return true;
            case 1:
            case 3:
                showExitRecordingDialog();
                return true;
            case 4:
            case 2:
                showExitNotPublishDialog();
                return true;
            case 5:
                showExitAuditionDialog();
                return true;
            default:
                return false;
        }
    }

    /**
     * The three exit dialogs each replace any open tips dialog and call exitRecord on confirm;
     * they differ only in message and button text.
     */
    private void showExitRecordingDialog() {
        dismissTipsDialog();
        mTipsDialog = DialogUtils.createCommonDialog(getContext())
                .setMessage(R.string.shuoshuo_record_exit_recording_tips)
                .setTips(R.string.common_rollback)
                .setPositiveListener((dialog, which) -> exitRecord()).build();
        mTipsDialog.show();
    }

    private void showExitAuditionDialog() {
        dismissTipsDialog();
        mTipsDialog = DialogUtils.createCommonDialog(getContext())
                .setMessage(R.string.shuoshuo_record_exit_audition_tips)
                .setTips(R.string.common_rollback)
                .setPositiveListener((dialog, which) -> exitRecord()).build();
        mTipsDialog.show();
    }

    private void showExitNotPublishDialog() {
        dismissTipsDialog();
        mTipsDialog = DialogUtils.createCommonDialog(getContext())
                .setMessage(R.string.shuoshuo_record_exit_not_publish_tips)
                .setTips(R.string.common_confirm)
                .setPositiveListener((dialog, which) -> exitRecord()).build();
        mTipsDialog.show();
    }

    private void exitRecord() {
        // Resets the view model, returns the page to state 0 and only then tells the listener.
        vm().exit();
        // 切换到初始状态
        mPageState = 0;
        updateViews();
        if (mOnRecordActionListener!= null){
            mOnRecordActionListener.onExit();
        }
    }

    /**
     * Any StringHolder posted on the default bus counts as a finished upload: the page resets, the
     * loading dialog closes and the listener hears onPublish. MAIN mode runs this on the UI
     * thread, which updateViews needs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void handleUploadWrapperTaskEvent(StringHolder tokenHolder) {
        mPageState = 0;
        updateViews();
        DialogUtils.dismissDialog(mProgressDialog);
        if (mOnRecordActionListener!=null){
            mOnRecordActionListener.onPublish();
        }
    }

    private void clickRecordStat() {
        ShuoshuoMaterialInfo materialInfo = vm().getCurrentMaterial();
        // Sends nothing when there is no current material or it has no talk material.
        if (materialInfo == null || materialInfo.talkMaterialInfo == null) return;
        StatTracker.newControlEvent(pageName(), "centre_record")
                .setLongProperty("qe_speak_id", materialInfo.talkMaterialInfo.publishId)
                .setLongProperty("qe_topic_id", materialInfo.talkMaterialInfo.hashTagId)
                .send2();
    }

    @Override
    protected boolean onExit() {
        // State 0 has nothing to leave, so false lets the caller go on with its own exit.
        if (mPageState == 0) {
            return false;
        }

        dismissTipsDialog();

        // A reset page or an already published take exits without asking; any other state asks
        // first through the not-published dialog.
        if (mPageState == 6 || vm().isPublished()) {
            mPageState = 0;
            updateViews();
            if (mOnRecordActionListener!= null){
                mOnRecordActionListener.onExit();
            }
        } else {
            showExitNotPublishDialog();
        }
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_public_record;
    }


}
