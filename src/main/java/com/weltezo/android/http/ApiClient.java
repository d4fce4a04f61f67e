/*
 * Builds and caches Retrofit service proxies for the app's HTTP API. getInstance lazily creates
 * one ApiClient. On a cache miss, create builds a Retrofit on the shared OkHttpClient from
 * HttpClientHolder, with RxJava2 call adapters and Gson conversion. It then stores the proxy, so
 * later calls for the same interface get the same object.
 */
package com.weltezo.android.http;

import com.weltezo.android.app.AppContext;
import com.weltezo.android.http.gson.GsonConverterFactory;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * 服务客户端,是对retrofit的封装
 */
public class ApiClient {
    /**
     * When the system property is set, it overrides the default that AppContext.isDebug() chooses.
     */
    public final static String BASE_URL = System.getProperty("weltezo.api.url", AppContext.isDebug() ? "http://gateway.test.example" : "https://api.example/");
    private static Map<Class<?>, Object> serviceCache = new HashMap<>();
    private static ApiClient instance = null;

    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    private ApiClient() {

    }

    public APIService getApiService() {
        return create(APIService.class, BASE_URL);
    }

    @SuppressWarnings("unchecked")
    public <T> T create(Class<T> service, String baseUrl) {
        // The cache key is the interface class alone, so the baseUrl passed on the first call for
        // a class decides the proxy that every later call returns.
        T result = (T) serviceCache.get(service);
        if (result == null) {
            Retrofit retrofit = new Retrofit.Builder()
                    .client(HttpClientHolder.getInstance().getClient())
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            result = retrofit.create(service);
            serviceCache.put(service, result);
        }
        return result;
    }

}
