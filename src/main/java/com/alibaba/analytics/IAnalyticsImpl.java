/*
 * Serves the analytics calls that arrive through IAnalyticsAidlInterface by forwarding each one to
 * the core singletons: CoreContext for settings, debug flags and session properties, plus
 * SessionManager, BackgroundTrigger, UploadManager and StoreManager. Every public method wraps its
 * body in a catch of Throwable that only logs, so none of them throws RemoteException itself. Logs
 * take the longest path: transferLog makes sure CoreContext is initialised and filters the map
 * through ConfigManager, and process then publishes a copy as event 204 and adds a LogRecord to
 * the store.
 */
package com.alibaba.analytics;

import android.os.RemoteException;

import com.alibaba.analytics.core.CoreContext;
import com.alibaba.analytics.core.session.SessionManager;
import com.alibaba.analytics.core.config.ConfigManager;
import com.alibaba.analytics.core.model.LogRecord;
import com.alibaba.analytics.core.store.StoreManager;
import com.alibaba.analytics.core.upload.UploadManager;
import com.alibaba.analytics.event.AnalyticsEvent;
import com.alibaba.analytics.event.EventCenter;
import com.alibaba.analytics.event.EventFactory;
import com.alibaba.analytics.utils.BackgroundTrigger;
import com.alibaba.analytics.utils.Logger;
import com.ut.mini.core.sign.IUTRequestAuthentication;
import com.ut.mini.core.sign.UTBaseRequestAuthentication;
import com.ut.mini.core.sign.UTSecurityThridRequestAuthentication;

import java.util.HashMap;
import java.util.Map;

/**
 * IBinderPoolImpl.queryBinder creates this class by reflection through its implicit public
 * no-argument constructor, so the class needs a public no-argument constructor or that lookup
 * returns null.
 */
public class IAnalyticsImpl extends IAnalyticsAidlInterface.Stub {

    private static final String TAG = "IAnalyticsImpl";

    @Override
    public void setRequestAuthInfo(boolean _isThirdKey, boolean _isDebug, String _key, String _secret) throws RemoteException {
        try {
            IUTRequestAuthentication requestAuthentication = null;
            if (_isThirdKey) {
                requestAuthentication = new UTSecurityThridRequestAuthentication(_key, _secret);
            } else {
                requestAuthentication = new UTBaseRequestAuthentication(_key, _secret, _isDebug);
            }
            CoreContext.getInstance().setRequestAuthentication(requestAuthentication);
        } catch (Throwable t) {
            Logger.error(TAG, t);
        }
    }

    @Override
    public void setAppVersion(String appVersion) throws RemoteException {
        try {
            CoreContext.getInstance().setAppVersion(appVersion);
        } catch (VerifyError error) {
            Logger.error(TAG, error);
        } catch (Throwable t) {
            Logger.error(TAG, t);
        }
    }

    @Override
    public void setChannel(String channel) throws RemoteException {
        try {
            CoreContext.getInstance().setChannel(channel);
        } catch (VerifyError error) {
            Logger.error(TAG, error);
        } catch (Throwable t) {
            Logger.error(TAG, t);
        }
    }

    @Override
    public void updateUserAccount(String usernick, String userid, String usersex) throws RemoteException {
        try {
            CoreContext.getInstance().updateUserAccount(usernick, userid, usersex);
        } catch (VerifyError error) {
            Logger.error(TAG, error);
        } catch (Throwable t) {
            Logger.error(TAG, t);
        }
    }

    @Override
    public void transferLog(Map aLogMap) throws RemoteException {
        try {
            // CoreContext is initialised lazily with the AnalyticsMgr context, so a log that
            // arrives before initUT still sets up the core, even when the map is null.
            if (!CoreContext.getInstance().isInited()) {
                CoreContext.getInstance().init(AnalyticsMgr.getContext());
            }

            if (aLogMap == null) {
                return;
            }

            // A log that ConfigManager rejects is reported at info level and never stored.
            if (ConfigManager.getInstance().isLogAllowed(aLogMap)) {
                process(aLogMap);
            } else {
                Logger.info("log discard", "aLogMap", aLogMap);
            }
        } catch (VerifyError error) {
            Logger.error(TAG, error);
        } catch (Throwable t) {
            Logger.error(TAG, t);
        }
    }

    @Override
    public void onSwitchBackground() throws RemoteException {
        try {
            Logger.debug(TAG, "onSwitchBackground");
            BackgroundTrigger.setForeground(false);
        } catch (VerifyError error) {
            Logger.error(TAG, error);
        } catch (Throwable t) {
            Logger.error(TAG, t);
        }
    }

