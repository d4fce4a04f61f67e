/*
 * ViewPager whose swipe paging can be switched off. While canScroll is false, it neither
 * intercepts touches bound for its pages nor handles its own, so the child views still receive
 * their touch events.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

/**
 * 可控制是否可以滚动的ViewPager
 */
public class ScrollControlViewPager extends ViewPager {

    /**
     * Defaults to true, so the pager behaves like a normal ViewPager until setCanScroll(false) is
     * called.
     */
    private boolean canScroll = true;

    public ScrollControlViewPager(@NonNull Context context) {
        super(context);
    }

    public ScrollControlViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll ? super.onTouchEvent(ev): false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canScroll ? super.onInterceptTouchEvent(ev) : false;
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    public boolean canScroll() {
        return canScroll;
    }
}
