/*
 * Wraps the Tencent QQ SDK as a SocialAuthorizer. initialize builds the client from the qq_app_id
 * string resource and must run before authorize, because authorize dereferences that client.
 * authorize stores the listener and then either reports the cached openid and token at once or
 * starts the SDK login. The login's outcome arrives in the inner QqUiListener, which reads the
 * shared listener field and updates the same client.
 */
package com.weltezo.android.manager.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.weltezo.android.R;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.module.share.PlatformInfo;
import com.weltezo.android.polo.SocialInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QqAuthorizer extends SocialAuthorizer {

    /**
     * Replaced on every initialize call; SocialAuthManager.authorize calls initialize each time,
     * so each authorization gets a fresh client.
     */
    private Tencent tencentApi;

    /**
     * Holds the listener from the latest authorize call; a later call replaces it, so only the
     * newest caller hears a pending login's outcome.
     */
    private AuthListener listener;

    @Override
    public void initialize(Context context) {
        Logger2.log("onCreate");
        tencentApi = Tencent.createInstance(context.getString(R.string.qq_app_id), context);
    }

    @Override
    public void authorize(Activity activity, AuthListener listener) {
        Logger2.log("authorize");
        this.listener = listener;
        // A valid session skips the login UI, and the result is delivered synchronously inside
        // this call.
        if (!tencentApi.isSessionValid()) {
            Logger2.log("tencent session invalid");
            // Requests the "all" scope; the result comes back later through QqUiListener once the
            // hosting activity forwards its result.
            tencentApi.login(activity, "all", new QqUiListener());
        } else {
            Logger2.log("tencent session valid");
            if (this.listener != null) {
                // 2 is the QQ social type
                SocialInfo social = new SocialInfo(2, tencentApi.getOpenId(), tencentApi.getAccessToken());
                this.listener.onComplete(PlatformInfo.Platform.QQ, social);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger2.log("requestCode = %d,resultCode = %d,data = %s", requestCode, resultCode, data);
        // SocialAuthManager.onActivityResult sends every result to every cached authorizer, so the
        // request code is not checked here; the SDK gets each one.
        Tencent.onActivityResultData(requestCode, resultCode, data, null);
    }

    private class QqUiListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            if (null == response) {
                listener.onError(PlatformInfo.Platform.QQ, "onComplete response=null");
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            try {
                String accessToken = jsonResponse.getString("access_token");
                String expires = jsonResponse.getString("expires_in");
                String openId = jsonResponse.getString("openid");
                // Storing the token and openid on the client lets a later authorize call take the
                // session-valid branch.
                tencentApi.setAccessToken(accessToken, expires);
                tencentApi.setOpenId(openId);

                if (QqAuthorizer.this.listener != null) {
                    SocialInfo social = new SocialInfo(2, openId, accessToken);
                    QqAuthorizer.this.listener.onComplete(PlatformInfo.Platform.QQ, social);
                }
            } catch (Exception e) {
                if (QqAuthorizer.this.listener != null) {
                    QqAuthorizer.this.listener.onError(PlatformInfo.Platform.QQ, e.getMessage());
                }
            }

        }

        @Override
        public void onError(UiError error) {
            String msg;
            // Joins the SDK's code, message and detail, e.g. "errCode=-1 errMsg=...
            // errDetail=...", into the single string AuthListener.onError takes.
            msg = "errCode=" + error.errorCode + " errMsg=" + error.errorMessage + " errDetail=" + error.errorDetail;
            if (QqAuthorizer.this.listener != null) {
                QqAuthorizer.this.listener.onError(PlatformInfo.Platform.QQ, msg);
            }
        }

        @Override
        public void onCancel() {
            if (QqAuthorizer.this.listener != null) {
                QqAuthorizer.this.listener.onCancel(PlatformInfo.Platform.QQ);
            }
        }
    }
}
