// Stand-in for the QQ open SDK (com.tencent.tauth.Tencent), which no registry serves. There is no QQ app
// to sign in with: login completes at once, on the main thread, for a local account. Its openid is the
// MD5 of the appId and an id made once per install (kept in SharedPreferences), so the same install
// always gets the same account; each login gets a new access token valid for 90 days. shareToQQ
// completes at once too. Instances are kept per appId.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Tencent {
    private static final String TAG = "Tencent";
    private static final String PREFS = "tencent_local_account";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final String EXPIRES_IN = String.valueOf(90L * 24 * 60 * 60);

    private static final Map<String, Tencent> sInstances = new HashMap<>();
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private final String appId;
    private final Context context;
    private String openId;
    private String accessToken;
    private long expiresAt;

    private Tencent(String appId, Context context) {
        this.appId = appId;
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        Tencent tencent = sInstances.get(appId);
        if (tencent == null) {
            tencent = new Tencent(appId, context);
            sInstances.put(appId, tencent);
        }
        return tencent;
    }

    public synchronized boolean isSessionValid() {
        return openId != null && accessToken != null && System.currentTimeMillis() < expiresAt;
    }

    /**
     * Signs in the install's local account and answers the listener with a JSONObject holding
     * openid, access_token and expires_in (seconds).
     *
     * @return 0
     */
    public int login(Activity activity, String scope, final IUiListener listener) {
        final JSONObject response = new JSONObject();
        String account = localOpenId();
        String token = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
        try {
            response.put("ret", 0);
            response.put("openid", account);
            response.put("access_token", token);
            response.put("expires_in", EXPIRES_IN);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        setOpenId(account);
        setAccessToken(token, EXPIRES_IN);
        Log.i(TAG, "login scope=" + scope + " openid=" + account);
        if (listener != null) {
            sHandler.post(() -> listener.onComplete(response));
        }
        return 0;
    }

    public synchronized String getOpenId() {
        return openId;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    /**
     * @param expiresIn seconds from now, as text
     */
    public synchronized void setAccessToken(String token, String expiresIn) {
        accessToken = token;
        long seconds;
        try {
            seconds = Long.parseLong(expiresIn);
        } catch (NumberFormatException e) {
            seconds = 0;
        }
        expiresAt = System.currentTimeMillis() + seconds * 1000;
    }

    public synchronized void setOpenId(String openId) {
        this.openId = openId;
    }

    /**
     * Login and share answer at once, so there is never a pending result to hand on.
     *
     * @return false
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
        Log.i(TAG, "shareToQQ " + (params != null ? params.getString("targetUrl") : null));
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (listener != null) {
            sHandler.post(() -> listener.onComplete(response));
        }
    }

    private String localOpenId() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String installId;
        synchronized (Tencent.class) {
            installId = prefs.getString(KEY_INSTALL_ID, null);
            if (installId == null) {
                installId = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_INSTALL_ID, installId).apply();
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest((appId + ":" + installId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
