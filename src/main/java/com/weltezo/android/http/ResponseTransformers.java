/*
 * Supplies RxJava2 transformers that reject any Response whose code is not 200. They throw an
 * exception built from its code and message, and RxJava delivers it as onError. unwrapData passes
 * on only the data field. checkResponse and checkResponseWithData pass the whole Response through,
 * the first with a raw type and the second typed by its data.
 */
package com.weltezo.android.http;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Function;

/**
 * 定义一些{@link io.reactivex.Observable Observable}常用的转换
 */
public class ResponseTransformers {

    /**
     * 只有 当code为200时, 才将data中的数据取出来, 并传输到下一个{@link io.reactivex.Observer Observer}.
     *
     * @return {@link ObservableTransformer transformer}
     */
    public static <T> ObservableTransformer<Response<T>, T> unwrapData() {
        return new ObservableTransformer<Response<T>, T>() {
            @Override
            public ObservableSource<T> apply(Observable<Response<T>> upstream) {

                return upstream.map(new Function<Response<T>, T>() {
                    @Override
                    public T apply(Response<T> response) throws Exception {
                        // A 200 reply with null data also fails, because an RxJava2 map function
                        // may not return null.
                        if (!response.isOK()) {
                            throw HttpException.buildAPIException(response.code, response.message);
                        }
                        return response.data;
                    }
                });

            }

        };
    }

    /**
     * Raw Response type, so data is untyped for downstream operators.
     */
    public static ObservableTransformer<Response, Response> checkResponse() {
        return new ObservableTransformer<Response, Response>() {
            @Override
            public ObservableSource<Response> apply(Observable<Response> upstream) {

                return upstream.map(new Function<Response, Response>() {
                    @Override
                    public Response apply(Response response) throws Exception {
                        // After this throws, the stream ends in onError and later items are not
                        // mapped.
                        if (!response.isOK()) {
                            throw HttpException.buildAPIException(response.code, response.message);
                        }
                        return response;
                    }
                });

            }
        };
    }

    public static <T> ObservableTransformer<Response<T>, Response<T>> checkResponseWithData() {
        return new ObservableTransformer<Response<T>, Response<T>>() {
            @Override
            public ObservableSource<Response<T>> apply(Observable<Response<T>> upstream) {

                return upstream.map(new Function<Response<T>, Response<T>>() {

                    @Override
                    public Response<T> apply(Response<T> response) throws Exception {
                        if (!response.isOK()) {
                            throw HttpException.buildAPIException(response.code, response.message);
                        }
                        return response;
                    }
                });

            }
        };
    }
}
