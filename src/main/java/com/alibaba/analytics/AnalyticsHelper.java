/*
 * Connects this side of the analytics module to the remote analytics implementation and wraps each
 * remote call in a Runnable. init subscribes to event 103; when the event arrives, its binder pool
 * parameter is asked for the binder registered under the IAnalyticsImpl class name, and the result
 * is kept in the shared static field. Each factory captures its arguments and returns a task that
 * reads that field when it runs, not when it is created. Six tasks catch any Throwable, six catch
 * only RemoteException, and three send RemoteException to AnalyticsMgr and log anything else.
 */
package com.alibaba.analytics;

import android.os.IBinder;
import android.os.RemoteException;

import com.alibaba.analytics.event.EventCenter;
import com.alibaba.analytics.event.EventResult;
import com.alibaba.analytics.event.EventSubscriber;
import com.alibaba.analytics.event.IEvent;
import com.alibaba.analytics.event.ThreadMode;
import com.alibaba.analytics.utils.Logger;

import java.util.Map;

class AnalyticsHelper {

    // Remote analytics interface, set once the binder pool event (103) arrives.
    private static IAnalyticsAidlInterface iAnalytics;

    /**
     * Until the handler below has stored an interface, every task returned by this class returns
     * without calling anything.
     */
    static void init() {
        Logger.debug("AnalyticsHelper", "init");
        EventCenter.getInstance().subscribe(103, new EventSubscriber() {
            @Override
            public EventResult handleEvent(IEvent aEvent) {
                try {
                    // A parameter of another type throws ClassCastException, which the catch turns
                    // into FAILURE, the same result as a null pool.
                    IBinderPoolAidlInterface iBinderPool = (IBinderPoolAidlInterface) aEvent.getParam();
                    if (iBinderPool == null) {
                        return EventResult.FAILURE;
                    } else {
                        // The argument is a class name that IBinderPoolImpl loads by reflection
                        // and instantiates, so it has to match the fully qualified name of
                        // IAnalyticsImpl.
                        IBinder aiBinder = iBinderPool.queryBinder("com.alibaba.analytics.IAnalyticsImpl");
                        // asInterface maps a null binder to null, so a failed lookup leaves the
                        // field null and the tasks stay inert while the handler still returns
                        // SUCCESS; a later event 103 overwrites the field.
                        iAnalytics = IAnalyticsAidlInterface.Stub.asInterface(aiBinder);
                        Logger.debug("AnalyticsHelper", "iAnalytics", iAnalytics);
                    }
                } catch (Throwable t) {
                    Logger.error("AnalyticsHelper", t);
                    return EventResult.FAILURE;
                }
                return EventResult.SUCCESS;
            }

            @Override
            public ThreadMode getThreadMode() {
                return ThreadMode.CurrentThread;
            }
        });
    }

    /**
     * On the service side _isThirdKey picks the signing scheme, and _isDebug is only passed on
     * when _isThirdKey is false.
     */
    static Runnable authTask(final boolean _isThirdKey, final boolean _isDebug, final String _key, final String _secret) {
        return new Runnable() {
            @Override
            public void run() {
                // The field is checked when the task executes, so a task run before event 103 has
                // been handled is dropped, not retried.
                if (isServiceMissing()) return;

                try {
                    iAnalytics.setRequestAuthInfo(_isThirdKey, _isDebug, _key, _secret);
                } catch (Throwable t) {
                    Logger.error("AnalyticsHelper", t);
                }
            }
        };

    }

    static Runnable appVersionTask(final String aAppVersion) {
        return new Runnable() {
            @Override
            public void run() {
                if (isServiceMissing()) return;

                try {
                    iAnalytics.setAppVersion(aAppVersion);
                } catch (Throwable t) {
                    Logger.error("AnalyticsHelper", t);
                }
            }
        };
    }

    static Runnable channelTask(final String aChannel) {
        return new Runnable() {
            @Override
            public void run() {
                if (isServiceMissing()) return;

                try {
                    iAnalytics.setChannel(aChannel);
                } catch (Throwable t) {
                    Logger.error("AnalyticsHelper", t);
                }
            }
        };
    }

    static Runnable userAccountTask(final String usernick, final String userid, final String usersex) {
        return new Runnable() {
            @Override
            public void run() {
                if (isServiceMissing()) return;

                try {
                    iAnalytics.updateUserAccount(usernick, userid, usersex);
                } catch (Throwable t) {
                    Logger.error("AnalyticsHelper", t);
                }
            }
        };
    }

