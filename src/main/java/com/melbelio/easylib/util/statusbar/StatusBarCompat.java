/*
 * Chooses the status bar implementation by API level. API 21 and up passes the dark-icon choice
 * on, API 19 to 20 ignores it, and older versions are left untouched.
 */
package com.melbelio.easylib.util.statusbar;

import android.app.Activity;
import android.os.Build;

import androidx.annotation.NonNull;

public class StatusBarCompat {
    /**
     * 沉浸式状态栏
     * android 5.0以上与android 4.4分别处理,4.4以下不处理
     * @param activity activity
     * @param darkStatusIcon 状态栏图标是否为深色
     */
    public static void setDarkStatusIcon(@NonNull Activity activity, boolean darkStatusIcon) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            StatusBarLollipop.apply(activity,darkStatusIcon);
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            StatusBarKitKat.apply(activity);
        }
    }
}
