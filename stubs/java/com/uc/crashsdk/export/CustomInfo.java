// Stand-in for the UC crash SDK (com.uc.crashsdk.export.CustomInfo), which no registry serves: the
// settings the app gives CrashApi.createInstance. The stand-in reads mCrashLogsFolderName and mAppId
// and keeps the rest as given.
package com.uc.crashsdk.export;

public class CustomInfo {
    public String mCrashLogsFolderName;
    public String mAppId;
    public boolean mPrintStackInfos;
    public boolean mEnableStatReport;
    public boolean mUploadUcebuCrashLog;
    public boolean mIsInternational;
    public boolean mBackupLogs;
    public boolean mZipLog;
    public boolean mDebug;
}
