package com.weltezo.android.manager;

import android.widget.EditText;

import com.weltezo.android.R;
import com.weltezo.android.host.ServerHost;
import com.weltezo.android.message.Waits;
import com.weltezo.android.module.user.view.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class SecurityManagerTest {

    @Test
    public void theServerReadsTheSignedRequestAndTheEncryptedPhone() throws Exception {
        String phone = Waits.phone();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_phone)).setText(phone);
        login.findViewById(R.id.tv_send_code).performClick();

        // the server answers 403 to a wrong qr-signature, and texts the code to the phone only if it
        // can decrypt the number the app sent
        Waits.until("the SMS code for " + phone, () -> ServerHost.smsCode(phone) != null);
        assertNotEquals(phone, SecurityManager.getInstance().encrypt(phone));
    }
}
