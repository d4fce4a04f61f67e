package com.weltezo.android.manager.social;

import android.app.Activity;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.module.share.PlatformInfo;
import com.weltezo.android.polo.SocialInfo;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

/**
 * WeChat login through the WeChat SDK. The WeChat app answers through WXEntryActivity, which hands
 * the response to handleAuthResp (login) or handleResp (share).
 */
public class WechatAuthorizer extends SocialAuthorizer {

    private AuthListener listener;

    @Override
    public void authorize(Activity activity, AuthListener listener) {
        Logger2.log("authorize");
        // Only the most recent caller is notified, as with QQ.
        this.listener = listener;
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        WechatManager.getInstance(AppContext.getContext()).sendReq(req, PlatformInfo.Platform.WECHAT);
    }

    /**
     * The login answer: its code stands as the access token of the WeChat social type.
     */
    public void handleAuthResp(SendAuth.Resp resp) {
        Logger2.log("handleAuthResp errCode = %d", resp.errCode);
        if (listener == null) {
            return;
        }
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                listener.onComplete(PlatformInfo.Platform.WECHAT, new SocialInfo(SocialInfo.Type.WECHAT, resp.openId, resp.code));
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                listener.onCancel(PlatformInfo.Platform.WECHAT);
                break;
            default:
                listener.onError(PlatformInfo.Platform.WECHAT, "errCode=" + resp.errCode + " errStr=" + resp.errStr);
                break;
        }
    }

    /**
     * A share answer: sharing reports to no listener, so its outcome is only logged.
     */
    public void handleResp(BaseResp resp) {
        Logger2.log("handleResp errCode = %d,errStr = %s", resp.errCode, resp.errStr);
    }
}
