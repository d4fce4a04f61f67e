/*
 * Base for properties that write their value into Android views. Each bind creates a UI-side
 * watcher for one view, records the view and watcher in a Binding, and registers the watcher with
 * the parent Property. Unbind reverses both steps. When the watcher fires, the value passes
 * through an optional DataPreProcessor, and then the subclass's apply writes it to the view.
 */
package com.au.vm.view;

import android.view.View;

import com.au.beldelix.app.Assert;
import com.au.vm.IViewBindingSupport;
import com.au.vm.Property;
import com.au.vm.PropertyWatcher;
import com.au.vm.data.iface.PropertyDataSource;
import com.au.vm.utils.FromUI;

import java.util.List;

public abstract class BaseViewProperty<V extends View, T> extends Property<T> implements IViewBindingSupport<T, V>, Cloneable {
    public boolean isTwoWay() { return false; }

    protected Binding<V, T> mBinding = new Binding();

    public BaseViewProperty() {}

    public BaseViewProperty(PropertyDataSource<T> source) {
        super(source);
    }

    public BaseViewProperty(T value) {
        super(value);
    }

    //*************** Binding *************** //
    @Override
    public PropertyWatcher<T> bind(V V) {
        return bind(V, null);
    }

    @Override
    public PropertyWatcher<T> bind(V view, DataPreProcessor<T> processor) {
        // The watcher captures the view and processor, and the assertion catches an overridden
        // createWatcher that returns null.
        final PropertyWatcher<T> watcher = createWatcher(view, processor);
        Assert.assertTrue(watcher != null);
        mBinding.bind(view, watcher, processor);
        super.bind(watcher);

        return watcher;
    }

    @Override
    public void unbind(V V) {
        // Only a view that was bound before yields a watcher; an unknown view leaves the
        // property's watchers unchanged.
        PropertyWatcher<T> watcher = mBinding.unbind(V);
        if (watcher != null) {
            super.unbind(watcher);
        }
    }

    @Override
    public void unbindAll() {
        // Clears both the local view map and the watchers registered on the parent property.
        mBinding.unbindAll();
        super.unbindAll();
    }

    public List<V> getAllBindingViews() {
        return mBinding.allBindingViews();
    }

    /**
     * Both callbacks route into applyInner, so a view is written once with the current value on
     * bind and again on every change, always after preprocessing.
     */
    protected PropertyWatcher<T> createWatcher(final V view, final DataPreProcessor<T> preProcessor) {
        return new FromUI.WatchProperty<T>() {
            @Override
            public void onBind(Property<T> property) {
                applyInner(view, property.get(), preProcessor);
            }

            @Override
            public void onChanged(Property<T> property, T value) {
                applyInner(view, value, preProcessor);
            }

            protected void applyInner(V view, T value, DataPreProcessor<T> preProcessor) {
                T realValue = value;
                if (preProcessor != null) {
                    realValue = preProcessor.process(value);
                }
                apply(view, realValue);
            }
        };
    }

    protected abstract void apply(V v, T value);

    @Override
    public abstract BaseViewProperty<? extends View, T> clone();

    //*************** Debug *************** //
    @Override
    public String toString() {
        String result = "Binding : " + mBinding.toString() + "\n";
        result += super.toString();

        return result;
    }
}
