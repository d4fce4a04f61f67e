/*
 * Plain holder that pairs one shuoshuo with one comment; its fields are public and may be set
 * directly or through the constructor.
 */
package com.weltezo.android.discover;

import com.weltezo.android.polo.ShuoshuoComment;
import com.weltezo.android.polo.ShuoshuoInfo;

public class ShuoshuoPair {
    public ShuoshuoInfo shuoshuo;
    public ShuoshuoComment comment;

    public ShuoshuoPair() {
    }

    public ShuoshuoPair(ShuoshuoInfo info, ShuoshuoComment comment) {
        shuoshuo = info;
        this.comment = comment;
    }
}
