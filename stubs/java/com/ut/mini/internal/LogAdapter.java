// Stand-in for the UT analytics SDK (com.ut.mini.internal.LogAdapter), which no registry serves: where
// the analytics Logger writes, here android.util.Log.
package com.ut.mini.internal;

import android.util.Log;

public class LogAdapter {
    public void log(int priority, String tag, String message) {
        Log.println(priority, tag == null ? "Analytics" : tag, message == null ? "" : message);
    }
}
