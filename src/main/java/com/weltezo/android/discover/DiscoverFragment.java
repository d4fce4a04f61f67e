/*
 * Shows the discover feed as a RecyclerView of posts, with a floating audio player, and wires
 * every view to a DiscoverViewModel through a key-based binding library. onViewCreated finds the
 * views, then builds all bindings, then asks the view model to load data, so values the view model
 * pushes reach views that are already bound. List rows come in two view types that share one
 * layout: type 0 is a plain post and type 1 adds upload progress and retry on top of the same
 * bindings. The view model drives the screen by string keys: property keys update views or start
 * animations, and event keys open detail, user, hash tag and reply screens or scroll the list.
 * Subclasses can supply a narrower view model type and turn off the title bar with enableTitle.
 */
package com.weltezo.android.discover;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.airbnb.lottie.LottieAnimationView;
import com.au.vm.Binding;
import com.au.vm.view.utils.ItemBinding;
import com.weltezo.android.R;
import com.weltezo.android.base.ListPageViewModel;
import com.weltezo.android.base.WeltezoBaseFragment;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.reply.IReplyServiceListener;
import com.weltezo.android.reply.ReplyDialogLauncher;
import com.weltezo.android.stat.PageName;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.IntentNavigator;
import com.weltezo.android.util.MaskUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.view.ListRefreshBinder;
import com.weltezo.android.widget.CoolAudioLayout;
import com.weltezo.android.widget.WaveView;
import com.weltezo.android.widget.ease.Easings;
import com.weltezo.android.widget.lottie.AnimationStateListener;
import com.weltezo.android.widget.lottie.LottieViewSwitcher;
import com.weltezo.android.widget.text.CountView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.melbelio.easylib.base.vm.TypedValueConsumer;
import com.melbelio.easylib.util.ViewModelUtils;

/**
 * Generic over the view model type so subclasses can reuse the feed; createViewModel and
 * enableTitle are the hooks they override.
 */
@PageName("discover_list")
public class DiscoverFragment<T extends DiscoverViewModel> extends WeltezoBaseFragment<T> {

    public static final String KEY_HASH_TAG_INFO = "key_hash_tag_info";

    RecyclerView mRecyclerView;
    ImageView mIvAvatar;

    View mFloatPlayer;
    TextView mTvAudioPlayDuration;
    ImageView mBtnPlayNext;
    ImageSwitcher mBtnPlayPause;
    ImageView mBtnReply;
    /**
     * Built from the host activity in onViewCreated; the vme_show_reply_panel event hands it the
     * listener for each reply.
     */
    ReplyDialogLauncher mReplyViewHandler;
    private SmartRefreshLayout mRefreshLayout;

    @Override
    protected T createViewModel() {
        // The provider is scoped to this fragment and always yields a DiscoverViewModel, so a
        // subclass whose T is narrower must override this method.
        return (T) ViewModelUtils.getViewModelProvider(this).get(DiscoverViewModel.class);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mReplyViewHandler = new ReplyDialogLauncher(getActivity());
        // Must run before doBinding, which passes mRecyclerView, mIvAvatar and the float player
        // buttons into bindings and would get nulls otherwise.
        initViews(view);
        doBinding();

        initData();
    }

