/*
 * Shared logic for screens that send and check an SMS-style code for a phone number. Subclasses
 * supply the two request observables, and each one receives the phone already passed through
 * SecurityManager.encrypt. Phone and code edits recompute the two button-enabled bindings. Sending
 * validates the phone, starts a 60-second countdown and requests a code. Checking validates both
 * inputs and posts them. The isCountDown flag, shared by the timer and getVerifyCode, blocks new
 * sends while the countdown runs. Each request reports its progress through "vm_event_request"
 * events, and errors are turned into a hint or a toast by dealThrowable.
 */
package com.weltezo.android.module.user.viewmodel;

import android.annotation.SuppressLint;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.event.ViewEventHandler;

import com.weltezo.android.R;
import com.weltezo.android.http.HttpException;
import com.weltezo.android.http.Response;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.SecurityManager;
import com.weltezo.android.module.user.util.ErrorCodeMessages;
import com.weltezo.android.util.InputValidator;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public abstract class VerifyCodeViewModel extends BaseViewModel {

    public static final String KEY_PHONE = "key_phone";
    public static final String KEY_CODE = "code";
    public static final String KEY_ERROR_MSG = "key_error_msg";
    public static final String KEY_COUNT_DOWN = "key_resend_code";

    public static final String KEY_SEND_CODE_ENABLED = "key_send_code_enabled";
    public static final String KEY_CHECK_CODE_VALID_ENABLED = "key_check_code_valid_enabled";

    public static final String VIEW_EVENT_PHONE_CHANGED = "view_event_phone_changed";
    public static final String VIEW_EVENT_CODE_CHANGED = "view_event_code_changed";
    public static final String VIEW_EVENT_SEND_CODE = "view_event_send_code";
    public static final String VIEW_EVENT_CHECK_CODE_VALID = "view_event_check_code_valid";

    public static final String VM_EVENT_SEND_CODE_SUCCESS = "vm_event_send_code_success";
    public static final String VM_EVENT_CHECK_CODE_SUCCESS = "vm_event_check_code_success";
    public static final String VM_EVENT_PHONE_NOT_EXIST = "vm_event_phone_not_exist";
    /**
     * True from the start of a countdown until the timer completes or is disposed; getVerifyCode
     * refuses to send while it is set.
     */
    private boolean isCountDown;
    private Disposable mCountDownDisposable;

    abstract Observable<Response> getVerifyCodeObservable(String phone);

    abstract <T> Observable<Response<T>> checkVerityCodeObservable(String phone, String code);

    public VerifyCodeViewModel(@NonNull Application application) {
        super(application);
        registerViewEventHandlers();
    }

    private void registerViewEventHandlers() {
        bindViewEventHandler(VIEW_EVENT_PHONE_CHANGED, new ViewEventHandler() {
            @Override
            public void onViewEvent(Object viewIdentity, Object param) {
                String phoneInput = (String) getBindingValue(KEY_PHONE);
                // The send button follows the current phone text on each change and is enabled
                // only while that text is a valid phone number.
                setBindingValue(KEY_SEND_CODE_ENABLED,
                        InputValidator.isPhoneNumber(phoneInput));
            }
        });
        bindViewEventHandler(VIEW_EVENT_CODE_CHANGED, new ViewEventHandler() {
            @Override
            public void onViewEvent(Object viewIdentity, Object param) {
                String phoneInput = (String) getBindingValue(KEY_PHONE);
                String code = (String) getBindingValue(KEY_CODE);
                // The check button needs both a valid phone and a valid code, so editing either
                // field can disable it.
                setBindingValue(KEY_CHECK_CODE_VALID_ENABLED,
                        InputValidator.isPhoneNumber(phoneInput)
                                && InputValidator.isVerifyCode(code)
                );
            }
        });
        // The buttons reuse the keyboard-done handlers with a null view and ignore their boolean
        // result.
        bindViewEventHandler(VIEW_EVENT_SEND_CODE, (v, i) -> onPhoneEditDonePressed(null));
        bindViewEventHandler(VIEW_EVENT_CHECK_CODE_VALID, (v, i) -> onVerifyCodeEditDonePressed(null));
    }

    /**
     * Always returns true, whether the phone was valid or not; an invalid phone only sets the hint
     * message.
     */
    public boolean onPhoneEditDonePressed(View v) {
        String phoneInput = (String) getBindingValue(KEY_PHONE);
        if (!InputValidator.isPhoneNumber(phoneInput)) {
            setHintMsg(getString(R.string.phone_invalid));
        } else {
            getVerifyCode(phoneInput);
        }
        return true;
    }

    public boolean onVerifyCodeEditDonePressed(View v) {
        String phoneInput = (String) getBindingValue(KEY_PHONE);
        String code = (String) getBindingValue(KEY_CODE);
        if (!InputValidator.isPhoneNumber(phoneInput)) {
            setHintMsg(getString(R.string.phone_invalid));
        } else if (!InputValidator.isVerifyCode(code)) {
            setHintMsg(getString(R.string.verify_code_invalid));
        } else {
            checkVerityCode(phoneInput, code);
        }
        return true;
    }

    @SuppressLint("CheckResult")
    private void getVerifyCode(String phone) {
        // Taps during a running countdown are ignored without any message.
        if (this.isCountDown) {
            return;
        }
        fireEvent("vm_event_request", "vm_request_start");
        // The countdown starts before the request, so a second tap is blocked even while the first
        // request is still in flight.
        startCountDownTimer();
        getVerifyCodeObservable(SecurityManager.getInstance().encrypt(phone)).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<Response>() {
            @Override
            public void accept(Response response) throws Exception {
                handleResponse(response);
            }

            public void handleResponse(Response response) throws Exception {
                fireEvent("vm_event_request", "vm_request_success");
                setHintMsg(getString(R.string.send_code_success));
                fireEvent(VM_EVENT_SEND_CODE_SUCCESS);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                handleError(throwable);
            }

            public void handleError(Throwable throwable) throws Exception {
                Logger2.error("getVerifyCode = " + Log.getStackTraceString(throwable));
                fireEvent("vm_event_request", "vm_request_failure");
                dealThrowable(throwable);
                // Disposing the timer runs doOnDispose, which clears isCountDown so the user can
                // retry at once. The label is reset here because disposal skips the timer's
                // completion handler.
                cancelCountDownTimer();
                setBindingValue(KEY_COUNT_DOWN, getString(R.string.resend_code));
            }
        });
    }

    @SuppressLint("CheckResult")
    private void checkVerityCode(String phone, String code) {
        fireEvent("vm_event_request", "vm_request_start");
        this.<Object>checkVerityCodeObservable(SecurityManager.getInstance().encrypt(phone), code)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Consumer<Response<Object>>() {
            @Override
            public void accept(Response<Object> response) throws Exception {
                handleResponse(response);
            }

            public void handleResponse(Response<Object> response) throws Exception {
                Logger2.info("checkVerityCode success");
                fireEvent("vm_event_request", "vm_request_success");
                fireEvent(VM_EVENT_CHECK_CODE_SUCCESS);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                handleError(throwable);
            }

            public void handleError(Throwable throwable) throws Exception {
                Logger2.error("checkVerityCode = " + Log.getStackTraceString(throwable));
                // API error code 40007 is reported as a finished request and routed to
                // VM_EVENT_PHONE_NOT_EXIST instead of an error hint.
                if (40007 == HttpException.getAPIErrorCode(throwable)) {
                    fireEvent("vm_event_request", "vm_request_success");
                    fireEvent(VM_EVENT_PHONE_NOT_EXIST);
                } else {
                    fireEvent("vm_event_request", "vm_request_failure");
                    dealThrowable(throwable);
                }
            }
        });
    }

    @SuppressLint("CheckResult")
    private void startCountDownTimer() {
        final long EXPIRE_TIME = 61L;
        isCountDown = true;
        // intervalRange(1, 61, 0, 1s) emits 1 to 61, the first value at once and then one per
        // second. The label therefore shows 60, 59 and so on down to 0, and on completion it
        // changes to the resend text.
        mCountDownDisposable = Observable.intervalRange(1L, EXPIRE_TIME, 0L, 1L, TimeUnit.SECONDS)
                .compose(bindUntilDestroy())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnDispose(new Action() {
                    @Override
                    public void run() throws Exception {
                        Logger2.info("doOnDispose");
                        // Runs only on disposal, either from cancelCountDownTimer or from the
                        // destroy binding; normal completion clears the flag in the completion
                        // handler below.
                        isCountDown = false;
                    }
                })
                .subscribe(aLong -> {
                            Logger2.info("CountDownTimer = %d", EXPIRE_TIME - aLong);
                            setBindingValue(KEY_COUNT_DOWN, String.valueOf(EXPIRE_TIME - aLong));
                        }
                        , throwable -> {
                            Logger2.error(Log.getStackTraceString(throwable));
                        }, () -> {
                            Logger2.info("startCountDownTimer  complete");
                            setBindingValue(KEY_COUNT_DOWN, getString(R.string.resend_code));
                            isCountDown = false;
                        });
    }

    private void cancelCountDownTimer() {
        // Disposing twice is avoided, and the check also covers the case where no timer has ever
        // started.
        if (mCountDownDisposable != null && !mCountDownDisposable.isDisposed()) {
            mCountDownDisposable.dispose();
        }
    }

    private void dealThrowable(Throwable throwable) {
        // The message is looked up by API error code. A null or empty result falls back to a
        // generic toast event instead of the hint line.
        String errorMessage = ErrorCodeMessages.getErrorMessage(HttpException.getAPIErrorCode(throwable));
        if (!TextUtils.isEmpty(errorMessage)) {
            setHintMsg(errorMessage);
        } else {
            fireEvent("vm_event_toast", getString(R.string.error_sth_wrong));
        }
    }

    private void setHintMsg(String msg) {
        // Success texts and error texts share this one binding, so each new message replaces the
        // previous one.
        setBindingValue(KEY_ERROR_MSG, msg);
    }
}
