/*
 * Window helpers for activities: turning status bar icons dark, testing the fullscreen flag,
 * fitting the content root to system windows, and checking whether a context is a live activity.
 * fitContentToSystemWindows relies on isLayoutNoLimits to skip fullscreen windows.
 */
package com.melbelio.easylib.util;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melbelio.easylib.util.statusbar.DarkModeHelper;
import com.melbelio.easylib.util.statusbar.StatusBarCompat;

import java.util.List;

public class ActivityUtils {
    
    //设置状态栏黑色字体图标，
    public static void setLightStatusBar(Activity activity){
        // The API-level handling runs first, and the DarkModeHelper step then applies the
        // ROM-specific variant on top of it.
        StatusBarCompat.setDarkStatusIcon(activity,true);
        //小米、魅族
        DarkModeHelper.applyDarkMode(activity);
    }

    public static boolean isLayoutNoLimits(Activity activity) {
       if(activity == null || activity.getWindow() == null || activity.getWindow().getAttributes() == null) {
           return false;
        }
        // Masks out the fullscreen bit, so the result equals the flag only when that bit is set,
        // whatever other flags are present.
        int layoutNoLimits = activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN;
       return layoutNoLimits == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    //非全屏时,让内容布局适配系统窗口
    public static void fitContentToSystemWindows(Activity activity) {
        if(isLayoutNoLimits(activity)) {
            return;
        }
        // Only a FragmentActivity with no attached fragments is changed. Other activities, and
        // ones that host fragments, are left as they are.
        if (activity instanceof FragmentActivity) {
            List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
            if (fragments == null || fragments.isEmpty()) {
                View view = activity.findViewById(android.R.id.content);
                if(view == null) {
                    return;
                }
                ViewGroup contentView = (ViewGroup) view;
                if(contentView.getChildAt(0) == null) {
                    return;
                }
                // Only the first child of android.R.id.content gets fitsSystemWindows.
                contentView.getChildAt(0).setFitsSystemWindows(true);
            }
        }
    }

    public static boolean isActivityAlive(Context context) {
        // A context that is not an Activity always gives false. Below API 17 isDestroyed does not
        // exist, so only isFinishing is checked there.
        if ((context instanceof Activity) && !((Activity) context).isFinishing()) {
            //isDestroyed()自android4.2起才有
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !((Activity) context).isDestroyed();
        }
        return false;
    }
}
