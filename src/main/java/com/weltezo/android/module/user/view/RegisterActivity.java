/*
 * Completes phone verification for a registration started elsewhere, for example one built from a
 * social profile. The registration object from the launch arguments is bound into the view model.
 * After a successful code check, the entered phone and code are copied into it before the age and
 * gender step opens. A social login event instead runs a separate social login with the stored
 * profile, and opens the main screen when that login reports success.
 */
package com.weltezo.android.module.user.view;

import android.os.Bundle;
import android.view.View;

import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.R;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.module.user.viewmodel.CheckRegisterVerifyCodeViewModel;
import com.weltezo.android.module.user.viewmodel.LoginViewModel;
import com.weltezo.android.polo.RegisterInfo;
import com.weltezo.android.stat.PageName;
import com.weltezo.android.util.IntentNavigator;

@PageName(value = "phone_register")
public class RegisterActivity extends VerifyCodeActivity<CheckRegisterVerifyCodeViewModel> {

    @Override
    protected int getContentLayoutResId() {
        return R.layout.activity_register;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getViewDelegate().showContent();

        getHeaderView().setTitle(R.string.title_activity_register);
        getHeaderView().setBackClickListener(this::onBackClick);

        scheduleFocusPhone();

        RegisterInfo registerInfo = getArgumentsSafe().getParcelable("key_register_info");

        if (registerInfo != null) {
            Logger2.debug("registerInfo = %s", registerInfo);

            vm().bind("key_register_info", registerInfo);

        }

        // Both handlers capture the same registration object read above, so they depend on it
        // having been passed in.
        vm().bindVmEventHandler("vm_event_check_code_success",
            (args) -> fillRegisterInfo(registerInfo, args));

        vm().bindVmEventHandler("vm_event_social_login",
            new VmEventHandler() {
                @Override
                public void onEvent(Object args) {
                    // A separate login view model is created just for this call, with its own
                    // success handler that opens the main screen.
                    LoginViewModel loginViewModel = new LoginViewModel(getApplication());
                    loginViewModel.bindVmEventHandler("vm_event_social_login",
                        (loginArgs) -> IntentNavigator.openMainClearTop(RegisterActivity.this));
                    loginViewModel.socialLogin(registerInfo.socialInfo);
                }
            });

    }

    private void onBackClick(final View view) {
        finish();

    }

    /**
     * Writes the current phone and code inputs into the given registration in place, then hands
     * that same object to the age and gender screen. The event argument is not used.
     */
    private void fillRegisterInfo(RegisterInfo registerInfo, Object phoneArgs) {
        registerInfo.phone = String.valueOf(phoneEdit.getText());
        registerInfo.code = String.valueOf(codeEdit.getText());
        IntentNavigator.openBirthdaySex(this, registerInfo);
    }


}
