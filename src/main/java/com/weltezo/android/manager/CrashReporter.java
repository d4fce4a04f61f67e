/*
 * Sets up the crash SDK once per process and lets other code report caught exceptions as custom
 * logs. The first getInstance call builds the SDK's custom and version info, registers this object
 * as the SDK's client callback and adds userId and channel headers. Later calls return the same
 * instance. The client callbacks supply nothing extra, and onBeforeUploadLog passes each log file
 * back unchanged.
 */
package com.weltezo.android.manager;

import android.content.Context;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.util.AppVersionCache;
import com.weltezo.android.util.MarketChannelUtils;
import com.uc.crashsdk.export.CrashApi;
import com.uc.crashsdk.export.CustomInfo;
import com.uc.crashsdk.export.CustomLogInfo;
import com.uc.crashsdk.export.ICrashClient;
import com.uc.crashsdk.export.VersionInfo;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashReporter implements ICrashClient {

    private Context context;
    private static CrashApi crashApi;

    private static CrashReporter instance;

    /**
     * context has to be assigned first because buildVersionInfo, evaluated as an argument to
     * createInstance, reads it for the version name.
     */
    private CrashReporter() {
        this.context = AppContext.getContext();
        crashApi = CrashApi.createInstance(
                context,
                buildCustomInfo(),
                buildVersionInfo(),
                this,
                "http://up4.ucweb.com:8012/upload",
                true,
                true,
                true);

        // Must follow createInstance because it calls the static crashApi. The userId header is
        // read only once here, so it carries whatever id UserManager held at first use.
        addHeaders();
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two racing first callers from both constructing it.
     */
    public static CrashReporter getInstance() {
        if (instance == null) {
            synchronized (CrashReporter.class) {
                if (instance == null)
                    instance = new CrashReporter();
            }
        }
        return instance;
    }

    private CustomInfo buildCustomInfo() {
        CustomInfo customInfo = new CustomInfo();
        customInfo.mCrashLogsFolderName = "Crash"; //日志目录名
        customInfo.mAppId = "YOUR_CRASH_APP_ID";
        customInfo.mPrintStackInfos = true;
        customInfo.mEnableStatReport = true;
        customInfo.mUploadUcebuCrashLog = false;
        customInfo.mIsInternational = true;
        customInfo.mBackupLogs = true;
        customInfo.mZipLog = true;
        // The SDK's debug flag follows the app's build type.
        customInfo.mDebug = AppContext.isDebug();

        return customInfo;
    }

    //Initialize Version info
    private VersionInfo buildVersionInfo() {
        VersionInfo info = new VersionInfo();
        info.mVersion = AppVersionCache.getVersionName(context);
        info.mBuildId = "190328134950";

        Logger2.debug("mVersion = %s,mBuildId = %s", info.mVersion, info.mBuildId);
        return info;
    }

    private void addHeaders() {
        crashApi.addHeaderInfo("userId", String.valueOf(UserManager.getInstance().getUserId()));
        crashApi.addHeaderInfo("channel", MarketChannelUtils.getMarketChannel());
    }

    @Override
    public String onGetCallbackInfo(String info, boolean needHeader) {
        // Returns null, so no callback info is supplied for either value of needHeader.
        return null;
    }

    @Override
    public void onLogGenerated(File crashLogFile, String appState) {
    }

    @Override
    public void onCrashRestarting(boolean isUCCrash) {
    }

    @Override
    public File onBeforeUploadLog(File file) {
        // Hands back the same file, so the SDK keeps the log exactly as it generated it.
        return file;
    }

    @Override
    public void onClientProcessLogGenerated(String filePrefix, File crashLogFile, String appState) {

    }

    @Override
    public void onAddCrashStats(String aggregationKey, int dimensionCrashId, int errorCode) {
    }

    /**
     * The full stack trace, caused-by chain included, is rendered into a string and submitted as a
     * custom log of type "java" with mUploadNow set.
     */
    public void reportException(Throwable e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);

        CustomLogInfo logInfo = new CustomLogInfo(new StringBuffer(stringWriter.toString()), "java");
        logInfo.mUploadNow = true;
        crashApi.generateCustomLog(logInfo);
    }
}
