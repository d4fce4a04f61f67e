/*
 * Drives the phone and social login screen and routes the user onward according to events raised
 * by its view model. The phone and code inputs come from the verify-code base class. After a code
 * check, the view model reports either success, which opens the main screen, or an unknown phone,
 * which starts registration with that phone and code. The QQ button runs an authorization whose
 * listener hands the social profile to the view model, and later events either open the main
 * screen or begin a social registration.
 */
package com.weltezo.android.module.user.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.social.AuthListener;
import com.weltezo.android.manager.social.SocialAuthManager;
import com.weltezo.android.module.share.PlatformInfo;
import com.weltezo.android.module.user.viewmodel.LoginViewModel;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.polo.SocialInfo;
import com.weltezo.android.stat.PageName;
import com.weltezo.android.util.IntentNavigator;
import com.weltezo.android.util.ToastUtils;

@PageName(value = "login_register")
public class LoginActivity extends VerifyCodeActivity<LoginViewModel>
    implements View.OnClickListener {

    /**
     * Created in focusPhoneEdit during onCreate and passed to every QQ authorization request.
     */
    private AuthListener authListener;

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The back control just closes this screen.
        getHeaderView().setBackClickListener(this::onAvatarClicked);
        getHeaderView().setTitle(R.string.title_activity_login);

        // Must run before any click can reach onClick, because it creates the auth listener used
        // there.
        focusPhoneEdit();

        getViewDelegate().bindClick(R.id.iv_wechat, this);
        getViewDelegate().bindClick(R.id.iv_qq, this);
        getViewDelegate().bindClick(R.id.iv_weibo, this);

        // Known account: the code check passed, so open the main screen using the clear-top
        // variant.
        vm().bindVmEventHandler("vm_event_check_code_success",
            new VmEventHandler() {
                @Override
                public void onEvent(Object args) {
                    IntentNavigator.openMainClearTop(LoginActivity.this);

                }
            });

        vm().bindVmEventHandler("vm_event_phone_not_exist",
            new VmEventHandler() {
                @Override
                public void onEvent(Object args) {
                    // The phone and code are read from the inputs when this event arrives. They
                    // seed a new registration that the age and gender screen continues.
                    String phone = String.valueOf(phoneEdit.getText());
                    String code = String.valueOf(codeEdit.getText());
                    RegisterInfo registerInfo = new RegisterInfo(phone, code);
                    IntentNavigator.openBirthdaySex(LoginActivity.this, registerInfo);
                }
            });

        vm().bindVmEventHandler("vm_event_social_login",
            new VmEventHandler() {
                @Override
                public void onEvent(Object args) {
                    IntentNavigator.openMainClearTop(LoginActivity.this);
                }
            });

        vm().bindVmEventHandler("vm_event_social_register",
            new VmEventHandler() {
                @Override
                public void onEvent(Object args) {


                    submitSocialRegister((SocialInfo) args);
                }

                public void submitSocialRegister(SocialInfo args) {
                    // A new registration is built from the social profile and opened on the
                    // register page, where the phone and code are added later.
                    RegisterInfo registerInfo = new RegisterInfo((SocialInfo) args);

                    Logger2.debug("registerInfo = %s ", registerInfo);

                    IntentNavigator.openRegister(LoginActivity.this, registerInfo);
                }
            });

        vm().bindVmEventHandler("vm_event_social_failure",
            new VmEventHandler() {
                @Override
                public void onEvent(Object args) {


                    // Social failures are only logged, and the screen stays as it is.
                    Logger2.debug(
                        "VM_EVENT_SOCIAL_FAILURE");

                }

            });


    }

    private void onAvatarClicked(View view) {
        finish();

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every result so the social auth manager can complete an authorization started
        // from onClick.
        SocialAuthManager.getInstance(AppContext.getContext())
            .onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_wechat:
                ToastUtils.showToast("微信登录未实现");
                break;
            case R.id.iv_qq:
                // Only QQ starts an authorization here. The other two buttons just show a toast.
                SocialAuthManager.getInstance(AppContext.getContext())
                    .authorize(this, PlatformInfo.Platform.QQ, authListener);
                break;
            case R.id.iv_weibo:
                ToastUtils.showToast("微博登录未实现");
                break;
            default:
                break;
        }
    }

    /**
     * Only builds the auth listener and touches no input field.
     */
    private void focusPhoneEdit() {

        authListener = new AuthListener() {
            @Override
            public void onComplete(PlatformInfo.Platform platform, SocialInfo socialInfo) {
                Logger2.debug(
                    "onComplete platform = %s,socialInfo = %s",
                    platform,
                    socialInfo);

                // A completed authorization without a profile is ignored. Otherwise the view model
                // performs the social login with it.
                if (socialInfo != null) {
                    vm().socialLogin(socialInfo);
                }

            }

            @Override
            public void onError(PlatformInfo.Platform platform, String errMsg) {
                // Errors and cancels are only logged, so the user stays on this screen.
                Logger2.error(
                    "onError platform = %s,errMsg = %s",
                    platform,
                    errMsg);
            }

            @Override
            public void onCancel(PlatformInfo.Platform platform) {
                Logger2.debug(
                    "onCancel platform = %s",
                    platform);
            }
        };

    }
}
