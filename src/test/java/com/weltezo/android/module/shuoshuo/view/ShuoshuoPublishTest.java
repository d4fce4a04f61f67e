package com.weltezo.android.module.shuoshuo.view;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.weltezo.android.R;
import com.weltezo.android.host.HostMic;
import com.weltezo.android.host.HostUser;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ListData;
import com.weltezo.android.http.Response;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.User;
import com.weltezo.android.polo.UserShuoshuoInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6.1, J6.2, J6.3, J6.7: a logged-in user records from the host's microphone (a WAV of speech) on
 * ShuoshuoActivity, pauses, publishes; the app converts, uploads to OSS and publishes, and the server holds
 * the post with a voice URL that serves the MP3.
 */
@RunWith(RobolectricTestRunner.class)
public class ShuoshuoPublishTest {

    private User user;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        HostMic.grantManifestPermissions(app);
        HostMic.feed(HostMic.speech());
    }

    @After
    public void tearDown() {
        // The next test class starts without this session.
        UserManager.getInstance().logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void publicPostOnATopicIsRecordedUploadedAndPublished() throws Exception {
        user = HostUser.login("13900061001");
        ShuoshuoActivity activity = Robolectric.buildActivity(ShuoshuoActivity.class).setup().get();
        settle(1000);
        View page = page(activity, PublicRecordFragment.class);
        recordAndPublish(page);

        UserShuoshuoInfo post = awaitPost(1);
        // The topic materials of the server are of type 5, which the page publishes as type 10.
        assertEquals(10, post.publishType);
        assertTrue(post.duration > 1000);
        assertPlayable(post.audioURL);
    }

    @Test
    public void privatePostIsPublishedAsTreeHole() throws Exception {
        user = HostUser.login("13900061002");
        ShuoshuoActivity activity = Robolectric.buildActivity(ShuoshuoActivity.class).setup().get();
        settle(1000);
        activity.findViewById(R.id.ll_tab_2).performClick();
        settle(500);
        recordAndPublish(page(activity, PrivateRecordFragment.class));

        UserShuoshuoInfo post = awaitPost(2);
        assertEquals(1, post.publishType);
        assertPlayable(post.audioURL);
        assertTrue(posts(1).isEmpty());
    }

    private void recordAndPublish(View page) throws Exception {
        page.findViewById(R.id.record).performClick();
        settle(2500);
        // A second tap pauses the take; publish then stops it and starts the upload.
        page.findViewById(R.id.record).performClick();
        settle(500);
        View publish = page.findViewById(R.id.publish);
        assertEquals(View.VISIBLE, publish.getVisibility());
        publish.performClick();
    }

    private static View page(ShuoshuoActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private UserShuoshuoInfo awaitPost(int type) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            settle(500);
            List<UserShuoshuoInfo> posts = posts(type);
            if (!posts.isEmpty()) {
                return posts.get(0);
            }
        }
        throw new AssertionError("the server holds no post of type " + type);
    }

    private List<UserShuoshuoInfo> posts(int type) {
        Response<ListData<UserShuoshuoInfo>> list = ApiClient.getInstance().getApiService()
                .getUserShuoshuoList(user.userId, type, 1, 20).blockingFirst();
        assertEquals(200, list.code);
        return list.data.list;
    }

    public static void assertPlayable(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            byte[] head = in.readNBytes(3);
            // An MP3: an ID3 tag or an MPEG frame sync.
            assertTrue(new String(head, "ISO-8859-1").equals("ID3") || ((head[0] & 0xff) == 0xff && (head[1] & 0xe0) == 0xe0));
            assertFalse(in.readNBytes(1000).length < 1000);
        }
    }

    /** Runs the main looper while real time passes, so the recorder thread and the uploads go on. */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
