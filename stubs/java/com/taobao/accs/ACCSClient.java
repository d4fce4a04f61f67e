// Stand-in for the Taobao ACCS SDK (com.taobao.accs.ACCSClient), which no registry serves. The client
// keeps its state in memory (app bound, bound user, requests sent). Everything that would go to the
// ACCS server passes through handOn(): it goes, in order, to the app's server stand-in (ServerLink,
// its /accs/ channel), whose answer code comes back through the app's IAppReceiver and the
// TaoBaseService registered for the service id, on the main thread. While a user is bound, a
// background long poll brings down the data the server has for this client and hands it to the
// service of its service id (onData). When the server can't be reached, or there is no server
// address, the answer is a failure (ServerLink.NETWORK_ERROR), told after a while as a network does.
package com.taobao.accs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.taobao.accs.base.TaoBaseService;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
    // this client's connection at the server, and the one thread that carries its commands in order
    private final String connectionId = UUID.randomUUID().toString();
    private final ExecutorService link = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "accs-link");
        t.setDaemon(true);
        return t;
    });
    private Thread poller;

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
     * Carries out a command: notes it, hands it to the server and tells the app the answer.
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
        final Map<String, String> all = BIND_APP.equals(command) ? appReceiver.getAllServices() : null;
        link.execute(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("conn", connectionId);
            if (BIND_APP.equals(command)) {
                body.addProperty("ttid", ttid);
                JsonArray ids = new JsonArray();
                if (all != null) {
                    for (String id : all.keySet()) {
                        ids.add(id);
                    }
                }
                body.add("services", ids);
            } else if (BIND_USER.equals(command)) {
                body.addProperty("userId", user);
            } else if (SEND_DATA.equals(command)) {
                body.addProperty("userId", request.userId);
                body.addProperty("serviceId", request.serviceId);
                body.addProperty("dataId", request.dataId);
                body.addProperty("data", request.data != null ? new String(request.data, StandardCharsets.UTF_8) : null);
            }
            int code = ServerLink.post("accs/" + command, body);
            if (code == ServerLink.NETWORK_ERROR) {
                Log.w(TAG, "[" + tag + "] " + command + ": server not reachable");
                // as a network would, the failure is told after a while, not at once
                sleep(2000);
            } else if (code == CODE_SUCCESS && BIND_USER.equals(command)) {
                startPolling(appReceiver);
            } else if (code == CODE_SUCCESS && UNBIND_USER.equals(command)) {
                stopPolling();
            }
            answer(appReceiver, command, user, request, code);
        });
    }

    /** Tells the app the result of a command, on the main thread. */
    private void answer(IAppReceiver appReceiver, String command, String user, ACCSManager.AccsRequest request, int code) {
        handler.post(() -> {
            switch (command) {
                case BIND_APP:
                    appReceiver.onBindApp(code);
                    Map<String, String> all = appReceiver.getAllServices();
                    if (all != null) {
                        for (String serviceId : all.keySet()) {
                            TaoBaseService service = service(appReceiver, serviceId);
                            if (service != null) {
                                service.onBind(serviceId, code, new TaoBaseService.ExtraInfo());
                            }
                        }
                    }
                    break;
                case BIND_USER:
                    appReceiver.onBindUser(user, code);
                    break;
                case UNBIND_USER:
                    appReceiver.onUnbindUser(code);
                    break;
                case SEND_DATA:
                    appReceiver.onSendData(request.dataId, code);
                    TaoBaseService service = service(appReceiver, request.serviceId);
                    if (service != null) {
                        service.onSendData(request.serviceId, request.dataId, code, new TaoBaseService.ExtraInfo());
                    }
                    break;
                default:
            }
        });
    }

    // ---------- down: what the server has for this client

    private synchronized void startPolling(IAppReceiver appReceiver) {
        if (poller != null) {
            return;
        }
        poller = new Thread(() -> poll(appReceiver), "accs-poll");
        poller.setDaemon(true);
        poller.start();
    }

    private synchronized void stopPolling() {
        poller = null;
    }

    private synchronized boolean polling() {
        return poller == Thread.currentThread();
    }

    private void poll(IAppReceiver appReceiver) {
        while (polling()) {
            JsonArray frames;
            try {
                frames = ServerLink.poll("accs/poll", "conn", connectionId);
            } catch (IOException e) {
                sleep(2000);
                continue;
            }
            for (JsonElement e : frames) {
                JsonObject frame = e.getAsJsonObject();
                String serviceId = frame.get("serviceId").getAsString();
                String uid = frame.get("userId").getAsString();
                String dataId = frame.get("dataId").getAsString();
                byte[] data = frame.get("data").getAsString().getBytes(StandardCharsets.UTF_8);
                Log.i(TAG, "[" + tag + "] data serviceId=" + serviceId + " dataId=" + dataId + " data=" + new String(data, StandardCharsets.UTF_8));
                handler.post(() -> {
                    appReceiver.onData(uid, dataId, data);
                    TaoBaseService service = service(appReceiver, serviceId);
                    if (service != null) {
                        service.onData(serviceId, uid, dataId, data, new TaoBaseService.ExtraInfo());
                    }
                });
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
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
