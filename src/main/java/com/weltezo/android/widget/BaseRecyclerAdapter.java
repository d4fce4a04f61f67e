/*
 * Base RecyclerView adapter that holds the item list and a click listener for subclasses, which
 * still create and bind the view holders. setData replaces the whole list and refreshes every row.
 * updateItem swaps in one matching item and refreshes only that row.
 */
package com.weltezo.android.widget;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<Data> extends RecyclerView.Adapter {
    private List<Data> data;
    protected Context context;


    public BaseRecyclerAdapter(Context context) {
        this.context = context;
        data = new ArrayList<>();
    }

    /**
     * The list is kept by reference, not copied. A null list counts as zero items in getItemCount,
     * but getItem and updateItem need a non-null list.
     */
    public void setData(List<Data> value) {
        data = value;
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    public Data getItem(int position) {
        return data.get(position);
    }

    public void updateItem(Data d) {
        // indexOf matches by equals, so the first element equal to d is replaced by d itself; with
        // no match nothing changes and no row is refreshed.
        int i = data.indexOf(d);
        if (i == -1) return;

        data.set(i, d);
        notifyItemChanged(i);
    }

    public List<Data> getData() {
        return data;
    }

    public interface OnItemClickListener<Data> {
        void setOnItemClickListener(View itemView, int pos, Data data);
    }


    /**
     * Null until setOnItemClickListener2 is called; subclasses decide when to invoke it.
     */
    protected OnItemClickListener<Data> onItemClickListener;

    public void setOnItemClickListener2(OnItemClickListener<Data> onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
