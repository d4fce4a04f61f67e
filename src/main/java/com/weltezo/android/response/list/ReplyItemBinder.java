/*
 * Binds one reply row inside a response's nested reply list. A reply with no audio URL shows only
 * its text; a reply with audio shows a layout with a Lottie play-state animation, a duration
 * countdown, a caption and a progress bar. The animation and progress values are keyed by the view
 * model's PROP_REPLY_ITEM_ANIMATE and PROP_REPLY_ITEM_PROGRESS properties, so the view model's
 * playback callbacks can refresh them for a single reply. Taps on the audio area are forwarded to
 * the same view model as reply click events.
 */
package com.weltezo.android.response.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.wrapper.ViewEventWrappers;

import com.airbnb.lottie.LottieAnimationView;
import com.weltezo.android.R;
import com.weltezo.android.polo.ReplyItem;
import com.weltezo.android.util.TimeFormatter;
import com.weltezo.android.widget.lottie.AnimationStateListener;

public class ReplyItemBinder extends RecyclerViewBinder<ReplyItem> {

    /**
     * Target for the reply click events wired in bindView. UserResponseBinder passes in its own
     * view model, so reply taps and response taps reach one handler object.
     */
    private ResponseListViewModel viewModel;

    public ReplyItemBinder(ResponseListViewModel vm) {
        viewModel = vm;
    }

    @Override
    protected void bindView(RecyclerView rv, RecyclerViewBinding.ItemViewBinding vib) {
        LottieAnimationView aniIndicator = vib.getItemView().findViewById(R.id.iv_audio_animate);
        TextView tvAudText = vib.getItemView().findViewById(R.id.tv_audio_text);
        // The caption under the audio bar is forced visible once per created view; bindData only
        // toggles the outer audio and text containers.
        tvAudText.setVisibility(View.VISIBLE);
        vib.bind(ResponseListViewModel.PROP_REPLY_ITEM_ANIMATE, new ValueBinding<>(aniIndicator, new ValueBinding.ValueConsumer<LottieAnimationView, Integer>() {

            // Holds the last state this consumer applied. It starts at 2, so an incoming state of
            // 2 on the first bind is skipped rather than applied.
            private int lastState = 2;

            @Override
            public void consume(LottieAnimationView view, Integer ps) {
                applyAnimateState(view, ps);
            }

            public void applyAnimateState(LottieAnimationView aniIndicator, Integer ps) {
                // Null states are ignored. A state equal to the last applied one is skipped, so
                // pushing the same play state again does not reapply the animation.
                if (ps != null && lastState != ps) {
                    lastState = ps;
                    AnimationStateListener.applyState(aniIndicator, ps);
                }
            }
        }));

        // The progress bar is driven by PROP_REPLY_ITEM_PROGRESS, which the view model refreshes
        // for just this reply's index whenever the current playable changes.
        vib.bind(ResponseListViewModel.PROP_REPLY_ITEM_PROGRESS, new ValueBinding<>(vib.getItemView().findViewById(R.id.pb_audio), new ValueBinding.ValueConsumer<ProgressBar, Integer>() {

            @Override
            public void consume(ProgressBar view, Integer progress) {
                applyProgress(view, progress);
            }

            public void applyProgress(ProgressBar progressBar, Integer progress) {
                progressBar.setProgress(progress);
            }
        }));

        // A tap on the audio container is delivered to the view model as
        // VIEW_EVENT_REPLY_ITEM_CLICK, which it routes to onReplyItemPlayPauseClick for this
        // ReplyItem.
        vib.bindViewEvent(R.id.ll_reply_audio, ResponseListViewModel.VIEW_EVENT_REPLY_ITEM_CLICK, ViewEventWrappers.CLICK, viewModel);
    }

    @Override
    protected void bindData(RecyclerView rv, RecyclerViewBinding.ItemDataBinding idb, ReplyItem replyItem, int pos) {
        View itemView = idb.getItemView();
        ViewGroup layoutAudio = itemView.findViewById(R.id.audio_item);
        TextView tvContent = itemView.findViewById(R.id.tv_reply_content);

        // A null or empty audioUrl selects the text-only form, and replyText goes to
        // tv_reply_content. Otherwise the same text is shown as the audio caption.
        if (replyItem.audioUrl == null || replyItem.audioUrl.isEmpty()) {
            layoutAudio.setVisibility(View.GONE);
            tvContent.setVisibility(View.VISIBLE);
            idb.setData(R.id.tv_reply_content, replyItem.replyText);
        } else {
            layoutAudio.setVisibility(View.VISIBLE);
            tvContent.setVisibility(View.GONE);
            // Play state and progress are set through the property keys rather than view ids, so
            // they reach the consumers registered in bindView.
            idb.setData(ResponseListViewModel.PROP_REPLY_ITEM_ANIMATE, replyItem.getPlayState());
            idb.setData(R.id.tv_audio_play_duration, TimeFormatter.formatCountdownSeconds(replyItem.audioDuration));
            idb.setData(R.id.tv_audio_text, replyItem.replyText);
            idb.setData(ResponseListViewModel.PROP_REPLY_ITEM_PROGRESS, replyItem.audioProgress);
        }
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller<?> getDataTypeTeller() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.user_reply_list_item;
    }
}
