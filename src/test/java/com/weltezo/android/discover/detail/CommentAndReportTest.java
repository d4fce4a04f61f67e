package com.weltezo.android.discover.detail;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melbelio.easylib.util.ViewModelUtils;
import com.weltezo.android.R;
import com.weltezo.android.discover.CommentPublishTask;
import com.weltezo.android.host.AppHost;
import com.weltezo.android.polo.ShuoshuoComment;
import com.weltezo.android.polo.User;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.reply.IReplyServiceListener;
import com.weltezo.android.reply.ReplyApiListener;
import com.weltezo.android.manager.UserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.weltezo.android.discover.detail.DetailFixture.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommentAndReportTest {

    /**
     * Controllers of every activity a test opened, kept so that tearDown can end each one that is
     * still alive.
     */
    private final List<ActivityController<ShuoshuoDetailActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() {
        // Takes PlayManager off the EventBus for the test, so that tapping an audio row does not
        // start the real player.
        holdPlayer();
    }

    @After
    public void tearDown() {
        // Logging out and re-registering the player come first, so that the next test starts with
        // no user and a live player.
        logout();
        releasePlayer();
        for (ActivityController<ShuoshuoDetailActivity> controller : opened) {
            // A page that finished itself may already be destroyed, and destroying it again
            // through the controller is skipped.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    private ShuoshuoDetailActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume, so the returned page has
        // already started loading.
        ActivityController<ShuoshuoDetailActivity> controller = Robolectric.buildActivity(ShuoshuoDetailActivity.class, intent).setup();
        opened.add(controller);
        // Clears the static click timestamp and idles 400 ms, so that the first tap of the test is
        // not dropped as a double tap.
        newTaps();
        return controller.get();
    }

    private static ShuoshuoDetailViewModel vm(ShuoshuoDetailActivity activity) {
        // Asks the provider scoped to the activity, so it returns the same ShuoshuoDetailViewModel
        // instance the page uses, not a new one.
        return ViewModelUtils.getViewModelProvider(activity).get(ShuoshuoDetailViewModel.class);
    }

    private static DialogFragment dialog(ShuoshuoDetailActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns the fragment only while its Dialog is showing. A null result therefore covers a
        // tag never shown, a dismissed dialog, and a non-dialog fragment.
        return fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                && ((DialogFragment) fragment).getDialog().isShowing() ? (DialogFragment) fragment : null;
    }

    @Test
    public void aTextCommentGoesOnTopOfTheList() {
        // One comment is published before the page opens, so the list starts at size 1 and the new
        // comment must land at index 0, above it.
        login();
        int publishId = publish("等你回应");
        textComment(publishId, "第一条");
        ShuoshuoDetailActivity activity = open(deepLink(publishId));
        ShuoshuoDetailViewModel vm = vm(activity);
        // getUser() != null is part of the wait because the dialogs used below need the logged-in
        // user to be loaded.
        assertTrue(waitFor(() -> vm.mList.size() == 1 && vm.getUser() != null));

        // A long click on the record button opens the text reply dialog under the tag
        // "textReplyDialog", and a plain click opens the recorder.
        activity.findViewById(R.id.iv_record).performLongClick();
        idle(300);
        DialogFragment text = dialog(activity, "textReplyDialog");
        assertNotNull(text);
        ((EditText) text.getView().findViewById(R.id.et_reply_content)).setText("我来了");
        // newTaps again, because the long click just set the click timestamp and the publish tap
        // would fall inside the 300 ms window.
        newTaps();
        text.getView().findViewById(R.id.tv_publish).performClick();
        assertTrue(waitFor(() -> vm.mList.size() == 2));
        assertEquals("我来了", vm.mList.get(0).commentText);
        assertEquals(View.VISIBLE, vm.mList.get(0).textCommentVisibility);
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        assertNull(dialog(activity, "textReplyDialog"));
        // The server count is 2: the comment published before opening the page, plus the one sent
        // through the dialog.
        assertEquals(2, detail(publishId).replyNum);
    }

    @Test
    public void theTextDialogRefusesEmptyTextAndItsRecordButtonSwitchesToTheRecorder() {
        login();
        int publishId = publish("空的不行");
        ShuoshuoDetailActivity activity = open(deepLink(publishId));
        assertTrue(waitFor(() -> vm(activity).getUser() != null));
        activity.findViewById(R.id.iv_record).performLongClick();
        idle(300);
        DialogFragment text = dialog(activity, "textReplyDialog");
        // The publish button starts disabled while the text is empty.
        assertFalse(text.getView().findViewById(R.id.tv_publish).isEnabled());
        newTaps();
        // performClick calls the listener even on a disabled view, so this tap exercises the
        // dialog's own empty-text check and its toast.
        text.getView().findViewById(R.id.tv_publish).performClick();
        idle(300);
        assertEquals("不能回复空的内容哦", ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog(activity, "textReplyDialog"));
        // replyNum staying 0 shows that the refused text never reached the server.
        assertEquals(0, detail(publishId).replyNum);

        newTaps();
        // This iv_record is the one inside the dialog, not the page's: it closes the text dialog
        // and opens the recorder in its place.
        text.getView().findViewById(R.id.iv_record).performClick();
        idle(300);
        assertNull(dialog(activity, "textReplyDialog"));
        assertNotNull(dialog(activity, "recorder"));
    }

    @Test
    public void theRecorderResultIsPublishedAsAVoiceComment() throws Exception {
        login();
        int publishId = publish("用声音回应");
        ShuoshuoDetailActivity activity = open(deepLink(publishId));
        ShuoshuoDetailViewModel vm = vm(activity);
        assertTrue(waitFor(() -> vm.getUser() != null));
        // A plain click, unlike the long click in the text tests, opens the recorder dialog.
        activity.findViewById(R.id.iv_record).performClick();
        idle(300);
        DialogFragment recorder = dialog(activity, "recorder");
        assertNotNull(recorder);

        // The recorder's upload listener is taken by reflection and given a finished upload
        // directly, so no recording or upload takes place.
        java.lang.reflect.Field field = recorder.getClass().getDeclaredField("mAudioUploadListener");
        field.setAccessible(true);
        AudioInfo audio = new AudioInfo();
        audio.voiceUrl = System.getProperty("weltezo.api.url") + "media/topic3.wav";
        audio.recognitionText = "听见了";
        audio.voiceDuration = 1000;
        ((IReplyServiceListener) field.get(recorder)).onUploadCompleted(audio);
        assertTrue(waitFor(() -> vm.mList.size() == 1));
        assertEquals(View.VISIBLE, vm.mList.get(0).audioLayoutVisibility);
        assertTrue(vm.mList.get(0).url().endsWith("topic3.wav"));
    }

    @Test
    public void aCommentIsReportedWithBizType2AndThePostWithBizType1() {
        login();
        int publishId = publish("要举报的");
        ShuoshuoComment comment = textComment(publishId, "不好的回应");
        ShuoshuoDetailActivity activity = open(deepLink(publishId));
        ShuoshuoDetailViewModel vm = vm(activity);
        assertTrue(waitFor(() -> vm.mList.size() == 1 && vm.getUser() != null));

        // Row 0 holds the only comment; its more-button opens the menu whose report entry and
        // reason are tapped by their shown text.
        View row = ((androidx.recyclerview.widget.RecyclerView) activity.findViewById(R.id.recycler_view))
                .getLayoutManager().findViewByPosition(0);
        row.findViewById(R.id.btn_more).performClick();
        idle(300);
        AppHost.clickText(activity, "举报");
        idle(300);
        AppHost.clickText(activity, "涉嫌犯罪");
        assertTrue(waitFor(() -> "举报成功".equals(ShadowToast.getTextOfLatestToast())));
        // lastReport returns {bizType, bizId} of the newest report on the server: 2 with the
        // comment's id for a comment.
        assertArrayEquals(new long[]{2, comment.commentId}, lastReport());

        newTaps();
        // iv_end is the page's own menu, so this report concerns the post.
        activity.findViewById(R.id.iv_end).performClick();
        idle(300);
        AppHost.clickText(activity, "举报");
        idle(300);
        AppHost.clickText(activity, "其他");
        // The wait is for bizType 1, because the previous report, of type 2, is still the last one
        // until the new one arrives.
        assertTrue(waitFor(() -> lastReport()[0] == 1));
        assertArrayEquals(new long[]{1, publishId}, lastReport());
    }

    @Test
    public void aFailedCommentOnlyShowsTheErrorAndAReplyGoesThroughReplyApiListener() {
        // The first user writes the post. The second login() registers and switches to another
        // user, who writes the comment.
        User author = login();
        int publishId = publish("回应我吧");
        login();
        ShuoshuoComment comment = textComment(publishId, "你好");

        List<ShuoshuoComment> published = new ArrayList<>();
        // Publishing against publishId 999999, which this test never created, must end in the
        // server's error toast, and onReplyResult must never be called.
        new CommentPublishTask(999999, -1, "speak_detail") {
            @Override
            public void onReplyResult(ShuoshuoComment data) {
                published.add(data);
            }
        }.onConfirmTextContent("没有这条说说");
        // String.valueOf turns a missing toast (null text) into "null", so contains() does not
        // throw while no toast has been shown yet.
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("说说不存在")));
        assertTrue(published.isEmpty());

        // Switching back to the post's author, who replies to the other user's comment through
        // ReplyApiListener; one result must come back.
        UserManager.getInstance().setUser(author);
        List<Object> replied = new ArrayList<>();
        new ReplyApiListener(comment.commentId, publishId, "response") {
            @Override
            public void onReplyResult(Object data) {
                replied.add(data);
            }
        }.onConfirmTextContent("谢谢");
        assertTrue(waitFor(() -> replied.size() == 1));
    }
}
