/*
 * Wraps an OkHttp response body so that every read from it reports to a ProgressListener the
 * running byte count, the declared length and whether the stream has ended. Content type and
 * length are passed through from the wrapped body. source() builds the counting buffered source
 * once and returns it on every call, so all readers share one read position and one running total.
 */
package com.weltezo.android.download.glide;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

public class ProgressResponseBody extends ResponseBody {

    private static final DownloadLifecycleHook tracker = null;

    /**
     * 实际的待包装响应体
     */
    private final ResponseBody originalBody;
    /**
     * 进度回调接口
     */
    private final ProgressListener progressListener;
    /**
     * 包装完成的数据源
     */
    private BufferedSource cachedSource;

    /**
     * 构造函数，赋值
     */
    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        this.originalBody = responseBody;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return originalBody.contentType();
    }

    @Override
    public long contentLength() {
        return originalBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        // If the source were wrapped twice, the new wrapper would start counting at zero while
        // both buffers drained the same underlying stream.
        if (null == this.cachedSource) {
            this.cachedSource = Okio.buffer(
                    wrapSource(originalBody.source()));
        }
        return this.cachedSource;
    }

    private Source wrapSource(Source source) {
        return new ForwardingSource(source) {

            /**
             * 当前读取字节数
             */
            long totalRead = 0L;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {

                // super.read returns -1 at end of stream. That case adds nothing to the total and
                // reports done as true.
                long read = super.read(sink, byteCount);
                if (tracker != null) {
                    tracker.release();
                }
                totalRead += (read != -1 ? read : 0);
                // This runs on every read, including the final -1, on whatever thread reads the
                // body. For example, a length of 10000 read as 8192, then 1808, then -1 reports
                // 8192 not done, 10000 not done, then 10000 done.
                progressListener.update(totalRead,
                        originalBody.contentLength(),
                        read == -1);

                return read;
            }
        };
    }

    public interface ProgressListener {
        void update(long totalRead, long contentLength, boolean done);
    }


}
