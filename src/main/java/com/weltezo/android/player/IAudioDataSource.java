package com.weltezo.android.player;

public interface IAudioDataSource {

    String getFilePath();

    void skip(long offset);

    /**
     * 读取音频数据
     *
     * @param position： 数据源起始位置
     * @param buffer：   存放音频数据的缓冲器
     * @param count：    大小
     * @return 读取的字节数
     */
    int read(int position, byte[] buffer, int count);

    /**
     * Called by the player on release and when the source is replaced.
     */
    void destroy();
}
