package cn.uc.android.library.easyipc;

/**
 * @param <T> type of argument(s)
 */
public interface IPCCallback<T> {

    /**
     * Single callback that receives a value of type T.
     */
    void onCallback(T args);
}
