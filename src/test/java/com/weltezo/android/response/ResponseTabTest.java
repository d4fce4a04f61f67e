/*
 * Tests the Responses tab of MainActivity end to end. Each test creates the users, the post and
 * the comments through ServerUsers, signs in as the post's author a, opens the main screen and
 * then drives the tab by clicks. Fragments are looked up through the activity's fragment manager
 * and ResponseFragment's child fragment manager, and rows are read from the RecyclerViews once
 * their children are laid out. Playback is checked both in the "response" PlayModel and in the
 * PlayCommand events captured with PlayCommands.
 */
package com.weltezo.android.response;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.weltezo.android.MainActivity;
import com.weltezo.android.R;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.service.MainProcessService;
import com.weltezo.android.message.view.EryouFragment;
import com.weltezo.android.module.user.view.UserActivity;
import com.weltezo.android.player.model.PlayModel;
import com.weltezo.android.polo.ReplyItem;
import com.weltezo.android.polo.User;
import com.weltezo.android.response.list.ResponseListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Responses tab of the main screen against the server stand-in: user A's post, commented on by
 * user B, as A sees it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseTabTest {

    private User a;
    /**
     * Registered after a's post, so the comments made before anyone else signs in are b's; the
     * checks on b's nickname depend on this order.
     */
    private User b;
    private int postId;
    /**
     * Kept so that tearDown can take the activity through pause, stop and destroy; it stays null
     * in tests that never open main.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() {
        // The tip state is process-wide and outlives a test.
        ResponseTipManager.getInstance().clearTip();
        ResponseTipManager.getInstance().clearNewCount();
        a = ServerUsers.register();
        postId = ServerUsers.publish("A的说说");
        b = ServerUsers.register();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // the signed-in user and the tip are process-wide: leave neither to the next test
        UserManager.getInstance().logout();
        ResponseTipManager.getInstance().clearTip();
        ResponseTipManager.getInstance().clearNewCount();
        ServerUsers.waitFor(() -> true);
    }

    /**
     * a is signed in before the activity is built, so MainActivity starts with a's session; settle
     * then gives the startup loading time to run.
     */
    private void openMain() {
        ServerUsers.signIn(a);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        ServerUsers.settle(3_000);
    }

    /**
     * Opens the tab and waits until the list holds exactly rows items and has laid out as many
     * child views, so callers can read rows with getChildAt; with rows at 0 it waits for an empty
     * list.
     */
    private RecyclerView openResponses(int rows) {
        openMain();
        main.findViewById(R.id.btn_msg).performClick();
        ServerUsers.waitFor(() -> listFragment() != null && listFragment().getView() != null);
        RecyclerView rv = listFragment().getView().findViewById(R.id.recycler_view);
        ServerUsers.waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == rows && rv.getChildCount() == rows);
        assertEquals(rows, rv.getAdapter().getItemCount());
        return rv;
    }

    /**
     * Searches only the activity's top-level fragments, and returns null until the tab has been
     * added.
     */
    private ResponseFragment responseFragment() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ResponseFragment) {
                return (ResponseFragment) f;
            }
        }
        return null;
    }

    /**
     * The list sits in ResponseFragment's child fragment manager; the method returns null while
     * either fragment is missing.
     */
    private ResponseListFragment listFragment() {
        ResponseFragment rf = responseFragment();
        if (rf == null) {
            return null;
        }
        for (Fragment g : rf.getChildFragmentManager().getFragments()) {
            if (g instanceof ResponseListFragment) {
                return (ResponseListFragment) g;
            }
        }
        return null;
    }

    /**
     * True only when a fragment with the tag is both added and resumed, which is how a dialog
     * counts as shown.
     */
    private boolean resumed(String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isResumed();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Waits until every reply in a row's inner list has a bound child view.
     */
    private static RecyclerView replies(View row) {
        RecyclerView inner = row.findViewById(R.id.rv_user_reply_list);
        ServerUsers.waitFor(() -> inner.getChildCount() == inner.getAdapter().getItemCount());
        return inner;
    }

    private void clickPopupItem(int index) {
        ViewGroup content = (ViewGroup) shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ServerUsers.settle(3_000);
        // RecyclerView creates item views only when it is laid out, so the list is measured within
        // 400 by 400 and laid out by hand before its child at index is clicked; the tests use 0 to
        // delete and 1 to report.
        RecyclerView items = (RecyclerView) content.getChildAt(0);
        items.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST));
        items.layout(0, 0, 400, 400);
        items.getChildAt(index).performClick();
        ServerUsers.settle(3_000);
    }

    @Test
    public void theTabShowsTheResponsesAndFriendsPagesAndMyAvatarOpensMyProfile() {
        openMain();
        main.findViewById(R.id.btn_msg).performClick();
        ServerUsers.waitFor(() -> listFragment() != null);
        ViewPager pager = responseFragment().getView().findViewById(R.id.sl_vp);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertTrue(((ResponseFragment.PagerAdapter) pager.getAdapter()).getItem(1) instanceof EryouFragment);

        responseFragment().getView().findViewById(R.id.iv_avatar).performClick();
        // The avatar must start UserActivity, which is read from the application's queue of
        // started intents.
        Intent opened = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aResponseToMyPostIsListedAndATextReplyRemovesIt() {
        ServerUsers.comment(postId, "B的回应");
        RecyclerView rv = openResponses(1);
        View row = rv.getChildAt(0);
        assertEquals("A的说说", text(row, R.id.tv_title));
        assertTrue(text(row, R.id.tv_user_name_and_time).startsWith(b.nickName));
        assertEquals("B的回应", text(replies(row).getChildAt(0), R.id.tv_reply_content));

        // reply: the recorder dialog opens; a long press on its button switches to the text dialog
        row.findViewById(R.id.ll_reply_btn_layout).performClick();
        ServerUsers.waitFor(() -> resumed("recorder"));
        main.getSupportFragmentManager().findFragmentByTag("recorder").getView().findViewById(R.id.record).performLongClick();
        ServerUsers.waitFor(() -> resumed("textReplyDialog"));
        View dialog = main.getSupportFragmentManager().findFragmentByTag("textReplyDialog").getView();
        ((TextView) dialog.findViewById(R.id.et_reply_content)).setText("A的回复");
        dialog.findViewById(R.id.tv_publish).performClick();

        // Replying takes the response off a's list, so the adapter drops to no items.
        ServerUsers.waitFor(() -> rv.getAdapter().getItemCount() == 0);
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals("回复成功", ShadowToast.getTextOfLatestToast());
        // B finds A's reply among the responses to B
        ServerUsers.signIn(b);
        assertEquals("A的回复", ServerUsers.api().getResponseList(1, 20).blockingFirst().data.list.get(0).userReplyList.get(0).replyText);
    }

    @Test
    public void nestedRepliesExpandAndCollapseAndAVoiceReplyPlays() {
        // Three comments, the voice one first; while collapsed two are shown, and the expand label
        // counts all three.
        ServerUsers.voiceComment(postId);
        ServerUsers.comment(postId, "第二条");
        ServerUsers.comment(postId, "第三条");
        RecyclerView rv = openResponses(1);
        View row = rv.getChildAt(0);
        TextView expand = row.findViewById(R.id.tv_expand_left_replies);
        assertEquals(2, replies(row).getAdapter().getItemCount());
        assertEquals("展开全部3条回应", expand.getText().toString());

        expand.performClick();
        // The row view is fetched again after each toggle, because the list may rebind or replace
        // it when the item changes.
        ServerUsers.waitFor(() -> replies(rv.getChildAt(0)).getAdapter().getItemCount() == 3);
        row = rv.getChildAt(0);
        assertEquals(3, replies(row).getAdapter().getItemCount());
        assertEquals("收起全部回应", text(row, R.id.tv_expand_left_replies));

        row.findViewById(R.id.tv_expand_left_replies).performClick();
        ServerUsers.waitFor(() -> replies(rv.getChildAt(0)).getAdapter().getItemCount() == 2);
        row = rv.getChildAt(0);
        assertEquals(2, replies(row).getAdapter().getItemCount());

        // the newest comes first; the voice comment is the last one, shown once expanded
        row.findViewById(R.id.tv_expand_left_replies).performClick();
        ServerUsers.waitFor(() -> replies(rv.getChildAt(0)).getChildCount() == 3);
        View voice = replies(rv.getChildAt(0)).getChildAt(2);
        assertEquals(View.VISIBLE, voice.findViewById(R.id.audio_item).getVisibility());
        // Capturing starts before the click, so the click's command is the first one recorded.
        PlayCommands player = PlayCommands.capture();
        try {
            voice.findViewById(R.id.ll_reply_audio).performClick();
            // The current playable of the "response" model must be the clicked reply, and the
            // first command's params map its play id to the reply's URL.
            ReplyItem playing = (ReplyItem) PlayModel.findModel("response").getCurrentPlayable();
            assertTrue(playing.playing());
            assertTrue(playing.url().endsWith("/media/mask01.wav"));
            assertEquals(playing.url(), player.sent.get(0).getParams().get(playing.playId()));
        } finally {
            player.release();
        }
    }

    @Test
    public void aResponseIsDeletedOrReported() {
        // Two responses: b's first, then c's, made after c registers.
        ServerUsers.comment(postId, "要删的回应");
        User c = ServerUsers.register();
        ServerUsers.comment(postId, "要举报的回应");
        RecyclerView rv = openResponses(2);

        // the newest first: C's response, then B's
        rv.getChildAt(0).findViewById(R.id.iv_more).performClick();
        // Item 1 of the more menu reports; the reason at position 3 is picked, passed as both
        // position and id, with no row view.
        clickPopupItem(1);
        ListView reasons = ShadowDialog.getLatestDialog().findViewById(R.id.lv_content);
        reasons.performItemClick(null, 3, 3);
        ServerUsers.waitFor(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("举报成功", ShadowToast.getTextOfLatestToast());

        rv.getChildAt(1).findViewById(R.id.iv_more).performClick();
        // Item 0 deletes b's response, which is the older one and now sits in row 1.
        clickPopupItem(0);
        ServerUsers.waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rv.getAdapter().getItemCount());
        // Signs a in again before reading the list through the API, which must now hold only c's
        // response.
        ServerUsers.signIn(a);
        assertEquals(c.userId, ServerUsers.api().getResponseList(1, 20).blockingFirst().data.list.get(0).replierUserInfo.userId);
        assertEquals(1, ServerUsers.api().getResponseList(1, 20).blockingFirst().data.list.size());
    }

    @Test
    public void aNewResponseShowsTheBadgeOnDiscoverAndTheBannerRefreshesTheList() {
        openMain();
        View badge = main.findViewById(R.id.iv_msg_badge);
        // There is no new response yet, so the badge on the tab bar starts hidden.
        assertEquals(View.GONE, badge.getVisibility());

        // b signs in to comment and then a signs in again, so the session is a's when the arrival
        // is signalled.
        ServerUsers.signIn(b);
        ServerUsers.comment(postId, "新的回应");
        ServerUsers.signIn(a);
        Application app = RuntimeEnvironment.getApplication();
        // The arrival is signalled by starting MainProcessService with the receive-response
        // action.
        app.startService(new Intent(app, MainProcessService.class).setAction("weltezo.action.RECEIVE_RESPONSE"));
        ServerUsers.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, badge.getVisibility());

        main.findViewById(R.id.btn_msg).performClick();
        ServerUsers.waitFor(() -> listFragment() != null && listFragment().getView() != null);
        View banner = listFragment().getView().findViewById(R.id.fl_new_response_layout);
        ServerUsers.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // Opening the tab clears the badge and shows the banner with a count of 1.
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals("收到 1 条新的回应", text(banner, R.id.tv_new_response));

        RecyclerView rv = listFragment().getView().findViewById(R.id.recycler_view);
        // Clicking the banner reloads the list, which now holds the new response.
        banner.performClick();
        ServerUsers.waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals(1, rv.getAdapter().getItemCount());
    }

    @Test
    public void theBadgeStaysHiddenWhileTheResponsesTabIsCurrent() {
        ServerUsers.comment(postId, "B的回应");
        openResponses(1);
        View badge = main.findViewById(R.id.iv_msg_badge);
        View banner = listFragment().getView().findViewById(R.id.fl_new_response_layout);
        // A response marked while this tab is current shows only the banner.
        ResponseTipManager.getInstance().markResponse();
        ServerUsers.waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.GONE, badge.getVisibility());

        // With another tab current, the next mark shows the badge instead.
        main.findViewById(R.id.btn_world).performClick();
        ResponseTipManager.getInstance().markResponse();
        ServerUsers.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, badge.getVisibility());
    }

    @Test
    public void theIntroClipPlaysFromTheBundledSound() {
        // There are no comments, so the list is empty and only the header is checked.
        openResponses(0);
        View header = listFragment().getView().findViewById(R.id.rl_brand_audio_view);
        assertEquals("小耳朵", text(header, R.id.tv_audio_title));
        PlayCommands player = PlayCommands.capture();
        try {
            header.performClick();
            PrologueAudio clip = (PrologueAudio) PlayModel.findModel("response").getCurrentPlayable();
            assertTrue(clip.playing());
            // The bundled sound is played by its raw resource id: the first command maps the
            // clip's play id to that id as a string.
            assertEquals(String.valueOf(R.raw.prologue), player.sent.get(0).getParams().get(clip.playId()));
        } finally {
            player.release();
        }
        assertNotNull(main.getResources().openRawResource(R.raw.prologue));
    }
}
