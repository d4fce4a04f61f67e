/*
 * Immutable message naming a span of list positions by two bounds; of builds it, and each bound is
 * checked on its own, so a negative value in either one throws.
 */
package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * 标识指定区间的更新（列表）
 */
public class RangeUpdate<T> implements IncrementalUpdate {

    public final int fromIndex;

    public final int toIndex;

    /**
     * Neither field uses T, and the raw return type lets callers assign the result to any
     * RangeUpdate.
     */
    public static <T> RangeUpdate of(int fromIndex, int toIndex) {
        return new RangeUpdate<>(fromIndex, toIndex);
    }

    private RangeUpdate(int fromIndex, int toIndex) {
        if (fromIndex < 0 || toIndex < 0) {
            throw new IllegalArgumentException("fromIndex and toIndex must be >= 0");
        }
        this.fromIndex = fromIndex;
        this.toIndex = toIndex;
    }
}
