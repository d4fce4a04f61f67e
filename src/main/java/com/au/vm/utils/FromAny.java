/*
 * Groups abstract watcher bases for properties, maps and plain observers, each pairing
 * NonUiTemporary with the matching observer interface; the private constructor keeps the holder
 * class itself from being instantiated.
 */
package com.au.vm.utils;

import com.au.pritera.NonUiTemporary;
import com.au.pritera.Observer;
import com.au.pritera.collection.MapObserver;
import com.au.vm.PropertyWatcher;

/**
 * Utils for can callback from any thread
 */
public class FromAny {
    private FromAny() {}

    public static abstract class WatchProperty<T> extends NonUiTemporary implements PropertyWatcher<T> {
    }

    public static abstract class WatchMap<K, V> extends NonUiTemporary implements MapObserver<K, V> {
    }

    public static abstract class Watch<T> extends NonUiTemporary implements Observer<T> {
    }
}
