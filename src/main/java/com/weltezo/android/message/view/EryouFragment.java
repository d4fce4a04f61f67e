/*
 * Shows the user's chat sessions in a vertical list and turns view-model events into screen
 * actions. Those actions are: a toast for an operation result, opening ChatActivity for a session,
 * passing the unread total to an optional listener, switching between the list and the no-friend
 * layout, and scrolling to the top when a session is added. The list binding copies each
 * ChatSession's fields into item views by view id. Item clicks go to the view model as
 * "view_ev_prepare_chat", and long clicks come back to this fragment, which offers deletion behind
 * a confirmation dialog. Every handler and the list binding are registered before
 * queryChatSessionList is called.
 */
package com.weltezo.android.message.view;

import android.content.Intent;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.binding.ValueBinding;
import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.R;
import com.weltezo.android.base.WeltezoBaseFragment;
import com.weltezo.android.message.db.entity.ChatSession;
import com.weltezo.android.message.viewmodel.EryouViewModel;
import com.weltezo.android.popup.PopupItem;
import com.weltezo.android.popup.SimplePopupWindow;
import com.weltezo.android.stat.PageName;
import com.weltezo.android.util.DialogUtils;
import com.weltezo.android.util.MaskUtils;
import com.weltezo.android.util.RandomStringUtils;
import com.weltezo.android.util.TimeFormatter;

/**
 * 二优聊天列表页面
 */
@PageName("respond_friend")
public class EryouFragment extends WeltezoBaseFragment<EryouViewModel> implements ListItemViewEventHandler {

    /**
     * Callback for the total unread count, called each time the view model emits
     * "vm_ev_total_unread_msg_count_updated".
     */
    public interface UnreadMessageCountListener {
        void onUnreadMessageUpdated(int totalUnreadMsgCount);
    }

    /**
     * Holds at most one listener and stays null until setUnreadMessageCountListener is called;
     * counts that arrive while it is null are dropped.
     */
    private UnreadMessageCountListener mUnreadMessageCountListener;
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView rvContent = view.findViewById(R.id.rv_chat_session_list);

        rvContent.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // With no item animator, list changes are applied without RecyclerView's default change
        // and move animations.
        rvContent.setItemAnimator(null);
        DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        // The divider is a plain shape filled with the divider color, and its intrinsic height
        // sets the line thickness. It is wrapped in an InsetDrawable so it starts and ends one
        // horizontal margin in from each side rather than spanning the full width.
        ShapeDrawable divideLine = new ShapeDrawable();
        divideLine.getPaint().setColor(getResources().getColor(R.color.colorDivider));
        divideLine.setIntrinsicHeight(getResources().getDimensionPixelSize(R.dimen.divide_height));
        int margin = getResources().getDimensionPixelSize(R.dimen.horizontal_margin);
        divider.setDrawable(new InsetDrawable(divideLine, margin, 0, margin, 0));
        rvContent.addItemDecoration(divider);

        // Each handler is registered under an event name the view model emits, so a name that
        // differs from the view model's makes the handler silently never fire.
        vm().bindVmEventHandler("vm_ev_operation_result", operationResult -> {
            Toast.makeText(EryouFragment.this.getContext(), operationResult.toString(), Toast.LENGTH_SHORT).show();
        });

        // The cast fixes the payload type to ChatSession, which is passed to ChatActivity under
        // the extra "extra_session".
        vm().bindVmEventHandler("vm_ev_start_chat", (VmEventHandler<ChatSession>) session -> {
            Intent intent = new Intent(EryouFragment.this.getContext(), ChatActivity.class);
            intent.putExtra("extra_session",  session);
            EryouFragment.this.startActivity(intent);
        });

        vm().bindVmEventHandler("vm_ev_total_unread_msg_count_updated", (VmEventHandler<Integer>) unreadMsgCount -> {
            if (null != mUnreadMessageCountListener) {
                mUnreadMessageCountListener.onUnreadMessageUpdated(unreadMsgCount);
            }
        });

        View layoutNoFriend = view.findViewById(R.id.layout_no_friend);

