/*
 * Binds background-music entries to item_shuoshuo_edit_bgm cells. bindView attaches three keyed
 * value consumers to a cell's views once. Each time the cell shows a RecordBgMusicInfo, bindData
 * pushes the item's selection flag, download progress and download state through those keys, along
 * with the plain name and icon values. The state consumer decides whether the status icon and the
 * progress cover are visible, while the progress consumer only sets the cover's clip level.
 */
package com.weltezo.android.module.shuoshuo.adapter;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.module.shuoshuo.viewmodel.ShuoshuoEditViewModel;
import com.weltezo.android.polo.RecordBgMusicInfo;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;

/**
 * Background-music cell. Its three property keys must match between bindView and bindData,
 * or the values are never delivered.
 */
public class BgmAdapter extends RecyclerViewBinder<RecordBgMusicInfo> {

    private ShuoshuoEditViewModel viewModel;

    public BgmAdapter(ShuoshuoEditViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void bindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        View itemView = itemViewBinding.getView(R.id.item_view);
        // A selected cell gets a black_06_p background with 10dp rounded corners; an unselected
        // cell gets a null background, which clears a highlight left in a reused cell. The Boolean
        // is unboxed, so a null value would throw.
        itemViewBinding.bind("prop_bgm_selected_update",
                new ValueBinding<>(itemView, new ValueBinding.ValueConsumer<View, Boolean>() {
                    @Override
                    public void consume(View view, Boolean is) {
                        Drawable bg = is ? DrawableUtils.createSolidDrawable(ContextCompat.getColor(AppContext.getContext(), R.color.black_06_p), ScreenUtils.dpToPx(10.0F)) : null;
                        view.setBackground(bg);
                    }
                }));

        ImageView statusIcon = (ImageView) itemViewBinding.getView(R.id.status_icon);
        itemViewBinding.bind("prop_bgm_download_state_update",
                new ValueBinding<>(statusIcon, new ValueBinding.ValueConsumer<ImageView, Integer>() {
                    @Override
                    public void consume(ImageView view, Integer state) {
                        // States 2 and 3 each show the status icon with their own image and
                        // background. Any other value hides both the icon and the progress cover;
                        // for example, a cell that showed state 3 and is rebound with state 0
                        // loses both views. The switch unboxes the Integer, so a null state
                        // throws.
                        switch (state) {
                            case 2:
                                view.setImageDrawable(ContextCompat.getDrawable(AppContext.getContext(), R.drawable.icon_bgm_download_retry));
                                view.setBackground(ContextCompat.getDrawable(AppContext.getContext(), R.drawable.shuoshuo_bgm_progress_cover_retry_bg));
                                view.setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                view.setImageDrawable(ContextCompat.getDrawable(AppContext.getContext(), R.drawable.icon_bgm_downloading));
                                view.setBackground(ContextCompat.getDrawable(AppContext.getContext(), R.drawable.shuoshuo_bgm_progress_cover_bg));
                                view.setVisibility(View.VISIBLE);
                                break;
                            default:
                                view.setVisibility(View.GONE);
                                itemViewBinding.getView(R.id.progress_cover).setVisibility(View.GONE);
                                break;
                        }
                    }
                }));

        ImageView progressCover = (ImageView) itemViewBinding.getView(R.id.progress_cover);
        itemViewBinding.bind("prop_bgm_download_progress_update",
                new ValueBinding<>(progressCover, new ValueBinding.ValueConsumer<ImageView, Integer>() {
                    @Override
                    public void consume(ImageView view, Integer progress) {
                        // The cover's drawable must be a ClipDrawable or this cast throws. Clip
                        // levels run from 0 to 10000, so a progress of 0 to 100 is scaled by 100:
                        // a progress of 45 gives level 4500 and reveals 45 percent of the image.
                        ClipDrawable clipDrawable = (ClipDrawable) ((ImageView) view).getDrawable();
                        clipDrawable.setLevel(progress * 100);
                    }
                }));
    }


    @Override
    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, RecordBgMusicInfo item, int position) {
        // All five values are set on every bind, so a reused cell takes every displayed property
        // from the new item. Name and icon are keyed by view id and need no consumer in bindView.
        itemDataBinding.setData(R.id.name, item.title);
        itemDataBinding.setData(R.id.icon, item.iconUrl);
        itemDataBinding.setData("prop_bgm_selected_update", item.isSelected);
        itemDataBinding.setData("prop_bgm_download_progress_update", item.downloadProgress);
        itemDataBinding.setData("prop_bgm_download_state_update", item.downloadState);
    }


    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller<RecordBgMusicInfo> getDataTypeTeller() {
        // No type teller is supplied for this binder.
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_shuoshuo_edit_bgm;
    }

}
