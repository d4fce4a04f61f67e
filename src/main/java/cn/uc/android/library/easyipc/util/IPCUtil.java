package cn.uc.android.library.easyipc.util;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;

import java.util.List;

/**
 * Process helpers for code that runs in several processes of one app.
 */
public final class IPCUtil {

    private static String processName;

    private IPCUtil() {
    }

    /**
     * Name of the current process, e.g. the package name for the main process and
     * "package:suffix" for the others. Null when it cannot be found.
     */
    public static String getProcessName(Context context) {
        if (processName != null) {
            return processName;
        }
        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        }
        if (TextUtils.isEmpty(name) && context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am != null ? am.getRunningAppProcesses() : null;
            if (processes != null) {
                int pid = Process.myPid();
                for (ActivityManager.RunningAppProcessInfo info : processes) {
                    if (info.pid == pid) {
                        name = info.processName;
                        break;
                    }
                }
            }
        }
        if (!TextUtils.isEmpty(name)) {
            processName = name;
        }
        return name;
    }

    private static boolean isMainProcess(Context context) {
        String name = getProcessName(context);
        // A process whose name cannot be read is taken for the main one.
        return name == null || name.equals(context.getPackageName());
    }

    /**
     * Runs the runnable at once on the calling thread, but only in the app's main process (the one
     * named after the package). In any other process it is skipped.
     */
    public static void runInMainProcess(Context context, Runnable runnable) {
        if (isMainProcess(context)) {
            runnable.run();
        }
    }
}
