package com.weltezo.android.http;

import com.weltezo.android.host.ServerHost;
import com.weltezo.android.manager.SecurityManager;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ApiPipelineTest {

    /**
     * Clears the user that a test set on UserManager, so the next test starts without a session.
     */
    @After
    public void logOut() {
        UserManager.getInstance().logout();
    }

    @Test
    public void aServerErrorReachesTheCallerAsHttpExceptionWithTheServersCodeAndMessage() {
        APIService api = ApiClient.getInstance().getApiService();
        String phone = "13900040007";
        // A code has to be asked for first; only then does ServerHost.smsCode have one to return
        // for this phone.
        api.getLoginVerifyCode(phone).compose(ResponseTransformers.checkResponse()).blockingFirst();
        try {
            // As LoginViewModel logs in: the phone has no account.
            api.loginByPhone(phone, ServerHost.smsCode(phone))
                    .compose(ResponseTransformers.<User>checkResponseWithData()).blockingFirst();
            // Reached only if the login succeeded, which this unregistered phone must not allow.
            fail();
        } catch (RuntimeException e) {
            // blockingFirst throws a RuntimeException; the test expects the HttpException that
            // checkResponseWithData raised to be its cause.
            HttpException error = (HttpException) e.getCause();
            assertEquals(HttpException.ErrorType.API_ERROR, error.getErrorType());
            assertEquals(Response.CODE_PHONE_NOT_EXIST, HttpException.getAPIErrorCode(error));
            assertTrue(error.getMessage(), error.getMessage().endsWith("message: 该手机号未注册"));
        }
    }

    @Test
    public void signedFormsAndQueriesCarryTheSessionAndValuesThatTheServerReadsBack() {
        APIService api = ApiClient.getInstance().getApiService();
        String phone = "13900000200";
        api.getRegisterVerifyCode(phone).compose(ResponseTransformers.checkResponse()).blockingFirst();
        // The third number given at registration is the one the server returns as maskId, which is
        // checked as 9 at the end.
        User user = api.registerByPhone(phone, ServerHost.smsCode(phone), 2, 3, 9, "", null, 0, 0, null)
                .compose(ResponseTransformers.<User>unwrapData()).blockingFirst();
        // Later requests carry this user's session, which updateNickName and updateUserDesc need.
        UserManager.getInstance().setUser(user);

        // Values with the characters that form and query encoding change, signed as sent; the
        // nickname encrypted as UpdateNicknameViewModel sends it.
        String nickName = "夜猫 子+1&a=b";
        String desc = "100% a+b c&d=e/f?";
        api.updateNickName(SecurityManager.getInstance().encrypt(nickName))
                .compose(ResponseTransformers.checkResponse()).blockingFirst();
        api.updateUserDesc(desc).compose(ResponseTransformers.checkResponse()).blockingFirst();

        // The values are read back from the server, so any mismatch in encoding or signing shows
        // up as a failed assert.
        User read = api.getUserInfo(user.userId, true).compose(ResponseTransformers.<User>unwrapData()).blockingFirst();
        assertEquals(nickName, read.nickName);
        assertEquals(desc, read.desc);
        assertEquals(9, read.maskId);
    }
}
