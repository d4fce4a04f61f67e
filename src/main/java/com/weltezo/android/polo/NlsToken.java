/*
 * Holder for an app key, token string and expiry time.
 */
package com.weltezo.android.polo;

public class NlsToken {
    public String appKey;
    public String tk;
    public long expireTime;
}
