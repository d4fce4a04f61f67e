/*
 * Supplies the parameters added to API requests and turns a parameter map into the string that
 * gets signed. Device and app fields are read once into a static map. getCommonParams copies them
 * and adds the current session id, encrypted, on each call.
 */
package com.weltezo.android.http;

import android.content.Context;
import android.os.Build;
import android.util.ArrayMap;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.manager.SecurityManager;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.util.AppVersionCache;
import com.weltezo.android.util.MarketChannelUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CommonParams {
    private static final Map<String, String> COMMON_PARAMS;

    static {
        Context context = AppContext.getContext();
        // Filled once, when the class is first used, so version, channel and device fields stay
        // fixed for the life of the process.
        COMMON_PARAMS = new ArrayMap<>();
        COMMON_PARAMS.put("platformID", "1");
        COMMON_PARAMS.put("vc", String.valueOf(AppVersionCache.getVersionCode(context)));
        COMMON_PARAMS.put("vn", AppVersionCache.getVersionName(context));
        COMMON_PARAMS.put("utdid", com.ut.device.UTDevice.getUtdid(context));
        COMMON_PARAMS.put("osver", Build.VERSION.RELEASE);
        COMMON_PARAMS.put("channel", MarketChannelUtils.getMarketChannel());
        COMMON_PARAMS.put("brand", Build.BRAND);
        COMMON_PARAMS.put("model", Build.MODEL);
    }

    public static Map<String, String> getCommonParams() {
        // A fresh TreeMap per call leaves the shared static map unchanged and keeps the keys
        // sorted.
        TreeMap<String, String> result = new TreeMap<>();
        result.putAll(COMMON_PARAMS);
        String sessionId = UserManager.getInstance().getSessionId();
        sessionId = SecurityManager.getInstance().encrypt(sessionId);
        result.put("sessionID", sessionId);
        return result;
    }

    // 将参数按Key的字典顺序排列好。此处支持String参数，不支持List参数
    public static String toQueryString(Map<String, String> params) {
        // Pairs are written in key order with no separator. For example, {vn=2.1, brand=X} becomes
        // "brand=Xvn=2.1". A null value is appended as the text "null".
        TreeMap<String, String> sortedParams = new TreeMap<>(params);
        Iterator<String> keys = sortedParams.keySet().iterator();
        StringBuilder sb = new StringBuilder();
        while (keys.hasNext()) {
            String key = keys.next();
            sb.append(key).append("=").append(sortedParams.get(key));
        }
        return sb.toString();
    }

}
