/*
 * Walks a logged-in user through replying to the newest Discover post. Setup logs in an author,
 * publishes one post, logs in a second user, opens the feed and taps the first row's reply button,
 * so each test starts with the recorder dialog open under the tag "recorder". The tests drive that
 * dialog, or the text dialog it hands over to, through view ids. They check the result by reading
 * the post's comment list back through the API and by watching the row's counters and state.
 * Teardown stops the player and logs out, so no playback or session carries into the next test.
 */
package com.weltezo.android.discover;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.tabs.TabLayout;
import com.weltezo.android.R;
import com.weltezo.android.host.HostMic;
import com.weltezo.android.host.HostUser;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.Waits;
import com.weltezo.android.module.shuoshuo.view.RecordPages;
import com.weltezo.android.module.shuoshuo.view.ShuoshuoPublishTest;
import com.weltezo.android.polo.ShuoshuoComment;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.ViewUtils;
import com.weltezo.android.widget.RecordButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J3.4 and J6.8: a logged-in user answers the newest post of the Discover feed through the row's reply button:
 * by voice in the recorder dialog (its take, with an effect, processed, uploaded and published as a comment),
 * or by text after a long press on the record button; and the dialog's branches that hand nothing on.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverReplyTest {

    /**
     * Id of the post the setup publishes, read back from the feed; every comment lookup in this
     * class queries this post.
     */
    private int publishId;
    private DiscoverFragment<?> feed;
    private DiscoverItem item;

    @Before
    public void setUp() throws Exception {
        // Runs whatever the main looper still holds before the fixture starts changing users and
        // posts.
        shadowOf(Looper.getMainLooper()).idle();
        // Grants the microphone permissions and feeds speech to the host's microphone, so a
        // recorder opened later captures real audio.
        HostMic.grantManifestPermissions(RuntimeEnvironment.getApplication());
        HostMic.feed(HostMic.speech());
        User author = HostUser.login(Waits.phone());
        FeedFixture.publish(author, "等你回应", "topic1.wav", 1000, 0);
        publishId = FeedFixture.latestPublishId();
        // A second account becomes the current user, so the reply comes from someone other than
        // the author; awaitComment checks the comment's userId against this user.
        HostUser.login(Waits.phone());
        feed = DiscoverFragmentTest.openFeed();
        item = DiscoverFragmentTest.vm(feed).mItemList.get(0);
        // Makes sure the feed's top row is the post just published, so item is the row the reply
        // must reach.
        assertEquals(publishId, item.info.recEntity.publishId);
        // the record button ignores a tap within 1 s of the last one, a time kept across tests
        ViewUtils.lastClickTime = Long.MIN_VALUE / 2;
        // Tapping reply opens the recorder; idling lets the dialog fragment commit, so
        // fragment("recorder") can find it.
        DiscoverFragmentTest.row(feed, 0, R.id.ll_discover_item_reply_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        // Stops the player while the session still exists, then logs out, so the next test starts
        // with no user and a quiet player.
        DiscoverFragmentTest.stopPlayerNow();
        UserManager.getInstance().logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void voiceReplyWithAnEffectLandsOnThePost() throws Exception {
        View dialog = recordATake();
        // the second effect tab ("大叔音") is tuning 2
        ((TabLayout) dialog.findViewById(R.id.tab_layout)).getTabAt(1).select();
        dialog.findViewById(R.id.publish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Publishing dismisses the recorder at once; the upload and the comment follow in the
        // background, and awaitComment waits for them.
        assertNull(fragment("recorder"));

        ShuoshuoComment comment = awaitComment();
        assertTrue(comment.duration > 1000);
        ShuoshuoPublishTest.assertPlayable(comment.voiceUrl);
        Waits.until("the row counts the reply", () -> item.replyNum == 1);
        // The success event records the chosen effect under "qe_whine"; "2" matches the second tab
        // selected above.
        assertEquals("2", lastEvent("comment_suc").get("qe_whine"));
    }

    @Test
    public void textReplyAfterALongPressLandsOnThePost() throws Exception {
        View recorder = fragment("recorder").getView();
        // A long press on the record button swaps the recorder for the text-reply dialog instead
        // of starting a take.
        assertTrue(recorder.findViewById(R.id.record).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment("recorder"));
        View text = fragment("textReplyDialog").getView();
        // publish stays idle on empty text
        DiscoverFragmentTest.resetClickDebounce();
        text.findViewById(R.id.tv_publish).performClick();
        assertEquals("不能回复空的内容哦", ShadowToast.getTextOfLatestToast());
        // The empty text is rejected with a toast, and the dialog stays open for another try.
        assertNotNull(fragment("textReplyDialog"));

        ((EditText) text.findViewById(R.id.et_reply_content)).setText("说得真好");
        DiscoverFragmentTest.resetClickDebounce();
        text.findViewById(R.id.tv_publish).performClick();

        ShuoshuoComment comment = awaitComment();
        assertEquals("说得真好", comment.text);
        Waits.until("the row counts the reply", () -> item.replyNum == 1);
    }

    @Test
    public void closingOrDeletingTheTakeHandsNothingOn() throws Exception {
        View dialog = recordATake();
        // delete: the take is gone and the dialog is back at its start
        dialog.findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After delete the publish button is hidden again and the record button is back in record
        // mode, ready for a fresh take.
        assertEquals(View.GONE, dialog.findViewById(R.id.publish).getVisibility());
        assertTrue(((RecordButton) dialog.findViewById(R.id.record)).isRecordMode());

        // a second take, then the dialog is closed instead of sent
        dialog = recordATake();
        dialog.findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment("recorder"));
        // Twenty rounds of 100 ms on both the fake and the real clock, about 2 s, give any
        // background upload time to act before the test asserts that no comment arrived.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(comments().isEmpty());
        assertEquals(0, item.replyState);
    }

    @Test
    public void sendWithoutNetworkKeepsTheDialogOpen() throws Exception {
        View dialog = recordATake();
        android.net.ConnectivityManager cm = RuntimeEnvironment.getApplication()
                .getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the publish must stop before it uploads; the finally restores the
        // network even if the click throws.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            dialog.findViewById(R.id.publish).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            shadowOf(cm).setActiveNetworkInfo(online);
        }
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        assertNotNull(fragment("recorder"));
        // The dialog stays open and replyState is still 0 after the refused send.
        assertEquals(0, item.replyState);
        // with the network back the same take is sent
        dialog.findViewById(R.id.publish).performClick();
        assertTrue(awaitComment().duration > 1000);
    }

    /** Records from the host's microphone in the open recorder dialog until the take has stopped; its view. */
    private View recordATake() throws Exception {
        View dialog = fragment("recorder").getView();
        View record = dialog.findViewById(R.id.record);
        record.performClick();
        // Between the two taps the recording runs for 2500 ms, so the stop tap comes after the
        // record button's 1 s tap window.
        RecordPages.settle(2500);
        record.performClick();
        Waits.until("the take stops", () -> dialog.findViewById(R.id.publish).getVisibility() == View.VISIBLE);
        // Waits another 1100 ms, past the 1 s window, so a following tap on the record button is
        // not ignored.
        RecordPages.settle(1100);
        return dialog;
    }

    /**
     * Returns null when no fragment holds the tag; the tests use this to tell that a dialog was
     * dismissed.
     */
    private DialogFragment fragment(String tag) {
        FragmentManager fm = feed.getActivity().getSupportFragmentManager();
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    /**
     * Blocks on the first page, 20 per page, of the post's comments as the current user sees them.
     */
    private List<ShuoshuoComment> comments() {
        return ApiClient.getInstance().getApiService().getShuoshuoCommentList(publishId, 1, 20)
                .blockingFirst().data.list;
    }

    private ShuoshuoComment awaitComment() throws Exception {
        // Polls until a comment appears, then requires exactly one, written by the current user.
        Waits.until("a comment on post " + publishId, () -> !comments().isEmpty());
        List<ShuoshuoComment> list = comments();
        assertEquals(1, list.size());
        assertEquals(UserManager.getInstance().getUser().userId, list.get(0).userInfo.userId);
        return list.get(0);
    }

    private static Map<String, String> lastEvent(String name) {
        Map<String, String> last = null;
        // Keeps the last matching event of all the events sent, so a repeated name yields the
        // newest one; fails if none matches.
        for (Map<String, String> event : com.ut.mini.UTAnalytics.getInstance().getDefaultTracker().getSentEvents()) {
            if (name.equals(event.get("_field_event_name"))) {
                last = event;
            }
        }
        assertNotNull(last);
        return last;
    }
}
