// Stand-in for the Alibaba app-monitor SDK's start-up call (com.alibaba.mtl.appmonitor), which no
// registry serves (the app called it by a minified name while setting up analytics). It only records
// that monitoring was started.
package com.alibaba.mtl.appmonitor;

import android.util.Log;

public class AppMonitor {
    private static volatile boolean sInitialized;

    private AppMonitor() {
    }

    public static void init() {
        sInitialized = true;
        Log.i("AppMonitor", "init");
    }

    public static boolean isInitialized() {
        return sInitialized;
    }
}
