package com.weltezo.android.module.other.constant;

import com.weltezo.android.app.AppContext;

/**
 * Both URLs are chosen once, when the class is initialised: under the weltezo.legal.url system
 * property when it is set, else from AppContext.isRelease().
 */
public class LegalUrls {
    public static final String PRIVACY_URL = System.getProperty("weltezo.legal.url") != null ? System.getProperty("weltezo.legal.url") + "/privacy" : AppContext.isRelease() ? "http://site.example/privacy":
            "http://site-test.example/privacy";
    public static final String USER_SLA_URL = System.getProperty("weltezo.legal.url") != null ? System.getProperty("weltezo.legal.url") + "/userSLA" : AppContext.isRelease() ? "http://site.example/userSLA":
            "http://site-test.example/userSLA";

}
