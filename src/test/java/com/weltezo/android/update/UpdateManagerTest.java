/*
 * Drives the in-app update flow against the test server. setUp offers a version one code above the
 * installed one. Each test then opens the main screen as a newly registered user and waits for the
 * dialog, confirms it to enqueue a download, or passes update info in directly. The main looper
 * advances in small steps while real time passes, because registration and the check run over the
 * network. tearDown restores an offer with version 0 and logs out, so later tests in the process
 * see neither an offer nor a signed-in user.
 */
package com.weltezo.android.update;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import com.weltezo.android.MainActivity;
import com.weltezo.android.R;
import com.weltezo.android.host.HostDownloads;
import com.weltezo.android.host.ServerHost;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.UpdateInfo;
import com.weltezo.android.polo.User;
import com.weltezo.android.util.AppVersionCache;
import com.weltezo.android.util.PrefsStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {
    /**
     * Version 0 is below any installed version code, so leaving this in place stops later tests
     * from being offered an update.
     */
    private static final String NO_UPDATE = "{\"force\":0,\"version\":0,\"downloadUrl\":\"/media/update.apk\"}";

    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Reading the installed version code keeps the offer newer than the build under test,
        // whatever its number.
        ServerHost.setData("update", "{\"force\":0,\"version\":" + (AppVersionCache.getVersionCode(app) + 1)
                + ",\"downloadUrl\":\"/media/update.apk\"}");
    }

    @After
    public void tearDown() {
        ServerHost.setData("update", NO_UPDATE);
        UserManager.getInstance().logout();
    }

    @Test
    public void aNewerVersionOnTheServerIsOfferedThreeSecondsAfterTheMainScreenOpens() throws Exception {
        ActivityController<MainActivity> main = loggedInMainScreen();
        // The check is expected to fire only after three seconds, so at 2.9 s no dialog may show
        // yet.
        idle(2900);
        assertNull(updateDialog());

        AlertDialog dialog = waitForUpdateDialog();
        assertEquals(app.getString(R.string.update_new_version_desc),
                shadowOf(dialog).getMessage().toString());
        // Any value above 1000 shows that a timestamp of the check was written, and the hourly
        // skip depends on it.
        assertTrue(PrefsStore.getLong2(app, "check_update_time") > 1000);
        main.pause().stop().destroy();
    }

    @Test
    public void confirmingTheDialogEnqueuesTheApkDownloadWithTheSystemDownloadManager() throws Exception {
        ActivityController<MainActivity> main = loggedInMainScreen();
        idle(3000);
        waitForUpdateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowDownloadManager dm = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request proves a single tap enqueues a single download.
        assertEquals(1, dm.getRequestCount());
        // the first id the download service gives
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(0) != null ? dm.getRequest(0) : dm.getRequest(1));
        // The server's "/media/update.apk" is expected to be joined to the API base as
        // "media/update.apk", with no doubled slash.
        assertEquals(System.getProperty("weltezo.api.url") + "media/update.apk", request.getUri().toString());
        assertEquals(UpdateManager.getApkFile().getPath(), request.getDestination().getPath());
        Pair<String, String> header = request.getRequestHeaders().get(0);
        assertEquals("User-Agent", header.first);
        assertTrue(header.second, header.second.startsWith("Vaka;1.0.0;Android;"));
        main.pause().stop().destroy();
    }

    @Test
    public void aCompletedDownloadStartsTheInstallerOnTheApkThroughTheFileProvider() throws Exception {
        // The download is started directly, without the dialog, so this test only covers what
        // happens once the system finishes it.
        UpdateManager.getInstance().downloadApk(app, System.getProperty("weltezo.api.url") + "media/update.apk");
        // the system's part: the download is performed and DOWNLOAD_COMPLETE is broadcast
        assertEquals(1, HostDownloads.perform(app));
        // Idling delivers the completion broadcast, which is what makes the app start the
        // installer.
        shadowOf(Looper.getMainLooper()).idle();

        File apk = UpdateManager.getApkFile();
        // The downloaded file must match the server's file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/media/update.apk").toPath()), Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.weltezo.android.fileprovider/apk/Weltezo.apk", install.getData().toString());
        // Without the read grant, the installer could not open the content URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // the URI opens the downloaded file
        assertEquals(apk.length(), app.getContentResolver().openFileDescriptor(install.getData(), "r").getStatSize());
    }

    @Test
    public void afterAShownDialogTheCheckIsSkippedForAnHour() throws Exception {
        ActivityController<MainActivity> main = loggedInMainScreen();
        idle(3000);
        waitForUpdateDialog().dismiss();

        // Right after a shown dialog, a new check within the hour must not ask again.
        UpdateManager.getInstance().checkUpdate(main.get(), 0);
        idle(2000);
        assertNull(updateDialog());

        // an hour later it asks again
        PrefsStore.putLong(app, "check_update_time", System.currentTimeMillis() - 60 * 60 * 1000);
        // Moving the stored time back a full hour makes the next check run and show the dialog.
        UpdateManager.getInstance().checkUpdate(main.get(), 0);
        waitForUpdateDialog();
        main.pause().stop().destroy();
    }

    @Test
    public void onlyANewerVersionCodeOrAForcedUpdateShowsTheDialog() {
        ActivityController<MainActivity> main = loggedInMainScreen();
        int installed = AppVersionCache.getVersionCode(app);
        assertTrue(installed > 0);
        // An equal version without force, then a lower one, must show nothing.
        UpdateManager.getInstance().handleUpdateInfo(main.get(), info(installed, 0));
        UpdateManager.getInstance().handleUpdateInfo(main.get(), info(installed - 1, 0));
        assertNull(updateDialog());

        // The same version with force set does show the dialog.
        UpdateManager.getInstance().handleUpdateInfo(main.get(), info(installed, 1));
        assertNotNull(updateDialog());
        // Dismissing first means the next non-null result can only come from the newer-version
        // call.
        updateDialog().dismiss();
        UpdateManager.getInstance().handleUpdateInfo(main.get(), info(installed + 1, 0));
        assertNotNull(updateDialog());
        main.pause().stop().destroy();
    }

    private static UpdateInfo info(int version, int force) {
        UpdateInfo info = new UpdateInfo();
        info.version = version;
        info.force = force;
        // handleUpdateInfo is not expected to download, so the URL only needs to be well formed.
        info.downloadUrl = "http://127.0.0.1/update.apk";
        return info;
    }

    /** A user registered through the app's API, stored as LoginViewModel stores it, on the main screen. */
    private ActivityController<MainActivity> loggedInMainScreen() {
        // A random nine-digit tail gives an 11-digit number per run, which keeps registrations
        // from clashing with earlier ones.
        String phone = "13" + String.format("%09d", (long) (Math.random() * 1e9));
        ApiClient.getInstance().getApiService().getRegisterVerifyCode(phone).blockingFirst();
        User user = ApiClient.getInstance().getApiService()
                .registerByPhone(phone, ServerHost.smsCode(phone), 1, 3, 1, "", null, 0, 0, null)
                .compose(ResponseTransformers.<User>unwrapData()).blockingFirst();
        UserManager.getInstance().setUser(user);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static AlertDialog updateDialog() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as none, so a later assertNull still holds after dismiss().
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static AlertDialog waitForUpdateDialog() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // This loops in 20 ms looper steps plus real sleeps for up to 30 s, because the answer
        // arrives from the network on another thread.
        while (updateDialog() == null && System.currentTimeMillis() < end) {
            idle(20);
            Thread.sleep(20);
        }
        assertNotNull("no update dialog", updateDialog());
        return updateDialog();
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis, running every task due within that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
