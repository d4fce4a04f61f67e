/*
 * A Lottie view that remembers whether its animation was cancelled, so that a later
 * resumeAnimation does nothing. Calling playAnimation or pauseAnimation clears that flag.
 */
package com.weltezo.android.widget.lottie;

import android.content.Context;
import android.util.AttributeSet;

import com.airbnb.lottie.LottieAnimationView;

public class QrLottieAnimationView extends LottieAnimationView {

    /**
     * Set only by cancelAnimation. It is cleared by playAnimation and pauseAnimation.
     */
    private boolean mHasCanceled;

    public QrLottieAnimationView(Context context) {
        this(context, null);
    }

    public QrLottieAnimationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QrLottieAnimationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void playAnimation() {
        mHasCanceled = false;
        super.playAnimation();
    }

    @Override
    public void pauseAnimation() {
        mHasCanceled = false;
        super.pauseAnimation();
    }

    @Override
    public void resumeAnimation() {
        // After a cancel, resuming is skipped. Only an explicit play starts the animation again.
        if (!mHasCanceled) {
            super.resumeAnimation();
        }
    }

    @Override
    public void cancelAnimation() {
        super.cancelAnimation();
        mHasCanceled = true;
    }
}
