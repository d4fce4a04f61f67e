/*
 * Turns status bar icons dark on ROMs that need their own window flags, using reflection to reach
 * fields and methods that the public SDK lacks. applyDarkMode takes one path: isMiui is checked
 * first, and the smart bar check runs only when it is false. Reflection exceptions are caught and
 * ignored.
 */
package com.melbelio.easylib.util.statusbar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.melbelio.easylib.util.DeviceRomUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class DarkModeHelper {
    public static void applyDarkMode(Activity activity) {
        if (activity == null) {
            return;
        }
        if (isMiuiDevice()) {
            setMiuiDarkMode(activity);
            return;
        }
        if (DeviceRomUtils.hasSmartBar()) {
            setMeizuDarkMode(activity);
            return;
        }
    }

    @TargetApi(23)
    public static void setMarshmallowDarkMode(Activity activity) {
        // Clears translucent status and lets the window draw the bar background itself, so
        // setStatusBarColor takes effect. The light-status-bar flag then makes the icons dark over
        // white.
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        window.setStatusBarColor(Color.WHITE);
    }

    private static void setMiuiDarkMode(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            Class<? extends Window> clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                // Reads the dark-mode constant from the ROM's hidden LayoutParams class. Where
                // that class is absent, forName throws and the method does nothing.
                Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                // The same value is passed as both flags and mask, so only that bit is set.
                extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
                // LOLLIPOP_MR1 is API 22, so from API 23 on the standard light status bar is
                // applied as well. This step is skipped if any earlier reflection call throws.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    setMarshmallowDarkMode(activity);//官方方案
                }
            } catch (Exception e) {

            }
        }  // end if
    }

    private static void setMeizuDarkMode(Activity activity) {
        Window window = activity.getWindow();
        try {
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
                darkFlag.setAccessible(true);
                meizuFlags.setAccessible(true);
                int bit = darkFlag.getInt(null);
                int value = meizuFlags.getInt(lp);

                // ORs the dark-icon bit into the existing flags instead of replacing them, and
                // setAttributes then pushes the changed params back to the window.
                meizuFlags.setInt(lp, value | bit);
                window.setAttributes(lp);
            }
        } catch (Exception e) {

        }
    }

    private static boolean isMiuiDevice() {
        if (DeviceRomUtils.isMiui()) {
            return true;
        }
        return false;
    }
}
