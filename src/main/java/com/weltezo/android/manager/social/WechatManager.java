package com.weltezo.android.manager.social;

import android.content.Context;

import com.weltezo.android.R;
import com.weltezo.android.module.share.PlatformInfo;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the app's WeChat SDK handle (registered with R.string.wechat_app_id) and remembers which
 * platform each request sent through it was for, so that WXEntryActivity can route the response
 * by its transaction.
 */
public class WechatManager {
    private static WechatManager instance;

    private final IWXAPI api;
    private final Map<String, PlatformInfo.Platform> transactions = new HashMap<>();

    private WechatManager(Context context) {
        String appId = context.getString(R.string.wechat_app_id);
        api = WXAPIFactory.createWXAPI(context, appId, true);
        api.registerApp(appId);
    }

    public static synchronized WechatManager getInstance(Context context) {
        if (instance == null) {
            instance = new WechatManager(context.getApplicationContext());
        }
        return instance;
    }

    public IWXAPI getApi() {
        return api;
    }

    /**
     * Sends a request to WeChat for the platform; its transaction is made here.
     */
    public synchronized boolean sendReq(BaseReq req, PlatformInfo.Platform platform) {
        req.transaction = platform.name() + System.currentTimeMillis();
        transactions.put(req.transaction, platform);
        return api.sendReq(req);
    }

    /**
     * The platform of the request that carried this transaction, or null for one not sent here.
     */
    public synchronized PlatformInfo.Platform getPlatform(String transaction) {
        return transaction == null ? null : transactions.remove(transaction);
    }
}
