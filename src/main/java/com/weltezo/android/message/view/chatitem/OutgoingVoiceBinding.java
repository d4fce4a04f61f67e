/*
 * Binds voice messages sent by the current user (msgType 2). The send status comes from the
 * outgoing base class. A tap on layout_voice sends "view_ev_play_or_pause_voice_message" to the
 * view model, and each bind compares this message's audio location with the currently playing
 * voice. It differs from the incoming voice binder in three ways: it uses a gray icon tint, it has
 * no avatar, and it matches on the local file path when one is set.
 */
package com.weltezo.android.message.view.chatitem;

import android.widget.ImageSwitcher;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.wrapper.ViewEventWrappers;

import com.weltezo.android.R;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.ChatNavigator;
import com.weltezo.android.message.pojo.VoiceMessagePlayable;
import com.weltezo.android.message.viewmodel.ChatViewModel;
import com.weltezo.android.util.ViewUtils;

public class OutgoingVoiceBinding extends BaseOutgoingMessageBinding {
    public OutgoingVoiceBinding(ChatViewModel viewModel) {
        super(viewModel);
    }

    @Override
    protected void bindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binder) {
        super.bindView(recyclerView, binder);
        // Clicks on the voice layout go to the view model with the row's message, as with incoming
        // voice rows.
        binder.bindViewEvent(R.id.layout_voice, "view_ev_play_or_pause_voice_message", ViewEventWrappers.CLICK,
                getViewModel());

        // 语音播放控件
        ImageSwitcher ivAudioPlay = binder.getItemView().findViewById(R.id.imgs_play);
        ViewUtils.setupImageSwitcher(ivAudioPlay, true, null);

        // A bound value of true shows the pause icon and false shows the play icon.
        binder.bind(R.id.imgs_play, new ValueBinding<ImageSwitcher, Boolean>(ivAudioPlay,
                (view, value) -> {
                    setPlayIcon(view, value);
                }));

        // Progress values pushed under this key go to the pb_audio_play_progress view.
        binder.bind("key_voice_message_progress", R.id.pb_audio_play_progress);
    }

    private static void setPlayIcon(ImageSwitcher view, Boolean value) {
        // ImageSwitcher shows the image on its next view, so the gray tint is set there before the
        // resource is loaded.
        ImageView nextView = (ImageView) view.getNextView();
        nextView.setColorFilter(view.getResources().getColor(R.color.tintGray));
        view.setImageResource(value ? R.drawable.ic_pause_black : R.drawable.ic_play_black);
    }

    @Override
    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binder, ChatMessage msg, int position) {
        super.bindData(recyclerView, binder, msg, position);
        ChatMessage.VoiceContent voice = (ChatMessage.VoiceContent) msg.getMsgContentAs();
        // The local file path takes priority, then the remote URL, then an empty string. When a
        // local path is set, only that path is compared with the playing id, so a playId that
        // matches only the remote URL leaves the row shown as not playing.
        String url = voice.localFilePath == null ? (voice.url == null ? "" : voice.url) : voice.localFilePath;
        // Milliseconds are rounded up to whole seconds; for example, 2500 gives 3 and 2000 gives
        // 2.
        int duration = (int) Math.ceil(((float) voice.duration) / 1000);

        VoiceMessagePlayable playing = getViewModel().getCurrentPlayingVoiceMessage();
        boolean isPlaying = false;
        // A row is shown as playing only when playback is active and the playing id is a suffix of
        // the chosen path or URL.
        if (playing != null && playing.playing() && url.endsWith(playing.playId())) {
            isPlaying = true;
        }
        binder.setData(R.id.tv_content, ChatNavigator.getVoiceContentText(duration, null));
        binder.setData(R.id.tv_duration, String.format("%ss", duration));
        binder.setData(R.id.imgs_play, isPlaying);
        // Only the playing row gets the live progress value, and all other rows reset to 0.
        binder.setData("key_voice_message_progress", isPlaying ? playing.progress() : 0);
    }

    private boolean isOutgoingVoice(ChatMessage msg) {
        // This is the reverse of IncomingVoiceBinding's sender check, so each voice message goes
        // to exactly one voice binder.
        return msg.msgType == 2 && getViewModel().isItMe(msg.sender);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller<ChatMessage> getDataTypeTeller() {
        return e -> isOutgoingVoice(e);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_chat_message_item_outgoing_voice;
    }
}
