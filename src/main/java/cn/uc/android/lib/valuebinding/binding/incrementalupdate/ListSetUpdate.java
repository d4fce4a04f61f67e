/*
 * Immutable message carrying a list that replaces a collection's whole content; of stores the list
 * as given, with no copy and no null check.
 */
package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

import java.util.List;

/**
 * 标识为集合设置全部数据
 */
public class ListSetUpdate implements IncrementalUpdate {

    public final List items;

    /**
     * @param items ListBindings
     */
    public static ListSetUpdate of(List items) {
        return new ListSetUpdate(items);
    }

    private ListSetUpdate(List items) {
        this.items = items;
    }
}
