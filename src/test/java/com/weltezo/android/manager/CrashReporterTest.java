/*
 * Drives a binding failure through a view model and checks that it becomes a Java crash log. A
 * TextViewBinding with a null view is bound under "key_title", and setting that key's value must
 * throw a NullPointerException inside the binding. The crash SDK must then write exactly one new
 * log file into a directory named Crash. That file must carry type java, the market channel and
 * the exception, and be queued for upload.
 */
package com.weltezo.android.manager;

import android.os.Looper;

import com.weltezo.android.util.MarketChannelUtils;
import com.weltezo.android.valuebinding.TextViewBinding;
import com.uc.crashsdk.export.CrashApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import cn.uc.android.lib.valuebinding.mvvm.BaseViewModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    /** A view model whose text binding lost its view, as a screen torn down too early leaves it. */
    public static class TitleViewModel extends BaseViewModel {
        /**
         * Sets the value under the same key the test binds, so the call reaches the
         * TextViewBinding that was built without a view.
         */
        void showTitle(String title) {
            setBindingValue("key_title", title);
        }
    }

    @Test
    public void aBindingErrorIsWrittenToTheCrashLogThroughTheAppsHandler() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the app's start settles
        TitleViewModel vm = new TitleViewModel();
        vm.bind("key_title", new TextViewBinding(null));
        // Counting the logs first turns the check into a difference, so logs that already exist
        // don't break the expectation of exactly one new file.
        int before = CrashApi.getInstance().getGeneratedLogs().size();

        vm.showTitle("标题");

        List<File> logs = CrashApi.getInstance().getGeneratedLogs();
        assertEquals(before + 1, logs.size());
        File log = logs.get(logs.size() - 1);
        assertEquals("Crash", log.getParentFile().getName());
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        // Passing text as the assertion message prints the whole log whenever one of these checks
        // fails.
        assertTrue(text, text.startsWith("type: java\n"));
        assertTrue(text, text.contains("channel: " + MarketChannelUtils.getMarketChannel()));
        assertTrue(text, text.contains("NullPointerException"));
        assertTrue(text, text.contains("TextViewBinding"));
        assertTrue(CrashApi.getInstance().getUploadQueue().contains(log));
    }
}
