/*
 * Wraps a voice ChatMessage as an IPlayable so the player can drive it. Play state, progress and
 * duration live only in this object and are changed through the IPlayable setters. The audio
 * source comes from the message's VoiceContent, with a local file path preferred over the remote
 * URL.
 */
package com.weltezo.android.message.pojo;

import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.player.IPlayable;

public class VoiceMessagePlayable implements IPlayable {
    private ChatMessage mChatMessage;
    private int audioProgress;
    private long audioDuration;
    private int replyType;
    private long replyTime;
    private int replyId = 0;
    private int replierId;
    private String replyText;
    private int audioSize;
    private String audioUrl;

    // 1 = playing, 2 = reset state
    private int mPlayState = 2;

    /**
     * Rejects any message whose msgType is not VOICE, so later calls to url() can cast its content
     * to VoiceContent.
     */
    public VoiceMessagePlayable(ChatMessage chatMessage) {
        if (chatMessage.msgType != MessageConstant.MessageType.VOICE) {
            throw new IllegalArgumentException("message is not of VOICE type");
        }
        mChatMessage = chatMessage;
    }

    /**
     * The ID is the source path itself, so it changes from the remote URL to the local path once
     * localFilePath is set.
     */
    @Override
    public String playId() {
        return url();
    }

    /**
     * Goes back to state 2 and clears the progress, but keeps the duration.
     */
    @Override
    public void reset() {
        mPlayState = 2;
        audioProgress = 0;
    }

    @Override
    public int getPlayState() {
        return mPlayState;
    }

    @Override
    public boolean playing() {
        return mPlayState == 1;
    }

    /**
     * Passing true stores 1. Passing false stores 0, which differs from the reset value 2 set by
     * reset() and by the constructor.
     */
    @Override
    public void playing(boolean playing) {
        mPlayState = playing ?
                1 : 0;
    }

    @Override
    public int progress() {
        return audioProgress;
    }

    @Override
    public void progress(int progress) {
        audioProgress = progress;
    }

    @Override
    public long duration() {
        return audioDuration;
    }

    @Override
    public void duration(long duration) {
        audioDuration = duration;
    }

    @Override
    public String url() {
        // The cast throws ClassCastException if the content is not a VoiceContent, despite the
        // type check in the constructor.
        ChatMessage.VoiceContent voiceContent = (ChatMessage.VoiceContent) mChatMessage.getMsgContentAs();
        if (voiceContent.localFilePath != null) {
            return voiceContent.localFilePath;
        } else if (voiceContent.url != null) {
            return voiceContent.url;
        }
        // Returns an empty string, not null, when neither a local path nor a URL is set.
        return "";
    }

    public ChatMessage getChatMessage() {
        return mChatMessage;
    }

    @Override
    public String name() {
        return null;
    }
}
