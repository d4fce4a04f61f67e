/*
 * Logs each HTTP exchange at the chosen Level and passes the request down the chain unchanged.
 * Each call takes a number from a static counter and prefixes its lines with it, so the lines of
 * one exchange can be matched. Release builds and the log upload path skip logging entirely. At
 * BODY level the request body is copied into a separate buffer. The response body is read fully
 * into its source's buffer before printing.
 */
package com.weltezo.android.http;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.log.Logger2;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;
import okhttp3.internal.platform.Platform;

import okio.Buffer;
import okio.BufferedSource;

public class HttpLoggingInterceptor implements Interceptor {
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Destination for log lines; DEFAULT hands them to OkHttp's platform logger at INFO level.
     */
    public interface Logger {
        void log(String message);

        Logger DEFAULT = new Logger() {
            @Override
            public void log(String message) {
                Platform.get().log(Platform.INFO, message, null);
            }
        };
    }

    public enum Level {
        NONE, BASIC, HEADERS, BODY
    }

    private final Logger logger;
    /**
     * Because the field is volatile, a level set on one thread is seen by requests running on
     * others. NONE logs nothing.
     */
    private volatile Level level = Level.NONE;

    public HttpLoggingInterceptor() {
        this(Logger.DEFAULT);
    }

    public HttpLoggingInterceptor(Logger logger) {
        this.logger = logger;
    }

    /**
     * Static, so request numbers continue across all instances.
     */
    private static int requestCounter = 0;

    public HttpLoggingInterceptor setLevel(Level level) {
        if (level == null) throw new NullPointerException("level == null. Use Level.NONE instead.");
        this.level = level;
        return this;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        int tempRequestCounter = requestCounter;
        requestCounter++;
        StringBuilder netLog = new StringBuilder();

        // The volatile level is read once, so each request is logged at a single level even if
        // setLevel runs meanwhile.
        Level level = this.level;
        long beginTime = System.nanoTime();

        Request request = chain.request();

        long endTime = System.nanoTime() - beginTime;
        netLog.append("Request Time: " + endTime + "\n");

        Logger2.log("Http Request: " + request);

        // These early returns come before any level check. Release builds, and URLs containing the
        // log upload path, are never logged at any level.
        if (AppContext.isRelease() || request.url().toString().contains("/log/v1/add")) {
            return chain.proceed(request);
        }

        if (level == Level.NONE) {
            return chain.proceed(request);
        }

        // BODY implies HEADERS, since logBody being true forces logHeaders true; BASIC leaves both
        // false.
        boolean logBody = level == Level.BODY;
        boolean logHeaders = logBody || level == Level.HEADERS;

        RequestBody requestBody = request.body();
        boolean hasRequestBody = requestBody != null;

        Connection connection = chain.connection();
        String requestStartMessage = tempRequestCounter + " --> " + request.method() + ' ' + request.url()
                + (connection != null ? " " + connection.protocol() : "");

        // At BASIC no header lines follow, so the body size goes on the start line. contentLength
        // may be -1 when the length is unknown.
        if (!logHeaders && hasRequestBody) {
            requestStartMessage += " (" + requestBody.contentLength() + "-byte body)";
        }

        logger.log(requestStartMessage);

        netLog.append(requestStartMessage + "\n");

        if (logHeaders) {
            if (hasRequestBody) {
                if (requestBody.contentType() != null) {
                    String msg = tempRequestCounter + " Content-Type: " + requestBody.contentType();
                    logger.log(msg);
                    netLog.append(msg + "\n");
                }
                // -1 means the length is unknown, so no Content-Length line is printed.
                if (requestBody.contentLength() != -1) {
                    String msg = tempRequestCounter + " Content-Length: " + requestBody.contentLength();
                    logger.log(msg);
                    netLog.append(msg + "\n");
                }
            }

            Headers headers = request.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                String name = headers.name(i);
                // Skip headers from the request body as they are explicitly logged above.
                if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                    logger.log(tempRequestCounter + " " + name + ": " + headers.value(i));
                }
            }

