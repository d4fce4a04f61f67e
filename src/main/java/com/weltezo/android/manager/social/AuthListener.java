/*
 * Callback an authorizer uses to report a platform login: success with SocialInfo, an error
 * message, or cancellation.
 */
package com.weltezo.android.manager.social;

import com.weltezo.android.module.share.PlatformInfo;
import com.weltezo.android.polo.SocialInfo;

public interface AuthListener {
    void onComplete(PlatformInfo.Platform platform, SocialInfo info);

    void onError(PlatformInfo.Platform platform, String error);

    void onCancel(PlatformInfo.Platform platform);
}
