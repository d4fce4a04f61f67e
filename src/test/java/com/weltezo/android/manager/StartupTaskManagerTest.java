/*
 * Checks that StartupTaskManager.start fetches the init config and the speech token and caches
 * both in PrefsStore. Both keys are removed first so stale values can't satisfy the wait. The test
 * polls until both keys are present, then parses the cached config with Gson and checks list sizes
 * and the first mask voice. It fetches that voice's URL over HTTP and reads the token back through
 * NlsTokenManager.
 */
package com.weltezo.android.manager;

import android.os.Looper;

import com.google.gson.Gson;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.polo.InitConfigData;
import com.weltezo.android.polo.MaskVoiceInfo;
import com.weltezo.android.polo.NlsToken;
import com.weltezo.android.util.PrefsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartupTaskManagerTest {

    @Test
    public void startFetchesAndCachesTheInitConfigAndTheSpeechToken() throws Exception {
        PrefsStore.removeKey(AppContext.getContext(), "key_init_config_data");
        PrefsStore.removeKey(AppContext.getContext(), "key_nls_token");

        StartupTaskManager.getInstance().start();
        // At most 100 passes of 50 ms, about 5 s, ending early once both strings are non-null; if
        // they never appear the loop just falls through and the assertions below fail.
        for (int i = 0; i < 100 && (PrefsStore.getString2(AppContext.getContext(), "key_init_config_data") == null
                || PrefsStore.getString2(AppContext.getContext(), "key_nls_token") == null); i++) {
            Thread.sleep(50);
            // Each pass sleeps in real time and also advances the main looper by 50 ms, so work on
            // other threads and callbacks posted to the main looper can each move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }

        // Read back as UserMaskViewModel and ShuoshuoEditViewModel read it.
        String json = PrefsStore.getString2(AppContext.getContext(), "key_init_config_data");
        InitConfigData config = new Gson().fromJson(json, InitConfigData.class);
        // The raw json is the assertion message, so a null or unparsable cache shows what was
        // stored; Gson returns null for null input.
        assertNotNull(json, config);
        assertEquals(16, config.maskVoiceList.size());
        MaskVoiceInfo voice = config.maskVoiceList.get(0);
        assertEquals(1, voice.maskId);
        assertEquals(3, config.recordBgMusicList.size());
        assertEquals(7, config.recordHashTagList.size());
        assertFalse(config.recordHashTagList.get(0).name.isEmpty());
        // The mask voice sample plays back from the server.
        HttpURLConnection connection = (HttpURLConnection) new URL(voice.voiceUrl).openConnection();
        // A 200 together with a positive length shows that the URL serves content;
        // getContentLength returns -1 when the length is unknown, which also fails the check.
        assertEquals(200, connection.getResponseCode());
        assertTrue(connection.getContentLength() > 0);
        connection.disconnect();

        NlsToken token = NlsTokenManager.getInstance().getCachedNlsToken();
        assertEquals("stand-in-nls-app-key", token.appKey);
        assertFalse(NlsTokenManager.getInstance().isNlsTokenExpired());
    }
}