    private void initViews(View view) {
        mIvAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
        // With the title disabled, the title bar is hidden here and doBinding and initData also
        // skip the avatar click and avatar image.
        if (!enableTitle()) {
            view.findViewById(R.id.ll_discover_title).setVisibility(View.GONE);
        }
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        // Adds divider spacing between rows, drawn in the divider colour with the dimension
        // converted to whole pixels.
        ViewUtils.addItemSpacing(mRecyclerView, getResources().getColor(R.color.divider_color),
                (int) getResources().getDimension(R.dimen.discover_list_divider_space));

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        mFloatPlayer = view.findViewById(R.id.fl_float_player);
        mFloatPlayer.setOnClickListener(v -> {

        });
        mTvAudioPlayDuration = (TextView) view.findViewById(R.id.tv_audio_play_duration);
        mBtnPlayNext = (ImageView) view.findViewById(R.id.iv_play_next);
        mBtnPlayPause = (ImageSwitcher) view.findViewById(R.id.is_play_pause);
        mBtnReply = (ImageView) view.findViewById(R.id.iv_record);

        // The play/pause switcher is prepared here; prop_playing later swaps its image between the
        // play and pause drawables.
        ViewUtils.setupImageSwitcher(mBtnPlayPause, true, Color.WHITE);

        //设置播放器圆角
        final float dp = getResources().getDimensionPixelSize(R.dimen.float_player_height)/2;
        // The same radius is repeated for all four entries.
        final float radius[] = new float[]{dp,dp,dp,dp};
        DrawableUtils.applyRoundedCorners(view.findViewById(R.id.ll_float_player_widgets),radius);

        mRefreshLayout = (SmartRefreshLayout) view.findViewById(R.id.refresh_layout);
        // The cast requires the view model to also be a ListPageViewModel; the binder links the
        // refresh layout and view delegate to it.
        new ListRefreshBinder(mRefreshLayout, getViewDelegate(), (ListPageViewModel) vm())
                .bindDataState();
    }

    /**
     * Runs for each type-0 row and, through bindingDiscoverUploadItem, for each type-1 row; it
     * prepares the comment pager and reply indicator, then maps prop_ keys to views, listeners and
     * clicks that forward to the fragment's view model.
     */
    private void bindingDiscoverItem(ItemBinding binding) {

        final ViewPager vpComment = (ViewPager) binding.findViewById(R.id.vp_comment_wave);

        vpComment.setBackground(DrawableUtils.createGradientDrawableWithAlpha(ScreenUtils.dpToPx(20f), 52));
        // Returning true consumes every touch, so the user cannot swipe the comment pager; pages
        // change only through prop_CommentIndex.
        vpComment.setOnTouchListener((v, event) -> true);
        // Keeps two comment pages on each side of the current one alive, so stepping through
        // nearby comments does not rebuild them.
        vpComment.setOffscreenPageLimit(2);

        final LottieViewSwitcher mIsReplyState = (LottieViewSwitcher) binding.findViewById(R.id.ls_reply_state);
        DrawableUtils.applyDefaultRadius(mIsReplyState);
        // Both animations used by prop_ReplyState are loaded up front so switching to loading or
        // check state does not wait on parsing.
        mIsReplyState.preload("loading.json", "check.json");

        binding.bindViewProperties(R.id.tv_shuoshuo_content, "prop_ShuoshuoContent", "prop_TextColor")
                .bindViewProperties(R.id.tv_user_name_and_time, "prop_UserNameAndTime")
                .bindViewProperties(R.id.tv_shuoshuo_hash_tag, "prop_HashTagText", "prop_HashTagVisibility")
                .bindViewProperties(R.id.iv_avatar_icon, "prop_AvatarResIconId")
                .bindViewProperties(R.id.tv_audio_play_duration, "prop_AudioDuration")
                .bindViewProperties(R.id.audio_item, "prop_ShuoshuoContentVisibility")
                .bindViewProperties(R.id.pb_audio, "prop_AudioProgress")
                .bindViewProperties(R.id.ll_shuoshuo_content, "prop_ShuoshuoContentVisibility")
                .bindProperty("prop_AnimatePlaying", new AnimationStateListener((LottieAnimationView) binding.findViewById(R.id.iv_audio_animate)))
                .bindProperty("prop_AudioDurationLong", o -> {
                    if (o != null) {
                        CoolAudioLayout coolAudio = (CoolAudioLayout) binding.findViewById(R.id.audio_item);
                        Long audioDurationLong = (Long) o;
                        // Duration arrives in milliseconds and is truncated to whole seconds, e.g.
                        // 65400 ms becomes 65 s.
                        coolAudio.setAudioDurationInSec(audioDurationLong / 1000L);
                    }
                })
                .bindProperty("prop_ReplyState", o -> {
                    if (o != null) {
                        // State 0 shows the static record icon, 1 the loading animation and 2 the
                        // check animation; any other value leaves the indicator as it was.
                        switch (((Integer) o).intValue()) {
                            case 0:
                                mIsReplyState.setImageResource(R.drawable.ic_thin_record);
                                break;
                            case 1:
                                mIsReplyState.setAnimation("loading.json");
                                break;
                            case 2:
                                mIsReplyState.setAnimation("check.json");
                                break;
                        }
                    }
                })
                .bindProperty("prop_ReplyNum", o -> {
                    final CountView cvReplyNum = (CountView) binding.findViewById(R.id.cv_reply_num);
                    final TextView tvReply = (TextView) binding.findViewById(R.id.btn_reply);
                    final int value = (int) o;

                    if (value > 0) {
                        cvReplyNum.setVisibility(View.VISIBLE);
                        // Difference between the new reply count and the one the view shows now.
                        final int change = value - cvReplyNum.getCount();

                        // A step of exactly one up or down is animated, e.g. 4 to 5 or 5 to 4; a
                        // larger jump such as 4 to 9 is set directly with setCount(9).
                        if (Math.abs(change) == 1) {
                            cvReplyNum.calculateChangeNum(change);
                            cvReplyNum.requestLayout();
                        } else {
                            cvReplyNum.setCount(value);
                        }

                        // With a count shown, the label switches to the wording that follows the
                        // number.
                        tvReply.setText("个回应");
                    } else {
                        // Zero or a negative count hides the counter and uses the plain reply
                        // label.
                        cvReplyNum.setVisibility(View.GONE);
                        tvReply.setText("回应");
                    }
                })
                .bindClick(R.id.ll_discover_item_reply_layout, vm()::onItemReplyClick)
                .bindClick(R.id.ll_reply_audio, vm()::onItemPlayPauseClick)
                .bindClick(R.id.iv_avatar_icon, vm()::onItemAvatarClick)
                .bindClick(R.id.tv_shuoshuo_hash_tag, vm()::onItemHashTagClick)
                .bindViewProperties(vpComment, "prop_WaveVisibility", "prop_CommentList", "prop_CommentIndex")
                .bindItemSingleTypeView(vpComment, R.layout.discover_list_item_wave_inner, itemBinding -> {
                    final WaveView waveCommentView = (WaveView) itemBinding.findViewById(R.id.v_comment_audio_wave);
                    // Fixed wave shape for every comment page: small amplitude and the water line
                    // below the middle.
                    waveCommentView.setAmplitudeRatio(0.15f);
                    waveCommentView.setWaterLevelRatio(0.4f);
                    itemBinding.bindViewProperties(R.id.tv_shuoshuo_comment_text, "prop_CommentTitle")
                            .bindProperty("prop_CommentPlayState", o -> {
                                if (o == null) {
                                    return;
                                }
                                // Play state 1 starts the wave motion; any other non-null value
                                // stops it.
                                if ((int) o == 1) {
                                    waveCommentView.startMotion();
                                } else {
                                    waveCommentView.cancelMotion();
                                }
                            })
                            .bindClick(waveCommentView, vm()::onItemAudioWaveClick);
                });
    }

