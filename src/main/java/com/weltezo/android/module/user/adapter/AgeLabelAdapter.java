/*
 * Shows age labels as rounded RecyclerView items whose background and text colour follow each
 * AgeLabel's selected flag. Selection is stored on the AgeLabel objects: setSelectedById changes
 * the flag on the first item with a matching id and passes that item to updateItem. A click
 * reports the bound position and label to the base class's onItemClickListener, and the adapter
 * does not change selection itself.
 */
package com.weltezo.android.module.user.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.module.user.pojo.AgeLabel;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.widget.BaseRecyclerAdapter;

public class AgeLabelAdapter extends BaseRecyclerAdapter<AgeLabel> {

    public AgeLabelAdapter(Context context) {
        super(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, because RecyclerView
        // attaches it.
        View view = LayoutInflater.from(context).inflate(R.layout.item_age_label, parent, false);
        return new AgeLabelHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Holders of any other type are left unbound.
        if (holder instanceof AgeLabelHolder) {
            ((AgeLabelHolder) holder).bind(position, getItem(position));
        }
    }

    /**
     * 操作选中效果
     * @param labelId 标签id
     * @param value 新的选中效果
     */
    public void setSelectedById(int labelId, boolean value) {
        // The size is read once and the scan is linear. It stops at the first id match, so later
        // duplicates keep their old flag, and an unknown id changes nothing.
        int length = getData().size();
        for(int i=0; i < length; i++) {
            AgeLabel item = getItem(i);
            if (item.id == labelId) {
                item.selected = value;
                updateItem(item);
                return;
            }
        }
    }


    class AgeLabelHolder extends RecyclerView.ViewHolder {

        /**
         * Colours are resolved once per holder from the application context, not on every bind.
         */
        @ColorInt private int grayColor = ContextCompat.getColor(AppContext.getContext(), R.color.colorGray);
        @ColorInt private int primaryTextColor = ContextCompat.getColor(AppContext.getContext(), R.color.textColorPrimary);
        /**
         * The same 20dp radius is used for both backgrounds, so selected and unselected items keep
         * the same shape.
         */
        private int radius = ScreenUtils.dpToPx(20.0F);
        private TextView label;

        public AgeLabelHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.tv_age_label);
        }

        public void bind(int position, AgeLabel tag) {
            // A null item leaves the recycled view showing whatever it showed before.
            if (tag == null) { return; }
            if (tag.selected) {    // 选中
                itemView.setBackground(DrawableUtils.createGradientDrawable(radius));
                label.setTextColor(Color.WHITE);
            } else {
                itemView.setBackground(DrawableUtils.createSolidDrawable(grayColor, (float) radius));
                label.setTextColor(primaryTextColor);
            }
            label.setText(tag.label);
            // The position is captured at bind time, so a click reports the position of the last
            // bind.
            itemView.setOnClickListener(v -> onItemClick(position, tag, v));
        }

        private void onItemClick(int position, AgeLabel tag, View view) {
            if (onItemClickListener != null) {
                // Despite its name, setOnItemClickListener is the callback being invoked here.
                onItemClickListener.setOnItemClickListener(itemView, position, tag);
            }
        }
    }
}
