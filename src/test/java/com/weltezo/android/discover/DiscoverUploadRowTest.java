package com.weltezo.android.discover;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.weltezo.android.R;
import com.weltezo.android.host.HostMic;
import com.weltezo.android.host.HostUser;
import com.weltezo.android.host.ServerHost;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.Waits;
import com.weltezo.android.module.shuoshuo.view.RecordPages;
import com.weltezo.android.module.shuoshuo.view.ShuoshuoActivity;
import com.weltezo.android.polo.User;
import com.weltezo.android.upload.pojo.StringHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * J3.7: a post being published shows as a row at the top of the Discover feed with its progress (a first post
 * too, on a feed still empty); when the server refuses the publish the row offers retry, and the retry from the
 * row publishes it.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverUploadRowTest {

    private static final String PHONE = "13900037701";

    private volatile boolean signInElsewhere;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        HostMic.grantManifestPermissions(app);
        HostMic.feed(HostMic.speech());
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(this);
        DiscoverFragmentTest.stopPlayerNow();
        UserManager.getInstance().logout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page announces its upload task: the account then signs in on another device, so the publish is refused. */
    @Subscribe
    public void onTask(StringHolder holder) {
        if (signInElsewhere) {
            ApiClient.getInstance().getApiService().getLoginVerifyCode(PHONE).blockingFirst();
            ApiClient.getInstance().getApiService().loginByPhone(PHONE, ServerHost.smsCode(PHONE)).blockingFirst();
        }
    }

    @Test
    public void aRefusedPublishIsRetriedFromItsRow() throws Exception {
        User user = HostUser.login(PHONE);
        DiscoverFragment<?> feed = DiscoverFragmentTest.openFeed();
        assertEquals("还没有内容", DiscoverFragmentTest.emptyText(feed));
        DiscoverViewModel vm = DiscoverFragmentTest.vm(feed);

        ShuoshuoActivity page = RecordPages.open();
        View topic = RecordPages.publicPage(page);
        RecordPages.record(topic);
        signInElsewhere = true;
        RecordPages.click(topic.findViewById(R.id.publish));

        Waits.until("the upload row", () -> vm.getList().get(0) instanceof DiscoverUploadItem);
        DiscoverUploadItem row = (DiscoverUploadItem) vm.getList().get(0);
        Waits.until("the refused publish", () -> "上传失败".equals(text(feed, R.id.tv_upload_state)));
        assertEquals(null, DiscoverFragmentTest.emptyText(feed));
        assertEquals("公开", text(feed, R.id.tv_publish_type));
        // the upload went through (its part of the bar ends at 80), the publish did not
        assertEquals(80, row.uploadProgress);
        View retry = DiscoverFragmentTest.row(feed, 0, R.id.iv_retry);
        assertEquals(View.VISIBLE, retry.getVisibility());

        signInElsewhere = false;
        HostUser.login(PHONE);
        RecordPages.click(retry);
        Waits.until("the published row", () -> "上传成功".equals(text(feed, R.id.tv_upload_state)));
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(1, ApiClient.getInstance().getApiService()
                .getUserShuoshuoList(user.userId, 1, 1, 20).blockingFirst().data.list.size());
    }

    private static String text(DiscoverFragment<?> feed, int id) {
        View view = DiscoverFragmentTest.row(feed, 0, id);
        return view == null ? null : ((TextView) view).getText().toString();
    }
}
