// Stand-in for the Taobao ACCS SDK (com.taobao.accs.ACCSClient), which no registry serves. The client
// keeps its state in memory (app bound, bound user, requests sent) and answers every bind, unbind and
// send with success (200), through the app's IAppReceiver and the TaoBaseService registered for the
// service id, on the main thread. Everything that would go to the ACCS server passes through
// handOn(), the one place to connect it to a server.
package com.taobao.accs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taobao.accs.base.TaoBaseService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ACCSClient {
    private static final String TAG = "ACCSClient";
    private static final int CODE_SUCCESS = 200;

    private static final String BIND_APP = "bindApp";
    private static final String BIND_USER = "bindUser";
    private static final String UNBIND_USER = "unbindUser";
    private static final String SEND_DATA = "sendData";

    private static Context sContext;
    private static int sEnvironment;
    private static final Map<String, AccsClientConfig> sConfigs = new HashMap<>();
    private static final Map<String, ACCSClient> sClients = new HashMap<>();

    private final String tag;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, TaoBaseService> services = new HashMap<>();
    private final List<ACCSManager.AccsRequest> sentRequests = new ArrayList<>();
    private IAppReceiver receiver;
    private String ttid;
    private boolean appBound;
    private String userId;

    private ACCSClient(String tag) {
        this.tag = tag;
    }

    public static void setEnvironment(Context context, int environment) {
        sContext = context.getApplicationContext();
        sEnvironment = environment;
    }

    public static synchronized void init(Context context, AccsClientConfig config) throws AccsException {
        if (context == null || config == null || config.getAppKey() == null || config.getAppKey().length() == 0) {
            throw new AccsException("context, config and appKey are required");
        }
        sContext = context.getApplicationContext();
        sConfigs.put(config.getTag(), config);
        Log.i(TAG, "init env=" + sEnvironment + " " + config);
    }

    /**
     * The client for the tag given to init (created on first use).
     */
    public static synchronized ACCSClient getAccsClient(String tag) {
        ACCSClient client = sClients.get(tag);
        if (client == null) {
            client = new ACCSClient(tag);
            sClients.put(tag, client);
        }
        return client;
    }

    public void bindApp(String ttid, IAppReceiver receiver) {
        synchronized (this) {
            this.ttid = ttid;
            this.receiver = receiver;
        }
        handOn(BIND_APP, null, null);
    }

    public void bindUser(String userId) {
        handOn(BIND_USER, userId, null);
    }

    public void unbindUser() {
        handOn(UNBIND_USER, null, null);
    }

    /**
     * @return the request's dataId
     */
    public String sendData(ACCSManager.AccsRequest request) {
        handOn(SEND_DATA, request.userId, request);
        return request.dataId;
    }

    // ---------- what the stand-in kept, for a test or a run to read

    public synchronized boolean isAppBound() {
        return appBound;
    }

    public synchronized String getBoundUserId() {
        return userId;
    }

    public synchronized List<ACCSManager.AccsRequest> getSentRequests() {
        return new ArrayList<>(sentRequests);
    }

    // ---------- the one place a command leaves the client

    /**
     * Carries out a command. For now the client answers it itself, with success.
     */
    private void handOn(final String command, final String user, final ACCSManager.AccsRequest request) {
        final IAppReceiver appReceiver;
        synchronized (this) {
            appReceiver = receiver;
            switch (command) {
                case BIND_APP:
                    appBound = true;
                    break;
                case BIND_USER:
                    userId = user;
                    break;
                case UNBIND_USER:
                    userId = null;
                    break;
                case SEND_DATA:
                    sentRequests.add(request);
                    break;
                default:
            }
        }
        Log.i(TAG, "[" + tag + "] " + command + (user != null ? " userId=" + user : "")
                + (request != null ? " serviceId=" + request.serviceId + " dataId=" + request.dataId
                + " data=" + (request.data != null ? new String(request.data) : "null") : "")
                + (BIND_APP.equals(command) ? " ttid=" + ttid : ""));
        if (appReceiver == null) {
            return;
        }
        handler.post(() -> {
            switch (command) {
                case BIND_APP:
                    appReceiver.onBindApp(CODE_SUCCESS);
                    Map<String, String> all = appReceiver.getAllServices();
                    if (all != null) {
                        for (String serviceId : all.keySet()) {
                            TaoBaseService service = service(appReceiver, serviceId);
                            if (service != null) {
                                service.onBind(serviceId, CODE_SUCCESS, new TaoBaseService.ExtraInfo());
                            }
                        }
                    }
                    break;
                case BIND_USER:
                    appReceiver.onBindUser(user, CODE_SUCCESS);
                    break;
                case UNBIND_USER:
                    appReceiver.onUnbindUser(CODE_SUCCESS);
                    break;
                case SEND_DATA:
                    appReceiver.onSendData(request.dataId, CODE_SUCCESS);
                    TaoBaseService service = service(appReceiver, request.serviceId);
                    if (service != null) {
                        service.onSendData(request.serviceId, request.dataId, CODE_SUCCESS, new TaoBaseService.ExtraInfo());
                    }
                    break;
                default:
            }
        });
    }

    /**
     * The service the app registered for the id, created once.
     */
    private TaoBaseService service(IAppReceiver appReceiver, String serviceId) {
        synchronized (services) {
            TaoBaseService service = services.get(serviceId);
            if (service == null && sContext != null) {
                String className = appReceiver.getService(serviceId);
                if (className == null) {
                    return null;
                }
                try {
                    service = TaoBaseService.create(sContext, className);
                    services.put(serviceId, service);
                } catch (ReflectiveOperationException | ClassCastException e) {
                    Log.e(TAG, "cannot create service " + className, e);
                }
            }
            return service;
        }
    }
}
