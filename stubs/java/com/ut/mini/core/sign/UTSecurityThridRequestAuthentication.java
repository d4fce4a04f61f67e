// Stand-in for the UT analytics SDK (com.ut.mini.core.sign.UTSecurityThridRequestAuthentication), which
// no registry serves: authentication by app key and auth code.
package com.ut.mini.core.sign;

public class UTSecurityThridRequestAuthentication implements IUTRequestAuthentication {
    private final String appkey;
    private final String authcode;

    public UTSecurityThridRequestAuthentication(String appkey, String authcode) {
        this.appkey = appkey;
        this.authcode = authcode;
    }

    @Override
    public String getAppkey() {
        return appkey;
    }

    public String getAuthcode() {
        return authcode;
    }
}
