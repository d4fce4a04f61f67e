package com.weltezo.android.module.shuoshuo.viewmodel;

import android.app.Application;
import android.os.Looper;
import android.view.View;

import com.google.gson.JsonParser;
import com.weltezo.android.R;
import com.weltezo.android.discover.DiscoverFragmentTest;
import com.weltezo.android.discover.FeedFixture;
import com.weltezo.android.host.HostMic;
import com.weltezo.android.host.HostUser;
import com.weltezo.android.host.ServerHost;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.Waits;
import com.weltezo.android.module.shuoshuo.view.RecordPages;
import com.weltezo.android.module.shuoshuo.view.ShuoshuoActivity;
import com.weltezo.android.polo.ShuoshuoComment;
import com.weltezo.android.polo.User;
import com.weltezo.android.polo.UserShuoshuoInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.FileReader;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J6.1: the topic page publishes the material's type as the post's publishType (5 → 10 is in
 * AudioUploadRetryTest): a topic follow-up (6) as 11, the page's own default when the server has no
 * material as 12, and a user's post (1) as a voice reply to that post instead of a post.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishTypeMappingTest {

    private static final String PHONE = "13900061101";

    private User user;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        HostMic.grantManifestPermissions(app);
        HostMic.feed(HostMic.speech());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() throws Exception {
        try (FileReader data = new FileReader("stubs/server/data.json")) {
            ServerHost.setData("materials", JsonParser.parseReader(data).getAsJsonObject().get("materials").toString());
        }
        DiscoverFragmentTest.stopPlayerNow();
        UserManager.getInstance().logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachMaterialTypePublishesAsItsType() throws Exception {
        User author = FeedFixture.register();
        FeedFixture.publish(author, "你们怎么看", "topic2.wav", 1000, 0);
        int authorsPost = FeedFixture.latestPublishId();
        user = HostUser.login(PHONE);

        publishOn(material(6, 0, 3), R.id.publish);
        Waits.until("the follow-up", () -> posts().size() == 1);
        assertEquals(11, posts().get(0).publishType);

        publishOn("[]", R.id.publish);
        Waits.until("the post on the default topic", () -> posts().size() == 2);
        assertEquals(12, posts().get(0).publishType);

        publishOn(material(1, authorsPost, 0), R.id.publish_for_response);
        Waits.until("the reply", () -> !comments(authorsPost).isEmpty());
        assertEquals(user.userId, comments(authorsPost).get(0).userInfo.userId);
        assertEquals(2, posts().size());
    }

    /**
     * A page that has the server's topics and is recreated (a configuration change keeps its view model) once
     * the server has none falls back to its default topic, as a page that finds none at once does.
     */
    @Test
    public void aRecreatedPageWhoseTopicsAreGonePublishesOnTheDefault() throws Exception {
        user = HostUser.login("13900061102");
        ActivityController<ShuoshuoActivity> shown = Robolectric.buildActivity(ShuoshuoActivity.class).setup();
        Waits.until("the server's topics", () -> loaded(shown.get()));

        ServerHost.setData("materials", "[]");
        shown.recreate();
        Waits.until("the default topic", () -> loaded(shown.get()));
        View page = RecordPages.publicPage(shown.get());
        RecordPages.record(page);
        RecordPages.click(page.findViewById(R.id.publish));
        Waits.until("the post on the default topic", () -> posts().size() == 1);
        assertEquals(12, posts().get(0).publishType);
    }

    /** The page hides its loading view once it has a topic. */
    private static boolean loaded(ShuoshuoActivity activity) {
        return RecordPages.publicPage(activity).findViewById(R.id.loading_container).getVisibility() == View.GONE;
    }

    private static String material(int type, int publishId, int hashTagId) {
        return "[{\"type\": " + type + ", \"talkMaterialInfo\": {\"publishId\": " + publishId + ", \"hashTagId\": "
                + hashTagId + ", \"hashTagName\": \"唱首歌\", \"shareUrl\": \"\", \"readText\": \"接着说\","
                + " \"audioUrl\": \"/media/topic2.wav\", \"audioDuration\": 1000, \"publishAuthorInfo\": {\"userId\": 1,"
                + " \"displayId\": \"100001\", \"nickName\": \"话题君\", \"maskId\": 8, \"gender\": 1}}}]";
    }

    /** The topic page on the server's materials: record, publish with the button the page shows. */
    private static void publishOn(String materials, int button) throws Exception {
        ServerHost.setData("materials", materials);
        View page = RecordPages.publicPage(RecordPages.open());
        RecordPages.record(page);
        View publish = page.findViewById(button);
        assertTrue(publish.isShown());
        RecordPages.click(publish);
    }

    private List<UserShuoshuoInfo> posts() {
        return ApiClient.getInstance().getApiService()
                .getUserShuoshuoList(user.userId, 1, 1, 20).blockingFirst().data.list;
    }

    private static List<ShuoshuoComment> comments(int publishId) {
        return ApiClient.getInstance().getApiService()
                .getShuoshuoCommentList(publishId, 1, 20).blockingFirst().data.list;
    }
}
