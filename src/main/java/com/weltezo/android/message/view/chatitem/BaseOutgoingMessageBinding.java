/*
 * Base binder for rows of messages sent by the current user, showing their send status. It handles
 * a sending progress indicator, a failed marker whose tap asks the view model to resend, and an
 * error-message panel. The status bindings are keyed by strings and have no target view: their
 * lambdas update views that bindView looked up once. For each message, bindData pushes the error
 * text and the numeric state. Unlike the incoming base, no avatar is bound here.
 */
package com.weltezo.android.message.view.chatitem;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.wrapper.ViewEventWrappers;

import com.weltezo.android.R;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.viewmodel.ChatViewModel;

public abstract class BaseOutgoingMessageBinding extends RecyclerViewBinder<ChatMessage> {
    private ChatViewModel viewModel;
    public BaseOutgoingMessageBinding(ChatViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void bindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binder) {
        // Tapping the failed marker sends "view_ev_resend_message" to the view model, together
        // with the row's message.
        binder.bindViewEvent(R.id.iv_state_failed, "view_ev_resend_message", ViewEventWrappers.CLICK, viewModel);
        View layoutError = binder.getItemView().findViewById(R.id.layout_error_msg_container);
        TextView tvMsg = binder.getItemView().findViewById(R.id.tv_error_msg);
        // The target view is Void and null because the setter updates two captured views, the
        // container and its text. The binding is therefore keyed by a string rather than a single
        // view id.
        binder.bind("key_send_message_error_msg", new ValueBinding<Void, String>(null, (view, value) -> setErrorMessage(layoutError, tvMsg, view, value)));

        View progressState = binder.getItemView().findViewById(R.id.pb_state_sending);
        View failedState = binder.getItemView().findViewById(R.id.iv_state_failed);
        binder.bind("key_send_message_state", new ValueBinding<Void, Integer>(null, (view, value) -> setSendState(progressState, failedState, view, value)));
    }



    /**
     * Null or empty text hides the whole container. Text is written only when non-empty, so a
     * hidden panel may still hold the previous row's text.
     */
    private static void setErrorMessage(View layoutError, TextView tvMsg, Void view, String value) {
        boolean isMsgEmpty = TextUtils.isEmpty(value);
        layoutError.setVisibility(isMsgEmpty ? View.GONE : View.VISIBLE);
        if (!isMsgEmpty) {
            tvMsg.setText(value);
        }
    }

    // State 1 shows the sending progress, state 3 the failed marker
    private static void setSendState(View progressState, View failedState, Void view, Integer value) {
        // The two checks are independent, so any other state, for example 2, hides both
        // indicators.
        progressState.setVisibility(value == 1 ? View.VISIBLE : View.GONE);
        failedState.setVisibility(value == 3 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binder, ChatMessage item, int position) {
        // Whatever the extended member ERROR_MESSAGE returns goes through setErrorMessage, where
        // null or empty hides the panel.
        binder.setData("key_send_message_error_msg", item.getExtendedContentMember(ChatMessage.ERROR_MESSAGE));
        binder.setData("key_send_message_state", item.state);
    }

    protected ChatViewModel getViewModel() {
        return viewModel;
    }

}
