package com.au.vm.view.utils;

/**
 * Notify when a property changed.
 */
public interface ItemChangeNotifier<T> {
    /**
     * Implemented by the holder currently bound to the item; it receives the property name and its
     * new value.
     */
    void notifyPropertyChanged(ObservableItem<T> data, String prop, Object value);
    void notifyItemChanged(ObservableItem<T> data);
}
