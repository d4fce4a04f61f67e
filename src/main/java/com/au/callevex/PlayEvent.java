/*
 * Notice posted by LocalPlayService: a type code, queue and item keys, a value and an optional
 * PlayState.
 */
package com.au.callevex;

public class PlayEvent {

    /**
     * 事件类型
     */
    public int type;

    /**
     * 播放item的key
     */
    public String url;

    /**
     * 播放队列中播放的key
     */
    public String key;

    public long value;

    public PlayState state;

    public PlayEvent(String url, String key) {
        this.url = url;
        this.key = key;
    }
}
