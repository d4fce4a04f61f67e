package com.weltezo.android.recorder.interceptors;

/**
 * 拦截器，在这里可以执行降噪等操作
 */
public interface AudioInterceptor {
    /**
     * @param data       pcm
     * @param sampleRate 采样率
     * @param channels   通道数
     * @param sampleBit  采样位数
     */
    void intercept(byte[] data, int sampleRate, int channels, int sampleBit);


    /**
     * Called to free what the interceptor holds; a released interceptor should not be used again.
     */
    void release();

    /**
     * Receives the same format arguments as intercept, when recording stops.
     */
    void onStop( int sampleRate, int channels, int sampleBit);
}
