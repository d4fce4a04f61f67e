/*
 * Drives phone and social login. It supplies the login code request and the code check to
 * VerifyCodeViewModel, and runs social login itself. A successful phone check stores the returned
 * User in UserManager and records a statistics event. Social login reports progress through
 * vm_event_request events and then fires a login, register or failure event. Every request is
 * subscribed on the io scheduler and delivered on the main thread.
 */
package com.weltezo.android.module.user.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import com.weltezo.android.http.HttpException;
import com.weltezo.android.http.Response;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.SocialInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.stat.StatTracker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class LoginViewModel extends VerifyCodeViewModel {

    public static final String VM_EVENT_SOCIAL_LOGIN = "vm_event_social_login";
    /**
     * Fired with the SocialInfo as payload, so the view can carry the same social account into
     * registration.
     */
    public static final String VM_EVENT_SOCIAL_REGISTER = "vm_event_social_register";
    public static final String VM_EVENT_SOCIAL_FAILURE = "vm_event_social_failure";

    public LoginViewModel(@NonNull Application application) {
        super(application);
    }

    @SuppressLint("CheckResult")
    @Override
    protected Observable<Response> getVerifyCodeObservable(String phone) {
        return ApiClient.getInstance().getApiService()
                .getLoginVerifyCode(phone)
                .compose(bindUntilDestroy())
                .compose(ResponseTransformers.checkResponse())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

    }

    @SuppressLint("CheckResult")
    @Override
    protected Observable<Response<User>> checkVerityCodeObservable(String phone, String
            code) {
        // The stat is sent when the observable is built, not when it is subscribed, so it counts
        // every call to this method.
        clickNextStat();
        return ApiClient.getInstance().getApiService().loginByPhone(phone, code)
                .compose(ResponseTransformers.checkResponseWithData())
                .doAfterNext(new Consumer<Response<User>>() {
                    @Override
                    public void accept(Response<User> userResponse) throws Exception {
                        Logger2.debug("doAfterNext user = %s", userResponse.data.toString());
                        UserManager.getInstance().setUser(userResponse.data);
                        loginSuccessStat();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @SuppressLint("CheckResult")
    public void socialLogin(final SocialInfo socialInfo) {
        // The start event goes out before the request so the view can show progress; each outcome
        // below begins with the matching success or failure event.
        fireEvent("vm_event_request", "vm_request_start");
        ApiClient.getInstance().getApiService().socialLogin(socialInfo.openType,
                socialInfo.openId, socialInfo.accessToken)
                .compose(ResponseTransformers.unwrapData())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<User>() {
                    @Override
                    public void accept(User user) throws Exception {
                        fireEvent("vm_event_request", "vm_request_success");
                        Logger2.debug("user = %s", user);
                        fireEvent(VM_EVENT_SOCIAL_LOGIN);
                        UserManager.getInstance().setUser(user);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        fireEvent("vm_event_request", "vm_request_failure");
                        Logger2.error(Log.getStackTraceString(throwable));
                        // API error code 40008 leads to the register event carrying socialInfo;
                        // any other error gives the plain failure event.
                        if (40008 == HttpException.getAPIErrorCode(throwable)) {
                            fireEvent(VM_EVENT_SOCIAL_REGISTER, socialInfo);
                        } else {
                            fireEvent(VM_EVENT_SOCIAL_FAILURE);
                        }
                    }
                });
    }

    private void clickNextStat() {
        // Records the next-button control event for the phone login path.
        StatTracker.newControlEvent("login_register", "centre_next")
            .send2();
    }

    private void loginSuccessStat() {
        // Custom event sent from doAfterNext, after the user has been stored.
        StatTracker.newCustomEvent("login_register", "login_suc")
                .send2();
    }
}
