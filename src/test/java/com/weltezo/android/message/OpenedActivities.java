/*
 * A JUnit rule that records each activity controller a test opens through open, then after the
 * test winds down those not yet destroyed.
 */
package com.weltezo.android.message;

import android.app.Activity;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The activities a test opened, closed after it so that none stays alive into the next test. */
public final class OpenedActivities extends ExternalResource {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    public <A extends Activity> A open(ActivityController<A> controller) {
        opened.add(controller);
        return controller.get();
    }

    @Override
    protected void after() {
        // Runs backwards so that later pages close before the ones opened under them.
        for (int i = opened.size() - 1; i >= 0; i--) {
            ActivityController<?> c = opened.get(i);
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        // Runs the main-looper work that the teardown posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
