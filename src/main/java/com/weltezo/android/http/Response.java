/*
 * Holds a server reply as a numeric code, a message and a typed data payload. Constants name the
 * known error codes.
 */
package com.weltezo.android.http;

/**
 * 对应java后台的中返回的响应
 *
 * @param <T> 内容
 */
public class Response<T> {
    public static final int CODE_OPEN_ID_NOT_EXIST = 40008; // OpenID不存在
    public static final int CODE_PHONE_NOT_EXIST = 40007; // 该手机号未注册
    public static final int CODE_VERIFY_CODE_ERROR = 40003; // 验证码错误
    public static final int CODE_PHONE_EXIST = 40002; // 手机号存在
    public static final int CODE_PHONE_ALREADY_BIND = 40010; // 手机号已绑定
    public static final int CODE_FORWARD_LOGIN = 303;
    public static final int CODE_LOGIN_KICK_OUT = 413; // 被踢出
    public static final int CODE_NOT_LOGIN = 401; // 未登录

    public int code;
    public String message;
    public T data;


    public boolean isOK() {
        // Only 200 counts as success; every other code, including the named constants, is an
        // error.
        return code == 200;
    }

    public String fullErrorMsg() {
        StringBuilder str = new StringBuilder();

        // With no message, the code alone is shown, so 401 gives "(401)". Otherwise the trimmed
        // message is returned without the code.
        if (message == null || message.isEmpty()) {
            str.append("(");
            str.append(code);
            str.append(")");
        } else {
            str.append(message.trim());
        }
        return str.toString();
    }
}
