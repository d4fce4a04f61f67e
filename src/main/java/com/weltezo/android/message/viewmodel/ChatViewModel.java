/*
 * Holds the state of one chat screen: it takes a chat session through the binding key, loads and
 * shows its messages with time tags inserted between them, and sends text and voice messages
 * through the Messenger singleton. Messenger topics ("msg_list", "new_msgs", "send_msg_done",
 * "sendMsgResp", "sess_deleted", "new_sess") push data back, and each handler rewrites the bound
 * message list or fires a view-model event. Server calls cover history paging, deleting the
 * friend, blacklist changes and reporting; they run on the io scheduler and deliver on the main
 * thread. Every subscription goes into one disposable list, which onClearBindings disposes after
 * it stops voice playback and syncs the last read message.
 */
package com.weltezo.android.message.viewmodel;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListSetUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListUpdate;
import cn.uc.android.lib.valuebinding.binding.incrementalupdate.UpdateSingle;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.manager.UserManager;
import com.weltezo.android.message.db.entity.ChatMessage;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.db.entity.ChatSessionMinimal;
import com.weltezo.android.message.pojo.ChatTimeTag;
import com.weltezo.android.message.pojo.LastChatMessageSync;
import com.weltezo.android.message.pojo.ResponseMessage;
import com.weltezo.android.message.pojo.VoiceMessagePlayable;
import com.weltezo.android.message.service.Messenger;
import com.weltezo.android.player.IPlayable;
import com.weltezo.android.player.model.PlayModel;
import com.weltezo.android.recorder.pojo.AudioInfo;
import com.weltezo.android.util.RandomStringUtils;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * 聊天页面的ViewModel，主要处理聊天相关的逻辑
 */
public class ChatViewModel extends BaseViewModel {

    // 绑定数据
    public static final String KEY_CHAT_SESSION = "key_chat_session";
    /**
     * Binding keys. The message list bound under KEY_CHAT_MESSAGE_LIST mixes ChatMessage and
     * ChatTimeTag items, so every lookup by position or type below has to skip the tags.
     */
    public static final String KEY_TEXT_MESSAGE = "key_text_message";
    public static final String KEY_CHAT_MESSAGE_LIST = "key_chat_message_list";
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_COUNTDOWN_DAYS = "key_countdown_days";
    public static final String KEY_HAS_MESSAGE_CONTENT = "key_is_msg_content_empty";
    public static final String KEY_SEND_MESSAGE_STATE = "key_send_message_state";
    public static final String KEY_SEND_MESSAGE_ERROR_MSG = "key_send_message_error_msg";
    public static final String KEY_VOICE_MESSAGE_PROGRESS = "key_voice_message_progress";

    // 视图事件
    public static final String VIEW_EVENT_RESEND_MESSAGE = "view_ev_resend_message";
    public static final String VIEW_EVENT_SEND_TEXT_MESSAGE = "view_ev_send_text_message";
    public static final String VIEW_EVENT_MESSAGE_CONTENT_CHANGED = "view_ev_msg_content_changed";
    public static final String VIEW_EVENT_PLAY_OR_PAUSE_VOICE_MESSAGE = "view_ev_play_or_pause_voice_message";
    public static final String VIEW_EVENT_LOAD_CHAT_HISTORY = "view_ev_load_chat_history";

    // 回调事件
    public static final String VM_EVENT_INVALID_CHAT_SESSION = "vm_ev_invalid_chat_sess";
    public static final String VM_EVENT_DONE_LOADING_CHAT_HISTORY = "vm_ev_done_loading_chat_history";
    public static final String VM_EVENT_NEW_MESSAGES_APPENDED = "vm_ev_new_msgs_appended";
    public static final String VM_EVENT_CHAT_SESSION_DELETED = "vm_ev_sess_deleted";
    public static final String VM_EVENT_OPERATION_RESULT = "vm_ev_operation_result";

    // 单条消息文本内容的最大长度
    private static final int MAX_SINGLE_MESSAGE_LENGTH = 1000;
    // 分页加载，分页条数
    private static final int PAGE_SIZE = 20;

    /**
     * Set only as a side effect of binding KEY_CHAT_SESSION (see isBoundValueValidForKey), or
     * replaced by a matching "new_sess" push; most methods dereference it without a null check.
     */
    private ChatSession mChatSession;
    /**
     * Collects every subscription made by this instance so that onClearBindings can dispose them
     * all at once; entries are only ever added.
     */
    private List<Disposable> mDisposableList = new ArrayList<>();
    // 语音消息播放，每次只播放一个语音消息
    private PlayModel mVoiceMessagePlayModel;
    /**
     * 以(当前用户, 对方用户)为键缓存黑名单状态，在应用程序生命周期内保存。
     */
    private static Map<Pair<Long, Long>, Boolean> mCachedBlacklist = new androidx.collection.ArrayMap<>();
    /**
     * Read once in the constructor, so isItMe and the blacklist cache keys keep using the id of
     * whoever was logged in when the view model was created.
     */
    private long mCurrentUserId;
    // 标记最后一条时间戳消息
    private long mLastChatTimeTag;


