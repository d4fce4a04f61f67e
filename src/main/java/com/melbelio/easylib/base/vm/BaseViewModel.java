/*
 * Base view model that joins a lifecycle owner with key-based value bindings. Stored List values
 * are handed out as ListWrapper objects that report each edit back here. doUpdateList turns each
 * edit into an incremental update object set under the same key. The owner saved in onCreate
 * drives the RxLifecycle helpers, and onDestroy clears the bindings.
 */
package com.melbelio.easylib.base.vm;

import android.app.Application;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.binding.ViewBindings;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.IndexedListUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.IndexedValueUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListSetUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ObjectUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.RangeUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ValueOnlyUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ValueUpdate;
import cn.uc.android.lib.valuebinding.mvvm.ApplicationViewModel;

import com.melbelio.easylib.util.RxLifecycleUtils;
import com.trello.rxlifecycle3.LifecycleTransformer;

import java.util.List;

public class BaseViewModel extends ApplicationViewModel implements DefaultLifecycleObserver {
    public static final String TAG = "BaseViewModel";

    protected LifecycleOwner mLifecycleOwner;


    public BaseViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        // This is the only place the owner is set. The bindUntil and bindToLifecycle helpers
        // therefore need this view model observing an owner that has reached ON_CREATE; before
        // that they pass a null owner.
        mLifecycleOwner = owner;
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        clearBindings();
    }

    public final String getString(@StringRes int resId) {
        return getApplication().getString(resId);
    }

    public final String getString(@StringRes int resId, Object... formatArgs) {
        return getApplication().getString(resId, formatArgs);
    }

    protected void setValue(String key, Object value) {
        setBindingValue(key, value);
    }

    protected <T> void setValue(String key,
            cn.uc.android.lib.valuebinding.mvvm.BaseViewModel.BindingValueConverter<T> converter) {
        setBindingValue(key, converter);
    }

    /**
     * A List value comes back in a new wrapper on each call, tied to this key, so its mutators
     * report through doUpdateList. Any other value is returned as stored with an unchecked cast,
     * so a wrong T fails only where the caller uses it.
     */
    protected <T> T getValue(String key) {
        final Object bindingValue = getBindingValue(key);
        if (bindingValue instanceof List) {
            return (T) new ListWrapper<>(this, key, (List) bindingValue);
        }
        return (T) bindingValue;
    }

    <Item> void doUpdateList(String key, ListWrapper<Item> context, ListChange<Item> change) {
        // A missing wrapper, change or key, or an empty key, drops the change silently.
        if (context == null || change == null || key == null || key.isEmpty()) {
            return;
        }
        final int type = change.getType();
        switch (type) {
            case 8: // range given by the extra fields
                this.setBindingValue(key, RangeUpdate.of(change.getExtraFirst(), change.getExtraSecond()));
                break;
            case 1: // remove
                // Sends only the item currently at the removal index, read through the wrapper.
                this.setBindingValue(key, ValueOnlyUpdate.of(context.get(change.getIndex())));
                break;
            case 2: // replace
                this.setBindingValue(key, UpdateSingle.ofIndexedValue(change.getIndex(), change.getItems().get(0)));
                break;
            // Single items are sorted by index: 0 gives ValueUpdate, an index strictly between 0
            // and size - 1 gives IndexedValueUpdate, and anything else gives ObjectUpdate. With 5
            // items, add(2, x) gives IndexedValueUpdate, while add(x) passes index 5, fails index
            // < 4 and gives ObjectUpdate. A length of 0 sets nothing.
            case 0: // insert
                if (change.getLength() == 1) {
                    if (change.getIndex() == 0) {
                        this.setBindingValue(key, ValueUpdate.of(change.getItems().get(0)));
                    } else if (change.getIndex() > 0 && change.getIndex() < context.size() - 1) {
                        this.setBindingValue(key, IndexedValueUpdate.of(change.getIndex(), change.getItems().get(0)));
                    } else {
                        this.setBindingValue(key, ObjectUpdate.of(change.getItems().get(0)));
                    }
                } else if (change.getLength() > 1) {
                    if (change.getIndex() == 0) {
                        this.setBindingValue(key, ListUpdate.of(change.getItems()));
                    } else if (change.getIndex() > 0 && change.getIndex() < context.size() - 1) {
                        this.setBindingValue(key, IndexedListUpdate.of(change.getIndex(), change.getItems()));
                    } else {
                        this.setBindingValue(key, ListSetUpdate.of(change.getItems()));
                    }
                }
                break;
            case 4: // whole list
                // Sets the wrapper's backing list itself rather than the wrapper; type codes not
                // listed here are ignored.
                this.setBindingValue(key, context.list);
                break;
        }
    }

    public <T> void bind(String key, TypedValueConsumer<T> consume) {
        // The binding gets a null view, which the Void cast in the lambda accepts.
        bind(key, new ValueBinding(null, (view, value) -> consume.accept((Void) view, (T) value)));
    }

    public <T> void bind(String key, View view) {
        bind(key, ViewBindings.bind(view));
    }

    protected <T> LifecycleTransformer<T> bindUntilEvent(@NonNull Lifecycle.Event event) {
        return RxLifecycleUtils.bindLifecycleUntilEvent(mLifecycleOwner, event);
    }

    protected <T> LifecycleTransformer<T> bindUntilDestroy() {
        return RxLifecycleUtils.bindLifecycleUntilEvent(mLifecycleOwner, Lifecycle.Event.ON_DESTROY);
    }

    protected <T> LifecycleTransformer<T> bindToLifecycle() {
        return RxLifecycleUtils.bindLifecycle(mLifecycleOwner);
    }
}
