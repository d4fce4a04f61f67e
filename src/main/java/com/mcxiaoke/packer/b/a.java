/*
 * Reads the channel value from the running app's own installed APK; `synchronized` serializes
 * callers on the class.
 */
package com.mcxiaoke.packer.b;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public final class a {

    public static synchronized String a(Context context) throws IOException {
        String apkPath = context.getApplicationInfo().sourceDir;
        return com.mcxiaoke.packer.a.a.a(new File(apkPath));
    }
}
