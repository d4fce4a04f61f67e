/*
 * Drives QQ login and QQ sharing through the Tencent SDK and sends every result to one shared
 * TencentAuthListener, which only logs it. Each login or share call first builds a new Tencent
 * instance for the given activity, using the app id from resources, so the tencent field holds the
 * instance from the latest call. login skips the SDK login while the current session is still
 * valid.
 */
package com.weltezo.android.manager;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.log.Logger2;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class TencentManager {
    private static TencentManager instance;

    private TencentManager() {

    }

    private Tencent tencent;
    /**
     * One listener serves both login and share, and getListener hands out this same object.
     */
    private TencentAuthListener listener = new TencentAuthListener();

    public static TencentManager getInstance() {
        if (instance == null) {
            synchronized (TencentManager.class) {
                if (instance == null) {
                    instance = new TencentManager();
                }
            }
        }
        return instance;
    }


    public void login(Activity activity) {
        initTencent(activity);

        // When the session is valid, the method only writes a log line and the listener receives
        // no callback.
        if (!tencent.isSessionValid()) {
            Logger2.info("tencent session invalid");
            tencent.login(activity, "all", listener);
        } else {
            Logger2.info("tencent session valid");
        }
    }

    public TencentAuthListener getListener() {
        return listener;
    }

    public void share(Activity activity) {
        initTencent(activity);
        Bundle bundle = new Bundle();
        bundle.putInt("req_type", 1);
        bundle.putString("targetUrl", "http://connect.qq.com/");
        bundle.putString("title", "This is title");
        bundle.putString("summary", "This is summary");
        bundle.putString("appName", "SHARE_TO_QQ_APP_NAME");
        bundle.putInt("cflag", 2);
        tencent.shareToQQ(activity, bundle, listener);
    }


    private void initTencent(Activity activity) {
        // Runs before every SDK use; tencent stays null until the first login or share.
        tencent = Tencent.createInstance(AppContext.getContext().getString(R.string.qq_app_id), activity);
    }


    public static class TencentAuthListener implements IUiListener {

        /**
         * The constructor is private, so only TencentManager creates an instance; the one instance
         * lives in the listener field.
         */
        private TencentAuthListener() {

        }

        @Override
        public void onComplete(Object o) {
            // the response carries the access token, so it is not logged as a whole
            Logger2.info("onComplete");
            if (o != null) {
                JSONObject jsonObject = (JSONObject) o;
                // The cast above assumes the SDK delivers a JSONObject. If any of the three keys
                // is missing, getString throws and the catch only prints the stack trace, so that
                // response produces no log line.
                try {
                    String access_token = jsonObject.getString("access_token");
                    String expires_in = jsonObject.getString("expires_in");
                    String openid = jsonObject.getString("openid");
                    // The token is masked as *** (or empty when blank), while expiry and openid
                    // are logged as received.
                    Logger2.info("token = %s,expires = %s,openId = %s", TextUtils.isEmpty(access_token) ? "" : "***", expires_in, openid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(UiError uiError) {
            Logger2.error("errorCode = %d,errorMessage = %s,errorDetail = %s", uiError.errorCode, uiError.errorMessage, uiError.errorDetail);
        }

        @Override
        public void onCancel() {
            Logger2.info("onCancel");
        }
    }
}
