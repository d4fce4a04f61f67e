/*
 * Builds GradientDrawable backgrounds: left-to-right gradients between the colorPrimaryStart and
 * colorPrimaryEnd colors, and solid fills, with one radius for all corners or one radius per
 * corner. applyDefaultRadius and applyRoundedCorners turn a view's plain ColorDrawable background
 * into a rounded solid drawable of the same color. Per-corner arrays hold four radii in the order
 * top-left, top-right, bottom-right, bottom-left and pass through toCornerRadii.
 */
package com.weltezo.android.util;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Size;
import androidx.core.content.ContextCompat;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;

public class DrawableUtils {

    /**
     * 默认加载圆角
     */
    @SuppressWarnings("ConstantConditions")
    public static View applyDefaultRadius(View view) {
        final float radius = ViewUtils.getViewRadius(view);
        // getViewRadius gives half the shorter side, or -1 when no size can be found, in which
        // case the view is returned unchanged. A 100 x 40 view gets 20 on every corner.
        if (radius < 0) return view;

        return applyRoundedCorners(view, new float[]{radius, radius, radius, radius});
    }

    @SuppressWarnings("ConstantConditions")
    public static View applyRoundedCorners(View view, float[] corners) {
          if (view == null || corners == null) return null;

          // Only a plain color background is replaced; images, gradients or a missing background
          // stay untouched.
          if (view.getBackground() instanceof ColorDrawable) {
            int color = ((ColorDrawable) view.getBackground()).getColor();
            view.setBackground(DrawableUtils.createSolidCornerDrawable(color, corners));
          }

          return view;
    }

    /**
     * 创建渐变色
     *
     * @param radius 圆角
     */
    public static Drawable createGradientDrawable(int radius) {
        int[] colors = {
                ContextCompat.getColor(AppContext.getContext(), R.color.colorPrimaryStart),
                ContextCompat.getColor(AppContext.getContext(), R.color.colorPrimaryEnd),
        };
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradient.setCornerRadius(radius);
        return gradient;
    }

    /**
     * 创建渐变色
     *
     * @param radius 圆角
     * @param alpha  透明度
     */
    public static Drawable createGradientDrawableWithAlpha(int radius, int alpha) {
        int[] colors = {
                ContextCompat.getColor(AppContext.getContext(), R.color.colorPrimaryStart),
                ContextCompat.getColor(AppContext.getContext(), R.color.colorPrimaryEnd),
        };
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradient.setCornerRadius(radius);
        // Alpha runs from 0, fully transparent, to 255, opaque.
        gradient.setAlpha(alpha);
        return gradient;
    }

    public static Drawable createGradientCorners(@Size(4) float[] corners) {
        int[] colors = {
                ContextCompat.getColor(AppContext.getContext(), R.color.colorPrimaryStart),
                ContextCompat.getColor(AppContext.getContext(), R.color.colorPrimaryEnd),
        };
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradient.setCornerRadii(toCornerRadii(corners));
        return gradient;
    }

    /**
     * 创建shape solid
     *
     * @param solidColor 颜色
     * @param radius     半径，如果上下左右都是一样的请用这个
     */
    public static Drawable createSolidDrawable(@ColorInt int solidColor, float radius) {
        // The one radius applies to all four corners; 0 gives square corners.
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColor(solidColor);
        gradient.setCornerRadius(radius);
        return gradient;
    }

    /**
     * 创建shape solid
     *
     * @param solidColor 颜色
     * @param corners    半径，上下左右的顺序是corners[0]  左上角，corners[1]  右上角，corners[2]    右下角，corners[3]    左下角
     */
    public static Drawable createSolidCornerDrawable(@ColorInt int solidColor, @Size(4) float[] corners) {
        GradientDrawable gradient = new GradientDrawable();
        gradient.setColor(solidColor);
        gradient.setCornerRadii(toCornerRadii(corners));
        return gradient;
    }

    // gradients uses this stupid 2-array array
    // 1,1 建议的顺序是左上角，右上角，右下角，左下角
    private static float[] toCornerRadii(@Size(4) float[] corners) {
        // setCornerRadii expects eight values, an x and a y radius per corner; each given radius
        // fills both, giving circular corners. {4, 8, 0, 0} becomes {4, 4, 8, 8, 0, 0, 0, 0}. An
        // array with fewer than four entries throws ArrayIndexOutOfBoundsException.
        return new float[]{
                corners[0], corners[0],
                corners[1], corners[1],
                corners[2], corners[2],
                corners[3], corners[3]
        };
    }
}
