package com.au.callevex;

import android.os.Looper;

import com.weltezo.android.discover.StubPlayable;
import com.weltezo.android.player.model.PlayModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final List<Integer> events = new ArrayList<>();

    @Subscribe
    public void onEvent(PlayEvent event) {
        if ("playback_test".equals(event.url)) {
            events.add(event.type);
        }
    }

    /**
     * A post plays through PlayModel, PlayManager, LocalPlayService and ExoPlayer, which loads it; pausing it is a
     * pause (event 1, not a stop), and releasing the model stops the player once (event 4, the stop of whatever
     * plays) without kicking its own queue (50); the player's idle after that stop is its own event (56), not a
     * progress (55).
     */
    @Test
    public void aPlayingItemPausesAndStopsOnRelease() throws Exception {
        String url = System.getProperty("weltezo.api.url") + "media/topic1.wav";
        StubPlayable item = new StubPlayable() {
            @Override
            public String url() {
                return url;
            }
        };
        PlayModel<StubPlayable> model = new PlayModel<>("playback_test", "", null, null);
        EventBus.getDefault().register(this);
        // the app's start-up work goes first
        shadowOf(Looper.getMainLooper()).idle();
        try {
            model.playItem(item);
            assertTrue(events.toString(), events.contains(0));
            // paused at once, so that ExoPlayer's own pace decides nothing here
            model.playItem(item);
            assertTrue(events.toString(), events.contains(1));
            assertFalse(events.toString(), events.contains(2));
            // meanwhile the player loads the post from the server
            boolean loading = until(53);
            assertTrue(events + " " + (loading ? "" : playerThreads()), loading);

            model.release();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(events.toString(), 1, events.stream().filter(t -> t == 4).count());
            assertFalse(events.toString(), events.contains(50));
            assertTrue(events.toString(), events.contains(56));
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    /** Where ExoPlayer's own threads stand, for a failure's message. */
    private static String playerThreads() {
        StringBuilder out = new StringBuilder();
        Thread.getAllStackTraces().forEach((thread, stack) -> {
            if (thread.getName().startsWith("ExoPlayer")) {
                out.append(thread.getName()).append(' ').append(thread.getState());
                for (int i = 0; i < Math.min(8, stack.length); i++) {
                    out.append(" < ").append(stack[i]);
                }
                out.append('\n');
            }
        });
        return out.toString();
    }

    private boolean until(int type) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!events.contains(type) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return events.contains(type);
    }
}
