/*
 * Returns the distribution channel name for release builds and logs it.
 */
package com.weltezo.android.util;

import android.text.TextUtils;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.log.Logger2;

import java.io.IOException;

/**
 * description: 渠道工具
 */

public class MarketChannelUtils {

    public static String getMarketChannel() {
        // Builds that are not release skip the lookup and report "release".
        if (!AppContext.isRelease()) {
            return "release";
        }

        String channel;
        try {
            channel = com.mcxiaoke.packer.b.a.a(AppContext.getContext());
        } catch (IOException e) {
            e.printStackTrace();
            channel = "unknown";
        }
        // A read failure yields "unknown"; an empty or null result becomes the text "null".
        if (TextUtils.isEmpty(channel)) {
            channel = "null";
        }
        Logger2.logFormat("market = %s,", channel);
        return channel;
    }
}
