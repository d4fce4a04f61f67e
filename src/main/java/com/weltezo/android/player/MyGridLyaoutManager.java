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
    public void a(RecyclerView.j recycler, RecyclerView.l state, int widthSpec, int heightSpec) {
        super.a(recycler, state, widthSpec, heightSpec);
        // 父容器的可用宽度
        int widthSize = View.MeasureSpec.getSize(widthSpec);

        // Loop bound taken from G() before measuring.
        final int count = G();
        // 测量每个子项，按行累加高度
        int height = 0, tmpHeight = 0;
        // Every item is measured. Only items whose index is a multiple of b() add to height; the
        // heights of the others are read but not summed.
        for (int i = 0; i < count; i++) {
            View child = recycler.c(i);
            int column = i;
            a(child, widthSpec, heightSpec);
            int h = child.getMeasuredHeight();
            if (column % b() == 0) {
                tmpHeight = h + k(child);
                height += tmpHeight;
            }
        }
        g(widthSize, height);
    }

}
