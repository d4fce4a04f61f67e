/*
 * Mask voice option that supplies only a url and playId to the player. Every state method is a
 * no-op or returns a constant, so PlayModel always sees it as not playing. Calling playItem again
 * on the same instance therefore always starts it rather than pausing it. Because name() is null,
 * no play stats are ever reported for it.
 */
package com.weltezo.android.polo;

import com.google.gson.annotations.SerializedName;
import com.weltezo.android.player.IPlayable;

public class MaskVoiceInfo implements IPlayable {
    /**
     * Gson fills this from the JSON key "type".
     */
    @SerializedName("type")
    public int maskId;
    public String voiceUrl;
    public String voiceName;

    public MaskVoiceInfo(int maskId, String voiceName, String voiceUrl) {
        this.maskId = maskId;
        this.voiceUrl = voiceUrl;
        this.voiceName = voiceName;
    }

    @Override
    public void reset() {

    }

    @Override
    public int getPlayState() {
        // Constant, so it does not follow playing().
        return 2;
    }

    @Override
    public boolean playing() {
        return false;
    }

    @Override
    public void playing(boolean playing) {

    }

    @Override
    public int progress() {
        return 0;
    }

    @Override
    public void progress(int progress) {

    }

    @Override
    public long duration() {
        return 0;
    }

    @Override
    public void duration(long duration) {

    }

    @Override
    public String name() {
        return null;
    }

    @Override
    public String url() {
        return voiceUrl;
    }

    @Override
    public String playId() {
        // Built from hashCode, which this class does not override, so it follows object identity.
        return String.valueOf(hashCode());
    }

    @Override
    public String toString() {
        return "MaskVoiceInfo{" +
                "maskId=" + maskId +
                ", voiceUrl='" + voiceUrl + '\'' +
                ", voiceName='" + voiceName + '\'' +
                '}';
    }
}
