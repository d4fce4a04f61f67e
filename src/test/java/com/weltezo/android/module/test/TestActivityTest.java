/*
 * Builds TestActivity through its full Robolectric lifecycle and checks that its upload button is
 * on screen, which needs the button and each of its ancestors to be visible.
 */
package com.weltezo.android.module.test;

import com.weltezo.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void theDebugScreenOpensByName() {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.btn_upload).isShown());
    }
}
