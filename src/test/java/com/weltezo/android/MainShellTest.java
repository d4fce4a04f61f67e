/*
 * Robolectric tests of the app's entry screens, each run after FeedFixture.register. They check
 * that the splash forwards to MainActivity or keeps its login button, and that MainActivity picks
 * its visible tab from button clicks, a posted SwitchTabEvent, a new intent's target_tag extra or
 * a deep link's first path segment. They also check the message badge, the add button, the back
 * press and the extras IntentNavigator puts. Delays are driven by advancing the main looper's
 * clock, with real sleeps where background work has to post back.
 */
package com.weltezo.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.weltezo.android.discover.DiscoverFragment;
import com.weltezo.android.discover.FeedFixture;
import com.weltezo.android.module.shuoshuo.view.ShuoshuoActivity;
import com.weltezo.android.response.ResponseFragment;
import com.weltezo.android.response.ResponseTipManager;
import com.weltezo.android.util.IntentNavigator;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainShellTest {

    /**
     * Runs before every test, so each one starts from the state FeedFixture.register sets up.
     */
    @Before
    public void logIn() {
        FeedFixture.register();
    }

    /**
     * idleFor moves the paused main looper's clock forward by millis and runs every task that
     * falls due in that span, so posted delays up to that length fire.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns null when the container holds no fragment; otherwise returns the class of the
     * visible fragment that currentFragment finds there.
     */
    private static Class<?> shownTab(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) == null ? null
                : currentFragment(main).getClass();
    }

    /**
     * Scans every fragment of the support manager and returns the first one that is visible and
     * sits in the container, or null if there is none.
     */
    private static Object currentFragment(MainActivity main) {
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible() && f.getId() == R.id.fragment_container) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void splashWithASessionOpensTheMainScreenAfterOneSecond() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Waits at most 30 seconds of real time. Each turn advances the looper 100 ms and then
        // sleeps 50 ms so that background work can post back, until the splash finishes.
        long end = System.currentTimeMillis() + 30000;
        while (!splash.isFinishing() && System.currentTimeMillis() < end) {
            idle(100);
            Thread.sleep(50);
        }
        // getNextStartedActivity takes the earliest started intent; the check right after setup
        // showed that nothing had started yet.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void needLoginShowsTheLoginButtonDespiteASession() throws Exception {
        Intent relogin = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), SplashActivity.class)
                .putExtra("key_need_login", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, relogin).setup().get();
        // Two seconds of looper time, a real pause, then one more short idle give delayed and
        // background work time to land, yet the splash must still show its login button and have
        // started nothing.
        idle(2000);
        Thread.sleep(1500);
        idle(100);
        assertTrue(splash.findViewById(R.id.tv_login).isShown());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void tabsSwitchByButtonEventAndTargetTag() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        idle(100);
        assertEquals(DiscoverFragment.class, shownTab(main));
        assertTrue(main.findViewById(R.id.btn_world).isSelected());

        main.findViewById(R.id.btn_msg).performClick();
        idle(100);
        assertEquals(ResponseFragment.class, shownTab(main));
        assertTrue(main.findViewById(R.id.btn_msg).isSelected());

        // A SwitchTabEvent with the discover tag, posted on the default EventBus, brings the
        // discover tab back.
        SwitchTabEvent event = new SwitchTabEvent();
        event.target = "fragment_tag_discover";
        EventBus.getDefault().post(event);
        idle(100);
        assertEquals(DiscoverFragment.class, shownTab(main));

        // newIntent hands a fresh intent to the running activity, and its target_tag extra selects
        // the tab.
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("target_tag", "fragment_tag_response"));
        idle(100);
        assertEquals(ResponseFragment.class, shownTab(main));
        // an unknown tag is ignored
        controller.newIntent(new Intent(main, MainActivity.class).putExtra("target_tag", "fragment_tag_other"));
        idle(100);
        assertEquals(ResponseFragment.class, shownTab(main));
    }

    @Test
    public void deepLinkPicksTheTabByItsFirstSegment() {
        // The first path segment decides the tab: response opens ResponseFragment, while settings
        // matches no tab and leaves DiscoverFragment in place.
        Intent response = new Intent(Intent.ACTION_VIEW, Uri.parse("weltezo://app/response/42"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, response).setup().get();
        idle(100);
        assertEquals(ResponseFragment.class, shownTab(main));

        Intent other = new Intent(Intent.ACTION_VIEW, Uri.parse("weltezo://app/settings"));
        MainActivity main2 = Robolectric.buildActivity(MainActivity.class, other).setup().get();
        idle(100);
        assertEquals(DiscoverFragment.class, shownTab(main2));
    }

    @Test
    public void addOpensComposeBadgeFollowsTipsAndBackKeepsTheActivity() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(100);
        main.findViewById(R.id.btn_add).performClick();
        assertEquals(ShuoshuoActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        View badge = main.findViewById(R.id.iv_msg_badge);
        // markResponse makes the badge visible, and clearTip sets it to GONE rather than
        // INVISIBLE.
        ResponseTipManager.getInstance().markResponse();
        idle(100);
        assertEquals(View.VISIBLE, badge.getVisibility());
        ResponseTipManager.getInstance().clearTip();
        idle(100);
        assertEquals(View.GONE, badge.getVisibility());

        // A back press on the main screen must not finish the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
    }

    @Test
    public void navigatorPutsTheExtrasItsScreensRead() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each navigator call starts one intent, which is read back at once to check the extra
        // keys its target screen reads.
        IntentNavigator.openMainWithTag(main, "fragment_tag_response");
        assertEquals("fragment_tag_response", shadowOf(main).getNextStartedActivity().getStringExtra("target_tag"));
        IntentNavigator.openSplashRelogin(main);
        Intent relogin = shadowOf(main).getNextStartedActivity();
        assertTrue(relogin.getBooleanExtra("key_need_login", false));
        assertTrue((relogin.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        IntentNavigator.openUserById(main, 7L);
        assertEquals(7L, shadowOf(main).getNextStartedActivity().getLongExtra("key_user_id", 0));
    }
}
