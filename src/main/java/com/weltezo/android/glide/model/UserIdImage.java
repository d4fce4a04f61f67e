/*
 * Glide model carrying only the id of the user whose avatar is loaded.
 */
package com.weltezo.android.glide.model;

/**
 * 表示要通过用户 id 加载用户头像
 */

public class UserIdImage {
    public long userId;

    @Override
    public String toString() {
        return "UserIdImage{" +
                "userId=" + userId +
                '}';
    }
}
