/*
 * Binds effect entries to item_shuoshuo_edit_effect cells: the name as text, the icon resolved
 * from the item's resource id into a Drawable, and the selection flag through a keyed consumer set
 * up once in bindView. That consumer gives a selected cell a black_06_p background with 10dp
 * rounded corners and clears the background otherwise.
 */
package com.weltezo.android.module.shuoshuo.adapter;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.module.shuoshuo.viewmodel.ShuoshuoEditViewModel;
import com.weltezo.android.polo.EffectItemInfo;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;

public class EffectAdapter extends RecyclerViewBinder<EffectItemInfo> {

    private ShuoshuoEditViewModel viewModel;

    public EffectAdapter(ShuoshuoEditViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void bindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
        View itemView = itemViewBinding.getView(R.id.item_view);
        // The key must equal the one bindData sets, or the highlight is never updated. Setting a
        // null background removes a highlight left from an earlier item in a reused cell, and
        // unboxing a null flag would throw.
        itemViewBinding.bind("prop_effect_selected_update",
                new ValueBinding<View, Boolean>(itemView, new ValueBinding.ValueConsumer<View, Boolean>() {
                    @Override
                    public void consume(View view, Boolean is) {
                        Drawable bg = is ? DrawableUtils.createSolidDrawable(ContextCompat.getColor(AppContext.getContext(), R.color.black_06_p), ScreenUtils.dpToPx(10.0F)) : null;
                        view.setBackground(bg);
                    }
                }));
    }


    @Override
    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, EffectItemInfo item, int position) {
        itemDataBinding.setData(R.id.name, item.name);
        // The resource id is turned into a Drawable with the RecyclerView's context on every bind,
        // so iconResId must name a valid drawable.
        itemDataBinding.setData(R.id.icon, ContextCompat.getDrawable(recyclerView.getContext(), item.iconResId));
        itemDataBinding.setData("prop_effect_selected_update", item.isSelected);
    }


    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller<EffectItemInfo> getDataTypeTeller() {
        // No type teller is supplied for this binder.
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_shuoshuo_edit_effect;
    }

}
