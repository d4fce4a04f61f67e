package cn.uc.android.lib.valuebinding.event;

/**
 * VM层事件处理
 */
public interface VmEventHandler<T> {

    /**
     * 处理事件
     *
     * @param eventData VM层触发的事件所携带的数据
     */
    void onEvent(T eventData);
}
