/*
 * Immutable message that replaces one value at one position and is built only through of; an index
 * of 0 or more is accepted, a negative index throws IllegalArgumentException, and the value may be
 * null.
 */
package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * 标识指定位置的单值更新
 */
public class IndexedValueUpdate implements IncrementalUpdate {

    public final int index;

    public final Object value;

    public static IndexedValueUpdate of(int index, Object value) {
        return new IndexedValueUpdate(index, value);
    }

    private IndexedValueUpdate(int index, Object value) {
        if (index < 0) {
            throw new IllegalArgumentException("index must be >= 0");
        }
        this.index = index;
        this.value = value;
    }
}
