/*
 * Adds the common parameters to requests, then signs them and attaches signature, network-type and
 * request-id headers. A POST form gets the parameters appended, and an empty POST body is replaced
 * by a form of them. Other POST bodies are left as they are, and other methods get the parameters
 * as query parameters. The signature covers the common parameters merged with the original
 * request's own form or query parameters, serialized in key order by CommonParams.toQueryString.
 */
package com.weltezo.android.http;

import android.util.ArrayMap;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.AppKeyConfig;
import com.weltezo.android.manager.SecurityManager;
import com.weltezo.android.util.NetworkUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class SignatureInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request originRequest = chain.request();
        // Setting the URL's own scheme and host means the builder starts as an exact copy of the
        // original URL.
        HttpUrl.Builder httpUrlBuilder = originRequest.url().newBuilder()
                .scheme(originRequest.url().scheme())
                .host(originRequest.url().host());

        Map<String, String> commonParams = CommonParams.getCommonParams();

        // Dropping null values here keeps them out of both the added parameters and the signature.
        removeEmptyParams(commonParams);

        Iterator<String> iterator = commonParams.keySet().iterator();

        Request.Builder builder = null;
        if (originRequest.method().equals("POST")) {

            if (originRequest.body() instanceof FormBody) {
                FormBody.Builder builderFormBody = new FormBody.Builder(Charset.forName("UTF-8"));

                FormBody formBody = (FormBody) originRequest.body();
                for (int i = 0; i < formBody.size(); i++) {
                    // addEncoded copies the existing fields as already encoded, while the common
                    // parameters below go through add, which encodes them.
                    builderFormBody.addEncoded(formBody.encodedName(i), formBody.encodedValue(i));
                }

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = commonParams.get(key);
                    if (!isNull(value)) {
                        builderFormBody.add(key, value);
                    }
                }
                FormBody newFormBody = builderFormBody.build();
                builder = originRequest.newBuilder().post(newFormBody);

            } else if (originRequest.body().contentLength() == 0) {
                FormBody.Builder builderFormBody = new FormBody.Builder(Charset.forName("UTF-8"));
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = commonParams.get(key);
                    if (!isNull(value)) {
                        builderFormBody.add(key, value);
                    }
                }
                FormBody newFormBody = builderFormBody.build();
                builder = originRequest.newBuilder().post(newFormBody);
            }
        } else {
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = commonParams.get(key);
                if (!isNull(value)) {
                    httpUrlBuilder.addQueryParameter(key, value);
                }
            }
        }
        // Non-POST requests, and POSTs with other bodies, reach here. For them the URL, with any
        // added query parameters, replaces the original.
        if (builder == null) {
            builder = originRequest.newBuilder().method(originRequest.method(), originRequest.body())
                    .url(httpUrlBuilder.build());
        }

        // sign reads originRequest, not the rebuilt request, so the common parameters are counted
        // once. Where a request parameter shares a key with them, the request value wins in the
        // signed map.
        Request request = builder.header("qr-signature", sign(commonParams, originRequest))
                .header("qr-network-type", NetworkUtil.getNetworkType(AppContext.getContext()))
                .header("qr-request_id", NetworkUtil.getRequestId())
                .build();

        return chain.proceed(request);
    }

    private Map<String, String> getRequestParams(Request request) {
        Map<String, String> params;
        // Only form fields of a POST are signed; other POST bodies contribute nothing, and other
        // methods use the query string.
        if (request.method().equals("POST")) {
            if (request.body() instanceof FormBody) {
                FormBody formBody = (FormBody) (request.body());
                params = getFormParams(formBody);
            } else {
                params = Collections.emptyMap();
            }
        } else {
            params = getUrlParams(request.url());
        }
        return params;
    }

    private Map<String, String> getUrlParams(HttpUrl url) {

        Map<String, String> params = new ArrayMap<>();

        String key;
        String value;
        for (int i = 0; i < url.querySize(); i++) {
            key = url.queryParameterName(i);
            value = url.queryParameterValue(i);

            // A query parameter with no value, such as ?flag, has a null value and is left out. A
            // repeated name keeps only its last value.
            if (!isNull(key) && !isNull(value)) {
                params.put(key, value);
            }
        }
        Logger2.log("getSpecificParams = " + params);
        return params;
    }

    private Map<String, String> getFormParams(FormBody formBody) {
        Map<String, String> params = new ArrayMap<>();
        String key;
        String value;
        for (int i = 0; i < formBody.size(); i++) {
            // These are decoded names and values, unlike the encoded forms copied in intercept.
            key = formBody.name(i);
            value = formBody.value(i);
            if (!isNull(key) && !isNull(value)) {
                params.put(key, value);
            }
        }

        Logger2.log("getSpecificParams = " + params);

        return params;
    }

    private String sign(Map<String, String> commonParams, Request request) {
        // For example, common {vc=5} and form {a=1} give "a=1vc=5" as the input to
        // SecurityManager.sign.
        TreeMap<String, String> allParams = new TreeMap<>(commonParams);
        allParams.putAll(getRequestParams(request));
        String params = CommonParams.toQueryString(allParams);
        String signature = SecurityManager.getInstance().sign(params);
        // 公共参数中含有sessionID, 只打印参数名
        Logger2.log("appid=%s, commonParams=%s", AppKeyConfig.appKey, commonParams.keySet());
        Logger2.log("appid=%s, signature=%s", AppKeyConfig.appKey, signature);
        return signature;
    }

    private void removeEmptyParams(Map<String, String> commonParams) {
        Iterator<String> iterator = commonParams.keySet().iterator();
        while (iterator.hasNext()) {
            String value = commonParams.get(iterator.next());
            if (isNull(value)) {
                iterator.remove();
            }
        }
    }

    private static boolean isNull(CharSequence value) {
        return value == null;
    }
}
