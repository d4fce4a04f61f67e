package cn.uc.android.lib.valuebinding.binding;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * <b>Summary:</b>
 * An abstract class for creating infinitely loading RecyclerViews.
 *
 *
 * <b>Usage:</b>
 * Extend this class into your view with layout manager as ctor param and just implement {@link #onLoadMore(int current_page)}
 * <pre>
 *     rv.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
 *             &#064;Override
 *             public void onLoadMore(int current_page) {
 *                 loadMoreFromServer();
 *             }
 *         });
 * </pre>
 * To re-active the listener after loading (call this inside request callback)
 * <pre>
 * scrollListener.setLoading(false);
 * </pre>
 *
 */
abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold;

    // The total number of items in the dataset after the last load
    private int previousTotal;

    // True if we are still waiting for the last set of data to load.
    private boolean loading;

    // Sets the starting page index
    private int currentPage = 1;

    private RecyclerView.LayoutManager layoutManager;

    private boolean ended;

    private boolean horizontal;

    /**
     * Constructor
     *
     * @param layoutManager LayoutManager object from RV, LinearLayoutManager or GridLayoutManager etc.
     */
    EndlessScrollListener(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        // Only staggered and linear managers set the axis (GridLayoutManager is a
        // LinearLayoutManager); with any other manager horizontal stays false and only dy is
        // watched.
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            horizontal = ((StaggeredGridLayoutManager) this.layoutManager).getOrientation() == 0;
        } else if (layoutManager instanceof LinearLayoutManager) {
            horizontal = ((LinearLayoutManager) this.layoutManager).getOrientation() == 0;
        }

        // Base threshold of 5 items, multiplied for grid layouts below.
        updateVisibleThreshold(5);
    }

    /**
     * 设置是否在加载, 用于调用页面加载数据的开始和结束时机的设定
     *
     */
    void setLoading(boolean loading) {
        // A page counts as loaded only when loading ends and the total grew: a start recorded at
        // 20 and a finish at 40 moves the page from 1 to 2; a finish that added nothing keeps the
        // same page for the next request.
        int total = layoutManager.getItemCount();
        if (!loading && total > previousTotal) {
            currentPage++;
        }

        previousTotal = total;
        this.loading = loading;
    }

    private int findLastVisiblePosition() {
        //find the last visible item position
        int lastVisiblePosition = 0;
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            lastVisiblePosition = findMax(((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions((int[]) null));
        } else if (layoutManager instanceof GridLayoutManager) {
            lastVisiblePosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            lastVisiblePosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }
        return lastVisiblePosition;
    }

    /**
     * Starts at 0, so an empty array or only negative positions gives 0.
     */
    private int findMax(int[] lastVisiblePositions) {
        int max = 0;
        for (int value : lastVisiblePositions) if (value > max) max = value;
        return max;
    }

    private void updateVisibleThreshold(int visibleThreshold) {
        //Scale the threshold by the span count
        this.visibleThreshold = visibleThreshold;
        // Grid and staggered managers multiply the base: with a factor of 3, a threshold of 5
        // becomes 15.
        if (layoutManager instanceof GridLayoutManager) {
            this.visibleThreshold *= ((GridLayoutManager) layoutManager).getSpanCount();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            this.visibleThreshold *= ((StaggeredGridLayoutManager) layoutManager).getSpanCount();
        }
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        // Skips while a load is pending and for scrolls with no movement along the list's axis.
        if (ended || loading || (horizontal ? dx == 0 : dy == 0))
            return;
        int totalItemCount = layoutManager.getItemCount();

        if (totalItemCount == 0)
            //Un-initialized list
            return;

        // With the last visible position at 15, a threshold of 5 and 20 items, 15 + 5 >= 20
        // triggers a load.
        if (findLastVisiblePosition() + visibleThreshold >= totalItemCount) {
            // Set before onLoadMore so further scroll events do not start a second load, and so
            // the total at the start is recorded for the page check.
            setLoading(true);
            onLoadMore(currentPage);
        }
    }

    /**
     * Call this method whenever you want to load more items
     * (for example when performing a network request)
     *
     * @param current_page Index (or Page) of the item to load.
     */
    public abstract void onLoadMore(int current_page);
}
