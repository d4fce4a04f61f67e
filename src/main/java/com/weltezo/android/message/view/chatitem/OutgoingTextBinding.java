/*
 * Binds text messages sent by the current user, meaning msgType 1 messages whose sender passes the
 * view model's isItMe check. The send state, error panel and resend tap come from the outgoing
 * base class. This class adds the text content and a long-press copy menu on it.
 */
package com.weltezo.android.message.view.chatitem;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.wrapper.ViewEventWrappers;

import com.weltezo.android.R;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.viewmodel.ChatViewModel;

public class OutgoingTextBinding extends BaseOutgoingMessageBinding {
    public OutgoingTextBinding(ChatViewModel viewModel) {
        super(viewModel);
    }

    @Override
    protected void bindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binder) {
        super.bindView(recyclerView, binder);
        // Same per-view stateless copy handler as the incoming text rows; a long press on the
        // bubble opens the copy popup.
        binder.bindViewEvent(R.id.tv_content, "", ViewEventWrappers.LONG_CLICK,
                new CopyMessageHandler());
    }

    @Override
    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binder, ChatMessage msg, int position) {
        super.bindData(recyclerView, binder, msg, position);
        // The cast to TextContent relies on the type teller claiming only msgType 1 messages.
        binder.setData(R.id.tv_content, ((ChatMessage.TextContent) msg.getMsgContentAs()).text);
    }

    /**
     * This is the reverse of IncomingTextBinding's sender check, so each msgType 1 message is
     * shown by exactly one of the two text binders.
     */
    private boolean isOutgoingText(ChatMessage msg) {
        return msg.msgType == 1 && getViewModel().isItMe(msg.sender);
    }

    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller<ChatMessage> getDataTypeTeller() {
        return m -> isOutgoingText(m);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_chat_message_item_outgoing_text;
    }
}
