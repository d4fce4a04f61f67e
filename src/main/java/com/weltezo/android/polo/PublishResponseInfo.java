/*
 * Holds the share url returned after publishing.
 */
package com.weltezo.android.polo;

/**
 * 发布成功后返回的数据
 */
public class PublishResponseInfo {
    public String shareUrl;//说说发布成功后的宣传页面
}
