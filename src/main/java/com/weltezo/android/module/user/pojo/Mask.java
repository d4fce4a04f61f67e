/*
 * Pairs a numeric id with a MaskRes entry. MaskRes holds the id, display name, multi-line
 * description and drawable for each of sixteen masks, and Voice holds a matching id, name and
 * audio URL for the same sixteen entries. Gender is read from the constant's name prefix rather
 * than from a field, so the MALE_ and FEMALE_ naming decides which filtered list a mask lands in.
 */
package com.weltezo.android.module.user.pojo;

import androidx.annotation.DrawableRes;

import com.weltezo.android.R;

public class Mask {
    public int id;
    public MaskRes maskRes;

    /**
     * MaskFactory passes maskRes.mId as id, so the two agree there, but the constructor does not
     * check it.
     */
    public Mask(int id, MaskRes maskRes) {
        this.id = id;
        this.maskRes = maskRes;
    }

    /**
     * Ids run 1 to 8 for the MALE_ constants and 9 to 16 for the FEMALE_ ones. MaskFactory
     * iterates values() in this order, so reordering constants changes list order. Keep ids
     * unique, because the id map holds only one mask per key and a repeated id would replace the
     * earlier mask.
     */
    public enum MaskRes {
        MALE_YANGGUANG(1, "阳光", "把你的脸迎着阳光\n那就不会有阴影", R.drawable.male_yangguang),
        MALE_BAQI(2, "霸气", "但凡不能杀死你的\n最终都会使你更强大", R.drawable.male_baqi),
        MALE_CANGSANG(3, "沧桑", "一朵花的美丽在于\n它曾经凋谢过", R.drawable.male_cangsang),
        MALE_REQING(4, "热情", "每个人心中都有一团火\n路过的人只看到烟", R.drawable.male_reqing),
        MALE_NUANNAN(5, "暖男", "你走，我不送你\n你来，无论多大的风雨\n我要去接你", R.drawable.male_nuannan),
        MALE_SHUANGLANG(6, "爽朗", "猛兽总是独行\n牛羊才成群结队", R.drawable.male_shuanglang),
        MALE_YONGLAN(7, "慵懒", "决定一个人心情的\n不是在于环境，而在于心境", R.drawable.male_yonglan),
        MALE_RUYA(8, "儒雅", "我有一种感觉，在你的身体里\n藏着一个谁也不认识的人", R.drawable.male_ruya),
        FEMALE_NVWANG(9, "女王", "要么庸俗\n要么孤独", R.drawable.female_nvwang),
        FEMALE_ZHIXING(10, "知性", "人，就像寒冬里的刺猬\n靠得太近会痛，离得太远会冷", R.drawable.female_zhixing),
        FEMALE_REQING(11, "热情", "最热烈的恋爱\n会有最冷漠的结局", R.drawable.female_reqing),
        FEMALE_GANLIAN(12, "干练", "我醒来了，但却发现\n整个世界仍在沉睡", R.drawable.female_ganlian),
        FEMALE_KONGLING(13, "空灵", "心，若没有栖息的地方\n到哪里都是流浪...", R.drawable.female_kongling),
        FEMALE_WENNUAN(14, "温暖", "冬天从这里夺去的\n春天会交还给你", R.drawable.female_wennuan),
        FEMALE_TIANMEI(15, "甜美", "我想看看月亮\n却看到你的模样", R.drawable.female_tianmei),
        FEMALE_HUOPO(16, "活泼", "世界以痛吻我\n要我报之以歌", R.drawable.female_huopo);

        public int mId;
        public String mName;
        /**
         * Descriptions use \n to break the text into display lines.
         */
        public String mDesc;
        @DrawableRes
        public int mMaskDrawable;

        MaskRes(int id, String name, String desc, @DrawableRes int maskDrawable) {
            mId = id;
            mName = name;
            mDesc = desc;
            mMaskDrawable = maskDrawable;
        }

