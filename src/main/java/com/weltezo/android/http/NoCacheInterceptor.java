/*
 * Lets a caller force a network fetch for one request. When the No-Cache header reads true,
 * ignoring case, the header is removed and FORCE_NETWORK is set, so the disk cache is bypassed.
 */
package com.weltezo.android.http;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class NoCacheInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request originRequest = chain.request();

        // A missing header gives null, which Boolean.valueOf reads as false.
        boolean header = Boolean.valueOf(originRequest.header("No-Cache")).booleanValue();

        Request request;

        if (header) {
            request = originRequest.newBuilder()
                    .removeHeader("No-Cache")
                    .cacheControl(CacheControl.FORCE_NETWORK)
                    .build();
        } else {
            request = originRequest;
        }

        return chain.proceed(request);
    }
}
