// Stand-in for the Agoo Xiaomi push channel (org.android.agoo.xiaomi.MiPushRegistar), which no registry
// serves. There is no vendor channel here: it only records and logs the registration.
package org.android.agoo.xiaomi;

import android.content.Context;
import android.util.Log;

public class MiPushRegistar {
    private static String sAppId;

    public static synchronized void register(Context context, String appId, String appKey) {
        sAppId = appId;
        Log.i("MiPushRegistar", "register appId=" + appId);
    }

    public static synchronized String getRegisteredAppId() {
        return sAppId;
    }
}
