/*
 * Groups the shared constants as nested annotation types: chat types, local message states,
 * message types, remote and internal event names, sync types and error codes. The annotations
 * marked with SOURCE retention are dropped after compilation. Their constants stay as plain int or
 * String values that code compares directly.
 */
package com.weltezo.android.message.pojo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class MessageConstant {

    // 客户端发送本地消息到服务端的超时时间
    public static final int SEND_MESSAGE_TIMEOUT = 10000;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ChatType {
        int SINGLE = 1;  // 一对一聊天
        int GROUP = 2;  // 群组聊天
    }


    /**
     * MessageState 是指存储在本地的消息状态
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageState {
        int PENDING = 1;         // 发送消息中
        int SYNCHRONIZED = 2;    // 已同步 (消息已发送或消息已从服务器同步完成)
        int FAILED = 3;          // 发送消息失败 (已超时或其他原因)
    }

    /**
     * MessageType 是消息的具体类型
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MessageType {
        int TEXT = 1;  // 文字类型消息
        int VOICE = 2;  // 语音类型消息
        int SHUOSHUO = 3;
        /**
         * Types 1 to 3 count as normal chat messages, so SYSTEM_MESSAGE (100) and UNKNOWN (9999)
         * both lie above this bound of 3.
         */
        int NORMAL_CHAT_MESSAGE_MAX = SHUOSHUO;
        int SYSTEM_MESSAGE = 100;   // 系统消息
        int UNKNOWN = 9999;
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface RemoteMessageType {
        /**
         * Has the same string as ResponseMessage.Command.SEND_MSG_RESP.
         */
        String REMOTE_SEND_MSG_RESP = "sendMsgResp";
        String REMOTE_CHAT_SESSION_DELETED = "sess_deleted";
        String REMOTE_UPDATE_CHAT_SESSION = "update_sess";
        String REMOTE_UPDATE_CHAT_SESSION_AS_EXPIRED = "sess_expired";
        String REMOTE_CHAT_MESSAGE_LIST = "msg_list";   // 收到新消息列表的通知
        String REMOTE_NEW_CHAT_SESSION = "new_sess";    // 新会话被创建时的通知
        String REMOTE_NEW_MESSAGES = "new_msgs";        // 收到新消息(一条或多条)的通知
        String REMOTE_VOICE_MESSAGE_FILE_UPLOADED = "voice_msg_file_uploaded";   // 收到语音消息文件已上传的通知
        String REMOTE_CHAT_SESSION_LIST = "sess_list";            // 收到聊天会话列表的通知
        String REMOTE_SEND_MSG_DONE = "send_msg_done";  // 消息发送完成的通知

        String INTERNAL_LOCAL_PUSH_MESSAGE = "local_push_msg";
        String INTERNAL_REMOTE_REQUEST_QUERY_SESSION = "remote_req_query_sess";
        String INTERNAL_REMOTE_REQUEST_SYNC_MSG = "remote_req_sync_msg";
        String INTERNAL_REMOTE_REQUEST_RESEND_MSG = "remote_req_resend_msg";
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface SyncType {
        int ALL = 1;
        int INCREMENTAL = 2;
    }

    public @interface ErrorCode {
        int SUCCEEDED = 200;
        /**
         * Negative values such as TIMEOUT and SEND_MESSAGE_TIMED_OUT cannot clash with the
         * positive server codes like 200 or 40401.
         */
        int TIMEOUT = -1000000;

        int USER_BLACKLISTED = 40401;
        int USER_REPORTED = 40402;
        int SESSION_EXPIRED = 40403;
        int SESSION_NON_EXIST = 40404;
        int USER_DELETED = 40405;
        int SENSITIVE_CONTENT = 40406;

        int HIT_RATE_LIMIT = 40501;

        int SEND_MESSAGE_TIMED_OUT = -1000002;

        /**
         * These two bounds span the six send-failure codes from 40401 to 40406. HIT_RATE_LIMIT at
         * 40501 lies outside them.
         */
        int SEND_MSG_ERROR_START = USER_BLACKLISTED;
        int SEND_MSG_ERROR_END = SENSITIVE_CONTENT;
    }
}
