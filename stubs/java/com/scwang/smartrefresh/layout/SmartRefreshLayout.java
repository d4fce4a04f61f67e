// Stand-in for SmartRefreshLayout 1.x (com.scwang.smartrefresh.layout.SmartRefreshLayout), which no
// registry serves: a small working pull-to-refresh / pull-to-load-more layout. It hosts one content
// child plus the header and footer made by the static default creators, moves the content by a
// plain offset (no nested scrolling), and drives the header's callbacks.
package com.scwang.smartrefresh.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshKernel;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    private static final float DRAG_RATE = 0.5f;
    private static final float MAX_DRAG_RATE = 2.5f;
    private static final int ANIMATION_DURATION = 250;

    private static DefaultRefreshHeaderCreator sHeaderCreator;
    private static DefaultRefreshFooterCreator sFooterCreator;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * In this stub the kernel passed to the header in onInitialized has an empty body, so a header
     * cannot drive the layout through it. The library's kernel, by contrast, offers calls such as
     * moveSpinner and setState.
     */
    private final RefreshKernel mKernel = new RefreshKernel() {
    };
    private final int mTouchSlop;

    private RefreshHeader mRefreshHeader;
    private RefreshFooter mRefreshFooter;
    private View mRefreshContent;

    private RefreshState mState = RefreshState.None;
    private int mSpinner;
    private int mHeaderHeight;
    private int mFooterHeight;
    private int mInitializedHeaderHeight = -1;

    private boolean mEnableLoadMore = true;
    private boolean mNoMoreData;
    private OnRefreshListener mRefreshListener;
    private OnRefreshLoadMoreListener mLoadMoreListener;

    private float mTouchY;
    private boolean mIsBeingDragged;
    private boolean mDraggingDown;
    private ValueAnimator mAnimator;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeaderHeight = dp(60);
        mFooterHeight = dp(60);

        // The footer goes in first and the header above it, both below the content, so both stay
        // hidden behind it until the content is pulled away.
        if (sFooterCreator != null) {
            mRefreshFooter = sFooterCreator.createRefreshFooter(context, this);
            if (mRefreshFooter != null) {
                addView(mRefreshFooter.getView(), 0, new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                mRefreshFooter.getView().setVisibility(INVISIBLE);
            }
        }
        if (sHeaderCreator != null) {
            mRefreshHeader = sHeaderCreator.createRefreshHeader(context, this);
            if (mRefreshHeader != null) {
                addView(mRefreshHeader.getView(), 0, new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                mRefreshHeader.getView().setVisibility(INVISIBLE);
            }
        }
    }

    public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
        sHeaderCreator = creator;
    }

    public static void setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator creator) {
        sFooterCreator = creator;
    }

    // ---------- public API

    public SmartRefreshLayout setEnableLoadMore(boolean enabled) {
        mEnableLoadMore = enabled;
        return this;
    }

    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
        return this;
    }

    public SmartRefreshLayout setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        mRefreshListener = listener;
        mLoadMoreListener = listener;
        return this;
    }

    public RefreshState getState() {
        return mState;
    }

    /**
     * Ends a refresh: the header gets onFinish, and after the delay it asks for the content springs
     * back. Does nothing unless the layout is refreshing.
     */
    public SmartRefreshLayout finishRefresh() {
        if (mState != RefreshState.Refreshing) {
            return this;
        }
        int delay = mRefreshHeader != null ? mRefreshHeader.onFinish(this, true) : 0;
        setState(RefreshState.RefreshFinish);
        mHandler.postDelayed(() -> {
            if (mState == RefreshState.RefreshFinish) {
                animateSpinner(0, () -> setState(RefreshState.None));
            }
        }, Math.max(delay, 0));
        return this;
    }

    /**
     * Ends a load-more and springs the content back. Does nothing unless the layout is loading.
     */
    public SmartRefreshLayout finishLoadMore() {
        if (mState != RefreshState.Loading) {
            return this;
        }
        // The library gives the footer onFinish and waits for the delay it returns. This stub
        // never calls the footer's onFinish and starts springing back at once.
        setState(RefreshState.LoadFinish);
        animateSpinner(0, () -> setState(RefreshState.None));
        return this;
    }

    public SmartRefreshLayout finishLoadMoreWithNoMoreData() {
        setNoMoreData(true);
        return finishLoadMore();
    }

    /**
     * With no more data a pull-up still shows the footer, but releasing it does not load.
     */
    public SmartRefreshLayout setNoMoreData(boolean noMoreData) {
        mNoMoreData = noMoreData;
        if (mRefreshFooter != null) {
            mRefreshFooter.setNoMoreData(noMoreData);
        }
        return this;
    }

    /**
     * Shows the refreshing header as if the user had pulled it, without calling the refresh
     * listener. Returns false while a refresh or load is already running.
     */
    public boolean autoRefreshAnimationOnly() {
        if (mState == RefreshState.Refreshing || mState == RefreshState.Loading) {
            return false;
        }
        cancelAnimator();
        setState(RefreshState.PullDownToRefresh);
        setState(RefreshState.ReleaseToRefresh);
        startRefresh(false);
        return true;
    }

    // ---------- state machine

    private void setState(RefreshState state) {
        if (mState == state) {
            return;
        }
        RefreshState old = mState;
        mState = state;
        if (mRefreshHeader != null) {
            mRefreshHeader.onStateChanged(this, old, state);
        }
        if (mRefreshFooter != null) {
            mRefreshFooter.onStateChanged(this, old, state);
        }
    }

    private void startRefresh(boolean notify) {
        // A refresh starts the list over, so it may load more again.
        if (mNoMoreData) {
            setNoMoreData(false);
        }
        if (mRefreshHeader != null) {
            mRefreshHeader.onReleased(this, mHeaderHeight, maxDragHeight());
        }
        setState(RefreshState.Refreshing);
        if (mRefreshHeader != null) {
            mRefreshHeader.onStartAnimator(this, mHeaderHeight, maxDragHeight());
        }
        animateSpinner(mHeaderHeight, null);
        if (notify && mRefreshListener != null) {
            mRefreshListener.onRefresh(this);
        }
    }

    private void startLoadMore() {
        setState(RefreshState.Loading);
        animateSpinner(-mFooterHeight, null);
        if (mLoadMoreListener != null) {
            mLoadMoreListener.onLoadMore(this);
        }
    }

    private void onDragReleased() {
        if (mState == RefreshState.ReleaseToRefresh) {
            startRefresh(true);
        } else if (mState == RefreshState.ReleaseToLoad && mEnableLoadMore && !mNoMoreData) {
            startLoadMore();
        } else {
            animateSpinner(0, () -> setState(RefreshState.None));
        }
    }

    /**
     * Moves the content to the given offset (positive: pulled down, negative: pulled up). While
     * the user drags, the offset also decides the pull state.
     */
    private void moveSpinner(int spinner, boolean isDragging) {
        if (mSpinner == spinner && !isDragging) {
            return;
        }
        mSpinner = spinner;
        View content = getRefreshContent();
        if (content != null) {
            content.setTranslationY(spinner);
        }
        if (mRefreshHeader != null) {
            mRefreshHeader.getView().setVisibility(spinner > 0 ? VISIBLE : INVISIBLE);
            if (spinner >= 0) {
                mRefreshHeader.onMoving(isDragging, spinner / (float) mHeaderHeight, spinner, mHeaderHeight, maxDragHeight());
            }
        }
        // Here the footer only has its visibility switched. The library also reports pull-up moves
        // to the footer through onMoving, which this stub never calls.
        if (mRefreshFooter != null) {
            mRefreshFooter.getView().setVisibility(spinner < 0 ? VISIBLE : INVISIBLE);
        }
        if (isDragging) {
            if (spinner > 0) {
                setState(spinner >= mHeaderHeight ? RefreshState.ReleaseToRefresh : RefreshState.PullDownToRefresh);
            } else if (spinner < 0) {
                setState(-spinner >= mFooterHeight ? RefreshState.ReleaseToLoad : RefreshState.PullUpToLoad);
            } else {
                setState(RefreshState.None);
            }
        }
    }

    private void animateSpinner(int target, final Runnable endAction) {
        cancelAnimator();
        if (mSpinner == target) {
            if (endAction != null) {
                endAction.run();
            }
            return;
        }
        final ValueAnimator animator = ValueAnimator.ofInt(mSpinner, target);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> moveSpinner((Integer) animation.getAnimatedValue(), false));
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mAnimator == animator) {
                    mAnimator = null;
                }
                if (!cancelled && endAction != null) {
                    endAction.run();
                }
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void cancelAnimator() {
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
        }
    }

    private int maxDragHeight() {
        return (int) (mHeaderHeight * MAX_DRAG_RATE);
    }

    // ---------- touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || getRefreshContent() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchY = ev.getY();
                mIsBeingDragged = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    startDragIfPulled(ev.getY());
                }
                return mIsBeingDragged;
            default:
                mIsBeingDragged = false;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || getRefreshContent() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchY = ev.getY();
                mIsBeingDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsBeingDragged) {
                    startDragIfPulled(ev.getY());
                }
                if (mIsBeingDragged) {
                    int spinner = (int) ((ev.getY() - mTouchY) * DRAG_RATE);
                    if (mDraggingDown) {
                        spinner = Math.max(0, Math.min(spinner, maxDragHeight()));
                    } else {
                        spinner = Math.min(0, Math.max(spinner, -(int) (mFooterHeight * MAX_DRAG_RATE)));
                    }
                    moveSpinner(spinner, true);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    onDragReleased();
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * A drag starts past the touch slop, pulling down with the content at its top, or pulling up
     * with the content at its bottom and load-more enabled, and only while nothing else runs.
     */
    private void startDragIfPulled(float y) {
        if (mState != RefreshState.None) {
            return;
        }
        float dy = y - mTouchY;
        if (Math.abs(dy) <= mTouchSlop) {
            return;
        }
        View content = getRefreshContent();
        if (dy > 0 && mRefreshHeader != null && !canScrollVertically(content, -1)) {
            mDraggingDown = true;
        } else if (dy < 0 && mRefreshFooter != null && mEnableLoadMore && !canScrollVertically(content, 1)) {
            mDraggingDown = false;
        } else {
            return;
        }
        cancelAnimator();
        mIsBeingDragged = true;
        mTouchY = y;
    }

    private static boolean canScrollVertically(View view, int direction) {
        if (view.getVisibility() != VISIBLE) {
            return false;
        }
        if (view.canScrollVertically(direction)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (canScrollVertically(group.getChildAt(i), direction)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------- layout

    /**
     * The content is the first child that is neither the header nor the footer.
     */
    private View getRefreshContent() {
        if (mRefreshContent == null || mRefreshContent.getParent() != this) {
            mRefreshContent = null;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if ((mRefreshHeader == null || child != mRefreshHeader.getView())
                        && (mRefreshFooter == null || child != mRefreshFooter.getView())) {
                    mRefreshContent = child;
                    break;
                }
            }
        }
        return mRefreshContent;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentWidth = 0;
        int contentHeight = 0;
        View content = getRefreshContent();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            if (child == content) {
                MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
                contentWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                contentHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            }
        }
        setMeasuredDimension(
                resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));

        if (mRefreshHeader != null && mRefreshHeader.getView().getMeasuredHeight() > 0) {
            mHeaderHeight = mRefreshHeader.getView().getMeasuredHeight();
        }
        if (mRefreshFooter != null && mRefreshFooter.getView().getMeasuredHeight() > 0) {
            mFooterHeight = mRefreshFooter.getView().getMeasuredHeight();
        }
        // Only the header gets onInitialized in this stub. The library initialises the footer the
        // same way with its own height.
        if (mRefreshHeader != null && mInitializedHeaderHeight != mHeaderHeight) {
            mInitializedHeaderHeight = mHeaderHeight;
            mRefreshHeader.onInitialized(mKernel, mHeaderHeight, maxDragHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = getMeasuredHeight() - getPaddingBottom();
        View content = getRefreshContent();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int childLeft = left + lp.leftMargin;
            if (child == content) {
                child.layout(childLeft, top + lp.topMargin, childLeft + width, top + lp.topMargin + height);
                child.setTranslationY(mSpinner);
            } else if (mRefreshFooter != null && child == mRefreshFooter.getView()) {
                child.layout(childLeft, bottom - lp.bottomMargin - height, childLeft + width, bottom - lp.bottomMargin);
            } else {
                // The header stays fixed at the top, behind the content.
                child.layout(childLeft, top + lp.topMargin, childLeft + width, top + lp.topMargin + height);
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacksAndMessages(null);
        cancelAnimator();
        // A pending spring-back is dropped with the callbacks, so finish it now: a refresh or
        // load still running stays as it is.
        if (mState != RefreshState.Refreshing && mState != RefreshState.Loading) {
            mIsBeingDragged = false;
            moveSpinner(0, false);
            setState(RefreshState.None);
        }
    }

    private int dp(float value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }
}
