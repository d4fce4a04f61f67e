/*
 * Lists a user's shuoshuo posts in a RecyclerView inside a SmartRefreshLayout. newInstance packs
 * the user id, the request type and the page name into the arguments. onViewCreated finds the
 * views and registers the list binding and the event handlers. onActivityCreated then hands the
 * arguments to the UserShuoshuoListViewModel and calls refresh, so the bindings exist before the
 * first load. Events from the list open a post's detail page or the reply dialog. The empty state
 * differs for the host user and for anyone else, and an error click refreshes this list and
 * forwards the click to a UserFragment looked up by tag.
 */
package com.weltezo.android.module.user.view;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;
import cn.uc.android.lib.valuebinding.event.VmEventHandler;

import com.weltezo.android.R;
import com.weltezo.android.base.WeltezoBaseFragment;
import com.weltezo.android.module.user.shuoshuo.ShuoshuoBinding;
import com.weltezo.android.module.user.viewmodel.UserShuoshuoListViewModel;
import com.weltezo.android.polo.UserShuoshuoInfo;
import com.weltezo.android.reply.IReplyServiceListener;
import com.weltezo.android.reply.ReplyDialogLauncher;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.EmptyErrorViews;
import com.weltezo.android.util.IntentNavigator;
import com.weltezo.android.util.ScreenUtils;
import com.weltezo.android.view.ListRefreshBinder;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.melbelio.easylib.widget.SpaceItemDecoration;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UserShuoshuoListFragment extends WeltezoBaseFragment<UserShuoshuoListViewModel> {

    /**
     * These are the argument keys written by newInstance and read back in onActivityCreated. They
     * must stay paired.
     */
    public static final String KEY_USER_ID = "key_user_id";
    public static final String KEY_TYPE = "key_type";
    public static final String KEY_PAGE_NAME = "key_page_name";

    private SmartRefreshLayout mRefreshLayout;
    private RecyclerView mRecyclerView;
    /**
     * Created in onViewCreated, before doBindings registers the reply-panel handler that uses it.
     */
    private ReplyDialogLauncher mReplyViewHandler;

    /**
     * type is meant to be RequestShuoType.PUBLIC (1) or PRIVATE (2). The annotation has SOURCE
     * retention, so nothing checks the value at runtime.
     */
    public static UserShuoshuoListFragment newInstance(long userId,
                                                       @RequestShuoType int type,
                                                       String pageName) {
        Bundle args = new Bundle();
        args.putLong(KEY_USER_ID, userId);
        args.putString(KEY_PAGE_NAME, pageName);
        args.putInt(KEY_TYPE, type);
        UserShuoshuoListFragment fragment = new UserShuoshuoListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPageHide() {
        super.onPageHide();
        // Hiding the page passes this fragment to the stop callback.
        vm().onStop(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mReplyViewHandler = new ReplyDialogLauncher(getActivity());

        initView(view);
        doBindings();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getLong returns 0 when the fragment was built without newInstance and the key is
        // missing.
        long userId = getArgumentsSafe().getLong(KEY_USER_ID);

        vm().setShuoshuoType(getArgumentsSafe().getInt(KEY_TYPE));
        vm().setUserId(userId);
        vm().setPageName(getArgumentsSafe().getString(KEY_PAGE_NAME));
        // refresh is called last, after the type, the user id and the page name have all been set.
        vm().refresh();
    }

    private void initView(View view) {
        mRefreshLayout = view.findViewById(R.id.refresh_layout);
        mRecyclerView = view.findViewById(R.id.recycler_view);

        // ListRefreshBinder ties the refresh layout and the view delegate's content, empty and
        // error states to the same object that drives the list.
        new ListRefreshBinder(mRefreshLayout, getViewDelegate(), vm()).bindDataState();
    }

    private void doBindings() {
        // The spacing lambda ignores position, span size and span index, so every item gets the
        // same 20dp value. Item clicks are sent as "view_event_click_item".
        RecyclerViewBinding binding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .setLayoutManager(new LinearLayoutManager(getActivity()))
                .setItemDecoration(new SpaceItemDecoration(-1, 8,
                        (position, spanSize, spanIndex) -> ScreenUtils.dpToPx(20.0F)))
                .addItemBinder(new ShuoshuoBinding(vm()))
                .setItemClickListener("view_event_click_item", vm())
                .build();
        vm().bind("dataList", binding);

        vm().bindVmEventHandler("vm_event_open_detail", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                // The payload must be a UserShuoshuoInfo; the cast throws on anything else.
                openDetail((UserShuoshuoInfo) data);
            }

            public void openDetail(UserShuoshuoInfo shuoshuoInfo) {
                // Passes the current play scene along with the post to the detail page.
                IntentNavigator.openShuoshuoDetail(getActivity(), shuoshuoInfo, vm().getPlayScene());
            }
        });
        vm().bindVmEventHandler("vm_event_show_reply_panel", new VmEventHandler() {
            @Override
            public void onEvent(Object data) {
                // The payload is the listener that the reply dialog reports back to.
                showReplyPanel((IReplyServiceListener) data);
            }

            public void showReplyPanel(IReplyServiceListener listener) {
                mReplyViewHandler.startReply(listener);
            }
        });
    }

    @Override
    protected int getContentLayoutResId() {
        return R.layout.layout_user_shuoshuo_list;
    }

    @Override
    protected void onEmptyViewShown(View view) {
        super.onEmptyViewShown(view);
        ImageView iv = EmptyErrorViews.findEmptyImage(view);
        iv.setImageResource(R.drawable.ic_shuo_empty);

        // For the host user, the empty view shows a prompt plus a visible action button with a
        // 10dp rounded gradient background. onEmptyClick makes that button open the composer. For
        // anyone else the button is hidden.
        if (vm().isHostUser()) {
            EmptyErrorViews.findEmptyInfoView(view).setText("您还没发表过说说");
            TextView tv = EmptyErrorViews.findEmptyView(view);
            tv.setVisibility(View.VISIBLE);
            tv.setText("去说说");
            tv.setBackground(DrawableUtils.createGradientDrawable(ScreenUtils.dpToPx(10.0F)));
        } else {
            EmptyErrorViews.findEmptyInfoView(view).setText("TA还没发表过说说");
            TextView tv = EmptyErrorViews.findEmptyView(view);
            tv.setVisibility(View.GONE);
        }
    }

    @Override
    public void onErrorClick(View view) {
        super.onErrorClick(view);
        // Reloads this list first, then passes the same click to the enclosing UserFragment when
        // one is found.
        vm().refresh();
        UserFragment fragment = getUserFragment();
        if (fragment != null) {
            fragment.onErrorClick(view);
        }
    }

    @Override
    public void onEmptyClick(View view) {
        super.onEmptyClick(view);
        if (vm().isHostUser()) {
            IntentNavigator.openShuoshuo(getActivity());
        }
    }

    /**
     * Returns null when the fragment is detached or when no fragment tagged "tag_user_fragment" is
     * found. A missing tag yields null, and instanceof is false for null.
     */
    private UserFragment getUserFragment() {
        if (getActivity() == null) {
            return null;
        } else {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("tag_user_fragment");
            if (fragment instanceof UserFragment) {
                return ((UserFragment) fragment);
            }
        }

        return null;
    }

    /**
     * These are plain int constants for newInstance's type parameter; the annotation is dropped
     * after compilation.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestShuoType {
        int PUBLIC = 1;
        int PRIVATE = 2;
    }
}
