/*
 * Checks TLS sessions with the platform's default hostname verifier, but against the host given at
 * construction rather than the hostname passed in. Matchers are equal only when both hosts are
 * non-empty and identical.
 */
package com.alibaba.analytics.core.upload.protocol.ssl;

import android.text.TextUtils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class HostnameMatcher implements HostnameVerifier {
    public String getHost() {
        return host;
    }

    private String host;

    public HostnameMatcher(String host) {
        this.host = host;
    }



    @Override
    public boolean verify(String hostname, SSLSession session) {
        // 校验的是构造时给定的 host，而不是实际连接的 hostname
        HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
        return hv.verify(host, session);
    }



    @Override
    public boolean equals(Object o) {
        // An empty host on either side makes equals false, so such a matcher is not equal even to
        // itself.
        if (TextUtils.isEmpty(host) || !(o instanceof HostnameMatcher)) {
            return false;
        }
        String h = ((HostnameMatcher) o).host;
        if (TextUtils.isEmpty(h)) {
            return false;
        }
        return host.equals(h);
    }
}
