/*
 * Times the phases of an OkHttp call and logs one summary line when the call ends or fails. Each
 * event hook stamps SystemClock.elapsedRealtime into a start or end field. callEnd and callFailed
 * then call logCall, which turns each start/end pair into a duration. The fields hold a single set
 * of stamps, so one instance measures one call at a time, and stamps stay until the same event
 * overwrites them.
 */
package com.weltezo.android.download;

import android.os.SystemClock;

import com.weltezo.android.log.Logger2;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;

import javax.annotation.Nullable;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTimingListener extends EventListener {

    /**
     * Milliseconds of elapsedRealtime; 0 means the event has not been seen.
     */
    private long callStartTime;
    private long dnsStartTime;
    private long dnsEndTime;
    private long connectStartTime;
    private long connectEndTime;

    private long requestHeaderStartTime;
    private long requestHeaderEndTime;
    private long requestBodyStartTime;
    private long requestBodyEndTime;

    private long responseHeaderStartTime;
    private long responseHeaderEndTime;
    private long responseBodyStartTime;
    private long responseBodyEndTime;

    private long callEndTime;

    /**
     * The IOException from connectFailed; logCall compares it with callException to tell whether
     * the call failed on connecting.
     */
    private Throwable connectException;
    private Throwable callException;


    @Override
    public void callStart(Call call) {
        super.callStart(call);
        callStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        dnsStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        dnsEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        connectStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, @Nullable Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        connectEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, @Nullable Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        // A failed attempt still ends the connect phase, so its duration is logged along with the
        // error.
        connectEndTime = SystemClock.elapsedRealtime();
        this.connectException = ioe;
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        requestHeaderStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        requestHeaderEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        requestBodyStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        requestBodyEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        responseHeaderStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        responseHeaderEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        responseBodyStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        responseBodyEndTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        callEndTime = SystemClock.elapsedRealtime();
        // true logs at info level and includes the request and response phases.
        logCall(call, true);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);
        callEndTime = SystemClock.elapsedRealtime();
        this.callException = ioe;
        logCall(call, false);
    }

    private void logCall(Call call, boolean success) {
        StringBuilder sb = new StringBuilder("call ");
        if (success) {
            sb.append("succ");
        } else {
            // The same object means the call failed on the connect error, which the connect
            // section below already describes, so the header just says "failed". Otherwise it
            // shows the call error as class name and message, or "unknown" if there is none.
            if (callException == connectException) {
                sb.append("failed");
            } else {
                sb.append(callException != null ? describeThrowable(callException) : "unknown");
            }
        }
        // A phase is logged only when its start is set and its end is strictly later: start 1000
        // and end 1350 append "total ts:350ms", while a phase ending in the same millisecond is
        // left out.
        if (callStartTime > 0 && callEndTime > callStartTime) {
            sb.append(",");
            sb.append("total ts:");
            sb.append(callEndTime - callStartTime).append("ms");
        }
        sb.append("; ");

        if (dnsStartTime > 0 && dnsEndTime > dnsStartTime) {
            sb.append("dns ts:");
            sb.append(dnsEndTime - dnsStartTime).append("ms");
            sb.append("; ");
        }
        if (connectStartTime > 0 && connectEndTime > connectStartTime) {
            // On a failed connect attempt the error goes in front of the connect duration.
            if (connectException != null) {
                sb.append("connect ").append(describeThrowable(connectException)).append(", ");
            }
            sb.append("connect ts:");
            sb.append(connectEndTime - connectStartTime).append("ms");
            sb.append("; ");
        }

        // Request and response phases are logged only for successful calls; failed calls show only
        // total, DNS and connect timing.
        if (success) {
            if (requestHeaderStartTime > 0 && requestHeaderEndTime > requestHeaderStartTime) {
                sb.append("requestHeader ts:");
                sb.append(requestHeaderEndTime - requestHeaderStartTime).append("ms");
                sb.append("; ");
            }
            if (requestBodyStartTime > 0 && requestBodyEndTime > requestBodyStartTime) {
                sb.append("requestBody ts:");
                sb.append(requestBodyEndTime - requestBodyStartTime).append("ms");
                sb.append("; ");
            }

            if (responseHeaderEndTime > 0 && responseHeaderEndTime > responseHeaderStartTime) {
                sb.append("responseHeader ts:");
                sb.append(responseHeaderEndTime - responseHeaderStartTime).append("ms");
                sb.append("; ");
            }
            if (responseBodyStartTime > 0 && responseBodyEndTime > responseBodyStartTime) {
                sb.append("responseBody ts:");
                sb.append(responseBodyEndTime - responseBodyStartTime).append("ms");
                sb.append("; ");
            }
        }

        // The request URL ends the line, followed by a trailing separator.
        if (call != null && call.request() != null) {
            sb.append(call.request().url());
        }
        sb.append("; ");
        if (success) {
            Logger2.info(sb.toString());
        } else {
            Logger2.error(sb.toString());
        }

    }

    /**
     * Null gives an empty string; otherwise the class's simple name and message joined by "|",
     * e.g. "SocketTimeoutException|timeout".
     */
    private String describeThrowable(Throwable e) {
        if (e == null) {
            return "";
        }
        return e.getClass().getSimpleName() + "|" + e.getMessage();
    }
}
