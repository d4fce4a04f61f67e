package com.weltezo.android.manager;

import com.weltezo.android.app.AppContext;

/**
 * App keys for request signing and the SDKs, chosen by build type.
 */
public class AppKeyConfig {

    /**
     * Chosen once when the class loads, so the debug flag must be settled before first access.
     */
    public static final String appKey = AppContext.isDebug() ? "YOUR_DEBUG_APP_KEY" : "YOUR_RELEASE_APP_KEY";

    /**
     * The same key under its constant-style name: the security guard signs and encrypts with it
     * (SignatureInterceptor logs it as the appid), and the analytics request authentication uses it.
     */
    public static final String APP_KEY = appKey;

    /**
     * App key the ACCS push channel registers with.
     */
    public static final String ACCS_APP_KEY = AppContext.isDebug() ? "YOUR_DEBUG_ACCS_APP_KEY" : "YOUR_RELEASE_ACCS_APP_KEY";
}
