/*
 * Boots the app under Robolectric and checks that, with no signed-in user, the splash screen shows
 * its login button.
 */
package com.weltezo.android;

import android.os.Looper;
import android.view.View;

import com.weltezo.android.app.MainApplication;
import com.weltezo.android.manager.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void bootsTheAppAndShowsTheLoginButtonWithoutASession() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // Clears the user so that the splash finds no session, whatever state the application set
        // up at boot.
        UserManager.getInstance().logout();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of looper time let the splash's posted work run; isShown also requires every
        // ancestor to be visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View login = splash.findViewById(R.id.tv_login);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertTrue(login.isShown());
    }
}
