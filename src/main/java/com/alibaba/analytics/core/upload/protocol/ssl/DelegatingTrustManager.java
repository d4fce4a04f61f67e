/*
 * Supplies one shared X509 trust manager that checks server chains against the platform's default
 * trust managers, rebuilt from the system trust store on every call. If a failure's cause chain
 * includes an expired or not-yet-valid certificate, it is logged and the chain is accepted. Any
 * other failure is logged and rethrown, and client certificates are not checked.
 */
package com.alibaba.analytics.core.upload.protocol.ssl;

import com.alibaba.analytics.utils.Logger;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class DelegatingTrustManager implements X509TrustManager {

    /**
     * Lazily built one-element array returned to every caller of getInstances; the synchronized
     * getter ensures only one is created.
     */
    private static TrustManager[] instances;

    static synchronized TrustManager[] getInstances() {
        if (instances == null) {
            TrustManager[] tm = { new DelegatingTrustManager() };
            instances = tm;
        }
        return instances;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[] {};
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificate, String s)
            throws CertificateException {
        // 不校验客户端证书
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        final String TAG = "X509TrustManager";
        // A null or empty chain is rejected with an unchecked IllegalArgumentException rather than
        // a CertificateException.
        if (chain == null || chain.length <= 0) {
            Logger.error(TAG, "chain is null");
            throw new IllegalArgumentException("checkServerTrusted: X509Certificate array is null");
        }

        Logger.debug(TAG, "authType", authType);
        TrustManagerFactory tmf;
        try {
            tmf = TrustManagerFactory.getInstance("X509");
            // A null KeyStore makes the factory use the platform's default trust store; either
            // setup failure is rethrown wrapped in a CertificateException.
            tmf.init((KeyStore) null);
        } catch (NoSuchAlgorithmException e) {
            Logger.exception(TAG, e);
            throw new CertificateException(e);
        } catch (KeyStoreException e) {
            Logger.exception(TAG, e);
            throw new CertificateException(e);
        }

        if (tmf != null && tmf.getTrustManagers() != null) {
            // Every default manager must accept the chain; the first failure ends the loop, so any
            // later manager is not consulted.
            for (TrustManager trustManager : tmf.getTrustManagers()) {
                Logger.debug(TAG, "trustManager", trustManager);
                try {
                    ((X509TrustManager)trustManager).checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    Throwable t = e;

                    // 证书过期或尚未生效时不视为失败
                    while (t != null) {
                        if (t instanceof CertificateExpiredException ||
                                t instanceof CertificateNotYetValidException) {
                            Logger.exception(TAG, t);
                            return;
                        }
                        t = t.getCause();
                    }

                    Logger.exception(TAG, e);
                    throw e;
                }
            }
        }
    }
}
