/*
 * Robolectric tests of the topic feed opened from a topic link. They check that the feed lists
 * only posts of the opened topic, hides the discover title, and shows the floating player's
 * played-out label after the last row ends. A second test checks the empty view for a topic with
 * no posts. The activity is started from the intent IntentNavigator builds, and the fragment's
 * DiscoverViewModel is read by reflection. After each test, the player is stopped.
 */
package com.weltezo.android.discover.hashtag;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.weltezo.android.R;
import com.weltezo.android.discover.DiscoverFragmentTest;
import com.weltezo.android.discover.DiscoverItem;
import com.weltezo.android.discover.DiscoverViewModel;
import com.weltezo.android.discover.FeedFixture;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.IntentNavigator;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HashTagActivityTest {

    @SuppressWarnings("unchecked")
    private static List<DiscoverItem> items(HashTagActivity.HashTagFragment fragment) throws Exception {
        Method vm = Class.forName("com.melbelio.easylib.base.view.BaseFragment").getDeclaredMethod("vm");
        vm.setAccessible(true);
        DiscoverViewModel model = (DiscoverViewModel) vm.invoke(fragment);
        return model.getList();
    }

    private static HashTagActivity open(int id, String name) {
        // A plain activity stands in as the caller, so the intent is the one
        // IntentNavigator.openHashTag builds, taken back from the shadow's started activities.
        android.app.Activity from = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        IntentNavigator.openHashTag(from, new ShuoshuoInfo.HashTagInfo(id, name));
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(HashTagActivity.class, intent).setup().get();
    }

    private static HashTagActivity.HashTagFragment fragmentOf(HashTagActivity activity) {
        // The first HashTagFragment in the fragment manager; the test fails at once if the
        // activity attached none.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof HashTagActivity.HashTagFragment) {
                return (HashTagActivity.HashTagFragment) f;
            }
        }
        throw new AssertionError("no HashTagFragment");
    }

    @After
    public void stopPlayer() throws Exception {
        // Stops the player after each test, so playback from one test does not run into the next.
        com.weltezo.android.discover.DiscoverFragmentTest.stopPlayerNow();
    }

    @Test
    public void topicFeedListsOnlyItsTagAndSaysAllPlayedAtTheEnd() throws Exception {
        User author = FeedFixture.register();
        // Two posts with the last argument 3 and 4; feed 3 is opened below, and the loop asserts
        // every listed item carries hashTagId 3.
        FeedFixture.publish(author, "sing one", "topic1.wav", 1000, 3);
        FeedFixture.publish(author, "not sung", "topic2.wav", 1000, 4);
        FeedFixture.register();
        HashTagActivity activity = open(3, "唱首歌");
        HashTagActivity.HashTagFragment fragment = fragmentOf(activity);
        // The feed loads in the background, so the test waits up to 30 s for the list to show at
        // least one row.
        assertTrue(DiscoverFragmentTest.waitFor(() -> fragment.getView() != null
                && ((androidx.recyclerview.widget.RecyclerView) fragment.getView().findViewById(R.id.recycler_view)).getChildCount() > 0, 30000));
        List<DiscoverItem> items = items(fragment);
        for (DiscoverItem item : items) {
            assertEquals(3, item.asListener().recEntity.hashTagId());
        }
        // The topic feed hides the title bar that the discover feed shows.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.ll_discover_title).getVisibility());

        // the last row played to its end, and only then: the floating player says all is played
        com.weltezo.android.discover.DiscoverFragmentTest.resetClickDebounce();
        androidx.recyclerview.widget.RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        // Scrolling and idling lets the list bind the last row; without it,
        // findViewHolderForAdapterPosition would return null for an off-screen position.
        list.scrollToPosition(items.size() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(items.size() - 1).itemView.findViewById(R.id.ll_reply_audio).performClick();
        // the floating player's label (each row has its own duration view under the same id) counts down while
        // the row plays and loads
        TextView label = fragment.getView().findViewById(R.id.fl_float_player).findViewById(R.id.tv_audio_play_duration);
        com.weltezo.android.discover.DiscoverFragmentTest.stopRealPlayer();
        shadowOf(Looper.getMainLooper()).idle();
        // Before the playback end the label reads 1s; after endPlayback and 100 ms of idling it
        // must read the played-out text.
        assertEquals("1s", label.getText().toString());
        com.weltezo.android.discover.DiscoverFragmentTest.endPlayback();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("已播完", label.getText().toString());
    }

    @Test
    public void topicWithoutPostsShowsTheEmptyView() throws Exception {
        FeedFixture.register();
        // Topic id 99 has no posts on the server, so the feed has nothing to show.
        HashTagActivity activity = open(99, "无人问津");
        assertTrue(DiscoverFragmentTest.waitFor(() -> activity.findViewById(R.id.tv_empty_info) != null
                && activity.findViewById(R.id.tv_empty_info).isShown(), 30000));
        assertEquals("还没有内容", ((TextView) activity.findViewById(R.id.tv_empty_info)).getText().toString());
    }
}
