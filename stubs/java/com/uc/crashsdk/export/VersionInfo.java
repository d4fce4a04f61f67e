// Stand-in for the UC crash SDK (com.uc.crashsdk.export.VersionInfo), which no registry serves.
package com.uc.crashsdk.export;

public class VersionInfo {
    public String mVersion;
    public String mBuildId;
}
