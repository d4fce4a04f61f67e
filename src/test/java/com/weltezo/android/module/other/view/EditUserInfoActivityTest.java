/*
 * Exercises the profile editing screens against the server. EditUserInfoActivity opens one editor
 * per field: UpdateUserSingleTextActivity for the nickname and UpdateUserMultiTextActivity for the
 * description. Each editor saves on a tv_end click. Every test first signs up a fresh account with
 * Accounts.signUp. It then checks either what the server stored through getUserInfo, the editors'
 * input limits and error text, or the toast shown when a save is refused. Robolectric records
 * started activities without running them, so open() builds the next screen from the intent the
 * previous click recorded.
 */
package com.weltezo.android.module.other.view;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.weltezo.android.Accounts;
import com.weltezo.android.R;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.module.user.view.UserMaskActivity;
import com.weltezo.android.polo.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditUserInfoActivityTest {

    @Test
    public void nicknameAndDescriptionAreSavedOnTheServerAndTheMaskRowOpensTheMaskEditor() throws Exception {
        User me = Accounts.signUp();
        EditUserInfoActivity edit = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();

        // Clicking the nickname row only records an intent; open() checks that it targets the
        // nickname editor and builds that screen.
        edit.findViewById(R.id.layout_nickname).performClick();
        Activity nickname = open(UpdateUserSingleTextActivity.class);
        ((EditText) nickname.findViewById(R.id.et_input)).setText("新的昵称");
        nickname.findViewById(R.id.tv_end).performClick();
        // Waits for the editor to finish after the save is sent; the server read below shows
        // whether the save arrived.
        Accounts.until(nickname::isFinishing);
        assertTrue(nickname.isFinishing());

        edit.findViewById(R.id.layout_desc).performClick();
        Activity desc = open(UpdateUserMultiTextActivity.class);
        ((EditText) desc.findViewById(R.id.et_input)).setText("喜欢听声音");
        desc.findViewById(R.id.tv_end).performClick();
        Accounts.until(desc::isFinishing);
        assertTrue(desc.isFinishing());

        // Reads the profile back from the server, so the checks cover what was stored rather than
        // what the screen shows.
        User onServer = ApiClient.getInstance().getApiService().getUserInfo(me.userId, true).blockingFirst().data;
        assertEquals("新的昵称", onServer.nickName);
        assertEquals("喜欢听声音", onServer.getDesc());

        edit.findViewById(R.id.layout_mask).performClick();
        Intent mask = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserMaskActivity.class.getName(), mask.getComponent().getClassName());
        // The 0 default would only come back if key_type were absent, which fails this check
        // against 2.
        assertEquals(2, mask.getIntExtra("key_type", 0));
    }

    @Test
    public void inputsAreCutAtTheirLimitsAndTheDescriptionCountsDown() {
        Accounts.signUp();
        Activity nickname = Robolectric.buildActivity(UpdateUserSingleTextActivity.class).setup().get();
        EditText nicknameInput = nickname.findViewById(R.id.et_input);
        // Twelve characters go in and only the first ten stay, so the nickname field holds at most
        // ten.
        nicknameInput.setText("一二三四五六七八九十十一");
        assertEquals("一二三四五六七八九十", nicknameInput.getText().toString());

        Activity desc = Robolectric.buildActivity(UpdateUserMultiTextActivity.class).setup().get();
        EditText descInput = desc.findViewById(R.id.et_input);
        descInput.setText("0123456789");
        // Ten characters leave 20, so the description allows 30.
        assertEquals("20", ((TextView) desc.findViewById(R.id.tv_rest_count)).getText().toString());
        descInput.setText("0123456789012345678901234567890123");
        // Thirty-four digits are cut to 30, and the remaining count reaches 0.
        assertEquals(30, descInput.length());
        assertEquals("0", ((TextView) desc.findViewById(R.id.tv_rest_count)).getText().toString());
    }

    @Test
    public void aBlankNicknameIsRefusedWithoutARequest() throws Exception {
        User me = Accounts.signUp();
        Activity nickname = Robolectric.buildActivity(UpdateUserSingleTextActivity.class).setup().get();
        ((EditText) nickname.findViewById(R.id.et_input)).setText("   ");
        nickname.findViewById(R.id.tv_end).performClick();
        // The condition never holds, so the call only lets time pass, giving a stray request a
        // chance to reach the server before the checks.
        Accounts.until(() -> false);

        assertFalse(nickname.isFinishing());
        assertEquals(nickname.getString(R.string.error_msg_not_null),
                ((TextView) nickname.findViewById(R.id.tv_error_msg)).getText().toString());
        // The nickname at the server still equals the one from sign-up, so no update went through.
        assertEquals(me.nickName,
                ApiClient.getInstance().getApiService().getUserInfo(me.userId, true).blockingFirst().data.nickName);
    }

    @Test
    public void aNicknameOrSignatureTheServerRefusesGetsTheFailureToastOnly() throws Exception {
        Accounts.signUp();
        // the account logs in on another device, so the server answers this app's request with 413
        Accounts.signInElsewhere();
        // Runs the same check on the nickname screen and then on the signature screen, each with
        // its own failure and success strings.
        refusedWithTheFailureToastOnly(UpdateUserSingleTextActivity.class, "新的昵称",
                R.string.update_nickname_failure, R.string.update_nickname_success);
        // the same for the signature
        refusedWithTheFailureToastOnly(UpdateUserMultiTextActivity.class, "喜欢听声音",
                R.string.update_desc_failure, R.string.update_desc_success);
    }

    /** Saves the text on the screen and waits for its toast: the failure one, never the success one; the screen stays. */
    private static void refusedWithTheFailureToastOnly(Class<? extends Activity> screen, String text, int failureId,
                                                      int successId) throws InterruptedException {
        // Builds the editor directly, without the edit page, because only the save is under test.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ((EditText) activity.findViewById(R.id.et_input)).setText(text);
        activity.findViewById(R.id.tv_end).performClick();
        String failure = activity.getString(failureId);
        String success = activity.getString(successId);
        // Waits for either toast, so a wrong success toast also ends the wait; the asserts below
        // then tell the two apart.
        Accounts.until(() -> ShadowToast.showedToast(failure) || ShadowToast.showedToast(success));

        assertTrue(ShadowToast.showedToast(failure));
        assertFalse(ShadowToast.showedToast(success));
        // A refused save leaves the screen open.
        assertFalse(activity.isFinishing());
    }

    /**
     * Takes the intent the last click recorded on the application, checks its target class and
     * builds that activity from it, so the intent's extras reach the screen.
     */
    private static Activity open(Class<? extends Activity> expected) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
