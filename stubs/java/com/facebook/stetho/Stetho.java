// Stand-in for Stetho (com.facebook.stetho.Stetho), whose only served build pulls in the old support
// library. The debug bridge is a host tool; this stand-in starts nothing and only logs the call.
package com.facebook.stetho;

import android.content.Context;
import android.util.Log;

public class Stetho {
    private Stetho() {
    }

    public static void initializeWithDefaults(Context context) {
        Log.i("Stetho", "initializeWithDefaults: no debug bridge in this build");
    }
}
