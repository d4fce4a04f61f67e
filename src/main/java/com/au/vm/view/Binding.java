/*
 * Tracks the views bound to a property, with the watcher and preprocessor for each. A single
 * binding lives in mItem. A second bind moves it into a HashMap keyed by view, and from then on
 * only mBindingMap is used. Unbinding back to one entry collapses the map into mItem again, so at
 * most one of the two fields is non-null.
 */
package com.au.vm.view;

import android.view.View;

import com.au.beldelix.collection.CollectionUtil;
import com.au.vm.PropertyWatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Binding<V extends View, T> {
    protected class Item {
        protected V mView;
        protected PropertyWatcher<T> mWatcher;
        protected DataPreProcessor<T> mProcessor;

        protected Item(V view, PropertyWatcher<T> watcher, DataPreProcessor<T> preProcessor) {
            mView = view;
            mWatcher = watcher;
            mProcessor = preProcessor;
        }

        protected boolean valid() {
            return mView != null && mWatcher != null;
        }

        @Override
        public String toString() {
            return mView.getClass().getName() + ", " + mWatcher.getClass().getName();
        }
    }

    protected Item mItem;
    protected Map<V, Item> mBindingMap;

    /**
     * Example: bind A leaves mItem=A; bind B then moves A into a new map, clears mItem and adds B,
     * giving {A, B}.
     */
    public synchronized void bind(V view, PropertyWatcher<T> watcher, DataPreProcessor<T> preProcessor) {
        Item item = new Item(view, watcher, preProcessor);
        if (mItem == null && mBindingMap == null) {
            mItem = item;
        } else if (mItem != null && mBindingMap == null) {
            Map<V, Item> mapVal = new HashMap<>();
            mapVal.put(mItem.mView, mItem);
            mItem = null;
            mBindingMap = mapVal;
        } else if (mItem != null) {

        } else {

        }

        // Adds the new item both to a just-created map and to an existing one; binding a view
        // already in the map replaces its earlier entry.
        if (mBindingMap != null) {
            mBindingMap.put(view, item);
        }
    }

    public synchronized PropertyWatcher<T> unbind(V view) {
        PropertyWatcher<T> result = null;
        if (mBindingMap != null) {
            Item item = mBindingMap.remove(view);
            if (item != null) {
                result = item.mWatcher;

                // Optimization
                if (mBindingMap.size() == 1) {
                    Item value = mBindingMap.values().iterator().next();
                    mBindingMap = null;
                    mItem = value;
                }
            }

        } else if (mItem != null && mItem.mView == view) {
            result = mItem.mWatcher;
            mItem = null;
        }
        return result;
    }

    public synchronized void unbindAll() {
        if (mBindingMap != null) {
            mBindingMap.clear();
            mBindingMap = null;
        } else if (mItem != null) {
            mItem = null;
        }
    }

    /**
     * Returns a fresh list that callers may modify, or an immutable empty list when nothing is
     * bound, including a map left empty.
     */
    public List<V> allBindingViews() {
         if (mItem == null && CollectionUtil.isEmptyMap(mBindingMap)) {
             return Collections.emptyList();
         }

        List<V> result = new ArrayList<>();
        if (mItem != null) {
            result.add(mItem.mView);
        } else if (!CollectionUtil.isEmptyMap(mBindingMap)) {
            result.addAll(mBindingMap.keySet());
        }

        return result;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        if (mItem != null) {
            stringBuilder.append(mItem.toString());
        } else if (mBindingMap != null) {
            for (Item item : mBindingMap.values()) {
                stringBuilder.append(item.toString())
                        .append("\n");
            }
        }

        return stringBuilder.toString();
    }
}
