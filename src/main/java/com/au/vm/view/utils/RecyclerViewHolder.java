/*
 * Item holder for VMListRecyclerAdapter: its position is the RecyclerView adapter position, and
 * clicks or long clicks on the whole item view go to the adapter's item listeners.
 */
package com.au.vm.view.utils;

import android.view.View;

/**
 * ViewHolder used by {@link VMListRecyclerAdapter}.
 */
class RecyclerViewHolder<T> extends BaseItemViewHolder<T> {
    RecyclerViewHolder(int viewType, View view, VMListRecyclerAdapter adapter) {
        super(viewType, view, adapter);
    }

    @Override
    protected void bindItemViewListeners() {
        final VMListRecyclerAdapter adapter = (VMListRecyclerAdapter) mAdapter;
        // Listeners are read once at construction, so a listener set on the adapter later does not
        // reach holders already created.
        final VMListRecyclerAdapter.ItemClickListener itemClickListener = adapter.getItemClickListener();
        final RecyclerViewHolder<T> holder = this;
        itemView.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onClick(adapter.getRecyclerView(), v, holder.getAdapterPosition(), holder.getItemId());
            }
        });

        final VMListRecyclerAdapter.ItemLongClickListener itemLongClickListener = ((VMListRecyclerAdapter) mAdapter).getItemLongClickListener();
        // Without a listener the long click returns false, so the event is not consumed.
        itemView.setOnLongClickListener(v -> {
            if (itemLongClickListener != null) {
                return itemLongClickListener.onLongClick(adapter.getRecyclerView(), v, holder.getAdapterPosition(), holder.getItemId());
            }
            return false;
        });
    }

    @Override
    public int getItemPosition() {
        return getAdapterPosition();
    }
}
