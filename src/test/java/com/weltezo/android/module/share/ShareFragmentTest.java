/*
 * Shows the share dialog in a bare activity for a share URL on the API server and taps the first
 * platform. It then waits in real time for the dialog to close while pumping the main looper,
 * because the short link comes back from the server off the main thread. Afterwards it checks the
 * toast and an info log line that names the platform and a link under the API base plus "s/".
 */
package com.weltezo.android.module.share;

import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.weltezo.android.R;
import com.weltezo.android.polo.ShareInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {

    @Test
    public void aTappedPlatformGetsAShortLinkFromTheServerAndTheDialogCloses() throws Exception {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        String shareUrl = System.getProperty("weltezo.api.url") + "share/7";
        ShareFragment fragment = ShareFragment.newInstance(new ShareInfo(ShareInfo.Type.SHUO, shareUrl));
        fragment.show(activity.getSupportFragmentManager(), "ShareFragment");
        // Idling lets the dialog create its view and lay out the list before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = fragment.getView().findViewById(R.id.recycler_view);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("微信", ((TextView) list.getChildAt(0).findViewById(R.id.tv_platform)).getText().toString());

        // Clearing the log leaves only the lines written after the tap.
        ShadowLog.clear();
        list.getChildAt(0).performClick();
        // This polls for up to 30 s: idleFor runs posted main-thread work and sleep gives the
        // network call real time. If the dialog never closes, the loop ends at the deadline and
        // isAdded fails.
        long end = System.currentTimeMillis() + 30000;
        while (fragment.getDialog() != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertFalse(fragment.isAdded());
        assertEquals("分享功能暂未实现", ShadowToast.getTextOfLatestToast());
        String prefix = "ShortLink = " + System.getProperty("weltezo.api.url") + "s/";
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.INFO && l.msg.contains("platform=WECHAT")
                && l.msg.contains(prefix)));
        // Driving the activity to destroyed releases it before the next test.
        controller.pause().stop().destroy();
    }
}
