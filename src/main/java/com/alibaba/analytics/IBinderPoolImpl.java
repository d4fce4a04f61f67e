/*
 * Serves the binder pool. initUT initialises CoreContext with the AnalyticsMgr context, and
 * queryBinder turns a class name into a new binder instance, which is how AnalyticsHelper obtains
 * IAnalyticsImpl.
 */
package com.alibaba.analytics;

import android.os.IBinder;
import android.os.RemoteException;

import com.alibaba.analytics.core.CoreContext;
import com.alibaba.analytics.utils.Logger;

import java.lang.reflect.Constructor;

public class IBinderPoolImpl extends IBinderPoolAidlInterface.Stub {

    private static final String TAG = "IBinderPoolImpl";

    @Override
    public void initUT() throws RemoteException {
        Logger.debug(TAG, "initUT start");
        CoreContext.getInstance().init(AnalyticsMgr.getContext());
        Logger.debug(TAG, "initUT end");
    }

    @Override
    public IBinder queryBinder(String binderName) throws RemoteException {
        IBinder iBinder = null;
        try {
            // If the class is missing, is not an IBinder, or has no public no-argument
            // constructor, the warning is logged and null is returned; each successful call builds
            // a new instance.
            Class<? extends IBinder> binderClass = Class.forName(binderName, false, IBinderPoolImpl.class.getClassLoader())
                    .asSubclass(IBinder.class);
            Constructor<? extends IBinder> constructor = binderClass.getConstructor();
            iBinder = constructor.newInstance();
        } catch (Throwable t) {
            Logger.warn(TAG, t);
        }

        return iBinder;
    }

}
