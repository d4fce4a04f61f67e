/*
 * Binds a RecyclerView to a list of items through ValueBinding, so that setting the binding's
 * value either replaces the whole list or applies one incremental edit to it. The Builder collects
 * per-layout binders keyed by layout resource id, creates a BindingAdapter, and wraps it in a
 * HeaderFooterAdapter when header or footer views exist. It then hands the binding two callbacks:
 * one returns the adapter's list, and one routes each new value into BindingAdapter.applyUpdate.
 * The adapter uses the layout id directly as the view type and inflates items into ItemViewHolder.
 * ItemViewBinder sets up id-keyed or named child bindings once per holder, and ItemDataBinder
 * fills them on each bind. A map from each bound item to its current holder lets a single-item
 * update find and refresh one row without rebinding the list.
 */
package cn.uc.android.lib.valuebinding.binding;

import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Space;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.uc.android.lib.valuebinding.adapter.HeaderFooterAdapter;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.IncrementalUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.IndexedListUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.IndexedValueUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListSetUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ObjectUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.RangeUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ValueOnlyUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ValueUpdate;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The value type is Object because incoming values may be a whole List or an IncrementalUpdate;
 * the constructor is private, so instances come from Builder.build().
 */
public class RecyclerViewBinding extends ValueBinding<RecyclerView, Object> {

    /**
     * Holds the wrapper only when build() created one; it stays null when no header or footer view
     * was configured.
     */
    private HeaderFooterAdapter adapter;
    /**
     * Assigned by build() only when a load-more listener is present, and registered on the
     * RecyclerView at the same moment.
     */
    private EndlessScrollListener scrollListener;

    /**
     * Private so that build() is the one path that installs the layout manager and adapter before
     * the provider and consumer callbacks exist.
     */
    private RecyclerViewBinding(RecyclerView recyclerView, Collection initData,
                                ValueProvider valueProvider,
                                ValueConsumer valueConsumer) {
        super(recyclerView, initData, valueProvider, valueConsumer);
    }

    /**
     * Nothing is applied to the RecyclerView until build(). The three SparseArrays are keyed by
     * layout resource id, and that same id later becomes the adapter's view type.
     */
    public static class Builder {
        private RecyclerView recyclerView;
        private RecyclerView.LayoutManager layoutManager;
        private RecyclerView.ItemDecoration itemDecoration;
        /**
         * Passed as the initial data to the ValueBinding constructor; it defaults to an empty
         * immutable list rather than null.
         */
        private Collection data = Collections.emptyList();
        /**
         * Read only in build(), where a non-empty header or footer list causes the adapter to be
         * wrapped.
         */
        private List<View> headerViews = new ArrayList<>();
        private List<View> footerViews = new ArrayList<>();
        /**
         * Its size drives view-type selection: a single entry means every item uses that layout
         * without consulting a type teller.
         */
        private SparseArray<ItemViewBinder> itemViewBinders = new SparseArray<>();
        /**
         * Filled only for layouts registered with a non-null teller, so it can be smaller than
         * itemViewBinders; build() rejects that when more than one layout is registered.
         */
        private SparseArray<ItemDataTypeTeller> itemDataTypeTellers = new SparseArray<>();
        private SparseArray<ItemDataBinder> itemDataBinders = new SparseArray<>();
        /**
         * Each entry receives its own AdapterUpdater in build(), after the adapter has been
         * created.
         */
        private List<SingleValueUpdaterBinder> singleValueUpdaterBinders = new ArrayList<>();
        private EventHandlerHolder itemClickListener;
        private EventHandlerHolder itemLongClickListener;
        private OnLoadMoreListener loadMoreListener;

        public Builder setRecyclerView(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
            return this;
        }

