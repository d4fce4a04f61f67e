/*
 * Holds one observable value of type T and notifies bound PropertyWatchers when it changes,
 * through the base observable's notifyListeners and an invoker that passes this property along.
 * Watchers are attached with bind, which registers non-temporary ones and always calls onBind, on
 * the main thread for UI watchers called from another thread. A property can mirror a
 * PropertyDataSource: it reads its starting value from it and binds a watcher that writes notified
 * values back. SequentialUpdater collects several property/value pairs, and joinSet first stores
 * them all with notification held, then notifies each changed property in order, so a watcher of
 * the first already sees the others updated.
 */
package com.au.vm;

import com.au.pritera.BaseObservable;
import com.au.pritera.ObserverHolder;
import com.au.pritera.ObserverInvoker;
import com.au.beldelix.app.Assert;
import com.au.beldelix.thread.ThreadUtil;
import com.au.vm.data.iface.PropertyDataSource;
import com.au.vm.utils.FromAny;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Property<T> extends BaseObservable<PropertyWatcher<T>, T> implements
        IBindingSupport<PropertyWatcher<T>> {
    /**
     * Value restored after each notification when auto-reset is on; null for the no-argument
     * constructor.
     */
    private final T mInitialData;
    /**
     * While true, setForce stores the value but skips notification; joinSet sets it directly to
     * defer notifications.
     */
    protected boolean mHoldListeners = false;
    T mData;
    /**
     * When true, notifyListeners reverts mData to mInitialData after delivering to at least one
     * observer.
     */
    private boolean mAutoReset;
    PropertyDataSource<T> mPropDataSource;
    private PropertyWatcher<T> mWatcherFromDataSource;

    public Property() {
        mInitialData = null;
    }

    /**
     * The value read from the source here becomes both the current value and the auto-reset value.
     */
    public Property(PropertyDataSource propDataSource) {
        mPropDataSource = propDataSource;
        Assert.assertTrue(mPropDataSource != null);
        mData = mPropDataSource.get();
        // Each value delivered to this watcher is written back into the data source.
        mWatcherFromDataSource = new FromAny.WatchProperty<T>() {
            @Override
            public void onChanged(Property<T> property, T data) {
                mPropDataSource.set(data);
            }

            @Override
            public void onBind(Property<T> property) {

            }
        };
        bind(mWatcherFromDataSource);
        mInitialData = mData;
    }

    public Property(T initialData) {
        mData = initialData;
        mInitialData = mData;
    }

    /**
     * Returns def when prop is null or holds null, e.g. get(null, 3) and a property holding null
     * both give 3.
     */
    public static <T> T get(Property<T> prop, T def) {
        if (prop == null)
            return def;
        return prop.get() != null ? prop.get() : def;
    }

    /**
     * Temporary watchers are not registered, so they get onBind once but never onChanged; a UI
     * watcher bound off the main thread gets onBind posted there, so it may run after bind
     * returns.
     */
    @Override
    public void bind(final PropertyWatcher<T> finalWatcher) {
        Assert.assertTrue(finalWatcher != null);
        if (!finalWatcher.isTempory())
            super.register(finalWatcher);

        if (finalWatcher.fromUI() && !ThreadUtil.isMainThread())
            ThreadUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    finalWatcher.onBind(Property.this);
                }
            });
        else
            finalWatcher.onBind(this);
    }

    @Override
    public void unbind(PropertyWatcher<T> watcher) {
        Assert.assertTrue(watcher != null);
        super.unregister(watcher);
    }

    /**
     * With a data source attached, the write-back watcher is passed to the base unregisterAll
     * overload that takes it; otherwise the plain overload is used.
     */
    @Override
    public void unbindAll() {
        if (mWatcherFromDataSource != null)
            super.unregisterAll(mWatcherFromDataSource);
        else
            super.unregisterAll();
    }

    public T get() {
        return mData;
    }

    public boolean set(T data) {
        return set(data, null);
    }

    public boolean set(T data, PropertyWatcher<T> excludeWatcher) {
        // Counts as a change only if the references differ and equals is false: null to null
        // returns false, "a" to another "a" string returns false, null to "a" stores it and
        // returns true.
        if (mData != data && (mData == null || (!mData.equals(data)))) {
            setForce(data, excludeWatcher);
            return true;
        } else {
            return false;
        }
    }

    public void setForce(T data) {
        setForce(data, null);
    }

    /**
     * The value is stored even while listeners are held, so get reflects it before notification.
     * The excludeWatcher path goes straight to the base overload, so auto-reset does not apply
     * there.
     */
    public void setForce(T data, PropertyWatcher<T> excludeWatcher) {
        mData = data;
        if (mHoldListeners)
            return;
        if (excludeWatcher == null)
            notifyListeners(mData);
        else
            notifyListeners(mData, excludeWatcher);
    }

    public PropertyDataSource<T> getDataSource() {
        return mPropDataSource;
    }

    public void setAutoReset(boolean autoReset) {
        mAutoReset = autoReset;
    }

    public boolean isAutoReset() {
        return mAutoReset;
    }

    @Override
    public void notifyListeners(T data) {
        if (!mAutoReset)
            super.notifyListeners(data);
        else {
            // Example: initial value 0, auto-reset on, one watcher: set(5) delivers 5, then get()
            // returns 0; with no observers, 5 would be kept.
            boolean hasObservers = mObserverHolder.hasObservers();
            super.notifyListeners(data);
            if (hasObservers)
                mData = mInitialData;
        }
    }

    /**
     * Direct registration is blocked so watchers go through bind and get onBind; this class itself
     * uses super.register.
     */
    @Override
    public void register(PropertyWatcher<T> watcher) {
        throw new IllegalAccessError("Call bind instead.");
    }

    @Override
    public void unregister(PropertyWatcher<T> watcher) {
        throw new IllegalAccessError("Call unbind instead.");
    }

    protected void setHoldListeners(boolean hold) {
        mHoldListeners = hold;
    }

    /**
     * The creator caches one invoker, which passes this property to each watcher's onChanged.
     */
    @Override
    protected ObserverHolder.ObserverInvokerCreator invokerCreator() {
        return new InvokerCreator(this);
    }


    @Override
    public String toString() {
        String result = "Data:" + mData + ",\n";
        result += "Holding:" + mHoldListeners + ",\n";
        result += super.toString();
        return result;
    }

    /**
     * The first pass stores every value with listeners held; a property whose set returns false or
     * throws is released at once and is not notified. The second pass releases and notifies each
     * property still held, in map order. Exceptions in either pass are printed and do not stop the
     * remaining properties.
     */
    private static void joinSet(Map<Property<?>, Object> keyValuePairsOfReadyProps) {
        Set<Map.Entry<Property<?>, Object>> entrySet =
                keyValuePairsOfReadyProps.entrySet();
        for (Map.Entry<Property<?>, Object> entry : entrySet) {
            Property property = entry.getKey();
            property.mHoldListeners = true;
            boolean changed = false;
            try {
                changed = property.set(entry.getValue());
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            if (!changed) {
                property.mHoldListeners = false;
            }
        }

        for (Map.Entry<Property<?>, Object> entry : entrySet) {
            Property property = entry.getKey();
            if (!property.mHoldListeners)
                continue;
            property.mHoldListeners = false;
            try {
                // Passes the stored value, so auto-reset properties still revert after this
                // deferred notification.
                property.notifyListeners(property.mData);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    /**
     * Starts an updater with this pair pending; chain further set, atFront or atLast calls and
     * finish with done.
     */
    public static <T> SequentialUpdater set(Property<T> key, T value) {
        SequentialUpdater updater = new SequentialUpdater();
        updater.set(key, value);
        return updater;
    }

    public static abstract class FloatAdapter<T> extends Adapter<Float, T> {

        public FloatAdapter(PropertyDataSource<T> propertyDataSource) {
            super(propertyDataSource);
        }
    }

    public static abstract class LongAdapter<T> extends Adapter<Long, T> {

        public LongAdapter(PropertyDataSource<T> propertyDataSource) {
            super(propertyDataSource);
        }
    }

    public static abstract class BooleanAdapter<T> extends Adapter<Boolean, T> {

        public BooleanAdapter(PropertyDataSource<T> propertyDataSource) {
            super(propertyDataSource);
        }
    }

    public static abstract class StringAdapter<T> extends Adapter<String, T> {

        public StringAdapter(PropertyDataSource<T> propertyDataSource) {
            super(propertyDataSource);
        }
    }

    public static abstract class IntAdapter<T> extends Adapter<Integer, T> {

        public IntAdapter(PropertyDataSource<T> propertyDataSource) {
            super(propertyDataSource);
        }
    }

    /**
     * Presents a data source of type T over a wrapped source of type V; subclasses implement get
     * and set for T and convert through actualGet and actualSet.
     */
    public static abstract class Adapter<T, V> implements PropertyDataSource<T> {
        protected PropertyDataSource<V> mPropertyDataSource;

        public Adapter(PropertyDataSource<V> propertyDataSource) {
            mPropertyDataSource = propertyDataSource;
        }

        public V actualGet() {
            return mPropertyDataSource.get();
        }

        public void actualSet(V data) {
            mPropertyDataSource.set(data);
        }
    }

    /**
     * Builds an ordered property/value map: each set leaves its pair pending until the next set,
     * atFront, atLast or done places it. Example: set(a,1).set(b,2).atLast().set(c,3).done()
     * applies a, c, then b.
     */
    public static class SequentialUpdater {
        LinkedHashMap<Property<?>, Object> mKeyValuePairs = new LinkedHashMap<>();
        Property<?> mCurrentProperty;
        Object mCurrentValue;

        Property<?> mLastProperty;
        Object mLastValue;

        /**
         * Commits the previous pending pair at the end of the map; a key already committed throws,
         * but the pending and last keys are not checked.
         */
        public <T> SequentialUpdater set(Property<T> key, Object value) {
            if (mCurrentProperty != null) {
                mKeyValuePairs.put(mCurrentProperty, mCurrentValue);
                mCurrentProperty = null;
                mCurrentValue = null;
            }
            if (mKeyValuePairs.containsKey(key))
                throw new IllegalAccessError("Already set to " + mKeyValuePairs.get(key));
            mCurrentProperty = key;
            mCurrentValue = value;
            return this;
        }

        /**
         * Moves the pending pair into the single last slot, which done appends after every other
         * pair.
         */
        public SequentialUpdater atLast() {
            if (mCurrentProperty == null)
                throw new IllegalAccessError("Call set method first.");
            if (mLastProperty != null)
                throw new IllegalAccessError("Already set a last property "
                        + mLastProperty + " to " + mLastValue);
            mLastProperty = mCurrentProperty;
            mLastValue = mCurrentValue;
            mCurrentProperty = null;
            mCurrentValue = null;
            return this;
        }

        /**
         * Puts the pending pair ahead of all committed pairs by building a map with it first.
         */
        public SequentialUpdater atFront() {
            if (mCurrentProperty == null)
                throw new IllegalAccessError("Call set method first.");
            if (mLastProperty == mCurrentProperty)
                throw new IllegalAccessError(mCurrentProperty + " with value " +
                        mCurrentValue + " has been set to last.");

            if (mKeyValuePairs.isEmpty())
                mKeyValuePairs.put(mCurrentProperty, mCurrentValue);
            else {
                LinkedHashMap<Property<?>, Object> newMap =
                        new LinkedHashMap<Property<?>, Object>(mKeyValuePairs.size() + 1);
                newMap.put(mCurrentProperty, mCurrentValue);
                newMap.putAll(mKeyValuePairs);
                mKeyValuePairs.keySet().retainAll(Collections
                        .singleton(mKeyValuePairs.size()));
                mKeyValuePairs.putAll(newMap);
            }
            mCurrentProperty = null;
            mCurrentValue = null;
            return this;

        }

        /**
         * Commits the pending pair, then the last pair unless it is the same property, runs
         * joinSet, and clears the map and pending property.
         */
        public void done() {
            if (mCurrentProperty != null)
                mKeyValuePairs.put(mCurrentProperty, mCurrentValue);

            if (mLastProperty != null && mCurrentProperty != mLastProperty)
                mKeyValuePairs.put(mLastProperty, mLastValue);

            if (mKeyValuePairs.isEmpty()) return;

            Property.joinSet(mKeyValuePairs);
            mKeyValuePairs.clear();
            mCurrentProperty = null;
        }


    }

    /**
     * create returns the same invoker on every call after the first.
     */
    private class InvokerCreator implements ObserverHolder.ObserverInvokerCreator {
        private Property<T> mProp;
        private ObserverInvoker<PropertyWatcher<T>, T> mObserverInvoker;

        public InvokerCreator(Property<T> prop) {
            mProp = prop;
        }

        @Override
        public ObserverInvoker<PropertyWatcher<T>, T> create() {
            if (mObserverInvoker != null)
                return mObserverInvoker;
            mObserverInvoker = new ObserverInvoker<PropertyWatcher<T>, T>() {
                @Override
                public void call(PropertyWatcher<T> observer, T data) {
                    observer.onChanged(mProp, data);
                }
            };
            return mObserverInvoker;
        }
    }
}
