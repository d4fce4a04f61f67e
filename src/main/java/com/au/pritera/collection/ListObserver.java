/*
 * Callback receiving the source list and the change just applied.
 */
package com.au.pritera.collection;

public interface ListObserver<T> {
    void onUpdate(ObservableList<T> observable, ListChange<T> change);
}
