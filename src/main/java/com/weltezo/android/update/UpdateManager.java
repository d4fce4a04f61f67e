/*
 * Drives the in-app update flow. checkUpdate is throttled by the "check_update_time" preference
 * and schedules a delayed fetch of update info. The fetch runs on an IO thread and is delivered on
 * the main thread. If the installed version code is lower or the update is forced, a dialog is
 * shown and the time is stored. Confirming enqueues a DownloadManager request that writes to
 * Apk/Weltezo.apk under the app's external files directory. DownloadCompleteReceiver reads that
 * same path on newer platforms.
 */
package com.weltezo.android.update;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.Response;
import com.weltezo.android.polo.UpdateInfo;
import com.weltezo.android.util.AppVersionCache;
import com.weltezo.android.util.FileUtils;
import com.weltezo.android.util.PrefsStore;
import com.melbelio.easylib.util.ActivityUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

public class UpdateManager {
    private static final String TAG = "a";

    private static UpdateManager instance;

    private UpdateManager() {}

    /**
     * The lazy singleton is checked twice, and the inner check under the class lock stops two
     * threads that both passed the outer check from each creating an instance.
     */
    public static UpdateManager getInstance() {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }

        return instance;
    }

    /**
     * Throttling is checked when this is called, and whether the activity is alive is checked
     * again when the delayed task runs, because the screen may close during the delay.
     */
    public void checkUpdate(final Context context, long delay) {
        if (!shouldCheckUpdate()) {
            return;
        }

        AppContext.postDelayed(() -> checkNetworkAndUpdate(context), delay);
    }

    private void checkNetworkAndUpdate(Context context) {
        if (!ActivityUtils.isActivityAlive(context)) {
            return;
        }

        fetchUpdateInfo(context);
    }

    private void fetchUpdateInfo(Context context) {
        // subscribeOn moves the request off the main thread, and observeOn brings the result back
        // to it so the dialog can be built. Errors are only printed.
        ApiClient.getInstance().getApiService()
                .getUpdateInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onUpdateInfoReceived(context, response)
                        , error -> printError(error));
    }

    private void onUpdateInfoReceived(Context context, Response response) throws Exception {
        handleUpdateInfo(context, (UpdateInfo) response.data);
    }

    private static void printError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
    }

    public void handleUpdateInfo(Context context, UpdateInfo updateInfo) {
        if (updateInfo == null) {
            return;
        }

        if (!ActivityUtils.isActivityAlive(context)) {
            return;
        }

        // For example, installed code 12 with server version 13 shows the dialog. Server version
        // 12 shows it only when isForce is true.
        if (AppVersionCache.getVersionCode(context) < updateInfo.version || updateInfo.isForce()) {
            showUpdateDialog(context, updateInfo.downloadUrl);
        }
    }

    /**
     * Empty URLs are ignored. Any earlier APK at the fixed destination is deleted before
     * enqueuing, so the new download lands at the path the receiver reads.
     */
    public void downloadApk(Context context, String downloadUrl) {
        if (TextUtils.isEmpty(downloadUrl)) {
            return;
        }

        Uri downloadUri = Uri.parse(downloadUrl);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setVisibleInDownloadsUi(true);
        request.setTitle(context.getString(R.string.app_name));
        request.addRequestHeader("User-Agent", getUserAgent());
        File downloadFile = getApkFile();
        if (FileUtils.exists(downloadFile)) {
            downloadFile.delete();
        }
        request.setDestinationUri(Uri.fromFile(downloadFile));

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        //使用队列来下载文件，加入下载队列并开始下载
        dm.enqueue(request);
    }

    private String getUserAgent() {
        // The result has the form "Vaka;<versionName>;Android;<OS release>;<device model>", for
        // example "Vaka;1.2.0;Android;10;<model>".
        return "Vaka" + ";"
                + AppVersionCache.getVersionName(AppContext.getContext()) + ";"
                + "Android" + ";"
                + Build.VERSION.RELEASE + ";"
                + Build.MODEL;
    }

    /**
     * Creates the APK directory if needed, so the returned path can be used as a download
     * destination at once.
     */
    public static File getApkFile() {
        UpdateManager mgr = getInstance();
        File apkFile = new File(mgr.getApkDir(), "Weltezo.apk");
        File dirFile = apkFile.getParentFile();
        if (!FileUtils.exists(dirFile)) {
            dirFile.mkdirs();
        }
        return apkFile;
    }

    private boolean shouldCheckUpdate() {
        long lastCheckTime = PrefsStore.getLong2(AppContext.getContext(), "check_update_time");
        // One hour in milliseconds, 3,600,000.
        long maxInterval = 1000 * 60 * 60;
        // A stored value of 1000 or less counts as no previous check. Otherwise, 30 minutes after
        // the last stored time gives false and 61 minutes gives true. The time is stored only when
        // a dialog is shown, so checks that find no newer version do not hold back the next one.
        return lastCheckTime <= 1000 || System.currentTimeMillis() - lastCheckTime >= maxInterval;
    }

    private void showUpdateDialog(Context context, final String downloadUrl) {
        if (!ActivityUtils.isActivityAlive(context)) {
            return;
        }

        PrefsStore.putLong(AppContext.getContext(), "check_update_time", System.currentTimeMillis());

        new AlertDialog.Builder(context)
                .setTitle(R.string.update_new_version_title)
                .setMessage(R.string.update_new_version_desc)
                .setIcon(R.mipmap.ic_launcher)
                .setCancelable(true)
                .setPositiveButton(R.string.confirm, (dialog, which) -> onConfirmDownload(downloadUrl, dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) -> onCancelDialog(dialog, which))
                .show();
    }

    /**
     * The download is started with the application context from AppContext, not the dialog's
     * activity, so it does not depend on that activity staying alive.
     */
    private void onConfirmDownload(final String downloadUrl, DialogInterface dialog, int which) {
        startDownload(downloadUrl);
    }

    private static void onCancelDialog(DialogInterface dialog, int which) {
    }

    private void startDownload(final String downloadUrl) {
        downloadApk(AppContext.getContext(), downloadUrl);
    }

    public File getApkDir() {
        // getExternalFilesDir can return null when external storage is unavailable, and then the
        // result is the relative path "Apk".
        File externalDir = AppContext.getContext().getExternalFilesDir(null);
        if (externalDir != null && !externalDir.exists()) {
            externalDir.mkdirs();
        }
        return new File(externalDir, "Apk");
    }
}
