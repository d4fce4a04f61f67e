/*
 * Groups abstract watcher bases for maps, VM lists, lists, properties and plain observers, each
 * combining UiTemporary with the matching observer interface.
 */
package com.au.vm.utils;

import com.au.pritera.Observer;
import com.au.pritera.UiTemporary;
import com.au.pritera.collection.ListObserver;
import com.au.pritera.collection.MapObserver;
import com.au.vm.Property;
import com.au.vm.PropertyWatcher;
import com.au.vm.VMListWatcher;
import com.au.vm.view.utils.ObservableItem;

/**
 * 用以辨识其事件源来自UI变更
 */
public class FromUI {
    private FromUI() {}

    public static abstract class WatchMap<K, V> extends UiTemporary implements MapObserver<K, V> {
    }
    public static abstract class WatchVMList<T extends ObservableItem> extends UiTemporary implements VMListWatcher<T> {
    }
    public static abstract class WatchList<T> extends UiTemporary implements ListObserver<T> {
    }

    /**
     * Collapses both PropertyWatcher callbacks into one onChanged(T). On bind it passes the
     * property's current value, and on change it passes the new value, so a subclass handles both
     * the same way. Both overrides are final, so subclasses cannot bypass this routing.
     */
    public static abstract class SimplePropertyWatcher<T> extends WatchProperty<T> {
        @Override
        public final void onBind(Property<T> item) {
            onChanged(item.get());
        }

        @Override
        public final void onChanged(Property<T> item, T value) {
            onChanged(value);
        }

        public abstract void onChanged(T newValue);
    }

    public static abstract class WatchProperty<T> extends UiTemporary implements PropertyWatcher<T> {
    }

    public static abstract class Watch<T> extends UiTemporary implements Observer<T> {
    }


}
