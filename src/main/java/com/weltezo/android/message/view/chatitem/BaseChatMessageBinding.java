/*
 * Base binder for message rows from other users. It binds the avatar image from the view model's
 * session avatar icon number, which MaskUtils maps to a drawable. It also routes avatar clicks
 * back to this binder, which opens the sender's profile. Subclasses call super.bindView and
 * super.bindData first, then add their own content views.
 */
package com.weltezo.android.message.view.chatitem;

import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.wrapper.ViewEventWrappers;

import com.weltezo.android.R;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.viewmodel.ChatViewModel;
import com.weltezo.android.util.IntentNavigator;
import com.weltezo.android.util.MaskUtils;

public abstract class BaseChatMessageBinding extends RecyclerViewBinder<ChatMessage> implements ListItemViewEventHandler {
    /**
     * Shared with subclasses through getViewModel; it supplies the avatar icon for every row and
     * the current-user check that subclasses use.
     */
    private ChatViewModel viewModel;

    /**
     * Receives avatar clicks with the row's ChatMessage as dataItem and the clicked view as
     * eventContext.
     */
    @Override
    public void onListItemViewEvent(String eventApi, int bindingId, Object dataItem, Object eventContext) {
        openSenderProfile(eventApi, bindingId, (ChatMessage) dataItem, eventContext);
    }

    public BaseChatMessageBinding(ChatViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void bindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binder) {
        binder.bind(R.id.iv_avatar_icon, new ValueBinding<ImageView, Integer>(binder.getItemView().findViewById(R.id.iv_avatar_icon),
                (view, value) -> {
                    setAvatarIcon(view, value);
                }));
        // The event name is empty because the click is handled directly by this binder rather than
        // forwarded to a view model.
        binder.bindViewEvent(R.id.iv_avatar_icon, "",
                ViewEventWrappers.CLICK, this);
    }

    private static void setAvatarIcon(ImageView view, Integer value) {
        view.setImageResource(MaskUtils.getMaskDrawable(value));
    }

    @Override
    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binder, ChatMessage item, int position) {
        // Every incoming row gets the same icon, the chat session's, rather than one stored per
        // message.
        binder.setData(R.id.iv_avatar_icon, viewModel.getChatSessionAvatarIcon());
    }

    public void openSenderProfile(String eventApi, int bindingId, ChatMessage item, Object eventContext) {
        // The clicked view is used only for its Context; the profile is looked up by the message's
        // sender id.
        IntentNavigator.openUserById(((View) eventContext).getContext(), item.sender);
    }

    protected ChatViewModel getViewModel() {
        return viewModel;
    }
}
