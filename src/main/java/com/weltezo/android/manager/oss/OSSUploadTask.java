/*
 * Mutable record of one file upload. OssUploadManager.createUploadTask creates it and putObject
 * moves its state from uploading to success or error. The local path doubles as the id; the object
 * key and MD5 fields are set before the upload, and ossFilePath and eTag are set on success.
 */
package com.weltezo.android.manager.oss;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class OSSUploadTask {

    public String id;
    public String objectKey;
    public String localFilePath;
    public String ossFilePath;
    @State
    int state;
    public String contentMD5;
    public String md5;
    public String eTag;

    public OSSUploadTask(String id) {
        this.localFilePath = id;
        this.id = id;
    }

    @Override
    public String toString() {
        return "OSSUploadTask{" +
                "id='" + id + '\'' +
                ", objectKey='" + objectKey + '\'' +
                ", localFilePath='" + localFilePath + '\'' +
                ", ossFilePath='" + ossFilePath + '\'' +
                ", state=" + state +
                ", contentMD5='" + contentMD5 + '\'' +
                ", md5='" + md5 + '\'' +
                ", eTag='" + eTag + '\'' +
                '}';
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
        int STATE_UPLOADING = 1;
        int STATE_SUCCESS = 2;
        int STATE_ERROR = 3;
    }
}
