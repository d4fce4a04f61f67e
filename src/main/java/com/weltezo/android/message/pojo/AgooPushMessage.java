/*
 * Holds one push notification: title, text, sound and badge strings, plus an Exts object carrying
 * an id, a numeric type, a body and a link. Both classes only hold fields and print them in
 * toString.
 */
package com.weltezo.android.message.pojo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 用于接收推送通知的消息。
 */
public class AgooPushMessage {
    public String title;
    public String text;
    public String sound;
    public String badge;
    public Exts exts;

    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int CHAT_MESSAGE = 1;
        int RESPONSE = 2;
    }

    public static class Exts {
        public String id;
        /**
         * Type lists 1 for a chat message and 2 for a response; nothing here checks that type
         * holds one of these values.
         */
        public int type;
        public String body;
        public String link;

        @Override
        public String toString() {
            return "Exts{" +
                    "id='" + id + '\'' +
                    ", type='" + type + '\'' +
                    ", body=" + body +
                    ", link=" + link +
                    '}';
        }
    }

    @Override
    public String toString() {
        return "AgooPushMessage{" +
                "title='" + title + '\'' +
                ", text='" + text + '\'' +
                ", sound='" + sound + '\'' +
                ", badge='" + badge + '\'' +
                ", exts=" + exts +
                '}';
    }
}
