/*
 * Callback interface that receives a Throwable passed in for handling.
 */
package cn.uc.android.lib.valuebinding.util;

public interface MvvmExceptionHandler {

    void catchException(Throwable throwable);
}
