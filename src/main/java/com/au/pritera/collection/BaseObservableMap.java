/*
 * A Map whose reads go straight to the protected map field and whose mutators write to it and then
 * send one MapChange to the listeners. Calls that change nothing send no event. The key, value and
 * entry views are the underlying map's own, so edits through them send no events.
 */
package com.au.pritera.collection;

import com.au.pritera.BaseObservable;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public abstract class BaseObservableMap<O, K, V> extends BaseObservable<O, Map.Entry<K, V>> implements Map<K, V> {

    protected Map<K, V> map;

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return map.containsValue(value);
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return map.entrySet();
    }

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        return map.keySet();
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Collection<V> values() {
        return map.values();
    }

    protected MapChange<K, V> createPut(K key, V value, int type) {
        return new MapChange<K, V>(type, key, value, null);
    }

    protected MapChange<K, V> createRemove(K key, V value) {
        return new MapChange<K, V>(MapChange.REMOVE, key, value, null);
    }

    protected MapChange<K, V> createClear() {
        return new MapChange<K, V>(MapChange.CLEAR, null, null, null);
    }

    protected MapChange<K, V> createPutAll(Map<? extends K, ? extends V> map) {
        return new MapChange<K, V>(MapChange.PUT_ALL, null, null, map);
    }

    @Override
    public void clear() {
        if (map.isEmpty()) {
            return;
        }
        map.clear();
        onEvent(this, createClear());
    }

    /**
     * Storing the same object, by identity, under an existing key writes nothing and sends no
     * event; otherwise an absent key gives INSERT and a present one UPDATE. The new value is
     * returned, not the old one.
     */
    @Override
    public V put(K key, V value) {
        int type = MapChange.INSERT;
        if (map.containsKey(key)) {
            V oldValue = map.get(key);
            if (oldValue == value) {
                return value;
            }
            type = MapChange.UPDATE;
        }
        map.put(key, value);
        onEvent(this, createPut(key, value, type));
        return value;
    }

    @Override
    public V remove(Object key) {
        // The containsKey check means a key mapped to null is still removed and reported, while an
        // absent key returns null with no event.
        if (!map.containsKey(key)) {
            return null;
        }
        V value = map.remove(key);
        onEvent(this, createRemove((K) key, value));
        return value;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // One PUT_ALL event carries the argument map itself rather than a copy.
        this.map.putAll(map);
        onEvent(this, createPutAll(map));

    }

}
