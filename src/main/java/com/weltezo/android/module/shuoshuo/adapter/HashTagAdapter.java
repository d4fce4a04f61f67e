/*
 * Binds hashtag entries to item_shuoshuo_edit_hash_tag cells. bindData inserts the tag name into
 * the shuoshuo_edit_hash_tag_content string and pushes the selection flag. The consumer set up in
 * bindView switches both the cell background and the name's text color, so the two always change
 * together.
 */
package com.weltezo.android.module.shuoshuo.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.module.shuoshuo.viewmodel.ShuoshuoEditViewModel;
import com.weltezo.android.polo.RecordHashTagInfo;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;

public class HashTagAdapter extends RecyclerViewBinder<RecordHashTagInfo> {

    private ShuoshuoEditViewModel viewModel;

    public HashTagAdapter(ShuoshuoEditViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void bindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        View itemView = itemViewBinding.getView(R.id.item_view);
        // Captured by the consumer below, so it recolors the name view of the same cell whose
        // background that consumer changes.
        TextView name = (TextView) itemViewBinding.getView(R.id.name);
        itemViewBinding.bind("prop_hash_tag_selected_update",
                new ValueBinding<>(itemView, new ValueBinding.ValueConsumer<View, Boolean>() {
                    @Override
                    public void consume(View view, Boolean selected) {
                        // Selected: gradient background with 10dp corners and white text.
                        // Unselected: solid black_06_p background with 10dp corners and
                        // textColPrimaryGray text. Both branches set both properties, so a reused
                        // cell never keeps a look from the other state; unboxing a null flag would
                        // throw.
                        if (selected) {
                            view.setBackground(DrawableUtils.createGradientDrawable(ScreenUtils.dpToPx(10.0F)));
                            name.setTextColor(ContextCompat.getColor(AppContext.getContext(), android.R.color.white));
                        } else {
                            view.setBackground(DrawableUtils.createSolidDrawable(ContextCompat.getColor(AppContext.getContext(), R.color.black_06_p), ScreenUtils.dpToPx(10.0F)));
                            name.setTextColor(ContextCompat.getColor(AppContext.getContext(), R.color.textColPrimaryGray));
                        }
                    }
                }));
    }


    @Override
    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, RecordHashTagInfo item, int position) {
        // String.format uses the default locale here, and the resource needs a placeholder that
        // accepts the name as a string.
        itemDataBinding.setData(R.id.name, String.format(AppContext.getContext().getString(R.string.shuoshuo_edit_hash_tag_content), item.name));
        itemDataBinding.setData("prop_hash_tag_selected_update", item.isSelected);
    }


    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller<RecordHashTagInfo> getDataTypeTeller() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_shuoshuo_edit_hash_tag;
    }

}
