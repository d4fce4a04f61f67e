/*
 * Binds topic follow-up items to item_public_shuoshuo_topic_follow_up cells, showing the hashtag
 * name, the read text and a month and day stamp. The stamp comes from the current calendar at bind
 * time, not from the item. getDataTypeTeller supplies isTopic, which tests whether type == 6.
 */
package com.weltezo.android.module.shuoshuo.adapter;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.module.shuoshuo.viewmodel.PublicRecordViewModel;
import com.weltezo.android.polo.ShuoshuoMaterialInfo;

import java.util.Calendar;
import java.util.Locale;

public class TopicFollowUpAdapter extends RecyclerViewBinder<ShuoshuoMaterialInfo> {

    private PublicRecordViewModel viewModel;

    public TopicFollowUpAdapter(PublicRecordViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void bindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding itemViewBinding) {
    }


    @Override
    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding itemDataBinding, ShuoshuoMaterialInfo item, int position) {
        itemDataBinding.setData(R.id.topic_content_title, item.talkMaterialInfo.hashTagName);
        itemDataBinding.setData(R.id.topic_content, item.talkMaterialInfo.readText);

        // Calendar.MONTH counts from 0, hence the + 1: a bind in March reads 2 and formats 3 into
        // shuoshuo_record_month. The day is padded to two digits, so the 5th gives "05".
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale.
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String monthStr = String.format(Locale.ENGLISH, AppContext.getContext().getString(R.string.shuoshuo_record_month), month + 1);
        String dayStr = String.format(Locale.ENGLISH, "%1$02d", day);
        itemDataBinding.setData(R.id.month, monthStr);
        itemDataBinding.setData(R.id.day, dayStr);
    }

    private static boolean isTopic(ShuoshuoMaterialInfo item) {
        // getDataTypeTeller passes this test, a check for type == 6, to the binding.
        return item.type == 6;
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller<ShuoshuoMaterialInfo> getDataTypeTeller() {
        return TopicFollowUpAdapter::isTopic;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.item_public_shuoshuo_topic_follow_up;
    }

}
