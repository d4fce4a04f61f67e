/*
 * View data for one voice-tuning option: its id, display name and drawable icon, plus an
 * isSelected flag that starts as false.
 */
package com.weltezo.android.polo;

import androidx.annotation.DrawableRes;

public class EffectItemInfo {

    public int voiceTuningId;

    public String name;

    /**
     * 对应变音图片
     */
    @DrawableRes
    public int iconResId;

    /**
     * 是否被选中
     */
    public boolean isSelected;

    public EffectItemInfo(int voiceTuningId, String name, @DrawableRes int iconResId) {
        this.voiceTuningId = voiceTuningId;
        this.name = name;
        this.iconResId = iconResId;
    }
}
