/*
 * Opens the feed on one post that was published with hashtag id 2, then taps three parts of its
 * first row. Each tap is checked by the activity it starts and the extra that activity carries:
 * the topic page with tag 2, the author's user page and the post's detail page. Nothing plays
 * here, so the test needs no player teardown.
 */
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
import org.junit.After;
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

/**
 * J3.5: a row opens its topic, its author and the post. In a class of its own, so that it runs in a JVM of its
 * own, away from the playback of the other feed tests.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoverRowNavigationTest {

    @Test
    public void rowOpensDetailAuthorAndTopic() throws Exception {
        User author = FeedFixture.register();
        // The last argument, 2, becomes the post's hashtag id, which the topic intent must carry
        // back.
        FeedFixture.publish(author, "tagged", "topic1.wav", 1000, 2);
        FeedFixture.register();
        DiscoverFragment<?> feed = DiscoverFragmentTest.openFeed();
        android.app.Activity main = feed.getActivity();

        DiscoverFragmentTest.row(feed, 0, R.id.tv_shuoshuo_hash_tag).performClick();
        // Taps only record the intent they would start; getNextStartedActivity takes them in
        // order, so each tap is read before the next.
        Intent topic = shadowOf(main).getNextStartedActivity();
        assertEquals(HashTagActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(2, ((ShuoshuoInfo.HashTagInfo) topic.getParcelableExtra("key_hash_tag_info")).id);

        // Moves the fake clock between taps, since the app debounces clicks against the time of
        // the last one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        DiscoverFragmentTest.row(feed, 0, R.id.iv_avatar_icon).performClick();
        Intent user = shadowOf(main).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(author.userId, ((User) user.getParcelableExtra("key_user")).userId);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // A tap on the row itself, outside its tag and avatar, opens the detail page of the same
        // publishId.
        feed.mRecyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(ShuoshuoDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(DiscoverFragmentTest.vm(feed).mItemList.get(0).info.recEntity.publishId,
                ((ShuoshuoInfo) detail.getParcelableExtra("EXTRA_SHUOSHUO_DATA")).publishId);
    }
}
