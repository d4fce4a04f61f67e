/*
 * Holds three string keys naming the start, success and failure of a view model request, grouped
 * in an annotation kept only in source.
 */
package com.weltezo.android.constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ViewModelConstants {

    @Retention(RetentionPolicy.SOURCE)
    public @interface VMRequestState {
        String VM_REQUEST_START = "vm_request_start";
        String VM_REQUEST_SUCCESS = "vm_request_success";
        String VM_REQUEST_FAILURE = "vm_request_failure";
    }
}
