package com.weltezo.android.manager;

import com.weltezo.android.app.AppContext;

/**
 * App key for the speech service, chosen by build type.
 */
public class AppKeyConfig {

    /**
     * Chosen once when the class loads, so the debug flag must be settled before first access.
     */
    public static final String appKey = AppContext.isDebug() ? "YOUR_DEBUG_APP_KEY" : "YOUR_RELEASE_APP_KEY";
}
