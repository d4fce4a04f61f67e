/*
 * Result of BaseViewModel.tryBinding, holding the InvalidInitialValueException that stopped the
 * group of binds, or null when every bind completed.
 */
package cn.uc.android.lib.valuebinding.mvvm;

/**
 * {@link BaseViewModel#tryBinding(BaseViewModel.GroupBindingListener)}调用返回对象
 */
public class TryBinding {

    private Throwable error;

    TryBinding(Throwable error) {
        this.error = error;
    }

    /**
     * 绑定异常时回调
     */
    public interface ExceptionHandler {

        void onException(Throwable error);
    }
}
