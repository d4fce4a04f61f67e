package com.weltezo.android.host;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system download service's part, for the host: Robolectric's DownloadManager only records the requests
 * the app enqueues; this fetches each new one (with its request headers) into its destination file, marks
 * it successful and broadcasts DOWNLOAD_COMPLETE with its id to the app, as Android would.
 */
public final class HostDownloads {

    private HostDownloads() {
    }

    /** Performs the downloads enqueued since the last call; returns how many completed. */
    public static synchronized int perform(Context context) throws IOException {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        int completed = 0;
        int seen = 0;
        for (long id = 0; seen < shadow.getRequestCount() && id < shadow.getRequestCount() + 1000; id++) {
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null) {
                continue;
            }
            seen++;
            ShadowDownloadManager.ShadowRequest r = shadowOf(request);
            // a request not yet taken up has no status, or a pending one
            if (r.getStatus() != 0 && r.getStatus() != DownloadManager.STATUS_PENDING) {
                continue;
            }
            r.setStatus(DownloadManager.STATUS_RUNNING);
            HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
            for (Pair<String, String> header : r.getRequestHeaders()) {
                c.setRequestProperty(header.first, header.second);
            }
            File file = new File(r.getDestination().getPath());
            file.getParentFile().mkdirs();
            long size = 0;
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    size += n;
                }
            } catch (IOException e) {
                r.setStatus(DownloadManager.STATUS_FAILED);
                System.out.println("== download " + id + " failed: " + e);
                continue;
            }
            r.setTotalSize(size);
            r.setBytesSoFar(size);
            r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            System.out.println("== downloaded " + r.getUri() + " to " + file + " (" + size + " bytes)");
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(context.getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            completed++;
        }
        return completed;
    }
}
