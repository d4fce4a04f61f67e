/*
 * Shows one posted item (a shuoshuo) with its audio, hashtag and comment list, and routes all
 * loading and user actions through the view model returned by vm(). parseIntent takes the item
 * either from a parcelable argument or from a publishId query parameter and hands it to
 * vm().initData. onCreate finds the views, then binds named view-model properties (play state,
 * progress, reply count, item info) to consumers that update those views. It also binds named
 * events that open popups, reply dialogs, hashtag or user pages, or scroll the list. A scroll
 * listener slides and fades the record layout, and base-class hooks restyle the comment list's
 * empty and error states.
 */
package com.weltezo.android.discover.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.airbnb.lottie.LottieAnimationView;
import com.au.vm.Binding;
import com.au.vm.view.utils.ItemBinding;
import com.weltezo.android.R;
import com.weltezo.android.base.ListPageViewModel;
import com.weltezo.android.base.WeltezoBaseActivity;
import com.weltezo.android.discover.DiscoverFormatter;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.popup.PopupItem;
import com.weltezo.android.popup.PopupPayload;
import com.weltezo.android.popup.SimplePopupWindow;
import com.weltezo.android.reply.IReplyServiceListener;
import com.weltezo.android.reply.ReplyDialogLauncher;
import com.weltezo.android.report.ReportDialogHelper;
import com.weltezo.android.stat.PageName;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.IntentNavigator;
import com.weltezo.android.util.MaskUtils;
import com.weltezo.android.util.SpannableUtils;
import com.weltezo.android.util.TimeFormatter;
import com.weltezo.android.util.ToastUtils;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.view.ListRefreshBinder;
import com.weltezo.android.widget.CoolAudioLayout;
import com.weltezo.android.widget.WeltezoHeaderView;
import com.weltezo.android.widget.ScrollableLayout;
import com.weltezo.android.widget.ease.Easings;
import com.weltezo.android.widget.lottie.AnimationStateListener;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.melbelio.easylib.base.vm.TypedValueConsumer;

