/*
 * Shows informational rows in layout_chat_info_item as a single text. These are time tags and chat
 * messages whose msgType is above 3. A time tag shows its timestamp formatted as date and time. A
 * message of type 100 shows its content summary. Any other item it renders shows the
 * app_version_too_low text. The binder is a raw RecyclerViewBinder because its items are a mix of
 * ChatTimeTag and ChatMessage.
 */
package com.weltezo.android.message.view.chatitem;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinder;
import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.R;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.pojo.ChatTimeTag;
import com.weltezo.android.util.TimeFormatter;

public class ChatInfoBinding extends RecyclerViewBinder {
    /**
     * Used only to read string resources for the fallback text.
     */
    private Context context;
    public ChatInfoBinding(Context context) {
        this.context = context;
    }
    /**
     * No per-view setup is needed; tv_content is filled only through setData.
     */
    @Override
    protected void bindView(RecyclerView recyclerView, RecyclerViewBinding.ItemViewBinding binder) {
    }

    @Override
    protected void bindData(RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding binder, Object item, int position) {
        String ctn;
        if (item instanceof ChatTimeTag) {
            ctn = TimeFormatter.formatDateTime(((ChatTimeTag) item).timestamp);

        } else if (item instanceof ChatMessage) {
            ChatMessage msg = (ChatMessage) item;
            // Only type 100 has a known way to be shown. For example, msgType 5 is claimed by the
            // type teller because it is above 3, but it displays the app_version_too_low text.
            if (msg.msgType == 100) {
                ctn = msg.getMsgContentAs().getSummary();
            } else {
                ctn = context.getString(R.string.app_version_too_low);
            }
        } else {
            ctn = context.getString(R.string.app_version_too_low);
        }
        binder.setData(R.id.tv_content, ctn);
    }


    @Nullable
    @Override
    public RecyclerViewBinding.ItemDataTypeTeller getDataTypeTeller() {
        return e -> isChatInfoItem(e);
    }

    // Time tags and messages of types above the plain chat types are shown as info items
    private static boolean isChatInfoItem(Object e) {
        if (e instanceof ChatTimeTag) {
            return true;
        } else if (e instanceof ChatMessage) {
            // Types 1 and 2 are claimed by the text and voice binders. The cutoff is strictly
            // greater than 3, so a message of type 3 is not claimed here.
            return ((ChatMessage) e).msgType > 3;
        } else {
            return false;
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.layout_chat_info_item;
    }
}
