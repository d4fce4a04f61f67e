/*
 * Receives the results the WeChat SDK sends back after an app-initiated login or share, and
 * forwards them to the matching authorizer. onCreate hands the launching intent to the SDK, which
 * calls back onReq or onResp on this activity. onResp routes by response type: login responses go
 * to the WECHAT authorizer, and share responses go to the platform recorded for their transaction.
 * The activity finishes after each callback.
 */
package com.weltezo.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.social.SocialAuthManager;
import com.weltezo.android.manager.social.WechatAuthorizer;
import com.weltezo.android.manager.social.WechatManager;
import com.weltezo.android.module.share.PlatformInfo;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	private WechatManager wechatManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Logger2.log(">>>onCreate");
		wechatManager = WechatManager.getInstance(AppContext.getContext());
		wechatManager.getApi().handleIntent(getIntent(), this);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The new intent is not passed to handleIntent, so anything delivered this way is only
		// logged.
		Logger2.log(">>>onNewIntent");
	}

	@Override
	public void onReq(BaseReq req) {
		Logger2.log(">>>onReq transaction = %s,openId = %s", req.transaction, req.openId);

		// Incoming requests are logged and not otherwise handled.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Logger2.log(">>>onResp errCode = %d,errStr = %s,transaction = %s,openId = %s", resp.errCode, resp.errStr, resp.transaction, resp.openId);
		int type = resp.getType();
		// 获取各个平台的分享数据管理器
		SocialAuthManager socialManager = SocialAuthManager.getInstance(AppContext.getContext());
		switch (type) {
			case ConstantsAPI.COMMAND_SENDAUTH:
				// The cast relies on the authorizer registered for WECHAT being a WechatAuthorizer.
				WechatAuthorizer platform = (WechatAuthorizer) socialManager.getAuthorizer(PlatformInfo.Platform.WECHAT);
				platform.handleAuthResp((SendAuth.Resp) resp);
				break;
			case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
				// The transaction string maps back to the platform the share was started for. When
				// it is null, the response is dropped.
				PlatformInfo.Platform platform1 = wechatManager.getPlatform(resp.transaction);
				if (platform1 != null) {
					WechatAuthorizer wechatPlatform = (WechatAuthorizer) socialManager.getAuthorizer(platform1);
					wechatPlatform.handleResp(resp);
				}
				break;
			default:
				break;
		}
		// The activity finishes for every response type, including ones the switch ignores.
		finish();
	}
}
