package com.weltezo.android.reply;

import com.weltezo.android.recorder.pojo.AudioInfo;

/**
 * Request fields for one reply: type 1 fills text, type 2 fills audioInfo.
 */
public class ReplyParams {
    public int targetId;
    public int type;
    public AudioInfo audioInfo;
    public String text;
}
