/*
 * Binds one response card on the list page: the title, the replier's avatar and author line, an
 * expand/collapse button, and a nested RecyclerView of the response's replies rendered by
 * ReplyItemBinder. Expand, reply, more and avatar taps are routed to the shared
 * ResponseListViewModel as view events, where they change the item or fire VM events. The nested
 * list is fed from userReplyList, which the view model trims to two entries and refills on expand.
 */
package com.weltezo.android.response.list;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.wrapper.ViewEventWrappers;

import com.weltezo.android.R;
import com.weltezo.android.discover.DiscoverFormatter;
import com.weltezo.android.polo.UserResponse;
import com.weltezo.android.valuebinding.UserAvatarBinding;

public class UserResponseBinder extends RecyclerViewBinder<UserResponse> {

    private ResponseListViewModel viewModel;

    public UserResponseBinder(ResponseListViewModel vm) {
        viewModel = vm;
    }

    @Override
    protected void bindView(RecyclerView rv, RecyclerViewBinding.ItemViewBinding vib) {
        Context ctx = rv.getContext();
        // The divider is a transparent shape whose intrinsic height is reply_list_divider_space.
        // It only adds vertical spacing between replies and draws nothing visible.
        DividerItemDecoration d = new DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL);
        ShapeDrawable sd = new ShapeDrawable();
        sd.getPaint().setColor(Color.TRANSPARENT);
        sd.setIntrinsicHeight(ctx.getResources().getDimensionPixelSize(R.dimen.reply_list_divider_space));
        d.setDrawable(sd);

        // The nested reply list is bound under PROP_REPLY_ITEM_LIST. That is the same key the view
        // model's UpdateSingle updates target, so playback progress and play state can reach one
        // reply in this card. The view model is passed on so reply taps reach it too.
        vib.bind(ResponseListViewModel.PROP_REPLY_ITEM_LIST, new RecyclerViewBinding.Builder().setRecyclerView(vib.getItemView().findViewById(R.id.rv_user_reply_list))
                .setItemDecoration(d).setLayoutManager(new LinearLayoutManager(rv.getContext(), LinearLayoutManager.VERTICAL, false)).addItemBinder(new ReplyItemBinder(viewModel)).build());
        vib.bind(R.id.iv_avatar_icon, new UserAvatarBinding((ImageView) vib.getItemView().findViewById(R.id.iv_avatar_icon)));
        // Each tap is sent as a list-item event to the view model, which calls the matching onItem
        // handler with this row's position and UserResponse.
        vib.bindViewEvent(R.id.tv_expand_left_replies, ResponseListViewModel.VIEW_EVENT_ITEM_EXPAND_BTN_CLICK, ViewEventWrappers.CLICK, viewModel);
        vib.bindViewEvent(R.id.ll_reply_btn_layout, ResponseListViewModel.VIEW_EVENT_ITEM_REPLY_BTN_CLICK, ViewEventWrappers.CLICK, viewModel);
        vib.bindViewEvent(R.id.iv_more, ResponseListViewModel.VIEW_EVENT_ITEM_MORE_CLICK, ViewEventWrappers.CLICK, viewModel);
        vib.bindViewEvent(R.id.iv_avatar_icon, ResponseListViewModel.VIEW_EVENT_ITEM_AVATAR_ICON_CLICK, ViewEventWrappers.CLICK, viewModel);
    }

    @Override
    protected void bindData(RecyclerView rv, RecyclerViewBinding.ItemDataBinding idb, UserResponse t, int pos) {
        idb.setData(R.id.tv_title, t.publishTitle);
        // Only the replies currently in userReplyList are shown; replies parked in
        // shrinkReplyItems stay hidden until the view model expands the item.
        idb.setData(ResponseListViewModel.PROP_REPLY_ITEM_LIST, t.userReplyList);
        idb.setData(R.id.iv_avatar_icon, t.replierUserInfo);
        idb.setData(R.id.tv_user_name_and_time, DiscoverFormatter.formatAuthorLine(t.replierUserInfo, t.latestReplyTime));
        TextView tvExpendBtn = idb.getItemView().findViewById(R.id.tv_expand_left_replies);
        // The button shows when the total count exceeds the two replies kept visible. State 1
        // offers collapse; otherwise the label includes the total, for example 5 with a count of
        // 5. A count of 2 or less hides the button.
        if (t.userReplyCount > 2) {
            tvExpendBtn.setVisibility(View.VISIBLE);
            if(t.replyExpandState==1){
                tvExpendBtn.setText("收起全部回应");
            }else {
                tvExpendBtn.setText(String.format("展开全部%d条回应", t.userReplyCount));
            }
        }else {
            tvExpendBtn.setVisibility(View.GONE);
        }
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller<?> getDataTypeTeller() {
        return null;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.response_list_item;
    }

}
