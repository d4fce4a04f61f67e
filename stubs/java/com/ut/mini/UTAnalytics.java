// Stand-in for the UT analytics SDK (com.ut.mini.UTAnalytics), which no registry serves. It keeps the
// application callback it is given, watches the activities so their pages appear and disappear, and
// hands out the one tracker, which keeps and logs what it is sent:
// UTAnalytics.getInstance().getDefaultTracker().getSentEvents().
package com.ut.mini;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.ut.mini.core.sign.IUTRequestAuthentication;

public class UTAnalytics {
    private static final String TAG = "UTAnalytics";
    private static final UTAnalytics sInstance = new UTAnalytics();

    private final UTTracker defaultTracker = new UTTracker(this);
    private IUTApplication callback;
    private IUTRequestAuthentication authentication;
    private Application application;

    private UTAnalytics() {
    }

    public static UTAnalytics getInstance() {
        return sInstance;
    }

    /**
     * Registers the activity watcher once per application (a host that makes a new application, as
     * each Robolectric test does, gets it again); each call keeps the newest callback.
     */
    public synchronized void setAppApplicationInstance(Application application, IUTApplication callback) {
        this.callback = callback;
        this.authentication = callback != null ? callback.getUTRequestAuthInstance() : null;
        Log.i(TAG, "setAppApplicationInstance appkey=" + (authentication != null ? authentication.getAppkey() : null));
        if (application != null && application != this.application) {
            this.application = application;
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity activity) {
                    defaultTracker.appear(activity, false);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    defaultTracker.pageDisAppear(activity);
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                }
            });
        }
    }

    public UTTracker getDefaultTracker() {
        return defaultTracker;
    }

    // The app says channel and version are asked for when needed, not copied at init.
    String getChannel() {
        IUTApplication app;
        synchronized (this) {
            app = callback;
        }
        return app != null ? app.getUTChannel() : null;
    }

    String getAppVersion() {
        IUTApplication app;
        synchronized (this) {
            app = callback;
        }
        return app != null ? app.getUTAppVersion() : null;
    }
}
