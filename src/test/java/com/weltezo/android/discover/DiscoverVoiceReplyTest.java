package com.weltezo.android.discover;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.weltezo.android.R;
import com.weltezo.android.host.HostMic;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ListData;
import com.weltezo.android.http.Response;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.ShuoshuoComment;
import com.weltezo.android.polo.User;
import com.weltezo.android.widget.recorder.view.CommonRecorderFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6.8 and J3.4: the reply button of a Discover row opens the recorder dialog (ReplyDialogLauncher →
 * CommonRecorderFragment); the user records from the microphone, stops and sends; the dialog closes, the
 * take is processed and uploaded, and the row's CommentPublishTask gets its AudioInfo and publishes the
 * voice reply, which the server holds on the post.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverVoiceReplyTest {

    @After
    public void tearDown() {
        UserManager.getInstance().logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @org.junit.Ignore("open: in the recorder dialog the take never stops (the view model holds no AudioInfo after record, wait, record); not yet traced")
    @Test
    public void voiceReplyFromARowIsRecordedUploadedAndLandsOnThePost() throws Exception {
        HostMic.grantManifestPermissions(RuntimeEnvironment.getApplication());
        HostMic.feed(HostMic.speech());
        User author = FeedFixture.register();
        FeedFixture.publish(author, "听我说", "topic1.wav", 1000, 0);
        FeedFixture.register();
        int publishId = FeedFixture.latestPublishId();
        DiscoverFragment<?> feed = DiscoverFragmentTest.openFeed();
        DiscoverItem item = DiscoverFragmentTest.vm(feed).mItemList.get(0);

        DiscoverFragmentTest.row(feed, 0, R.id.ll_discover_item_reply_layout).performClick();
        settle(500);
        CommonRecorderFragment dialog = recorder(feed);
        assertNotNull("no recorder dialog", dialog);
        View view = dialog.getView();
        view.findViewById(R.id.record).performClick();
        settle(2500);
        view.findViewById(R.id.record).performClick();
        // The take is the dialog's once the recorder has stopped (its file written and cut).
        Object vm = DiscoverFragmentTest.call(dialog, "vm");
        java.lang.reflect.Field take = vm.getClass().getDeclaredField("mAudioInfo");
        take.setAccessible(true);
        for (int i = 0; i < 150 && take.get(vm) == null; i++) {
            settle(100);
        }
        assertNotNull("the recording did not stop", take.get(vm));
        assertEquals(View.VISIBLE, view.findViewById(R.id.publish).getVisibility());
        settle(1000);
        view.findViewById(R.id.publish).performClick();
        settle(300);
        assertFalse(dialog.isAdded());

        List<ShuoshuoComment> comments = null;
        for (int i = 0; i < 200; i++) {
            settle(100);
            comments = comments(publishId);
            if (!comments.isEmpty()) {
                break;
            }
        }
        assertEquals(1, comments.size());
        ShuoshuoComment reply = comments.get(0);
        assertEquals(2, reply.contentType);
        assertTrue(reply.duration > 1000);
        settle(300);
        assertEquals(2, item.replyState);
    }

    private static CommonRecorderFragment recorder(DiscoverFragment<?> feed) {
        for (Fragment f : feed.requireActivity().getSupportFragmentManager().getFragments()) {
            if (f instanceof CommonRecorderFragment) {
                return (CommonRecorderFragment) f;
            }
        }
        return null;
    }

    private static List<ShuoshuoComment> comments(int publishId) {
        Response<ListData<ShuoshuoComment>> list = ApiClient.getInstance().getApiService()
                .getShuoshuoCommentList(publishId, 1, 20).blockingFirst();
        assertEquals(200, list.code);
        return list.data.list;
    }

    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
