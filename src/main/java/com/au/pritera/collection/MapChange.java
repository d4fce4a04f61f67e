/*
 * Records one map mutation: its type, the key and value for single-entry changes, or the added map
 * for PUT_ALL; CLEAR carries none of these.
 */
package com.au.pritera.collection;

import java.util.Map;

public class MapChange<K, V> {

    public static final int INSERT = 0;

    public static final int REMOVE = 1;

    public static final int UPDATE = 2;

    public static final int CLEAR = 3;

    public static final int PUT_ALL = 4;

    private int type;
    private K key;
    private V value;
    private Map<? extends K, ? extends V> map;

    public MapChange(int type, K key, V value, Map<? extends K, ? extends V> map) {
        this.type = type;
        this.key = key;
        this.value = value;
        this.map = map;
    }

}
