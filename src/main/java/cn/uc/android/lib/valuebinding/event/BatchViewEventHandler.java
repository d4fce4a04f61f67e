package cn.uc.android.lib.valuebinding.event;

/**
 * View层派发事件给ViewModel
 */
public interface BatchViewEventHandler<T> {

    /**
     *
     * @param eventName view与VM层自定义的事件名称
     * @param sender VM层提供给View的被绑定对象（用于获取如Model、position等相关信息）
     * @param eventData view层事件所关联的数据，根据绑定view的不同，也有不同的数据类型
     */
    void onViewEvent(String eventName, T sender, Object eventData);
}
