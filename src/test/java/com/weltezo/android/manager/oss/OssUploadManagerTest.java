/*
 * Uploads a file through OssUploadManager and follows it end to end. A user is registered through
 * the API with the SMS code read from ServerHost and set as current. 3000 random bytes are written
 * to the cache dir, and a listener registered with UploadListenerManager captures the finished
 * task or the failure. The uploaded object's path is then published as a post and read back
 * through the author's list, and its audio URL must serve the same bytes.
 */
package com.weltezo.android.manager.oss;

import android.os.Looper;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.host.ServerHost;
import com.weltezo.android.http.APIService;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ListData;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.User;
import com.weltezo.android.polo.UserShuoshuoInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OssUploadManagerTest {

    @After
    public void logOut() {
        // Runs after the test even when it fails, so the user set below doesn't stay current for
        // later tests.
        UserManager.getInstance().logout();
    }

    @Test
    public void anUploadWithTheStsTokenIsPublishedAndPlaysBackFromTheServer() throws Exception {
        APIService api = ApiClient.getInstance().getApiService();
        String phone = "13900000055";
        // Requesting the code first makes it available from ServerHost.smsCode for the
        // registration just below.
        api.getRegisterVerifyCode(phone).compose(ResponseTransformers.checkResponse()).blockingFirst();
        User user = api.registerByPhone(phone, ServerHost.smsCode(phone), 1, 3, 1, "", null, 0, 0, null)
                .compose(ResponseTransformers.<User>unwrapData()).blockingFirst();
        UserManager.getInstance().setUser(user);
        byte[] audio = new byte[3000];
        // Random content gives the final byte comparison its force: only the very bytes that were
        // uploaded can match.
        new Random().nextBytes(audio);
        File file = new File(AppContext.getContext().getCacheDir(), "voice.m4a");
        Files.write(file.toPath(), audio);

        // The reference carries the result across threads and holds either the task or the
        // exception, so the wait loop only needs a null check.
        AtomicReference<Object> result = new AtomicReference<>();
        UploadListenerManager.getInstance().addListener(new OSSUploadListener() {
            @Override
            public void onProgress(OSSUploadTask task, long currentSize, long totalSize) {
            }

            @Override
            public void onSuccess(OSSUploadTask task) {
                result.set(task);
            }

            @Override
            public void onFailure(OSSUploadTask task, OSSException exception) {
                result.set(exception);
            }
        });
        OssUploadManager.getInstance().uploadFile(file.getPath());
        // Up to 200 passes of 50 ms, about 10 s, sleeping and advancing the main looper so
        // callbacks posted there are delivered.
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        if (result.get() instanceof Throwable) {
            // Rethrowing with the upload exception as cause puts its details in the test report.
            throw new AssertionError((Throwable) result.get());
        }
        OSSUploadTask task = (OSSUploadTask) result.get();

        // Published with the object URL as AudioPublishTask sends it; the author's list gives it back.
        api.publishShuoshuo("b-" + task.md5, "", task.ossFilePath, "", audio.length, 3, 0, 0, 0, 10)
                .compose(ResponseTransformers.unwrapData()).blockingFirst();
        // The newly registered author is expected to have exactly the one post just published.
        ListData<UserShuoshuoInfo> posts = api.getUserShuoshuoList(user.userId, 1, 1, 20)
                .compose(ResponseTransformers.<ListData<UserShuoshuoInfo>>unwrapData()).blockingFirst();
        assertEquals(1, posts.list.size());
        try (InputStream in = new URL(posts.list.get(0).audioURL).openStream()) {
            // readAllBytes reads to the end of the stream, so the check also fails if the server
            // returns more or fewer bytes than were uploaded.
            assertArrayEquals(audio, in.readAllBytes());
        }
    }
}
