/*
 * Keeps one adapter row's views in sync with an ObservableItem. bind registers this holder as the
 * item's change notifier and gets a property map from the adapter's ItemPropertyManager. On the
 * first bind, and again after onRecycled, it runs the view type's ItemBinder, which calls back
 * into bindChildView and bindProperty to attach views and listeners to those properties. After
 * that, item notifications reach notifyPropertyChanged or notifyItemChanged and are pushed into
 * the properties. Two-way view properties write user input back into the item's VMItem fields by
 * reflection.
 */
package com.au.vm.view.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.au.beldelix.app.Assert;
import com.au.beldelix.reflect.ReflectUtil;
import com.au.vm.IBindingSupport;
import com.au.vm.Property;
import com.au.vm.PropertyListener;
import com.au.vm.VMList;
import com.au.vm.annotation.VMItem;
import com.au.vm.utils.FromUI;
import com.au.vm.utils.GroupViewBinder;
import com.au.vm.view.BaseViewProperty;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

/**
 * Adapter item view holder, used to maintain its views and data.
 */
abstract class BaseItemViewHolder<T> extends RecyclerView.ViewHolder implements IItemViewHolder, ItemChangeNotifier<T> {
    /**
     * Owning adapter; it supplies the property manager, the item binders and the scanned field
     * list for mViewType.
     */
    protected BindableAdapter mAdapter;
    /**
     * Item currently shown; this holder is its notifier while bound, and TwoWayPropertyWatcher
     * writes user input into its fields.
     */
    private ObservableItem<T> mItemData;
    /**
     * To map each property name to the properties built by {@link ItemPropertyManager}.
     */
    private Map<String, IBindingSupport> mItemDataProperties;
    /**
     * A full refresh passes each view property value through this updater with set, then calls
     * done once after every field has been visited.
     */
    private final Property.SequentialUpdater mPropertyUpdater = new Property.SequentialUpdater();
    /**
     * Key for both the property manager lookups and the ItemBinder lookup, so all rows of one view
     * type share a binder.
     */
    private int mViewType;

    /**
     * Adapter that GroupViewBinder returns for a nested list child; updateVMListProperty reports
     * data set replacements to it, and unbindAll drops it.
     */
    private BindableAdapter mBindableAdapter;
    // Set when this view holder is recycled so that the binding is done again the next time it is bound.
    private boolean mNeedBind = true;

    /**
     * mAdapter is assigned before bindItemViewListeners runs, so subclasses can read it there.
     * That call runs inside this superclass constructor, so subclass fields are not initialized
     * yet.
     */
    BaseItemViewHolder(int viewType, View view, BindableAdapter adapter) {
        super(view);
        mViewType = viewType;
        mAdapter = adapter;
        bindItemViewListeners();
    }

    /**
     * Register click listeners such as Adapter's ItemClickListener etc.
     */
    protected abstract void bindItemViewListeners();

    /**
     * For the same item, the notifier is registered again because onRecycled cleared it, and the
     * values are reloaded. For a new item, the old item is detached first so its later
     * notifications no longer reach this row.
     */
    void bind(final ObservableItem<T> data) {
        if (mItemData == data) {
            if (null != mItemData) {
                // Always need to update binder.
                mItemData.setItemChangeNotifier(this);
                // Already bound with the same ObservableItem data; refresh the property values from its fields.
                updateItemValuesToProperties();
            }
            return;
        }
        if (null != mItemData) {
            mItemData.setItemChangeNotifier(null);
        }
        mItemData = data;
        mItemData.setItemChangeNotifier(this);

        // The first bind builds this holder's map; later binds keep the same property objects and
        // only load the new item's field values into them.
        if (null == mItemDataProperties) {
            mItemDataProperties = mAdapter.getPropertyManager().buildPropertiesFrom(mViewType, mItemData);
        } else {
            updateItemValuesToProperties();
        }

        // The binder runs only on the first bind or after a recycle. Existing bindings are removed
        // first so listeners from an earlier run do not pile up on the same properties.
        if (mNeedBind) {
            mNeedBind = false;
            unbindAllItemProperties();
            ItemBinding binder = new ItemBinding(itemView, this);
            //noinspection unchecked
            mAdapter.getItemBinder(mViewType).doBinding(binder);
        }
    }

