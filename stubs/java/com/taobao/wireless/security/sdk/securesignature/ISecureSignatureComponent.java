// Stand-in for the Taobao Security Guard SDK
// (com.taobao.wireless.security.sdk.securesignature.ISecureSignatureComponent), which no registry serves.
package com.taobao.wireless.security.sdk.securesignature;

import com.taobao.wireless.security.sdk.SecurityGuardParamContext;

public interface ISecureSignatureComponent {
    String signRequest(SecurityGuardParamContext paramContext);
}
