// Stand-in for the Taobao Security Guard SDK
// (com.taobao.wireless.security.sdk.staticdataencrypt.IStaticDataEncryptComponent), which no registry
// serves.
package com.taobao.wireless.security.sdk.staticdataencrypt;

public interface IStaticDataEncryptComponent {
    String staticSafeEncrypt(int mode, String appKey, String data);
}
