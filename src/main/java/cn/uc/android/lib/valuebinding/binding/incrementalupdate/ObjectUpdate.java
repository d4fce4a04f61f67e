/*
 * Immutable message wrapping one arbitrary value, which may be null, and created only through of.
 */
package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * 标识普通对象的更新
 */
public class ObjectUpdate implements IncrementalUpdate {

    public final Object value;

    public static ObjectUpdate of(Object value) {
        return new ObjectUpdate(value);
    }

    private ObjectUpdate(Object value) {
        this.value = value;
    }
}