    /**
     * The subscriptions and handlers are set up right away, but session-dependent work is posted,
     * because mChatSession only exists once the view has bound KEY_CHAT_SESSION.
     */
    public ChatViewModel(@NonNull Application application) {
        super(application);

        mCurrentUserId = UserManager.getInstance().getUserId();
        // A single PlayModel is shared by every voice bubble, so starting one message replaces
        // whatever was playing; VoicePlayCallback reflects its state changes back into the list.
        mVoiceMessagePlayModel = new PlayModel<>("scene_chat", new VoicePlayCallback());

        // 监听网络，以及本地新建消息
        listenForRemoteMessages();

        // 注册视图事件
        registerViewEventHandlers();

        // 延后执行初始化操作
        postSafe(() -> {
            // 首先得到具体的好友信息
            if (TextUtils.isEmpty(mChatSession.name)) {
                // A session built from a ChatSessionMinimal has no name yet, so Messenger is asked
                // to look it up; the title is set right after from whatever name is present at
                // that moment.
                Messenger.getInstance().querySession(mChatSession);
            }

            // 告诉Messenger当前活跃的会话是哪一个
            Messenger.getInstance().setActiveChatSession(mChatSession);

            // 设置标题即好友名称
            setTitle();

            // 设置倒计时天数
            setCountdownDays();

            // 检测用户是否已被加入黑名单
            checkUserBlacklist();
        });
    }

    /**
     * Wires the view event names to their actions; resend and play/pause are list-item events, so
     * they receive the item position and its ChatMessage.
     */
    private void registerViewEventHandlers() {
        // 发送消息
        bindViewEventHandler(VIEW_EVENT_SEND_TEXT_MESSAGE, (sender, eventArgs) -> sendTextMessage());
        // 文本消息变化
        bindViewEventHandler(VIEW_EVENT_MESSAGE_CONTENT_CHANGED, (s, a) -> {
            // 绑定一个值，表示输入框是否有内容
            setBindingValue(KEY_HAS_MESSAGE_CONTENT, !s.toString().isEmpty());
        });
        // 重发消息
        bindListItemViewEventHandler(VIEW_EVENT_RESEND_MESSAGE,
                (ListItemViewEventHandler<ChatMessage>) (sender, position, chatMessage, viewContext) -> {
            // The updater sets state 1 on the list item and also returns 1 as the new value for
            // the state key, so the model and the bound view agree before the resend starts.
            setBindingValue(KEY_CHAT_MESSAGE_LIST, UpdateSingle.ofUpdater(position, KEY_SEND_MESSAGE_STATE, (ChatMessage chatMsg) -> {
                chatMsg.state = 1;
                return 1;
            }));
            // Type 2 is the type sendVoiceMessage assigns, so voice messages are resent with
            // sendChatMessage like the original send, and all other types go through
            // saveAndSendMessage as in doSendTextChatMessage.
            if (chatMessage.msgType == 2) {
                Messenger.getInstance().sendChatMessage(chatMessage);
            } else {
                Messenger.getInstance().saveAndSendMessage(chatMessage);
            }
        });
        // 播放或暂停语音

        bindListItemViewEventHandler(VIEW_EVENT_PLAY_OR_PAUSE_VOICE_MESSAGE,
                (ListItemViewEventHandler<ChatMessage>) (sender, position, chatMessage, viewContext) -> {
            // The match below uses ==, so only the very same ChatMessage instance counts as
            // already loaded; an equal copy starts a fresh playItem.
            VoiceMessagePlayable playable = (VoiceMessagePlayable) mVoiceMessagePlayModel.getCurrentPlayable();
            // 已经在播放这个消息了
            if (playable != null && playable.getChatMessage() == chatMessage) {
                // 正在播放的需要停止
                if (mVoiceMessagePlayModel.isPlaying()) {
                    // A tap on the playing message stops it instead of pausing, and a message left
                    // paused resumes from its position.
                    mVoiceMessagePlayModel.stop();
                } else {
                    // 为暂停状态的语音消息需要恢复播放
                    mVoiceMessagePlayModel.resumeCurrent();
                }
            } else {
                // 播放当前语音消息
                mVoiceMessagePlayModel.playItem(new VoiceMessagePlayable(chatMessage));
            }
        });
        // 加载更多聊天记录
        bindViewEventHandler(VIEW_EVENT_LOAD_CHAT_HISTORY, (sender, eventArgs) -> loadMoreChatHistory());
    }

