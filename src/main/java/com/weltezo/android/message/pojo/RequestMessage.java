/*
 * Outgoing request made of a header and a body of any type T. The header carries a command string,
 * a request ID and a token. Command lists the command names.
 */
package com.weltezo.android.message.pojo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class RequestMessage<T> {
    public final Header header;
    /**
     * Kept private and final, with no accessor in this class.
     */
    private final T body;

    public RequestMessage(Header header, T body) {
        this.header = header;
        this.body = body;
    }

    @SuppressWarnings("WeakerAccess")
    public static class Header {
        public String cmd;
        public String id;
        public String token;

        public Header(String cmd,
                      String id,
                      String token) {
            this.cmd = cmd;
            this.id = id;
            this.token = token;
        }
    }


    @Retention(RetentionPolicy.SOURCE)
    public @interface Command {
        String BIND = "bind";
        String SYNC_MSG = "syncMsg";
        String SEND_MESSAGE = "sendMsg";
        String QUERY_SESSION = "querySession";
        String SYNC_LAST_READ_MSG_ID = "setLastReadMsg";// 同步最后阅读消息 ID
        String DELETE_SESSION = "deleteSession";
    }

}
