/*
 * Opens UserActivity for a user id and compares what the profile page shows for one's own space
 * with what it shows for someone else's. Content is read back by walking the window's view tree
 * for visible views with a given id, because the list rows sit inside pager pages and adapters.
 * Started pages are taken from the application's queue of started intents, and play commands are
 * seen by a subscriber on the default EventBus.
 */
package com.weltezo.android.module.user.view;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.au.callevex.PlayCommand;
import com.weltezo.android.Accounts;
import com.weltezo.android.R;
import com.weltezo.android.module.other.view.SettingActivity;
import com.weltezo.android.polo.User;
import com.weltezo.android.module.shuoshuo.view.ShuoshuoActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    /** Sees the play commands that the list sends to the player (PlayManager listens on the same bus). */
    public static class PlayCommands {
        /**
         * Holds the commands in the order the bus delivered them; the test reads only the first.
         */
        final List<PlayCommand> seen = new ArrayList<>();

        @Subscribe
        public void onPlay(PlayCommand command) {
            seen.add(command);
        }
    }

    @Test
    public void ownSpaceShowsTheProfileTheSettingsIconAndBothListsAndPlays() throws Exception {
        User me = Accounts.signUp();
        Accounts.publish(10, "说给大家听的话");
        Accounts.publish(1, "树洞里的话");
        UserActivity activity = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("key_user_id", me.userId)).setup().get();
        TextView nickname = activity.findViewById(R.id.tv_nickname);
        // The nickname and the list rows load after setup, so the test waits for both before
        // asserting.
        Accounts.until(() -> nickname.length() > 0 && texts(activity.getWindow().getDecorView(), R.id.tv_desc).size() >= 3);

        assertEquals(me.nickName, nickname.getText().toString());
        List<String> descs = texts(activity.getWindow().getDecorView(), R.id.tv_desc);
        // The first post is matched by containment and the second by its exact text.
        assertTrue(descs.toString(), descs.stream().anyMatch(t -> t.contains("说给大家听的话")));
        assertTrue(descs.toString(), descs.contains("树洞里的话"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_layout).getVisibility());

        View settings = activity.findViewById(R.id.iv_end);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        // nextStarted takes the next queued intent, so it must follow the click with no other
        // start in between.
        assertEquals(SettingActivity.class.getName(), nextStarted().getComponent().getClassName());

        PlayCommands commands = new PlayCommands();
        EventBus.getDefault().register(commands);
        try {
            // Clicks the first shown play button in tree order; the command it sends must name
            // topic1.wav among its params.
            first(activity.getWindow().getDecorView(), R.id.iv_play).performClick();
            Accounts.until(() -> !commands.seen.isEmpty());
            assertTrue(commands.seen.get(0).getUrl() + " " + commands.seen.get(0).getParams(),
                    commands.seen.get(0).getParams().toString().contains("/media/topic1.wav"));
        } finally {
            EventBus.getDefault().unregister(commands);
        }
    }

    @Test
    public void anotherUsersSpaceHasNoSettingsNorPrivateTab() throws Exception {
        User other = Accounts.signUp();
        // Once a second account has signed up, other is no longer the newest account, and the
        // checks below expect other's space to be treated as another user's.
        Accounts.signUp();
        UserActivity activity = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("key_user_id", other.userId)).setup().get();
        TextView nickname = activity.findViewById(R.id.tv_nickname);
        Accounts.until(() -> nickname.length() > 0);

        assertEquals(other.nickName, nickname.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_end).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tab_layout).getVisibility());
        // Without the private tab, only one list page remains.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) activity.findViewById(R.id.view_pager)).getAdapter().getCount());
    }

    @Test
    public void anEmptyOwnListOffersToGoPost() throws Exception {
        User me = Accounts.signUp();
        UserActivity activity = Robolectric.buildActivity(UserActivity.class,
                new Intent().putExtra("key_user_id", me.userId)).setup().get();
        // The empty view appears once the user's own empty list has loaded.
        Accounts.until(() -> first(activity.getWindow().getDecorView(), R.id.tv_empty) != null);

        TextView goPost = (TextView) first(activity.getWindow().getDecorView(), R.id.tv_empty);
        assertEquals("去说说", goPost.getText().toString());
        goPost.performClick();
        assertEquals(ShuoshuoActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /**
     * Takes and removes the next recorded start; a null means nothing was started and fails the
     * test.
     */
    private static Intent nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertFalse(next == null);
        return next;
    }

    /**
     * Collects the text of every shown view with the id, in depth-first order; each match must be
     * a TextView.
     */
    private static List<String> texts(View root, int id) {
        List<String> all = new ArrayList<>();
        collect(root, id, all, null);
        return all;
    }

    /**
     * Returns the first shown view with the id in depth-first order, or null when there is none.
     */
    private static View first(View root, int id) {
        List<View> found = new ArrayList<>();
        collect(root, id, null, found);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Walks the tree in pre-order, checking a view before its children. isShown needs the view and
     * each of its ancestors to be visible, so rows on hidden pages are skipped. Either list may be
     * null, which skips that kind of result.
     */
    private static void collect(View view, int id, List<String> texts, List<View> views) {
        if (view.getId() == id && view.isShown()) {
            if (texts != null) {
                texts.add(((TextView) view).getText().toString());
            }
            if (views != null) {
                views.add(view);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, texts, views);
            }
        }
    }
}
