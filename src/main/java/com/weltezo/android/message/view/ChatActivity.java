/*
 * Runs a chat screen that lists incoming and outgoing text and voice messages, lets the user type
 * or record replies, and offers delete, blacklist and report actions. onCreate wires up the
 * header, the list, the view-model event handlers and the recorder. bindChatViewModel then ties
 * view-model keys to views and view events to named events, and finally asks for the message list.
 * Input switches between a text area and a voice area. Global layout listeners keep the list's
 * footer spacer and scroll position in step with the input area and the soft keyboard. While a
 * recording runs, two masks dim the page and swallow touches until it ends.
 */
package com.weltezo.android.message.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.event.BatchViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;
import cn.uc.android.lib.valuebinding.event.wrapper.ViewEventWrappers;
import cn.uc.android.lib.valuebinding.mvvm.BaseViewModel;

import com.weltezo.android.R;
import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.view.chatitem.ChatInfoBinding;
import com.weltezo.android.message.view.chatitem.IncomingTextBinding;
import com.weltezo.android.message.view.chatitem.IncomingVoiceBinding;
import com.weltezo.android.message.view.chatitem.OutgoingTextBinding;
import com.weltezo.android.message.view.chatitem.OutgoingVoiceBinding;
import com.weltezo.android.message.viewmodel.ChatViewModel;
import com.weltezo.android.popup.PopupItem;
import com.weltezo.android.popup.SimpleOptionListDialog;
import com.weltezo.android.popup.SimplePopupWindow;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.recorder.pojo.RecordConstant;
import com.weltezo.android.response.ResponseTipManager;
import com.weltezo.android.stat.PageName;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.SoftInputUtils;
import com.weltezo.android.util.TimeFormatter;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.widget.ease.Easings;
import com.weltezo.android.widget.recorder.view.CommonRecorderView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Activity driven by ChatViewModel; it also receives EasyPermissions results so that a denied
 * recording-permission request can be retried.
 */
@PageName("friend_chat")
@TargetApi(21)
public class ChatActivity extends WeltezoBaseActivity<ChatViewModel> implements EasyPermissions.PermissionCallbacks {

    /**
     * Chat message list; the layout, scroll and recording callbacks read it to jump to the newest
     * item.
     */
    private RecyclerView messageList;
    /**
     * Recorder widget; its state also decides what the back key does.
     */
    private CommonRecorderView recorderView;
    /**
     * Voice input area; adjustSpacerHeight reads its visibility, and the input toggles show or
     * hide it.
     */
    private ViewGroup voiceInputArea;

