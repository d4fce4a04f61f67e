/*
 * Integer states for an audio job's stages. Effect file, conversion, upload and publish each get
 * start, in-progress, error and success values, numbered consecutively from 1 after DEFAULT 0.
 */
package com.weltezo.android.upload.pojo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UploadConstant {

  @Retention(RetentionPolicy.SOURCE)
  public @interface TaskState {
    int DEFAULT = 0;

    int CREATE_EFFECT_FILE_START = 1;
    int CREATE_EFFECT_FILE_ING = 2;
    int CREATE_EFFECT_FILE_ERROR = 3;
    int CREATE_EFFECT_FILE_SUCCESS = 4;

    int CONVERT_FILE_START = 5;
    int CONVERT_FILE_ING = 6;
    int CONVERT_FILE_ERROR = 7;
    int CONVERT_FILE_SUCCESS = 8;

    int UPLOAD_START = 9;
    int UPLOAD_ING = 10;
    int UPLOAD_ERROR = 11;
    int UPLOAD_SUCCESS = 12;

    int PUBLISH_START = 13;
    int PUBLISH_ING = 14;
    int PUBLISH_ERROR = 15;
    int PUBLISH_SUCCESS = 16;
  }
}
