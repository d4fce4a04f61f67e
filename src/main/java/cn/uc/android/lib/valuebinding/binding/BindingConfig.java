/*
 * Holds two process-wide static settings, an exception handler and a background-thread warning
 * handler; each stays null until its setter is called, and the getters return whatever was last
 * set, without locking.
 */
package cn.uc.android.lib.valuebinding.binding;

import cn.uc.android.lib.valuebinding.util.BackgroundThreadWarning;
import cn.uc.android.lib.valuebinding.util.MvvmExceptionHandler;

public class BindingConfig {

    // 异常处理器
    private static MvvmExceptionHandler exceptionHandler;

    // 后台线程警告处理器
    private static BackgroundThreadWarning backgroundThreadWarning;

    public static void setExceptionHandler(MvvmExceptionHandler exceptionHandler) {
        BindingConfig.exceptionHandler = exceptionHandler;
    }

    /**
     * Returns null if setExceptionHandler has not been called yet, so callers must handle that
     * case.
     */
    public static MvvmExceptionHandler getExceptionHandler() {
        return BindingConfig.exceptionHandler;
    }

    public static void setBackgroundThreadWarning(BackgroundThreadWarning backgroundThreadWarning) {
        BindingConfig.backgroundThreadWarning = backgroundThreadWarning;
    }

    public static BackgroundThreadWarning getBackgroundThreadWarning() {
        return BindingConfig.backgroundThreadWarning;
    }
}
