// Stand-in for the UC crash SDK (com.uc.crashsdk.export.ICrashClient), which no registry serves: the
// callbacks an app gives the crash SDK.
package com.uc.crashsdk.export;

import java.io.File;

public interface ICrashClient {
    String onGetCallbackInfo(String category, boolean needHeader);

    void onLogGenerated(File logFile, String logType);

    void onCrashRestarting(boolean isJava);

    File onBeforeUploadLog(File logFile);

    void onClientProcessLogGenerated(String filePrefix, File logFile, String logType);

    void onAddCrashStats(String processName, int key, int count);
}
