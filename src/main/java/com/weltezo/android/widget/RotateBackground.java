/*
 * Draws two circular backgrounds, one in the top-start corner and one in the bottom-end corner,
 * and spins them endlessly at different speeds while started. The radii come from XML attributes.
 * The constructor builds the children and animations first and reads the radii only afterwards, so
 * sizing waits for onSizeChanged, which posts the resize and background update. start shows the
 * view and runs both rotations; stop hides it and clears them.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.weltezo.android.ResourceIds;
import com.weltezo.android.util.DrawableUtils;

/**
 * 公共的圆形旋转背景
 */
public class RotateBackground extends FrameLayout {

    /**
     * 旋转一圈动画持续3秒
     */
    private static final int FRONT_DURATION = 3 * 1000;
    /**
     * 旋转一圈动画持续2秒
     */
    private static final int BEHIND_DURATION = 2 * 1000;

    private ImageView mFirstRound;
    private ImageView mSecondRound;

    private int mFirstRadius;
    private int mSecondRadius;

    private RotateAnimation mFrontRotateAnimation;
    private RotateAnimation mBehindRotateAnimation;

    public RotateBackground(@NonNull Context context) {
        this(context, null);
    }

    public RotateBackground(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RotateBackground(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();

        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
                ResourceIds.Styleable.RotateBackground, 0, 0);
        // 属性索引：0 为第一个圆半径，1 为第二个圆半径
        mFirstRadius = a.getDimensionPixelOffset(0, 0);
        mSecondRadius = a.getDimensionPixelOffset(1, 0);

        a.recycle();
    }

    private void init() {
        // Lets the rotating rounds draw outside this layout's bounds instead of being cut off at
        // its edges.
        setClipChildren(false);

        mFirstRound = new ImageView(getContext());
        mSecondRound = new ImageView(getContext());

        // Added without params, so it starts match-parent in the top-start corner until the posted
        // update in onSizeChanged sets its size.
        addView(mFirstRound);

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.END;
        addView(mSecondRound, layoutParams);

        initAnimation();
    }

    private void initAnimation() {
        // Rotating from 0 to 359 degrees with a linear interpolator and infinite repeat gives a
        // constant spin. The pivot is half the parent's width and height, measured in each round's
        // own coordinates.
        mFrontRotateAnimation = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_PARENT, 0.5f,
                Animation.RELATIVE_TO_PARENT, 0.5f);
        mFrontRotateAnimation.setDuration(FRONT_DURATION);
        mFrontRotateAnimation.setRepeatCount(Animation.INFINITE);
        mFrontRotateAnimation.setInterpolator(new LinearInterpolator());

        mBehindRotateAnimation = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_PARENT, 0.5f,
                Animation.RELATIVE_TO_PARENT, 0.5f);
        mBehindRotateAnimation.setDuration(BEHIND_DURATION);
        mBehindRotateAnimation.setRepeatCount(Animation.INFINITE);
        mBehindRotateAnimation.setInterpolator(new LinearInterpolator());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so the children's layout params change after the current layout pass rather than
        // inside it. A radius of 0, as when the attribute is absent, gives a zero-size round.
        post(() -> {
            LayoutParams layoutParams = (LayoutParams) mFirstRound.getLayoutParams();
            layoutParams.width = mFirstRadius * 2;
            layoutParams.height = layoutParams.width;
            mFirstRound.setLayoutParams(layoutParams);

            LayoutParams layoutParams1 = (LayoutParams) mSecondRound.getLayoutParams();
            layoutParams1.width = mSecondRadius * 2;
            layoutParams1.height = layoutParams1.width;
            mSecondRound.setLayoutParams(layoutParams1);

            // The drawable helper receives 1.2 times each radius, truncated to int; for example, a
            // radius of 50 px passes 60.
            mFirstRound.setBackground(DrawableUtils.createGradientDrawableWithAlpha((int) (mFirstRadius * 1.2),
                    25));
            mSecondRound.setBackground(DrawableUtils.createGradientDrawableWithAlpha((int) (mSecondRadius * 1.2),
                    15));
        });
    }

    public void start() {
        setVisibility(VISIBLE);
        mFirstRound.startAnimation(mFrontRotateAnimation);
        mSecondRound.startAnimation(mBehindRotateAnimation);
    }

    public void stop() {
        // INVISIBLE rather than GONE keeps the view's layout space reserved while it is hidden.
        setVisibility(INVISIBLE);
        mFirstRound.clearAnimation();
        mSecondRound.clearAnimation();
    }
}
