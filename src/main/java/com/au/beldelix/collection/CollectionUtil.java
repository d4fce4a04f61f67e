/*
 * Static helpers for null-tolerant emptiness checks, linear int search and predicate-driven
 * removal from lists. removeFrom uses iterator removal for a LinkedList and one-pass in-place
 * compaction for other lists. Both paths can copy removed elements into a caller-supplied
 * collection, and both return how many elements were removed. Callback interfaces for map keys and
 * map visiting are also declared.
 */
package com.au.beldelix.collection;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class CollectionUtil {
    public static boolean containsInt(int[] array, int find) {
        for (int value : array) {
            if (value == find) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public interface Predicate<T> {
        boolean test(T p);
    }

    /**
     * @param removeList 可以为null，表示不需要removeList
     */
    public static <T> int removeFromList(List<T> list,
                                         Collection<T> removeList,
                                         Predicate<T> predicate) {
        if (list == null || predicate == null || list.isEmpty()) {
            return 0;
        }

        ListIterator<T> iterator = list.listIterator();
        // The second iterator is a write cursor: kept elements are copied forward over earlier
        // slots, so the list is compacted in one pass without shifting elements on each removal.
        ListIterator<T> iRemove = list.listIterator();
        int index = 0;
        int removeCount = 0;

        while (iterator.hasNext()) {
            T p = iterator.next();
            // index counts kept elements and equals the write cursor's position; for example,
            // removing evens from [1,2,3,4] writes 1 and 3 into slots 0 and 1, giving index 2.
            if (!predicate.test(p)) {
                iRemove.next();
                iRemove.set(p);
                ++index;
            } else {
                if (removeList != null) {
                    removeList.add(p);
                }
                ++removeCount;
            }
        }
        int originCount = list.size();
        // Slots past the kept elements still hold stale values, so they are dropped with a single
        // range clear; this is skipped when nothing matched.
        if (index != originCount) {
            list.subList(index, originCount).clear();
        }
        return removeCount;
    }

    /**
     * @param removeList 可以为null，表示不需要removeList
     */
    public static <T> int removeFromLinkedList(LinkedList<T> list,
                                         Collection<T> removeList,
                                         Predicate<T> predicate) {
        if (list == null || predicate == null || list.isEmpty()) {
            return 0;
        }

        // Removing through a LinkedList iterator takes constant time per element, so no compaction
        // is needed.
        Iterator<T> iterator = list.iterator();
        int removeCount = 0;
        while (iterator.hasNext()) {
            T p = iterator.next();
            if (predicate.test(p)) {
                ++removeCount;
                iterator.remove();
                if (removeList != null) {
                    removeList.add(p);
                }
            }
        }
        return removeCount;
    }

    public static <T> int removeFrom(List<T> list,
                                     Collection<T> removeList,
                                     Predicate<T> predicate) {
        // Dispatches on the runtime type; a null list falls through to removeFromList, which
        // returns 0.
        if (list instanceof LinkedList) {
            return removeFromLinkedList((LinkedList<T>) list, removeList, predicate);
        }

        return removeFromList(list, removeList, predicate);
    }

    public static <T> int remove(List<T> list,
                                    Predicate<T> predicate) {
        return removeFrom(list, null, predicate);
    }

    public static <K, V> Map<K, V> newMap() {
        return new HashMap<>();
    }

    public static <K, V> boolean isEmptyMap(Map<K, V> map) {
        return map == null || map.isEmpty();
    }

    public interface MapKeyGenerator<K, V> {
        K getKey(V value);
    }

    public interface MapVisitor<K, V> {
        void walk(K key, V value);
    }

    public interface MayStopMapVisitor<K, V> {
        boolean walk(K key, V value);
    }
}
