/*
 * A key-value map that keeps its keys in insertion order in a separate list, so getPrevious can
 * return the key added just before a given one.
 */
package com.weltezo.android.widget.parallaxbacklayout;

import java.util.LinkedHashMap;
import java.util.LinkedList;

public class OrderedMap<K, V> {

    private LinkedList<K> keys = new LinkedList<>();
    private LinkedHashMap<K, V> values = new LinkedHashMap<>();

    public void put(K key, V value) {
        // Putting the same key twice adds it to the list twice, and indexOf then uses the first
        // copy.
        keys.add(key);
        values.put(key, value);
    }

    public void remove(K key) {
        keys.remove(key);
        values.remove(key);
    }

    public V get(K key) {
        return values.get(key);
    }

    public K getPrevious(K key) {
        int idx = keys.indexOf(key);
        // An index below 1 covers both a missing key (-1) and the first key (0).
        if (idx < 1) return null;
        return keys.get(idx - 1);
    }

    public int size() {
        return keys.size();
    }
}
