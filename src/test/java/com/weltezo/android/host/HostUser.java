package com.weltezo.android.host;

import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.Response;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.User;

/**
 * A logged-in user for a start or a test, made as the app's own screens make one: a login code is asked for
 * the phone (getLoginVerifyCode), read from the server stand-in's log (ServerHost.smsCode), and the phone logs
 * in with it, or registers with it when it has no account yet (registerByPhone); UserManager then keeps the
 * User and its session as LoginViewModel does.
 */
public final class HostUser {

    private HostUser() {
    }

    public static User login(String phone) {
        Response<?> asked = ApiClient.getInstance().getApiService().getLoginVerifyCode(phone).blockingFirst();
        check(asked, "getLoginVerifyCode");
        String code = ServerHost.smsCode(phone);
        if (code == null) {
            throw new IllegalStateException("no SMS code for " + phone + " (the server stand-in must be this run's own)");
        }
        Response<User> user = ApiClient.getInstance().getApiService().loginByPhone(phone, code).blockingFirst();
        if (user.code != 200) {
            user = ApiClient.getInstance().getApiService()
                    .registerByPhone(phone, code, 1, 2, 1, "", "", 0, 0, "").blockingFirst();
        }
        check(user, "login/register " + phone);
        UserManager.getInstance().setUser(user.data);
        return user.data;
    }

    private static void check(Response<?> response, String what) {
        if (response.code != 200) {
            throw new IllegalStateException(what + ": " + response.code + " " + response.message);
        }
    }
}
