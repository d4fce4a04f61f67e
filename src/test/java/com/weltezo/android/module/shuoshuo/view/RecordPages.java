package com.weltezo.android.module.shuoshuo.view;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.weltezo.android.R;
import com.weltezo.android.discover.DiscoverFragmentTest;

import org.robolectric.Robolectric;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The "+" screen's topic page as a user reaches it: opened, its materials loaded, a take recorded. */
public final class RecordPages {
    private RecordPages() {
    }

    public static ShuoshuoActivity open() throws Exception {
        ShuoshuoActivity activity = Robolectric.buildActivity(ShuoshuoActivity.class).setup().get();
        settle(1000);
        return activity;
    }

    public static View publicPage(ShuoshuoActivity activity) {
        return publicFragment(activity).getView();
    }

    public static Fragment publicFragment(ShuoshuoActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PublicRecordFragment) {
                return fragment;
            }
        }
        throw new AssertionError("no topic page");
    }

    /** Records about two seconds of what the host's microphone plays, then stops. */
    public static void record(View page) throws Exception {
        record(page, 2000);
    }

    /** Records about that many milliseconds of what the host's microphone plays, then stops. */
    public static void record(View page, long millis) throws Exception {
        click(page.findViewById(R.id.record));
        settle(millis);
        click(page.findViewById(R.id.record));
        settle(500);
    }

    /** A tap as the user makes it, past the app's click debounce. */
    public static void click(View view) throws Exception {
        DiscoverFragmentTest.resetClickDebounce();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