        /**
         * Keeps at most one footer: the first call adds it and later calls replace index 0.
         * Visibility is set on the view immediately, so a footer passed with visible false is
         * still added, just GONE. A null view leaves the footer list unchanged.
         */
        public Builder setFooterView(View view, boolean visible) {
            if (view != null) {
                if (this.footerViews.isEmpty()) {
                    this.footerViews.add(view);
                } else {
                    this.footerViews.set(0, view);
                }
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
            return this;
        }

        /**
         * When this is left null, build() installs a default LinearLayoutManager, which lays items
         * out vertically.
         */
        public Builder setLayoutManager(RecyclerView.LayoutManager layoutManager) {
            this.layoutManager = layoutManager;
            return this;
        }

        public Builder setItemDecoration(RecyclerView.ItemDecoration itemDecoration) {
            this.itemDecoration = itemDecoration;
            return this;
        }

        /**
         * @param viewBinder       Binds child views to ListItemViewBinding, nullable
         * @param dataBinder       Binds data to item view
         * @param dataTypeTeller   Optional, used to detect data type for the binder. Required if
         *                         there is more than one view type.
         * @param updaterBinder    Optional, binds Updater that you can use to update single view in
         *                         the list item view
         * @param itemViewLayoutId The layoutResId of the item view.
         */
        public <T> Builder bindItemType(@LayoutRes int itemViewLayoutId,
                                        @Nullable ItemViewBinder viewBinder,
                                        @Nullable ItemDataBinder<T> dataBinder,
                                        @Nullable ItemDataTypeTeller<?> dataTypeTeller,
                                        @Nullable SingleValueUpdaterBinder updaterBinder) {
            // SparseArray.put replaces existing keys, so registering one layout id twice
            // overwrites the earlier binders. A null binder is still stored and counts toward the
            // size check in build().
            itemViewBinders.put(itemViewLayoutId, viewBinder);
            itemDataBinders.put(itemViewLayoutId, dataBinder);
            // Updater binders are appended rather than keyed, so registering the same layout again
            // adds another updater binder.
            if (updaterBinder != null) {
                singleValueUpdaterBinders.add(updaterBinder);
            }
            // Skipping null tellers lets single-layout lists omit them; with several layouts, each
            // one needs a teller or build() throws.
            if (dataTypeTeller != null) {
                itemDataTypeTellers.put(itemViewLayoutId, dataTypeTeller);
            }
            return this;
        }

        /**
         * If the list view only handles one data type, this method is recommended to avoid
         * depending to a data type.
         *
         * @param viewBinder       Binds child views to ListItemViewBinding
         * @param dataBinder       Binds data to item view
         * @param itemViewLayoutId The layoutResId of the item view.
         */
        public <T> Builder bindItemType(@LayoutRes int itemViewLayoutId,
                                        ItemViewBinder viewBinder,
                                        ItemDataBinder<T> dataBinder) {
            // Passes a null teller and a null updater binder, so using only this overload for two
            // or more layouts fails the count check in build().
            return bindItemType(itemViewLayoutId, viewBinder, dataBinder, null, null);
        }

        /**
         * Add an ItemBinder. It contains all parts of a viewBinder.
         *
         * @param itemBinder the itemBinder
         * @param <T>        item data type
         * @return this builder
         */
        public <T> Builder addItemBinder(@NonNull ItemBinder<T> itemBinder) {
            // The layout id returned by itemBinder becomes both the registry key and the view
            // type.
            return bindItemType(itemBinder.getLayoutResId(),
                    itemBinder.getViewBinder(),
                    itemBinder.getDataBinder(),
                    itemBinder.getDataTypeTeller(),
                    itemBinder.getSingleValueUpdaterBinder());
        }

        /**
         * Set itemClickListener to handle item click events.
         *
         * @param name    the name of this listener that you can use in handler's code to distinguish
         * @param handler the handler to handle the item click event
         */
        public Builder setItemClickListener(String name, ListItemViewEventHandler handler) {
            // Replaces any earlier listener. build() copies this reference into the adapter, so a
            // call made after build() does not reach an already built binding.
            itemClickListener = new EventHandlerHolder<>(name, handler);
            return this;
        }

        /**
         * Set itemLongClickListener to handle item long click events.
         *
         * @param name    the name of this listener that you can use in handler's code to distinguish
         * @param handler the handler to handle the item long click event
         */
        public Builder setItemLongClickListener(String name, ListItemViewEventHandler handler) {
            // Replaces any earlier long-click listener; like the click listener, it is read only
            // when build() runs.
            itemLongClickListener = new EventHandlerHolder<>(name, handler);
            return this;
        }

        /**
         * Order matters here. The layout manager is installed before the adapter reads it, the
         * adapter is set before the binding is constructed, and the scroll listener is created
         * from the installed layout manager.
         */
        public RecyclerViewBinding build() {
            // Checked first so that no other configuration is attempted without a target view.
            if (this.recyclerView == null) {
                throw new IllegalStateException("RecyclerView cannot be null.");
            }

            // With change animations off, notifyItemChanged from single-item updates rebinds the
            // existing row instead of cross-fading two copies of the item view.
            if (this.recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
                ((SimpleItemAnimator) this.recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
            }

            // With one layout, no teller is needed. With more, all three arrays must be the same
            // size: two layouts where one lacks a teller gives sizes 2, 2 and 1, and throws. A
            // single registration skips this check entirely.
            if (itemViewBinders.size() > 1 &&
                    (itemViewBinders.size() != itemDataBinders.size()
                            || itemViewBinders.size() != itemDataTypeTellers.size())) {
                throw new IllegalStateException("Must convert same count of ItemViewBinders/ItemDataBinders" +
                        "/ItemDataTypeTellers if there're more than one viewType");
            }

            // The adapter keeps this layout manager to save and restore scroll state around moves,
            // so it must be installed before the adapter reads it.
            if (layoutManager != null) {
                recyclerView.setLayoutManager(layoutManager);
            } else {
                recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
            }

            // The SparseArrays are assigned by reference, not copied, so later calls to
            // bindItemType on this builder also change what the adapter sees.
            BindingAdapter adapter = new BindingAdapter();
            adapter.layoutManager = recyclerView.getLayoutManager();
            adapter.viewBinders = itemViewBinders;
            adapter.dataTypeTellers = itemDataTypeTellers;
            adapter.dataBinders = itemDataBinders;
            adapter.itemClickListener = itemClickListener;
            adapter.itemLongClickListener = itemLongClickListener;
            // Each updater binder gets a fresh AdapterUpdater wrapping the inner BindingAdapter,
            // not the header/footer wrapper.
            for (SingleValueUpdaterBinder updaterBinder : singleValueUpdaterBinders) {
                updaterBinder.onBindSingleValueUpdater(new AdapterUpdater(adapter));
            }

            // The RecyclerView shows finalAdapter, but the inner adapter owns the data list.
            // Notify calls go to finalAdapter so that positions include any headers.
            RecyclerView.Adapter finalAdapter = adapter;
            if (!headerViews.isEmpty() || !footerViews.isEmpty()) {
                finalAdapter = HeaderFooterAdapter.wrap(adapter).setHeaderViews(headerViews).setFooterViews(footerViews);
            }

            recyclerView.setAdapter(finalAdapter);

            // An effectively-final copy for the consumer lambda, since finalAdapter may be
            // reassigned above.
            final RecyclerView.Adapter lambdaAdapter = finalAdapter;
            // The provider ignores its argument and returns the adapter's live list. The consumer
            // forwards the new data to applyUpdate on the inner adapter, which then notifies
            // through the outer one.
            RecyclerViewBinding recyclerViewBinding = new RecyclerViewBinding(recyclerView, data,
                    value -> getAdapterData(adapter, value),
                    (value, data) -> updateAdapter(adapter, lambdaAdapter, value, data));

            // Only a wrapped adapter is recorded; without headers or footers, the binding's
            // adapter field stays null.
            if (finalAdapter instanceof HeaderFooterAdapter) {
                recyclerViewBinding.setAdapter((HeaderFooterAdapter) finalAdapter);
            }
            // Each page request goes to the builder's listener, read through Builder.this at the
            // time of the call.
            if (loadMoreListener != null) {
                recyclerViewBinding.scrollListener = new EndlessScrollListener(recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore(int page) {
                        Builder.this.loadMoreListener.onLoadMore(page);
                    }
                };
                recyclerView.addOnScrollListener(recyclerViewBinding.scrollListener);
            }
            // addItemDecoration appends to any decorations already present on the RecyclerView.
            if (itemDecoration != null) {
                recyclerView.addItemDecoration(itemDecoration);
            }
            return recyclerViewBinding;
        }

        /**
         * The value argument is not used; the data argument alone decides which update applyUpdate
         * performs.
         */
        private static void updateAdapter(BindingAdapter bindingAdapter,
                                          RecyclerView.Adapter finalAdapter,
                                          Object value,
                                          Object data) {
            bindingAdapter.applyUpdate(finalAdapter, data);
        }

        /**
         * Returns the adapter's own list object, not a copy. Passing that same list back into
         * applyUpdate skips the clear-and-copy step and only refreshes.
         */
        private static Object getAdapterData(BindingAdapter bindingAdapter, Object value) {
            return bindingAdapter.getData();
        }
    }

    public void setAdapter(HeaderFooterAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Wraps an empty Space for items that no type teller accepted; onBindViewHolder skips it.
     */
    private static class SpacerViewHolder extends RecyclerView.ViewHolder {
        SpacerViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Serves both as the setup interface given to ItemViewBinder and as the data interface given
     * to ItemDataBinder, so bindings created during setup are reused on every rebind. The id map
     * and the name map are independent, so one view may appear in both.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemViewBinding, ItemDataBinding {
        private final int viewType;
        private final RecyclerView recyclerView;
        /**
         * The item currently shown by this holder. onBindViewHolder and applySingleUpdate keep it
         * in step with the adapter's holders map, and view events report it.
         */
        public Object data;
        private SparseArray<ValueBinding> viewBindings = new SparseArray<>();
        private Map<String, ValueBinding> namedBindings = new ArrayMap<>();

        private ItemViewHolder(RecyclerView recyclerView,
                               @NonNull View itemView,
                               int viewType) {
            super(itemView);
            this.viewType = viewType;
            this.recyclerView = recyclerView;
        }

        @Override
        public int getItemPosition() {
            // Converts the adapter position to an index into the data list by subtracting headers:
            // with 2 headers, adapter position 5 gives index 3. An unplaced holder reports -1 from
            // getAdapterPosition, which becomes -3 with 2 headers.
            int position = getAdapterPosition();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter instanceof HeaderFooterAdapter) {
                position -= ((HeaderFooterAdapter) adapter).getHeaderCount();
            }
            return position;
        }

        public RecyclerView getRecyclerView() {
            return recyclerView;
        }

        @Override
        public <Binding extends ValueBinding> void bind(String name, Binding valueBinding) {
            // Named bindings reject nulls, while the id-keyed variant below stores whatever it is
            // given.
            if (name == null || valueBinding == null) {
                throw new NullPointerException("name or binding cannot be null");
            }
            namedBindings.put(name, valueBinding);
        }

        @Override
        public <Binding extends ValueBinding> void bind(@IdRes int resId, Binding valueBinding) {
            // Replaces any binding stored earlier or created lazily for this id.
            viewBindings.put(resId, valueBinding);
        }

        @Override
        public void bind(String name, @IdRes int resId) {
            if (name == null) {
                throw new NullPointerException("name cannot be null");
            }
            // Creates the binding now and discards the result. If the name is already bound, the
            // existing binding is kept and resId is ignored.
            getValueBinding(name, resId);
        }

        @Override
        public void bind(@IdRes int resId) {
            // Creates and caches an id-keyed binding when none exists yet for resId.
            getValueBinding(null, resId);
        }

        @Override
        public void bindViewEvent(@IdRes int resId, String eventName, ViewEventWrapper eventWrapper,
                                  ListItemViewEventHandler eventHandler) {
            // The wrapper hooks eventName on the child view. Position and item are resolved when
            // the event fires, so a recycled holder reports whatever item it shows at that moment.
            eventWrapper.bindEvent(eventName,
                    itemView.findViewById(resId),
                    (event, data1, data2) -> dispatchViewEvent(eventHandler, event, data1, data2));
        }

        /**
         * The handler gets the event name, the current data index, the holder's current item and
         * the wrapper's second payload; the first payload is replaced by the bound item.
         */
        @SuppressWarnings("unchecked")
        private void dispatchViewEvent(ListItemViewEventHandler eventHandler, String event, Object data1,
                                       Object data2) {
            eventHandler.onListItemViewEvent(event, getItemPosition(), data, data2);
        }

        @Override
        public <DataType> void setData(@IdRes int resId, DataType data) {
            // Looks up or lazily creates the id-keyed binding, so setData works for ids that were
            // never bound during setup.
            ValueBinding<View, Object> valueBinding = getValueBinding(null, resId);
            valueBinding.setValue(data);
        }

        @Override
        public <DataType> void setData(@IdRes int resId, DataType data, boolean hideIfEmpty) {
            // Only null counts as empty here. Visibility is reset on every call because a recycled
            // holder may have hidden this view for an earlier item.
            if (data == null && hideIfEmpty) {
                ValueBinding<View, Object> valueBinding = getValueBinding(null, resId);
                valueBinding.getTarget().setVisibility(View.GONE);
            } else {
                ValueBinding<View, Object> valueBinding = getValueBinding(null, resId);
                valueBinding.getTarget().setVisibility(View.VISIBLE);
                valueBinding.setValue(data);
            }
        }

        /**
         * @param name the binding name defined when binding the view
         * @param data the view data
         */
        @Override
        public <DataType> void setData(String name, DataType data) {
            // The named two-argument form never hides the view; a null value is passed on to the
            // binding.
            setData(name, data, false);
        }

        /**
         * @param name the binding name defined when binding the view
         * @param data the view data
         */
        @Override
        public <DataType> void setData(String name, DataType data, boolean hideIfEmpty) {
            // Unlike the id form, named lookups do not create bindings. The name must have been
            // bound during setup, otherwise an IllegalStateException is thrown.
            if (name == null) {
                throw new NullPointerException("name cannot be null");
            }
            ValueBinding valueBinding = namedBindings.get(name);
            if (valueBinding == null) {
                throw new IllegalStateException("No view bound with the name [" + name + "]");
            } else {
                if (data == null && hideIfEmpty) {
                    // Visibility is only toggled when the binding's target is a View; other
                    // targets just receive the value, or are left alone for null.
                    if (valueBinding.getTarget() instanceof View) {
                        ((View) valueBinding.getTarget()).setVisibility(View.GONE);
                    }
                } else {
                    if (valueBinding.getTarget() instanceof View) {
                        ((View) valueBinding.getTarget()).setVisibility(View.VISIBLE);
                    }
                    valueBinding.setValue(data);
                }
            }
        }

        /**
         * Returns the view of the ValueBinding bound to resId if there is one, otherwise looks the
         * view up in the item view. Looked up views are cached as tags with resId.
         *
         * @param <V>   the view type
         * @param resId id of the view
         */
        @Override
        public <V extends View> V getView(@IdRes int resId) {

            // An explicit binding for the id wins over any lookup. A binding whose target is not a
            // View makes this throw instead of falling back to findViewById.
            ValueBinding cachedBinding = viewBindings.get(resId);
            if (cachedBinding != null) {
                if (cachedBinding.getTarget() instanceof View) {
                    return (V) cachedBinding.getTarget();
                } else {
                    throw new IllegalStateException("ValueBinding is not bound to a View for resource id: " + resId);
                }
            }

            // Found views are cached as tags on the item view under the same id. A null result is
            // not cached, so a missing id is searched again on every call.
            Object view = itemView.getTag(resId);
            if (view != null && view instanceof View) {
                return (V) view;
            } else {
                View foundView = itemView.findViewById(resId);

                if (foundView != null) {
                    itemView.setTag(resId, foundView);
                }
                return (V) foundView;
            }
        }

        @Override
        public View getItemView() {
            return itemView;
        }

        @SuppressWarnings("unchecked")
        private ValueBinding<View, Object> getValueBinding(String name, @IdRes int resId) {
            // A non-null name selects the name map, otherwise the id map. Either way the binding
            // is created from findViewById on first use and stored for reuse; for an existing
            // name, resId is not consulted.
            ValueBinding valueBinding;
            if (name != null) {
                valueBinding = namedBindings.get(name);
                if (valueBinding == null) {
                    valueBinding = ViewBindings.bind(itemView.findViewById(resId));
                    namedBindings.put(name, valueBinding);
                }
            } else {
                valueBinding = viewBindings.get(resId);
                if (valueBinding == null) {
                    valueBinding = ViewBindings.bind(itemView.findViewById(resId));
                    viewBindings.put(resId, valueBinding);
                }
            }
            return (ValueBinding<View, Object>) valueBinding;
        }
    }

    /**
     * Owns the item list and the item-to-holder map. onBindViewHolder uses the position it
     * receives as a direct index into data, while every notify call sends positions offset by the
     * header count.
     */
    private static class BindingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private RecyclerView.LayoutManager layoutManager;
        private SparseArray<ItemViewBinder> viewBinders;
        private SparseArray<ItemDataTypeTeller> dataTypeTellers;
        private SparseArray<ItemDataBinder> dataBinders;
        private EventHandlerHolder itemClickListener;
        private EventHandlerHolder itemLongClickListener;
        /**
         * Final, so the provider callback keeps returning the same list object; full replacements
         * copy into it instead of reassigning it.
         */
        private final List data = new ArrayList();
        /**
         * ArrayMap keys compare with equals and hashCode, so two equal items share one entry and
         * the most recent bind wins.
         */
        private Map<Object, ItemViewHolder> holders = new ArrayMap<>();

        private List getData() {
            return data;
        }

        @SuppressWarnings("unchecked")
        private void applyUpdate(RecyclerView.Adapter<?> adapter, Object data) {
            // Null or a List means full replacement: its contents are copied into the internal
            // list, null clears it, and the whole adapter is refreshed. When the caller passes the
            // internal list itself, the copy is skipped, because clearing first would empty the
            // source too.
            if (data == null || data instanceof List) {
                if (data != this.data) {
                    this.data.clear();
                    if (data != null) {
                        this.data.addAll((List) data);
                    }
                }
                adapter.notifyDataSetChanged();
            } else if (data instanceof IncrementalUpdate) {
                if (data instanceof UpdateSingle) {
                    applySingleUpdate(adapter, (UpdateSingle) data);
                } else if (data instanceof ValueOnlyUpdate) {
                    // Removes one item, located by value or by index.
                    removeSingle(adapter, (ValueOnlyUpdate) data);
                } else if (data instanceof ValueUpdate) {
                    // Prepends one item right after the headers; with one header, it is notified
                    // at adapter position 1.
                    this.data.add(0, ((ValueUpdate) data).value);
                    adapter.notifyItemInserted(getHeaderCount(adapter));
                } else if (data instanceof ListUpdate) {
                    // Prepends the whole list in its own order, ahead of the existing items.
                    this.data.addAll(0, ((ListUpdate) data).items);
                    adapter.notifyItemRangeInserted(getHeaderCount(adapter), ((ListUpdate) data).items.size());
                } else if (data instanceof ObjectUpdate) {
                    // Appends one item; its adapter position is headers plus new size minus 1, so
                    // 2 headers and a list grown to 5 give 6.
                    this.data.add(((ObjectUpdate) data).value);
                    adapter.notifyItemInserted(getHeaderCount(adapter) + this.data.size() - 1);
                } else if (data instanceof ListSetUpdate) {
                    // positionStart is taken before addAll because size afterwards includes the
                    // new items: 1 header, 3 items and 2 appended give start 4, count 2.
                    int positionStart = getHeaderCount(adapter) + this.data.size();
                    List items = ((ListSetUpdate) data).items;
                    this.data.addAll(items);
                    adapter.notifyItemRangeInserted(positionStart, items.size());
                } else if (data instanceof IndexedValueUpdate) {
                    int index = ((IndexedValueUpdate) data).index;
                    // index may equal size, which appends; anything outside 0..size throws before
                    // the list changes.
                    if (index < 0 || index > this.data.size()) {
                        throw new IllegalArgumentException("Invalid index " + index + " for INSERT_SINGLE binding data, internal data list size=" + this.data.size());
                    }
                    this.data.add(index, ((IndexedValueUpdate) data).value);
                    adapter.notifyItemInserted(getHeaderCount(adapter) + index);
                } else if (data instanceof IndexedListUpdate) {
                    int index = ((IndexedListUpdate) data).index;
                    // Same bounds as the single insert: 0..size inclusive, checked before any item
                    // is added.
                    if (index < 0 || index > this.data.size()) {
                        throw new IllegalArgumentException("Invalid index " + index + " for INSERT_LIST binding data, internal data list size=" + this.data.size());
                    }
                    List items = ((IndexedListUpdate) data).items;
                    this.data.addAll(index, items);
                    adapter.notifyItemRangeInserted(getHeaderCount(adapter) + index, ((IndexedListUpdate) data).items.size());
                } else if (data instanceof RangeUpdate) {
                    int from = ((RangeUpdate) data).fromIndex;
                    int to = ((RangeUpdate) data).toIndex;
                    // Both indexes must be existing positions and must differ; otherwise a warning
                    // is logged and nothing changes. remove(from) followed by add(to) lands the
                    // item exactly at to: moving 0 to 2 in [a,b,c,d] gives [b,c,a,d].
                    if (from < 0
                            || from >= this.data.size()
                            || to < 0
                            || to >= this.data.size() || from == to) {
                        cn.uc.android.library.log.Logger.warn("invalid index for MOVE_SINGLE: from=%d, to=%d", from, to);
                        return;
                    }
                    this.data.add(to, this.data.remove(from));

                    // The layout manager state is saved before the notify calls and restored after
                    // them, so the scroll position is put back once the move is reported.
                    final Parcelable parcelable = layoutManager.onSaveInstanceState();

                    int headerCount = getHeaderCount(adapter);
                    int fromPos = from + headerCount;
                    int toPos = to + headerCount;

                    adapter.notifyItemMoved(fromPos, toPos);
                    // Both end positions are also marked changed so their data binders run again
                    // with the new position argument.
                    adapter.notifyItemChanged(fromPos);
                    adapter.notifyItemChanged(toPos);

                    layoutManager.onRestoreInstanceState(parcelable);
                }
            } else {
                throw new IllegalArgumentException("unsupported data type: " + data);
            }
        }

        @SuppressWarnings("unchecked")
        private void applySingleUpdate(RecyclerView.Adapter<?> adapter, UpdateSingle singleData) {
            Object realData = singleData.data;
            if (realData == null) {
                if (singleData.index == -1) {
                    throw new IllegalArgumentException("data or index cannot be null for BindingValue");
                } else {
                    realData = data.get(singleData.index);
                }
            }
            if (realData == null) {
                cn.uc.android.library.log.Logger.warn("data is null");
                return;
            }

            final int index;
            if (singleData.index != -1) {
                index = singleData.index;
            } else {
                index = data.indexOf(realData);
            }

            if (index == -1) {
                throw new IllegalArgumentException("index of data not found. without specifying BindingValue.index, data must be a reference of an item of the data list");
            }

            // if index is specified, original data will be used to find bound view holder, since
            // the data will be changed to a new object
            Object originalData = singleData.index != -1 ? data.get(singleData.index) : realData;
            ItemViewHolder viewHolder = holders.get(originalData);
            // With no name, the whole item is replaced in the list. If a holder shows it, the map
            // is re-keyed to the new object and the row is notified changed so the data binder
            // runs again. When no holder is mapped, no notify is sent.
            if (singleData.name == null) {
                // update the whole item view
                data.set(index, realData);
                if (viewHolder != null) {
                    if (originalData != realData) {
                        viewHolder.data = realData;
                        holders.remove(originalData);
                        holders.put(realData, viewHolder);
                    }
                    adapter.notifyItemChanged(getHeaderCount(adapter) + index);
                }
            } else {
                // update the single view only
                if (viewHolder == null) {
                    // A missing mapping means no row currently shows this item, so there is no
                    // view to update.
                    return;
                }

                // Named bindings live per holder, so the name must have been bound by that
                // layout's ItemViewBinder.
                ValueBinding valueBinding = viewHolder.namedBindings.get(singleData.name);
                if (valueBinding == null) {
                    throw new IllegalArgumentException("Cannot update single view without binding view with name: " + singleData.name);
                }
                Object oldData = data.get(index);
                // onUpdate receives the current list item and returns the value for one view; the
                // list item itself is not replaced.
                Object singleNewData = singleData.updater.onUpdate(oldData);

                // onUpdate has already run at this point, so its result is simply discarded when
                // the row is recycled or off screen.
                if (viewHolder.getAdapterPosition() == -1 // may be recycled
                        || !isPositionVisible(viewHolder.getRecyclerView(), index)) {
                    // view is not visible, nothing to update
                    return;
                }
                valueBinding.setValue(singleNewData);
            }
        }

        /**
         * Resolves the target the same way as applySingleUpdate: value, index, or both with the
         * index taking priority. The holder mapping is dropped first so the map keeps no key for
         * an item that has left the list.
         */
        private void removeSingle(RecyclerView.Adapter<?> adapter, ValueOnlyUpdate indexedData) {
            Object realData = indexedData.value;
            if (realData == null) {
                if (indexedData.index == -1) {
                    throw new IllegalArgumentException("data or index cannot be null for BindingValue");
                } else {
                    // try reading data by index for a quick check
                    realData = data.get(indexedData.index);
                }
            }
            if (realData == null) {
                cn.uc.android.library.log.Logger.warn("data is null");
                return;
            }

            final int index;
            if (indexedData.index != -1) {
                index = indexedData.index;
            } else {
                index = data.indexOf(realData);
            }

            if (index == -1) {
                throw new IllegalArgumentException("index of data not found. without specifying BindingValue.index, data must be a reference of an item of the data list");
            }

            Object dataToRemove = indexedData.index != -1 ? data.get(indexedData.index) : realData;
            ItemViewHolder viewHolder = holders.get(dataToRemove);
            if (viewHolder != null) {
                holders.remove(dataToRemove);
            }
            data.remove(index);
            adapter.notifyItemRemoved(getHeaderCount(adapter) + index);
        }

        /**
         * index is a data index, so the header count is added before comparing with the layout
         * manager's adapter positions. Other layout managers keep the defaults 0 and
         * Integer.MAX_VALUE, which treats any non-negative position as visible. Example: first 3,
         * last 8, 2 headers, index 4 becomes 6, which is visible.
         */
        private boolean isPositionVisible(RecyclerView recyclerView, int index) {
            int first = 0;
            int last = Integer.MAX_VALUE;

            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                first = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                last = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            } else if (layoutManager instanceof GridLayoutManager) {
                first = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
                last = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
            }

            RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
            if (recyclerViewAdapter instanceof HeaderFooterAdapter) {
                index += ((HeaderFooterAdapter) recyclerViewAdapter).getHeaderCount();
            }

            return !(index < first || index > last);
        }

        /**
         * Counts headers of whichever adapter received the notify calls, not of the RecyclerView's
         * current adapter.
         */
        private int getHeaderCount(RecyclerView.Adapter adapter) {
            if (adapter instanceof HeaderFooterAdapter) {
                return ((HeaderFooterAdapter)adapter).getHeaderCount();
            } else {
                return 0;
            }
        }

        /**
         * Counts the data list only.
         */
        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * With one layout, its id is returned without looking at the item. Otherwise layouts are
         * tried in ascending id order, since SparseArray keeps keys sorted, and the first teller
         * that accepts the item wins. No match returns -9999999, which onCreateViewHolder turns
         * into an empty Space.
         */
        @Override
        public int getItemViewType(int position) {
            if (viewBinders.size() == 1) {
                return viewBinders.keyAt(0);
            }
            Object itemData = data.get(position);
            for (int i = 0; i < viewBinders.size(); i++) {
                int viewType = viewBinders.keyAt(i);
                ItemDataTypeTeller typeTeller = dataTypeTellers.get(viewType);
                if (typeTeller == null) {
                    throw new IllegalStateException("ItemDataTypeTeller is required for multi-viewType RecyclerView, but not found for item data at position: " + position);
                }
                if (typeTeller.isDataForCurrentItem(itemData)) {
                    return viewType;
                }
            }
            Log.w("RecyclerViewBinding", "Unsupported data type found at position: " + position + ", will be digested by a dummy view.");
            return -9999999;
        }

        /**
         * The view type is the layout resource id, inflated without attaching to parent.
         * ItemViewBinder runs once per created holder, so the bindings it makes persist across
         * every later rebind.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == -9999999) {
                return new SpacerViewHolder(new Space(parent.getContext()));
            }
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(viewType, parent, false);
            final ItemViewHolder holder = new ItemViewHolder((RecyclerView) parent, itemView, viewType);
            ItemViewBinder itemViewBinder = viewBinders.get(viewType);
            if (itemViewBinder != null) {
                itemViewBinder.onBindView((RecyclerView) parent, holder);
            }
            if (itemClickListener != null) {
                // Each holder gets its own listener, so the debounce timer below is per row.
                // lastClickTime starts at 0, so the first click is always accepted.
                itemView.setOnClickListener(new View.OnClickListener() {
                    private long lastClickTime;

                    @Override
                    public void onClick(View v) {
                        long currentClickTime = System.currentTimeMillis();
                        // Clicks at 1000 ms and then 1400 ms differ by 400, so the second is
                        // dropped. lastClickTime stays at 1000, so a click at 1600 is accepted.
                        if (currentClickTime - lastClickTime <= 500) {
                            return;
                        }
                        lastClickTime = currentClickTime;
                        int itemPosition = holder.getItemPosition();
                        // Ignores -1 from an unplaced holder and any index past the end of the
                        // list.
                        if (itemPosition < 0 || itemPosition > data.size() - 1) {
                            return;
                        }
                        // The handler receives the listener's name, the data index, the current
                        // item and the clicked view.
                        itemClickListener.handler.onListItemViewEvent(itemClickListener.name,
                                itemPosition, data.get(itemPosition), v);
                    }
                });
            }
            if (itemLongClickListener != null) {
                itemView.setOnLongClickListener((v) -> onItemLongClick(holder, v));
            }
            return holder;
        }

        /**
         * Returning true consumes the long press, so the View does not also perform a click.
         */
        @SuppressWarnings("unchecked")
        private boolean onItemLongClick(ItemViewHolder holder, View v) {
            int itemPosition = holder.getItemPosition();
            itemLongClickListener.handler.onListItemViewEvent(itemLongClickListener.name,
                    itemPosition, data.get(itemPosition), v);
            return true;
        }

        /**
         * The data binder runs before the holder mapping moves. The holder's previous item is
         * unmapped only if it still points to this holder, since another holder may have taken
         * that item since. The new item is then mapped here, replacing any holder mapped to an
         * equal item.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof SpacerViewHolder) {
                return;
            }
            Object data = this.data.get(position);
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            ItemDataBinder dataBinder = dataBinders.get(viewHolder.viewType);
            if (dataBinder != null) {
                dataBinder.onBindData(viewHolder.getRecyclerView(), viewHolder, data, position);
            }

            if (viewHolder.data != null && holders.get(viewHolder.data) == viewHolder) {
                holders.remove(viewHolder.data);
            }
            viewHolder.data = data;
            holders.put(data, viewHolder);
        }
    }

    /**
     * Handed to each SingleValueUpdaterBinder during build(); it holds only the inner adapter.
     */
    public static final class AdapterUpdater {

        private BindingAdapter adapter;

        private AdapterUpdater(BindingAdapter adapter) {
            this.adapter = adapter;
        }
    }

    /**
     * Called once per created holder to set up child bindings and view events.
     */
    public interface ItemViewBinder {
        void onBindView(RecyclerView recyclerView, ItemViewBinding itemView);
    }

    /**
     * Called on each bind with the item and the position passed to onBindViewHolder. T is not
     * checked at runtime, so the type teller or a single layout must match items to binders.
     */
    public interface ItemDataBinder<T> {
        void onBindData(RecyclerView recyclerView, ItemDataBinding dataBinding, T value, int position);
    }

    /**
     * Returns true when an item belongs to this teller's layout; tellers are tried in ascending
     * layout id order.
     */
    public interface ItemDataTypeTeller<T> {
        boolean isDataForCurrentItem(T data);
    }

    /**
     * Called once per registration during build(), each time with a new AdapterUpdater.
     */
    public interface SingleValueUpdaterBinder {
        void onBindSingleValueUpdater(AdapterUpdater adapterUpdater);
    }

    /**
     * Bundles the five arguments of bindItemType; the layout id is both the registry key and the
     * view type.
     */
    public interface ItemBinder<T> {

        @NonNull
        ItemViewBinder getViewBinder();

        @NonNull
        ItemDataBinder<T> getDataBinder();

        @Nullable
        ItemDataTypeTeller<?> getDataTypeTeller();

        @Nullable
        SingleValueUpdaterBinder getSingleValueUpdaterBinder();

        @LayoutRes
        int getLayoutResId();
    }

    public interface ItemBinding {
        /**
         * Get view in ItemView with id
         *
         * @param viewId id of the view to retrieve
         * @param <V>    View return type
         * @return the view
         */
        <V extends View> V getView(@IdRes int viewId);

        View getItemView();
    }

    /**
     * Passed to ItemViewBinder while a holder is created; its bind calls create or register
     * bindings that later setData calls reuse.
     */
    public interface ItemViewBinding extends ItemBinding {

        void bind(@IdRes int viewId);

        /**
         * if viewBinding was not bound, then a new ValueBinding  will be created
         */
        void bind(String name, @IdRes int viewId);

        /**
         * Binds the given viewBinding to the view id specified by viewId.
         */
        <Binding extends ValueBinding> void bind(@IdRes int viewId, Binding viewBinding);

        <Binding extends ValueBinding> void bind(String name, Binding viewBinding);

        void bindViewEvent(@IdRes int viewId, String eventType, ViewEventWrapper eventWrapper,
                           ListItemViewEventHandler eventHandler);
    }

    /**
     * Passed to ItemDataBinder on each bind; id-based setData creates bindings lazily, while
     * name-based setData needs a name bound during setup.
     */
    public interface ItemDataBinding extends ItemBinding {

        /**
         * @param viewId id for the view in item view to bind data to
         * @param data   data to bind to the view
         */
        <DataType> void setData(@IdRes int viewId, DataType data);

        /**
         * @param viewId    id for the view in item view to bind data to
         * @param data      data to bind to the view
         * @param hideIfNull whether to hide the view if data is null
         */
        <DataType> void setData(@IdRes int viewId, DataType data, boolean hideIfNull);

        /**
         * @param viewName the view name of the bound view
         * @param data     data to bind to the view
         */
        <DataType> void setData(String viewName, DataType data);

        /**
         * @param viewName  the view name of the bound view
         * @param data      data to bind to the view
         * @param hideIfNull whether to hide the view if data is null
         */
        <DataType> void setData(String viewName, DataType data, boolean hideIfNull);

        /**
         * @return the position of the data in the backed list, not counting header views.
         */
        int getItemPosition();
    }

    /**
     * Pairs a handler with the name that is passed back as the event name on each click or long
     * click.
     */
    private static class EventHandlerHolder<T> {
        String name;
        ListItemViewEventHandler<T> handler;

        public EventHandlerHolder(String name, ListItemViewEventHandler<T> handler) {
            this.name = name;
            this.handler = handler;
        }
    }

    /**
     * Invoked through the EndlessScrollListener that build() creates when a listener is present.
     */
    public interface OnLoadMoreListener {
        /**
         * Called when more items should be loaded.
         *
         * @param pageIndex The index of page to load.
         */
        void onLoadMore(int pageIndex);
    }
}
