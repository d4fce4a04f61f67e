/*
 * Shows a vertical list of user responses under a header for a brand audio clip, inside a
 * pull-to-refresh layout, with a short-lived banner announcing new responses. onViewCreated finds
 * the views, then doBinding ties named properties and events from vm() to them: list data goes to
 * the RecyclerView, audio progress and state go to a progress bar and two Lottie views, and a
 * new-response count drives the banner. Item events open a two-item popup, a reply panel, a report
 * dialog or a user page. The banner's hide timer is one shared Runnable, so only one pending hide
 * exists at a time.
 */
package com.weltezo.android.response.list;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.airbnb.lottie.LottieAnimationView;
import com.au.vm.Binding;
import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.base.WeltezoBaseFragment;
import com.weltezo.android.polo.User;
import com.weltezo.android.polo.UserResponse;
import com.weltezo.android.popup.PopupItem;
import com.weltezo.android.popup.PopupPayload;
import com.weltezo.android.popup.SimplePopupWindow;
import com.weltezo.android.reply.IReplyServiceListener;
import com.weltezo.android.reply.ReplyDialogLauncher;
import com.weltezo.android.report.ReportDialogHelper;
import com.weltezo.android.response.PrologueAudio;
import com.weltezo.android.stat.PageName;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.IntentNavigator;
import com.weltezo.android.util.SpannableUtils;
import com.weltezo.android.view.ListRefreshBinder;
import com.weltezo.android.widget.ease.Easings;
import com.weltezo.android.widget.lottie.AnimationStateListener;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.melbelio.easylib.base.vm.TypedValueConsumer;

import java.util.Collections;

@PageName("respond_comment")
public class ResponseListFragment extends WeltezoBaseFragment<ResponseListViewModel> {

    /**
     * How long the new-response banner stays after the latest positive count, in milliseconds;
     * each new count restarts this wait.
     */
    private static final long NEW_RESPONSE_LINGER_DURATION = 3_000L;

