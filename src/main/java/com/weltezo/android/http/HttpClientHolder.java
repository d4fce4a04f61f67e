/*
 * Creates the OkHttpClient that the API layer shares; it is built once, in the private constructor
 * run by getInstance, and kept in a static field. Requests pass the interceptors in the order they
 * were added: signing, then logging, then No-Cache handling. A per-process disk cache sits behind
 * them.
 */
package com.weltezo.android.http;

import android.content.Context;

import cn.uc.android.library.easyipc.util.IPCUtil;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.log.Logger2;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import org.jetbrains.annotations.Nullable;

/**
 * 创建{@link OkHttpClient}客户端
 */
public class HttpClientHolder {
    private static OkHttpClient client;
    private static HttpClientHolder instance;

    public static HttpClientHolder getInstance() {
        if (instance == null) {
            synchronized (HttpClientHolder.class) {
                if (instance == null) {
                    instance = new HttpClientHolder();
                }
            }
        }
        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }

    private HttpClientHolder() {
        client = new OkHttpClient.Builder()
                .addInterceptor(new SignatureInterceptor())
                // HttpLogging 必须放在Signature后面，Logging中会打印Header信息，必须加好后在打印
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
                .addInterceptor(new NoCacheInterceptor())
                .cache(createCache())
                .build();
    }

    @Nullable
    private Cache createCache() {
        Cache cache = null;
        try {
            Context context = AppContext.getContext();
            // Putting the process name in the directory name gives each process of the app its own
            // cache directory.
            String cacheName = "cache-" + IPCUtil.getProcessName(context);
            File cacheDirectory = new File(context.getFilesDir(), cacheName);
            cacheDirectory.mkdirs();
            cache = new Cache(cacheDirectory, 1024 * 1024 * 20); // 20 MiB
        } catch (Exception e) {
            Logger2.error("failed to create cache directory");
            e.printStackTrace();
        }
        return cache;
    }
}
