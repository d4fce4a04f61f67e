/*
 * Callback interface that receives a warning message as a string.
 */
package cn.uc.android.lib.valuebinding.util;

public interface BackgroundThreadWarning {

    void warn(String msg);
}
