// Stand-in for the Taobao Security Guard SDK (com.taobao.wireless.security.sdk.SecurityGuardManager),
// which no registry serves: hands out the initializer and the signature and encryption components.
// Initialization needs nothing; it completes on the main thread and then calls the finish listeners.
package com.taobao.wireless.security.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.taobao.wireless.security.sdk.initialize.IInitializeComponent;
import com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent;
import com.taobao.wireless.security.sdk.securesignature.SecureSignatureComponent;
import com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent;
import com.taobao.wireless.security.sdk.staticdataencrypt.StaticDataEncryptComponent;

import java.util.ArrayList;
import java.util.List;

public class SecurityGuardManager {
    private static final Initializer sInitializer = new Initializer();
    private static SecurityGuardManager sInstance;

    private final ISecureSignatureComponent signatureComponent = new SecureSignatureComponent();
    private final IStaticDataEncryptComponent encryptComponent = new StaticDataEncryptComponent();

    private SecurityGuardManager() {
    }

    public static IInitializeComponent getInitializer() {
        return sInitializer;
    }

    public static synchronized SecurityGuardManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SecurityGuardManager();
        }
        return sInstance;
    }

    public ISecureSignatureComponent getSecureSignatureComp() {
        return signatureComponent;
    }

    public IStaticDataEncryptComponent getStaticDataEncryptComp() {
        return encryptComponent;
    }

    private static class Initializer implements IInitializeComponent {
        private final List<IInitFinishListener> listeners = new ArrayList<>();
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public synchronized void registerInitFinishListener(IInitFinishListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }

        @Override
        public void initializeAsync(Context context) {
            handler.post(() -> {
                List<IInitFinishListener> copy;
                synchronized (this) {
                    copy = new ArrayList<>(listeners);
                }
                for (IInitFinishListener listener : copy) {
                    listener.onSuccess();
                }
            });
        }
    }
}
