// Stand-in for the Agoo vivo push channel (org.android.agoo.vivo.VivoRegister), which no registry
// serves. There is no vendor channel here: it only records and logs the registration.
package org.android.agoo.vivo;

import android.content.Context;
import android.util.Log;

public class VivoRegister {
    private static boolean sRegistered;

    public static synchronized void register(Context context) {
        sRegistered = true;
        Log.i("VivoRegister", "register");
    }

    public static synchronized boolean isRegistered() {
        return sRegistered;
    }
}
