/*
 * Pairs a display label with a typed value for one popup entry; both fields are public and can be
 * set directly or through the constructor.
 */
package com.weltezo.android.popup;

public class PopupItem<T> {

    public String label;
    public T value;

    public PopupItem() {
    }

    public PopupItem(String label, T value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

}
