/*
 * Presents one list to a RecyclerView: header views first, then the wrapped adapter's items, then
 * footer views. A position is classed by comparing it with the header count and with header count
 * plus inner item count. Inner positions are shifted down by the header count before calls reach
 * the wrapped adapter, and its change notifications are shifted up by the same amount. Each header
 * and footer index gets its own view type, which onCreateViewHolder maps back to the stored view;
 * these holders are never bound.
 */
package cn.uc.android.lib.valuebinding.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an adapter and shows fixed header views before its items and footer views after them.
 * Positions of the wrapped adapter are shifted by the header count.
 */
@SuppressWarnings("unchecked")
public class HeaderFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types of headers and footers: far below the wrapped adapter's own types (layout ids).
     */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    /**
     * Footer types start half-way up the negative range, so they stay apart from header types for
     * any realistic header count; e.g. the second footer has type MIN_VALUE/2 + 1.
     */
    private static final int TYPE_FOOTER = Integer.MIN_VALUE / 2;

    private final RecyclerView.Adapter innerAdapter;
    /**
     * Copies of the lists given to the setters; a view's index here is the offset added to its
     * base view type.
     */
    private final List<View> headerViews = new ArrayList<>();
    private final List<View> footerViews = new ArrayList<>();

    /**
     * Reached only through wrap; from then on the wrapper repeats every change the wrapped adapter
     * reports.
     */
    private HeaderFooterAdapter(RecyclerView.Adapter innerAdapter) {
        this.innerAdapter = innerAdapter;
        // Changes reported on the wrapped adapter are passed on with the header offset.
        innerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // The header count is read when the notification arrives; e.g. with 2 headers, an
                // inner change of 3 items from 0 is reported as 3 items from 2.
                notifyItemRangeChanged(getHeaderCount() + positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(getHeaderCount() + positionStart, itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(getHeaderCount() + positionStart, itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                for (int i = 0; i < itemCount; i++) {
                    // A block move is sent as single-item moves, each shifted by the header count;
                    // e.g. with 2 headers, moving 2 items from 1 to 5 notifies 3 to 7, then 4 to
                    // 8.
                    notifyItemMoved(getHeaderCount() + fromPosition + i, getHeaderCount() + toPosition + i);
                }
            }
        });
    }

    public static HeaderFooterAdapter wrap(RecyclerView.Adapter adapter) {
        return new HeaderFooterAdapter(adapter);
    }

    /**
     * Replaces all headers, and null clears them; a full refresh follows because every inner and
     * footer position shifts.
     */
    public HeaderFooterAdapter setHeaderViews(List<View> views) {
        headerViews.clear();
        if (views != null) {
            headerViews.addAll(views);
        }
        notifyDataSetChanged();
        return this;
    }

    public HeaderFooterAdapter setFooterViews(List<View> views) {
        footerViews.clear();
        if (views != null) {
            footerViews.addAll(views);
        }
        notifyDataSetChanged();
        return this;
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    private int getFooterCount() {
        return footerViews.size();
    }

    private boolean isHeader(int position) {
        return position < getHeaderCount();
    }

    /**
     * Any position at or past the last inner item is a footer; e.g. with 2 headers and 5 items,
     * positions 7 and up.
     */
    private boolean isFooter(int position) {
        return position >= getHeaderCount() + innerAdapter.getItemCount();
    }

    @Override
    public int getItemCount() {
        return getHeaderCount() + innerAdapter.getItemCount() + getFooterCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            // The header index is added to the base, so position 1 gives type MIN_VALUE + 1.
            return TYPE_HEADER + position;
        }
        if (isFooter(position)) {
            // The footer index is the position minus headers minus inner items; e.g. with 2
            // headers and 5 items, position 8 is footer 1, type MIN_VALUE/2 + 1.
            return TYPE_FOOTER + position - getHeaderCount() - innerAdapter.getItemCount();
        }
        return innerAdapter.getItemViewType(position - getHeaderCount());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Types are turned back into list indices by removing the offsets getItemViewType added; a
        // type outside both ranges belongs to the wrapped adapter.
        if (viewType >= TYPE_HEADER && viewType < TYPE_HEADER + getHeaderCount()) {
            return new FixedViewHolder(detach(headerViews.get(viewType - TYPE_HEADER)));
        }
        if (viewType >= TYPE_FOOTER && viewType < TYPE_FOOTER + getFooterCount()) {
            return new FixedViewHolder(detach(footerViews.get(viewType - TYPE_FOOTER)));
        }
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Fixed views show their content as given, so nothing is bound; every other holder gets
        // the shifted position.
        if (holder instanceof FixedViewHolder) {
            return;
        }
        innerAdapter.onBindViewHolder(holder, position - getHeaderCount());
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        innerAdapter.onAttachedToRecyclerView(recyclerView);
        // In a grid, headers and footers take a whole row.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            final GridLayoutManager.SpanSizeLookup lookup = gridLayoutManager.getSpanSizeLookup();
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (isHeader(position) || isFooter(position)) {
                        return gridLayoutManager.getSpanCount();
                    }
                    // The earlier lookup is kept and asked with the shifted position, so it sees
                    // wrapped-adapter positions; with no earlier lookup each inner item takes one
                    // span.
                    return lookup != null ? lookup.getSpanSize(position - getHeaderCount()) : 1;
                }
            });
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        innerAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Fixed holders were not made by the wrapped adapter, so only its own holders are passed
        // back to it.
        if (!(holder instanceof FixedViewHolder)) {
            innerAdapter.onViewRecycled(holder);
        }
    }

    private static View detach(View view) {
        // A fixed view is created once; it may still hang in a parent from an earlier holder.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    private static class FixedViewHolder extends RecyclerView.ViewHolder {
        FixedViewHolder(View itemView) {
            super(itemView);
        }
    }
}
