/*
 * Carries out playback commands on one lazily created ExoPlayerWrapper and reports each outcome as
 * a PlayEvent on the default EventBus. execCmd switches on the command type. The load paths
 * resolve each param value through MediaCache, build a playlist in param order and start playback.
 * Most other types act only when the command names the current queue key. currentKey and
 * currentParams are shared with the player callbacks, which use them to map a reported uri back to
 * a param key; postStatus values are 0 when a command is carried out and 1 when it is refused.
 */
package com.au.callevex;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.text.TextUtils;

import com.au.callevex.log.Logger2;
import com.au.callevex.exo.ExoPlayerWrapper;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class LocalPlayService implements IPlayService {

    private Context context;
    private ExoPlayerWrapper player;
    /**
     * Queue key (command url) of the last loaded playlist. It is null until the first load, so
     * every current-queue check fails until then.
     */
    private String currentKey;
    /**
     * Param key to playable path map for the current queue, in playlist order.
     */
    private Map<String, String> currentParams;

    public LocalPlayService(Context context) {
        this.context = context;
    }

    /**
     * Built on first need, so refused or cache-only commands never create a player; the listener
     * is attached only here, once.
     */
    private void ensurePlayer() {
        if (player == null) {
            player = new ExoPlayerWrapper(context);
            player.setPlayListener(playListener);
        }
    }

    /**
     * Each callback posts the current queue key, the param key matching the reported uri, a fixed
     * type code from 51 to 57, and a callback value such as duration, buffered position, position
     * or a loading flag of 1 or 0.
     */
    private ExoPlayerWrapper.PlayListener playListener = new ExoPlayerWrapper.PlayListener() {
        @Override
        public void onReady(String uri, long duraiton) {
            postEvent(currentKey,
                    findKeyByValue(uri),
                    51,
                    duraiton);
        }

        @Override
        public void onEnded(String uri) {
            postEvent(currentKey,
                    findKeyByValue(uri),
                    52,
                    0);
        }

        @Override
        public void onLoadingChanged(String uri, boolean isLoading) {
            postEvent(currentKey,
                    findKeyByValue(uri),
                    53,
                    isLoading ? 1 : 0);
        }

        @Override
        public void onBuffering(String uri, long bufferedPosition) {
            postEvent(currentKey,
                    findKeyByValue(uri),
                    54,
                    bufferedPosition);
        }

        @Override
        public void onPosition(String uri, long position) {
            postEvent(currentKey,
                    findKeyByValue(uri),
                    55,
                    position);
        }

        @Override
        public void onIdle(String uri) {
            postEvent(currentKey,
                    findKeyByValue(uri),
                    56,
                    0);
        }

        @Override
        public void onLoadError(String uri) {
            postEvent(currentKey,
                    findKeyByValue(uri),
                    57,
                    0);
        }
    };

    /**
     * Matches against resolved values, so a cached entry is found by its absolute cache path
     * rather than its original value; returns "" when there are no params or no match.
     */
    private String findKeyByValue(String uri) {
        if (currentParams == null || currentParams.isEmpty())
            return "";

        Set<Map.Entry<String, String>> entrySet = currentParams.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            if (uri.equalsIgnoreCase(entry.getValue()))
                return entry.getKey();
        }

        return "";
    }

    /**
     * A null command is logged and dropped; types not listed in the switch post nothing.
     */
    @Override
    public void execCmd(PlayCommand command) {
        if (command == null) {
            Logger2.error("Play-localService", "Invalid play command");
            return;
        }

        switch (command.getType()) {
            case 0:
                Map<String, String> params = command.getParams();
                // With no player and no params there is nothing to play, so the command is refused
                // with 1.
                if (player == null && (params == null || params.isEmpty())) {
                    postStatus(command.getUrl(), command.getType(), 1);
                    return;
                }

                ensurePlayer();

                // A reload happens when the url names another queue, or when params arrive even
                // for the same queue; otherwise the loaded playlist is kept.
                boolean needSetResource = !command.getUrl().equalsIgnoreCase(currentKey)
                        || (params != null && !params.isEmpty());
                if (needSetResource) {

                    // The old key is kept so its listeners learn it was replaced. Example: with
                    // current "B", command "A" posts ("B", 50, 0) and then ("A", 0, 0).
                    String lastKey = currentKey;
                    currentKey = command.getUrl();

                    currentParams = resolveCachedPaths(params);
                    player.setLooping(command.isLoop());

                    // Stays false when setPlaylist throws; success is still posted, but playback
                    // is not started, and only an ended player is rewound.
                    boolean hasResource = false;
                    try {
                        player.setPlaylist(buildUris());
                        hasResource = true;
                    } catch (Throwable ignore) {
                        ignore.printStackTrace();
                    }

                    if (!TextUtils.isEmpty(lastKey) && !command.getUrl().equalsIgnoreCase(lastKey)) {
                        postStatus(lastKey, 50, 0);
                    }

                    requestAudioFocus2();
                    if (hasResource) {
                        player.setVolume(command.getVolume());
                        player.setPlaying(true);
                    }
                    else if (player.getPlaybackState() == Player.STATE_ENDED) {
                        player.seekTo(0);
                    }
                }
                else {
                    // Same queue with no new params: a finished playlist is rewound to 0, but
                    // setPlaying is not called here.
                    requestAudioFocus2();
                    if (player.getPlaybackState() == Player.STATE_ENDED) {
                        player.seekTo(0);
                    }
                }
                postStatus(command.getUrl(), command.getType(), 0);
                break;

            // Pause applies only to the current queue; pausing a player that is not playing still
            // reports success.
            case 1:
                if (!command.getUrl().equalsIgnoreCase(currentKey) || player == null) {
                    postStatus(command.getUrl(), command.getType(), 1);
                    return;
                }

                if (player.isPlaying()) {
                    player.setPlaying(false);
                }

                postStatus(command.getUrl(), command.getType(), 0);
                break;

            // Stop is skipped once playback has ended, but success is posted either way.
            case 2:
                if (!command.getUrl().equalsIgnoreCase(currentKey) || player == null) {
                    postStatus(command.getUrl(), command.getType(), 1);
                    return;
                }

                if (player != null && player.getPlaybackState() != Player.STATE_ENDED) {
                    player.stop();
                }

                postStatus(command.getUrl(), command.getType(), 0);
                break;

            // Seeks within the current queue to the command's seekPosition.
            case 3:
                if (!command.getUrl().equalsIgnoreCase(currentKey) || player == null) {
                    postStatus(command.getUrl(), command.getType(), 1);
                    return;
                }
                player.seekTo(command.getSeekPosition());
                postStatus(command.getUrl(), command.getType(), 0);
                break;

            // Acts on whatever is loaded, whatever url the command names; nothing is posted when
            // no player exists yet. As in case 0, only a queue other than the command's gets 50.
            case 4:
                requestAudioFocus2();

                if (player != null) {
                    String lastUrl = currentKey;

                    player.stop();

                    if (!TextUtils.isEmpty(lastUrl) && !command.getUrl().equalsIgnoreCase(lastUrl))
                        postStatus(lastUrl, 50, 0);

                    postStatus(command.getUrl(), command.getType(), 0);
                }
                break;

            // Resume needs this queue to be loaded already with params; only after that are the
            // command's own params looked at.
            case 5:
                if (player == null || !command.getUrl().equalsIgnoreCase(currentKey)
                        || currentParams == null || currentParams.isEmpty()) {
                    postStatus(command.getUrl(), command.getType(), 1);
                    return;
                }

                params = command.getParams();
                int state = player.getPlaybackState();
                // an already prepared player only needs to resume
                if (state != Player.STATE_IDLE && state != Player.STATE_ENDED) {
                    player.setPlaying(true);
                    postStatus(command.getUrl(), command.getType(), 0);
                    break;
                }

                // An idle or ended player must be reloaded, which needs params in the command;
                // without them it is refused with 1 even though the queue matches.
                if (params == null || params.isEmpty()) {
                    postStatus(command.getUrl(), command.getType(), 1);
                    break;
                }

                // Unlike case 0, a setPlaylist failure here still goes on to start playback and
                // post success.
                currentParams = resolveCachedPaths(params);
                player.setLooping(command.isLoop());
                try {
                    player.setPlaylist(buildUris());
                } catch (Throwable ignore) {
                    ignore.printStackTrace();
                }
                requestAudioFocus2();
                player.setVolume(command.getVolume());
                player.setPlaying(true);
                postStatus(command.getUrl(), command.getType(), 0);
                break;

            // Status query: instead of postStatus, it posts a PlayEvent whose key field is the
            // player's current uri, with a PlayState attached and value 1.
            case 20:
                if (!command.getUrl().equalsIgnoreCase(currentKey) || player == null) {
                    postStatus(command.getUrl(), command.getType(), 1);
                    return;
                }

                PlayState playState = new PlayState();

                playState.url = player.getCurrentUri();
                playState.position = player.getDuration();
                playState.duration = player.getCurrentPosition();
                playState.state = player.getPlaybackState();
                playState.loading = player.isPlaying();

                PlayEvent playEvent = new PlayEvent(command.getUrl(), playState.url);
                playEvent.type = command.getType();
                playEvent.state = playState;
                playEvent.value = 1;
                EventBus.getDefault().post(playEvent);
                break;

            // Cache request: stores a file under the command's cache key and posts no status.
            case 21:
                MediaCache mediaCache = new MediaCache(context);
                mediaCache.cacheFile(command.getCacheKey(), command.getCachePath(), command.getCacheMode());
                break;
        }
    }

    /**
     * Keeps insertion order, so each key stays in its original playlist position; a value that
     * MediaCache holds is swapped for its absolute cache path.
     */
    private LinkedHashMap<String, String> resolveCachedPaths(Map<String, String> params) {
        MediaCache mediaCache = new MediaCache(context);
        LinkedHashMap<String, String> dstMap = new LinkedHashMap<>();

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String cachedPath = mediaCache.getCachedPath(entry.getValue());
            if (!TextUtils.isEmpty(cachedPath))
                dstMap.put(entry.getKey(), cachedPath);
            else
                dstMap.put(entry.getKey(), entry.getValue());
        }

        return dstMap;
    }

    /**
     * Order follows currentParams. Example: "42" becomes the raw resource uri for id 42, while
     * "/sdcard/a.mp3" makes parseInt throw and is parsed as a uri.
     */
    private List<Uri> buildUris() {
        List<Uri> list = new ArrayList<>();

        for (Map.Entry<String, String> entry : currentParams.entrySet()) {
            String value = entry.getValue();

            // numeric values are raw resource ids, anything else is parsed as a uri
            Uri uri;
            try {
                uri = RawResourceDataSource.buildRawResourceUri(Integer.parseInt(value));
            }
            catch (Throwable ignore) {
                uri = Uri.parse(value);
            }

            list.add(uri);
        }

        return list;
    }

    /**
     * Status events carry "" as child key.
     */
    private void postStatus(String key, int type, long state) {
        postEvent(key, "", type, state);
    }

    /**
     * key lands in the event's url field and childKey in its key field.
     */
    private void postEvent(String key, String childKey, int type, long state) {
        PlayEvent event = new PlayEvent(key, childKey);
        event.type = type;
        event.value = state;
        EventBus.getDefault().post(event);
    }

    /**
     * On permanent or transient loss, the player is paused and ("current key", 1, 0) is posted,
     * the same event a successful pause command produces.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            //视频失去焦点时，停止播放
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                if (player != null) {
                    player.setPlaying(false);
                }
                if (!TextUtils.isEmpty(currentKey))
                    postStatus(currentKey, 1, 0);
            }
        }
    };

    /**
     * Requests permanent music-stream focus and reports whether it was granted; every caller
     * ignores the result and carries on.
     */
    private boolean requestAudioFocus2() {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return manager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
}
