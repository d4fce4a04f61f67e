/*
 * CrashHandler calls onCrash with each uncaught exception and its thread.
 */
package com.alibaba.analytics.utils;

public interface CrashListener {
    void onCrash(Thread t, Throwable e);
}
