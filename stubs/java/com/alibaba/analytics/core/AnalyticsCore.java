// Stand-in for the analytics SDK's core start-up call, which no registry serves (the app called it by a
// minified name right after installing the log adapter). It only records that the core was started.
package com.alibaba.analytics.core;

import com.alibaba.analytics.utils.Logger;

public class AnalyticsCore {
    private static final AnalyticsCore sInstance = new AnalyticsCore();
    private volatile boolean started;

    private AnalyticsCore() {
    }

    public static AnalyticsCore getInstance() {
        return sInstance;
    }

    public void start() {
        started = true;
        Logger.info("AnalyticsCore", "started");
    }

    public boolean isStarted() {
        return started;
    }
}