        /**
         * startsWith("MALE") does not match FEMALE_ names, since those begin with F, so no
         * constant is both male and female. A constant with neither prefix would be neither, and
         * it would appear only in the full list.
         */
        public boolean isMale() {
            return name().startsWith("MALE");
        }

        public boolean isFemale() {
            return name().startsWith("FEMALE");
        }
    }

    /**
     * Mirrors MaskRes with the same constant names and ids, linking each entry to an audio clip by
     * URL. Nothing here ties the two enums together except those matching names and ids.
     */
    public enum Voice {
        MALE_YANGGUANG(1, "阳光", "https://audio.example/audio/bf/ba/bfba920edd52a4bad0b3e8bb1ec9ca3e.mp3?auth_key=YOUR_AUTH_KEY"),
        MALE_BAQI(2, "霸气", "https://audio.example/audio/df/f8/dff875e65655da7d6b7fd87f13879665.mp3?auth_key=YOUR_AUTH_KEY"),
        MALE_CANGSANG(3, "沧桑", "https://audio.example/audio/e1/8f/e18ffb8af573ee04522196862c5beae4.mp3?auth_key=YOUR_AUTH_KEY"),
        MALE_REQING(4, "热情", "https://audio.example/audio/07/19/0719c451fd5910f0abf1993b47ce921c.mp3?auth_key=YOUR_AUTH_KEY"),
        MALE_NUANNAN(5, "暖男", "https://audio.example/audio/65/0b/650b0439d358b044afd25fa7ed44c4ff.mp3?auth_key=YOUR_AUTH_KEY\n"),
        MALE_SHUANGLANG(6, "爽朗", "https://audio.example/audio/21/28/21287497f00fe515e9a0d588ca507622.mp3?auth_key=YOUR_AUTH_KEY"),
        MALE_YONGLAN(7, "慵懒", "https://audio.example/audio/db/04/db04632cade8bd276ad3dc15689bac72.mp3?auth_key=YOUR_AUTH_KEY"),
        MALE_RUYA(8, "儒雅", "https://audio.example/audio/cd/47/cd47622999955e72530779b34f63e5cf.mp3?auth_key=YOUR_AUTH_KEY"),
        FEMALE_NVWANG(9, "女王", "https://audio.example/audio/45/78/457857a5505d9fbb730eca793ac704ba.mp3?auth_key=YOUR_AUTH_KEY"),
        FEMALE_ZHIXING(10, "知性", "https://audio.example/audio/95/c0/95c0d159e218fe1b5c12fa118b066f40.mp3?auth_key=YOUR_AUTH_KEY"),
        FEMALE_REQING(11, "热情", "https://audio.example/audio/51/77/517710db4f9dca4d1cc15efd870ef9c7.mp3?auth_key=YOUR_AUTH_KEY"),
        FEMALE_GANLIAN(12, "干练", "https://audio.example/audio/d1/21/d121b2c6a18510dc495d05c26bb91a8c.mp3?auth_key=YOUR_AUTH_KEY"),
        FEMALE_KONGLING(13, "空灵", "https://audio.example/audio/f7/eb/f7eb5109c96a3c1c0d36d0d95f907b4a.mp3?auth_key=YOUR_AUTH_KEY"),
        FEMALE_WENNUAN(14, "温暖", "https://audio.example/audio/bb/43/bb43c1a14847da35c7f1ec3556bb33fc.mp3?auth_key=YOUR_AUTH_KEY"),
        FEMALE_TIANMEI(15, "甜美", "https://audio.example/audio/d5/13/d5133aa715e95702955dfdf0e88a02a2.mp3?auth_key=YOUR_AUTH_KEY"),
        FEMALE_HUOPO(16, "活泼", "https://audio.example/audio/a1/2a/a12a11102326d26787659f53332574a1.mp3?auth_key=YOUR_AUTH_KEY");

        public int mId;
        public String mVoiceName;
        public String mVoiceUrl;

        Voice(int id, String voiceName, String voiceUrl) {
            mId = id;
            mVoiceName = voiceName;
            mVoiceUrl = voiceUrl;
        }
    }
}
