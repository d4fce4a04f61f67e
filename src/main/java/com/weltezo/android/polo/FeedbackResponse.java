/*
 * Generic server reply holding a message, code, payload and status strings.
 */
package com.weltezo.android.polo;

public class FeedbackResponse<T> {

    public static final String STATUS_SUCCESS = "000000";

    public String msg;
    public String code;
    public T data;
    public String success;
    public String status;

    @Override
    public String toString() {
        return "FeedbackResponse{" +
                "msg='" + msg + '\'' +
                ", code='" + code + '\'' +
                ", data=" + data +
                ", success='" + success + '\'' +
                ", status='" + status + '\'' +
                '}';
    }

    /**
     * Success depends only on status matching STATUS_SUCCESS; code and success are ignored, and a
     * null status gives false.
     */
    public boolean isSuccessful(){
        return STATUS_SUCCESS.equals(status);
    }
}