    /**
     * Type-1 rows reuse every type-0 binding first, then add upload progress, retry, publish type
     * and upload state on the same row.
     */
    private void bindingDiscoverUploadItem(ItemBinding binding) {
        bindingDiscoverItem(binding);
        final View btnRetry = binding.findViewById(R.id.iv_retry);
        DrawableUtils.applyDefaultRadius(btnRetry);
        binding.bindViewProperties(R.id.pb_upload, "prop_UploadProgress")
                .bindViewProperties(R.id.iv_retry, "prop_RetryVisibility")
                .bindViewProperties(R.id.tv_publish_type, "prop_PublishTypeText")
                .bindViewProperties(R.id.tv_upload_state, "prop_UploadStateText")
                .bindViewProperties(btnRetry, "prop_RetryVisibility")
                .bindProperty("prop_PublishTypeImgResId", o -> {
                    if (o != null) {
                        // The property carries a drawable resource id, shown as the left compound
                        // drawable of the publish type label.
                        Drawable drawable = getResources().getDrawable((int) o);
                        TextView tvDiscoverType = (TextView) binding.findViewById(R.id.tv_publish_type);
                        tvDiscoverType.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    }
                })
                .bindProperty("prop_ReplyLayoutVisibility", o -> {
                    if (o == null) {
                        return;
                    }
                    final int visibility = (int) o;
                    // Upload widgets and the reply layout are shown in turn: VISIBLE hides the
                    // reply layout, while INVISIBLE or GONE makes it VISIBLE.
                    final int replyVisibility = visibility == View.VISIBLE ? View.GONE : View.VISIBLE;

                    binding.findViewById(R.id.ll_upload_state_layout).setVisibility(visibility);
                    binding.findViewById(R.id.tv_publish_type).setVisibility(visibility);
                    binding.findViewById(R.id.pb_upload).setVisibility(visibility);

                    binding.findViewById(R.id.ll_discover_item_reply_layout).setVisibility(replyVisibility);
                })
                .bindClick(R.id.iv_retry, vm()::onItemUploadRetryClick);
    }

