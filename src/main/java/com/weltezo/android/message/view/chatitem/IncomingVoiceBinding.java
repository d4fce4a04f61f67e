/*
 * Binds voice messages from other users, meaning msgType 2 messages whose sender is not the
 * current user. A tap on the voice container sends "view_ev_play_or_pause_voice_message" to the
 * view model. The ImageSwitcher is set up once in bindView. Each bindData compares the message URL
 * with the view model's currently playing voice to choose the play or pause icon and the progress
 * value. Playback state is read only at bind time, so a row's icon and progress change only when
 * the row is bound again.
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

public class IncomingVoiceBinding extends BaseChatMessageBinding {

    public IncomingVoiceBinding(ChatViewModel viewModel) {
        super(viewModel);
    }

    @Override
    protected void bindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binder) {
        super.bindView(recyclerView, binder);
        // Clicks anywhere in the voice container go to the view model along with the row's
        // message.
        binder.bindViewEvent(R.id.layout_voice_content_container, "view_ev_play_or_pause_voice_message", ViewEventWrappers.CLICK, getViewModel());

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
        // ImageSwitcher.setImageResource loads the image into the next view and then switches to
        // it, so the white tint is applied to that next view first.
        ImageView nextView = (ImageView) view.getNextView();
        nextView.setColorFilter(view.getResources().getColor(R.color.tintWhite));
        view.setImageResource(value ? R.drawable.ic_pause_black : R.drawable.ic_play_black);
    }

    @Override
    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binder, ChatMessage msg, int position) {
        super.bindData(recyclerView, binder, msg, position);
        // The duration is divided by 1000 as a float and rounded up. For example, 1200 gives 2 and
        // 3000 gives 3; without the float cast, integer division would give 1 for 1200.
        int duration = (int) Math.ceil(((float) ((ChatMessage.VoiceContent) msg.getMsgContentAs()).duration) / 1000);
        String url = ((ChatMessage.VoiceContent) msg.getMsgContentAs()).url;
        // A null URL becomes an empty string so the endsWith check below cannot be called on null.
        url = url == null ? "" : url;

        VoiceMessagePlayable playing = getViewModel().getCurrentPlayingVoiceMessage();
        boolean isPlaying = false;
        // This row counts as playing only while playback is active and the playing item's playId
        // is a suffix of this message's URL.
        if (playing != null && playing.playing() && url.endsWith(playing.playId())) {
            isPlaying = true;
        }

        binder.setData(R.id.tv_content, ChatNavigator.getVoiceContentText(duration, null));
        binder.setData(R.id.tv_duration, String.format("%ss", duration));
        binder.setData(R.id.imgs_play, isPlaying);
        // Progress is shown only for the playing row, and every other row gets 0. Here playing is
        // non-null whenever isPlaying is true.
        binder.setData("key_voice_message_progress", isPlaying ? playing.progress() : 0);
    }

    /**
     * Together with OutgoingVoiceBinding's test, this gives each voice message to exactly one
     * binder, depending on isItMe.
     */
    private boolean isIncomingVoice(ChatMessage msg) {
        return msg.msgType == 2 && !getViewModel().isItMe(msg.sender);

    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller<ChatMessage> getDataTypeTeller() {
        return msg -> isIncomingVoice(msg);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_chat_message_item_incoming_voice;
    }
}
