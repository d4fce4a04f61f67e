/*
 * Shows a dialog at the bottom of the screen that lists share platforms in a horizontal row, and
 * closes it once the view model reports that a share attempt has ended. newInstance stores the
 * ShareInfo in the arguments. onViewCreated builds a RecyclerView binding over the view model's
 * platform list, and onActivityCreated passes the ShareInfo to the view model and listens for the
 * completion event. Item clicks go through the binding to the view model under
 * VIEW_EVENT_ITEM_CLICK, and the view model's VM_EVENT_SHARE_COMPLETE event calls dismiss.
 */
package com.weltezo.android.module.share;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.uc.android.lib.valuebinding.binding.RecyclerViewBinding;

import com.weltezo.android.R;
import com.weltezo.android.base.WeltezoBaseDialogFragment;
import com.weltezo.android.polo.ShareInfo;
import com.weltezo.android.util.DrawableUtils;
import com.weltezo.android.util.ScreenUtils;
import com.melbelio.easylib.widget.SpaceItemDecoration;

public class ShareFragment extends WeltezoBaseDialogFragment<ShareViewModel> {

    /**
     * Argument key that newInstance writes and onActivityCreated reads back, so both sides must
     * use this same constant.
     */
    public static final String KEY_SHARE_INFO = "key_share_info";

    private RecyclerView mRecyclerView;

    public static ShareFragment newInstance(ShareInfo shareInfo) {
        ShareFragment shareFragment = new ShareFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_SHARE_INFO, shareInfo);
        shareFragment.setArguments(bundle);
        return shareFragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();
        // Width MATCH_PARENT with bottom gravity makes the dialog span the bottom edge of the
        // screen. The transparent window background lets the rounded white layout_share show its
        // corners, and 0.5 dims the content behind by half.
        if (window != null) {
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.5f);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.recycler_view);
        // The white panel gets 20dp rounded corners; because onStart makes the window itself
        // transparent, these corners are the visible outline of the dialog.
        view.findViewById(R.id.layout_share).setBackground(DrawableUtils.createSolidDrawable(Color.WHITE, ScreenUtils.dpToPx(20.0F)));

        // Gap between platform cells; the decoration provider below returns it for every position,
        // whatever the span index or view type.
        final int space = ScreenUtils.dpToPx(15.0F);
        ScreenUtils.dpToPx(20.0F);

        // Clicks on cells are forwarded to the view model under VIEW_EVENT_ITEM_CLICK, which
        // ShareViewModel registers a handler for in its constructor; SharePlatformAdapter draws
        // each cell.
        RecyclerViewBinding recyclerViewBinding = new RecyclerViewBinding.Builder()
                .setRecyclerView(mRecyclerView)
                .setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false))
                .setItemDecoration(new SpaceItemDecoration(-1, 4,
                        new SpaceItemDecoration.ItemDecorationProvider() {
                            @Override
                            public int itemDecorationSize(int itemViewPosition, int spanIndex, int itemDataViewType) {
                                return space;
                            }
                        }))
                .setItemClickListener(ShareViewModel.VIEW_EVENT_ITEM_CLICK, vm())
                .addItemBinder(new SharePlatformAdapter())
                .build();
        // Binds the view model's live list instance, so the cells are the five entries built in
        // ShareViewModel.initData.
        vm().bind(ShareViewModel.KEY_RECYCLER_VIEW, vm().getPlatformInfoList(), recyclerViewBinding);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The ShareInfo is only bound when present; ShareViewModel.generateShortLink reads it
        // without a null check, so a platform click relies on it having been bound here.
        ShareInfo shareInfo = getArgumentsSafe().getParcelable(KEY_SHARE_INFO);
        if (shareInfo != null) vm().bind(ShareViewModel.KEY_SHARE_INFO, shareInfo);
        // The view model fires this at the end of both the success path and the error path of the
        // short-link request, so the dialog closes in either case.
        vm().bindVmEventHandler(ShareViewModel.VM_EVENT_SHARE_COMPLETE, o -> {
            ShareFragment.this.dismiss();
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_share;
    }

}
