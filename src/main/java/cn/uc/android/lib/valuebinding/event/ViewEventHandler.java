package cn.uc.android.lib.valuebinding.event;

/**
 * ViewModel层对于View事件的处理
 */
public interface ViewEventHandler<T> {

    /**
     * 通知ViewModel View发生了某个事件
     * @param sender View层绑定时提供给ViewModel的某个对象（用于获取如Model、position等相关信息）
     * @param eventData View层事件关联的某些数据，如改变的字符、对应的Model等信息
     */
    void onViewEvent(T sender, Object eventData);
}
