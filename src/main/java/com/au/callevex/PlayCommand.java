/*
 * Describes one playback request and, through its Builder, posts it on the default EventBus, where
 * PlayManager picks it up. The builder's type decides the action: play 0, pause 1, stop 4,
 * addParam 5, addNonEmptyParam 0 and setCache 21. Whichever of these runs last wins. A built
 * command has no setters and exposes the builder's values through getters.
 */
package com.au.callevex;

import androidx.annotation.WorkerThread;

import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import com.au.callevex.log.Logger2;

/**
 * 自动播放的资源都有两层index
 * 1. 第一层是播放队列的key，
 * 2. 第二层是播放条的url
 */
public class PlayCommand {

    private String url;
    private Map<String, String> params;
    private boolean loop;
    private float volume;
    private int type = -1;
    private long seekPosition = -1;
    private String cacheKey;
    private String cachePath;
    private int cacheMode;

    /**
     * The command holds the builder's own params map object rather than a copy.
     */
    private PlayCommand(Builder builder) {
        this.url = builder.url;
        this.params = builder.params;
        this.type = builder.type;
        this.seekPosition = builder.seekPosition;
        this.loop = builder.loop;
        this.volume = builder.volume;

        this.cacheKey = builder.cacheKey;
        this.cachePath = builder.cachePath;
        this.cacheMode = builder.cacheMode;
    }

    public String getUrl() {
        return this.url;
    }

    public boolean isLoop() {
        return loop;
    }

    public long getSeekPosition() {
        return seekPosition;
    }

    public float getVolume() {
        return volume;
    }

    public int getType() {
        return type;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public String getCachePath() {
        return cachePath;
    }

    public int getCacheMode() {
        return cacheMode;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public static class Builder {
        private String url;
        private Map<String, String> params;
        private boolean loop;
        /**
         * Volume is 1 when setVolume is never called.
         */
        private float volume = 1;
        private int type = -1;
        private long seekPosition = -1;

        private String cacheKey;
        private String cachePath;
        private int cacheMode;

        /**
         * A null url becomes "", so LocalPlayService can call equalsIgnoreCase on it without a
         * null check.
         */
        public Builder setUrl(String url) {
            this.url = url;
            if (this.url == null)
                this.url = "";
            return this;
        }

        /**
         * Adds the param unconditionally and marks the command type 5, the resume path in
         * LocalPlayService; a repeated key replaces its value but keeps its first position.
         */
        public Builder addParam(String paramKey, String paramUrl) {
            type = 5;
            if (params == null)
                params = new LinkedHashMap<>();
            params.put(paramKey, paramUrl);
            return this;
        }

        /**
         * A null or empty key or url is dropped and the type is left unchanged; otherwise the
         * param is added and the type becomes 0.
         */
        public Builder addNonEmptyParam(String paramKey, String paramUrl) {
            if (paramKey == null || paramKey.isEmpty() || paramUrl == null || paramUrl.isEmpty())
                return this;

            if (params == null)
                params = new LinkedHashMap<>();
            params.put(paramKey, paramUrl);
            type = 0;
            return this;
        }

        public Builder setLoop(boolean loop) {
            this.loop = loop;
            return this;
        }

        public Builder setVolume(float volume) {
            this.volume = volume;
            return this;
        }

        public Builder play() {
            this.type = 0;
            return this;
        }

        public Builder pause() {
            this.type = 1;
            return this;
        }

        public Builder stop() {
            this.type = 4;
            return this;
        }

        /**
         * Only modes 1 and 2 turn this into a cache command; any other mode leaves the builder
         * unchanged.
         */
        @WorkerThread
        public Builder setCache(String key, String cache, int cacheMode) {
            if (cacheMode == 1 || cacheMode == 2) {
                this.type = 21;
                this.cacheKey = key;
                this.cachePath = cache;
                this.cacheMode = cacheMode;
            }
            return this;
        }

        /**
         * Example: create(url).setLoop(true).send() sets no type, so it logs a warning, posts
         * nothing and returns false.
         */
        public boolean send() {
            if (type == -1) {
                Logger2.warn("Play-Cmd", "You must call play/pause/stop before send.");
                return false;
            }

            EventBus.getDefault().post(new PlayCommand(this));
            return true;
        }
    }

    /**
     * Starts a builder with the queue key already set, with null turned into "".
     */
    public static Builder create(String url) {
        return new Builder().setUrl(url);
    }


}
