/*
 * Update event for one child item, carrying either a ready display value in data or a
 * SingleValueUpdater that produces one, plus an optional position and name; no factory fills both
 * data and updater. ofUpdater rejects a negative index, a null name and a null updater. ofData and
 * ofIndexedValue move an updater passed as data into the updater field. ofValue marks an
 * unpositioned value with index -1 and no name.
 */
package cn.uc.android.lib.valuebinding.binding.incrementalupdate;

/**
 * 子项更新事件/处理器
 */
public class UpdateSingle<T> implements IncrementalUpdate {

    public final String name;

    public final int index;

    public final SingleValueUpdater<T> updater;

    public final Object data;

    public static <T> UpdateSingle ofUpdater(int index, String name, SingleValueUpdater<T> updater) {
        if (index < 0) {
            throw new IllegalArgumentException("Invalid index: " + index);
        }
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        if (updater == null) {
            throw new IllegalArgumentException("updater cannot be null");
        }
        return new UpdateSingle<>(index, name, null, updater);
    }

    public static UpdateSingle ofData(int index, String name, Object data) {
        // The updater test comes before the null test, so null data throws while an updater is
        // accepted. Index and name are stored unchecked, so ofIndexedValue(2, "x") yields index 2,
        // a null name and data "x".
        if (data instanceof SingleValueUpdater) {
            return new UpdateSingle<>(index, name, null, (SingleValueUpdater) data);
        }
        if (data == null) {
            throw new IllegalArgumentException("data cannot be null");
        }
        return new UpdateSingle<>(index, name, data, null);
    }

    private UpdateSingle(int index, String name, Object data, SingleValueUpdater<T> updater) {
        this.index = index;
        this.name = name;
        this.data = data;
        this.updater = updater;
    }

    /**
     * No checks are made, so null data yields an event that holds neither data nor an updater.
     */
    public static <T> UpdateSingle ofValue(Object data) {
        return new UpdateSingle<T>(-1, null, data, null);
    }

    /**
     * Repeats ofData's updater branch without a name; any other value goes through ofData, where
     * null throws.
     */
    public static <T> UpdateSingle ofIndexedValue(int index, Object data) {
        if (data instanceof SingleValueUpdater) {
            return new UpdateSingle<>(index, null, null, (SingleValueUpdater) data);
        } else {
            return ofData(index, null, data);
        }
    }

    /**
     * 单个子项更新回调
     *
     * @param <T> 子项类型
     */
    public interface SingleValueUpdater<T> {

        /**
         * 通知获取仅需要显示的数据
         *
         * @return 供显示的数据实体
         */
        Object onUpdate(T data);
    }
}
