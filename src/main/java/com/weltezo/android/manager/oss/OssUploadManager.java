/*
 * Uploads local files to an OSS bucket with temporary STS credentials and reports the results
 * through UploadListenerManager. Each file path becomes an OSSUploadTask whose object key comes
 * from the file's MD5. uploadTask either uses the ready client or first gets a token, built into a
 * client before the put starts on the main thread. The token comes from the preferences cache when
 * valid, otherwise from the server. The token and the client are shared by all tasks; an
 * InvalidAccessKeyId reply marks the client not ready, drops the cached token and sends the task
 * through the token step again.
 */
package com.weltezo.android.manager.oss;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.callback.OSSRetryCallback;
import com.alibaba.sdk.android.oss.common.OSSLog;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.BinaryUtil;
import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.google.gson.Gson;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.polo.OssToken;
import com.weltezo.android.util.PrefsStore;

import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;

public class OssUploadManager {
    private static OssUploadManager instance;
    private OSS ossClient;
    /**
     * False until initClient runs, and set back to false when the service rejects the access key.
     */
    private boolean clientReady;
    /**
     * The token the client was built from; putObject reads its bucketName, so putObject can only
     * run after initClient.
     */
    private OssToken ossToken;

    private OssUploadManager() {

    }

    public static OssUploadManager getInstance() {
        if (instance == null) {
            synchronized (OssUploadManager.class) {
                if (instance == null) {
                    instance = new OssUploadManager();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a new client on every call from the token's key id, secret, security token and
     * endpoint, then marks the client ready.
     */
    private synchronized void initClient(OssToken ossToken) {
        this.ossToken = ossToken;
        String accessKeyId = ossToken.accessKeyId;
        String accessKeySecret = ossToken.accessKeySecret;
        String securityToken = ossToken.securityToken;
        String endPoint = ossToken.endPoint;

        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken);

        ClientConfiguration configuration = new ClientConfiguration();
        configuration.setConnectionTimeout(15 * 1000); // 连接超时15秒
        configuration.setSocketTimeout(15 * 1000); // socket超时15秒
        configuration.setMaxConcurrentRequest(5); // 最大并发请求数5个
        configuration.setMaxErrorRetry(2); // 失败后最大重试次数2次

        if (AppContext.isDebug()) {
            OSSLog.enableLog();
        }
        ossClient = new OSSClient(AppContext.getApplication(), endPoint, credentialProvider, configuration);
        clientReady = true;
    }


    public void uploadFile(String uploadFilePath) {
        File file = new File(uploadFilePath);
        // A missing file returns silently, and no listener is told.
        if (!file.exists()) return;

        OSSUploadTask task = createUploadTask(uploadFilePath);
        uploadTask(task);

    }

    @SuppressLint("CheckResult")
    public void uploadTask(OSSUploadTask task) {
        // Either condition sends the task through the token step, so after an access-key rejection
        // the existing client is rebuilt rather than reused. Each call made while the client is
        // not ready runs its own token lookup.
        if (ossClient == null || !clientReady) {
            Observable<OssToken> dataSource = loadCachedToken();
            // Null means there is no usable cached token, so the server is asked for one.
            if (dataSource == null) {
                dataSource = fetchStsToken();
            }

            dataSource.doOnNext(ossToken -> { //  检测token是否有效
                if (ossToken.isTokenValid()) {
                    initClient(ossToken);
                } else {
                    // Failures in the token step, including this one, reach listeners as
                    // WELTEZO_EXCEPTION through the error handler below.
                    throw new Exception("oss token is invalid");
                }
            })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(ossToken -> { //  开始上传
                                // Runs on the main thread after doOnNext has set ossToken and
                                // ossClient.
                                putObject(task);
                            },
                            throwable -> {
                                Logger2.error(Log.getStackTraceString(throwable));
                                // task.state is left unchanged on this path, unlike the failure
                                // branch in putObject, which sets STATE_ERROR.
                                UploadListenerManager.getInstance().notifyFailure(task, new OSSException(OSSException.Type.WELTEZO_EXCEPTION, throwable));
                            });
        } else {
            putObject(task);
        }
    }

    /**
     * Returns null when nothing is cached or when the cached token fails isTokenValid. An expired
     * entry stays in preferences and is simply skipped.
     */
    private Observable<OssToken> loadCachedToken() {
        Gson gson = new Gson();
        String string = PrefsStore.getString2(AppContext.getContext(), "key_oss_token");
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        OssToken ossToken = gson.fromJson(string, OssToken.class);
        if (ossToken != null && ossToken.isTokenValid()) {
            return Observable.just(ossToken);
        }
        return null;
    }

    /**
     * Each token from the server is cached before it reaches the validity check in uploadTask.
     */
    private Observable<OssToken> fetchStsToken() {
        return ApiClient.getInstance().getApiService().getStsToken()
                .compose(ResponseTransformers.unwrapData())
                .doOnNext(ossToken1 -> {
                    Logger2.info("doOnNext OssToken = " + ossToken1);
                    cacheToken(ossToken1);
                });
    }

    private void cacheToken(OssToken ossToken) {
        // Null or invalid tokens are never written, so a stored token passed isTokenValid at the
        // time it was saved.
        if (ossToken == null || !ossToken.isTokenValid()) return;

        Gson gson = new Gson();
        String ossToken1 = gson.toJson(ossToken);
        PrefsStore.putString(AppContext.getContext(), "key_oss_token", ossToken1);
    }

    /**
     * After an access-key rejection, this removal makes the next uploadTask skip the cache and
     * fetch a token from the server.
     */
    private void clearCachedToken() {
        PrefsStore.removeKey(AppContext.getContext(), "key_oss_token");
    }

    private OSSAsyncTask putObject(OSSUploadTask task) {
        final String localFilePath = task.localFilePath;
        final String objectKey = task.objectKey;

        // The state becomes STATE_SUCCESS or STATE_ERROR later, except on the access-key retry,
        // which leaves it at STATE_UPLOADING.
        task.state = OSSUploadTask.State.STATE_UPLOADING;
        ObjectMetadata metadata = new ObjectMetadata();
        // The base64 digest from createUploadTask goes into the Content-MD5 header; it is null
        // when hashing failed.
        metadata.setContentMD5(task.contentMD5);
        PutObjectRequest request = new PutObjectRequest(ossToken.bucketName, objectKey, localFilePath);
        request.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                UploadListenerManager.getInstance().notifyProgress(task, currentSize, totalSize);
            }
        });
        request.setRetryCallback(new OSSRetryCallback() {
            @Override
            public void onRetryCallback() {
                Logger2.error("onRetryCallback");
            }
        });
        request.setMetadata(metadata);
        return ossClient.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                task.state = OSSUploadTask.State.STATE_SUCCESS;

                // ossFilePath becomes the public URL built from the bucket name and the object
                // key.
                task.ossFilePath = ossClient.presignPublicObjectURL(ossToken.bucketName, objectKey);
                task.eTag = result.getETag();
                Logger2.info(" PutObject UploadSuccess = %s", task);
                UploadListenerManager.getInstance().notifySuccess(task);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // Request exception
                if (clientException != null) {
                    // Local exception, such as network exception
                    Logger2.error("clientException = " + clientException.getMessage());
                }
                if (serviceException != null) {
                    // Service exception
                    Logger2.error("serviceException " + serviceException.toString());
                }


                // Only an InvalidAccessKeyId service error leads to a retry. With the client not
                // ready and the cache cleared, uploadTask fetches a new token and uploads the same
                // task again, and listeners see no failure for this attempt.
                if (serviceException != null
                        && ("InvalidAccessKeyId").equals(serviceException.getErrorCode())) {
                    clientReady = false;
                    clearCachedToken();
                    uploadTask(task);
                } else {
                    task.state = OSSUploadTask.State.STATE_ERROR;
                    UploadListenerManager.getInstance().notifyFailure(task, toOssException(clientException, serviceException));
                }


            }


        });


    }

    /**
     * Static and synchronous: it reads the whole file on the calling thread to hash it. If hashing
     * throws IOException, both MD5 fields stay null and the key falls back to the path form.
     */
    public static OSSUploadTask createUploadTask(String uploadFilePath) {
        OSSUploadTask task = new OSSUploadTask(uploadFilePath);

        long time = System.currentTimeMillis();
        String contentMD5 = null;
        String md5 = null;
        try {
            // One digest gives two forms: base64 for Content-MD5 and a string form used in the
            // object key.
            byte[] bytes = BinaryUtil.calculateMd5(uploadFilePath);
            contentMD5 = BinaryUtil.toBase64String(bytes);
            md5 = BinaryUtil.getMd5StrFromBytes(bytes);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String objectKey = buildObjectKey(uploadFilePath, md5);

        Logger2.info("uploadFilePath = %s", uploadFilePath);
        Logger2.info("getMd5ByFile cost %d ms", System.currentTimeMillis() - time);
        Logger2.info("getMd5ByFile contentMD5 = %s", contentMD5);
        Logger2.info("getMd5ByFile md5 = %s", md5);

        // buildObjectKey returns null for a missing file; in that case the current time in
        // milliseconds becomes the key.
        objectKey = TextUtils.isEmpty(objectKey) ? String.valueOf(System.currentTimeMillis()) : objectKey;

        task.contentMD5 = contentMD5;
        task.md5 = md5;
        task.objectKey = objectKey;
        return task;
    }


    /**
     * clientException is checked first, so when both are set the result is OSS_CLIENT_EXCEPTION.
     * When neither is set, UNKNOW_EXCEPITON wraps a new exception.
     */
    private OSSException toOssException(ClientException clientException, ServiceException serviceException) {
        if (clientException != null) {
            return new OSSException(OSSException.Type.OSS_CLIENT_EXCEPTION, clientException);
        } else if (serviceException != null) {
            return new OSSException(OSSException.Type.OSS_SERVICE_EXCEPTION, serviceException);
        } else {
            return new OSSException(OSSException.Type.UNKNOW_EXCEPITON, new Exception("oss clientException & serviceException all is null"));
        }
    }

    /**
     * Only writes the preferences cache, and only if isTokenValid accepts the token; it does not
     * rebuild a client that is already ready.
     */
    public void useDebugToken() {
        OssToken ossToken = new OssToken();
        ossToken.accessKeyId = "YOUR_ACCESS_KEY_ID";
        ossToken.accessKeySecret = "YOUR_ACCESS_KEY_SECRET";
        ossToken.expiration = "2019-02-12T06:46:00Z";
        ossToken.securityToken = "YOUR_SECURITY_TOKEN";

        cacheToken(ossToken);
    }

    private static String buildObjectKey(String uploadFilePath, String md5) {
        if (!new File(uploadFilePath).exists()) {
            return null;
        }
        // The suffix runs from the last dot, so /sdcard/rec/a.m4a gives .m4a. It is computed
        // before the MD5 check but used only in the hashed key.
        String suffix = uploadFilePath.substring(uploadFilePath.lastIndexOf("."));
        String objectKey;
        if (TextUtils.isEmpty(md5)) {
            // Without an MD5 the whole local path is appended, for example
            // audio//sdcard/rec/a.m4a, and the log line below is skipped.
            objectKey = "audio/" + uploadFilePath;
            return objectKey;
        } else {
            // The first four characters of the MD5 form two folder levels, so md5 ab12cd... gives
            // audio/ab/12/ab12cd....m4a.
            objectKey = "audio/"
                    + md5.substring(0, 2)
                    + "/"
                    + md5.substring(2, 4)
                    + "/"
                    + md5
                    + suffix;
        }

        Logger2.info("getMd5ByFile objectKey = %s", objectKey);
        return objectKey;
    }
}
