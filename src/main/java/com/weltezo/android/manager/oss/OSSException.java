/*
 * Exception for upload failures that carries the cause plus an integer type code from the Type
 * constants. The codes separate app, OSS client, OSS service and unknown errors.
 */
package com.weltezo.android.manager.oss;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class OSSException extends Exception {
    private int type;

    public OSSException(int type, Throwable throwable) {
        super(throwable);
        this.type = type;
    }

    public int getType() {
        return type;
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface Type {

        int UNKNOW_EXCEPITON = 0;
        int WELTEZO_EXCEPTION = 1;
        int OSS_CLIENT_EXCEPTION = 2;
        int OSS_SERVICE_EXCEPTION = 3;
    }


}
