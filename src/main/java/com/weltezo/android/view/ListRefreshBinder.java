package com.weltezo.android.view;

import androidx.annotation.NonNull;

import com.weltezo.android.base.ListPageViewModel;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.util.ToastUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;
import com.melbelio.easylib.base.view.delegate.ViewDelegate;
import com.melbelio.easylib.base.vm.TypedValueConsumer;

public class ListRefreshBinder {
    private ListPageViewModel viewModel;
    private SmartRefreshLayout refreshLayout;
    private ViewDelegate delegate;

    public ListRefreshBinder(@NonNull SmartRefreshLayout refreshLayout, ViewDelegate delegate, ListPageViewModel viewModel){
        this.refreshLayout = refreshLayout;
        this.viewModel = viewModel;
        this.delegate = delegate;
        bindRefreshListener();
    }

    private void bindRefreshListener(){
        refreshLayout.setOnRefreshLoadMoreListener(new OnRefreshLoadMoreListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                viewModel.refresh();
            }

            @Override
            public void onLoadMore(@NonNull RefreshLayout layout) {
                viewModel.loadMore();
            }
        });
    }

    /**
     * Must be called separately after construction; until then, state changes never reach the
     * layout or the delegate.
     */
    public void bindDataState(){
        viewModel.bind("dataLoadingState", new TypedValueConsumer<ListPageViewModel.State>(){

            @Override
            protected void onValue(ListPageViewModel.State value) {
                Logger2.log("value = " + value);
                // A null state would throw here, because switching on an enum dereferences it.
                switch (value){
                    case STATE_INIT_REFRESHING://加载
                        delegate.showLoading();
                        break;
                    case STATE_DOWN_REFRESHING://下拉刷新
                        // If the view model started the refresh rather than a gesture, the layout
                        // is not yet Refreshing, so only the header animation is started to match;
                        // after a gesture this step is skipped.
                        if (!isRefreshing()){
                            refreshLayout.autoRefreshAnimationOnly();
                        }
                        delegate.showContent();
                        break;

                    case STATE_SUCCESS://成功
                        delegate.showContent();
                        if (isRefreshing()){
                            refreshLayout.finishRefresh();
                        }
                        if(isLoadingMore()){
                            refreshLayout.finishLoadMore();
                        }
                        // Re-enables load-more after a success, undoing the disable applied for
                        // STATE_NO_DATA.
                        refreshLayout.setEnableLoadMore(true);
                        break;

                    // A refresh failure keeps the current view, only stops the header and shows a
                    // toast.
                    case STATE_REFRESH_ERROR: //刷新失败
                        if(isRefreshing()){
                            refreshLayout.finishRefresh();
                        }
                        ToastUtils.showToast("刷新失败");
                        break;

                    case STATE_LOAD_MORE_ERROR: //加载更多失败
                        if (isLoadingMore()){
                            refreshLayout.finishLoadMore();
                        }
                        ToastUtils.showToast("加载失败");
                        break;

                    // A general error stops whichever indicator is active and switches to the
                    // error view.
                    case STATE_ERROR://错误

                        if(isRefreshing()){
                            refreshLayout.finishRefresh();
                        }

                        if (isLoadingMore()){
                            refreshLayout.finishLoadMore();
                        }

                        delegate.showError();
                        break;
                    case STATE_NO_DATA://空数据
                        if (isRefreshing()){
                            refreshLayout.finishRefresh();
                        }
                        if(isLoadingMore()){
                            refreshLayout.finishLoadMore();
                        }

                        // With an empty list, load-more is turned off so the user cannot page past
                        // nothing; a later STATE_SUCCESS turns it back on.
                        refreshLayout.setEnableLoadMore(false);
                        delegate.showEmpty();
                        break;
                    case STATE_NO_MORE_DATA://无更多数据
                        delegate.showContent();
                        // The no-more-data mark and finishLoadMoreWithNoMoreData are applied even
                        // when no load-more is running, for example when a refresh itself returns
                        // the last page.
                        refreshLayout.setNoMoreData(true);

                        if (isRefreshing()){
                            refreshLayout.finishRefresh();
                        }

                        refreshLayout.finishLoadMoreWithNoMoreData();
                        break;
                    default:
                }
            }
        });
    }

    /**
     * Reads the layout's own current state, so it reflects what the layout is showing, not what
     * the view model reports.
     */
    private boolean isRefreshing(){
        return refreshLayout.getState() == RefreshState.Refreshing;
    }

    private boolean isLoadingMore(){
        return refreshLayout.getState() == RefreshState.Loading;
    }
}
