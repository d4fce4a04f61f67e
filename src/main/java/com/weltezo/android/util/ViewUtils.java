/*
 * Gathers view helpers: a fallback chain for a corner radius based on a view's size, RecyclerView
 * spacing that leaves the last item flush, animated ImageSwitcher and TextSwitcher setup with
 * child factories, and a click throttle. The switcher helpers attach their factory only to an
 * empty switcher and install paired in and out AnimationSets of alpha plus scale or translate, all
 * eased with Easings.QUART_OUT. The click throttle shares one static timestamp across every view
 * it wraps.
 */
package com.weltezo.android.util;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DimenRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.weltezo.android.R;
import com.weltezo.android.widget.NoPaddingTextView;
import com.weltezo.android.widget.ease.Easings;
import com.melbelio.easylib.widget.SpaceItemDecoration;

public class ViewUtils {

    /**
     * Time of the last click let through; it is shared by all views set up with
     * setThrottledClickListener, so the one-second window spans them all.
     */
    public static long lastClickTime;

    /**
     * 获取View的半径
     * <p>
     * 返回短边的一半
     * 如果为-1可能该宽或者高未编译.请尝试
     * {@link View#post(Runnable)}
     * </p>
     *
     * @param view {@link View}
     * @return 半径
     */
    public static int getViewRadius(@Nullable View view) {
        if (view == null) return -1;

        // Tries the laid-out size first, then the layout params, then a measure pass.
        int width = view.getWidth(), height = view.getHeight();
        if (width <= 0 || height <= 0) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                // MATCH_PARENT and WRAP_CONTENT are negative, so such params fall through to the
                // measure step.
                width = params.width;
                height = params.height;
            }
        }
        if (width <= 0 || height <= 0) {
            // 0 for both specs is MeasureSpec.UNSPECIFIED, so the view reports the size it wants
            // with no limit.
            view.measure(0, 0);
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
        }

        if (width <= 0 || height <= 0) {
            return -1;
        }

        // Integer division rounds down: 100 x 41 gives a minimum of 41, halved to 20.
        return Math.min(width, height) / 2;
    }

    /**
     * Default creator for setupTextSwitcher: 32 dp single-line text in the divider color and the
     * futura_lt_heavy font.
     */
    public static final TextViewCreateCallback defaultTextCreator = new TextViewCreateCallback() {
        @Override
        public void onCreate(TextView textView) {
            styleTitleText(textView);
        }
    };

    public static RecyclerView addSpaceDecorationRes(@NonNull RecyclerView with, @DimenRes int res) {
        // Converts the dimension resource to whole pixels before passing it on.
        return addSpaceDecoration(with, with.getResources().getDimensionPixelSize(res));
    }

    public static RecyclerView addSpaceDecoration(@NonNull RecyclerView with, int space) {
        return addItemSpacing(with, 0, space);
    }

    /**
     * plus is handed to SpaceItemDecoration unchanged, and each spacing query is answered by
     * getSpacingForPosition.
     */
    public static RecyclerView addItemSpacing(@NonNull RecyclerView with, int plus, int space) {
        //noinspection ConstantConditions
        with.addItemDecoration(new SpaceItemDecoration(plus, 8,
                (pos, item, itemCount) -> getSpacingForPosition(with, space, pos, item, itemCount)));
        return with;
    }

    private static int getSpacingForPosition(RecyclerView with, int space, int pos, int item, int itemCount) {
        // The adapter must be set. An item at or past the last index gets 0: with 5 items, item 4
        // gets 0 and items 0 to 3 get space.
        return item >= with.getAdapter().getItemCount() - 1 ? 0 : space;
    }

    public static ImageSwitcher setupImageSwitcher(ImageSwitcher switcher, boolean animated, @ColorInt Integer colorFilter) {
        if (switcher == null) return switcher;

        // setFactory adds child views and a ViewSwitcher allows only two, so the factory is set
        // just once; an already filled switcher keeps its children.
        if (switcher.getChildCount() == 0) {
            switcher.setFactory(() -> createImageView(switcher, colorFilter));
        }
        if (animated) {
            applyFadeScaleAnimations(switcher);
        }
        return switcher;
    }

    private static View createImageView(ImageSwitcher switcher, @ColorInt Integer colorFilter) {
        ImageView img = new ImageView(switcher.getContext());
        if (colorFilter != null) {
            img.setColorFilter(colorFilter);
        }
        img.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return img;
    }

    private static ImageSwitcher applyFadeScaleAnimations(ImageSwitcher switcher) {
        switcher.setAnimateFirstView(false);
        final AnimationSet inSet = new AnimationSet(true);

        inSet.addAnimation(new AlphaAnimation(0.f, 1.f));
        // Pivots at the view's center, so the incoming image grows from half size while fading in,
        // and the outgoing one mirrors it.
        inSet.addAnimation(new ScaleAnimation(.5f, 1f, .5f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f));
        inSet.setDuration(300L);
        inSet.setInterpolator((input) -> easeInInterpolation(input));
        // Applies the half-size, transparent start state before the set begins.
        inSet.setFillBefore(true);
        switcher.setInAnimation(inSet);

        final AnimationSet outSet = new AnimationSet(true);
        outSet.addAnimation(new AlphaAnimation(1.f, 0));
        outSet.addAnimation(new ScaleAnimation(1f, .5f, 1f, .5f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f));
        outSet.setDuration(300L);
        outSet.setInterpolator((input) -> easeOutInterpolation(input));
        switcher.setOutAnimation(outSet);

        return switcher;
    }

    /**
     * Both directions use the same QUART_OUT curve.
     */
    private static float easeInInterpolation(float input) {
        return Easings.QUART_OUT.getInterpolation(input);
    }

    private static float easeOutInterpolation(float input) {
        return Easings.QUART_OUT.getInterpolation(input);
    }

    private static void styleTitleText(TextView tv) {
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        tv.setSingleLine();
        tv.setTextColor(tv.getContext().getResources().getColor(R.color.divider_color));
        tv.setTypeface(ResourcesCompat.getFont(tv.getContext(), R.font.futura_lt_heavy));
    }

    public static TextSwitcher setupTextSwitcher(TextSwitcher switcher, TextViewCreateCallback creator) {
        // The animations are reinstalled on every call, even when the factory step is skipped.
        if (switcher == null) return null;

        if (switcher.getChildCount() == 0) {
            switcher.setFactory(() -> createTextView(switcher, creator));
        }
        //进入动画
        switcher.setAnimateFirstView(false);
        final AnimationSet inSet = new AnimationSet(true);
        inSet.addAnimation(new AlphaAnimation(0.f, 1.f));
        // Slides in from half its own height below its final place while fading in.
        inSet.addAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, .5f, TranslateAnimation.RELATIVE_TO_SELF, 0));
        inSet.setDuration(400L);
        inSet.setInterpolator((input) -> textEaseInInterpolation(input));
        inSet.setFillBefore(true);
        switcher.setInAnimation(inSet);

        //退场动画
        final AnimationSet outSet = new AnimationSet(true);
        outSet.addAnimation(new AlphaAnimation(1f, 0f));
        // The outgoing text shrinks to nothing toward its left edge at mid-height while fading
        // out.
        outSet.addAnimation(new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, .5f));
        outSet.setDuration(400L);
        outSet.setInterpolator((input) -> textEaseOutInterpolation(input));
        switcher.setOutAnimation(outSet);
        return switcher;
    }

    private static View createTextView(TextSwitcher switcher, TextViewCreateCallback creator) {
        // Each created child is a NoPaddingTextView sized to its content, styled by the creator
        // when one is given.
        TextView textView = new NoPaddingTextView(switcher.getContext());
        textView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (creator != null) {
            creator.onCreate(textView);
        }
        return textView;
    }

    private static float textEaseInInterpolation(float input) {
        return Easings.QUART_OUT.getInterpolation(input);
    }

    private static float textEaseOutInterpolation(float input) {
        return Easings.QUART_OUT.getInterpolation(input);
    }

    public interface TextViewCreateCallback {
        void onCreate(TextView tv);
    }

    public static void setThrottledClickListener(@Nullable View view, final View.OnClickListener l) {
        if (view != null) {
            view.setOnClickListener((v) -> dispatchThrottledClick(l, v));
        }
    }

    private static void dispatchThrottledClick(View.OnClickListener l, View v) {
        long time = System.currentTimeMillis();
        //限流1s
        if (Math.abs(time - lastClickTime) < 1000) {
            return;
        }
        lastClickTime = time;
        l.onClick(v);
    }
}
