/*
 * Callbacks a VMList drives: onBind when bound, onChanged with each change set, and onUnbind only
 * from unbindAll.
 */
package com.au.vm;

import com.au.pritera.IFromUI;
import com.au.pritera.ITempory;
import com.au.pritera.collection.ListChange;
import com.au.vm.view.utils.ObservableItem;

public interface VMListWatcher<T extends ObservableItem> extends IFromUI, ITempory {
    void onChanged(VMList<T> list, ListChange<T> changeSet);

    void onBind(VMList<T> vmList);

    void onUnbind(VMList<T> vmList);
}
