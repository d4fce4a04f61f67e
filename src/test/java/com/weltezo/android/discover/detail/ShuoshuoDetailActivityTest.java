package com.weltezo.android.discover.detail;

import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.au.callevex.PlayCommand;
import com.au.callevex.PlayEvent;
import com.weltezo.android.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static com.weltezo.android.discover.detail.DetailFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShuoshuoDetailActivityTest {

    /** The play commands the page sends to PlayManager. */
    public static class Commands {
        final List<PlayCommand> sent = new ArrayList<>();

        @Subscribe
        public void onCommand(PlayCommand cmd) {
            sent.add(cmd);
        }
    }

    private final Commands commands = new Commands();

    @Before
    public void setUp() {
        EventBus.getDefault().register(commands);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(commands);
    }

    @Test
    public void deepLinkLoadsThePostAndPlaysItWithProgress() {
        login();
        int publishId = publish("深夜的声音");
        ShuoshuoDetailActivity activity = Robolectric.buildActivity(ShuoshuoDetailActivity.class, deepLink(publishId))
                .setup().get();
        TextView content = activity.findViewById(R.id.tv_shuoshuo_content);
        assertTrue(waitFor(() -> content.getText().toString().contains("深夜的声音")));

        idle(400); // taps closer than 300 ms to the last one are dropped (Binding.bindClick)
        activity.findViewById(R.id.ll_reply_audio).performClick();
        idle(100);
        assertEquals(1, commands.sent.size());
        assertTrue(commands.sent.get(0).getParams().toString().contains("topic1.wav"));

        PlayEvent progress = new PlayEvent("shuoshuo_detail", String.valueOf(publishId));
        progress.type = 55;
        progress.value = 1500;
        EventBus.getDefault().post(progress);
        idle(100);
        assertEquals(50, ((ProgressBar) activity.findViewById(R.id.pb_audio)).getProgress());
    }
}
