/*
 * Keeps the message screen's chat session list in sync with Messenger and turns its changes into
 * view model events. listenForRemoteMessages, called from the constructor, subscribes to four
 * Messenger topics. A full list replaces the KEY_CHAT_SESSION_LIST binding, while new, updated and
 * deleted sessions are applied as incremental updates against the list already bound. After each
 * topic, updateUnreadMessageCount sums unread counts from that binding and fires the total. Every
 * subscription and delete request is held in mDisposableList and disposed in onClearBindings.
 */
package com.weltezo.android.message.viewmodel;

import android.app.Application;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ValueUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.RangeUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ValueOnlyUpdate;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.service.Messenger;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息页面ViewModel
 */
public class EryouViewModel extends BaseViewModel {

    /**
     * 绑定的key
     */
    public static final String KEY_CHAT_SESSION_LIST = "key_chat_sess_list";

    /**
     * 本地事件
     */
    public static final String VM_EVENT_START_CHAT = "vm_ev_start_chat";
    /**
     * View event bound in the constructor for list item clicks; its handler forwards the clicked
     * ChatSession as VM_EVENT_START_CHAT.
     */
    public static final String VIEW_EVENT_PREPARE_CHAT = "view_ev_prepare_chat";
    /**
     * Carries a Boolean saying whether the list holds any session after the latest change.
     */
    public static final String VM_EVENT_HAS_CHAT_SESSIONS = "vm_ev_has_chat_session";
    /**
     * Carries the int sum of unreadMsgCount over the bound list.
     */
    public static final String VM_EVENT_TOTAL_UNREAD_MESSAGE_COUNT_UPDATED = "vm_ev_total_unread_msg_count_updated";

    // 新增的消息会话事件
    public static final String VM_EVENT_NEW_CHAT_SESSION_ADDED = "vm_ev_new_chat_session_added";

    /**
     * 操作结果事件，内容为操作失败的原因
     */
    public static final String VM_EVENT_OPERATION_RESULT = "vm_ev_operation_result";

    /**
     * Owns every subscription made here, both the topic listeners and in-flight delete requests,
     * so onClearBindings can stop them all.
     */
    private List<Disposable> mDisposableList = new ArrayList<>();

    public EryouViewModel(Application application) {
        super(application);

        // 点击列表中某项后，启动聊天界面
        bindListItemViewEventHandler(VIEW_EVENT_PREPARE_CHAT, (ListItemViewEventHandler<ChatSession>) (event, position, item, extra) -> {
            this.fireEvent(VM_EVENT_START_CHAT, item);
        });
        listenForRemoteMessages();

    }

    /**
     * Only asks Messenger to run the query and returns nothing; the bound list changes only
     * through the subscriptions in listenForRemoteMessages.
     */
    public void queryChatSessionList() {
        Messenger.getInstance().queryChatSessionList();
    }

