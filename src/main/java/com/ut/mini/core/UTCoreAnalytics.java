/*
 * Process-wide singleton that starts the analytics core once and hands out cached trackers. Either
 * setAppApplicationInstance or setAppApplicationInstance4Sdk drives init, which does the one-time
 * core setup and lifecycle registration only while mInit is false, and runs initClient on every
 * accepted call to push the app version, the channel and, when allowed, the request authentication
 * to AnalyticsMgr. Both entry points set their flags only after init returns. A failure is logged
 * and leaves the flags unset, so a later call can retry. Trackers are cached per track id or
 * appkey in maps guarded by the synchronized methods.
 */
package com.ut.mini.core;

import android.app.Application;
import android.text.TextUtils;

import com.alibaba.analytics.AnalyticsMgr;
import com.alibaba.analytics.core.CoreVariables;
import com.alibaba.analytics.core.config.UTClientConfigMgr;
import com.alibaba.analytics.event.EventCenter;
import com.alibaba.analytics.utils.Logger;
import com.alibaba.analytics.utils.PersistentUtils;
import com.alibaba.analytics.utils.StringUtils;
import com.ut.mini.core.sign.IUTRequestAuthentication;
import com.ut.mini.core.sign.UTBaseRequestAuthentication;
import com.ut.mini.core.sign.UTSecurityThridRequestAuthentication;
import com.ut.mini.module.appstatus.UTAppSessionDetector;
import com.ut.mini.module.appstatus.UTAppStatusRegHelper;

import java.util.HashMap;
import java.util.Map;

public class UTCoreAnalytics {

	private static final String TAG = "UTCoreAnalytics";
	/**
	 * Volatile so the double-checked locking in getInstance never publishes a partly built
	 * instance to another thread.
	 */
	private static volatile UTCoreAnalytics mInstance;
	/**
	 * Set by both entry points. mInit4app is set only by the app entry point, so an SDK call after
	 * an app call is ignored, while an app call after an SDK call still runs.
	 */
	private static volatile boolean mInit;
	private static volatile boolean mInit4app;
	private UTCoreTracker mDefaultTracker;
	private Map<String, UTCoreTracker> mTrackerMap = new HashMap<String, UTCoreTracker>();
	private HashMap<String, UTCoreTracker> mAppkeyTrackMap = new HashMap<String, UTCoreTracker>();

	private UTCoreAnalytics(){
		
	}
	
	public static UTCoreAnalytics getInstance() {
		if (mInstance == null) {
			synchronized (UTCoreAnalytics.class) {
				if (mInstance == null) {
					mInstance = new UTCoreAnalytics();
				}
			}
		}
		return mInstance;
	}

	/**
	 * Get the default {@link UTCoreTracker} instance. It is created once an
	 * appKey is available and the same instance is returned afterwards.
	 * 
	 * @return UTCoreTracker
	 */
	public synchronized UTCoreTracker getDefaultTracker() {
		// The appkey comes from CoreVariables. Before the request authentication has supplied a
		// non-empty key, no tracker is built and the check below throws.
		if (null == mDefaultTracker
				&& !TextUtils.isEmpty(CoreVariables.getInstance().getAppkey())) {
			mDefaultTracker = new UTCoreTracker();
		}
		if (mDefaultTracker == null) {
			throw new RuntimeException("getDefaultTracker error,must call setRequestAuthentication method first");
		}
		return mDefaultTracker;
	}
	
	public synchronized UTCoreTracker getTrackerByTrackId(String trackId) {

		if (StringUtils.isEmpty(trackId)) {
			throw new IllegalArgumentException("TrackId is null");
		}
		// Repeated calls with the same id return the same tracker. A new one gets a null appkey.
		if (mTrackerMap.containsKey(trackId)) {
			return mTrackerMap.get(trackId);
		}
		UTCoreTracker tracker = new UTCoreTracker(null, trackId);
		mTrackerMap.put(trackId, tracker);
		return tracker;
	}
	
	public synchronized UTCoreTracker getTrackerByAppKey(String appkey) {

		if (StringUtils.isEmpty(appkey)) {
			throw new IllegalArgumentException("appkey is null");
		}

		if (mAppkeyTrackMap.containsKey(appkey)) {
			return mAppkeyTrackMap.get(appkey);
		}

		// Trackers built here get a null track id.
		UTCoreTracker tracker = new UTCoreTracker(appkey,null);
		mAppkeyTrackMap.put(appkey, tracker);
		return tracker;
	}

