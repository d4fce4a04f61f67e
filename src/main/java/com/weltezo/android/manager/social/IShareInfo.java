/*
 * Describes content to share: a type code limited by a source-only annotation, plus title,
 * description, URL, text and a local image path.
 */
package com.weltezo.android.manager.social;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IShareInfo {

    @Retention(RetentionPolicy.SOURCE)
    @interface ShareType {
        /**
         * 跳转链接
         */
        int TYPE_LINK = 1;
    }

    @ShareType
    int shareType();

    /**
     * 分享标题
     */
    String shareTitle();

    String shareDesc();
    String shareUrl();
    String shareText();

    String localImagePath();
}