    /**
     * Only the map reference is captured, so changes made to the map before the task runs are what
     * gets sent.
     */
    static Runnable transferLogTask(final Map<String, String> aLogMap) {
        return new Runnable() {

            @Override
            public void run() {
                if (isServiceMissing()) return;

                // transferLog, onSwitchBackground and onSwitchForeground pass RemoteException to
                // AnalyticsMgr.handleRemoteException, and any other Throwable is only logged.
                try {
                    iAnalytics.transferLog(aLogMap);
                } catch (RemoteException exception) {
                    AnalyticsMgr.handleRemoteException(exception);
                } catch (Throwable t) {
                    Logger.error("AnalyticsHelper", t);
                }
            }
        };
    }

    static Runnable switchBackgroundTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (isServiceMissing()) return;

                try {
                    iAnalytics.onSwitchBackground();
                } catch (RemoteException exception) {
                    AnalyticsMgr.handleRemoteException(exception);
                } catch (Throwable t) {
                    Logger.error("AnalyticsHelper", t);
                }
            }
        };
    }

    static Runnable switchForegroundTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (isServiceMissing()) return;

                try {
                    iAnalytics.onSwitchForeground();
                } catch (RemoteException exception) {
                    AnalyticsMgr.handleRemoteException(exception);
                } catch (Throwable t) {
                    Logger.error("AnalyticsHelper", t);
                }
            }
        };
    }

    /**
     * The service merges these entries into the existing session properties; a key already present
     * takes the new value.
     */
    static Runnable sessionPropertiesTask(final Map<String, String> properties) {
        return new Runnable() {
            @Override
            public void run() {
                if (isServiceMissing()) return;

                try {
                    iAnalytics.updateSessionProperties(properties);
                } catch (Throwable t) {
                    Logger.error("AnalyticsHelper", t);
                }
            }
        };
    }

    /**
     * Unlike sessionPropertiesTask, the service replaces the whole property map with this one.
     */
    static Runnable setSessionPropertiesTask(final Map<String, String> properties) {
        return new Runnable() {
            @Override
            public void run() {
                if (isServiceMissing()) return;

                try {
                    // Only RemoteException is caught here and in the five tasks below, so any
                    // other Throwable reaches whatever runs the task.
                    iAnalytics.setSessionProperties(properties);
                } catch (RemoteException exception) {
                    Logger.error("AnalyticsHelper", exception);
                }
            }
        };
    }

    /**
     * On the service side this ends the session and then resets the session properties to an empty
     * map.
     */
    static Runnable sessionTimeOutTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (isServiceMissing()) return;

                try {
                    iAnalytics.sessionTimeOut();
                } catch (RemoteException exception) {
                    Logger.error("AnalyticsHelper", exception);
                }
            }
        };
    }

    /**
     * The service applies the flag both to CoreContext and to Logger.
     */
    static Runnable turnOnDebugTask(final boolean debugDebug) {
        return new Runnable() {
            @Override
            public void run() {
                if (isServiceMissing()) return;

                try {
                    iAnalytics.turnOnDebug(debugDebug);
                } catch (Throwable t) {
                    Logger.error("AnalyticsHelper", t);
                }
            }
        };
    }

    static Runnable turnOnRealTimeDebugTask(final Map<String, String> aLogMap) {
        return new Runnable() {
            @Override
            public void run() {
                if (isServiceMissing()) return;

                try {
                    iAnalytics.turnOnRealTimeDebug(aLogMap);
                } catch (RemoteException exception) {
                    Logger.error("AnalyticsHelper", exception);
                }
            }
        };
    }

    static Runnable turnOffRealTimeDebugTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (isServiceMissing()) return;

                try {
                    iAnalytics.turnOffRealTimeDebug();
                } catch (RemoteException exception) {
                    Logger.error("AnalyticsHelper", exception);
                }
            }
        };
    }

    /**
     * The service answers this by posting a custom upload event to UploadManager.
     */
    static Runnable dispatchLocalHitsTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (isServiceMissing()) return;

                try {
                    iAnalytics.dispatchLocalHits();
                } catch (RemoteException exception) {
                    Logger.error("AnalyticsHelper", exception);
                }
            }
        };
    }

    /**
     * The service calls store() on the store held by StoreManager.
     */
    static Runnable saveCacheDataTask() {
        return new Runnable() {
            @Override
            public void run() {
                if (isServiceMissing()) return;

                try {
                    iAnalytics.saveCacheDataToLocal();
                } catch (RemoteException exception) {
                    Logger.error("AnalyticsHelper", exception);
                }
            }
        };
    }

    /**
     * This is the only gate every task uses. It tests whether an interface was ever stored, not
     * whether the remote side is still reachable.
     */
    private static boolean isServiceMissing() {
        return iAnalytics == null;
    }

}
