/*
 * Converts dp to pixels and caches the default display's width and height in public static fields,
 * read lazily on first use.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.view.WindowManager;

import com.weltezo.android.app.AppContext;

/**
 * description: 屏幕相关工具类
 */

public class ScreenUtils {

    // 宽度
    public static int screenWidth = 0;
    // 高度
    public static int screenHeight = 0;

    /**
     * dp 转成 px
     *
     * @param dpValue dp
     */
    public static int dpToPx(float dpValue) {
        final float scale = AppContext.getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5 = 28 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 获取屏幕宽度：px
     */
    public static int getScreenWidth() {
        // 0 means not read yet; if no WindowManager is available, the size stays 0 and is retried
        // on each call.
        if (screenWidth == 0) {
            initScreenSize();
        }
        return screenWidth;
    }

    /**
     * 获取屏幕高度：px
     */
    public static int getScreenHeight() {
        if (screenHeight == 0) {
            initScreenSize();
        }
        return screenHeight;
    }

    private static void initScreenSize() {
        WindowManager wm = (WindowManager) AppContext.getContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            return;
        }
        screenWidth = wm.getDefaultDisplay().getWidth();
        screenHeight = wm.getDefaultDisplay().getHeight();
    }
}
