package com.weltezo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.OverScroller;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A vertical LinearLayout whose first child is a header that scrolls away before the content
 * below it does. Swiping up first hides the header; swiping down shows it again only once the
 * scrollable view of the content (found through ScrollableHelper) is at its top. The content child
 * is measured as tall as the layout itself, so it fills the screen once the header is gone.
 */
public class ScrollableLayout extends LinearLayout {

    public interface OnScrollListener {
        /**
         * @param currentY how far the header is scrolled away, 0 to maxY
         * @param maxY     the header height
         */
        void onScroll(int currentY, int maxY);
    }

    private final ScrollableHelper helper = new ScrollableHelper();
    private final OverScroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;

    private VelocityTracker velocityTracker;
    private OnScrollListener onScrollListener;
    private View scrollableView;
    private int maxY;
    private float downX;
    private float downY;
    private float lastY;
    private boolean dragging;
    /** While a fling that collapses the header runs, its leftover speed is handed to the content. */
    private boolean flingingUp;

    public ScrollableLayout(Context context) {
        this(context, null);
    }

    public ScrollableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        helper.setCurrentScrollableContainer(this::getScrollableView);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    /**
     * The first list, scroll view or web view inside the last child; looked up again once the
     * previous one has left the layout.
     */
    private View getScrollableView() {
        if (scrollableView == null || !isDescendant(scrollableView)) {
            scrollableView = getChildCount() > 1 ? findScrollable(getChildAt(getChildCount() - 1)) : null;
        }
        return scrollableView;
    }

    private boolean isDescendant(View view) {
        for (Object parent = view.getParent(); parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent == this) {
                return true;
            }
        }
        return false;
    }

    private static View findScrollable(View view) {
        if (view instanceof AdapterView || view instanceof ScrollView
                || view instanceof RecyclerView || view instanceof WebView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findScrollable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View header = getChildCount() > 0 ? getChildAt(0) : null;
        if (header != null && header.getVisibility() != GONE) {
            measureChildWithMargins(header, widthMeasureSpec, 0,
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 0);
            LayoutParams lp = (LayoutParams) header.getLayoutParams();
            maxY = header.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        } else {
            maxY = 0;
        }
        // The layout is laid out taller than its window by the header height, so the content
        // below keeps the full visible height.
        int height = MeasureSpec.getSize(heightMeasureSpec) + maxY;
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        if (getScrollY() > maxY) {
            scrollTo(0, maxY);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                dragging = false;
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx) && shouldScrollSelf(dy)) {
                    dragging = true;
                    lastY = ev.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        return dragging;
    }

    /**
     * A finger moving up (dy < 0) takes the header away while any of it shows; a finger moving down
     * brings it back only when the content is at its top.
     */
    private boolean shouldScrollSelf(float dy) {
        if (dy < 0) {
            return getScrollY() < maxY;
        }
        return getScrollY() > 0 && helper.isAtTop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastY = downY;
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    scrollBy(0, (int) (lastY - y));
                }
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocityY = (int) -velocityTracker.getYVelocity();
                    if (Math.abs(velocityY) > minFlingVelocity) {
                        fling(velocityY);
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            default:
                return true;
        }
    }

    /**
     * Positive velocity scrolls the header away.
     */
    private void fling(int velocityY) {
        flingingUp = velocityY > 0;
        scroller.fling(0, getScrollY(), 0, velocityY, 0, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (!scroller.computeScrollOffset()) {
            return;
        }
        int y = scroller.getCurrY();
        if (flingingUp && y >= maxY) {
            // The header is gone; the rest of the fling scrolls the content.
            int velocity = (int) scroller.getCurrVelocity();
            int remaining = scroller.getFinalY() - y;
            int duration = Math.max(0, scroller.getDuration() - scroller.timePassed());
            scroller.abortAnimation();
            scrollTo(0, maxY);
            helper.fling2(velocity, remaining, duration);
            return;
        }
        if (!flingingUp && y <= 0) {
            scroller.abortAnimation();
            scrollTo(0, 0);
            return;
        }
        scrollTo(0, y);
        postInvalidateOnAnimation();
    }

    @Override
    public void scrollTo(int x, int y) {
        int clamped = Math.max(0, Math.min(y, maxY));
        if (clamped == getScrollY()) {
            return;
        }
        super.scrollTo(0, clamped);
        if (onScrollListener != null) {
            onScrollListener.onScroll(clamped, maxY);
        }
    }
}
