package com.weltezo.android.module.shuoshuo.view;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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
import com.weltezo.android.recorder.audio.WavHeaderWriter;
import com.weltezo.android.upload.pojo.StringHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6.1, J6.2, J6.3, J6.7: a logged-in user records from the host's microphone (a WAV of speech) on
 * ShuoshuoActivity (back while recording asks first), pauses, publishes; the app converts, uploads to OSS and
 * publishes, and the server holds the post with a voice URL that serves the MP3.
 */
@RunWith(RobolectricTestRunner.class)
public class ShuoshuoPublishTest {

    private User user;

    private long takeBytes;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        HostMic.grantManifestPermissions(app);
        HostMic.feed(HostMic.speech());
        EventBus.getDefault().register(this);
    }

    /** The page announces its upload task: the take's file is read as the task starts with it, before its MP3. */
    @Subscribe
    public void onTask(StringHolder holder) {
        takeBytes = RuntimeEnvironment.getApplication().getExternalFilesDir("shuoshuo")
                .listFiles((dir, name) -> name.endsWith(".wav"))[0].length();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // The next test class starts without this session.
        UserManager.getInstance().logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void publicPostOnATopicIsRecordedUploadedAndPublished() throws Exception {
        // The microphone hears the sentence's first second (half of it the pad before the words), 2 s of quiet,
        // then the sentence's words again.
        byte[] speech = HostMic.pcmOf(HostMic.speech());
        byte[] pcm = Arrays.copyOf(Arrays.copyOf(speech, 32000), 256000);
        System.arraycopy(speech, 16000, pcm, 96000, 160000);
        File mic = File.createTempFile("mic", ".wav");
        Files.write(mic.toPath(), WavHeaderWriter.buildWavHeader(pcm.length, 16000, 1, 16));
        Files.write(mic.toPath(), pcm, StandardOpenOption.APPEND);
        HostMic.feed(mic);
        user = HostUser.login("13900061001");
        ShuoshuoActivity activity = Robolectric.buildActivity(ShuoshuoActivity.class).setup().get();
        RecordPages.settle(1000);
        View page = page(activity, PublicRecordFragment.class);
        long recorded = recordAndPublish(activity, page);

        UserShuoshuoInfo post = awaitPost(1);
        // The topic materials of the server are of type 5, which the page publishes as type 10.
        assertEquals(10, post.publishType);
        // The quiet end of the take was cut out of its file: the published duration is the cut file's.
        assertEquals(takeBytes / 32, post.duration);
        assertTrue(post.duration < recorded - 1000);
        assertPlayable(post.audioURL);
    }

    @Test
    public void privatePostIsPublishedAsTreeHole() throws Exception {
        user = HostUser.login("13900061002");
        ShuoshuoActivity activity = Robolectric.buildActivity(ShuoshuoActivity.class).setup().get();
        RecordPages.settle(1000);
        activity.findViewById(R.id.ll_tab_2).performClick();
        RecordPages.settle(500);
        recordAndPublish(activity, page(activity, PrivateRecordFragment.class));

        UserShuoshuoInfo post = awaitPost(2);
        assertEquals(1, post.publishType);
        assertPlayable(post.audioURL);
        assertTrue(posts(1).isEmpty());
    }

    /** Records, asks back, cancels, records on; publishes. Gives the milliseconds between record and pause. */
    private long recordAndPublish(ShuoshuoActivity activity, View page) throws Exception {
        long started = System.currentTimeMillis();
        page.findViewById(R.id.record).performClick();
        RecordPages.settle(1500);
        // Back while recording asks first (the current page's dialog); cancelling keeps the take.
        activity.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals("正在录音，确定退出吗？", ((TextView) confirm.findViewById(R.id.message)).getText().toString());
        confirm.findViewById(R.id.negative).performClick();
        assertFalse(activity.isFinishing());
        RecordPages.settle(3000);
        // A second tap pauses the take; publish then stops it and starts the upload.
        page.findViewById(R.id.record).performClick();
        long recorded = System.currentTimeMillis() - started;
        RecordPages.settle(500);
        View publish = page.findViewById(R.id.publish);
        assertEquals(View.VISIBLE, publish.getVisibility());
        publish.performClick();
        return recorded;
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
            RecordPages.settle(500);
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
}
