/*
 * A pager adapter that inflates one item_register_user_mask view per Mask and fills in the name,
 * description and image from the mask's maskRes. createItemView only inflates, and bindItemView
 * looks up the child views and sets their data.
 */
package com.weltezo.android.module.user.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.weltezo.android.R;
import com.weltezo.android.module.user.pojo.Mask;
import com.weltezo.android.widget.ListPagerAdapter;

import java.util.List;

public class MaskAdapter extends ListPagerAdapter<Mask>  {
    protected LayoutInflater inflater;

    public MaskAdapter(Context context, List<Mask> dataList) {
        super(context, dataList);
        // Created once from the constructor context and reused for every page.
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    protected View createItemView(@NonNull ViewGroup parent, int viewType) {
        // Not attached to the parent here.
        View view = inflater.inflate(R.layout.item_register_user_mask, parent, false);
        return view;
    }

    @Override
    protected void bindItemView(View view, Mask data, int position) {
        TextView mMaskName;
        TextView mMaskDesc;
        ImageView mMaskImg;

        // Child views are looked up again on every bind because no holder caches them. The name
        // goes into the view with id tv_voice_name.
        mMaskName = view.findViewById(R.id.tv_voice_name);
        mMaskDesc = view.findViewById(R.id.tv_mask_desc);
        mMaskImg = view.findViewById(R.id.iv_mask);

        // data.maskRes must be non-null. mMaskDrawable is used as a drawable resource id.
        mMaskName.setText(data.maskRes.mName);
        mMaskDesc.setText(data.maskRes.mDesc);
        mMaskImg.setImageResource(data.maskRes.mMaskDrawable);
    }
}