            // The body is printed only at BODY level, when a body exists and no Content-Encoding
            // other than identity is declared.
            if (!logBody || !hasRequestBody) {
                logger.log(tempRequestCounter + " --> END " + request.method());
            } else if (isEncoded(request.headers())) {
                logger.log(tempRequestCounter + " --> END " + request.method() + " (encoded body omitted)");
            } else {
                Buffer buffer = new Buffer();
                requestBody.writeTo(buffer);

                Charset charset = UTF8_CHARSET;
                MediaType contentType = requestBody.contentType();
                if (contentType != null) {
                    // contentType.charset falls back to UTF-8 when the media type names no
                    // charset.
                    charset = contentType.charset(UTF8_CHARSET);
                }

                logger.log("");
                // For example, a JSON body starts with printable characters and is printed, while
                // a body starting with a NUL byte is reported as binary.
                if (isPlaintext(buffer)) {
                    String requestEndMessage = "--> END " + request.method() + " (" + requestBody.contentLength() + "-byte body)";
                    logger.log(tempRequestCounter + " " + buffer.readString(charset));
                    logger.log(tempRequestCounter + " " + requestEndMessage);

                    netLog.append(requestEndMessage + "\n");
                } else {
                    String requestEndMessage = tempRequestCounter + " --> END " + request.method() + " (binary "
                            + requestBody.contentLength() + "-byte body omitted)";
                    logger.log(requestEndMessage);

                    netLog.append(requestEndMessage + "\n");
                }
            }
        }

        long startNs = System.nanoTime();
        Response response;
        try {
            // Exceptions are logged with the request number and rethrown unchanged, so callers see
            // the same failure.
            response = chain.proceed(request);
            // A cached response with no network response means the disk cache answered without
            // contacting the server.
            if (response.cacheResponse() != null && response.networkResponse() == null) {
                logger.log("The request hit cache!");
            }
        } catch (Exception e) {
            logger.log(tempRequestCounter + " <-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

        ResponseBody responseBody = response.body();
        long contentLength = responseBody.contentLength();
        // contentLength is -1 when the server sent no length, and that case is shown as
        // unknown-length.
        String bodySize = contentLength != -1 ? contentLength + "-byte" : "unknown-length";
        String responseEndMessage = "<-- " + response.code() + (response.message().isEmpty() ? "" : ' ' + response.message())
                + " (" + tookMs + "ms" + (!logHeaders ? ", " + bodySize + " body" : "") + ')';
        logger.log(tempRequestCounter + " " + responseEndMessage);

        netLog.append("Request totalTime: " + tookMs + "\n");
        netLog.append(responseEndMessage + "\n");

        if (logHeaders) {
            Headers headers = response.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                logger.log(tempRequestCounter + " " + headers.name(i) + ": " + headers.value(i));
                netLog.append(headers.name(i) + ": " + headers.value(i) + "\n");
            }

            // HttpHeaders.hasBody is false for HEAD requests and for statuses such as 204 and 304,
            // which carry no body.
            if (!logBody || !HttpHeaders.hasBody(response)) {
                logger.log(tempRequestCounter + " <-- END HTTP");
                netLog.append("<-- END HTTP\n");

            } else if (isEncoded(response.headers())) {
                logger.log(tempRequestCounter + " <-- END HTTP (encoded body omitted)");

                netLog.append("<-- END HTTP (encoded body omitted)\n");

            } else {
                responseBody.byteStream();
                BufferedSource source = responseBody.source();
                // The whole body stays in the source's buffer. It is read below only through a
                // clone, so the caller can still read the full body afterwards.
                source.request(Long.MAX_VALUE); // Buffer the entire body.
                Buffer buffer = source.buffer();

                Charset charset = UTF8_CHARSET;
                MediaType contentType = responseBody.contentType();
                if (contentType != null) {
                    charset = contentType.charset(UTF8_CHARSET);
                }

                // For a binary body, logging ends here and the response is returned with its
                // buffered body intact.
                if (!isPlaintext(buffer)) {
                    logger.log("");
                    String msg = tempRequestCounter + " <-- END HTTP (binary " + buffer.size() + "-byte body omitted)";
                    logger.log(msg);

                    netLog.append(msg + "\n");

                    return response;
                }

                // A declared length of 0 skips printing, while -1 (unknown) still prints whatever
                // was buffered.
                if (contentLength != 0) {
                    logger.log("");
                    logger.log(tempRequestCounter + " " + buffer.clone().readString(charset));
                }

                String msg = tempRequestCounter + " <-- END HTTP (" + buffer.size() + "-byte body)\n";
                logger.log(msg);

                netLog.append(msg + "\n");
            }
        }
        return response;
    }

    /**
     * Returns true if the body in question probably contains human readable text. Uses a small sample
     * of code points to detect unicode control characters commonly used in binary file signatures.
     */
    static boolean isPlaintext(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            // Samples at most 64 bytes and at most 16 code points. For example, a 10-byte body
            // copies 10 bytes, and the loop stops when they run out.
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                // Tab, newline and carriage return are control characters but also whitespace, so
                // they do not mark the body as binary.
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }

    private boolean isEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        // A missing header or "identity" counts as unencoded; gzip or any other value causes the
        // body to be skipped.
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }
}
