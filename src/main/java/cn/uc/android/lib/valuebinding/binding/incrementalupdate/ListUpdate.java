/*
 * Immutable message carrying a list of items for a collection update; of stores the list as given,
 * null included, without copying.
 */
package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

import java.util.List;

/**
 * 标识集合数据的更新
 */
public class ListUpdate implements IncrementalUpdate {

    public final List items;

    /**
     * @param items ListBindings
     */
    public static ListUpdate of(List items) {
        return new ListUpdate(items);
    }

    private ListUpdate(List items) {
        this.items = items;
    }
}
