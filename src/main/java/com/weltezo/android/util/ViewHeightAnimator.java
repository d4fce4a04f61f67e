/*
 * Builds, but does not start, an animator that moves a view's layout height from one value to
 * another over a duration in milliseconds with ease-in-out timing.
 */
package com.weltezo.android.util;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

public class ViewHeightAnimator {

    /**
     * 创建高度变化动画
     *
     * @param startHeight 初始高度
     * @param endHeight   结束高度
     * @param duration    时常
     * @return 值动画
     */
    public static ValueAnimator createHeightAnimator(View view, int startHeight, int endHeight, int duration) {
        // 设置变化的高度区间
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startHeight, endHeight);
        // 持续时间
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        valueAnimator.addUpdateListener((animation) -> {
            applyAnimatedHeight(view, animation);
        });

        return valueAnimator;
    }

    private static void applyAnimatedHeight(View view, ValueAnimator animation) {
        // 获取当前的高度
        Integer currentValue = (Integer) animation.getAnimatedValue();

        // Each frame writes the value into the view's own LayoutParams and sets them back so the
        // view is laid out again; a view without LayoutParams fails here with a
        // NullPointerException.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // 重新设置layoutParams里面的height值
        layoutParams.height = currentValue;
        // 把新的params设给控件，让其按照新高度显示
        view.setLayoutParams(layoutParams);
    }
}
