/*
 * Lists of mask voices, background music and hashtags used to set up the recording screen.
 */
package com.weltezo.android.polo;

import java.util.List;

/**
 * 登录录屏界面-初始化配置基础数据
 */
public class InitConfigData {
    public List<MaskVoiceInfo> maskVoiceList;
    public List<RecordBgMusicInfo> recordBgMusicList;
    public List<RecordHashTagInfo> recordHashTagList;
}
