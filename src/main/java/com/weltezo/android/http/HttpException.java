/*
 * Exception for failed network calls, split by errorType into transport errors and API errors. The
 * two static builders set the type and code. The static helpers let any Throwable be tested for an
 * API error code without a cast.
 */
package com.weltezo.android.http;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

public class HttpException extends Exception {
    /**
     * Stays zero after the public constructors, which matches neither constant, so such an
     * exception never satisfies matchErrorCode and getAPIErrorCode gives -1 for it.
     */
    @ErrorType
    public int errorType;
    public int errorCode;

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public int getErrorType() {
        return errorType;
    }

    @IntDef({ErrorType.HTTP_ERROR, ErrorType.API_ERROR})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {
        int HTTP_ERROR = 1;
        int API_ERROR = 2;
    }

    public static HttpException buildAPIException(int errorCode, String message) {
        // e.g. code 1001 with message "busy" gives the text "API Error code: 1001, message: busy".
        HttpException exception = new HttpException(String.format(Locale.CHINA, "API Error code: %d, message: %s", errorCode, message));
        exception.errorType = ErrorType.API_ERROR;
        exception.errorCode = errorCode;
        return exception;
    }

    public static HttpException buildHttpException(int errorCode, @NonNull Throwable throwable) {
        // Only the throwable's message goes into the text; the throwable is not stored as the
        // cause.
        HttpException exception = new HttpException("Http Error message: " + throwable.getMessage());
        exception.errorType = ErrorType.HTTP_ERROR;
        exception.errorCode = errorCode;
        return exception;
    }

    public static boolean matchErrorCode(Throwable throwable, int code) {
        if (throwable instanceof HttpException) {
            HttpException hexception = (HttpException) throwable;
            return hexception.errorType == ErrorType.API_ERROR && hexception.errorCode == code;
        }
        return false;
    }

    public static int getAPIErrorCode(Throwable throwable) {
        if (throwable instanceof HttpException) {
            HttpException hexception = (HttpException) throwable;
            if (hexception.errorType == ErrorType.API_ERROR) {
                return hexception.errorCode;
            }
        }
        // Also reached for null and for HTTP_ERROR exceptions, whose codes are never returned
        // here.
        return -1;
    }

}
