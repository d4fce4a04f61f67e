/*
 * Answers whether the view supplied by the current container is scrolled to its top, and flings
 * that view, for AdapterView, ScrollView, RecyclerView and WebView. The container is swapped
 * through setCurrentScrollableContainer and asked for its view on every call, so the helper
 * follows whatever view it returns at that moment.
 */
package com.weltezo.android.widget;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

public class ScrollableHelper {

    private ScrollableContainer scrollableContainer;

    public void setCurrentScrollableContainer(ScrollableContainer scrollableContainer) {
        this.scrollableContainer = scrollableContainer;
    }

    private View findScrollableView() {
        if (scrollableContainer == null) {
            return null;
        }
        return scrollableContainer.getScrollableView();
    }

    /**
     * 判断是否在顶部，即垂直方向无法再向上滑动
     *
     * @return true(顶部), false(不在顶部)
     */
    public boolean isAtTop() {
        View scrollableView = findScrollableView();
        // No container or no view counts as being at the top; any view type not handled below
        // throws.
        if (scrollableView == null) {
            return true;
        }
        if (scrollableView instanceof AdapterView) {
            return isAdapterViewAtTop((AdapterView) scrollableView);
        } else if (scrollableView instanceof ScrollView) {
            return isScrollViewAtTop((ScrollView) scrollableView);
        } else if (scrollableView instanceof RecyclerView) {
            return isRecyclerAtTop((RecyclerView) scrollableView);
        } else if (scrollableView instanceof WebView) {
            return isWebViewAtTop((WebView) scrollableView);
        }
        throw new IllegalStateException("scrollableView must be a instance of AdapterView|ScrollView|RecyclerView");
    }

    private static boolean isRecyclerAtTop(RecyclerView recyclerView) {
        if (recyclerView != null) {
            // An empty RecyclerView counts as being at the top. Otherwise, a direction of -1 asks
            // whether it can still scroll upward.
            if (recyclerView.getChildCount() > 0) {
                return !recyclerView.canScrollVertically(-1);
            } else {
                return true;
            }
        }
        return false;
    }

    private static boolean isAdapterViewAtTop(AdapterView adapterView) {
        if (adapterView != null) {
            int firstVisiblePosition = adapterView.getFirstVisiblePosition();
            View firstView = adapterView.getChildAt(0);
            // A missing first child means nothing is laid out, which counts as being at the top.
            // Otherwise, the first visible item must be position 0 and its top edge must be
            // exactly 0.
            return firstView == null || (firstVisiblePosition == 0 && firstView.getTop() == 0);
        }
        return false;
    }

    private static boolean isScrollViewAtTop(ScrollView scrollView) {
        if (scrollView != null) {
            // The check is <= 0, so a negative scroll offset also counts as being at the top.
            return scrollView.getScrollY() <= 0;
        }
        return false;
    }

    private static boolean isWebViewAtTop(WebView webView) {
        if (webView != null) {
            return webView.getScrollY() <= 0;
        }
        return false;
    }

    /**
     * 滑动
     *
     * @param vy  Y方向速度
     * @param dy  Y方向距离
     *            影响AdapterView的短距离滑行
     * @param duration 滑动时长
     */
    @SuppressLint("NewApi")
    public void fling2(int vy, int dy, int duration) {
        View scrollableView = findScrollableView();

        // Lists scroll by dy over duration and ignore vy; the other types fling with vy and ignore
        // dy and duration. A null view, or an AdapterView that is not an AbsListView, does nothing
        // here.
        if (scrollableView instanceof AbsListView) {
            ((AbsListView) scrollableView).smoothScrollBy(dy, duration);
        } else if (scrollableView instanceof ScrollView) {
            ((ScrollView) scrollableView).fling(vy);
        } else if (scrollableView instanceof RecyclerView) {
            ((RecyclerView) scrollableView).fling(0, vy);
        } else if (scrollableView instanceof WebView) {
            ((WebView) scrollableView).flingScroll(0, vy);
        }
    }

    public interface ScrollableContainer {
        /**
         * @return 实际需要滑动监听的View, 必须为AdapterView|ScrollView|RecyclerView|WebView子类
         */
        View getScrollableView();
    }
}
