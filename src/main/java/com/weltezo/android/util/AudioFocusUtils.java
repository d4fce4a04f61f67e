/*
 * Requests and releases full audio focus through the application's AudioManager, using the
 * AudioFocusRequest API on Android O and later and the older stream-and-listener calls below it.
 * Each method returns true only when the manager reports AUDIOFOCUS_REQUEST_GRANTED, and false for
 * any other result. The listener argument reaches the manager only on the pre-O path.
 */
package com.weltezo.android.util;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

import com.weltezo.android.app.AppContext;

/**
 * description: 音频焦点工具
 */

public class AudioFocusUtils {

    /**
     * 请求音频焦点 TYPE STREAM_MUSIC
     */
    public static boolean requestAudioFocus3(AudioManager.OnAudioFocusChangeListener listener) {
        // On O and later the request is built with only AUDIOFOCUS_GAIN, so no change listener is
        // attached there and the listener parameter goes unused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest audioFocusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).build();
            int result = getAudioManager().requestAudioFocus(audioFocusRequest);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else {
            int result = getAudioManager().requestAudioFocus(listener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static boolean abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest audioFocusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .build();
            int result = getAudioManager().abandonAudioFocusRequest(audioFocusRequest);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else {
            int result = getAudioManager().abandonAudioFocus(listener);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Fetched on every call from the application object held by AppContext, which must already be
     * set.
     */
    private static AudioManager getAudioManager() {
        return (AudioManager) AppContext.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }
}
