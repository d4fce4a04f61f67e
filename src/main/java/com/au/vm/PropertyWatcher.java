/*
 * Callbacks a Property drives: onBind when bound, onChanged for each notified value.
 */
package com.au.vm;

import com.au.pritera.IFromUI;
import com.au.pritera.ITempory;

public interface PropertyWatcher<T> extends IFromUI, ITempory {
    void onChanged(Property<T> thisProperty, T data);

    void onBind(Property<T> thisProperty);
}
