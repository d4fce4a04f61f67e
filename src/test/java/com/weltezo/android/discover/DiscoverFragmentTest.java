package com.weltezo.android.discover;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.weltezo.android.MainActivity;
import com.weltezo.android.R;
import com.weltezo.android.polo.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DiscoverFragmentTest {

    static void waitFor(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsARow() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        User author = FeedFixture.register();
        FeedFixture.publish(author, "a", "topic1.wav", 1000, 0);
        FeedFixture.publish(author, "b", "topic2.wav", 1000, 0);
        FeedFixture.register();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() >= 2, 5000);
        View row = list.getChildAt(0);
        View audio = row.findViewById(R.id.ll_reply_audio);
        System.out.println("audio " + audio + " clickable " + audio.hasOnClickListeners());
        System.out.println("clock " + android.os.SystemClock.elapsedRealtime());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        audio.performClick();
        waitFor(() -> false, 6000);
    }
}
