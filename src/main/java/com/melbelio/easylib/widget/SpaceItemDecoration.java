/*
 * Reserves space around each RecyclerView item and paints that space with a solid color. A bitmask
 * selects the sides (1 top, 2 left, 4 right, 8 bottom); for each selected side getItemOffsets asks
 * the provider for a size, passing that single flag, the item's layout position and a span value.
 * onDraw then goes over the visible children and paints one band above or below each child, and
 * one band to its left or right, this time asking the provider with the combined vertical or
 * horizontal bits. Right-to-left direction is read once from the default locale, and only grid
 * layouts swap their left and right offsets because of it.
 */
package com.melbelio.easylib.widget;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.Locale;

/**
 * 为每个 Item 之间留出间隔
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Captured once in the constructor, so a later locale change does not affect an existing
     * decoration.
     */
    private boolean isRtl;
    // spacing flags: 1 = top, 2 = left, 4 = right, 8 = bottom
    private int spacingFlags;
    private Drawable divider;
    /**
     * Insets subtracted from every divider's bounds before it is drawn.
     */
    private Rect tempRect = new Rect();
    /**
     * Source of every spacing size; it is asked again for each item on every offset pass and every
     * draw pass.
     */
    private ItemDecorationProvider provider;

    public SpaceItemDecoration(@ColorInt int color, int spacingFlags,
                               ItemDecorationProvider provider) {
        this.isRtl = isRtlLocale();
        this.provider = provider;
        this.spacingFlags = spacingFlags;
        this.divider = new ColorDrawable(color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
        // The position as of the latest layout pass, which is also the value passed to the
        // provider while drawing.
        int index = layoutParams.getViewLayoutPosition();
        int itemSpanSize = getSpanSize(layoutParams);
        boolean isGrid = isGridLayoutParams(layoutParams);
        if (hasFlag(2)) {
            // Only grid items are mirrored: in a right-to-left locale with GridLayoutManager
            // params, the size for flag 2 goes to the right edge and the size for flag 4 goes to
            // the left edge.
            if (!isRtl || !isGrid) {
                outRect.left = provider.itemDecorationSize(2, index, itemSpanSize);
            } else {
                outRect.right = provider.itemDecorationSize(2, index, itemSpanSize);
            }
        }
        if (hasFlag(1)) {
            outRect.top = provider.itemDecorationSize(1, index, itemSpanSize);
        }
        if (hasFlag(4)) {
            if (!isRtl || !isGrid) {
                outRect.right = provider.itemDecorationSize(4, index, itemSpanSize);
            } else {
                outRect.left = provider.itemDecorationSize(4, index, itemSpanSize);
            }
        }
        if (hasFlag(8)) {
            outRect.bottom = provider.itemDecorationSize(8, index, itemSpanSize);
        }
    }

    private boolean hasFlag(int flag) {
        // All bits of the flag must be set; for example, with spacingFlags 10 (2|8) hasFlag(2) is
        // true and hasFlag(4) is false.
        return (this.spacingFlags & flag) == flag;
    }


    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(canvas, parent, state);

        if (divider == null) {
            return;
        }
        // A vertical band is drawn when top or bottom spacing is requested, and a horizontal band
        // when left or right spacing is requested.
        if (hasFlag(1) || hasFlag(8)) {
            drawVertical(canvas, parent);
        }
        if (hasFlag(2) || hasFlag(4)) {
            drawHorizontal(canvas, parent);
        }
    }

    private void drawVertical(Canvas canvas, RecyclerView parent) {
        int l = parent.getPaddingLeft();
        int r = parent.getWidth() - parent.getPaddingRight();
        int c = parent.getChildCount();

        View child;
        int top, bottom, size;
        RecyclerView.LayoutParams layoutParams;
        for (int i = 0; i < c; i++) {
            child = parent.getChildAt(i);
            layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
            int itemSpanSize = getSpanSize(layoutParams);
            int index = layoutParams.getViewLayoutPosition();
            // Passes only the vertical bits, so with flags 15 the provider receives 9 (1|8), a
            // combined mode rather than the single flag used in getItemOffsets.
            size = provider.itemDecorationSize(spacingFlags & (1 | 8), index, itemSpanSize);
            if (size > 0) {
                // If top and bottom are both set, only the band above the child is drawn; a child
                // whose top is 100 with size 8 gets a band from 92 to 100.
                if (hasFlag(1)) {
                    bottom = child.getTop();
                    top = bottom - size;
                } else {
                    top = child.getBottom();
                    bottom = top + size;
                }

                if (top < bottom) {
                    // The band spans the parent's width between its left and right padding.
                    divider.setBounds(l + tempRect.left, top + tempRect.top, r - tempRect.right, bottom - tempRect.bottom);
                    divider.draw(canvas);
                }
            }
        }
    }

    // 绘制左右两侧的 divider
    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        int t = parent.getPaddingTop();
        int b = parent.getMeasuredHeight() - parent.getPaddingBottom();
        int c = parent.getChildCount();

        View child;
        int left, right, size;
        RecyclerView.LayoutParams layoutParams;
        for (int i = 0; i < c; i++) {
            child = parent.getChildAt(i);
            layoutParams = (RecyclerView.LayoutParams)child.getLayoutParams();
            int itemSpanSize = getSpanSize((RecyclerView.LayoutParams) child.getLayoutParams());
            int index = layoutParams.getViewLayoutPosition();
            // With flags 15 the provider receives 6 (2|4) here.
            size = provider.itemDecorationSize(spacingFlags & (2 | 4), index, itemSpanSize);
            if (size > 0) {
                // If left and right are both set, only the left band is drawn; a child whose left
                // edge is 40 with size 8 gets a band from 32 to 40.
                if (hasFlag(2)) {
                    right = child.getLeft();
                    left = right - size;
                } else {
                    left = child.getRight();
                    right = left + size;
                }
                // The band spans the parent's measured height between its top and bottom padding.
                divider.setBounds(left + tempRect.left, t + tempRect.top, right - tempRect.right, b - tempRect.bottom);
                divider.draw(canvas);
            }
        }
    }

    private int getSpanSize(RecyclerView.LayoutParams layoutParams) {
        if (layoutParams instanceof StaggeredGridLayoutManager.LayoutParams) {
            return ((StaggeredGridLayoutManager.LayoutParams) layoutParams).getSpanIndex();
        } else if (layoutParams instanceof GridLayoutManager.LayoutParams) {
            return ((GridLayoutManager.LayoutParams) layoutParams).getSpanSize();
        }
        return 0;
    }

    private boolean isGridLayoutParams(RecyclerView.LayoutParams layoutParams) {
        // StaggeredGridLayoutManager.LayoutParams does not extend GridLayoutManager.LayoutParams,
        // so staggered items count as non-grid here and their offsets are never mirrored.
        return layoutParams instanceof GridLayoutManager.LayoutParams;
    }

    /**
     * Gets whether the device is an RTL locale and is API version supported;
     */
    private static boolean isRtlLocale() {
        // getLayoutDirectionFromLocale exists only from API 17, so older devices are always
        // treated as left-to-right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int dir = TextUtils.getLayoutDirectionFromLocale(Locale.getDefault());
            return (dir == ViewCompat.LAYOUT_DIRECTION_RTL);
        }
        return false;
    }

    /**
     * Provide the size of ItemSpacing values
     */
    public interface ItemDecorationProvider {
        /**
         * spacingMode is one side flag when computing offsets and the combined vertical or
         * horizontal bits when drawing; spanWidth is whatever getSpanSize returns.
         */
        int itemDecorationSize(int spacingMode, int childIndex, int spanWidth);
    }
}
