package cn.uc.android.lib.valuebinding.event;

/**
 * View事件包装方法
 */
public interface ViewEventWrapper<T> {

    /**
     * 绑定view与VM层之间的事件流
     *
     * @param eventName     自定义的事件名称
     * @param sender       具体view对象，例如文本变化对应的edit，点击响应对应的view对象等
     * @param handler VM层对事件的响应回调
     */
    void bindEvent(String eventName, T sender, BatchViewEventHandler handler);
}
