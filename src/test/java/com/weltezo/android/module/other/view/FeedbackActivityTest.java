/*
 * Checks the feedback screen and FeedbackApi against the feedback service run by ServerHost, whose
 * feedback() list records each stored submission as a map of form fields. One test submits through
 * the screen and reads the newest record. Another counts the records before and after a blank
 * submission. The third calls FeedbackApi directly to show that only the fields actually sent need
 * to be covered by the sign.
 */
package com.weltezo.android.module.other.view;

import android.widget.EditText;
import android.widget.TextView;

import com.weltezo.android.Accounts;
import com.weltezo.android.R;
import com.weltezo.android.host.ServerHost;
import com.weltezo.android.module.other.FeedbackApi;
import com.weltezo.android.polo.FeedbackResponse;
import com.weltezo.android.polo.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void submittedFeedbackIsStoredByTheServer() throws Exception {
        User me = Accounts.signUp();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("声音有点小 " + me.userId);
        ((EditText) feedback.findViewById(R.id.et_qq)).setText("12345");
        feedback.findViewById(R.id.tv_end).performClick();
        Accounts.until(feedback::isFinishing);

        assertTrue(feedback.isFinishing());
        // last() is the newest record, which has to be this submission.
        Map<String, String> stored = last();
        assertEquals("声音有点小 " + me.userId, stored.get("content"));
        assertEquals("12345", stored.get("qq_number"));
        assertEquals(String.valueOf(me.userId), stored.get("uid"));
    }

    @Test
    public void emptyFeedbackIsRefusedWithoutARequest() throws Exception {
        Accounts.signUp();
        // Counted before the screen opens, so an unwanted request would show up as a change in
        // size.
        int before = ServerHost.feedback().size();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.et_feedback)).setText("  ");
        feedback.findViewById(R.id.tv_end).performClick();
        // The condition never holds, so the wait only gives a stray request time to arrive.
        Accounts.until(() -> false);

        assertFalse(feedback.isFinishing());
        assertEquals(feedback.getString(R.string.error_msg_not_null),
                ((TextView) feedback.findViewById(R.id.tv_error_msg)).getText().toString());
        assertEquals(before, ServerHost.feedback().size());
    }

    @Test
    public void theSignCoversTheSentFieldsOnlySoAMissingQqNumberStillPasses() {
        Accounts.signUp();
        // A null QQ number leaves the field out, and the sign still matches what was sent.
        FeedbackResponse<?> accepted = new FeedbackApi().submitFeedback("没有QQ号", null).blockingFirst();
        assertTrue(accepted.toString(), accepted.isSuccessful());
        assertFalse(last().containsKey("qq_number"));

        // A field that the sign does not cover is refused by the feedback service.
        Map<String, String> form = new HashMap<>();
        form.put("content", "原文");
        // Posts to the URL from the weltezo.feedback.url system property, with qq_number added to
        // the query string outside the signed form.
        FeedbackResponse<?> forged = new FeedbackApi().postFeedback(
                System.getProperty("weltezo.feedback.url") + "?qq_number=99999", form).blockingFirst();
        assertFalse(forged.isSuccessful());
    }

    private static Map<String, String> last() {
        // Throws IndexOutOfBoundsException when nothing is stored yet, since the index is then -1.
        return ServerHost.feedback().get(ServerHost.feedback().size() - 1);
    }
}
