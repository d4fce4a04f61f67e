// Stand-in for the UT analytics SDK (com.ut.mini.IUTApplication), which no registry serves: what the app
// tells UTAnalytics about itself.
package com.ut.mini;

import com.ut.mini.core.sign.IUTRequestAuthentication;
import com.ut.mini.crashhandler.IUTCrashCaughtListner;

public interface IUTApplication {
    boolean isUTCrashHandlerDisable();

    boolean isUTLogEnable();

    String getUTChannel();

    String getUTAppVersion();

    IUTRequestAuthentication getUTRequestAuthInstance();

    IUTCrashCaughtListner getUTCrashCraughtListener();

    boolean isAliyunOsSystem();
}
