/*
 * Lets one object play three RecyclerViewBinding roles: the final interface callbacks for binding
 * views, binding data and binding a single-value updater forward to protected methods a subclass
 * supplies, and each binder getter returns this same object.
 */
package cn.uc.android.lib.valuebinding.binding;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerViewBinder<T> implements RecyclerViewBinding.ItemBinder<T>,
        RecyclerViewBinding.ItemDataBinder<T>,
        RecyclerViewBinding.ItemViewBinder,
        RecyclerViewBinding.SingleValueUpdaterBinder {
    @Override
    public final void onBindView(RecyclerView parent, RecyclerViewBinding.ItemViewBinding binding) {
        bindView(parent, binding);
    }

    @Override
    public final void onBindData(RecyclerView parent, RecyclerViewBinding.ItemDataBinding itemDataBinding, T data, int position) {
        bindData(parent, itemDataBinding, data, position);
    }

    @Override
    public final void onBindSingleValueUpdater(RecyclerViewBinding.AdapterUpdater adapterUpdater) {
        bindSingleValueUpdater(adapterUpdater);
    }

    protected abstract void bindView(RecyclerView parent, RecyclerViewBinding.ItemViewBinding binding);

    protected abstract void bindData(RecyclerView parent, RecyclerViewBinding.ItemDataBinding itemDataBinding, T data, int position);

    /**
     * Optional hook with an empty default, so subclasses that need no adapter updater can leave it
     * alone.
     */
    protected void bindSingleValueUpdater(RecyclerViewBinding.AdapterUpdater adapterUpdater) {
    }

    @NonNull
    @Override
    public final RecyclerViewBinding.ItemDataBinder<T> getDataBinder() {
        return this;
    }

    @Nullable
    @Override
    public RecyclerViewBinding.SingleValueUpdaterBinder getSingleValueUpdaterBinder() {
        // Unlike the other two getters this one is not final, so a subclass may override it, for
        // example to return null.
        return this;
    }

    @NonNull
    @Override
    public final RecyclerViewBinding.ItemViewBinder getViewBinder() {
        return this;
    }
}
