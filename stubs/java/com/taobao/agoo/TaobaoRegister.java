// Stand-in for the Taobao Agoo SDK (com.taobao.agoo.TaobaoRegister), which no registry serves. It keeps
// its state in memory (the push service class, the device token, the alias, whether Agoo is bound)
// and answers every call with success on the main thread. The device token is made once per install
// and kept in SharedPreferences.
package com.taobao.agoo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class TaobaoRegister {
    private static final String TAG = "TaobaoRegister";
    private static final String PREFS = "agoo_register";
    private static final String KEY_DEVICE_TOKEN = "device_token";

    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static String sMsgReceiveService;
    private static String sDeviceToken;
    private static String sAlias;
    private static boolean sAgooBound;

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
            token = stored;
        }
        Log.i(TAG, "register tag=" + tag + " appKey=" + appKey + " ttid=" + ttid + " deviceToken=" + token);
        if (callback != null) {
            sHandler.post(() -> callback.onSuccess(token));
        }
    }

    public static void setAlias(Context context, String alias, ICallback callback) {
        synchronized (TaobaoRegister.class) {
            sAlias = alias;
        }
        Log.i(TAG, "setAlias " + alias);
        succeed(callback);
    }

    public static void removeAlias(Context context, ICallback callback) {
        synchronized (TaobaoRegister.class) {
            sAlias = null;
        }
        Log.i(TAG, "removeAlias");
        succeed(callback);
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