    private void doBinding() {
        // Binds to this fragment; the float player widgets, list and row types are registered in
        // one chain before the key-based bindings below.
        final Binding binding = new Binding(this)
                .bindViewProperties(R.id.v_head_icon, vm().mPlayerHeadIcon)
                .bindList(mRecyclerView, vm().mItemList)
                .bindItemView(mRecyclerView, 0, R.layout.discover_list_item, this::bindingDiscoverItem)
                .bindItemView(mRecyclerView, 1, R.layout.discover_list_item, this::bindingDiscoverUploadItem)
                .bindListItemClick(mRecyclerView, vm()::onItemClick)

                .bindClick(mBtnPlayPause, vm()::onFloatPlayPauseBtnClick)
                .bindClick(mBtnPlayNext, vm()::onFloatPlayNextBtnClick)
                .bindClick(mBtnReply, vm()::onFloatReplyBtnClick)
                .bindLongClick(mBtnPlayPause, vm()::onFloatPlayPauseLongClick);

        // The avatar click is bound only when the title bar is shown, matching initViews and
        // initData.
        if (enableTitle()) {
            binding.bindClick(mIvAvatar, this::onMyAvatarClick);
        }

        // The play duration text is fed directly from the view model by key.
        vm().bind("current_audio_play_duration", mTvAudioPlayDuration);

        vm().bind("prop_float_player_enable", new TypedValueConsumer<Boolean>() {
            @Override
            protected void onValue(Boolean e) {
                if (e != null) {
                    mBtnPlayNext.setEnabled(e);
                    mBtnPlayPause.setEnabled(e);
                    mBtnReply.setEnabled(e);
                    // Enabled buttons are tinted white and disabled ones white_20_p; play/pause is
                    // enabled or disabled but never tinted.
                    final int color = getContext().getResources().getColor(e ? R.color.white : R.color.white_20_p);
                    mBtnReply.setColorFilter(color);
                    mBtnPlayNext.setColorFilter(color);
                }
            }
        });

        vm().bind("prop_float_player_visibility", new TypedValueConsumer<Integer>() {
            @Override
            protected void onValue(Integer value) {
                // Ignores null and repeats of the current visibility, so the show animation plays
                // only on a real change to VISIBLE.
                if (value == null || value == mFloatPlayer.getVisibility()) {
                    return;
                }
                mFloatPlayer.setVisibility(value);

                if (value == View.VISIBLE) {
                    startFloatPlayerShowAnimation();
                }
            }
        });

        vm().bind("prop_playing", new TypedValueConsumer<Boolean>() {
            // Last applied playing state, starting false; a first value of false therefore changes
            // nothing and the button keeps its layout image.
            private boolean b;

            @Override
            protected void onValue(Boolean playing) {
                if (playing == null) {
                    return;
                }
                // Only a change in state swaps the icon and starts or stops the rotation, so
                // repeated true values do not restart the animation.
                if (playing != b) {
                    b = playing;
                    mBtnPlayPause.setImageResource(playing ? R.drawable.ic_pause_black : R.drawable.ic_play_black);
                    if (playing) {
                        startPlayerAnimation();
                    } else {
                        stopPlayerAnimation();
                    }
                }
            }
        });

        //开始详情页
        vm().bindVmEventHandler("vme_start_shuoshuo_detail", new VmEventHandler() {
            @Override
            public void onEvent(Object o) {
                DiscoverViewModel.StartDetailEvent event = (DiscoverViewModel.StartDetailEvent) o;
                // Null events and negative publish ids are dropped without opening the detail
                // page.
                if (event == null || event.info.publishId < 0) {
                    return;
                }

                // Passes the view model's play scene along with the post so the detail page
                // receives it.
                IntentNavigator.openShuoshuoDetailWithOptions(getContext(), event.info, vm().getPlayScene(), null);
            }
        });

        //回复浮窗
        vm().bindVmEventHandler("vme_show_reply_panel", o -> mReplyViewHandler.startReply((IReplyServiceListener) o));

        vm().bindVmEventHandler("vme_show_hash_tag", o -> {
            IntentNavigator.openHashTag(getContext(), (ShuoshuoInfo.HashTagInfo) o);
        });

        vm().bindVmEventHandler("vme_show_user", new VmEventHandler() {
            @Override
            public void onEvent(Object o) {
                IntentNavigator.openUser(getContext(), (User) o);
            }
        });

        //移动位置
        vm().bindVmEventHandler("vme_scroll_position", o -> {
            // The payload must be an Integer adapter position; the list scrolls to it smoothly.
            mRecyclerView.smoothScrollToPosition((
                    int) o);
        });
    }

