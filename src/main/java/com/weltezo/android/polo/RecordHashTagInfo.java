/*
 * Hashtag option with its id, name and selection flag.
 */
package com.weltezo.android.polo;

public class RecordHashTagInfo {
    public int hashTagId;
    public String name;
    public boolean isSelected;
}
