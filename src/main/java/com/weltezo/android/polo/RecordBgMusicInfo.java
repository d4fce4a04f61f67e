/*
 * Background music option with server urls, a local file path, a selection flag, and download
 * state and progress.
 */
package com.weltezo.android.polo;

public class RecordBgMusicInfo {
    public int musicId;
    public String title;
    public String iconUrl;
    public String resUrl;
    /**
     * 文件本地路径
     */
    public String filePath;

    /**
     * 是否被选中
     */
    public boolean isSelected;

    public int downloadState;

    public int downloadProgress;
}
