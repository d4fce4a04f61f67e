/*
 * Checks what the app does when the server reports an ended session. A request made after the
 * server has logged the user out fails with CODE_NOT_LOGIN. A dialog with the session_invalid
 * message then appears over the current screen. Its positive button starts SplashActivity, and the
 * splash screen then shows the login button. register makes a fresh account through the API, and
 * logOut clears UserManager after each test.
 */
package com.weltezo.android.http.gson;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.weltezo.android.R;
import com.weltezo.android.SplashActivity;
import com.weltezo.android.host.ServerHost;
import com.weltezo.android.http.APIService;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.HttpException;
import com.weltezo.android.http.Response;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.other.view.AboutActivity;
import com.weltezo.android.polo.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GsonResponseBodyConverterTest {

    @After
    public void logOut() {
        UserManager.getInstance().logout();
    }

    /** A user registered on the server stand-in, as UserMaskViewModel registers one. */
    static User register(String phone) {
        // A register code is asked for first, so that ServerHost.smsCode has one for this phone.
        APIService api = ApiClient.getInstance().getApiService();
        api.getRegisterVerifyCode(phone).compose(ResponseTransformers.checkResponse()).blockingFirst();
        return api.registerByPhone(phone, ServerHost.smsCode(phone), 1, 3, 1, "", null, 0, 0, null)
                .compose(ResponseTransformers.<User>unwrapData()).blockingFirst();
    }

    @Test
    public void anEndedSessionLeadsThroughTheDialogToTheSplashWithTheLoginButton() throws Exception {
        User user = register("13900000413");
        UserManager.getInstance().setUser(user);
        // From here on, the app still holds the user while the server has ended that user's
        // session.
        ApiClient.getInstance().getApiService().logout().compose(ResponseTransformers.checkResponse()).blockingFirst();
        // A started screen for the dialog to appear over; the activity that the dialog's button
        // starts is read from this screen below.
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();

        // A request with the ended session, as UserViewModel.loadUserInfo makes it.
        AtomicReference<Throwable> error = new AtomicReference<>();
        // The request is subscribed on the io scheduler so that it runs off this thread, which
        // meanwhile has to drive the main looper.
        ApiClient.getInstance().getApiService().getUserInfo(user.userId, true)
                .compose(ResponseTransformers.<User>unwrapData())
                .subscribeOn(Schedulers.io())
                .subscribe(u -> { }, error::set);
        // Waits for the dialog for at most 100 rounds of a 50 ms sleep plus 50 ms of main-looper
        // time, about 5 s of wall time. Idling the looper lets work posted to the main thread run.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The failure must carry the not-logged-in code, not any other error.
        assertTrue(String.valueOf(error.get()), HttpException.matchErrorCode(error.get(), Response.CODE_NOT_LOGIN));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.session_invalid),
                ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        // This is the tap that leads the user on to log in again.
        dialog.findViewById(R.id.positive).performClick();

        Intent relogin = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), relogin.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, relogin).setup().get();
        // Two seconds of main-looper time let the work that the splash screen posted run before
        // the login button is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.tv_login).getVisibility());
    }
}
