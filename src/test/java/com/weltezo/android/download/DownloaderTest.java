package com.weltezo.android.download;

import com.weltezo.android.message.Waits;
import com.weltezo.android.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Downloads built as the music owners build them (Downloader.newBuilder(url).setSavePath(..).setListener(..)).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    /**
     * A music file the server does not have (it answers 404) fails; a second owner asking for the same URL
     * afterwards gets its own download, which fails in turn, instead of one that is never started.
     */
    @Test
    public void aFailedDownloadLeavesItsUrlFreeForTheNextOwner() throws Exception {
        String url = System.getProperty("weltezo.api.url") + "media/bgm9.wav";
        File save = new File(FileUtils.getDir(RuntimeEnvironment.getApplication(), "bgm"), "9_missing.wav");
        AtomicInteger first = new AtomicInteger();
        download(url, save, first);
        Waits.until("the first download failed", () -> first.get() > 0);
        AtomicInteger second = new AtomicInteger();
        download(url, save, second);
        Waits.until("the second download failed too", () -> second.get() > 0);
    }

    private static void download(String url, File save, AtomicInteger failed) {
        Downloader.newBuilder(url).setSavePath(save.getPath()).setListener(new ThrottledDownloadListener() {
            @Override
            public void onTaskFailed(DownloadTask task, Throwable error) {
                failed.incrementAndGet();
            }

            @Override
            public void onThrottledProgress(DownloadTask task, float progress) {
            }
        }).build();
    }
}
