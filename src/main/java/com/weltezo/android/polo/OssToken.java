/*
 * Upload credentials read from short JSON keys. Gson maps aki, aks, st, bn and ep onto readable
 * field names, and isTokenValid checks that the credentials are complete enough to use.
 */
package com.weltezo.android.polo;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Oss到上传的Token返回结果
 */
public class OssToken {

    @SerializedName("aki")
    public String accessKeyId;

    @SerializedName("aks")
    public String accessKeySecret;

    public String expiration;

    @SerializedName("st")
    public String securityToken;

    @SerializedName("bn")
    public String bucketName;

    @SerializedName("ep")
    public String endPoint;

    @Override
    public String toString() {
        return "OssToken{" +
                "accessKeyId='" + accessKeyId + '\'' +
                ", accessKeySecret='" + accessKeySecret + '\'' +
                ", expiration='" + expiration + '\'' +
                ", securityToken='" + securityToken + '\'' +
                ", bucketName='" + bucketName + '\'' +
                ", endPoint='" + endPoint + '\'' +
                '}';
    }

    /**
     * 判断OssToken是否有效
     */
    public boolean isTokenValid() {
        // Needs all five credential fields to be non-empty. Expiration is not checked, so an
        // expired token with full fields still passes.
        return !TextUtils.isEmpty(accessKeyId)
                && !TextUtils.isEmpty(accessKeySecret)
                && !TextUtils.isEmpty(securityToken)
                && !TextUtils.isEmpty(bucketName)
                && !TextUtils.isEmpty(endPoint);
    }
}
