/*
 * Drives the topic page through recording and publishing with speech fed into the microphone. It
 * catches the task the page announces on EventBus and records that task's listener callbacks as
 * strings. It then compares that sequence and the server's post list with what one publish should
 * give. A flag set just before the publish tap makes the subscriber sign the same account in
 * elsewhere as soon as the task appears. setUp registers the subscriber, and tearDown unregisters
 * it and logs out.
 */
package com.weltezo.android.upload;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.weltezo.android.R;
import com.weltezo.android.host.HostMic;
import com.weltezo.android.host.HostUser;
import com.weltezo.android.host.ServerHost;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ListData;
import com.weltezo.android.http.Response;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.shuoshuo.view.PublicRecordFragment;
import com.weltezo.android.module.shuoshuo.view.ShuoshuoActivity;
import com.weltezo.android.polo.PublishResponseInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.polo.UserShuoshuoInfo;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.upload.listener.AudioListenerAdapter;
import com.weltezo.android.upload.pojo.StringHolder;
import com.weltezo.android.upload.task.AudioTaskImpl;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6.7: a post published from the topic page goes process → upload → publish as one AudioTaskImpl that the
 * page announces on EventBus (StringHolder with the task id), reporting to the listeners added to it. When
 * the server refuses the publish (the account signed in on another device), retry() resumes at the publish
 * stage: no second upload, one post.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioUploadRetryTest {

    /**
     * Both the account and the sign-in elsewhere use this fixed number, which is what lets the
     * second login take the session over.
     */
    private static final String PHONE = "13900067001";

    /**
     * Copy-on-write lists let the polling loops read while subscriber and listener callbacks
     * append, with no lock.
     */
    private final List<String> announced = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private User user;
    /**
     * This is only set after recording, so just the publish run triggers the sign-in elsewhere.
     */
    private boolean signInElsewhereOnStart;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting permissions and feeding a speech sample come before any page opens, so the
        // record button captures real audio.
        HostMic.grantManifestPermissions(app);
        HostMic.feed(HostMic.speech());
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        UserManager.getInstance().logout();
        // Draining the looper keeps work queued by this test from running during the next one.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Subscribe
    public void onTask(StringHolder holder) {
        announced.add(holder.text);
        if (signInElsewhereOnStart) {
            // Signing in elsewhere at announcement time leaves the upload to finish while the
            // later publish is refused.
            signInElsewhere();
        }
        // The announced text is the task id, so the listener attaches before the task reports any
        // stage.
        AudioTaskImpl task = AudioUploadManager.getInstance().findTask(holder.text);
        task.addTaskListener(new AudioListenerAdapter() {
            @Override
            public void onUploadCompleted(AudioInfo audioInfo) {
                events.add("uploaded");
            }

            @Override
            public void onUploadError(Throwable throwable) {
                events.add("uploadError");
            }

            @Override
            public void onPublishStart() {
                events.add("publish");
            }

            @Override
            public void onPublishError(Throwable throwable) {
                events.add("publishError");
            }

            @Override
            public void onPublishSuccess(PublishResponseInfo info) {
                // The progress is appended so the expected "published:100" also checks that the
                // upload ended at 100.
                events.add("published:" + task.getUploadInfo().uploadProgress);
            }
        });
    }

    @Test
    public void theStageTheServerRefusedIsRetriedAndThePostIsPublished() throws Exception {
        user = HostUser.login(PHONE);

        // Signed in on another device once processing started: the upload (with its STS token) goes
        // through, the publish is refused; after signing in again the retry only publishes.
        View page = openTopicPage();
        record(page);
        signInElsewhereOnStart = true;
        page.findViewById(R.id.publish).performClick();
        // Index 0 is the first and only task this test announces.
        AudioTaskImpl task = awaitTask(0);
        await("publishError");
        // The retry count is fixed at 15 after the failed run, so the retry can be shown to add
        // exactly one.
        assertEquals(15, task.getUploadInfo().retryCount);

        // Logging in again restores a valid session; without it the retry would be refused too.
        HostUser.login(PHONE);
        task.retry();
        await("published:100");
        // Only one "uploaded" appears, which shows the retry resumed at the publish stage and did
        // not upload again.
        assertEquals("[uploaded, publish, publishError, publish, published:100]", events.toString());
        assertEquals(16, task.getUploadInfo().retryCount);
        List<UserShuoshuoInfo> posts = posts();
        // A single post shows the refused publish left nothing behind on the server.
        assertEquals(1, posts.size());
        // The topic material (type 5) is published as type 10.
        assertEquals(10, posts.get(0).publishType);
    }

    private View openTopicPage() throws InterruptedException {
        ShuoshuoActivity activity = Robolectric.buildActivity(ShuoshuoActivity.class).setup().get();
        // One second lets the activity attach its fragments before they are searched.
        settle(1000);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PublicRecordFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no topic page");
    }

    private static void record(View page) throws InterruptedException {
        // The first tap starts recording and the second stops it, giving about two seconds of the
        // fed speech.
        page.findViewById(R.id.record).performClick();
        settle(2000);
        page.findViewById(R.id.record).performClick();
        settle(500);
    }

    /** The same account logs in on another device: the app's session is refused from then on (413). */
    private static void signInElsewhere() {
        ApiClient.getInstance().getApiService().getLoginVerifyCode(PHONE).blockingFirst();
        Response<User> other = ApiClient.getInstance().getApiService()
                .loginByPhone(PHONE, ServerHost.smsCode(PHONE)).blockingFirst();
        assertEquals(200, other.code);
    }

    private AudioTaskImpl awaitTask(int index) throws InterruptedException {
        // The loop waits at most 300 × 100 ms, about 30 s, for the task at the given index.
        for (int i = 0; i < 300 && announced.size() <= index; i++) {
            settle(100);
        }
        assertTrue("the page announced no upload task", announced.size() > index);
        AudioTaskImpl task = AudioUploadManager.getInstance().findTask(announced.get(index));
        assertNotNull(task);
        return task;
    }

    private void await(String event) throws InterruptedException {
        // The loop allows up to 600 × 100 ms, about a minute, since the wait covers both upload
        // and publish.
        for (int i = 0; i < 600 && !events.contains(event); i++) {
            settle(100);
        }
        assertTrue("no " + event + " in " + events, events.contains(event));
    }

    private List<UserShuoshuoInfo> posts() {
        Response<ListData<UserShuoshuoInfo>> list = ApiClient.getInstance().getApiService()
                .getUserShuoshuoList(user.userId, 1, 1, 20).blockingFirst();
        assertEquals(200, list.code);
        return list.data.list;
    }

    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The loop always runs the full span, advancing the looper 50 ms and sleeping 50 ms of
        // real time per step so background threads make progress.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
