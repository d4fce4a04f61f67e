/*
 * Process-wide singleton that lazily creates one authorizer per platform and keeps it in a map.
 * authorize looks up or creates the authorizer, initializes it with the stored context, and starts
 * it. onActivityResult fans each activity result out to every authorizer created so far.
 */
package com.weltezo.android.manager.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.weltezo.android.module.share.PlatformInfo;

import java.util.HashMap;
import java.util.Map;

public class SocialAuthManager {
    private static SocialAuthManager instance;
    /**
     * Set only when the instance is first built, so the context passed to later getInstance calls
     * is ignored.
     */
    private static Context context;
    private final Map<PlatformInfo.Platform, SocialAuthorizer> handlers;

    private SocialAuthManager(Context context) {
        handlers = new HashMap<>();
        SocialAuthManager.context = context;
    }

    public static SocialAuthManager getInstance(Context context) {
        // Only the first call creates the instance.
        if (instance == null) {
            instance = new SocialAuthManager(context);
        }
        return instance;
    }

    public SocialAuthorizer getAuthorizer(PlatformInfo.Platform platform) {
        // QQ and WeChat are registered. Any other platform returns null, so authorize must be
        // given one of them.
        if (handlers.get(platform) == null) {
            // A platform gets its authorizer on first request; later requests return that same
            // cached object.
            switch (platform) {
                case QQ:
                    handlers.put(platform, new QqAuthorizer());
                    break;
                case WECHAT:
                    handlers.put(platform, new WechatAuthorizer());
                    break;
                default:
                    break;
            }
        }

        SocialAuthorizer authorizer = handlers.get(platform);
        return authorizer;
    }

    public void authorize(Activity activity, PlatformInfo.Platform platform, AuthListener listener) {
        SocialAuthorizer authorizer = getAuthorizer(platform);
        // Runs before every authorize call, not once per authorizer.
        authorizer.initialize(context);
        authorizer.authorize(activity, listener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Authorizers never requested are not in the map and receive nothing; every cached one
        // gets every result, whether or not it started that request.
        for (Map.Entry<PlatformInfo.Platform, SocialAuthorizer> entry : handlers.entrySet()) {
            SocialAuthorizer authorizer = entry.getValue();
            authorizer.onActivityResult(requestCode, resultCode, data);
        }
    }
}