    /**
     * For each name, a view property is bound to the child, plus a write-back watcher if it is
     * two-way. A list property is handed to GroupViewBinder when the child is a ListView or
     * RecyclerView, or for any ViewPager child. An unknown name trips the assertion and is
     * skipped.
     */
    @Override
    public void bindChildView(@NonNull View child, @NonNull String... propNames) {
        for (String propName : propNames) {
            IBindingSupport bp = mItemDataProperties.get(propName);
            if (null == bp) {
                Assert.assertTrueWithMessage(false, "property in mItemDataProperties should not be null.");
                continue;
            }
            if (bp instanceof BaseViewProperty) {
                BaseViewProperty viewProp = (BaseViewProperty) bp;
                viewProp.bind(child);
                if (viewProp.isTwoWay()) {
                    // The property needs to be a two-way property.
                    // When a user input is filled into this view property,
                    // we should set the value back to its corresponding field in ObservableItem's subclass.
                    viewProp.bind(new TwoWayPropertyWatcher(propName));
                }
            } else if (bp instanceof VMList && (child instanceof ListView || child instanceof RecyclerView)
                || (child instanceof ViewPager)) {
                // Each list binding replaces the stored adapter, so only the most recent nested
                // adapter receives data set replacements.
                mBindableAdapter = GroupViewBinder.instance().bind((VMList) bp, (ViewGroup) child);
            }
        }
    }

    /**
     * Only Property instances are handled. The listener gets the current value when the watcher is
     * bound and then each new value.
     */
    @Override
    public <T> void bindProperty(@NonNull String propertyName, @NonNull PropertyListener<T> listener) {
        IBindingSupport bp = mItemDataProperties.get(propertyName);
        if (null == bp) {
            Assert.assertTrueWithMessage(false, "property in mItemDataProperties should not be null.");
            return;
        }
        if (bp instanceof Property) {
            Property<T> p = (Property<T>)bp;
            // Make sure to use FromUI watcher.
            p.bind(new FromUI.WatchProperty<T>() {
                @Override
                public void onBind(final Property<T> property) {
                    listener.onChanged(property.get());
                }
                @Override
                public void onChanged(final Property<T> property, final T newValue) {
                    listener.onChanged(newValue);
                }
            });
        }
    }

    /**
     * If the TwoWayPropertyWatcher watches the value changed from UI, it will apply it to the corresponding
     * field in the item data.
     */
    private class TwoWayPropertyWatcher extends FromUI.WatchProperty<Object> {
        /**
         * VMItem name of the bound property, compared case-insensitively against each field's
         * annotation name.
         */
        private String mPropName;
        public TwoWayPropertyWatcher(String propName) {
            mPropName = propName;
        }
        @Override
        public void onBind(Property<Object> property) {
        }
        @Override
        public void onChanged(Property<Object> property, Object newValue) {
            apply(newValue);
        }

        /**
         * Searches the view type's scanned fields for the annotation whose name matches and writes
         * the value into the first match. For example, property "title" matches a field annotated
         * with name "Title".
         */
        private void apply(Object value) {
            Collection<Field> fields = mAdapter.getPropertyManager().getItemFields(mViewType);
            if (fields == null) {
                Assert.assertTrueWithMessage(false, "scan properties should be done before.");
                return;
            }
            for (Field item : fields) {
                VMItem anno = item.getAnnotation(VMItem.class);
                if (anno != null && anno.name() != null && !anno.name().isEmpty()
                        && anno.name().equalsIgnoreCase(mPropName)) {
                    ReflectUtil.setFieldValue(mItemData, item, value);
                    break;
                }
            }
        }
    }