    public void deleteChatSession(ChatSession chatSession) {
        // Deletes on the server first, on the IO scheduler. Only after checkResponse accepts the
        // reply are the session and its messages removed locally, on the main thread. Any failure
        // leaves local data alone and fires a fixed failure text as VM_EVENT_OPERATION_RESULT.
        mDisposableList.add(ApiClient.getInstance().getApiService().deleteChatSession(chatSession.chatType, chatSession.receiver)
                .compose(ResponseTransformers.checkResponse())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    Messenger.getInstance().deleteChatSessionAndMessages(chatSession.chatType, chatSession.receiver);
                }, throwable -> {
                    this.fireEvent(VM_EVENT_OPERATION_RESULT, "删除会话失败");
                }));

    }

    private void listenForRemoteMessages() {
        // A full list replaces the binding outright, then emptiness and the unread total are
        // recomputed from it.
        mDisposableList.add(Messenger.getInstance().subscribe("sess_list", (List<ChatSession> chatSessionList) -> {
            setBindingValue(KEY_CHAT_SESSION_LIST, chatSessionList);
            fireEvent(VM_EVENT_HAS_CHAT_SESSIONS, !chatSessionList.isEmpty());

            updateUnreadMessageCount();
        }));

        mDisposableList.add(Messenger.getInstance().subscribe("new_sess", (ChatSession chatSession) -> {
            // Relies on the binding already holding a list; the session is found by
            // ChatSession.equals, not by reference.
            List<ChatSession> chatSessionList = (List<ChatSession>) getBindingValue(KEY_CHAT_SESSION_LIST);
            int indexOfOldChatSession = chatSessionList.indexOf(chatSession);

            if (indexOfOldChatSession == -1) { // 找不到，说明是新来的消息会话
                setBindingValue(KEY_CHAT_SESSION_LIST, ValueUpdate.of(chatSession));
            } else if (indexOfOldChatSession > 0) { // 更新会话属性并通知，并移动到第一个位置
                // The list is edited in place before the update is posted, so the update only has
                // to describe the move; e.g. a session at index 3 is replaced there, then
                // RangeUpdate.of(3, 0) is sent.
                chatSessionList.set(indexOfOldChatSession, chatSession);
                setBindingValue(KEY_CHAT_SESSION_LIST, RangeUpdate.of(indexOfOldChatSession, 0));
            } else {
                // Reached only at index 0: the session is already first, so a single indexed
                // update refreshes it without a move.
                setBindingValue(KEY_CHAT_SESSION_LIST, UpdateSingle.ofIndexedValue(indexOfOldChatSession, chatSession));
            }

            updateUnreadMessageCount();
            // Fired on all three branches, including when an existing session was only refreshed,
            // so these events alone don't tell a new session from a refresh.
            fireEvent(VM_EVENT_HAS_CHAT_SESSIONS, true);
            // 新增的消息会话事件
            fireEvent(VM_EVENT_NEW_CHAT_SESSION_ADDED);
        }));

        mDisposableList.add(Messenger.getInstance().subscribe("update_sess", (ChatSession chatSession) -> {
            List<ChatSession> chatSessionList = (List<ChatSession>) getBindingValue(KEY_CHAT_SESSION_LIST);
            int indexOfOldChatSession = chatSessionList.indexOf(chatSession);
            // A session not in the bound list is ignored, though the unread total is still
            // recomputed below.
            if (indexOfOldChatSession != -1) {
                ChatSession oldChatSession = chatSessionList.get(indexOfOldChatSession);
                chatSessionList.set(indexOfOldChatSession, chatSession);
                // Moves to the front only if it isn't already first and its timestamp strictly
                // grew. An equal or older timestamp keeps its place; e.g. index 2 with timestamp
                // 100 replaced by one with 100 stays at 2.
                if (indexOfOldChatSession > 0 && chatSession.timestamp > oldChatSession.timestamp) { // 更新了会话时间戳，移动到第一个位置
                    setBindingValue(KEY_CHAT_SESSION_LIST, RangeUpdate.of(indexOfOldChatSession, 0));
                } else {
                    setBindingValue(KEY_CHAT_SESSION_LIST, UpdateSingle.ofIndexedValue(indexOfOldChatSession, chatSession));
                }
            }

            updateUnreadMessageCount();
        }));

        mDisposableList.add(Messenger.getInstance().subscribe("sess_deleted", chatSession -> {
            List<ChatSession> chatSessionList = (List<ChatSession>) getBindingValue(KEY_CHAT_SESSION_LIST);
            ChatSession removedChatSession = null;
            for (int i = 0; i < chatSessionList.size(); i++) {
                ChatSession thisChatSession = chatSessionList.get(i);
                // The stored instance, not the incoming one, is handed to the update below, so
                // removal targets the object actually held in the list.
                if (chatSession.equals(thisChatSession)) {
                    removedChatSession = thisChatSession;
                    break;
                }
            }
            // If no equal session is bound, the binding is left untouched.
            if (removedChatSession != null) {
                setBindingValue(KEY_CHAT_SESSION_LIST, ValueOnlyUpdate.of(removedChatSession));
            }

            updateUnreadMessageCount();
            fireEvent(VM_EVENT_HAS_CHAT_SESSIONS, !chatSessionList.isEmpty());
        }));
    }

    /**
     * Reads the bound list, so it has to run after the handler's update is applied; e.g. sessions
     * with 2, 0 and 5 unread fire 7.
     */
    private void updateUnreadMessageCount() {
        int totalUnreadMsgCount = 0;
        List<ChatSession> chatSessions = (List<ChatSession>) getBindingValue(KEY_CHAT_SESSION_LIST);
        for (ChatSession chatSession : chatSessions) {
            totalUnreadMsgCount += chatSession.unreadMsgCount;
        }

        fireEvent(VM_EVENT_TOTAL_UNREAD_MESSAGE_COUNT_UPDATED, totalUnreadMsgCount);
    }

    @Override
    protected void onClearBindings() {
        // Disposing stops topic callbacks and any pending delete callback from touching bindings
        // after they are cleared.
        for (Disposable dis : mDisposableList) {
            dis.dispose();
        }
    }
}