@PageName("speak_detail")
public class ShuoshuoDetailActivity
        extends WeltezoBaseActivity<ShuoshuoDetailViewModel>
{
    private ImageView avatarIcon;
    private TextView contentText;
    private TextView userNameTimeText;
    private TextView hashTagText;
    private TextView listHeadText;
    private RecyclerView recyclerView;
    private ImageView recordIcon;
    private View detailRecordLayout;
    private SmartRefreshLayout refreshLayout;
    /**
     * Holds the direction of the last record-layout animation so each direction plays once; true
     * at start means the first upward scroll (0.3 to 0, judged "up") is skipped while the first
     * downward one (0 to 0.7) animates.
     */
    private boolean isCollapsed = true;
    
    /**
     * Built at field initialisation with this activity; only showReplyPanel and showReplyTextPanel
     * use it.
     */
    ReplyDialogLauncher replyService = new ReplyDialogLauncher(this);
    
    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initViews();
        bindViewModel();
    }
    
    @Override
    public void parseIntent(Intent intent)
    {
        super.parseIntent(intent);
        // A parcelable under "EXTRA_SHUOSHUO_DATA" means the full item was passed in, so the
        // deep-link path below is skipped.
        ShuoshuoInfo shuoshuo = getArgumentsSafe().getParcelable("EXTRA_SHUOSHUO_DATA");
        
        if (shuoshuo != null) {
            // Passes both the known item and its publishId, so the view model can start from local
            // data.
            loadShuoshuo(shuoshuo, shuoshuo.publishId);
            String fromScene = getArgumentsSafe().getString("EXTRA_SHUOSHUO_FROM_SCENE");
            // The scene string is only read on this path; deep-link launches leave the view
            // model's scene unset here.
            vm().setFromScene(fromScene);
        }
        else {
            // Deep-link path: only a publishId is known, so the view model gets a null item and
            // must load it by id.
            Uri data = intent.getData();
            try {
                // A null Uri, a missing parameter or a non-numeric value all throw here;
                // Integer.valueOf(null) throws NumberFormatException, and the Integer is unboxed
                // to the int parameter.
                loadShuoshuo(null, Integer.valueOf(data.getQueryParameter("publishId")));
            }
            catch (Throwable e) {
                e.printStackTrace();
                // Any failure shows a fixed message and closes the page, so nothing is loaded
                // without a valid id.
                ToastUtils.showToast("\u65e0\u6548\u7684\u53c2\u6570");
                finish();
            }
        }
    }
    
    @Override
    protected WeltezoHeaderView getHeaderView() {
        return findViewById(R.id.header_view);
    }
    
    private void onBackClicked(final View view) {
        finish();
    }
    
    private void initViews() {
        WeltezoHeaderView header = getHeaderView();
        header.setBackClickListener(this::onBackClicked);
        header.setEndImageVisibility(View.VISIBLE);
        // The end icon's click goes to onShareClicked, which passes the clicked view to
        // vm().onShare.
        header.setEndImageResource(R.drawable.ic_more);
        header.setOnEndClickListener(this::onShareClicked);
        contentText = (TextView) findViewById(R.id.tv_shuoshuo_content);
        avatarIcon = (ImageView) findViewById(R.id.iv_avatar_icon);
        userNameTimeText = (TextView) findViewById(R.id.tv_user_name_and_time);
        hashTagText = (TextView) findViewById(R.id.tv_shuoshuo_hash_tag);
        listHeadText = (TextView) findViewById(R.id.tv_shuoshuo_list_head);
        recyclerView = findViewById(R.id.recycler_view);
        recordIcon = findViewById(R.id.iv_record);
        View replyLayout = findViewById(R.id.ll_discover_item_reply_layout);
        // The reply row inside the item layout is hidden on this page.
        replyLayout.setVisibility(View.GONE);
        ViewUtils.addSpaceDecorationRes(recyclerView, R.dimen.shuoshuo_comment_list_divider_space);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        DrawableUtils.applyRoundedCorners(hashTagText, DiscoverFormatter.cornerRadii);
        recordIcon.setBackground(DrawableUtils.createGradientDrawable(ViewUtils.getViewRadius(recordIcon)));
        avatarIcon.setOnClickListener(this::onAvatarClicked);
        refreshLayout = findViewById(R.id.refresh_layout);
        // Requires vm() to be a ListPageViewModel; the binder links the refresh layout and the
        // view delegate's states to that model's list data.
        new ListRefreshBinder(refreshLayout, getViewDelegate(), (ListPageViewModel) vm())
                .bindDataState();
        detailRecordLayout = findViewById(R.id.fl_detail_record_layout);
        ScrollableLayout scrollableLayout = findViewById(R.id.scrollable_layout);
        scrollableLayout.setOnScrollListener(new ScrollableLayout.OnScrollListener() {
            // Starts at 0, so the first scroll event compares against the top of the layout.
            private int lastScrollY;
    
            @Override
            public void onScroll(int currentY, int maxY)
            {
                // Example: moving from 0 to 120 calls the "down" branch and slides the layout 70%
                // of its own height downward while fading it out; moving back calls the other
                // branch; equal positions animate nothing but still update lastScrollY.
                if (lastScrollY < currentY)
                {
                    animateDetailLayout(0.F, 0.7F, 1.F, 0.F);
                }
                else if (lastScrollY > currentY)
                {
                    animateDetailLayout(0.3F, 0.F, 0.F, 1.F);
                }
                lastScrollY = currentY;
            }
        });
    }
    
    private void onShareClicked(final View origin)
    {
        vm().onShare(origin);
    }
    
    private void onAvatarClicked(final View view)
    {
        User user = vm().getUser();
        if (user != null) {
            IntentNavigator.openUser(this, user);
        }
    }
    
    private void bindViewModel()
    {
        // Binds the comment list and its single item layout, plus click and long-click handlers
        // for the post's own audio, record icon and hashtag.
        new Binding(this)
                .bindList(recyclerView, vm().mList)
                .bindItemSingleTypeView(recyclerView, R.layout.shuoshuo_comment_list_item, this::bindReplyItem)
                .bindClick(R.id.ll_reply_audio, vm()::onShuoShuoPlayPauseClick)
                .bindClick(recordIcon, vm()::onRecordClick)
                .bindLongClick(recordIcon, vm()::onRecordLongClick)
                .bindClick(hashTagText, vm()::onHashTagClick);
    
        vm().bind("prop_is_shuoshuo_playing", new TypedValueConsumer<Integer>()
        {
            // Starts at 0, so an initial state of 0 is treated as already applied; repeats are
            // dropped so the Lottie view is not restarted for the same state.
            private int lastPlayingState;
    
            @Override
            public void onValue(final Integer playState)
            {
                // playState is unboxed for the comparison, which is why null is checked first.
                if (playState == null || lastPlayingState == playState) {
                    return;
                }
                lastPlayingState = playState;
                LottieAnimationView anim = findViewById(R.id.iv_audio_animate);
                // The Lottie view is looked up on each change and given the new state.
                AnimationStateListener.applyState(anim, playState);
            }
        });
        vm().bind("prop_shuoshuo_progress", new TypedValueConsumer<Integer>()
        {
            
            @Override
            protected void onValue(@Nullable final Integer value)
            {
                // Null values are skipped so the bar keeps its last progress.
                if (value == null) {
                    return;
                }
                ((ProgressBar) findViewById(R.id.pb_audio)).setProgress(value);
            }
        });
        // The key is spelled as the view model publishes it; changing it here alone breaks the
        // binding.
        vm().bind("prop_shuoshuo_repy_num", new TypedValueConsumer<Integer>()
        {
            @Override
            protected void onValue(@Nullable final Integer value)
            {
                if (value == null) {
                    return;
                }
                showReplyCount(value);
            }
        });
        vm().bind("prop_shuoshuo_info", new TypedValueConsumer<ShuoshuoInfo>()
        {
            @Override
            protected void onValue(@Nullable final ShuoshuoInfo value)
            {
                if (value == null) {
                    return;
                }
                // Each new item value refills the header views through showShuoshuo.
                showShuoshuo(value);
            }
        });
        vm().bindVmEventHandler("vme_item_popup", new VmEventHandler()
        {
            @Override
            public void onEvent(final Object data)
            {
                showPopup((PopupPayload<CommentItem>) data);
            }
            
            public void showPopup(final PopupPayload<CommentItem> payload)
            {
                // Both fields are needed: extra is the anchor view for the popup and data is the
                // comment (or null for the post itself).
                if (payload == null || payload.extra == null) {
                    return;
                }
                // The popup has one entry with a fixed label, carrying payload.data as its value.
                PopupItem[] items = {
                        new PopupItem<>("\u4e3e\u62a5", payload.data)
                    };
                SimplePopupWindow window = new SimplePopupWindow(ShuoshuoDetailActivity.this, items);
                window.setItemClickListener(new SimplePopupWindow.ItemClickListener()
                {
                    @Override
                    public void onItemClick(final int position, final PopupItem item)
                    {
                        // item.value is the payload.data put into the PopupItem above, so it can
                        // be null.
                        CommentItem commentItem = (CommentItem) item.value;
                        // Only position 0 exists; other positions do nothing.
                        switch (position) {
                            case 0:
                                ReportDialogHelper.showReportDialog(ShuoshuoDetailActivity.this,
                                        (index, method) -> onReportSelected(commentItem, payload, index, method));
                                break;
                            default:
                                break;
                        }
                    }
                    
                    private void onReportSelected(final CommentItem comment,
                                                  final PopupPayload payload,
                                                  final int type,
                                                  final String method)
                    {
                        // A null comment means the popup was opened for the post itself, so the
                        // post is reported instead of a comment.
                        if (comment == null) {
                            vm().onShuoshuoReportSelected(method);
                        }
                        else {
                            // payload.data is the same object as comment here, cast to
                            // CommentItem.
                            vm().onItemReportSelected((CommentItem) payload.data, method);
                        }
                    }
                });
                // Shown anchored to the view carried in extra, which must be a View.
                window.show((View) payload.extra);
            }
        });
        // These events carry an IReplyServiceListener, a HashTagInfo and an Integer position
        // respectively; each handler casts without checking.
        vm().bindVmEventHandler("vme_show_reply_panel", this::showReplyPanel);
        vm().bindVmEventHandler("vme_show_reply_text_panel", this::showReplyTextPanel);
        vm().bindVmEventHandler("vme_show_hash_tag", this::showHashTagPanel);
        vm().bindVmEventHandler("vme_scroll_position", this::scrollToComment);
        vm().bindVmEventHandler("vme_show_user", new VmEventHandler()
        {
            @Override
            public void onEvent(final Object data)
            {
                openUserProfile((User) data);
            }
            
            public void openUserProfile(final User user)
            {
                IntentNavigator.openUser(ShuoshuoDetailActivity.this, user);
            }
        });
    }
    
    /**
     * Called per list item to link its views to that item's named properties and clicks.
     */
    private void bindReplyItem(final ItemBinding itemBinding)
    {
        // Made visible on every bind; which comment view actually shows is set by the two
        // visibility properties below.
        itemBinding.findViewById(R.id.tv_audio_text)
                .setVisibility(View.VISIBLE);
        itemBinding.bindViewProperties(R.id.iv_avatar_icon, "prop_avatarResId")
                .bindViewProperties(R.id.pb_audio, "prop_playProgress")
                .bindViewProperties(R.id.audio_item, "prop_audioLayoutVisibility")
                .bindViewProperties(R.id.tv_text_comment, "prop_textCommentVisibility")
                .bindViewProperties(R.id.tv_audio_text, "prop_commentText")
                .bindViewProperties(R.id.tv_text_comment, "prop_commentText")
                .bindViewProperties(R.id.tv_audio_play_duration, "prop_playDurationText")
                .bindViewProperties(R.id.tv_user_name_and_time, "prop_userNameAndTime")
                .bindProperty("prop_PlayingAnimateState",
                        new AnimationStateListener((LottieAnimationView) itemBinding.findViewById(R.id.iv_audio_animate)))
                .bindProperty("prop_AudioDurationLong", durationInReceivedMs -> 
                        setAudioDuration(itemBinding, durationInReceivedMs))
                .bindClick(R.id.btn_more, vm()::onItemMoreClick)
                .bindClick(R.id.iv_avatar_icon, vm()::onItemAvatarClick)
                .bindClick(R.id.ll_reply_audio, vm()::onAudioItemClick);
    }
    
    /**
     * Receives the duration in milliseconds and hands whole seconds to the item's audio view; null
     * leaves the view unchanged.
     */
    private static void setAudioDuration(final ItemBinding itemBinding, final Object durationInReceivedMs)
    {
        if (durationInReceivedMs != null) {
            CoolAudioLayout audioView = (CoolAudioLayout) itemBinding.findViewById(R.id.audio_item);
            // The value must be a Long; any other type throws ClassCastException.
            Long durationMillis = (Long) durationInReceivedMs;
            // Integer division drops the remainder: 2500 ms becomes 2 seconds.
            audioView.setAudioDurationInSec(durationMillis / 1000);
        }
    }
    
    private void showReplyPanel(final Object data)
    {
        replyService.startReply((IReplyServiceListener) data);
    }
    
    private void showReplyTextPanel(final Object data)
    {
        replyService.showTextReplyDialog((IReplyServiceListener) data);
    }
    
    private void showHashTagPanel(final Object data)
    {
        IntentNavigator.openHashTag(this, (ShuoshuoInfo.HashTagInfo) data);
    }
    
    private void scrollToComment(final Object data)
    {
        if (data != null) {
            // data is an adapter position; null is ignored.
            recyclerView.scrollToPosition((Integer) data);
    
            // Switch back to the content view if another state is showing.
            if (getViewDelegate().getViewState() != 0) {
                getViewDelegate().showContent();
            }
        }
    }
    
    /**
     * Fills the header area from one item: text, masked avatar, author line, reply count, audio
     * duration and the first hashtag.
     */
    private void showShuoshuo(final ShuoshuoInfo info)
    {
        if (info != null) {
            contentText.setText(DiscoverFormatter.buildTitledText(info));
            MaskUtils.setMaskImage(avatarIcon, info.userInfo);
            userNameTimeText.setText(DiscoverFormatter.formatAuthorLine(info.userInfo, info.createTime));
            showReplyCount(info.replyNum);
            TextView durationText = findViewById(R.id.tv_audio_play_duration);
            // The text gets duration() through the countdown formatter, while the audio view gets
            // duration()/1000.
            durationText.setText(TimeFormatter.formatCountdownSeconds(info.duration()));
            CoolAudioLayout audioView = findViewById(R.id.audio_item);
            audioView.setAudioDurationInSec(info.duration() / 1000);
            // A null or empty hashTagInfo list throws here and the catch hides the tag view.
            try {
                ShuoshuoInfo.HashTagInfo hashTagInfo = info.hashTagInfo.get(0);
                hashTagText.setText(hashTagInfo.name);
            }
            catch (Throwable e) {
                // Only hides the tag; nothing in this method makes it visible again.
                hashTagText.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Both entry paths in parseIntent pass through here to start the view model.
     */
    private void loadShuoshuo(final ShuoshuoInfo shuoshuo, final int publishId)
    {
        vm().initData(shuoshuo, publishId);
    }
    
    /**
     * Builds the list heading as a fixed label followed by the count in its own font; with 12
     * replies the segment "12" is added after the label.
     */
    private void showReplyCount(final int replyNum)
    {
        CharSequence listHead =
                SpannableUtils.createBuilder("\u56de\u5e94 ")
                        .addSegment(String.valueOf(replyNum))
                        .setFontFamily("futura_lt_heavy")
                        .build();
        listHeadText.setText(listHead);
    }
    
    /**
     * Animates only when the direction differs from the last one, so repeated scroll events in one
     * direction do not restart the animation.
     */
    private void animateDetailLayout(float fromYDelta, float toYDelta, float fromAlpha, float toAlpha)
    {
        // Direction is taken from the Y deltas: 0.3 to 0 counts as up, 0 to 0.7 does not.
        boolean isScrollingUp = fromYDelta > toYDelta;
        if (isCollapsed != isScrollingUp) {
            isCollapsed = isScrollingUp;
            AnimationSet set = new AnimationSet(true);
            // Deltas are fractions of the layout's own height, so 0.7 moves it by 70% of its
            // height.
            TranslateAnimation trans = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0.F,
                    Animation.RELATIVE_TO_SELF, 0.F,
                    Animation.RELATIVE_TO_SELF, fromYDelta,
                    Animation.RELATIVE_TO_SELF, toYDelta);
            AlphaAnimation alpha = new AlphaAnimation(fromAlpha, toAlpha);
            set.addAnimation(trans);
            set.addAnimation(alpha);
            // Keeps the end position and alpha after the animation ends; without it the layout
            // would jump back.
            set.setFillAfter(true);
            // Runs 400 ms with a quartic ease-out curve.
            set.setDuration(400);
            Interpolator easing = input -> easeInterpolate(input);
            set.setInterpolator(easing);
            detailRecordLayout.startAnimation(set);
        }
    }
    
    /**
     * Wraps the shared quartic ease-out curve so it can be used as this animation's interpolator.
     */
    private static float easeInterpolate(float input)
    {
        return Easings.QUART_OUT.getInterpolation(input);
    }
    
    @Override
    protected boolean needsStatusBarPadding()
    {
        // This page opts out of the base class's status-bar padding.
        return false;
    }
    
    @Override
    protected void adjustLayoutParams(final View emptyView)
    {
        // Pins the empty view to the top centre instead of the base placement.
        super.adjustLayoutParams(emptyView);
        // A non-FrameLayout parent or null params throws here; the catch leaves whatever the base
        // call set.
        try {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) emptyView.getLayoutParams();
            lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            emptyView.setLayoutParams(lp);
        }
        catch (Throwable e) {
        
        }
    }
    
    @Override
    protected void clearTopPadding(final View emptyView)
    {
        super.clearTopPadding(emptyView);
        // Clears only the top padding and keeps the other three sides.
        emptyView.setPadding(emptyView.getPaddingLeft(), 0,
                emptyView.getPaddingRight(), emptyView.getPaddingBottom());
    }
    
    @Override
    protected void showEmptyState(final View emptyView)
    {
        super.showEmptyState(emptyView);
        // Only a RelativeLayout root gets its children's gravity set to top.
        if (emptyView instanceof RelativeLayout) {
            ((RelativeLayout) emptyView).setGravity(Gravity.TOP);
        }
        ImageView empty = EmptyErrorViews.findEmptyImage(emptyView);
        // Uses the no-comment image and a fixed message, and hides the action button, so the empty
        // list shows no retry.
        empty.setImageResource(R.drawable.no_comment);
        TextView emptyInfo = EmptyErrorViews.findEmptyInfoView(emptyView);
        emptyInfo.setText("\u8fd8\u6ca1\u6709\u8bc4\u8bba");
        View btn = EmptyErrorViews.findEmptyView(emptyView);
        btn.setVisibility(View.GONE);
    }
    
    @Override
    protected int getLayoutResId()
    {
        return R.layout.shuoshuo_detail;
    }
    
    @Override
    public void onErrorClick(final View target)
    {
        super.onErrorClick(target);
        // After the base handling, the view model reloads its data.
        vm().refresh();
    }
}
