package com.weltezo.android.player;

import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * 自定义网格管理工具类，填充具有不同高度内容的网格项目
 */
public class MyGridLyaoutManager extends GridLayoutManager {

    protected MyGridLyaoutManager() {
        super(null, 0);
    }


    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        super.onMeasure(recycler, state, widthSpec, heightSpec);
        // 父容器的可用宽度
        int widthSize = View.MeasureSpec.getSize(widthSpec);

        // Loop bound taken from getItemCount() before measuring.
        final int count = getItemCount();
        // 测量每个子项，按行累加高度
        int height = 0, tmpHeight = 0;
        // Every item is measured. Only items whose index is a multiple of getSpanCount() add to height; the
        // heights of the others are read but not summed.
        for (int i = 0; i < count; i++) {
            View child = recycler.getViewForPosition(i);
            int column = i;
            measureChild(child, widthSpec, heightSpec);
            int h = child.getMeasuredHeight();
            if (column % getSpanCount() == 0) {
                tmpHeight = h + getTopDecorationHeight(child);
                height += tmpHeight;
            }
        }
        setMeasuredDimension(widthSize, height);
    }

}
