// Stand-in for the UT analytics SDK (com.ut.mini.core.sign.UTBaseRequestAuthentication), which no
// registry serves: authentication by app key and app secret.
package com.ut.mini.core.sign;

public class UTBaseRequestAuthentication implements IUTRequestAuthentication {
    private final String appkey;
    private final String appSecret;
    private final boolean encode;

    public UTBaseRequestAuthentication(String appkey, String appSecret, boolean encode) {
        this.appkey = appkey;
        this.appSecret = appSecret;
        this.encode = encode;
    }

    @Override
    public String getAppkey() {
        return appkey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public boolean isEncode() {
        return encode;
    }
}
