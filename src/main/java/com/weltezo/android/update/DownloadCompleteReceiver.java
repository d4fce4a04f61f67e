/*
 * Reacts to a download broadcast by building an ACTION_VIEW intent for an Android package and
 * starting the installer in a new task. The URI for the downloaded file is found in one of three
 * ways, by platform level. Before M, DownloadManager supplies it. From M up to N, a
 * DownloadManager query supplies a file path. From N on, the code uses the fixed APK path under
 * UpdateManager's APK directory, which is where UpdateManager.downloadApk sends its download.
 */
package com.weltezo.android.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.weltezo.android.util.FileUriUtil;

import java.io.File;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The system may deliver nulls, so missing input ends handling before any cast or lookup.
        if (context == null || intent == null) {
            return;
        }
        handleDownloadComplete(context, intent);
    }

    private void handleDownloadComplete(Context context, Intent intent) {
        Intent installIntent = new Intent();
        // NEW_TASK is needed because startActivity is called from a receiver context rather than
        // an activity.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setAction(Intent.ACTION_VIEW);

        // -1 is the default when the broadcast carries no download id.
        long localDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (downloadId == localDownloadId) {
            Uri installUri = null;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // Before M, DownloadManager gives the URI directly from the download id.
                installUri = dm.getUriForDownloadedFile(downloadId);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                File downloadFile = getDownloadedFile(context, downloadId);
                installUri = Uri.fromFile(downloadFile);
            } else {
                // From N on, the name must match the one used by UpdateManager.getApkFile, or the
                // installer is pointed at a file that does not exist.
                File downloadFile = new File(UpdateManager.getInstance().getApkDir(), "Weltezo.apk");
                installUri = FileUriUtil.getUriForFile(downloadFile);
                // The grant flags let the installer app open the URI from FileUriUtil, which plain
                // file paths would not need.
                installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // Without a URI there is nothing to install, so no activity is started.
            if (installUri == null) {
                return;
            }
            installIntent.setDataAndType(installUri, "application/vnd.android.package-archive");
            // Failures such as no app handling the package MIME type are printed and swallowed so
            // the receiver does not crash.
            try {
                context.startActivity(installIntent);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queries DownloadManager for this id, restricted to successful downloads, and turns the first
     * row's local URI into a File. Returns null when the id is -1, no row matches, or the URI or
     * its path is empty.
     */
    private File getDownloadedFile(Context context, long downloadId) {
        File downloadFile = null;
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadId != -1) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            query.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
            Cursor cur = null;
            try {
                cur = dm.query(query);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        String uriString = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        if (!TextUtils.isEmpty(uriString)) {
                            Uri downloadUri = Uri.parse(uriString);
                            if (downloadUri != null && !TextUtils.isEmpty(downloadUri.getPath())) {
                                downloadFile = new File(downloadUri.getPath());
                            }
                        }
                    }
                }
            } finally {
                // The finally block closes the cursor even when the query or a column read throws.
                if (cur != null) {
                    cur.close();
                }
            }
        }
        return downloadFile;
    }

}
