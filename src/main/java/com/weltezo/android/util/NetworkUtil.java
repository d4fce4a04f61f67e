package com.weltezo.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.UUID;

/**
 * Network state and the ids sent with API requests.
 */
public class NetworkUtil {

    private static final String NETWORK_WIFI = "wifi";
    private static final String NETWORK_MOBILE = "mobile";
    private static final String NETWORK_OTHER = "other";
    private static final String NETWORK_NONE = "none";

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * "wifi", "mobile", "other" for any other connected network, or "none" when offline. Sent as
     * the qr-network-type header.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NETWORK_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NETWORK_MOBILE;
            default:
                return NETWORK_OTHER;
        }
    }

    /**
     * A new id for one publish (post, comment or reply), 32 hex characters.
     */
    public static String generateBusinessId() {
        return newId();
    }

    /**
     * A new id for one HTTP request, sent as the qr-request_id header.
     */
    public static String getRequestId() {
        return newId();
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null ? cm.getActiveNetworkInfo() : null;
        } catch (SecurityException e) {
            // Without ACCESS_NETWORK_STATE the state is unknown; treat it as offline.
            e.printStackTrace();
            return null;
        }
    }
}
