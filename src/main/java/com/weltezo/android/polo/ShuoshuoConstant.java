/*
 * Groups integer codes for public material types and post types as source-only annotations. At
 * runtime they are plain ints, and nothing enforces them.
 */
package com.weltezo.android.polo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ShuoshuoConstant {
    //全站话题与用户互动话题素材类型:1:用户回复,5:话题,6:话题跟帖
    @Retention(RetentionPolicy.SOURCE)
    public @interface PublicShuoshuoMaterialType {
        int RESPONSE = 1;
        int TOPIC = 5;
        int TOPIC_FOLLOW_UP = 6;
        /**
         * Equal to ShuoshuoType.REPLAY_RESPONSE, so a bare 100 only has a meaning once its group
         * is known.
         */
        int DEFAULT = 100;
    }

    /*
    1:个人说说,10:全站说说,11:全站跟帖
    12:default type, just for client
    100: 伪说说（回复说说）, just for client
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ShuoshuoType {
        int PRIVATE = 1;
        int PUBLIC = 10;
        int PUBLIC_FOLLOW_UP = 11;
        int DEFAULT = 12;
        int REPLAY_RESPONSE = 100;
    }
}
