/*
 * Wraps the security guard SDK to sign request parameters and to encrypt strings under the app
 * key. Creating the singleton starts the SDK's asynchronous initialization, and its listener only
 * logs success or failure; sign and encrypt do not wait for that initialization. Each component is
 * fetched from SecurityGuardManager the first time it is needed and then reused, with the lazy
 * fetch guarded by the instance lock.
 */
package com.weltezo.android.manager;

import android.content.Context;
import android.text.TextUtils;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.log.Logger2;
import com.taobao.wireless.security.sdk.SecurityGuardManager;
import com.taobao.wireless.security.sdk.SecurityGuardParamContext;
import com.taobao.wireless.security.sdk.initialize.IInitializeComponent;
import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;
import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;

import java.util.HashMap;
import java.util.Map;

public class SecurityManager {
    private static SecurityManager instance;
    private ISecureSignatureComponent signatureComponent;

    /**
     * Only logs the outcome; no field records whether initialization has finished.
     */
    private IInitializeComponent.IInitFinishListener initListener = new IInitializeComponent.IInitFinishListener() {
        @Override
        public void onSuccess() {
            Logger2.info("initializeAsync success");

        }

        @Override
        public void onError() {
            Logger2.info("initializeAsync error");
        }
    };
    private IStaticDataEncryptComponent encryptComponent;

    /**
     * The first getInstance call therefore starts initialization with the global application
     * context.
     */
    private SecurityManager() {
        initialize(AppContext.getContext());
    }

    public static SecurityManager getInstance() {
        if (instance == null) {
            synchronized (SecurityManager.class) {
                if (instance == null) {
                    instance = new SecurityManager();
                }
            }
        }
        return instance;
    }


    private void initialize(Context context) {
        Logger2.info("initializeAsync ");
        IInitializeComponent initializer = SecurityGuardManager.getInitializer();
        initializer.registerInitFinishListener(initListener);
        initializer.initializeAsync(context);
    }

    /**
     * Synchronized so that concurrent first calls fetch the component only once; later calls find
     * it non-null and return at once.
     */
    private synchronized void ensureSignatureComponent() {
        if (signatureComponent == null) {
            signatureComponent = SecurityGuardManager.getInstance(AppContext.getContext()).getSecureSignatureComp();
        }
    }

    /**
     * Puts the raw params under the key INPUT, adds the app key and request type 1, and returns
     * whatever signature string the component produces.
     */
    public String sign(String params) {
        ensureSignatureComponent();
        Map<String, String> map = new HashMap<>();
        map.put("INPUT", params);
        SecurityGuardParamContext paramContext = new SecurityGuardParamContext();
        paramContext.appKey = AppKeyConfig.APP_KEY;
        paramContext.paramMap = map;
        paramContext.requestType = 1;
        return signatureComponent.signRequest(paramContext);
    }


    public String encrypt(String params) {
        // Null or empty input is returned as given, without creating the encrypt component.
        if (TextUtils.isEmpty(params)) {
            return params;
        }
        ensureEncryptComponent();
        return encryptComponent.staticSafeEncrypt(16, AppKeyConfig.APP_KEY, params);
    }

    private synchronized void ensureEncryptComponent() {
        if (encryptComponent == null) {
            encryptComponent = SecurityGuardManager.getInstance(AppContext.getContext()).getStaticDataEncryptComp();
        }
    }
}
