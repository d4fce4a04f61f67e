/*
 * Binds text messages from other users, meaning msgType 1 messages whose sender the view model's
 * isItMe does not recognize. The avatar and profile click come from the base class. This class
 * adds the text content and a long-press copy menu on it.
 */
package com.weltezo.android.message.view.chatitem;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.wrapper.ViewEventWrappers;

import com.weltezo.android.R;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.viewmodel.ChatViewModel;

public class IncomingTextBinding extends BaseChatMessageBinding {

    public IncomingTextBinding(ChatViewModel viewModel) {
        super(viewModel);
    }

    @Override
    protected void bindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binder) {
        super.bindView(recyclerView, binder);
        // A new, stateless CopyMessageHandler is created each time an item view is set up.
        binder.bindViewEvent(R.id.tv_content, "", ViewEventWrappers.LONG_CLICK, new CopyMessageHandler());
    }

    @Override
    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binder, ChatMessage msg, int position) {
        super.bindData(recyclerView, binder, msg, position);
        // The cast relies on the type teller, which only claims msgType 1 messages.
        binder.setData(R.id.tv_content, ((ChatMessage.TextContent) msg.getMsgContentAs()).text);
    }

    /**
     * This test is the same as OutgoingTextBinding's with the sender check negated, so each text
     * message matches exactly one of the two binders.
     */
    private boolean isIncomingText(ChatMessage msg) {
        return msg.msgType == 1 && !getViewModel().isItMe(msg.sender);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller<ChatMessage> getDataTypeTeller() {
        return msg -> isIncomingText(msg);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_chat_message_item_incoming_text;
    }
}
