package com.au.vm.view.utils;

/**
 * Used to bind properties during creating the view.
 */
public interface ItemBinder {
    /**
     * Runs once per holder binding, until the holder is recycled.
     */
    void doBinding(ItemBinding bind);
}
