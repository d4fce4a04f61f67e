package com.weltezo.android.discover.detail;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.au.callevex.PlayCommand;
import com.au.callevex.PlayEvent;
import com.melbelio.easylib.util.ViewModelUtils;
import com.weltezo.android.R;
import com.weltezo.android.discover.hashtag.HashTagActivity;
import com.weltezo.android.module.user.view.UserActivity;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.widget.ScrollableLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.weltezo.android.discover.detail.DetailFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShuoshuoDetailActivityTest {

    /** The play commands the page sends to PlayManager. */
    public static class Commands {
        /**
         * Every PlayCommand posted on the default EventBus while the test runs, in the order they
         * were posted.
         */
        final List<PlayCommand> sent = new ArrayList<>();

        @Subscribe
        public void onCommand(PlayCommand cmd) {
            sent.add(cmd);
        }
    }

    private final Commands commands = new Commands();

    @Before
    public void setUp() {
        // Registered before holdPlayer removes PlayManager, so the commands still reach this
        // subscriber while the real player is off the bus.
        EventBus.getDefault().register(commands);
        holdPlayer();
    }

    @After
    public void tearDown() {
        logout();
        // Unregistered in tearDown, so that a later test's Commands instance does not share the
        // bus with this one.
        EventBus.getDefault().unregister(commands);
        releasePlayer();
        for (ActivityController<ShuoshuoDetailActivity> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    private final List<ActivityController<ShuoshuoDetailActivity>> opened = new ArrayList<>();

    ShuoshuoDetailActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume; newTaps then clears the
        // click debounce so the first tap counts.
        ActivityController<ShuoshuoDetailActivity> controller = Robolectric.buildActivity(ShuoshuoDetailActivity.class, intent).setup();
        opened.add(controller);
        newTaps();
        return controller.get();
    }

    static ShuoshuoDetailViewModel vm(ShuoshuoDetailActivity activity) {
        return ViewModelUtils.getViewModelProvider(activity).get(ShuoshuoDetailViewModel.class);
    }

    @Test
    public void deepLinkLoadsThePostAndPlaysItWithProgress() {
        login();
        int publishId = publish("深夜的声音");
        ShuoshuoDetailActivity activity = open(deepLink(publishId));
        TextView content = activity.findViewById(R.id.tv_shuoshuo_content);
        // The page fills the content text only after the detail request completes, so the test
        // waits instead of asserting at once.
        assertTrue(waitFor(() -> content.getText().toString().contains("深夜的声音")));

        activity.findViewById(R.id.ll_reply_audio).performClick();
        idle(100);
        // Exactly one command is expected, and its params must name topic1.wav, the voice
        // DetailFixture.publish uploads.
        assertEquals(1, commands.sent.size());
        assertTrue(commands.sent.get(0).getParams().toString().contains("topic1.wav"));

        // A play event addressed with the page's source string and the post's id, so the page
        // treats it as its own post's progress.
        PlayEvent progress = new PlayEvent("shuoshuo_detail", String.valueOf(publishId));
        progress.type = 55;
        progress.value = 1500;
        EventBus.getDefault().post(progress);
        idle(100);
        // 1500 is half of the 3000 passed to publishShuoshuo, and the test expects the bar to show
        // 50.
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.pb_audio)).getProgress());
    }

    @Test
    public void theParcelShowsThePostAtOnceAndABadLinkClosesThePage() {
        login();
        ShuoshuoInfo info = detail(publish("带来的说说"));
        ShuoshuoDetailActivity byParcel = open(parcel(info));
        // No wait is needed here: the parcel already carries the post, so its text is on screen
        // once setup() returns.
        assertTrue(((TextView) byParcel.findViewById(R.id.tv_shuoshuo_content)).getText().toString().contains("带来的说说"));

        // A publishId that is not a number: the page must finish itself during setup and show the
        // toast checked below.
        Intent noId = new Intent(Intent.ACTION_VIEW, Uri.parse("weltezo://app/detail?publishId=abc"))
                .setClassName(RuntimeEnvironment.getApplication(), ShuoshuoDetailActivity.class.getName());
        ShuoshuoDetailActivity bad = open(noId);
        assertTrue(bad.isFinishing());
        assertEquals("\u65e0\u6548\u7684\u53c2\u6570", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentsComePagedAndEachPlaysAndOpensItsAuthor() {
        login();
        int publishId = publish("很多回应");
        // 23 comments are published oldest first, so the list is newest first and spans a full
        // page of 20 plus 3 more.
        for (int i = 1; i <= 23; i++) {
            voiceComment(publishId, "回应" + i);
        }
        ShuoshuoDetailActivity activity = open(deepLink(publishId));
        ShuoshuoDetailViewModel vm = vm(activity);
        // The first page holds 20 items, beginning with the newest, comment 23.
        assertTrue(waitFor(() -> vm.mList.size() == 20));
        assertEquals("回应23", vm.mList.get(0).commentText);
        vm.loadMore();
        // The second page adds the remaining 3, ending with comment 1 at index 22; a third
        // loadMore finds nothing and the size stays 23.
        assertTrue(waitFor(() -> vm.mList.size() == 23));
        assertEquals("回应1", vm.mList.get(22).commentText);
        vm.loadMore();
        idle(300);
        assertEquals(23, vm.mList.size());

        newTaps();
        android.view.View firstRow = ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.recycler_view))
                .getLayoutManager().findViewByPosition(0);
        firstRow.findViewById(R.id.ll_reply_audio).performClick();
        idle(100);
        assertTrue(commands.sent.get(commands.sent.size() - 1).getParams().toString().contains("topic2.wav"));
        // The tapped row, the newest comment, reports itself as playing once its command is sent.
        assertTrue(vm.mList.get(0).playing());

        newTaps();
        // newTaps first, since the audio tap just set the click timestamp; the avatar then starts
        // UserActivity.
        firstRow.findViewById(R.id.iv_avatar_icon).performClick();
        Intent user = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
    }

    @Test
    public void theTopicOpensItsFeed() {
        login();
        ShuoshuoDetailActivity activity = open(parcel(detail(publish("有话题的说说"))));
        TextView tagView = activity.findViewById(R.id.tv_shuoshuo_hash_tag);
        // The fixture publishes into the topic 晚安 (id 2), so that topic's name is what the label
        // shows.
        assertEquals("晚安", tagView.getText().toString());
        tagView.performClick();
        Intent feed = shadowOf(activity).getNextStartedActivity();
        assertEquals(HashTagActivity.class.getName(), feed.getComponent().getClassName());
        // HashTagActivity must receive the topic as a parcelable extra under key_hash_tag_info.
        assertNotNull(feed.getParcelableExtra("key_hash_tag_info"));
    }

    @Test
    public void draggingUpScrollsThePostAwayBeforeTheComments() {
        login();
        ShuoshuoDetailActivity activity = open(parcel(detail(publish("会滚走的头部"))));
        ScrollableLayout layout = activity.findViewById(R.id.scrollable_layout);
        // Height of the layout's first child, the post header, which the drag is expected to
        // scroll away.
        int header = layout.getChildAt(0).getHeight();
        assertTrue("header " + header + " layout " + layout.getHeight(), header > 0);
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        // The finger goes down at y=400 and moves up in steps of 20 to y=0 (20 moves), then lifts,
        // dragging 400 pixels in total.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 400, 0));
        for (int y = 380; y >= 0; y -= 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 400 - y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 0, 0));
        // The header scrolls away first, so scrollY equals the header height, capped by the
        // 400-pixel drag.
        assertEquals(Math.min(header, 400 - 0), layout.getScrollY());
        // The record bar gets an animation as the header scrolls away.
        assertNotNull(activity.findViewById(R.id.fl_detail_record_layout).getAnimation());
    }
}
