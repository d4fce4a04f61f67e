package com.weltezo.android.base;

/**
 * handle back.
 */
public interface WeltezoBaseFragmentBackHandler {

    /** return `true` means the back press has been handled. */
    boolean onBackPressed();
}
