/*
 * Item holder for VMListPagerAdapter: it records the page position passed to bind(data, position),
 * returns it from getItemPosition, and registers no item listeners.
 */
package com.au.vm.view.utils;

import android.view.View;

/**
 * ViewHolder used by {@link VMListPagerAdapter}.
 */
public class PagerViewHolder<T> extends BaseItemViewHolder<T> {
    private int mPosition;

    public PagerViewHolder(int viewType, View view, VMListPagerAdapter adapter) {
        super(viewType, view, adapter);
    }

    @Override
    protected void bindItemViewListeners() {

    }

    void bind(final ObservableItem<T> data, int position) {
        mPosition = position;
        bind(data);
    }

    @Override
    public int getItemPosition() {
        return mPosition;
    }
}
