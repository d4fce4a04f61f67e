/*
 * Immutable message carrying one value whose index is always -1, because the private constructor
 * is reached only from of; the value may be null.
 */
package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * 标识带数据的更新事件（位置固定为-1）
 */
public class ValueOnlyUpdate implements IncrementalUpdate {

    public final Object value;

    public final int index;

    public static ValueOnlyUpdate of(Object value) {
        return new ValueOnlyUpdate(-1, value);
    }

    private ValueOnlyUpdate(int index, Object value) {
        this.index = index;
        this.value = value;
    }
}
