package com.weltezo.android.module.share;

import androidx.annotation.DrawableRes;

/**
 * One entry of the share panel: the platform, its icon and its title.
 */
public class PlatformInfo {
    public Platform platform;
    @DrawableRes
    public int iconResId;
    public String title;

    public PlatformInfo(Platform platform, @DrawableRes int iconResId, String title) {
        this.platform = platform;
        this.iconResId = iconResId;
        this.title = title;
    }

    @Override
    public String toString() {
        return "PlatformInfo{platform=" + platform + ", title=" + title + "}";
    }

    /**
     * The social platforms for sharing and login; SocialAuthManager keys its authorizers by these.
     */
    public enum Platform {
        WECHAT, WECHAT_MOMENT, QQ, QZONE, WEIBO
    }
}
