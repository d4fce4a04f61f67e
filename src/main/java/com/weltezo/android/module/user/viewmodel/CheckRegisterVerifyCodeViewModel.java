/*
 * Builds the verification-code requests for the registration flow by overriding the two request
 * factories of VerifyCodeViewModel. Both factories read the RegisterInfo bound under
 * KEY_REGISTER_INFO, so it must be bound before either is called. A register type of 1 selects the
 * social endpoints, and any other value selects the phone endpoints. Each request passes through
 * ResponseTransformers.checkResponse, subscribes on the io scheduler and delivers on the Android
 * main thread.
 */
package com.weltezo.android.module.user.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;

import com.weltezo.android.http.HttpException;
import com.weltezo.android.http.Response;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.polo.SocialInfo;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class CheckRegisterVerifyCodeViewModel extends VerifyCodeViewModel {

    /**
     * Binding key under which the caller stores the RegisterInfo; a missing value fails on field
     * access and a value of another type fails the casts below.
     */
    public static final String KEY_REGISTER_INFO = "key_register_info";

    /**
     * Fired when the social code check fails with API error code 303.
     */
    public static final String VM_EVENT_SOCIAL_LOGIN = "vm_event_social_login";

    public CheckRegisterVerifyCodeViewModel(@NonNull Application application) {
        super(application);
    }

    @Override
    Observable<Response> getVerifyCodeObservable(String phone) {
        return (1 == getRegisterType() ?
                ApiClient.getInstance().getApiService().getSocialRegisterVerifyCode(phone) :
                ApiClient.getInstance().getApiService().getRegisterVerifyCode(phone))
                .compose(ResponseTransformers.checkResponse())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    Observable<Response> checkVerityCodeObservable(String phone, String code) {
        if (1 == getRegisterType()) {
            // The social check also sends the open type, open id and access token from the bound
            // social info, so socialInfo must be non-null for type 1.
            SocialInfo socialInfo = ((RegisterInfo) getBindingValue(KEY_REGISTER_INFO)).socialInfo;
            return ApiClient.getInstance().getApiService().checkVerifyCodeForSocialRegister(phone, code,
                    socialInfo.openType, socialInfo.openId, socialInfo.accessToken)
                    .compose(ResponseTransformers.checkResponse())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // doOnError only observes the error, so after this event fires the
                            // failure still reaches the subscriber.
                            if (303 == HttpException.getAPIErrorCode(throwable)) {
                                CheckRegisterVerifyCodeViewModel.this.fireEvent(VM_EVENT_SOCIAL_LOGIN);
                            }
                        }
                    });
        }

        // Any register type other than 1 uses the plain phone check, which carries no social
        // fields.
        return ApiClient.getInstance().getApiService().checkRegisterVerifyCode(phone, code)
                .compose(ResponseTransformers.checkResponse())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    private int getRegisterType() {
        return ((RegisterInfo) getBindingValue(KEY_REGISTER_INFO)).type;
    }
}
