// Stand-in for the UC crash SDK (com.uc.crashsdk.export.CustomLogInfo), which no registry serves: one
// custom log and its type.
package com.uc.crashsdk.export;

public class CustomLogInfo {
    public StringBuffer mData;
    public String mLogType;
    public boolean mUploadNow;

    public CustomLogInfo(StringBuffer data, String logType) {
        mData = data;
        mLogType = logType;
    }
}
