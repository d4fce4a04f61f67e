/*
 * Result holder with one flag telling whether a user is blacklisted.
 */
package com.weltezo.android.message.pojo;

public class CheckUserBlacklist {
    public boolean isBlacklisted;
}
