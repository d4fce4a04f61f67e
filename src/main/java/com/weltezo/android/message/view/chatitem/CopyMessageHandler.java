/*
 * Long-press handler for text message bubbles. It shows a single "copy" popup item anchored at the
 * pressed view. When that item is chosen, it copies the message text to the clipboard and shows a
 * confirmation toast. Incoming and outgoing text binders each install their own instance.
 */
package com.weltezo.android.message.view.chatitem;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.R;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.popup.PopupItem;
import com.weltezo.android.popup.SimplePopupWindow;
import com.weltezo.android.util.RandomStringUtils;

public class CopyMessageHandler implements ListItemViewEventHandler {
    @Override
    public void onListItemViewEvent(String eventApi, int bindingId, Object dataItem, Object eventContext) {
        // The library passes the row's ChatMessage as dataItem and the pressed view as
        // eventContext.
        showCopyMenu(eventApi, bindingId, (ChatMessage) dataItem, eventContext);
    }


    public void showCopyMenu(String eventApi, int bindingId, ChatMessage data, Object eventContext) {

        // The pressed view supplies both the Context for the popup and its anchor.
        Context context = ((View) eventContext).getContext();

        PopupItem[] items = new PopupItem[1];
        items[0] = new PopupItem<>(context.getString(R.string.copy), data);
        SimplePopupWindow popupWindow = new SimplePopupWindow(context, items);
        popupWindow.setItemClickListener((index, item) -> copyMessageText(context, data, index, item));
        popupWindow.show(((View) eventContext));
    }

    private static void copyMessageText(Context context, ChatMessage data, int index, PopupItem item) {
        if (index == 0) {
            // The cast to TextContent relies on this handler being installed only by binders that
            // claim msgType 1 text messages.
            RandomStringUtils.copyToClipboard(context, ((ChatMessage.TextContent) data.getMsgContentAs()).text);
            Toast.makeText(context, context.getString(R.string.copied), Toast.LENGTH_SHORT).show();

        }
    }
}
