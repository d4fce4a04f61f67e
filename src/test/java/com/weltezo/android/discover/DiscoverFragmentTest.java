package com.weltezo.android.discover;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.au.callevex.PlayEvent;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.weltezo.android.MainActivity;
import com.weltezo.android.R;
import com.weltezo.android.base.ListPageViewModel;
import com.weltezo.android.discover.detail.ShuoshuoDetailActivity;
import com.weltezo.android.discover.hashtag.HashTagActivity;
import com.weltezo.android.module.shuoshuo.view.ShuoshuoActivity;
import com.weltezo.android.module.user.view.UserActivity;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.polo.User;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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

    public static boolean waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // as much real time as the fake clock moves, for ExoPlayer's own threads
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    /** The Discover tab of a freshly opened main screen, its first page loaded (its rows, or its empty text). */
    static DiscoverFragment<?> openFeed() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DiscoverFragment<?> fragment = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DiscoverFragment) {
                fragment = (DiscoverFragment<?>) f;
            }
        }
        DiscoverFragment<?> feed = fragment;
        assertTrue(waitFor(() -> feed.mRecyclerView.getChildCount() > 0 || emptyText(feed) != null, 60000));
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

    /**
     * Robolectric empties every looper's queue between tests, also the queue of ExoPlayer's playback thread,
     * which lives on in the app's PlayManager: a test that leaves the player working corrupts that queue for the
     * next one. Stop the player and let its thread run dry first.
     */
    @After
    public void stopPlayer() throws Exception {
        stopPlayerNow();
    }

    @SuppressWarnings("unchecked")
    public static void stopPlayerNow() throws Exception {
        // the play models of this test's screens leave the player and the event bus
        java.lang.reflect.Field models = com.weltezo.android.player.model.PlayModel.class.getDeclaredField("registry");
        models.setAccessible(true);
        for (com.weltezo.android.player.model.PlayModel<?> model : new java.util.ArrayList<>(
                ((java.util.Map<String, com.weltezo.android.player.model.PlayModel<?>>) models.get(null)).values())) {
            model.release();
        }
        Object service = field(com.au.callevex.PlayManager.getInstance(), "playService");
        Object wrapper = service == null ? null : field(service, "player");
        if (wrapper == null) {
            return;
        }
        ((com.au.callevex.exo.ExoPlayerWrapper) wrapper).stop();
        shadowOf(Looper.getMainLooper()).idle();
        com.google.android.exoplayer2.SimpleExoPlayer exo = (com.google.android.exoplayer2.SimpleExoPlayer) field(wrapper, "player");
        if (exo != null) {
            shadowOf(exo.getPlaybackLooper()).idle();
        }
    }

    private static Object field(Object target, String name) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /**
     * Under Robolectric's audio shadows ExoPlayer plays a post out at no fixed moment of the test's clock (at
     * once, or not before its second playback from the media cache fails): the tests stop the real player and
     * report the end as LocalPlayService reports ExoPlayer's end, event 52 under the playing queue's key.
     */
    public static void endPlayback() throws Exception {
        Object service = stopRealPlayer();
        // what the stopped player still reports comes before the end
        shadowOf(Looper.getMainLooper()).idle();
        com.au.callevex.PlayEvent end = new com.au.callevex.PlayEvent((String) field(service, "currentKey"), "");
        end.type = 52;
        org.greenrobot.eventbus.EventBus.getDefault().post(end);
    }

    /** Stops ExoPlayer itself, not the app's play models; gives the play service. */
    public static Object stopRealPlayer() throws Exception {
        Object service = field(com.au.callevex.PlayManager.getInstance(), "playService");
        ((com.au.callevex.exo.ExoPlayerWrapper) field(service, "player")).stop();
        return service;
    }

    private static void forgetLastClick() throws Exception {
        java.lang.reflect.Field last = com.au.vm.Binding.class.getDeclaredField("mLastClickTs");
        last.setAccessible(true);
        last.setLong(null, 0L);
    }

    /** The text of the feed's empty view while it is shown, else null. */
    static String emptyText(DiscoverFragment<?> feed) {
        android.widget.TextView empty = feed.getView().findViewById(R.id.tv_empty_info);
        return empty == null || !empty.isShown() ? null : empty.getText().toString();
    }

    static View row(DiscoverFragment<?> feed, int position, int id) {
        RecyclerView.ViewHolder holder = feed.mRecyclerView.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView.findViewById(id);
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
            // the footer springs back and the list lays out at its end
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            pullUp(layout);
            assertTrue(waitFor(() -> vm.mItemList.size() > before, 60000));
        }
        assertEquals((int) call(vm, "getTotal"), vm.mItemList.size());
        // no more data: a further pull loads nothing
        int all = vm.mItemList.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        pullUp(layout);
        waitFor(() -> false, 300);
        assertEquals(all, vm.mItemList.size());
    }

    @Test
    public void rowPlaysPausesSkipsAndTheNextRowFollowsThreeSecondsAfterTheEnd() throws Exception {
        User author = FeedFixture.register();
        FeedFixture.publish(author, "third", "topic1.wav", 1000, 0);
        FeedFixture.publish(author, "second", "topic2.wav", 1000, 0);
        FeedFixture.publish(author, "first", "topic3.wav", 1000, 0);
        FeedFixture.register();
        DiscoverFragment<?> feed = openFeed();
        DiscoverViewModel vm = vm(feed);
        DiscoverItem first = vm.mItemList.get(0);
        DiscoverItem second = vm.mItemList.get(1);
        DiscoverItem third = vm.mItemList.get(2);

        // Under Robolectric's audio shadows ExoPlayer plays a post out in a moment of the clock: the floating
        // player's buttons are pressed before the looper runs again (only the click debounce is forgotten)
        row(feed, 0, R.id.ll_reply_audio).performClick();
        assertTrue(first.playing());
        assertEquals(View.VISIBLE, feed.mFloatPlayer.getVisibility());
        // the floating player pauses and resumes the row, and a long press scrolls to it
        forgetLastClick();
        feed.mBtnPlayPause.performClick();
        assertFalse(first.playing());
        forgetLastClick();
        feed.mBtnPlayPause.performClick();
        assertTrue(first.playing());
        forgetLastClick();
        assertTrue(feed.mBtnPlayPause.performLongClick());
        // its next button skips to the following row
        forgetLastClick();
        feed.mBtnPlayNext.performClick();
        assertFalse(first.playing());
        assertTrue(second.playing());

        // the post ends; the next row starts by itself 3 s later
        DiscoverPlayModel player = playModel(vm);
        endPlayback();
        assertTrue(player.hasPendingReplay());
        assertFalse(second.playing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertFalse(third.playing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // the real player may already have played it out: the model took it up and no advance is left
        assertTrue(third == player.getCurrentPlayable());
        assertFalse(player.hasPendingReplay());
    }

    /** Opening the compose screen stops what plays: the playing row's queue is kicked once and the row stops. */
    @Test
    public void composingStopsThePlayingRow() throws Exception {
        User author = FeedFixture.register();
        FeedFixture.publish(author, "playing", "topic1.wav", 1000, 0);
        FeedFixture.register();
        DiscoverFragment<?> feed = openFeed();
        DiscoverItem item = vm(feed).mItemList.get(0);
        row(feed, 0, R.id.ll_reply_audio).performClick();
        stopRealPlayer();
        assertTrue(item.playing());

        EventBus.getDefault().register(this);
        try {
            Robolectric.buildActivity(ShuoshuoActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals(1, kicks.size());
        assertFalse(item.playing());
    }

    private final List<PlayEvent> kicks = new ArrayList<>();

    @Subscribe
    public void onPlayEvent(PlayEvent event) {
        if (event.type == 50) {
            kicks.add(event);
        }
    }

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
        stopRealPlayer();
        assertTrue(waitFor(() -> item.commentList != null && item.commentList.size() == 1, 60000));
        // after the post, the reply takes the row: the wave pager shows instead of the text
        endPlayback();
        stopRealPlayer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(View.VISIBLE, row(feed, 0, R.id.vp_comment_wave).getVisibility());
        assertEquals(View.GONE, row(feed, 0, R.id.ll_shuoshuo_content).getVisibility());
    }
}
