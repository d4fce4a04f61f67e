/*
 * Checks that screens and taps reach the analytics tracker as the expected records, in the
 * expected order. Each test notes how many events the default tracker holds before acting and
 * reads only those sent after. summary turns each record into a short string so a whole sequence
 * compares in one assertion, and single records are then checked field by field.
 */
package com.weltezo.android.stat;

import android.os.Looper;

import com.weltezo.android.MainActivity;
import com.weltezo.android.R;
import com.weltezo.android.SplashActivity;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.ut.mini.UTAnalytics;
import com.ut.mini.UTHitBuilders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatTrackerTest {

    /**
     * Starting at the size noted before the action leaves out events sent by app start-up or by
     * earlier tests in the same process.
     */
    private static List<Map<String, String>> keptSince(int from) {
        List<Map<String, String>> kept = UTAnalytics.getInstance().getDefaultTracker().getSentEvents();
        return new ArrayList<>(kept.subList(from, kept.size()));
    }

    private static List<String> summary(List<Map<String, String>> records) {
        List<String> out = new ArrayList<>();
        for (Map<String, String> r : records) {
            // Only records with a control name get the "/name" suffix. For example, a click on
            // page first_welcome named bottom_login becomes "event:first_welcome/bottom_login",
            // while the closing page record is just "page:first_welcome".
            String what = r.containsKey(UTHitBuilders.FIELD_CONTROL_NAME) ? "/" + r.get(UTHitBuilders.FIELD_CONTROL_NAME) : "";
            out.add(r.get("_type") + ":" + r.get(UTHitBuilders.FIELD_PAGE) + what);
        }
        return out;
    }

    @Test
    public void theSplashPageAndItsLoginTapReachTheAnalyticsTrackerOnce() {
        int from = UTAnalytics.getInstance().getDefaultTracker().getSentEvents().size();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        // Two seconds of looper time let the splash page's start-up tasks run before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        controller.get().findViewById(R.id.tv_login).performClick();
        // Pausing emits the closing "page" record, so the expected order is appear, tap, then
        // page.
        controller.pause();

        List<Map<String, String>> kept = keptSince(from);
        assertEquals(java.util.Arrays.asList("page_appear:first_welcome", "event:first_welcome/bottom_login",
                "page:first_welcome"), summary(kept));
        // Index 1 is the tap, by the order asserted just above.
        Map<String, String> click = kept.get(1);
        assertEquals("control", click.get(UTHitBuilders.FIELD_HIT_TYPE));
        assertEquals(String.valueOf(UserManager.getInstance().getUserId()), click.get("qe_user_id"));
        // Only the presence of a '+' is checked, not the full form of the log id.
        assertTrue(click.get("qe_log_id").contains("+"));
    }

    @Test
    public void theMainTabsReportTheirFragmentPagesThoughTheMainActivitySkipsItsOwn() {
        int from = UTAnalytics.getInstance().getDefaultTracker().getSentEvents().size();
        // The main activity adds no page record of its own; only its tab fragments do, each with
        // an appear record and a page record.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Switching to the messages tab closes discover_list with its page record before
        // respond_comment appears.
        controller.get().findViewById(R.id.btn_msg).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.pause();

        assertEquals(java.util.Arrays.asList("page_appear:discover_list", "page:discover_list",
                "page_appear:respond_comment", "page:respond_comment"), summary(keptSince(from)));
    }

    @Test
    public void aSpeakClickCarriesItsTopicOnlyWhenThePostHasOne() {
        shadowOf(Looper.getMainLooper()).idle(); // the app's start settles
        ShuoshuoInfo post = new ShuoshuoInfo();
        post.publishId = 41;
        // playing(true) is expected to report play status "2", and playing(false) "1".
        post.playing(true);
        int from = UTAnalytics.getInstance().getDefaultTracker().getSentEvents().size();
        StatTracker.newSpeakClickEvent("discover", post).send2();
        // The topic key is expected only once hashTagInfo holds an entry, so the first event must
        // lack qe_topic_id.
        post.hashTagInfo = new ArrayList<>(Collections.singletonList(new ShuoshuoInfo.HashTagInfo(7, "t")));
        post.playing(false);
        StatTracker.newSpeakClickEvent("discover", post).send2();

        List<Map<String, String>> kept = keptSince(from);
        Map<String, String> noTopic = kept.get(0);
        assertEquals("speak_click", noTopic.get(UTHitBuilders.FIELD_CONTROL_NAME));
        assertEquals("41", noTopic.get("qe_speak_id"));
        assertEquals("2", noTopic.get("qe_play_status"));
        assertFalse(noTopic.containsKey("qe_topic_id"));
        Map<String, String> withTopic = kept.get(1);
        assertEquals("7", withTopic.get("qe_topic_id"));
        assertEquals("1", withTopic.get("qe_play_status"));
    }
}
