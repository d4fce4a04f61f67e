/*
 * Opens a voice recorder dialog for a reply and lets the user switch between it and a text reply
 * dialog, with both using the same IReplyServiceListener. The recorder is given a callback that
 * opens the text dialog and a forwarder for its record stats. The text dialog's record button
 * calls startReply again, so each switch opens a fresh dialog rather than reusing one.
 */
package com.weltezo.android.reply;

import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.weltezo.android.recorder.control.AudioRecorder;
import com.weltezo.android.recorder.listener.RecordStatListener;
import com.weltezo.android.response.repy.TextReplyDialogFragment;

public class ReplyDialogLauncher {
    private FragmentActivity activity;

    public ReplyDialogLauncher(FragmentActivity activity) {
        this.activity = activity;
    }

    public void startReply(IReplyServiceListener listener) {
        // The lambdas capture listener, so the text dialog and the stat events from this recorder
        // reach the same listener that started the reply.
        AudioRecorder.showRecorderDialog(activity, listener, () -> tryShowTextDialog(listener), (type, label, obj) -> dispatchRecordStat(listener, type, label, obj));
    }

    private boolean tryShowTextDialog(IReplyServiceListener listener) {
        return showTextReplyDialog(listener);
    }

    private static void dispatchRecordStat(IReplyServiceListener listener, RecordStatListener.EventType type, RecordStatListener.EventLabel label, Object obj) {
        listener.onRecordStat(type, label, obj);
    }

    /**
     * Always returns true. Each call creates a new fragment under the tag "textReplyDialog".
     */
    public boolean showTextReplyDialog(IReplyServiceListener listener)
    {
        FragmentManager fm = activity.getSupportFragmentManager();
        TextReplyDialogFragment fragment = new TextReplyDialogFragment();
        fragment.setReplyServiceListener(listener);
        fragment.setRecordBtnClickListener((v) -> {
            this.onRecordButtonClick(listener, v);
        });
        fragment.show(fm, "textReplyDialog");
        return true;
    }

    private void onRecordButtonClick(IReplyServiceListener listener, View v)
    {
        this.startReply(listener);
    }
}
