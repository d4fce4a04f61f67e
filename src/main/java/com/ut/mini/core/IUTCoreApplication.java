/*
 * Callback the host supplies at initialization, giving request authentication, channel and app
 * version.
 */
package com.ut.mini.core;

import com.ut.mini.core.sign.IUTRequestAuthentication;

public interface IUTCoreApplication {

    public IUTRequestAuthentication getUTRequestAuthInstance();
    public String getUTChannel();
    public String getUTAppVersion();

}