    @Override
    protected int getHeaderLayoutRes() {
        return R.layout.activity_chat_header;
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_chat;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Back finishes the activity; the end icon opens the more-actions popup.
        getHeaderView().setBackClickListener(this::onBackClick);
        getHeaderView().setEndImageResource(R.drawable.ic_more);
        getHeaderView().setEndImageVisibility(View.VISIBLE);
        getHeaderView().setOnEndClickListener(this::onMoreClick);

        this.messageList = findViewById(R.id.rv_chat_message_list);
        // Pull-to-refresh only loads older history, so load-more at the bottom is turned off.
        SmartRefreshLayout refreshLayout = ((SmartRefreshLayout) findViewById(R.id.layout_swipe_refresh)).setEnableLoadMore(false);

        bindTouchToHideKeyboard(messageList);
        bindLayoutListener(messageList);


        // An invalid or deleted session closes the screen; operation results show a toast;
        // appended messages may move the scroll position.
        vm().bindVmEventHandler("vm_ev_invalid_chat_sess", this::onInvalidChatSession);
        vm().bindVmEventHandler("vm_ev_operation_result", this::onOperationResult);
        vm().bindVmEventHandler("vm_ev_sess_deleted", this::onSessionDeleted);
        vm().bindVmEventHandler("vm_ev_new_msgs_appended", (VmEventHandler<Integer>) this::onNewMessagesAppended);

        // messageList must already be found here, because the list binding attaches its adapter
        // and footer to it.
        vm().tryBinding((vm) -> bindChatViewModel(savedInstanceState, refreshLayout, vm));

        ViewGroup inputArea = findViewById(R.id.layout_input_area);
        ViewGroup textInputArea = inputArea.findViewById(R.id.layout_text_input_area);
        this.voiceInputArea = inputArea.findViewById(R.id.layout_voice_input_area);

        View headerMask = findViewById(R.id.view_header_mask);
        View mask = findViewById(R.id.view_mask);
        // Both masks consume every touch while visible, so the header and the list cannot be used
        // during a recording.
        headerMask.setOnTouchListener(ChatActivity::onHeaderMaskTouch);
        mask.setOnTouchListener(ChatActivity::onMaskTouch);

        View divider = findViewById(R.id.view_input_area_divider);
        this.recorderView = findViewById(R.id.common_recorder_view);
        recorderView.setNeedInternalImp(true);
        // A long press on the record button switches back to text input, but only while the
        // recorder is idle (see onRecordButtonLongClick).
        recorderView.setOnRecordButtonLongClickListener((view) -> onRecordButtonLongClick(textInputArea, divider, inputArea, view));
        findViewById(R.id.iv_record).setOnClickListener((v) -> onVoiceInputClick(textInputArea, divider, inputArea, v));


        inputArea.setBackground(getDrawable(R.drawable.bottom_up_white_gradient_bg));
        recorderView.setBackground(new ColorDrawable(Color.TRANSPARENT));

        recorderView.setHeaderAndFooterBeforeRecordingVisibility(View.GONE);
        recorderView.setTipsBeforeRecordingVisibility(false);
        recorderView.setUploadType(1);
        recorderView.setRecordListener(2, new CommonRecorderView.OnRecordListener() {

            @Override
            public void onStartRecording() {
                headerMask.setVisibility(View.VISIBLE);
                mask.setVisibility(View.VISIBLE);
                divider.setVisibility(View.VISIBLE);
                voiceInputArea.setBackground(new ColorDrawable(Color.WHITE));
                // Scrolls to the last adapter item so the newest content sits above the dimmed
                // area.
                messageList.smoothScrollToPosition(messageList.getAdapter().getItemCount() - 1);
                TransitionManager.beginDelayedTransition(inputArea);

                // Fades both masks from 0 (fully transparent) to Integer.MIN_VALUE, which read as
                // ARGB is 0x80000000: black at alpha 128.
                animateButtonsVisibility(0, Integer.MIN_VALUE, true);
            }

            @Override
            public void onStopRecording() {
            }

            @Override
            public void onSuccess(AudioInfo audio) {
                headerMask.setVisibility(View.INVISIBLE);
                mask.setVisibility(View.GONE);
                divider.setVisibility(View.GONE);
                voiceInputArea.setBackground(getDrawable(R.drawable.bottom_up_white_gradient_bg));
                TransitionManager.beginDelayedTransition(inputArea);

                // The recorded audio reaches the view model only on success; onCancel restores the
                // layout without sending anything.
                vm().sendVoiceMessage(audio);

                // Reverse fade; at its end the header mask becomes INVISIBLE and the page mask
                // GONE.
                animateButtonsVisibility(Integer.MIN_VALUE, 0, false);
            }

            @Override
            public void onCancel() {
                divider.setVisibility(View.GONE);
                voiceInputArea.setBackground(getDrawable(R.drawable.bottom_up_white_gradient_bg));
                TransitionManager.beginDelayedTransition(inputArea);

                animateButtonsVisibility(Integer.MIN_VALUE, 0, false);
            }

            @Override
            public void onFailure(Throwable cause) {
                Toast.makeText(ChatActivity.this, "录音失败：" + cause.getMessage(), Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onAudioFrameCaptured(byte[] audioData) {
            }

            @Override
            public void onPermissionDenied() {
                // Uses request code 2001; the result comes back through onRequestPermissionsResult
                // to onPermissionsGranted or onPermissionsDenied.
                EasyPermissions.requestPermissions(ChatActivity.this, getString(R.string.perm_request_permissions_tips), 2001, RecordConstant.PERMISSIONS);
            }

            private void animateButtonsVisibility(int from, int to, boolean display) {
                animateBackgroundColor(headerMask, from, to, display ? View.VISIBLE : View.INVISIBLE);
                animateBackgroundColor(mask, from, to, display ? View.VISIBLE : View.GONE);
            }

            // Animates backgroundColor through ArgbEvaluator over 300 ms. The visibility is
            // applied only when the animation ends, so a mask being hidden stays visible and keeps
            // consuming touches until its fade completes.
            private void animateBackgroundColor(View view, int from, int to, int visibility) {
                ObjectAnimator animator = ObjectAnimator.ofObject(view, "backgroundColor", new ArgbEvaluator(), from, to).setDuration(300);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        view.setVisibility(visibility);
                    }
                });
                animator.start();
            }
        });
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onMoreClick(View view) {
        showMoreMenu(view);
    }

