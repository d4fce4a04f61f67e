/*
 * Checks under Robolectric that the application's start leaves analytics running. The analytics
 * core and the app monitor must report started, and a "started" line must be logged under the
 * AnalyticsCore tag. A custom event sent afterwards must reach the default tracker stamped with
 * the market channel and the app version name. The main looper is idled first so start-up work
 * posted there has run before any check.
 */
package com.weltezo.android.manager;

import android.os.Looper;

import com.alibaba.analytics.core.AnalyticsCore;
import com.alibaba.mtl.appmonitor.AppMonitor;
import com.weltezo.android.stat.StatTracker;
import com.weltezo.android.util.AppVersionCache;
import com.weltezo.android.util.MarketChannelUtils;
import com.ut.mini.UTAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    @Test
    public void theAppStartSetsUpAnalyticsWithItsChannelAndVersion() {
        shadowOf(Looper.getMainLooper()).idle(); // the app's start settles
        // MainApplication.onCreate has run AnalyticsManager.init for this application
        assertTrue(AnalyticsCore.getInstance().isStarted());
        assertTrue(AppMonitor.isInitialized());
        boolean loggedThroughAdapter = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsCore")) {
            // The |= keeps the flag true once any entry matches, so the order and number of other
            // log lines under the tag do not matter.
            loggedThroughAdapter |= item.msg.equals("started");
        }
        assertTrue(loggedThroughAdapter);

        StatTracker.newCustomEvent("login_register", "login_suc").send2();
        List<Map<String, String>> kept = UTAnalytics.getInstance().getDefaultTracker().getSentEvents();
        // The newest kept event is the one sent just above, so events recorded earlier do not
        // affect the checks; an empty list would make this get(-1) throw.
        Map<String, String> last = kept.get(kept.size() - 1);
        assertEquals("login_suc", last.get("_field_event_name"));
        assertEquals(MarketChannelUtils.getMarketChannel(), last.get("_channel"));
        assertEquals(AppVersionCache.getVersionName(RuntimeEnvironment.getApplication()), last.get("_app_version"));
    }
}
