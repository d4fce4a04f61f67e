/*
 * Holds a single link string and has no behaviour.
 */
package com.weltezo.android.polo;

public class ShortLink {
    public String link;
}
