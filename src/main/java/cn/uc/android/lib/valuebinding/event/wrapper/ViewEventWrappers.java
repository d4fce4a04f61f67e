/*
 * Ready-made ViewEventWrapper constants that hook Android view listeners up to a
 * BatchViewEventHandler, such as BaseViewModel through bindViewEvent. Every wrapper reports the
 * bound View or EditText as eventData. Click, debounced click and long click pass null as sender,
 * while text change passes the current Editable as sender. The click-type wrappers use
 * setOnClickListener or setOnLongClickListener, which replace any listener the view already had,
 * whereas the text wrapper adds a TextWatcher.
 */
package cn.uc.android.lib.valuebinding.event.wrapper;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import cn.uc.android.lib.valuebinding.event.BatchViewEventHandler;
import cn.uc.android.lib.valuebinding.event.ViewEventWrapper;

/**
 * 便捷相关处理（ViewModel层与View层的事件包装，包括防抖的绑定点击）
 */
@SuppressWarnings("unchecked")
public class ViewEventWrappers {

    public static final ViewEventWrapper<View> DEBOUNCED_CLICK = ViewEventWrappers::bindDebouncedClick;
    public static final ViewEventWrapper<View> CLICK = ViewEventWrappers::bindClick;
    public static final ViewEventWrapper<View> LONG_CLICK = ViewEventWrappers::bindLongClick;
    public static final ViewEventWrapper<EditText> TEXT_CHANGED = ViewEventWrappers::bindTextChanged;
    /**
     * 绑定单个控件防抖动的点击事件（500ms内只回调一次）
     */
    private static void bindDebouncedClick(String eventName, View sender, BatchViewEventHandler handler) {
        sender.setOnClickListener(new View.OnClickListener() {
            // Each listener keeps its own state, so every bound view debounces on its own;
            // starting at 0 lets the first click through.
            private long lastClickTime;

            @Override
            public void onClick(View v) {
                long curTime = System.currentTimeMillis();
                // The comparison is strictly greater: of clicks at 1000 and 1500 ms only the first
                // is delivered, while a click at 1501 would be delivered and become the new
                // reference time.
                if (curTime - lastClickTime > 500) {
                    lastClickTime = curTime;
                    handler.onViewEvent(eventName, null, sender);
                }
            }
        });
    }

    /**
     * 绑定单个控件的点击响应
     */
    private static void bindClick(String eventName, View sender, BatchViewEventHandler handler) {
        sender.setOnClickListener(v -> dispatchClick(handler, eventName, sender, v));
    }

    private static void dispatchClick(BatchViewEventHandler vmChainedViewEventHandler, String eventName, View sender, View v) {
        vmChainedViewEventHandler.onViewEvent(eventName, null, sender);
    }

    private static void bindLongClick(String eventName, View sender, BatchViewEventHandler vmChainedViewEventHandler) {
        sender.setOnLongClickListener(v -> dispatchLongClick(vmChainedViewEventHandler, eventName, sender, v));
    }

    private static boolean dispatchLongClick(BatchViewEventHandler vmChainedViewEventHandler, String eventName, View sender, View v) {
        vmChainedViewEventHandler.onViewEvent(eventName, null, sender);
        // Returning true marks the long press as consumed, so Android does not also deliver a
        // click for it.
        return true;
    }

    /**
     * 绑定单个控件的输入框文本变化
     */
    private static void bindTextChanged(String eventName, EditText sender, BatchViewEventHandler vmChainedViewEventHandler) {
        sender.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The other two callbacks stay empty, so each edit dispatches once, after the text has
            // changed.
            public void afterTextChanged(Editable s) {
                vmChainedViewEventHandler.onViewEvent(eventName, s, sender);
            }
        });
    }
}
