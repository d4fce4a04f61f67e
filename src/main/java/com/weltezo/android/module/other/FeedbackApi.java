/*
 * Sends user feedback as a signed form POST and exposes the reply as an Rx Observable.
 * submitFeedback wraps the text and contact number and hands them to postFeedback. postFeedback
 * merges device and account fields from commonParams, drops null entries, adds a sign computed
 * over the result and builds the form. The request only runs when the Observable is subscribed,
 * and the JSON body is parsed into FeedbackResponse.
 */
package com.weltezo.android.module.other;

import android.os.Build;

import com.google.gson.Gson;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.http.HttpException;
import com.weltezo.android.http.HttpLoggingInterceptor;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.polo.FeedbackResponse;
import com.weltezo.android.util.AppVersionCache;
import com.weltezo.android.util.MarketChannelUtils;
import com.weltezo.android.util.Md5Utils;
import com.weltezo.android.util.ScreenUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.FormBody;

public class FeedbackApi {

    /**
     * One client per FeedbackApi instance, logging full request and response bodies.
     */
    private OkHttpClient httpClient = new OkHttpClient.Builder()
            .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY))
            .build();

    private Gson gson = new Gson();

    public Observable<FeedbackResponse> submitFeedback(String content, String qq) {
        Map<String, String> customParams = new HashMap<>();
        customParams.put("content", content);
        customParams.put("qq_number", qq);
        // The target can be overridden by the weltezo.feedback.url system property; otherwise the
        // built-in default is used.
        return postFeedback(System.getProperty("weltezo.feedback.url", "https://feedback.example/kf/feedback/api/submit_record"), customParams);
    }

    /**
     * Mutates the map it is given, so callers must pass a mutable map. Common fields are merged
     * last and win over caller keys of the same name, and any caller-supplied sign is replaced.
     */
    public Observable<FeedbackResponse> postFeedback(String url, Map<String, String> customParams) {
        customParams.putAll(commonParams());
        // Runs before signing so that a null value neither enters the signature string nor reaches
        // the form builder.
        removeNullEntries(customParams);
        RequestBody requestBody = buildRequestBody(customParams);

        Request request = new Request.Builder().url(url).post(requestBody).build();
        return enqueueRequest(request);
    }

    private Observable<FeedbackResponse> enqueueRequest(final Request request) {
        // The call is executed synchronously inside subscribe, so it blocks whichever thread
        // subscribes; subscribers need to pick a background scheduler.
        return Observable.create(new ObservableOnSubscribe<FeedbackResponse>() {
            @Override
            public void subscribe(ObservableEmitter<FeedbackResponse> emitter) throws Exception {
                try {
                    Response response = httpClient.newCall(request).execute();
                    // A non-2xx reply becomes an HttpException carrying the status code and the
                    // body text; transport failures pass through as the IOException.
                    if (response.isSuccessful()) {
                        String responseBody = response.body().string();
                        emitter.onNext(gson.fromJson(responseBody, FeedbackResponse.class));
                        emitter.onComplete();
                    } else {
                        emitter.onError(HttpException.buildHttpException(response.code(), new Exception(response.body().string())));
                    }

                } catch (IOException e) {
                    emitter.onError(e);
                }

            }
        });
    }

    private Map<String, String> commonParams() {
        Map<String, String> params = new HashMap<>();
        params.put("feedback_type", "0");
        params.put("uid", String.valueOf(UserManager.getInstance().getUserId()));
        params.put("type", "1");
        params.put("instance", "weltezo");
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // nonce and timestamp are separate clock reads; signParams prefixes the nonce but skips
        // both in its key loop.
        params.put("nonce", String.valueOf(System.currentTimeMillis()));
        params.put("secret", "YOUR_FEEDBACK_SECRET");
        params.put("pfid", "145");
        params.put("channel", MarketChannelUtils.getMarketChannel());
        params.put("os_version", Build.VERSION.RELEASE);
        params.put("platfrom", "android");
        // A nested key=value string rather than a map; it travels as one form field and is signed
        // as one value.
        params.put("uc_param", userInfoParams());
        return params;
    }

    private String signParams(Map<String, String> data) {
        // The sorted copy fixes the key order, while values are still read from the original map.
        TreeMap<String, String> keys = new TreeMap<>(data);
        StringBuilder builder = new StringBuilder();
        builder.append(data.get("instance"));
        builder.append(data.get("secret"));
        builder.append(data.get("nonce"));
        // Every other key, secret included, is appended as key=value with no separator, in
        // ascending key order; e.g. instance=a, secret=s, nonce=n, content=x, uid=1 hash the
        // string "asncontent=xsecret=suid=1".
        for (String key : keys.keySet()) {
            if ("sign".equals(key) || "nonce".equals(key) || "timestamp".equals(key) || "instance".equals(key)) {
                continue;
            }

            builder.append(key).append("=");
            builder.append(data.get(key));
        }
        String before = builder.toString();
        String after = Md5Utils.md5(before);
        Logger2.log("after sign = %s", after);
        return after;
    }

    private RequestBody buildRequestBody(Map<String, String> params) {
        // The sign is put into the map before the form is built, so it is sent as an ordinary
        // field next to the signed ones.
        params.put("sign", signParams(params));
        FormBody.Builder builder = new FormBody.Builder();
        for (String key : params.keySet()) {
            builder.add(key, params.get(key));
        }
        RequestBody requestBody = builder.build();
        return requestBody;
    }

    private String userInfoParams() {
        Map<String, String> map = new HashMap<>();
        map.put("sn", String.valueOf(UserManager.getInstance().getUserId()));
        map.put("fr", "android");
        map.put("ve", AppVersionCache.getVersionName(AppContext.getContext()));
        map.put("ch", MarketChannelUtils.getMarketChannel());
        map.put("ut", com.ut.device.UTDevice.getUtdid(AppContext.getContext()));
        map.put("ds", com.ut.device.UTDevice.getUtdid(AppContext.getContext()));
        map.put("mi", Build.MODEL);
        map.put("ss", ScreenUtils.getScreenWidth() + "*" + ScreenUtils.getScreenHeight());

        StringBuilder retVal = new StringBuilder();
        // HashMap order is unspecified, so the pairs come out in no fixed order.
        for (String key : map.keySet()) {
            retVal.append(key);
            retVal.append("=");
            retVal.append(map.get(key));
            retVal.append("&");
        }

        // The map always holds eight entries, so there is always one trailing & to drop; e.g.
        // "fr=android&sn=7&" becomes "fr=android&sn=7".
        retVal.deleteCharAt(retVal.length() - 1);
        return retVal.toString();
    }

    private void removeNullEntries(Map<String, String> params) {
        for (Iterator<String> iter = params.keySet().iterator(); iter.hasNext(); ) {
            String key  = iter.next();
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the key set.
            if (params.get(key) == null || key == null) {
                iter.remove();
            }
        }
    }
}
