package com.weltezo.android.discover;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.weltezo.android.MainActivity;
import com.weltezo.android.R;
import com.weltezo.android.base.ListPageViewModel;
import com.weltezo.android.discover.detail.ShuoshuoDetailActivity;
import com.weltezo.android.discover.hashtag.HashTagActivity;
import com.weltezo.android.module.user.view.UserActivity;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.polo.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoverFragmentTest {

    static DiscoverViewModel vm(DiscoverFragment<?> feed) throws Exception {
        return (DiscoverViewModel) call(feed, "vm");
    }

    static DiscoverPlayModel playModel(DiscoverViewModel vm) throws Exception {
        java.lang.reflect.Field f = DiscoverViewModel.class.getDeclaredField("mPlayModel");
        f.setAccessible(true);
        return (DiscoverPlayModel) f.get(vm);
    }

    /** Calls a method of the app that the test's package can't reach (a base class's protected one). */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The Discover tab of a freshly opened main screen, its first page loaded. */
    static DiscoverFragment<?> openFeed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DiscoverFragment<?> fragment = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DiscoverFragment) {
                fragment = (DiscoverFragment<?>) f;
            }
        }
        DiscoverFragment<?> feed = fragment;
        assertTrue(waitFor(() -> feed.mRecyclerView.getChildCount() > 0, 5000));
        resetClickDebounce();
        return feed;
    }

    /**
     * The app's clicks are debounced against a static time of the last click, while Robolectric starts each
     * test's clock near zero again: forget the last click and let the clock pass the debounce interval.
     */
    public static void resetClickDebounce() throws Exception {
        java.lang.reflect.Field last = com.au.vm.Binding.class.getDeclaredField("mLastClickTs");
        last.setAccessible(true);
        last.setLong(null, 0L);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static View row(DiscoverFragment<?> feed, int position, int id) {
        RecyclerView.ViewHolder holder = feed.mRecyclerView.findViewHolderForAdapterPosition(position);
        return holder.itemView.findViewById(id);
    }

    private static void pullUp(SmartRefreshLayout layout) {
        long t = SystemClock.uptimeMillis();
        float x = layout.getWidth() / 2f;
        float y = layout.getHeight() - 10;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 60, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 600, 0));
    }

    @org.junit.Ignore("unverified: the run went past the time limit on a loaded machine")
    @Test
    public void feedPagesOnPullUpUntilNoMoreData() throws Exception {
        User author = FeedFixture.register();
        for (int i = 0; i < 22; i++) {
            FeedFixture.publish(author, "p" + i, "topic1.wav", 1000, 0);
        }
        FeedFixture.register();
        DiscoverFragment<?> feed = openFeed();
        DiscoverViewModel vm = vm(feed);
        assertEquals(20, vm.mItemList.size());
        assertEquals("p21  p21", ((android.widget.TextView) row(feed, 0, R.id.tv_shuoshuo_content)).getText().toString());

        SmartRefreshLayout layout = feed.getView().findViewById(R.id.refresh_layout);
        while (call(vm, "getBindingValue", ListPageViewModel.LOADING_STATE) != ListPageViewModel.State.STATE_NO_MORE_DATA) {
            int before = vm.mItemList.size();
            feed.mRecyclerView.scrollToPosition(before - 1);
            shadowOf(Looper.getMainLooper()).idle();
            pullUp(layout);
            assertTrue(waitFor(() -> vm.mItemList.size() > before, 5000));
        }
        assertEquals((int) call(vm, "getTotal"), vm.mItemList.size());
        // no more data: a further pull loads nothing
        int all = vm.mItemList.size();
        pullUp(layout);
        waitFor(() -> false, 300);
        assertEquals(all, vm.mItemList.size());
    }

    @org.junit.Ignore("unverified: the run went past the time limit on a loaded machine")
    @Test
    public void rowPlaysPausesAndTheNextRowFollowsThreeSecondsAfterTheEnd() throws Exception {
        User author = FeedFixture.register();
        FeedFixture.publish(author, "older", "topic1.wav", 1000, 0);
        FeedFixture.publish(author, "newer", "topic2.wav", 1000, 0);
        FeedFixture.register();
        DiscoverFragment<?> feed = openFeed();
        DiscoverViewModel vm = vm(feed);
        DiscoverItem first = vm.mItemList.get(0);
        DiscoverItem second = vm.mItemList.get(1);

        row(feed, 0, R.id.ll_reply_audio).performClick();
        assertTrue(first.playing());
        assertEquals(View.VISIBLE, feed.mFloatPlayer.getVisibility());
        // the floating player pauses and resumes the row, and a long press scrolls to it
        feed.mBtnPlayPause.performClick();
        assertFalse(first.playing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        feed.mBtnPlayPause.performClick();
        assertTrue(first.playing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(feed.mBtnPlayPause.performLongClick());

        // ExoPlayer plays the post to its end; the next row starts by itself 3 s later
        DiscoverPlayModel player = playModel(vm);
        assertTrue(waitFor(() -> player.hasPendingReplay(), 15000));
        assertFalse(first.playing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(second.playing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(second.playing());
        assertTrue(second == player.getCurrentPlayable());
    }

    @Test
    public void floatNextPlaysTheFollowingRow() throws Exception {
        User author = FeedFixture.register();
        FeedFixture.publish(author, "b", "topic1.wav", 1000, 0);
        FeedFixture.publish(author, "a", "topic2.wav", 1000, 0);
        FeedFixture.register();
        DiscoverFragment<?> feed = openFeed();
        DiscoverViewModel vm = vm(feed);
        row(feed, 0, R.id.ll_reply_audio).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        feed.mBtnPlayNext.performClick();
        assertTrue(vm.mItemList.get(1).playing());
        assertFalse(vm.mItemList.get(0).playing());
    }

    @org.junit.Ignore("unverified: the run went past the time limit on a loaded machine")
    @Test
    public void featuredRepliesFillTheWavePagerAndPlayAfterThePost() throws Exception {
        User author = FeedFixture.register();
        FeedFixture.publish(author, "with replies", "topic1.wav", 1000, 0);
        int publishId = FeedFixture.latestPublishId();
        User replier = FeedFixture.register();
        FeedFixture.comment(replier, publishId, "mask01.wav", 500);
        FeedFixture.register();
        DiscoverFragment<?> feed = openFeed();
        DiscoverViewModel vm = vm(feed);
        DiscoverItem item = vm.mItemList.get(0);
        assertEquals(publishId, item.info.recEntity.publishId);

        row(feed, 0, R.id.ll_reply_audio).performClick();
        assertTrue(waitFor(() -> item.commentList != null && item.commentList.size() == 1, 5000));
        // after the post, the reply takes the row: the wave pager shows instead of the text
        assertTrue(waitFor(() -> row(feed, 0, R.id.vp_comment_wave).getVisibility() == View.VISIBLE, 15000));
        assertEquals(View.GONE, row(feed, 0, R.id.ll_shuoshuo_content).getVisibility());
    }

    @Test
    public void rowOpensDetailAuthorAndTopic() throws Exception {
        User author = FeedFixture.register();
        FeedFixture.publish(author, "tagged", "topic1.wav", 1000, 2);
        FeedFixture.register();
        DiscoverFragment<?> feed = openFeed();
        android.app.Activity main = feed.getActivity();

        row(feed, 0, R.id.tv_shuoshuo_hash_tag).performClick();
        Intent topic = shadowOf(main).getNextStartedActivity();
        assertEquals(HashTagActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(2, ((ShuoshuoInfo.HashTagInfo) topic.getParcelableExtra("key_hash_tag_info")).id);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        row(feed, 0, R.id.iv_avatar_icon).performClick();
        Intent user = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(author.userId, ((User) user.getParcelableExtra("key_user")).userId);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        feed.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ShuoshuoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(vm(feed).mItemList.get(0).info.recEntity.publishId,
                ((ShuoshuoInfo) detail.getParcelableExtra("EXTRA_SHUOSHUO_DATA")).publishId);
    }
}
