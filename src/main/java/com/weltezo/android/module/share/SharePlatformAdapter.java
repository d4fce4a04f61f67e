/*
 * Draws one share-platform cell in the item_sahre layout: bindData copies the PlatformInfo's icon
 * resource into iv_platform and its title into tv_platform. bindView attaches nothing, and no data
 * type teller is supplied.
 */
package com.weltezo.android.module.share;

import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.R;

public class SharePlatformAdapter extends RecyclerViewBinder<PlatformInfo> {

    /**
     * Both views are set on every bind, so a reused cell never keeps the icon or title of the
     * platform it showed before.
     */
    @Override
    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, PlatformInfo item, int position) {
        ((ImageView) itemDataBinding.getView(R.id.iv_platform)).setImageResource(item.iconResId);
        itemDataBinding.setData(R.id.tv_platform, item.title);
    }

    @Override
    protected void bindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {

    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller<?> getDataTypeTeller() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_sahre;
    }
}
