package com.melbelio.easylib.util.statusbar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Immersive status bar for API 19-20: a translucent status bar over the content. The icon colour
 * cannot be changed there.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
class StatusBarKitKat {

    static void apply(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
