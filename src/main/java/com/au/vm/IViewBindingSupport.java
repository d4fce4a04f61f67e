/*
 * Adds binding by target view, with or without a DataPreProcessor, each returning a
 * PropertyWatcher, and unbinding by that same view.
 */
package com.au.vm;

import android.view.View;

import com.au.vm.view.DataPreProcessor;

public interface IViewBindingSupport<T, Target extends View> extends IBindingSupport<PropertyWatcher<T>> {
    public PropertyWatcher<T> bind(Target targetView);
    public PropertyWatcher<T> bind(Target targetView, DataPreProcessor<T> preProcessor);
    public void unbind(Target targetView);
}
