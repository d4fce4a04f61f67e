/*
 * Item holder for VMListAdapter: it stores the position passed to bind(data, position), reports it
 * from getItemPosition, and adds no listeners of its own.
 */
package com.au.vm.view.utils;

import android.view.View;

/**
 * ViewHolder used by {@link VMListAdapter}.
 */
public class ListItemViewHolder<T> extends BaseItemViewHolder<T> {
    private int mPosition;

    public ListItemViewHolder(int viewType, View view, VMListAdapter adapter) {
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