    /**
     * 拦截进入ChatViewModel的bind数据，判断ChatSession情况
     */
    @Override
    protected boolean isBoundValueValidForKey(String key, Object value) {

        // Only KEY_CHAT_SESSION is checked; every other key is accepted unchanged. Null and
        // non-ChatSessionMinimal values are rejected with VM_EVENT_INVALID_CHAT_SESSION and leave
        // mChatSession as it was.
        if (KEY_CHAT_SESSION.equals(key)) {
            if (value == null) {
                fireEvent(VM_EVENT_INVALID_CHAT_SESSION, "Chat session object cannot be null");
                return false;
            }

            if (!(value instanceof ChatSessionMinimal)) {
                fireEvent(VM_EVENT_INVALID_CHAT_SESSION, "Invalid chat session object");
                return false;
            }

            // A full ChatSession is kept as given; a minimal one is widened into a new ChatSession
            // that has only chatType and receiver, which is why the posted init may still need
            // querySession.
            if (value instanceof ChatSession) {
                mChatSession = (ChatSession) value;
            } else {
                ChatSessionMinimal minimal = (ChatSessionMinimal) value;
                mChatSession = new ChatSession(minimal.chatType, minimal.receiver);
            }
        }

        // Returning true accepts the value into the bindings; on the session key this happens only
        // after mChatSession has been set.
        return true;
    }

    /**
     *
     * 用户录制语音完成后需要发送具体信息
     * 生成ChatMessage，设置消息类型，发送给Messenger发送上去
     */
    public void sendVoiceMessage(AudioInfo audioInfo) {
        // Unlike text, the voice message is not passed through saveAndSendMessage; the AudioInfo
        // goes into the extended content under AUDIO_INFO, and state starts at 1 like every
        // outgoing message here.
        ChatMessage chatMessage = new ChatMessage();

        chatMessage.sender = UserManager.getInstance().getUserId();
        chatMessage.receiver = mChatSession.receiver;
        chatMessage.chatType = mChatSession.chatType;
        chatMessage.state = 1;

        // 设置消息类型
        chatMessage.msgType = 2;
        // 设置语音信息，见具体的语音信息内容
        chatMessage.setExtendedContentMember(ChatMessage.AUDIO_INFO, audioInfo);

        // 发送消息
        Messenger.getInstance().sendChatMessage(chatMessage);
    }


    /**
     * 发送文本消息
     */
    private void sendTextMessage() {
        // Trimming first means input made only of whitespace counts as empty; in that case the
        // method returns early and the input field is not cleared.
        String msg = (getBindingValue(KEY_TEXT_MESSAGE)).toString().trim();
        if (TextUtils.isEmpty(msg)) {
            fireEvent(VM_EVENT_DONE_LOADING_CHAT_HISTORY, "\u6d88\u606f\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a");
            return;
        }

        // Splits long text into chunks of at most MAX_SINGLE_MESSAGE_LENGTH. For 2500 chars: the
        // loop sends 0–1000 and 1000–2000, stops with 500 left (500 > 1000 is false), then the
        // tail 2000–2500 is sent below. For exactly 2000 chars the loop sends one chunk and the
        // tail sends 1000–2000.
        int start = 0;
        // 长度超过1000的文本消息将被拆分为多条消息发送
        while ((msg.length() - start) > MAX_SINGLE_MESSAGE_LENGTH) {
            doSendTextChatMessage(msg.substring(start, start + MAX_SINGLE_MESSAGE_LENGTH));
            start += MAX_SINGLE_MESSAGE_LENGTH;
        }

        // Sends the remainder; the check skips an empty tail, so text of exactly 1000 chars goes
        // out as one message from here alone.
        if (start < msg.length()) {
            doSendTextChatMessage(msg.substring(start));
        }

        // The input is cleared only after every chunk has been handed to Messenger.
        setBindingValue(KEY_TEXT_MESSAGE, "");
    }

    /**
     * 通过Messenger发送文本消息
     *
     * @param msg 消息
     */
    private void doSendTextChatMessage(String msg) {
        // Builds an outgoing text message with state 1; Messenger both stores and sends it, and
        // the later "new_msgs" and "send_msg_done" pushes update its bubble.
        ChatMessage chatMessage = new ChatMessage();

        chatMessage.sender = UserManager.getInstance().getUserId();
        chatMessage.receiver = mChatSession.receiver;
        chatMessage.chatType = mChatSession.chatType;
        chatMessage.state = 1;
        chatMessage.setMsgContentAs(new ChatMessage.TextContent(msg));

        // 保存并发送消息
        Messenger.getInstance().saveAndSendMessage(chatMessage);
    }

    /**
     * 查询与当前聊天用户的聊天记录
     */
    public void queryChatMessageList() {
        // Only triggers the query; the result arrives through the "msg_list" subscription, which
        // replaces the whole bound list.
        Messenger.getInstance().queryChatMessageList(mChatSession);
    }

