/*
 * Immutable update message carrying a list of items to apply from a start position; it is built
 * only through of, and a negative index is rejected.
 */
package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

import java.util.List;

/**
 * 标识从起始位置开始的集合更新
 */
public class IndexedListUpdate implements IncrementalUpdate {

    public final int index;

    public final List items;

    /**
     * @param index 起始位置，必须不小于0
     * @param items ListBindings
     */
    public static IndexedListUpdate of(int index, List items) {
        return new IndexedListUpdate(index, items);
    }

    private IndexedListUpdate(int index, List items) {
        // Zero is accepted, and the list is stored as given, with no copy and no null check.
        if (index < 0) {
            throw new IllegalArgumentException("index must be >= 0");
        }
        this.index = index;
        this.items = items;
    }
}
