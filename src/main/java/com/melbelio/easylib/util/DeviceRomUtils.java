/*
 * Detects device ROMs from system properties and the build display string. Each answer is cached
 * in static flags, so later calls return the stored result without repeating the reflection.
 */
package com.melbelio.easylib.util;

import android.os.Build;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class DeviceRomUtils {

    private static HashMap<String, SimpleDateFormat> dateFormats = new HashMap<>();
    private static boolean flymeSdk16;
    private static boolean flymeSdk17;
    private static boolean miuiChecked;
    private static boolean miuiResult;
    private static boolean smartBarChecked;
    private static boolean smartBarResult;

    private static void detectFlyme() {
        // A matching display string marks the smart bar as present outright and records whether
        // the SDK is 16 or 17.
        if (Build.DISPLAY.contains("Flyme")) {
            if (Build.VERSION.SDK_INT == 16) {
                flymeSdk16 = true;
            } else if (Build.VERSION.SDK_INT == 17) {
                flymeSdk17 = true;
            }
            smartBarResult = true;
        }
    }

    /**
     * 判断设备是否拥有smartBar
     *
     * @return true表示魅族设备并拥有smartBar，反之亦然.
     */
    public static boolean hasSmartBar() {
        if (smartBarChecked) {
            return smartBarResult;
        }

        if (Build.DISPLAY.contains("Flyme")) {
            detectFlyme();
            if (!smartBarResult) {
                // 通过反射调用Build.hasSmartBar()
                try {
                    Method method = Build.class.getMethod("hasSmartBar");
                    smartBarResult = (Boolean) method.invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The check is marked done even when the display test did not match, so a false answer is
        // cached as well.
        smartBarChecked = true;
        return smartBarResult;
    }

    /**
     * 判断设备是否拥有小米Rom.
     *
     * @return true表示小米Rom ，反之亦然.
     */
    public static boolean isMiui() {
        if (miuiChecked) {
            return miuiResult;
        }
        String sVersion = "";
        // If the class or method lookup throws, sVersion keeps its empty starting value and the
        // result becomes false.
        try {
            final Class<?> systemProperties = Class.forName("android.os.SystemProperties");

            final Method get = systemProperties.getDeclaredMethod("get", String.class);

            sVersion = (String) get.invoke(systemProperties, "ro.miui.ui.version.name");

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any non-empty version name counts as a match.
        miuiResult = !TextUtils.isEmpty(sVersion);
        miuiChecked = true;
        return miuiResult;
    }
}