    private TextView mBrandAudioDuration;
    private RecyclerView mRecyclerView;
    private LottieAnimationView mBrandAnimationView;
    private SmartRefreshLayout mRefreshLayout;
    private ReplyDialogLauncher mReplyViewHandler;
    private View mNewResponseLayout;
    private TextView mTvNewResponse;
    /**
     * Kept as one instance so AppContext.removeCallbacks can cancel exactly the hide that was
     * posted earlier.
     */
    private Runnable mNewResponseCountdown =
            () -> {
                playHideNewResponseAnimation();
            };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created before binding because the reply-panel event handler calls it.
        mReplyViewHandler = new ReplyDialogLauncher(getActivity());
        // Order matters: views must be found before doBinding attaches bindings to them, and
        // bindings must exist before initData so the first values reach the views.
        initViews(view);
        doBinding();
        initData();
    }

    @Override
    public void onPageShow() {
        super.onPageShow();
        vm().onPageShown();
    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        vm().onPageHide();
    }

    private void initViews(View root) {
        mRecyclerView = root.findViewById(R.id.recycler_view);
        final Context context = getContext();
        Drawable divider;
        DividerItemDecoration itemDecoration =
                new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        // DividerItemDecoration sizes each gap from the drawable's intrinsic height, so the
        // ShapeDrawable gets both a colour and a height from response_list_divider_space.
        divider = new ShapeDrawable();
        ((ShapeDrawable) divider)
                .getPaint()
                .setColor(getResources().getColor(R.color.divider_color));
        ((ShapeDrawable) divider).setIntrinsicHeight(
                context.getResources()
                        .getDimensionPixelSize(R.dimen.response_list_divider_space));

        itemDecoration.setDrawable(divider);
        mRecyclerView.addItemDecoration(itemDecoration);
        mRecyclerView.setLayoutManager(
                new LinearLayoutManager(context, RecyclerView.VERTICAL, false));

        mBrandAudioDuration = root.findViewById(R.id.tv_audio_duration);
        DrawableUtils.applyDefaultRadius(root.findViewById(R.id.fl_brand_audio_head_layout));
        mBrandAnimationView = root.findViewById(R.id.iv_audio_head_icon);
        mRefreshLayout = root.findViewById(R.id.refresh_layout);
        // Hooks the refresh layout to vm() and the fragment's view delegate; the binder object
        // itself is not kept.
        new ListRefreshBinder(mRefreshLayout, getViewDelegate(), vm())
                .bindDataState();
        mNewResponseLayout = root.findViewById(R.id.fl_new_response_layout);
        mTvNewResponse = root.findViewById(R.id.tv_new_response);
        // Tapping the banner jumps to the first row and asks vm() to refresh.
        mNewResponseLayout.setOnClickListener(
                v -> {
                    mRecyclerView.scrollToPosition(0);
                    vm().refresh();
                });
    }

    /**
     * Each key string here must match the name under which vm() publishes the value or event.
     */
    private void doBinding() {
        RecyclerViewBinding dataListBinding =
                new RecyclerViewBinding.Builder()
                        .setRecyclerView(mRecyclerView)
                        .addItemBinder(new UserResponseBinder(vm()))
                        .build();
        // The list starts from an empty immutable list until vm() pushes data; rows are drawn by
        // UserResponseBinder.
        vm().bind("dataList", Collections.<UserResponse>emptyList(), dataListBinding);
        vm().bind(
                        "prop_brand_audio_info",
                        new ValueBinding<Void, PrologueAudio>(
                                null,
                                new ValueBinding.ValueConsumer<Void, PrologueAudio>() {

                                    // Last animation state applied; it starts at 0, and the Lottie
                                    // views are touched only when the state differs from it.
                                    int lastAudioLevel;

                                    @Override
                                    public void consume(Void key, PrologueAudio audio) {
                                        // Null audio is ignored, leaving progress and animations
                                        // as they were.
                                        if (audio != null) {
                                            ProgressBar progressBar =
                                                    getView()
                                                            .findViewById(
                                                                    R.id.pb_brand_introduction);
                                            // Skips redundant setProgress calls, e.g. repeated
                                            // updates at 42 set the bar only once.
                                            if (audio.progress() != progressBar.getProgress()) {
                                                progressBar.setProgress(audio.progress());
                                            }
                                            int state = audio.getState();
                                            // Both animation views get the same state so the
                                            // header icon and the inline animation stay in step.
                                            if (state != lastAudioLevel) {
                                                AnimationStateListener.applyState(
                                                        getView()
                                                                .findViewById(R.id.iv_audio_animate),
                                                        state);
                                                AnimationStateListener.applyState(
                                                        mBrandAnimationView, state);
                                                lastAudioLevel = state;
                                            }
                                        }
                                    }
                                }));
        vm().bind(
                        "new_response_count",
                        new TypedValueConsumer<Integer>() {
                            @Override
                            protected void onValue(Integer count) {
                                // A null count changes nothing, not even a pending hide.
                                if (count != null) {
                                    // Any earlier hide is dropped first, so each new count
                                    // restarts the 3000 ms wait instead of stacking timers.
                                    AppContext.removeCallbacks(mNewResponseCountdown);
                                    // Example: count 5 sets the text, slides the banner in if
                                    // hidden and hides it 3000 ms later; count 0 hides it at once.
                                    if (count > 0) {
                                        updateNewResponseText(count);
                                        playNewResponseAnimation();
                                        AppContext.postDelayed(mNewResponseCountdown,
                                                NEW_RESPONSE_LINGER_DURATION);
                                    } else {
                                        playHideNewResponseAnimation();
                                    }
                                }
                            }
                        });
        vm().bind("prop_brand_audio_title", getView().findViewById(R.id.tv_audio_title));
        vm().bind("prop_brand_audio_duration", mBrandAudioDuration);
        // Clicks on the audio header go straight to onBrandIntroductionAudioPlayClick through a
        // method reference.
        new Binding(this)
                .bindClick(R.id.rl_brand_audio_view, vm()::onBrandIntroductionAudioPlayClick);
        vm().bindVmEventHandler(
                        "vme_item_popup",
                        new VmEventHandler<PopupPayload<UserResponse>>() {
                            @Override
                            public void onEvent(PopupPayload<UserResponse> value) {
                                handlePopup(value);
                            }

                            private void handlePopup(PopupPayload<UserResponse> value) {
                                // extra is the anchor view for the popup, so without it no popup
                                // is shown.
                                if ((value == null) || (value.extra == null)) return;
                                // Both items carry the same response; the click index, not the
                                // item, picks the action.
                                PopupItem<UserResponse>[] items =
                                        new PopupItem[] {
                                                new PopupItem<UserResponse>("删除", value.data),
                                                new PopupItem<UserResponse>("举报", value.data)
                                        };
                                SimplePopupWindow popupWindow =
                                        new SimplePopupWindow(getContext(), items);
                                popupWindow.setItemClickListener(
                                        new SimplePopupWindow.ItemClickListener<UserResponse>() {
                                            @Override
                                            public void onItemClick(
                                                    int which, PopupItem<UserResponse> item) {
                                                UserResponse data = item.value;
                                                // Index 0 is the first item and goes to
                                                // onItemDeleteClick, index 1 to onItemReportClick;
                                                // the position comes from the response itself and
                                                // the View argument is null.
                                                switch (which) {
                                                    case 0:
                                                        vm().onItemDeleteClick(
                                                                        null, data.position, data);
                                                        break;
                                                    case 1:
                                                        vm().onItemReportClick(
                                                                        null, data.position, data);
                                                        break;
                                                }
                                            }
                                        });
                                // extra is cast to View, so the payload must carry a View here or
                                // this throws ClassCastException.
                                popupWindow.show((View) value.extra);
                            }
                        });
        vm().bindVmEventHandler(
                        "vme_show_reply_panel",
                        new VmEventHandler<IReplyServiceListener>() {
                            @Override
                            public void onEvent(IReplyServiceListener listener) {
                                handleReply(listener);
                            }

                            private void handleReply(IReplyServiceListener listener) {
                                mReplyViewHandler.startReply(listener);
                            }
                        });
        vm().bindVmEventHandler(
                        "vme_item_popup_report_dlg",
                        new VmEventHandler<UserResponse>() {
                            @Override
                            public void onEvent(UserResponse data) {
                                handleReport(data);
                            }

                            private void handleReport(UserResponse data) {
                                // The dialog's selection index is dropped; only the message is
                                // forwarded together with the response.
                                ReportDialogHelper.showReportDialog(
                                        getContext(), (which, message) -> onReportSelected(data, which, message));
                            }

                            private void onReportSelected(UserResponse userResponse, int which,
                                    String message) {
                                vm().onItemReportSelected(userResponse, message);
                            }
                        });
        vm().bindVmEventHandler("vme_show_user", new VmEventHandler<User>() {
            @Override
            public void onEvent(User user) {
                handleUser(user);
            }

            private void handleUser(User user) {
                IntentNavigator.openUser(getContext(), user);
            }
        });
    }

    private void initData() {
        vm().initData();
    }

    /**
     * Builds a 400 ms slide-and-fade: playIn moves from -30% of the view's own height to 0 while
     * alpha goes 0 to 1; the hide version runs the same values in reverse.
     */
    private Animation createNewResponseAnimation(boolean playIn) {
        AnimationSet set = new AnimationSet(true);
        float startAlpha = 0f, endAlpha = 1f;
        float startYDelta = -0.3f, endYDelta = 0f;
        if (!playIn) {
            startAlpha = 1f;
            endAlpha = 0f;
            startYDelta = 0f;
            endYDelta = -0.3f;
        }
        TranslateAnimation translateAnimation =
                new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF,
                        0f,
                        Animation.RELATIVE_TO_SELF,
                        0f,
                        Animation.RELATIVE_TO_SELF,
                        startYDelta,
                        Animation.RELATIVE_TO_SELF,
                        endYDelta);
        AlphaAnimation alphaAnimation = new AlphaAnimation(startAlpha, endAlpha);
        set.addAnimation(translateAnimation);
        set.addAnimation(alphaAnimation);
        set.setDuration(400L);
        // Wraps the quart-out easing, so the banner moves fast at first and settles slowly.
        set.setInterpolator(t -> Easings.QUART_OUT.getInterpolation(t));
        // Fill after keeps the end frame, so a fading banner stays transparent until its
        // visibility is set to GONE; fill before applies the start frame before the animation
        // runs.
        set.setFillAfter(true);
        set.setFillBefore(true);
        return set;
    }

    private void updateNewResponseText(int count) {
        // The font and bold style calls come right after the count segment, which sits between two
        // fixed text segments.
        mTvNewResponse.setText(
                SpannableUtils.createBuilder("收到 ")
                        .addSegment(String.valueOf(count))
                        .setFontFamily("futura_lt_heavy")
                        .setStyle(Typeface.BOLD)
                        .addSegment(" 条新的回应")
                        .build());
    }

    private boolean playNewResponseAnimation() {
        // getAnimation() returns null when nothing has been started and the catch absorbs that;
        // otherwise any running animation is cancelled first.
        try {mNewResponseLayout.getAnimation().cancel();} catch (Throwable ignore) {}
        // Already showing: returns false without replaying the slide-in; the caller has already
        // updated the text and restarted the timer.
        if (mNewResponseLayout.getVisibility() == View.VISIBLE) {
            return false;
        }
        mNewResponseLayout.setVisibility(View.VISIBLE);
        mNewResponseLayout.startAnimation(createNewResponseAnimation(true));
        return true;
    }

    private boolean playHideNewResponseAnimation() {
        // Already gone: returns false, so a timer firing after a count of 0 has hidden the banner
        // does nothing.
        if (mNewResponseLayout.getVisibility() == View.GONE) {
            return false;
        }
        Animation animation = createNewResponseAnimation(false);
        animation.setAnimationListener(
                new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Visibility changes only when the fade ends, so the banner stays VISIBLE
                        // and keeps its space for the whole 400 ms.
                        mNewResponseLayout.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                });
        mNewResponseLayout.startAnimation(animation);
        return true;
    }

    @Override
    protected void onEmptyViewShown(View viewEmpty) {
        super.onEmptyViewShown(viewEmpty);
        // Adapts the shared empty view with an image, a hint text and a visible action label.
        EmptyErrorViews.findEmptyImage(viewEmpty).setImageResource(R.drawable.no_message);
        EmptyErrorViews.findEmptyInfoView(viewEmpty).setText("发表说说,等待回应");
        TextView tvAction = EmptyErrorViews.findEmptyView(viewEmpty);
        tvAction.setVisibility(View.VISIBLE);
        tvAction.setText("去说说");
    }

    @Override
    public void onEmptyClick(View v) {
        super.onEmptyClick(v);
        // The empty view's action opens the screen reached through IntentNavigator.openShuoshuo.
        IntentNavigator.openShuoshuo(getContext());
    }

    @Override
    public void onErrorClick(View v) {
        super.onErrorClick(v);
        // Retry from the error view asks vm() to refresh.
        vm().refresh();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_response_list;
    }
}
