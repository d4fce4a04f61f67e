/*
 * Base class for platform handlers. init stores the context and platform, and authorize or share
 * records the request mode and listener; share also records the content. Results go through the
 * notify methods, which reach the listener only when one is set.
 */
package com.weltezo.android.manager.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 社交平台方法封装抽象类
 */
public abstract class SocialHandler {
    /**
     * 授权或分享
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface Type {
        /**
         * 登录授权
         */
        int AUTH = 0x01;
        /**
         * 分享
         */
        int SHARE = 0x02;
    }

    protected int mode;// 请求方式
    protected Context context;
    protected IShareInfo shareInfo;
    protected PlatformConfig.IPlatform platform;

    /**
     * Kept raw so the notify methods can pass data of any type; each authorize or share call
     * replaces it, so only the latest request hears results.
     */
    private SocialListener listener;

    public void init(Context context, PlatformConfig.IPlatform platform) {
        this.context = context;
        this.platform = platform;
    }

    /**
     * 请求授权
     * @param listener 回调函数
     * @param <T> 授权信息
     */
    public <T> void authorize(Activity activity, SocialListener<T> listener) {
        // Only records the request; the base class does no platform work itself.
        this.mode = Type.AUTH;
        this.listener = listener;
    }

    /**
     * @param <T> 分享成功之后返回的数据
     */
    public <T> void share(Activity activity, IShareInfo shareInfo, SocialListener<T> listener) {
        this.mode = Type.SHARE;
        this.shareInfo = shareInfo;
        this.listener = listener;
    }

    /**
     * A null listener makes this and the other notify methods silent no-ops.
     */
    protected <T> void notifyComplete(Platform platform, T data) {
        if (this.listener != null) {
            this.listener.onComplete(platform, data);
        }
    }

    protected <T> void notifyError(Platform platform, String error) {
        if (this.listener != null) {
            this.listener.onError(platform, error);
        }
    }

    protected <T> void notifyCancel(Platform platform) {
        if (this.listener != null) {
            this.listener.onCancel(platform);
        }
    }

    /**
     * {@link android.app.Activity#onActivityResult(int, int, Intent),传递回调结果到第三方平台处理}
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){

    }

    /**
     * 判断平台客户端是否安装。
     */
    public boolean isInstalled(Context context){
        // Reports not installed unless a subclass returns otherwise.
        return false;
    }
}
