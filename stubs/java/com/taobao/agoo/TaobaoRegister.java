// Stand-in for the Taobao Agoo SDK (com.taobao.agoo.TaobaoRegister), which no registry serves. It keeps
// its state in memory (the push service class, the device token, the alias, whether Agoo is bound).
// The device token is made once per install and kept in SharedPreferences. The device and its alias
// are told to the app's server stand-in (its /agoo/ channel, at the address of ServerLink), and each
// call is answered on the main thread with what the server answered: a failure when it answered
// another code or could not be reached (no server address included). Once an alias is set, a
// background long poll brings down the pushes for the alias: each starts the push service named by
// setAgooMsgReceiveService with the push message JSON in the extra "body", as Agoo does.
package com.taobao.agoo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.taobao.accs.ServerLink;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

public class TaobaoRegister {
    private static final String TAG = "TaobaoRegister";
    private static final String PREFS = "agoo_register";
    private static final String KEY_DEVICE_TOKEN = "device_token";
    private static final int OK = 200;

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static String sMsgReceiveService;
    private static String sDeviceToken;
    private static String sAlias;
    private static boolean sAgooBound;
    private static Context sContext;
    private static Thread sPoller;
    private static final ExecutorService sLink = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "agoo-link");
        t.setDaemon(true);
        return t;
    });

    private TaobaoRegister() {
    }

    /**
     * Names the TaobaoBaseIntentService subclass that receives Agoo messages.
     */
    public static synchronized void setAgooMsgReceiveService(String serviceClassName) {
        sMsgReceiveService = serviceClassName;
        Log.i(TAG, "setAgooMsgReceiveService " + serviceClassName);
    }

    public static void register(Context context, String tag, String appKey, String appSecret, String ttid, final IRegister callback) {
        final String token;
        synchronized (TaobaoRegister.class) {
            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String stored = prefs.getString(KEY_DEVICE_TOKEN, null);
            if (stored == null) {
                stored = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_DEVICE_TOKEN, stored).apply();
            }
            sDeviceToken = stored;
            sContext = context.getApplicationContext();
            token = stored;
        }
        Log.i(TAG, "register tag=" + tag + " appKey=" + appKey + " ttid=" + ttid + " deviceToken=" + token);
        tell("agoo/register", null, code -> {
            if (callback != null && code == OK) {
                callback.onSuccess(token);
            } else if (callback != null) {
                callback.onFailure(String.valueOf(code), failure(code));
            }
        });
    }

    public static void setAlias(Context context, String alias, ICallback callback) {
        synchronized (TaobaoRegister.class) {
            sAlias = alias;
        }
        Log.i(TAG, "setAlias " + alias);
        tell("agoo/setAlias", alias, code -> {
            if (code == OK) {
                startPolling();
            }
            answer(callback, code);
        });
    }

    public static void removeAlias(Context context, ICallback callback) {
        synchronized (TaobaoRegister.class) {
            sAlias = null;
        }
        Log.i(TAG, "removeAlias");
        tell("agoo/removeAlias", null, code -> answer(callback, code));
    }

    public static void bindAgoo(Context context, ICallback callback) {
        synchronized (TaobaoRegister.class) {
            sAgooBound = true;
        }
        Log.i(TAG, "bindAgoo");
        succeed(callback);
    }

    private static void succeed(final ICallback callback) {
        if (callback != null) {
            sHandler.post(callback::onSuccess);
        }
    }

    private static void answer(ICallback callback, int code) {
        if (callback != null && code == OK) {
            callback.onSuccess();
        } else if (callback != null) {
            callback.onFailure(String.valueOf(code), failure(code));
        }
    }

    private static String failure(int code) {
        return code == ServerLink.NETWORK_ERROR ? "server not reachable" : "server answered " + code;
    }

    // ---------- the link to the server

    /** Tells the server, in order, and hands its answer code to the main thread. */
    private static void tell(String path, String alias, IntConsumer answer) {
        final String token;
        synchronized (TaobaoRegister.class) {
            token = sDeviceToken;
        }
        sLink.execute(() -> {
            JsonObject body = new JsonObject();
            body.addProperty("deviceToken", token);
            if (alias != null) {
                body.addProperty("alias", alias);
            }
            int code = ServerLink.post(path, body);
            if (code != OK) {
                Log.w(TAG, path + ": " + failure(code));
            }
            sHandler.post(() -> answer.accept(code));
        });
    }

    private static synchronized void startPolling() {
        if (sPoller != null || ServerLink.base() == null || sDeviceToken == null) {
            return;
        }
        sPoller = new Thread(TaobaoRegister::poll, "agoo-poll");
        sPoller.setDaemon(true);
        sPoller.start();
    }

    private static void poll() {
        while (true) {
            String token;
            synchronized (TaobaoRegister.class) {
                token = sDeviceToken;
            }
            JsonArray frames;
            try {
                frames = ServerLink.poll("agoo/poll", "deviceToken", token);
            } catch (IOException e) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ie) {
                    return;
                }
                continue;
            }
            for (JsonElement e : frames) {
                String body = e.getAsJsonObject().get("body").getAsString();
                deliver(body);
            }
        }
    }

    /** Hands a push message to the app's push service, as Agoo does. */
    public static void deliver(String body) {
        final String service;
        final Context context;
        synchronized (TaobaoRegister.class) {
            service = sMsgReceiveService;
            context = sContext;
        }
        Log.i(TAG, "push " + body);
        if (service == null || context == null) {
            return;
        }
        sHandler.post(() -> context.startService(new Intent().setClassName(context, service).putExtra("body", body)));
    }

    // ---------- what the stand-in kept, for a test or a run to read

    public static synchronized String getMsgReceiveService() {
        return sMsgReceiveService;
    }

    public static synchronized String getDeviceToken() {
        return sDeviceToken;
    }

    public static synchronized String getAlias() {
        return sAlias;
    }

    public static synchronized boolean isAgooBound() {
        return sAgooBound;
    }
}
