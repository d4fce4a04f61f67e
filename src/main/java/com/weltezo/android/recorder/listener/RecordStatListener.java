/*
 * Receives statistics events as a type, a label naming the recording feature involved, and an
 * untyped extra payload.
 */
package com.weltezo.android.recorder.listener;

public interface RecordStatListener {

    void onEvent(EventType eventType, EventLabel eventLabel, Object extra);


    /**
     * 事件类型
     */
    enum EventType {
        CLICK, SHOW, HIDE, EXPOSURE, CUSTOM;
    }

    /**
     * 事件标签
     */
    enum EventLabel {
        RECORD, PLAY, DELETE, UPLOAD, EFFECT_ORIGINAL, EFFECT_SUNSHINE_MALE, EFFECT_CLEAR_FEMALE;
    }
}
