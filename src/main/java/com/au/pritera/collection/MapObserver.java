/*
 * Callback receiving the source map and the change just applied.
 */
package com.au.pritera.collection;

public interface MapObserver<K, V> {
    void onUpdate(ObservableMap<K, V> observable, MapChange<K, V> change);
}