    /**
     * Reads every scanned field from the current item and pushes it into the property of the same
     * name. View properties go through the sequential updater, and list fields go through
     * updateVMListProperty. Names with no property are skipped, and it asserts if the view type
     * was never scanned.
     */
    void updateItemValuesToProperties() {
        final Collection<Field> fields = mAdapter.getPropertyManager().getItemFields(mViewType);
        if (fields == null) {
            Assert.assertTrueWithMessage(false, "scan properties should be done before.");
            return;
        }

        for (Field item : fields) {
            VMItem anno = item.getAnnotation(VMItem.class);
            IBindingSupport bp = mItemDataProperties.get(anno.name());
            if (bp instanceof BaseViewProperty) {
                BaseViewProperty vp = (BaseViewProperty) bp;
                mPropertyUpdater.set(vp, ReflectUtil.getFieldValue(mItemData, item));
            } else if (bp instanceof VMList) {
                VMList vm = (VMList) ReflectUtil.getFieldValue(mItemData, item);
                updateVMListProperty(anno.name(), (VMList) bp, vm);
            } else if (null != bp) {
                Assert.assertTrueWithMessage(false, "Unsupported property type : " + bp.getClass());
            }
        }
        // Closes the batch begun by the set calls in the loop above.
        mPropertyUpdater.done();
    }

    /**
     * To accept value replacement.
     */
    public void updateVMListProperty(final String propName, VMList oldObj, VMList newObj) {
        // A null new list empties the bound list in place. A different instance becomes the mapped
        // property, is given to the nested adapter and takes over the old list's observers, so
        // existing bindings follow it. The same instance needs no work.
        if (null == newObj) {
            oldObj.clear();
        } else if (oldObj != newObj) {
            mItemDataProperties.put(propName, newObj);
            mBindableAdapter.onDataSetReplace(newObj);
            newObj.shareObserversFrom(oldObj);
        }
    }

    @Override
    public Object getData() {
        return mItemData;
    }

    /**
     * Single-property path: a view property is set directly, not through the updater; a list goes
     * through updateVMListProperty. Other property types are ignored.
     */
    @Override
    public void notifyPropertyChanged(ObservableItem<T> data, String propName, Object value) {
        final IBindingSupport property = mItemDataProperties.get(propName);
        if (null == property) {
            Assert.assertTrueWithMessage(false,
                "Missing property : " + propName + " in " + mItemData.getClass().getSimpleName());
            return;
        }
        if (property instanceof BaseViewProperty) {
            BaseViewProperty vp = (BaseViewProperty) property;
            //noinspection unchecked
            vp.set(value);
        } else if (property instanceof VMList) {
            updateVMListProperty(propName, (VMList)property, (VMList)value);
        }
    }

    /**
     * Only the currently bound item may request a full refresh; a notice from any other item
     * asserts and is dropped.
     */
    @Override
    public void notifyItemChanged(ObservableItem<T> data) {
        if (data != mItemData) {
            Assert.assertTrue(false);
            return;
        }
        updateItemValuesToProperties();
    }

    /**
     * Forces the next bind to rerun the ItemBinder and stops the old item from notifying this row
     * until it is bound again.
     */
    public void onRecycled() {
        mNeedBind = true;
        mItemData.setItemChangeNotifier(null);
    }

    /**
     * Unbind all properties of the item data.
     */
    private void unbindAllItemProperties() {
        // Before the first bind there is no map and nothing to unbind.
        if (mItemDataProperties == null) {
            return;
        }
        for (Map.Entry<String, IBindingSupport> e : mItemDataProperties.entrySet()) {
            if (null != e.getValue()) {
                e.getValue().unbindAll();
            }
        }
    }

    /**
     * Clears the nested adapter reference before unbinding, so later list replacements are not
     * forwarded to it.
     */
    public void unbindAll() {
        mBindableAdapter = null;
        unbindAllItemProperties();
    }

    /**
     * ItemBinding uses this result to decide whether to flush pending list view work; names with
     * no property count as non-list.
     */
    @Override
    public boolean hasListPropertyIn(String... props) {
        for (String prop : props) {
            final IBindingSupport property = mItemDataProperties.get(prop);
            if (property instanceof VMList) {
                return true;
            }
        }
        return false;
    }

    /**
     * Create an item view.
     */
    interface ItemViewCreator {
        View create(Context context, ViewGroup parent);
    }

    /**
     * Inflates a layout resource for each item; passing false for attachToRoot uses the parent
     * only for layout parameters.
     */
    static class ItemViewCreatorByOutside implements ItemViewCreator {
        private int mItemViewLayoutId;

        public ItemViewCreatorByOutside(int id) {
            mItemViewLayoutId = id;
        }
        @Override
        public View create(Context context, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(mItemViewLayoutId, parent, false);
        }
    }
}
