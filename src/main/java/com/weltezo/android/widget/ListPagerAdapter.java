/*
 * Supplies ViewPager pages from a list: instantiateItem builds each page with the subclass's
 * createItemView, fills it through bindItemView with the list entry at that position, and attaches
 * it to the container. The page view itself serves as the key object, so isViewFromObject compares
 * by identity and destroyItem only detaches it.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public abstract class ListPagerAdapter<Data> extends PagerAdapter {

    protected Context context;

    private List<Data> items;

    public ListPagerAdapter(Context context, List<Data> items) {
        this.items = items;
        this.context = context;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = createItemView(container, position);
        // Binding runs before addView, so the page is attached already filled with its data.
        bindItemView(view, items.get(position), position);

        container.addView(view);
        return view;
    }

    /**
     * 创建adapter的内容
     *
     * @param parent   viewGroup
     * @param position position
     * @return 设置需要设置的布局view
     */
    protected abstract View createItemView(@NonNull ViewGroup parent, int position);

    /**
     * 在此处实现设置界面内容
     *
     * @param view     父布局
     * @param data     该位置的数据
     * @param position adapter 中的位置
     */
    protected abstract void bindItemView(View view, Data data, int position);

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages, so the pager has nothing to instantiate.
        return items == null ? 0 : items.size();
    }
}
