/*
 * Holds a process-wide Context in static fields, also keeping it as an Application when the given
 * context is one.
 */
package com.au.beldelix.app;

import android.app.Application;
import android.content.Context;

public class AppContext {
    private static Context appContext = null;
    private static Application application = null;

    public static void setContext(Context ctx) {
        appContext = ctx;
        if (appContext instanceof Application) {
            application = (Application) appContext;
        }
    }
}
