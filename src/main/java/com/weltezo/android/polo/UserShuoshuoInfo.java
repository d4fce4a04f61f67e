/*
 * A post with a flag for showing its date, which the inherited writeToParcel does not write.
 */
package com.weltezo.android.polo;

public class UserShuoshuoInfo extends ShuoshuoInfo {
    // 是否显示年月日
    public boolean showDate;
}
