/*
 * Callback contract for the reply flow: audio upload events come from OnAudioUploadListener, plus
 * text confirmation and recorder stat events.
 */
package com.weltezo.android.reply;

import com.weltezo.android.recorder.listener.RecordStatListener;
import com.weltezo.android.upload.listener.OnAudioUploadListener;

public interface IReplyServiceListener extends OnAudioUploadListener {
    void onConfirmTextContent(String text);
    void onRecordStat(RecordStatListener.EventType type, RecordStatListener.EventLabel label, Object obj);
}