    /**
     * 加载历史聊天记录
     */
    private void loadMoreChatHistory() {
        // The first ChatMessage in the list is the anchor for paging; leading ChatTimeTag items
        // are skipped by the instanceof filter.
        List<Object> list = getBindingValue(KEY_CHAT_MESSAGE_LIST);
        // blockingGet on an empty Maybe returns null, so a list with no ChatMessage leads to the
        // null branch instead of an exception.
        ChatMessage chatMessage = (ChatMessage) Observable.fromIterable(list)
                .filter((Predicate<Object>) item -> item instanceof ChatMessage)
                .firstElement()
                .blockingGet();
        // 没有消息
        if (chatMessage == null) {
            // With nothing to page from, the view is still told that loading finished, so its
            // loading indicator can end.
            fireEvent(VM_EVENT_DONE_LOADING_CHAT_HISTORY);
            return;
        }

        // 从服务器加载更多历史消息
        Disposable disposable = ApiClient.getInstance().getApiService()
                .loadChatHistory(mChatSession.chatType, mChatSession.receiver,
                        chatMessage.serverMsgId, (long) PAGE_SIZE * 2)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // 历史记录获取成功
                    if (response.isOK() && response.data.msgList != null && !response.data.msgList.isEmpty()) {
                        // New history is added only when the request succeeded and the page is not
                        // empty; time tags are worked out against the current head of the list
                        // before it is wrapped in ListUpdate.
                        setBindingValue(KEY_CHAT_MESSAGE_LIST, ListUpdate.of(insertChatTimeTagForHistoryChatMessageList(response.data.msgList)));
                    }

                    // The event payload is null on success with messages, and a message string for
                    // an empty page or a failed response.
                    fireEvent(VM_EVENT_DONE_LOADING_CHAT_HISTORY, response.isOK()
                            ? (response.data.msgList.isEmpty() ? "\u6ca1\u6709\u66f4\u591a\u5386\u53f2\u6d88\u606f" : null)
                            : "\u52a0\u8f7d\u5386\u53f2\u6d88\u606f\u5931\u8d25");
                },
                e -> {
                    e.printStackTrace();
                    fireEvent(VM_EVENT_DONE_LOADING_CHAT_HISTORY, "\u52a0\u8f7d\u5386\u53f2\u6d88\u606f\u5931\u8d25");
                });

        // Kept so that a request still running when the screen closes is disposed in
        // onClearBindings.
        mDisposableList.add(disposable);
    }

    /**
     * 通过Messenger订阅消息
     */
    private void listenForRemoteMessages() {
        // 消息列表，整体替换当前列表
        Disposable remoteMessagesDisposable = Messenger.getInstance().subscribe("msg_list",
                (List<ChatMessage> list) -> {
            // The full list replaces the displayed one, so the running time-tag marker is reset;
            // with 0 the first message gets a tag whenever its timestamp is above 3600000.
            mLastChatTimeTag = 0L;

            // Collections.reverse works in place, so the list is copied first and the list
            // Messenger delivered stays unchanged.
            List<ChatMessage> tempList = new ArrayList<>(list.size());
            tempList.addAll(list);

            Collections.reverse(tempList);

            // 对消息中的时间戳做处理
            List<Object> l = insertChatTimeTagForChatMessageList(tempList);

            // The event payload is the size of the list including time tags, so the view can
            // scroll to the end.
            setBindingValue(KEY_CHAT_MESSAGE_LIST, l);

            // 时间戳数据集的数量
            fireEvent(VM_EVENT_NEW_MESSAGES_APPENDED, l.size());
        });
        // 需要dispose
        mDisposableList.add(remoteMessagesDisposable);

        // 新消息
        Disposable newMessageDisposable = Messenger.getInstance().subscribe("new_msgs", (List<ChatMessage> list) -> {
            // Only the first message's chatType and receiver decide whether the whole batch
            // belongs to this session.
            ChatMessage firstChatMessage = list.get(0);
            // 判断这个消息是不是属于当前会话，属于当前会话需要显示
            if (firstChatMessage.chatType == mChatSession.chatType && firstChatMessage.receiver == mChatSession.receiver) {
                // These tags continue from mLastChatTimeTag as left by earlier batches, so a new
                // message gets a tag only if it is more than 3600000 past the last tag.
                setBindingValue(KEY_CHAT_MESSAGE_LIST, ListSetUpdate.of(insertChatTimeTagForChatMessageList(list)));
                fireEvent(VM_EVENT_NEW_MESSAGES_APPENDED, ((List) getBindingValue(KEY_CHAT_MESSAGE_LIST)).size());
            }
        });
        mDisposableList.add(newMessageDisposable);

        // 发送消息完成后，更新对应消息的状态
        Disposable sendMessageDoneDisposable = Messenger.getInstance().subscribe("send_msg_done", (ChatMessage chatMessage) -> {
            // Searches from the end, because a message that has just been sent is near the bottom
            // of the list; the first match by clientMsgId ends the search.
            List<Object> chatMessages = getBindingValue(KEY_CHAT_MESSAGE_LIST);
            int i = chatMessages.size() - 1;
            // 从消息列表中找到这个消息
            while (i >= 0) {
                Object item = chatMessages.get(i);
                if (item instanceof ChatMessage) {
                    ChatMessage tmp = (ChatMessage) item;
                    // 判断这个消息与刚才返回的消息是否相同
                    if (chatMessage.clientMsgId.equals(tmp.clientMsgId)) {
                        // 标记发送成功与否
                        tmp.state = chatMessage.state;
                        // 设置聊天内容
                        tmp.setMsgContent(chatMessage.getMsgContent());
                        // Stays null on success, so the event below fires only for a failure that
                        // carries a non-empty error text.
                        String errorMsg = null;
                        // 成功
                        if (chatMessage.state == 2) {
                            // On state 2 the stale error is removed and the server id and
                            // timestamp are copied; the server id matters later as the paging
                            // anchor and for the read sync in onClearBindings.
                            tmp.clearExtendedContentMember(ChatMessage.ERROR_MESSAGE);
                            tmp.serverMsgId = chatMessage.serverMsgId;
                            tmp.timestamp = chatMessage.timestamp;
                        } else {
                            // 保存errorMsg
                            errorMsg = chatMessage.getExtendedContentMember(ChatMessage.ERROR_MESSAGE);
                            if (!TextUtils.isEmpty(errorMsg)) {
                                tmp.setExtendedContentMember(ChatMessage.ERROR_MESSAGE, errorMsg);
                            }
                        }

                        // 更新列表信息
                        setBindingValueForChatMessage(i, tmp);

                        // Fires the event for a failure with an error message so the view can
                        // scroll to the bubble showing it.
                        if (!TextUtils.isEmpty(errorMsg)) {
                            fireEvent(VM_EVENT_NEW_MESSAGES_APPENDED, ((List) getBindingValue(KEY_CHAT_MESSAGE_LIST)).size());
                        }
                        break;
                    }
                }

                i--;
            }
        });
        mDisposableList.add(sendMessageDoneDisposable);

        // 发送失败时，需要找到对应的消息将状态设置为发送失败
        Disposable sendMessageFailedDisposable = Messenger.getInstance().subscribe("sendMsgResp", (ResponseMessage responseMessage) -> {
            // 只处理code为-1000000的情况，且找到和请求id相同的那一条消息
            if (responseMessage.header.code == -1000000) {
                // Handles only responses whose header code is -1000000; the message whose
                // clientMsgId equals the header id is set to state 3, searching from the end.
                List<Object> chatMessages = getBindingValue(KEY_CHAT_MESSAGE_LIST);
                int i = chatMessages.size() - 1;
                while (i >= 0) {
                    Object item = chatMessages.get(i);
                    if (item instanceof ChatMessage) {
                        ChatMessage chatMessage = (ChatMessage) item;
                        if (responseMessage.header.id.equals(chatMessage.clientMsgId)) {
                            chatMessage.state = 3;
                            setBindingValueForChatMessage(i, chatMessage);
                            break;
                        }
                    }
                    i--;
                }
            }
        });
        mDisposableList.add(sendMessageFailedDisposable);

        // 来自Messenger的删除回调
        Disposable deleteChatSessionDisposable = Messenger.getInstance().subscribe("sess_deleted", (ChatSessionMinimal chatSession) -> {
            // 操作的好友和当前的聊天是同一个
            if (chatSession.equals(mChatSession)) {
                // The view decides how to react to its own session being deleted; nothing in the
                // view model is cleared here.
                fireEvent(VM_EVENT_CHAT_SESSION_DELETED);
            }
        });
        mDisposableList.add(deleteChatSessionDisposable);

        // 来自新的sess
        Disposable chatSessionDisposable = Messenger.getInstance().subscribe("new_sess", (ChatSession chatSession) -> {
            // A pushed session matching the current one replaces it, which brings in fields such
            // as name and expireTime, and the title and countdown are then rebound.
            if (chatSession.equals(mChatSession)) {
                mChatSession = chatSession;

                setTitle();

                setCountdownDays();
            }
        });
        mDisposableList.add(chatSessionDisposable);
    }

    /**
     * Sends two single-item updates, error text first and state second; each updater ignores the
     * item it receives and returns the value read from the given chatMessage.
     */
    private void setBindingValueForChatMessage(int position, ChatMessage chatMessage) {
        setBindingValue(KEY_CHAT_MESSAGE_LIST, UpdateSingle.ofUpdater(position, KEY_SEND_MESSAGE_ERROR_MSG, data -> chatMessage.getExtendedContentMember(ChatMessage.ERROR_MESSAGE)));
        setBindingValue(KEY_CHAT_MESSAGE_LIST, UpdateSingle.ofUpdater(position, KEY_SEND_MESSAGE_STATE, data -> chatMessage.state));
    }

    /**
     * 设置标题
     */
    private void setTitle() {
        // Falls back to the receiver id as text when the session has no name, so the title is
        // never empty.
        setBindingValue(KEY_TITLE, !TextUtils.isEmpty(mChatSession.name)
                ? mChatSession.name
                : String.valueOf(mChatSession.receiver));
    }

    /**
     * Binds the session's expireTime unchanged; the view works out the days from it.
     */
    private void setCountdownDays() {
        setBindingValue(KEY_COUNTDOWN_DAYS, mChatSession.expireTime);
    }

    /**
     * Builds the items to add for a page of history. lastTimestamp starts from the current list
     * head (message or tag), or 0 if the list is empty. The page is walked from its last index to
     * 0, a tag is added whenever a message is older than lastTimestamp by more than 3600000, and a
     * closing tag for the last message walked is added before the whole result is reversed.
     */
    @NotNull
    private List<Object> insertChatTimeTagForHistoryChatMessageList(List<ChatMessage> list) {
        long lastTimestamp = 0;

        List<Object> chatMessages = getBindingValue(KEY_CHAT_MESSAGE_LIST);
        if (!chatMessages.isEmpty()) {
            Object item = chatMessages.get(0);
            if (item instanceof ChatMessage) {
                lastTimestamp = ((ChatMessage) item).timestamp;
            } else if (item instanceof ChatTimeTag) {
                lastTimestamp = ((ChatTimeTag) item).timestamp;
            }
        }

        // Capacity 1.5× the page size leaves room for tags without resizing in most cases.
        List<Object> result = new ArrayList<>(list.size() * 3 / 2);

        ChatMessage chatMessage = null;

        for (int i = list.size() - 1; i >= 0; i--) {
            chatMessage = list.get(i);
            // Example: head at 10,000,000 and a message at 6,000,000 gives 10,000,000 − 3,600,000
            // = 6,400,000 > 6,000,000, so a tag is added and 6,000,000 becomes the new reference.
            if (lastTimestamp - 3600000 > chatMessage.timestamp) {
                lastTimestamp = chatMessage.timestamp;
                result.add(new ChatTimeTag(lastTimestamp));
            }

            result.add(chatMessage);
        }

        // chatMessage is null only for an empty page; otherwise it is list.get(0), and its own
        // timestamp becomes a tag.
        if (chatMessage != null) {
            result.add(new ChatTimeTag(chatMessage.timestamp));
        }

        // Reversing puts the closing tag first in the result and turns the tag-then-message order
        // of the walk into message-then-tag.
        Collections.reverse(result);

        return result;
    }

    /**
     * 对聊天消息记录时间间隔处理
     */
    @NotNull
    private List<Object> insertChatTimeTagForChatMessageList(List<ChatMessage> messages) {
        // Adds a tag before each message more than 3600000 after the last tag, using the shared
        // mLastChatTimeTag field. Example from 0: messages at 5,000,000, 6,000,000 and 9,000,000
        // get tags before the first (1,400,000 > 0) and the third (5,400,000 > 5,000,000) but not
        // the second (2,400,000 is not > 5,000,000).
        List<Object> result = new ArrayList<>();
        // 将聊天记录及时间戳同时集合进行处理，然后存入ChatViewModel中
        for (ChatMessage chatMessage : messages) {
            if (chatMessage.timestamp - 3600000 > mLastChatTimeTag) {
                mLastChatTimeTag = chatMessage.timestamp;
                result.add(new ChatTimeTag(mLastChatTimeTag));
            }
            result.add(chatMessage);
        }
        return result;
    }

    /**
     * Compares with the user id captured at construction, for example to pick the side of a
     * bubble.
     */
    public boolean isItMe(long uid) {
        return uid == mCurrentUserId;
    }

    /**
     * Returns the item loaded in the shared PlayModel, paused or stopped ones included, or null if
     * nothing has been loaded.
     */
    public VoiceMessagePlayable getCurrentPlayingVoiceMessage() {
        return (VoiceMessagePlayable) mVoiceMessagePlayModel.getCurrentPlayable();
    }

    /**
     * Local session and messages are deleted only after the server call succeeds; on error nothing
     * local changes and only the failure text is fired.
     */
    public void deleteFriend() {
        Disposable disposable = ApiClient.getInstance().getApiService().deleteFriend(mChatSession.receiver)
                .compose(ResponseTransformers.checkResponse())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(data -> {
                    Messenger.getInstance().deleteChatSessionAndMessages(mChatSession.chatType, mChatSession.receiver);
                    fireEvent(VM_EVENT_OPERATION_RESULT, "\u5220\u9664\u6210\u529f");
                },
                e -> {
                    e.printStackTrace();
                    fireEvent(VM_EVENT_OPERATION_RESULT, "\u5220\u9664\u597d\u53cb\u5931\u8d25");
                });
        mDisposableList.add(disposable);
    }

    /**
     * Goes by the cached state, so an unknown state counts as not blacklisted and leads to an add.
     */
    public void toggleUserBlacklist() {
        if (isUserBlacklisted()) {
            removeFromBlacklist();
        } else {
            addToBlacklist();
        }
    }

    /**
     * The static cache is updated only on success, so a failed call leaves the earlier cached
     * state for later toggles.
     */
    private void addToBlacklist() {
        Disposable disposable = ApiClient.getInstance().getApiService().addToBlacklist(mChatSession.receiver)
                .compose(ResponseTransformers.checkResponse())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(data -> {
                            mCachedBlacklist.put(new Pair<>(mCurrentUserId, mChatSession.receiver), true);
                            fireEvent(VM_EVENT_OPERATION_RESULT, "\u5df2\u5c06\u5bf9\u65b9\u52a0\u5165\u9ed1\u540d\u5355");
                        },
                        e -> {
                            e.printStackTrace();
                            fireEvent(VM_EVENT_OPERATION_RESULT, "\u52a0\u5165\u9ed1\u540d\u5355\u5931\u8d25");
                        });

        mDisposableList.add(disposable);
    }

    /**
     * Mirrors addToBlacklist and stores false on success under the same (current user, receiver)
     * key.
     */
    private void removeFromBlacklist() {
        Disposable disposable = ApiClient.getInstance().getApiService().removeFromBlacklist(mChatSession.receiver)
                .compose(ResponseTransformers.checkResponse())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(data -> {
                            mCachedBlacklist.put(new Pair<>(mCurrentUserId, mChatSession.receiver), false);
                            fireEvent(VM_EVENT_OPERATION_RESULT, "\u5df2\u5c06\u5bf9\u65b9\u79fb\u51fa\u9ed1\u540d\u5355");
                        },
                        e -> {
                            e.printStackTrace();
                            fireEvent(VM_EVENT_OPERATION_RESULT, "\u79fb\u9664\u9ed1\u540d\u5355\u5931\u8d25");
                        });

        mDisposableList.add(disposable);
    }

    /**
     * mCachedBlacklist is static, so a state learned or changed in one chat screen is seen by
     * later screens for the same pair; a missing entry reads as false.
     */
    public boolean isUserBlacklisted() {
        Boolean isBlacklisted = mCachedBlacklist.get(new Pair<>(mCurrentUserId, mChatSession.receiver));
        return isBlacklisted != null && isBlacklisted;
    }

    /**
     * Run from the posted init; the network is asked only when the pair is not cached yet, and
     * errors are only printed, so the pair stays unknown and isUserBlacklisted reports false.
     */
    private void checkUserBlacklist() {
        Pair<Long, Long> consumerProviderUserIdPair = new Pair<>(mCurrentUserId, mChatSession.receiver);
        Boolean isBlacklisted = mCachedBlacklist.get(consumerProviderUserIdPair);
        if (isBlacklisted != null) {
            return;
        }

        Disposable disposable = ApiClient.getInstance().getApiService().isUserBlacklisted(mChatSession.receiver)
                .compose(ResponseTransformers.checkResponseWithData())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(data -> {
                            // Stores the server answer, which may be read through
                            // isUserBlacklisted or changed through toggleUserBlacklist later.
                            mCachedBlacklist.put(consumerProviderUserIdPair, data.data.isBlacklisted);
                        },
                        e -> {
                            e.printStackTrace();
                        });

        mDisposableList.add(disposable);
    }

    /**
     * Reports the receiver with the given text and the fixed type argument 4; the outcome only
     * fires VM_EVENT_OPERATION_RESULT.
     */
    public void report(String content) {
        Disposable disposable = ApiClient.getInstance().getApiService().report(mChatSession.receiver, 4, content)
                .compose(ResponseTransformers.checkResponse())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(data -> {
                            fireEvent(VM_EVENT_OPERATION_RESULT, "\u4e3e\u62a5\u6210\u529f");
                        },
                        e -> {
                            e.printStackTrace();
                            fireEvent(VM_EVENT_OPERATION_RESULT, "\u4e3e\u62a5\u5931\u8d25");
                        });

        mDisposableList.add(disposable);
    }

    /**
     * The icon is stored as a string; a value that is not a number gives 0.
     */
    public int getChatSessionAvatarIcon() {
        return RandomStringUtils.parseIntOrDefault(mChatSession.icon, 0);
    }

    /**
     * Returns the live object held by this view model, which may be swapped by a "new_sess" push.
     */
    public ChatSession getChatSession() {
        return mChatSession;
    }

    /**
     * PlayModel callbacks cast each IPlayable to VoiceMessagePlayable, since this model only ever
     * receives VoiceMessagePlayable items from playItem.
     */
    private class VoicePlayCallback implements PlayModel.Callback {

        @Override
        public void onLoadStart(IPlayable playable) {
            handleLoadStart((VoiceMessagePlayable) playable);
        }

        public void handleLoadStart(VoiceMessagePlayable playable) {

        }

        @Override
        public void onPlay(IPlayable playable) {
            refreshOnPlay((VoiceMessagePlayable) playable);
        }

        public void refreshOnPlay(VoiceMessagePlayable playable) {
            // Play and pause rebind the whole ChatMessage item so the bubble redraws its play
            // state.
            updateChatMessageItem(playable);
        }

        @Override
        public void onPause(IPlayable playable) {
            refreshOnPause((VoiceMessagePlayable) playable);
        }

        public void refreshOnPause(VoiceMessagePlayable playable) {
            updateChatMessageItem(playable);
        }

        @Override
        public void onProgress(IPlayable playable) {
            refreshOnProgress((VoiceMessagePlayable) playable);
        }

        public void refreshOnProgress(VoiceMessagePlayable playable) {
            updateProgressValue(playable);
        }

        @Override
        public void onStop(IPlayable playable) {
            refreshOnStop((VoiceMessagePlayable) playable);
        }

        public void refreshOnStop(VoiceMessagePlayable playable) {
            // Stop and play end refresh both the item and its progress, so the bubble leaves its
            // playing state with its final progress shown.
            updateChatMessageItem(playable);
            updateProgressValue(playable);
        }

        @Override
        public void onPlayEnd(IPlayable playable) {
            refreshOnPlayEnd((VoiceMessagePlayable) playable);
        }

        public void refreshOnPlayEnd(VoiceMessagePlayable playable) {
            updateChatMessageItem(playable);
            updateProgressValue(playable);
        }

        /**
         * Finds the bubble by indexOf, which uses equals on the list items; a message no longer in
         * the list is ignored.
         */
        private void updateProgressValue(VoiceMessagePlayable playable) {
            List<Object> chatMessages = ChatViewModel.this.getBindingValue(KEY_CHAT_MESSAGE_LIST);
            int index = chatMessages.indexOf(playable.getChatMessage());
            if (index != -1) {
                // Progress is read once before building the updater, so the lambda binds that
                // fixed value and not a later reading.
                int progress = playable.progress();
                ChatViewModel.this.setBindingValue(KEY_CHAT_MESSAGE_LIST, UpdateSingle.ofUpdater(index, KEY_VOICE_MESSAGE_PROGRESS, data -> progress));
            }
        }

        /**
         * UpdateSingle.ofValue is given only the message object, so the update has to find the
         * item by that value.
         */
        private void updateChatMessageItem(VoiceMessagePlayable playable) {
            ChatViewModel.this.setBindingValue(KEY_CHAT_MESSAGE_LIST, UpdateSingle.ofValue(playable.getChatMessage()));
        }

        @Override
        public void onLoadEnd(IPlayable playable) {
            handleLoadEnd((VoiceMessagePlayable) playable);
        }

        public void handleLoadEnd(VoiceMessagePlayable playable) {

        }

        @Override
        public void onLoadError(IPlayable playable) {
            handleLoadError((VoiceMessagePlayable) playable);
        }

        public void handleLoadError(VoiceMessagePlayable playable) {

        }

        @Override
        public void onKicked(IPlayable playable) {
            handleKicked((VoiceMessagePlayable) playable);
        }

        public void handleKicked(VoiceMessagePlayable playable) {

        }
    }

    /**
     * Teardown: releases the player, syncs the last read message, disposes subscriptions, and
     * clears the active session in Messenger.
     */
    @Override
    protected void onClearBindings() {
        mVoiceMessagePlayModel.stop();
        mVoiceMessagePlayModel.release();

        // Skipped when no session was ever bound, since the sync needs its chatType and receiver.
        if (mChatSession != null) {
            List<Object> chatMessages = getBindingValue(KEY_CHAT_MESSAGE_LIST);

            // Walks back from the newest item to the last message with state 2, which is the state
            // that had its serverMsgId copied in "send_msg_done"; only that one id is synced, then
            // the loop ends.
            int i = chatMessages.size() - 1;
            while (i >= 0) {
                Object item = chatMessages.get(i);
                if (item instanceof ChatMessage) {
                    ChatMessage chatMessage = (ChatMessage) item;
                    if (chatMessage.state == 2) {
                        Messenger.getInstance().syncLastReadMessage(new LastChatMessageSync(mChatSession.chatType,
                                mChatSession.receiver, chatMessage.serverMsgId));
                        break;
                    }
                }

                i--;
            }
        }

        // Disposes server requests and Messenger subscriptions alike, so no callback reaches this
        // view model after it is cleared.
        for (Disposable disposable : mDisposableList) {
            disposable.dispose();
        }

        // The cast picks the ChatSessionMinimal overload of setActiveChatSession for the null
        // argument.
        Messenger.getInstance().setActiveChatSession((ChatSessionMinimal)null);
    }
}
