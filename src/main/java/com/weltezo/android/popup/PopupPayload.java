/*
 * Holds a typed data value together with an untyped extra object, both public and settable
 * directly or through the two-argument constructor.
 */
package com.weltezo.android.popup;

public class PopupPayload<T> {

    public T data;
    public Object extra;

    public PopupPayload() {
    }

    public PopupPayload(T data, Object extra) {
        this.data = data;
        this.extra = extra;
    }

}
