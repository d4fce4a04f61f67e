package com.weltezo.android.response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResponseTipManagerTest {

    /** A new manager, as the app builds it when its process starts again: from the stored prefs. */
    private static ResponseTipManager restarted() throws Exception {
        Constructor<ResponseTipManager> c = ResponseTipManager.class.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    @Test
    public void theTipAndItsCountAreKeptAcrossRestarts() throws Exception {
        ResponseTipManager tips = restarted();
        tips.clearTip();
        tips.clearNewCount();
        tips.markResponse();
        tips.markResponse();

        ResponseTipManager again = restarted();
        assertTrue(again.hasTip());
        assertEquals("response", again.getTipSource());
        assertEquals(2, again.getNewResponseCount());

        // clearing the tip (the tab opened) keeps the count for the banner until the page shows it
        again.clearTip();
        assertEquals(2, again.getNewResponseCount());
        // without a pending tip a restart starts from no count
        ResponseTipManager third = restarted();
        assertFalse(third.hasTip());
        assertEquals(0, third.getNewResponseCount());
    }
}
