/*
 * Reads the app's version code and version name from the package manager once and keeps them in
 * static fields, so later calls in the same process return the stored value without another
 * lookup.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AppVersionCache {

    private static int versionCode = 0;
    private static String versionName = null;

    /**
     * 获取appVersionCode
     */
    public static int getVersionCode(@NonNull Context context) {
        // Zero doubles as "not loaded", so a real version code of 0, or a lookup that failed, is
        // tried again on every call.
        if (AppVersionCache.versionCode != 0) return AppVersionCache.versionCode;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 获取appVersionName
     */
    @Nullable
    public static String getVersionName(@NonNull Context context) {
        // A null name, from a failed lookup or a package that has none, is also looked up again on
        // the next call.
        if (AppVersionCache.versionName != null) return AppVersionCache.versionName;

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
