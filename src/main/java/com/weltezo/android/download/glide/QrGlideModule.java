/*
 * Configures Glide for the app. GlideUrl loads go through one shared OkHttp client, whose network
 * interceptor wraps each response in ProgressResponseBody and sends byte counts to
 * ProgressDispatcher, keyed by the request URL. UserIdImage models load through
 * AvatarModelLoaderFactory. Every GlideUrl is rebuilt with a keep-alive Connection header before
 * fetching. By default, images are requested in RGB_565 format.
 */
package com.weltezo.android.download.glide;

import android.content.Context;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Priority;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.weltezo.android.glide.AvatarModelLoader.AvatarModelLoaderFactory;
import com.weltezo.android.glide.model.UserIdImage;
import com.weltezo.android.download.DownloadTimingListener;
import com.weltezo.android.log.Logger2;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.EventListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@GlideModule
public class QrGlideModule extends AppGlideModule {

    /**
     * Set on the shared client, so OkHttp calls create once per call to get that call's event
     * listener.
     */
    private static final EventListener.Factory eventListenerFactory = new EventListener.Factory() {

        @Override
        public EventListener create(Call call) {
            return isTimingEnabled() ? new DownloadTimingListener() : EventListener.NONE;
        }


        private boolean isTimingEnabled() {
            return false;
        }
    };

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // replace drops every existing GlideUrl-to-InputStream loader, including Glide's default
        // one, so all URL loads use the client below.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpModelLoaderFactory());
        // append adds this loader after any already registered for UserIdImage.
        registry.append(UserIdImage.class, InputStream.class,
                new AvatarModelLoaderFactory());
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // A per-request format set through options overrides this default.
        builder.setDefaultRequestOptions(new RequestOptions().format(DecodeFormat.PREFER_RGB_565));
    }

    /**
     * One immutable header set is shared by every GlideUrl that OkHttpModelLoader builds.
     */
    private static final LazyHeaders requestHeaders = new LazyHeaders.Builder()
            .addHeader("Connection", "keep-alive").build();

    private static class OkHttpModelLoaderFactory
            implements ModelLoaderFactory<GlideUrl, InputStream> {

        /**
         * volatile lets the double-checked lock in createClient publish the built client to other
         * threads.
         */
        private static volatile OkHttpClient client;
        private final Call.Factory callFactory;


        /**
         * Double-checked locking builds the client at most once, so every factory instance shares
         * one connection pool and one dispatcher.
         */
        private static OkHttpClient createClient() {
            if (client == null) {
                synchronized (OkHttpModelLoaderFactory.class) {
                    if (client == null) {
                        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                        // Keeps up to 10 idle connections and closes each after 5 minutes idle.
                        clientBuilder.connectionPool(new ConnectionPool(10, 5L, TimeUnit.MINUTES));
                        clientBuilder.eventListenerFactory(eventListenerFactory);
                        // As a network interceptor it runs once per network request, so each
                        // redirect hop is wrapped and reported separately.
                        clientBuilder.addNetworkInterceptor((chain) -> {
                            Request request = chain.request();
                            // The URL is taken from the request reaching this hop. Listeners must
                            // register under that exact string, which for a redirect is the target
                            // URL.
                            String url = request.url().toString();
                            Response response = chain.proceed(request);

                            // Only the body is replaced, so status and headers pass through
                            // unchanged, and Glide reads the bytes through the counting wrapper.
                            return response.newBuilder()
                                    .body(new ProgressResponseBody(response.body(), (long totalRead, long contentLength, boolean done) -> {
                                        ProgressDispatcher.getInstance().notifyProgress(url, totalRead, contentLength, done);
                                    }))
                                    .build();
                        });

                        client = clientBuilder.build();
                        // OkHttp's dispatcher limit on concurrent requests per host is raised to
                        // 10, matching the pool size above.
                        client.dispatcher().setMaxRequestsPerHost(10);
                    }
                }
            }
            return client;
        }

        public OkHttpModelLoaderFactory() {
            // Every instance made with no arguments shares the single client from createClient.
            this(createClient());
        }

        public OkHttpModelLoaderFactory(@NonNull Call.Factory client) {
            this.callFactory = client;
        }

        @NonNull
        @Override
        public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // Each build returns a new loader over the same call factory.
            return new OkHttpModelLoader(callFactory);
        }

        @Override
        public void teardown() {
        }
    }

    private static class OkHttpModelLoader extends OkHttpUrlLoader {
        private Call.Factory callFactory;

        public OkHttpModelLoader(@NonNull Call.Factory client) {
            super(client);
            // Kept in this class because buildLoadData passes it to each new TimedOkHttpFetcher.
            this.callFactory = client;
        }

        @Override
        public ModelLoader.LoadData<InputStream> buildLoadData(@NonNull GlideUrl model, int width, int height,
                                                               @NonNull Options options) {
            String stringUrl = model.toStringUrl();

            // Only the URL string is carried over, so any headers on the incoming model are
            // replaced by requestHeaders.
            GlideUrl urlWithHeaders = new GlideUrl(stringUrl, requestHeaders);
            // Glide derives the disk cache key from the URL string alone, so adding headers does
            // not change cache hits.
            return new ModelLoader.LoadData<>(urlWithHeaders, new TimedOkHttpFetcher(callFactory, urlWithHeaders));
        }
    }


    private static class TimedOkHttpFetcher extends OkHttpStreamFetcher {

        private long startTime;
        private int runningCount;
        private int waitingCount;

        public TimedOkHttpFetcher(Call.Factory client, GlideUrl url) {
            super(client, url);
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataFetcher.DataCallback<? super InputStream> callback) {
            super.loadData(priority, callback);
        }

        @Override
        public void onResponse(@NonNull Call call, @NonNull Response response) {
            super.onResponse(call, response);
            if (startTime > 0) {
                long loadTime = SystemClock.elapsedRealtime() - startTime;
                String url = response.request().url().toString();
                Logger2.log("loadTime:" + loadTime + ", url:" + url + ", runningCount:" + runningCount + ", waitingCount:" + waitingCount);
            }
        }
    }
}