    private void initData() {
        if (enableTitle()) {
            // Applies the current user's masked avatar image before the view model starts loading.
            MaskUtils.setMaskImage(mIvAvatar, UserManager.getInstance().getUser());
        }

        vm().initData();
    }

    private void startPlayerAnimation() {
        // Rotates the player background a full turn around its own centre.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatMode(Animation.INFINITE);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        // One full turn every ten seconds at constant speed, repeated without end until
        // stopPlayerAnimation clears it.
        rotateAnimation.setDuration(10 * 1000);
        rotateAnimation.setFillAfter(true);
        getView().findViewById(R.id.v_player_bg).startAnimation(rotateAnimation);
    }

    private void stopPlayerAnimation() {
        // Clearing the animation stops the rotation started by startPlayerAnimation.
        getView().findViewById(R.id.v_player_bg).clearAnimation();
    }

    private void startFloatPlayerShowAnimation() {

        // Passing true makes every child animation use the set's interpolator set below.
        AnimationSet set = new AnimationSet(true);

        // Slides up from 30% of the player's own height below its place to its final place while
        // the alpha animation fades it in.
        TranslateAnimation textAnim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0.3f,
                Animation.RELATIVE_TO_SELF, 0
        );

        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);

        set.addAnimation(textAnim);
        set.addAnimation(alphaAnimation);
        set.setDuration(400);
        // Adapts the quart-out easing to an Interpolator, so motion starts fast and slows down
        // over the 400 ms.
        set.setInterpolator(f -> Easings.QUART_OUT.getInterpolation(f));
        mFloatPlayer.startAnimation(set);
    }

    @Override
    public void onErrorClick(View view) {
        super.onErrorClick(view);
        // Tapping the error view asks the view model to load the list again.
        vm().refresh();
    }

    @Override
    protected void onEmptyViewShown(View self) {
        super.onEmptyViewShown(self);
        // Replaces the empty view's image and text with this page's own, then hides the view found
        // by findEmptyView.
        EmptyErrorViews.findEmptyImage(self).setImageResource(R.drawable.no_comment);
        EmptyErrorViews.findEmptyInfoView(self).setText("还没有内容");
        EmptyErrorViews.findEmptyView(self).setVisibility(View.GONE);
    }

    void onMyAvatarClick(Object v) {
        // Opens the current user's own page; bound only when enableTitle returns true.
        IntentNavigator.openUser(getActivity(), UserManager.getInstance().getUser());
    }

    protected boolean enableTitle() {
        // Default keeps the title bar and avatar; a subclass returns false to hide them.
        return true;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_discover;
    }
}
