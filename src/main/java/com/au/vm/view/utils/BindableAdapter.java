package com.au.vm.view.utils;

import com.au.vm.VMList;

/**
 * To provide property binding support to adapter based views such as ListView, RecyclerView and ViewPager.
 */
public interface BindableAdapter<T extends ObservableItem<T>> {
    ItemPropertyManager getPropertyManager();
    ItemBinder getItemBinder(int viewType);
    void attach(VMList<T> vmList);
    boolean setItemViewBinder(int viewType, int itemResId, ItemBinder binder);
    /**
     * Called by an item holder when a list field is replaced with a different VMList instance.
     */
    void onDataSetReplace(VMList<T> newObj);
}
