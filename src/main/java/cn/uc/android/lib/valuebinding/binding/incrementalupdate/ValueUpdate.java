/*
 * Immutable message wrapping one value, null allowed, created only through of.
 */
package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * 标识普通对象的更新
 */
public class ValueUpdate implements IncrementalUpdate {

    public final Object value;

    public static ValueUpdate of(Object value) {
        return new ValueUpdate(value);
    }

    private ValueUpdate(Object value) {
        this.value = value;
    }
}
