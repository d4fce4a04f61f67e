/*
 * Binds topic rows in a RecyclerView. Each row shows the item's hashtag name and a month/day
 * label. The type teller claims only items of type 5 or 100; 100 is the type
 * ShuoshuoMaterialListModel gives its locally built default item.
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

/**
 * 素材话题
 */
public class MaterialTopicItemBinding extends RecyclerViewBinder<ShuoshuoMaterialInfo> {

    public MaterialTopicItemBinding(PublicRecordViewModel topicMaterialListModel) {
        this.viewModel = topicMaterialListModel;
    }

    private PublicRecordViewModel viewModel;

    @Override
    public int getLayoutResId() {
        return R.layout.item_public_shuoshuo_topic;
    }

    @Override
    protected void bindView(RecyclerView rv, RecyclerViewBinding.ItemViewBinding vb) {

    }

    @Override
    protected void bindData(
            RecyclerView rv, RecyclerViewBinding.ItemDataBinding db, ShuoshuoMaterialInfo item, int position) {
        // Expects talkMaterialInfo to be set; if it is null, this line throws.
        db.setData(R.id.topic_title, item.talkMaterialInfo.hashTagName);

        // The date is the device's current date at bind time, not a value taken from the item, so
        // every bound row shows the same month and day.
        Calendar calendar = Calendar.getInstance();
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, hence the +1: in March MONTH is 2, so the month string is
        // formatted with 3.
        String monthStr = String.format(Locale.ENGLISH, AppContext.getContext().getString(R.string.shuoshuo_record_month), month + 1);
        // The day is zero-padded to two digits: 7 becomes 07, and 23 stays 23.
        String dayStr = String.format(Locale.ENGLISH, "%1$02d", day);
        db.setData(R.id.month, monthStr);
        db.setData(R.id.day, dayStr);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller<ShuoshuoMaterialInfo> getDataTypeTeller() {
        return data -> isTopicMaterial(data);
    }

    private static boolean isTopicMaterial(ShuoshuoMaterialInfo data) {
        return data.type == 5 || data.type == 100;
    }

}
