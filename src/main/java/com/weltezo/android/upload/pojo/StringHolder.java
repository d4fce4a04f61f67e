/*
 * Mutable wrapper around a single string that holders may read or reassign.
 */
package com.weltezo.android.upload.pojo;

public class StringHolder {

    public String text;

    public StringHolder(String text) {
        this.text = text;
    }
}
