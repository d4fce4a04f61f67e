// Stand-in for the Taobao Security Guard SDK's signature component, which no registry serves. The
// signature is HMAC-SHA256, keyed by the appKey, in lower-case hex, over the paramMap's "INPUT" value,
// or, without one, over the params sorted by key and joined as k=v&k=v. sign() is public so a server
// stand-in can check a signature.
package com.taobao.wireless.security.sdk.securesignature;

import com.taobao.wireless.security.sdk.SecurityGuardParamContext;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecureSignatureComponent implements ISecureSignatureComponent {

    @Override
    public String signRequest(SecurityGuardParamContext paramContext) {
        if (paramContext == null || paramContext.paramMap == null) {
            return null;
        }
        String input = paramContext.paramMap.get("INPUT");
        if (input == null) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : new TreeMap<>(paramContext.paramMap).entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(entry.getKey()).append('=').append(entry.getValue());
            }
            input = sb.toString();
        }
        return sign(paramContext.appKey, input);
    }

    /**
     * @return the hex HMAC-SHA256 of input keyed by appKey, or null without an appKey
     */
    public static String sign(String appKey, String input) {
        if (appKey == null || appKey.isEmpty() || input == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
