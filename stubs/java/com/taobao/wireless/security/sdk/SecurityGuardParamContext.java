// Stand-in for the Taobao Security Guard SDK (com.taobao.wireless.security.sdk.SecurityGuardParamContext),
// which no registry serves: what a signature request carries.
package com.taobao.wireless.security.sdk;

import java.util.Map;

public class SecurityGuardParamContext {
    public String appKey;
    public Map<String, String> paramMap;
    public int requestType;
}
