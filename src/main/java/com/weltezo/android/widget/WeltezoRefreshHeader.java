/*
 * Pull-to-refresh header for SmartRefreshLayout that shows a Lottie animation. When the state
 * becomes PullDownToRefresh, an AnimatorSet scales the Lottie view up from nothing while rotating
 * it. The set's end listener then starts Lottie playback. onFinish stops both animations and has
 * the layout wait before bouncing back; the other RefreshHeader callbacks are left empty.
 */
package com.weltezo.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.airbnb.lottie.LottieAnimationView;
import com.weltezo.android.R;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.widget.ease.Easings;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

public class WeltezoRefreshHeader extends LinearLayout implements RefreshHeader {

    private LottieAnimationView mLottieAnimationView;
    private Animator mAnimator;

    public WeltezoRefreshHeader(Context context) {
        this(context, null);
    }

    public WeltezoRefreshHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeltezoRefreshHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.layout_weltezo_refresh_header, this);

        mLottieAnimationView = (LottieAnimationView) findViewById(R.id.refresh_lottie);
        // Must come after the Lottie view lookup, because the animators take that view as their
        // target when they are built.
        mAnimator = getAnimator();
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @NonNull
    @Override
    public SpinnerStyle getSpinnerStyle() {
        // FixedBehind keeps the header still behind the content while the content is pulled down.
        return SpinnerStyle.FixedBehind;
    }

    @Override
    public void setPrimaryColors(int... colors) {

    }

    @Override
    public void onInitialized(@NonNull RefreshKernel kernel, int height, int maxDragHeight) {

    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {

    }

    @Override
    public void onReleased(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {

    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout refreshLayout, int height, int maxDragHeight) {

    }

    @Override
    public int onFinish(@NonNull RefreshLayout refreshLayout, boolean success) {
        // The set is cancelled first because cancelling a running Animator also calls
        // onAnimationEnd, and that listener starts Lottie playback. The Lottie cancel must
        // therefore come after it.
        mAnimator.cancel();
        mLottieAnimationView.cancelAnimation();
        return 100;//延迟100毫秒之后再弹回
    }

    @Override
    public boolean isSupportHorizontalDrag() {
        return false;
    }

    @Override
    public void onHorizontalDrag(float percentX, int offsetX, int offsetMax) {

    }

    @Override
    public void onStateChanged(@NonNull RefreshLayout refreshLayout, @NonNull RefreshState oldState, @NonNull RefreshState newState) {
        // Logs every transition with both state names.
        Logger2.log("oldState = %s,newState = %s", oldState.name(), newState.name());

        // Only the start of a pull replays the intro. Cancel followed by start rewinds it to scale
        // 0 and rotation 0, even if an earlier run was midway.
        if (newState == RefreshState.PullDownToRefresh) {
            mLottieAnimationView.cancelAnimation();
            mAnimator.cancel();
            mAnimator.start();
        }
    }

    /**
     * Built once in the constructor and reused on every pull.
     */
    private Animator getAnimator() {
        //缩放与旋转同时进行，结束后播放Lottie动画
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(mLottieAnimationView, View.SCALE_X, new float[]{0.0f, 1.0f});
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(mLottieAnimationView, View.SCALE_Y, new float[]{0.0f, 1.0f});
        // 720 degrees is two full turns, covered in the same 1500 ms as the scale-up.
        ObjectAnimator animatorRotation = ObjectAnimator.ofFloat(mLottieAnimationView, View.ROTATION, new float[]{0.0f, 720.0f});

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(1500);
        animatorSet.playTogether(animatorX, animatorY, animatorRotation);
        // The set passes this interpolator to all three child animators, so growth and spin slow
        // down together near the end.
        animatorSet.setInterpolator(Easings.QUINT_OUT);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Runs on normal completion and also after a cancel, which is why onFinish cancels
                // this set before the Lottie view.
                mLottieAnimationView.playAnimation();
            }
        });
        return animatorSet;
    }
}
