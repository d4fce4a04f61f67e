/*
 * Builds data sources that read media through a disk cache in a "media" folder under the app's
 * cache directory, fetching missing bytes upstream and writing them into the cache in fragments of
 * at most maxFragmentBytes. The SimpleCache is static and created lazily on the first
 * createDataSource call, so every instance in the process shares one cache.
 */
package com.au.callevex.exo;

import android.content.Context;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

public class CacheSourceFactory implements DataSource.Factory {
    /**
     * Shared by all instances; its size limit is the maxCacheBytes of whichever instance first
     * calls createDataSource, because later evictors are never attached.
     */
    private static SimpleCache cache;
    private final Context context;
    private final long maxCacheBytes;
    private final long maxFragmentBytes;
    private final DefaultDataSourceFactory upstreamFactory;

    CacheSourceFactory(Context context, long maxCacheBytes, long maxFragmentBytes) {
        this.context = context;
        this.maxCacheBytes = maxCacheBytes;
        this.maxFragmentBytes = maxFragmentBytes;
        String userAgent = Util.getUserAgent(context, "weltezo");
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Upstream reads go through DefaultDataSourceFactory, which uses the HTTP factory for
        // network URIs and can also open local URIs.
        upstreamFactory = new DefaultDataSourceFactory(this.context, bandwidthMeter, new DefaultHttpDataSourceFactory(userAgent, bandwidthMeter));
    }

    @Override
    public DataSource createDataSource() {
        LeastRecentlyUsedCacheEvictor evictor = new LeastRecentlyUsedCacheEvictor(maxCacheBytes);
        if (cache == null) {
            cache = new SimpleCache(new File(context.getCacheDir(), "media"), evictor);
        }
        // Cached bytes are read with FileDataSource; blocking on cache makes a reader wait while
        // another holds a span, and ignoring the cache on error switches that read to upstream
        // only.
        return new CacheDataSource(cache, upstreamFactory.createDataSource(), new FileDataSource(), new CacheDataSink(cache, maxFragmentBytes), CacheDataSource.FLAG_BLOCK_ON_CACHE | CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR, null);
    }
}