    @Override
    public void onSwitchForeground() throws RemoteException {
        try {
            Logger.debug(TAG, "onSwitchForeground");
            BackgroundTrigger.setForeground(true);
        } catch (VerifyError error) {
            Logger.error(TAG, error);
        } catch (Throwable t) {
            Logger.error(TAG, t);
        }
    }

    @Override
    public void updateSessionProperties(Map properties) throws RemoteException {
        try {
            // Merges rather than replaces: a fresh map takes the old properties first and the new
            // ones second, so the new value wins on a key clash, e.g. old {a=1,b=2} and new {b=3}
            // give {a=1,b=3}; a null on either side is skipped.
            Map<String, String> oldProperties = CoreContext.getInstance().getSessionProperties();

            Map<String, String> sessionProperties = new HashMap<String, String>();
            if (oldProperties != null) {
                sessionProperties.putAll(oldProperties);
            }

            if (properties != null) {
                sessionProperties.putAll(properties);
            }
            // A new map object is stored, not the one returned by getSessionProperties.
            CoreContext.getInstance().setSessionProperties(sessionProperties);
        } catch (VerifyError error) {
            Logger.error(TAG, error);
        } catch (Throwable t) {
            Logger.error(TAG, t);
        }
    }

    @Override
    public void setSessionProperties(Map properties) throws RemoteException {
        try {
            // The map is passed on as given, null included, with no merge.
            CoreContext.getInstance().setSessionProperties(properties);
        } catch (VerifyError error) {
            Logger.error(TAG, error);
        } catch (Throwable t) {
            Logger.error(TAG, t);
        }
    }

    @Override
    public void sessionTimeOut() throws RemoteException {
        try {
            Logger.debug(TAG, "sessionTimeOut");
            // The session is ended first, and then the properties are reset to an empty map so the
            // old session's values do not carry over.
            SessionManager.getInstance().sessionTimeOut();
            setSessionProperties(new HashMap<String, String>());
        } catch (VerifyError error) {
            Logger.error(TAG, error);
        } catch (Throwable t) {
            Logger.error(TAG, t);
        }
    }

    @Override
    public void turnOnDebug(boolean debugDebug) throws RemoteException {
        try {
            // This sets the core debug flag and the logger, while enableLog below changes only the
            // logger.
            CoreContext.getInstance().turnOnDebug(debugDebug);
            Logger.setDebug(debugDebug);
        } catch (Throwable t) {
            Logger.error(TAG, t);
        }
    }

    @Override
    public void enableLog(boolean enable) throws RemoteException {
        try {
            Logger.setDebug(enable);
        } catch (Throwable t) {
            Logger.error(TAG, t);
        }
    }

    @Override
    public void turnOnRealTimeDebug(Map aLogMap) throws RemoteException {
        try {
            CoreContext.getInstance().turnOnRealTimeDebug(aLogMap);
        } catch (Throwable t) {
            Logger.error(TAG, t);
        }
    }

    @Override
    public void turnOffRealTimeDebug() throws RemoteException {
        try {
            CoreContext.getInstance().turnOffRealTimeDebug();
        } catch (Throwable t) {
            Logger.error(TAG, t);
        }
    }

    @Override
    public void dispatchLocalHits() throws RemoteException {
        try {
            UploadManager.getInstance().postCustomUploadEvent();
        } catch (Throwable t) {
            Logger.error(TAG, t);
        }
    }

    @Override
    public void saveCacheDataToLocal() throws RemoteException {
        try {
            StoreManager.getInstance().getStore().store();
        } catch (Throwable t) {
            Logger.error(TAG, t);
        }
    }

    // Hands a copy of the log to subscribers of event 204, then stores it.
    private void process(Map<String, String> aLogMap) {

        if (aLogMap == null) {
            return;
        }

        // The copy is made only when something subscribes to 204, so in the usual case no extra
        // map is built; subscribers get a map object separate from the one kept in the LogRecord.
        if (EventCenter.getInstance().isSubscribed(204)) {

            Map<String, String> logMap = new HashMap<String, String>();
            logMap.putAll(aLogMap);

            AnalyticsEvent event = EventFactory.createEvent(204, logMap);
            EventCenter.getInstance().postEvent(event);
        }

        // The record is stored whether or not the event was posted.
        LogRecord record = new LogRecord(aLogMap);
        StoreManager.getInstance().getStore().add(record);
    }

}
