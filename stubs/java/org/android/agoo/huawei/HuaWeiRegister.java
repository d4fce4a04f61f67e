// Stand-in for the Agoo Huawei push channel (org.android.agoo.huawei.HuaWeiRegister), which no registry
// serves. There is no vendor channel here: it only records and logs the registration.
package org.android.agoo.huawei;

import android.app.Application;
import android.util.Log;

public class HuaWeiRegister {
    private static boolean sRegistered;

    public static synchronized void register(Application application) {
        sRegistered = true;
        Log.i("HuaWeiRegister", "register");
    }

    public static synchronized boolean isRegistered() {
        return sRegistered;
    }
}
