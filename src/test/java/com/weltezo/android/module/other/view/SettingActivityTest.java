/*
 * Tests the settings and about screens with Robolectric. The checks cover the version line, the
 * debug row that depends on AppContext.isRelease(), the rows that open other screens, copying the
 * contact number to the clipboard, and logout. A screen that a row opens is checked only through
 * the next intent recorded on the application and is never run. Logout is followed through
 * UserManager, PrefsStore and the intent sent to SplashActivity.
 */
package com.weltezo.android.module.other.view;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.weltezo.android.Accounts;
import com.weltezo.android.R;
import com.weltezo.android.SplashActivity;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.util.AppVersionCache;
import com.weltezo.android.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void rowsOpenTheirScreensCopyTheQqGroupAndShowTheVersion() {
        Accounts.signUp();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The expected text is the setting_version string filled with the version name from
        // AppVersionCache, so it follows whatever version the build carries.
        String version = settings.getString(R.string.setting_version, AppVersionCache.getVersionName(settings));
        assertEquals(version, ((TextView) settings.findViewById(R.id.tv_version)).getText().toString());
        // Debug tools stay out of the release build.
        assertEquals(AppContext.isRelease() ? View.GONE : View.VISIBLE,
                settings.findViewById(R.id.layout_debug).getVisibility());

        // getNextStartedActivity removes the intent it returns, so each row's check sees only the
        // intent that row's click recorded.
        assertOpens(settings, R.id.layout_edit_user_info, EditUserInfoActivity.class);
        assertOpens(settings, R.id.layout_about, AboutActivity.class);
        assertOpens(settings, R.id.layout_help, FeedbackActivity.class);

        // Clicking the contact row puts the number on the system clipboard as the first item of
        // the primary clip.
        settings.findViewById(R.id.tv_contact_qq).performClick();
        ClipboardManager clipboard = (ClipboardManager) settings.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("100000000", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aboutShowsTheVersion() {
        // No sign-up is done here; the about screen is built without a signed-in user.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals(about.getString(R.string.setting_version, AppVersionCache.getVersionName(about)),
                ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void confirmedLogoutEndsTheSessionClearsItAndGoesToTheSplash() throws Exception {
        Accounts.signUp();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();

        settings.findViewById(R.id.tv_login_out).performClick();
        // The logout click only shows a confirmation dialog; the checks below run only after its
        // positive button is clicked.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.findViewById(R.id.positive).performClick();
        Accounts.until(() -> UserManager.getInstance().getUser() == null);

        assertNull(UserManager.getInstance().getUser());
        // The session id in memory and the one stored under key_session_id are both reset to the
        // empty string.
        assertEquals("", UserManager.getInstance().getSessionId());
        assertEquals("", PrefsStore.getStringWithDefault(settings, "key_session_id", ""));
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // The splash is asked to show login, and FLAG_ACTIVITY_CLEAR_TASK clears the screens
        // opened before logout.
        assertTrue(splash.getBooleanExtra("key_need_login", false));
        assertTrue((splash.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /**
     * Clicks one row and checks that the next recorded intent targets the given screen class.
     */
    private static void assertOpens(SettingActivity settings, int row, Class<?> screen) {
        settings.findViewById(row).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
    }
}