        // Exactly one of the two views is visible at a time: true shows the list and hides the
        // no-friend layout, and false does the reverse.
        vm().bindVmEventHandler("vm_ev_has_chat_session", (VmEventHandler<Boolean>) has -> {
            rvContent.setVisibility(has ? View.VISIBLE : View.GONE);
            layoutNoFriend.setVisibility(has? View.GONE : View.VISIBLE);
        });

        // A newly added session triggers a jump to position 0, the top of the list; the payload is
        // ignored.
        vm().bindVmEventHandler("vm_ev_new_chat_session_added", o -> {
            rvContent.scrollToPosition(0);
        });

        // Item clicks are sent to the view model as "view_ev_prepare_chat". Long clicks have a
        // null event name and are handled by this fragment's onListItemViewEvent.
        RecyclerViewBinding listBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(rvContent)
                .setItemClickListener("view_ev_prepare_chat", vm())
                .setItemLongClickListener(null, this)
                .bindItemType(R.layout.layout_chat_session_item, (view1, binder) -> {

                    // The time view needs its own binding because the raw timestamp is turned into
                    // relative-time text before display.
                    binder.bind(R.id.tv_time, new ValueBinding<TextView, Long>(binder.getItemView().findViewById(R.id.tv_time),
                            (view2, value) -> {
                                view2.setText(TimeFormatter.formatRelativeTime((Long) value));
                            }));

                    binder.bind(R.id.iv_avatar_icon, new ValueBinding<ImageView, String>(binder.getItemView().findViewById(R.id.iv_avatar_icon),
                            (view2, value) -> {
                                // The icon string is parsed as an int, with 0 when it cannot be
                                // parsed, and MaskUtils maps that number to a drawable resource.
                                view2.setImageResource(MaskUtils.getMaskDrawable(RandomStringUtils.parseIntOrDefault(value, 0)));
                            }));

                }, (RecyclerView recyclerView, RecyclerViewBinding.ItemDataBinding dataBinding, ChatSession item, int position) -> {
                    dataBinding.setData(R.id.tv_name, item.name);
                    dataBinding.setData(R.id.iv_avatar_icon, item.icon);
                    dataBinding.setData(R.id.tv_summary, item.summary);
                    dataBinding.setData(R.id.tv_time, item.timestamp);
                    // The badge text is the count only when it is positive; a count of 0 passes
                    // null instead of "0".
                    dataBinding.setData(R.id.tv_unread_msg_count, item.unreadMsgCount > 0 ? String.valueOf(item.unreadMsgCount) : null, true);
                })
                .build();

        // Ties the list under "key_chat_sess_list" in the view model to this RecyclerView.
        vm().bind("key_chat_sess_list", listBinding);

        vm().queryChatSessionList();

    }

    /**
     * Handles a long press on a session. A one-item popup is anchored at the pressed view
     * (eventContext is cast to View). The session is stored as the popup item's value, so the
     * delete callback gets back the same ChatSession. Choosing index 0 opens a confirmation
     * dialog, and only its positive button calls deleteChatSession.
     */
    @Override
    public void onListItemViewEvent(String eventApi, int bindingId, Object dataItem, Object eventContext) {
        PopupItem[] items = new PopupItem[1];
        items[0] = new PopupItem<>(getString(R.string.delete), dataItem);
        SimplePopupWindow simplePopupWindow = new SimplePopupWindow(getActivity(), items);
        simplePopupWindow.setItemClickListener((index, item) -> {
            if (index == 0) {
                DialogUtils.createCommonDialog(getContext())
                        .setMessage(R.string.confirm_delete_session)
                        .setPositiveText(R.string.common_delete_en)
                        .setPositiveListener((dialog, which) -> {
                            vm().deleteChatSession((ChatSession) item.value);
                        })
                        .build()
                        .show();
            }
        });
        simplePopupWindow.show((View) eventContext);
    }

    /**
     * Replaces any earlier listener; passing null stops unread-count forwarding.
     */
    public void setUnreadMessageCountListener(UnreadMessageCountListener listener) {
        this.mUnreadMessageCountListener = listener;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_eryou;
    }
}