	public synchronized void setAppApplicationInstance(Application app, IUTCoreApplication callback) {
		try {
			// For example, after an SDK init, mInit is true but mInit4app is false, so this call
			// proceeds and refreshes the authentication.
			if (mInit4app) {
				return;
			}

			// The base context is required because CoreVariables is initialized from it.
			if (app == null || app.getBaseContext() == null || callback == null) {
				throw new IllegalArgumentException("application and callback can not be null");
			}

			init(app, callback, true);
			mInit = true;
			mInit4app = true;
		} catch (Throwable e) {
			try {
				Logger.error(null, e, new Object[0]);
			} catch (Throwable er) {
			}
		}
	}

	/**
	 * SDK 方式初始化，仅在尚未初始化时生效
	 */
	public synchronized void setAppApplicationInstance4Sdk(Application app, IUTCoreApplication callback) {
		try {
			if (mInit) {
				return;
			}

			if (app == null || app.getBaseContext() == null || callback == null) {
				throw new IllegalArgumentException("application and callback can not be null");
			}
			init(app, callback, false);
			mInit = true;
		} catch (Throwable e) {
			try {
				Logger.error(null, e, new Object[0]);
			} catch (Throwable er) {
			}
		}
	}

	private void init(Application app, IUTCoreApplication callback, boolean isApp) {
		Logger.debug(TAG, "init app", isApp);
		// 初始化操作：初始化全局变量与客户端配置
		if(!mInit) {
			CoreVariables.getInstance().init(app.getBaseContext());
			UTClientConfigMgr.getInstance().init();
			EventCenter.getInstance().dispatchEvent(101);
			AnalyticsMgr.init(app);
		}
		
		
		// Runs on every accepted call. Any exception it throws aborts the lifecycle registration
		// below and leaves the flags unset.
		initClient(callback,isApp);
		if(!mInit) {
			// 基本服务已经就绪
			// add activity lifecycle callbacks for app status
	        UTAppStatusRegHelper.registeActivityLifecycleCallbacks(app);
	        UTAppStatusRegHelper.registerAppStatusCallbacks(UTAppSessionDetector.getInstance());
	        EventCenter.getInstance().dispatchEvent(102);
		}
	}
	
	private void initClient(IUTCoreApplication callback,boolean isApp) {
		Logger.info(TAG, "initClient app", isApp);
		//录入客户端版本号
		AnalyticsMgr.setAppVersion(callback.getUTAppVersion());

		//设置渠道
		String channel = callback.getUTChannel();
		setChannel(channel);
		
		// 如果是 App 类型，每次都刷新 appKey 等数据；
		// 如果是 SDK 类型，只在首次初始化的时候设置
		if (!mInit  || isApp ) {
			IUTRequestAuthentication authentication = callback.getUTRequestAuthInstance();
			setRequestAuthentication(authentication);
		}
	}
	
	private void setChannel(final String channel){
	    //设置渠道
        AnalyticsMgr.setChannel(channel);
        //将渠道写入到持久化文件
        try {
            // The in-memory channel is set synchronously. The persisted copy is written later on
            // the executor, and a submit failure is swallowed.
            AnalyticsMgr.getTaskExecutor().submit(new Runnable() {
                
                @Override
                public void run() {
                    PersistentUtils.putString(CoreVariables.getInstance().getContext(), "channel", channel);
                }
            });
        } catch (Throwable e) {}
	}

	private void setRequestAuthentication(IUTRequestAuthentication authentication) {
		Logger.info(TAG, "[setRequestAuthentication] start... isInit", AnalyticsMgr
				.isInit());

		// Thrown exceptions propagate through init to the entry point's catch and are logged
		// there.
		if (authentication == null) {
			throw new NullPointerException("签名不能为空!");
		}

		boolean isSecurity = false;
		boolean sign = false;
		String appKey = null;
		String secret = null;

		// The security variant reports isSecurity true with sign false and uses its authcode as
		// the secret. The base variant passes its own encode flag and app secret.
		if (authentication instanceof UTSecurityThridRequestAuthentication) {
			isSecurity = true;
			UTSecurityThridRequestAuthentication auth = (UTSecurityThridRequestAuthentication) authentication;
			appKey = auth.getAppkey();
			secret = auth.getAuthcode();
		} else if (authentication instanceof UTBaseRequestAuthentication) {
			final UTBaseRequestAuthentication auth = (UTBaseRequestAuthentication) authentication;
			sign = auth.isEncode();
			appKey = auth.getAppkey();
			secret = auth.getAppSecret();
		} else {
			throw new IllegalArgumentException(
					"此签名方式暂不支持!请使用 UTSecuritySDKRequestAuthentication 或 UTBaseRequestAuthentication 设置签名!");
		}

		AnalyticsMgr.setRequestAuthInfo(isSecurity, sign, appKey, secret);
	}
	
	/**
	 * Not synchronized, but the volatile flag gives a current value. It is true after either entry
	 * point has succeeded.
	 */
	public boolean isInit() {
		return mInit;
	}
}
