// Stand-in for the UC crash SDK (com.uc.crashsdk.export.CrashApi), which no registry serves. It keeps
// the configuration and header info it is given, and writes each custom log as a text file into
// <files dir>/<CustomInfo.mCrashLogsFolderName>, then calls ICrashClient.onLogGenerated. A log marked
// mUploadNow goes through ICrashClient.onBeforeUploadLog into an upload queue that is only kept (there
// is no upload). It does not catch uncaught exceptions.
package com.uc.crashsdk.export;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CrashApi {
    private static final String TAG = "CrashApi";
    private static CrashApi sInstance;

    private final Context context;
    private final CustomInfo customInfo;
    private final VersionInfo versionInfo;
    private final ICrashClient client;
    private final String uploadUrl;
    private final Map<String, String> headerInfo = new LinkedHashMap<>();
    private final List<File> generatedLogs = new ArrayList<>();
    private final List<File> uploadQueue = new ArrayList<>();
    private int logCount;

    private CrashApi(Context context, CustomInfo customInfo, VersionInfo versionInfo, ICrashClient client, String uploadUrl) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.customInfo = customInfo != null ? customInfo : new CustomInfo();
        this.versionInfo = versionInfo != null ? versionInfo : new VersionInfo();
        this.client = client;
        this.uploadUrl = uploadUrl;
    }

    public static synchronized CrashApi createInstance(Context context, CustomInfo customInfo, VersionInfo versionInfo,
                                                       ICrashClient client, String uploadUrl,
                                                       boolean enableJavaLog, boolean enableNativeLog, boolean enableUnexpLog) {
        sInstance = new CrashApi(context, customInfo, versionInfo, client, uploadUrl);
        Log.i(TAG, "createInstance appId=" + sInstance.customInfo.mAppId + " version=" + sInstance.versionInfo.mVersion
                + " buildId=" + sInstance.versionInfo.mBuildId + " uploadUrl=" + uploadUrl);
        return sInstance;
    }

    /**
     * The instance made by createInstance, or null before it.
     */
    public static synchronized CrashApi getInstance() {
        return sInstance;
    }

    public synchronized void addHeaderInfo(String key, String value) {
        headerInfo.put(key, value);
    }

    /**
     * Writes the log to a new file in the logs folder.
     *
     * @return true if the file was written
     */
    public boolean generateCustomLog(CustomLogInfo logInfo) {
        if (logInfo == null || logInfo.mData == null) {
            return false;
        }
        String logType = logInfo.mLogType != null ? logInfo.mLogType : "custom";
        File file;
        StringBuilder text = new StringBuilder();
        synchronized (this) {
            File dir = getLogsFolder();
            if (!dir.isDirectory() && !dir.mkdirs()) {
                Log.e(TAG, "cannot create " + dir);
                return false;
            }
            String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
            file = new File(dir, time + "_" + (++logCount) + "_" + logType + ".log");
            text.append("type: ").append(logType).append('\n');
            text.append("appId: ").append(customInfo.mAppId).append('\n');
            text.append("version: ").append(versionInfo.mVersion).append('\n');
            text.append("buildId: ").append(versionInfo.mBuildId).append('\n');
            for (Map.Entry<String, String> entry : headerInfo.entrySet()) {
                text.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
            }
        }
        if (client != null) {
            String callbackInfo = client.onGetCallbackInfo(logType, true);
            if (callbackInfo != null) {
                text.append(callbackInfo).append('\n');
            }
        }
        text.append('\n').append(logInfo.mData);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(text.toString());
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file, e);
            return false;
        }
        synchronized (this) {
            generatedLogs.add(file);
        }
        Log.i(TAG, "custom log written: " + file);
        if (client != null) {
            client.onLogGenerated(file, logType);
        }
        if (logInfo.mUploadNow) {
            File toUpload = client != null ? client.onBeforeUploadLog(file) : file;
            if (toUpload != null) {
                synchronized (this) {
                    uploadQueue.add(toUpload);
                }
                Log.i(TAG, "queued for upload to " + uploadUrl + ": " + toUpload);
            }
        }
        return true;
    }

    // ---------- what the stand-in kept, for a test or a run to read

    public synchronized File getLogsFolder() {
        String folder = customInfo.mCrashLogsFolderName;
        return new File(context.getFilesDir(), folder == null || folder.isEmpty() ? "crashlogs" : folder);
    }

    public synchronized Map<String, String> getHeaderInfo() {
        return new LinkedHashMap<>(headerInfo);
    }

    public synchronized List<File> getGeneratedLogs() {
        return new ArrayList<>(generatedLogs);
    }

    public synchronized List<File> getUploadQueue() {
        return new ArrayList<>(uploadQueue);
    }

    public CustomInfo getCustomInfo() {
        return customInfo;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }
}