    private void onInvalidChatSession(Object value) {
        Toast.makeText(this, value.toString(), Toast.LENGTH_SHORT).show();
        finish();
    }

    private void onOperationResult(Object value) {
        Toast.makeText(this, value.toString(), Toast.LENGTH_SHORT).show();
    }

    private void onSessionDeleted(Object value) {
        finish();
    }

    /**
     * Follows new messages only when the list is already at its bottom (canScrollVertically(1) is
     * false), so a user reading older messages is not moved.
     */
    private void onNewMessagesAppended(Integer positionStart) {
        if (!messageList.canScrollVertically(1)) {
            messageList.scrollToPosition(positionStart);
        }
    }

    /**
     * 绑定当前会话的数据模型和视图控件，屏蔽视图和数据模型间的差异
     */
    private void bindChatViewModel(@Nullable Bundle savedInstanceState, SmartRefreshLayout refreshLayout, BaseViewModel vm) {
        final RecyclerViewBinding listBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(messageList)
                .setFooterView(createBottomSpacer(), true)
                .setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false))
                .addItemBinder(new IncomingTextBinding(vm())) // 对方文本
                .addItemBinder(new IncomingVoiceBinding(vm())) // 对方音频
                .addItemBinder(new OutgoingTextBinding(vm())) // 我方文本
                .addItemBinder(new OutgoingVoiceBinding(vm())) // 我方音频
                .addItemBinder(new ChatInfoBinding(this)) // 消息提示
                .build();

        // The session comes from the launch arguments and falls back to the saved state, which
        // onSaveInstanceState fills under the same key.
        ChatSessionMinimal cs = getArgumentsSafe().getParcelable("extra_session");
        cs = cs == null ? savedInstanceState.getParcelable("extra_session") : cs;

        // key_is_msg_content_empty drives the send button's enabled state, starting from false.
        vm().bind("key_chat_session", cs)
                .bind("key_chat_message_list", Collections.emptyList(), listBinding)
                .bind("key_title", ViewBindings.bind(findViewById(R.id.tv_title), "Initial Title"))
                .bind("key_text_message", ViewBindings.bind(findViewById(R.id.et_text_message)))
                .bind("key_countdown_days", new ValueBinding<TextView, Long>(findViewById(R.id.tv_countdown_days), this::showCountdownDays))
                .bind("key_is_msg_content_empty", new ValueBinding<>(findViewById(R.id.btn_send), false, View::isEnabled, View::setEnabled));

        vm().bindViewEvent("view_ev_send_text_message", findViewById(R.id.btn_send), ViewEventWrappers.CLICK);
        vm().bindViewEvent("view_ev_msg_content_changed", findViewById(R.id.et_text_message), ViewEventWrappers.TEXT_CHANGED);
        // A custom wrapper turns the refresh gesture into the history-load event; see
        // bindRefreshEvent.
        vm().bindViewEvent("view_ev_load_chat_history", refreshLayout, (ViewEventWrapper<SmartRefreshLayout>) ChatActivity::bindRefreshEvent);
        vm().bindVmEventHandler("vm_ev_done_loading_chat_history", (VmEventHandler<String>) (errorMsg) -> onChatHistoryLoaded(refreshLayout, errorMsg));

        // The query is issued after every binding exists, so the results land in the bound list
        // and views.
        vm().queryChatMessageList();
    }

    private void showCountdownDays(TextView textView, Long countdownDays) {
        showCountdown(textView, countdownDays);
    }

    private static void dispatchRefresh(BatchViewEventHandler handler, String eventName, RefreshLayout l) {
        handler.onViewEvent(eventName, null, null);
    }

    /**
     * Each pull-to-refresh gesture raises the named view event; dispatchRefresh passes null for
     * both the view and the value.
     */
    private static void bindRefreshEvent(String eventName, SmartRefreshLayout refreshLayout, BatchViewEventHandler handler) {
        refreshLayout.setOnRefreshListener(l -> dispatchRefresh(handler, eventName, l));
    }

    /**
     * Ends the refresh spinner whether or not the load failed; a null or empty errorMsg means
     * success, and no toast is shown then.
     */
    private void onChatHistoryLoaded(SmartRefreshLayout refreshLayout, String errorMsg) {
        refreshLayout.finishRefresh();
        if (!TextUtils.isEmpty(errorMsg)) {
            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false, leaving the long press unconsumed, when the recorder is not in its initial
     * state; otherwise it swaps the voice area for the text area.
     */
    private boolean onRecordButtonLongClick(ViewGroup textInputArea, View divider, ViewGroup inputArea, View view) {
        if (!recorderView.isInInitialState()) {
            return false;
        }
        textInputArea.setVisibility(View.VISIBLE);
        voiceInputArea.setVisibility(View.GONE);
        divider.setVisibility(View.VISIBLE);
        TransitionManager.beginDelayedTransition(inputArea);

        // The keyboard opens 300 ms later, after the layout transition has had time to run.
        view.postDelayed(this::showInputKeyboard, 300L);

        return true;
    }

    private void showInputKeyboard() {
        SoftInputUtils.showSoftInputDefault(((EditText) findViewById(R.id.et_text_message)), this);
    }

    /**
     * Hides the keyboard first, and shows the voice area 300 ms later.
     */
    private void onVoiceInputClick(ViewGroup textInputArea, View divider, ViewGroup inputArea, View view) {
        SoftInputUtils.hideSoftInput(((EditText) findViewById(R.id.et_text_message)), this);
        view.postDelayed(() -> restoreTextInput(textInputArea, divider, inputArea), 300L);
    }

    /**
     * Hides the text input area and shows the voice input area, with an animated layout change.
     */
    private void restoreTextInput(ViewGroup textInputArea, View divider, ViewGroup inputArea) {
        textInputArea.setVisibility(View.GONE);
        voiceInputArea.setVisibility(View.VISIBLE);
        divider.setVisibility(View.GONE);
        TransitionManager.beginDelayedTransition(inputArea);
    }

    private void showCountdown(TextView tvDays, Long daysInMillis) {
        // When expired, nothing is shown and no scroll listener is added.
        if (TimeFormatter.isExpired(daysInMillis)) {
            return;
        }

        ((View) tvDays.getParent()).setVisibility(View.VISIBLE);
        final View countdownLayout = findViewById(R.id.layout_countdown);
        // Sums vertical scroll until 20 dp is crossed. For example, with a 40 px threshold, dy
        // values of -15 and then -30 give -45, which hides the bar.
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            private final int scrollThreshold = ScreenUtils.dpToPx(20);
            private int scrolledDistance = 0;

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                scrolledDistance += dy;

                // toggle the countdown bar once the accumulated scroll passes the threshold
                if (Math.abs(scrolledDistance) >= scrollThreshold) {
                    // A negative total means scrolling toward older messages, so the bar slides up
                    // by its own height and fades out. A positive total slides it back down and
                    // fades it in.
                    if (scrolledDistance < 0) {
                        // The visibility check keeps the animation from replaying while the bar is
                        // already in the wanted state.
                        if (countdownLayout.getVisibility() != View.GONE) {
                            countdownLayout.setVisibility(View.GONE);

                            slideView(countdownLayout, 0, -1, 1, 0);
                        }
                    } else {
                        if (countdownLayout.getVisibility() != View.VISIBLE) {
                            countdownLayout.setVisibility(View.VISIBLE);

                            slideView(countdownLayout, -1, 0, 0, 1);
                        }
                    }

                    // Resetting after each crossing means the next toggle needs another full
                    // threshold of scroll in one direction.
                    scrolledDistance = 0;
                }
            }
        });

        tvDays.setText(TimeFormatter.formatCountdownDays(daysInMillis));
    }

    /**
     * The Y deltas are relative to the view's own height: -1 is one full height above its laid-out
     * place and 0 is in place; the X deltas stay 0.
     */
    private void slideView(View view, float fromYDelta, float toYDelta, float fromAlpha, float toAlpha) {
        AnimationSet animationSet = new AnimationSet(true);

        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, fromYDelta, Animation.RELATIVE_TO_SELF, toYDelta
        );
        AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);

        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);
        animationSet.setFillAfter(true); // DO NOT reset view position
        animationSet.setDuration(400);
        // QUART_OUT easing, so the motion starts fast and slows near the end.
        animationSet.setInterpolator(ChatActivity::easeInterpolate);
        view.startAnimation(animationSet);
    }

    private static float easeInterpolate(float input) {
        return Easings.QUART_OUT.getInterpolation(input);
    }

    /**
     * Footer spacer, full width (-1 is MATCH_PARENT) and first 10 px high, that grows to the input
     * area's height so the last message is not covered by the overlaid input area.
     */
    @NotNull
    private View createBottomSpacer() {
        View spacerView = new View(this);
        int height = 10;
        final RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(-1, height);
        spacerView.setLayoutParams(layoutParams);

        final ViewGroup inputArea = findViewById(R.id.layout_input_area);
        inputArea.getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> adjustSpacerHeight(layoutParams, height, inputArea, spacerView));

        return spacerView;
    }

    private void adjustSpacerHeight(RecyclerView.LayoutParams layoutParams, int height, ViewGroup inputArea, View spacerView) {
        // While the voice area is shown, a spacer already resized away from its initial 10 px
        // keeps its height; only the initial 10 px spacer is resized then.
        if (voiceInputArea.getVisibility() == View.VISIBLE && layoutParams.height != height) {
            return;
        }

        // Example: with an input area 180 px tall and the spacer at 10 px, the spacer becomes 180
        // px and a scroll to the bottom is posted after that layout pass. Equal heights do
        // nothing, so repeated layouts do not rescroll.
        if (layoutParams.height != inputArea.getHeight()) {
            layoutParams.height = inputArea.getHeight();
            spacerView.setLayoutParams(layoutParams);
            messageList.post(this::scrollToBottom);
        }
    }

    private void scrollToBottom() {
        messageList.smoothScrollToPosition(messageList.getAdapter().getItemCount() - 1);
    }

    private void bindTouchToHideKeyboard(RecyclerView recyclerView) {
        recyclerView.setOnTouchListener(this::onListTouch);
    }

    /**
     * Returns false so the list still receives the touch and scrolls normally.
     */
    private boolean onListTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            SoftInputUtils.hideSoftInput(((EditText) findViewById(R.id.et_text_message)), this);
        }
        return false;
    }

    private void showMoreMenu(View view) {
        PopupItem deleteFriend = new PopupItem(getString(R.string.delete_friend), null);
        // The middle label shows the current blacklist state; picking it toggles that state.
        PopupItem blacklistTip = vm().isUserBlacklisted() ?
                new PopupItem(getString(R.string.removed_from_blacklist), null) :
                new PopupItem(getString(R.string.add_to_blacklist), null);
        PopupItem report = new PopupItem(getString(R.string.report), null);

        PopupItem[] items = new PopupItem[]{deleteFriend, blacklistTip, report};

        SimplePopupWindow popupWindow = new SimplePopupWindow(this, items);
        popupWindow.setItemClickListener(this::onMoreMenuItemSelected);
        popupWindow.show(view);
    }

    private void onMoreMenuItemSelected(int index, PopupItem item) {
        // The indices follow the item order built in showMoreMenu.
        switch (index) {
            case 0: // Delete
                // The friend is deleted only after the positive button of this dialog is pressed.
                DialogUtils.createCommonDialog(this)
                        .setMessage(R.string.confirm_delete_friend)
                        .setPositiveText(R.string.common_delete_en)
                        .setPositiveListener(this::onDeleteFriendConfirmed)
                        .build().show();
                break;

            case 1: // Blacklist
                vm().toggleUserBlacklist();
                break;

            case 2: // Report
                SimpleOptionListDialog dialog = new SimpleOptionListDialog(this);
                dialog.setItemClickListener(this::onReportReasonSelected);
                dialog.showOptionDialog(
                        new String[]{
                                getString(R.string.report_reason_sexual_content),
                                getString(R.string.report_reason_criminal),
                                getString(R.string.report_reason_ad),
                                getString(R.string.report_reason_others)
                        },
                        getString(R.string.report_reason),
                        getString(R.string.report)
                );
                break;
        }
    }

    private void onDeleteFriendConfirmed(DialogInterface dialog, int button) {
        vm().deleteFriend();
    }

    /**
     * The view model gets the reason text itself, not its index.
     */
    private void onReportReasonSelected(int index, String option) {
        vm().report(option);
    }

    private static boolean onHeaderMaskTouch(View view, MotionEvent event) {
        return true;
    }

    private static boolean onMaskTouch(View view, MotionEvent event) {
        return true;
    }

    private void bindLayoutListener(RecyclerView recyclerView) {
        final View container = findViewById(R.id.layout_container);
        container.getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> scrollOnKeyboardShow(container, recyclerView));
    }

    /**
     * Infers an open keyboard from the visible frame. For example, a 2000 px root with a frame
     * bottom of 1200 gives 800 px, more than 15% (300 px), so the list jumps to its last item.
     */
    private static void scrollOnKeyboardShow(View container, RecyclerView recyclerView) {
        final Rect rect = new Rect();
        container.getWindowVisibleDisplayFrame(rect);

        int screenHeight = container.getRootView().getHeight();
        int keyboardHeight = screenHeight - rect.bottom;

        // The jump happens only when the list can still scroll down, so a list already at its
        // bottom is left alone.
        if (keyboardHeight > screenHeight * 0.15 && recyclerView.canScrollVertically(1)) {
            recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first stops an active recording, then discards a stopped one, and only then leaves
        // the screen.
        if (recorderView.isRecording()) {
            recorderView.stopRecording();
            return;
        }

        if (recorderView.isStopped()) {
            recorderView.deleteRecordedFile();
            return;
        }

        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears any pending response tip shown by ResponseTipManager when the screen is
        // destroyed.
        ResponseTipManager.getInstance().clearTip();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the session under the key that bindChatViewModel reads when the screen is
        // recreated.
        outState.putParcelable("extra_session", vm().getChatSession());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        Logger2.log("onPermissionsGranted");

        // Retries the recording by clicking the record button again once permission is granted.
        if (recorderView != null && recorderView.mBtnRecord != null) {
            recorderView.mBtnRecord.performClick();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        Logger2.log("onPermissionsDenied");

        // Shows the denied-tips toast only when some permission was permanently denied; otherwise
        // it only logs.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            ToastUtils.showToastResId(R.string.perm_request_permissions_denied_tips);
        }
    }
}
