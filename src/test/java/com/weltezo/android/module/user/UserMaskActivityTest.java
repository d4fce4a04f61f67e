/*
 * Signs up a user with a known mask, opens the mask page in its change mode, steps one mask
 * forward and confirms the choice. The test listens on the default EventBus for the
 * UpdateUserInfoEvent the page posts, then reads the user back from the server to check the new
 * mask id.
 */
package com.weltezo.android.module.user;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.weltezo.android.R;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.module.user.model.MaskFactory;
import com.weltezo.android.module.user.pojo.Mask;
import com.weltezo.android.module.user.view.UserMaskActivity;
import com.weltezo.android.polo.User;
import com.weltezo.android.polo.event.UpdateUserInfoEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserMaskActivityTest {

    @After
    public void logOut() {
        UserManager.getInstance().logout();
    }

    /**
     * Filled by onEvent, but only while this test instance is registered on the default bus.
     */
    private final List<UpdateUserInfoEvent> events = new ArrayList<>();

    @Subscribe
    public void onEvent(UpdateUserInfoEvent event) {
        events.add(event);
    }

    /** J2.5 type 2: the user's own mask is shown first; the next one is chosen and sent to the server. */
    @Test
    public void changesTheMaskOfTheSignedInUser() {
        // Mask 10 is given at sign-up so that the first mask the page shows can be checked against
        // it.
        User user = Accounts.register(Accounts.newPhone(), 2, 10);
        UserManager.getInstance().setUser(user);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserMaskActivity.class).putExtra("key_type", 2);
        ActivityController<UserMaskActivity> controller = Robolectric.buildActivity(UserMaskActivity.class, intent).setup();
        UserMaskActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        Mask shown = pagerMask(pager);
        assertEquals(10, shown.id);

        activity.findViewById(R.id.iv_next).performClick();
        Mask next = pagerMask(pager);
        // Registered only around the confirm click and always unregistered afterwards, so the
        // process-wide bus keeps no reference to this instance once the test ends.
        EventBus.getDefault().register(this);
        try {
            activity.findViewById(R.id.tv_end).performClick();
            Accounts.waitUntil(() -> !events.isEmpty());
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertTrue(activity.isFinishing());
        User onServer = Accounts.api().getUserInfo(user.userId, true).blockingFirst().data;
        assertEquals(next.id, onServer.maskId);
    }

    /** The mask on the pager's current page (a female user's masks). */
    private static Mask pagerMask(ViewPager pager) {
        // The pager position indexes straight into the factory's female list, so this holds only
        // while the pager shows that list in the same order.
        return MaskFactory.getFemaleMasks().get(pager.getCurrentItem());
    }
}
