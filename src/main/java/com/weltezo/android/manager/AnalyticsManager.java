/*
 * Starts the Alibaba analytics stack for the process. It installs a log adapter, starts the
 * analytics core and the app monitor, and then registers the application with UTAnalytics. The
 * registration passes an IUTApplication that supplies the channel, the app version, request
 * authentication and the crash and log switches. The singleton holds no state of its own, so all
 * of its work happens in init.
 */
package com.weltezo.android.manager;

import android.app.Application;
import android.content.Context;

import com.alibaba.analytics.utils.Logger;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.util.AppVersionCache;
import com.weltezo.android.util.MarketChannelUtils;
import com.ut.mini.IUTApplication;
import com.ut.mini.UTAnalytics;
import com.ut.mini.core.sign.IUTRequestAuthentication;
import com.ut.mini.core.sign.UTSecurityThridRequestAuthentication;
import com.ut.mini.crashhandler.IUTCrashCaughtListner;
import com.ut.mini.internal.LogAdapter;

public class AnalyticsManager {
    private static AnalyticsManager instance;

    private AnalyticsManager() {

    }

    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null) {
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    /**
     * The steps run on the calling thread in this order: log adapter, core start, monitor init,
     * then UT registration.
     */
    public void init(Application application) {
        Logger2.info("init");
        // The callback captures the application context for the version lookup rather than the
        // Application argument.
        final Context context = application.getApplicationContext();
        Logger.setLogAdapter(new LogAdapter());
        com.alibaba.analytics.core.AnalyticsCore.getInstance().start();
        com.alibaba.mtl.appmonitor.AppMonitor.init();
        UTAnalytics.getInstance().setAppApplicationInstance(application, new IUTApplication() {
            @Override
            public boolean isUTCrashHandlerDisable() {
                // Returning false keeps the UT crash handler enabled, while isUTLogEnable below
                // turns UT logging off.
                return false;
            }

            @Override
            public boolean isUTLogEnable() {
                return false;
            }

            @Override
            public String getUTChannel() {
                return MarketChannelUtils.getMarketChannel();
            }

            @Override
            public String getUTAppVersion() {
                return AppVersionCache.getVersionName(context);
            }

            @Override
            public IUTRequestAuthentication getUTRequestAuthInstance() {
                // Request authentication is keyed by AppKeyConfig.APP_KEY, the same key
                // SecurityManager uses for signing and encryption.
                return new UTSecurityThridRequestAuthentication(AppKeyConfig.APP_KEY, "");
            }

            @Override
            public IUTCrashCaughtListner getUTCrashCraughtListener() {
                return null;
            }

            @Override
            public boolean isAliyunOsSystem() {
                return false;
            }
        });

    }


}
