/*
 * Binds published material items to item_public_shuoshuo_response cells, showing the topic title,
 * the author avatar, the author nickname and a play state. A click on the avatar mask is sent to
 * PublicRecordViewModel as view_ev_play_shuoshuo_audio. The play-state value that comes back under
 * vm_ev_play_shuoshuo_audio_state swaps the play and pause icons, starts or stops the rotating
 * background, and schedules the play button to hide two seconds later. getDataTypeTeller supplies
 * isVideo, which tests whether type == 1.
 */
package com.weltezo.android.module.shuoshuo.adapter;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.wrapper.ViewEventWrappers;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.module.shuoshuo.viewmodel.PublicRecordViewModel;
import com.weltezo.android.polo.ShuoshuoMaterialInfo;
import com.weltezo.android.valuebinding.UserAvatarBinding;
import com.weltezo.android.widget.RotateBackground;

public class PublicResponseAdapter extends RecyclerViewBinder<ShuoshuoMaterialInfo> {

    private PublicRecordViewModel viewModel;

    public PublicResponseAdapter(PublicRecordViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void bindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        // Cancels any hide already posted through AppContext before this cell's button is assigned
        // to playButton.
        AppContext.removeCallbacks(hideRunnable);
        // Keyed by view id, so the author info that bindData sets under R.id.response_mask reaches
        // this UserAvatarBinding.
        itemViewBinding.bind(R.id.response_mask, new UserAvatarBinding((ImageView) itemViewBinding.getView(R.id.response_mask)));

        RotateBackground rotateBackground = (RotateBackground) itemViewBinding.getView(R.id.rotate_background);

        // Assigned for each newly created cell view, so this field, and hideRunnable with it,
        // refer to the button of the cell this adapter created most recently.
        playButton = (ImageView) itemViewBinding.getView(R.id.play_btn);
        // Both icons are tinted white with SRC_ATOP and given an alpha of 127 out of 255, about
        // half opacity. They are created once per cell view and reused by every consume call.
        Drawable pause = ContextCompat.getDrawable(AppContext.getContext(), R.drawable.ic_pause_black);
        pause.setColorFilter(ContextCompat.getColor(AppContext.getContext(), android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        pause.setAlpha(127);

        Drawable play = ContextCompat.getDrawable(AppContext.getContext(), R.drawable.ic_play_black);
        play.setColorFilter(ContextCompat.getColor(AppContext.getContext(), android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        play.setAlpha(127);

        itemViewBinding.bind("vm_ev_play_shuoshuo_audio_state",
                new ValueBinding<>(playButton, new ValueBinding.ValueConsumer<ImageView, Boolean>() {
                    @Override
                    public void consume(ImageView playBtn, Boolean isPlaying) {
                        // Each state change cancels the pending hide and posts a new one below, so
                        // the button hides 2000 ms after the last change, not the first.
                        AppContext.removeCallbacks(hideRunnable);
                        playBtn.setImageDrawable(isPlaying ? pause : play);
                        // Playing shows the pause icon and a visible, rotating background; stopped
                        // shows the play icon, stops the rotation and hides the background.
                        if (isPlaying) {
                            rotateBackground.start();
                            rotateBackground.setVisibility(View.VISIBLE);
                        } else {
                            rotateBackground.stop();
                            rotateBackground.setVisibility(View.GONE);
                        }
                        AppContext.postDelayed(hideRunnable, 2000L);
                    }
                }));

        // Clicks on the avatar mask, not on the play button, are what reach the view model.
        itemViewBinding.bindViewEvent(R.id.response_mask, "view_ev_play_shuoshuo_audio",
                ViewEventWrappers.CLICK, viewModel);
    }

    private ImageView playButton;
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            // playButton stays null until the first cell view has been created.
            if (playButton != null) playButton.setVisibility(View.GONE);
        }
    };

    @Override
    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, ShuoshuoMaterialInfo item, int position) {
        itemDataBinding.setData(R.id.response_topic_title, item.talkMaterialInfo.hashTagName);
        itemDataBinding.setData(R.id.response_mask, item.talkMaterialInfo.publishAuthorInfo);
        // The item's playing() value feeds the consumer bound under the same key in bindView.
        itemDataBinding.setData("vm_ev_play_shuoshuo_audio_state", item.talkMaterialInfo.playing());

        // The name view is only set when author info exists; otherwise this method leaves the view
        // as it was.
        if (item.talkMaterialInfo.publishAuthorInfo != null) {
            itemDataBinding.setData(R.id.name, item.talkMaterialInfo.publishAuthorInfo.nickName);
        }
    }

    /**
     * getDataTypeTeller passes this test, a check for type == 1, to the binding.
     */
    private static boolean isVideo(ShuoshuoMaterialInfo item) {
        return item.type == 1;
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller<ShuoshuoMaterialInfo> getDataTypeTeller() {
        return PublicResponseAdapter::isVideo;
    }


    @Override
    public int getLayoutResId() {
        return R.layout.item_public_shuoshuo_response;
    }

}
