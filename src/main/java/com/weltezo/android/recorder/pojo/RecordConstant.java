/*
 * Collects the recorder's shared constants: the permission list and three annotation types whose
 * int members serve as named codes for page state, recording type and error kind.
 */
package com.weltezo.android.recorder.pojo;

import android.Manifest;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class RecordConstant {
    // 所需的全部权限
    public static final String[] PERMISSIONS = new String[]{
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * With SOURCE retention the annotation is gone after compilation; its members are implicitly
     * public static final ints, read as PageState.RECORDING and so on.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PageState {
        int DEFAULT = 0;//初始状态，页面显示引导文案
        int RECORDING = 1;//正在录制，页面显示录音pannel
        int PAUSE= 2;//暂停录制，页面显示录音pannel
        int RESUME= 3;//继续录制，页面显示录音pannel
        int STOP = 4;//录制结束，页面显示试听、编辑、删除
        int AUDITION = 5;//试听状态
        int RECORD_DELETED = 6;//已删除录音状态
        int PREPARE_RECORD = 7;//准备重新录制，显示已完成编辑的试听界面
        int ERROR = 10;//错误，显示引导文案

    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface RecordType {
        /**
         * Codes start at 1, so 0 matches no recording type.
         */
        int RESPONSE = 1;
        int CHAT = 2;
        int SHUOSHUO = 3;
        int USER_VOICE = 4;
    }


    @Retention(RetentionPolicy.SOURCE)
    public @interface Error {
        int PERMISSION_DENIED_ERROR = 1; //权限错误
        int START_RECORD_ERROR = 2; //开始录制错误
        int PAUSE_RECORD_ERROR = 3; //暂停录制错误
        int RESUME_RECORD_ERROR = 4; //继续录制错误
        int STOP_RECORD_ERROR = 5; //停止录制错误
        int COMPOSITE_ERROR = 6; //片段合成错误
        int CONVERT_ERROR = 7;//格式转换错误
        int UPLOAD_ERROR = 8; //上传错误
        /**
         * Set apart from the consecutive codes 1 to 8 as the catch-all value.
         */
        int OTHER_ERROR = 100;//其他错误
    }

}
