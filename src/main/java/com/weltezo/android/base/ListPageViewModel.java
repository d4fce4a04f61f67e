/*
 * Drives a paged list screen from a ListPageModel: refresh() and loadMore() choose a loading state
 * and subscribe to the model's observable. The result goes to a data consumer or an error
 * consumer, which update the bound list and the state. The list, state and error reason are
 * published as binding values under DATA_LIST, LOADING_STATE and LOADING_ERROR_REASON. The model's
 * doOnNext runs before these consumers, so they see its page number and hasMore after the page is
 * counted.
 */
package com.weltezo.android.base;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;

import cn.uc.android.lib.valuebinding.binding.incrementalupdate.ListSetUpdate;

import com.au.beldelix.collection.CollectionUtil;
import com.weltezo.android.http.ListData;
import com.weltezo.android.log.Logger2;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

public abstract class ListPageViewModel<T> extends BaseViewModel {

    public static final String DATA_LIST = "dataList";

    public static final String LOADING_STATE = "dataLoadingState";


    public static final String LOADING_ERROR_REASON = "dataLoadingError";

    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {
    }

    public static final int ERROR_NETWORK = 1;
    public static final int ERROR_SERVER = 2;

    public enum State {
        STATE_INIT_REFRESHING,              // 初始加载状态
        STATE_DOWN_REFRESHING,              // 下拉刷新中
        STATE_LOADING_MORE,                 // 上拉加载中
        STATE_SUCCESS,                      // 成功状态
        STATE_ERROR,                        // 错误状态，空列表下的加载错误
        STATE_NO_MORE_DATA,                 // 没有更多数据状态
        STATE_NO_DATA,                      // 无数据状态
        STATE_REFRESH_ERROR,                // 刷新错误状态
        STATE_LOAD_MORE_ERROR,              // 加载更多错误状态
    }

    private int mTotal;
    private State mLoadingState = State.STATE_NO_DATA;

    public ListPageViewModel(Application app) {
        super(app);
    }

    protected Consumer<ListData<T>> createDataConsumer() {
        return new Consumer<ListData<T>>() {
            @Override
            public void accept(ListData<T> data) throws Exception {
                mTotal = data.header.total;
                onDataListLoaded(data.list);

                // Because the model has already counted this page, isFirstPage is true only for a
                // refresh or initial load, which replaces the list; later pages append, and an
                // empty later page leaves the list as it was.
                if (model().isFirstPage()) {
                    replaceList(data.list);
                } else {
                    if (data.list != null && !data.list.isEmpty()) {
                        addToList(data.list);
                    }
                }

                // An empty first page gives the no-data state; otherwise hasMore, already read
                // from this page's header, picks success or no-more-data.
                if (model().isFirstPage() && isListEmpty()) {
                    setLoadingState(State.STATE_NO_DATA);
                } else {
                    if (model().hasMore()) {
                        setLoadingState(State.STATE_SUCCESS);
                    } else {
                        setLoadingState(State.STATE_NO_MORE_DATA);
                    }
                }
            }
        };
    }

    protected Consumer<Throwable> createThrowableConsumer() {
        return new Consumer<Throwable>() {
            @Override
            public void accept(Throwable t) throws Exception {
                setBindingValue(LOADING_ERROR_REASON, getErrorType(t));

                // A failed request never advances nextPage, so nextPage equal to the first page
                // means a refresh failed: over an empty list it is the full error state, over
                // existing items a refresh error; any other page is a load-more error.
                if (model().getNextPage() == model().getFirstPage() && isListEmpty()) {
                    setLoadingState(State.STATE_ERROR);
                } else if (model().getNextPage() == model().getFirstPage()) {
                    setLoadingState(State.STATE_REFRESH_ERROR);
                } else {
                    setLoadingState(State.STATE_LOAD_MORE_ERROR);
                }
                Logger2.print(Log.getStackTraceString(t));
            }
        };
    }

    protected void setLoadingState(State state) {
        mLoadingState = state;
        setBindingValue(LOADING_STATE, mLoadingState);
    }

    protected int getTotal() {
        return mTotal;
    }

    /**
     * Covers the three in-progress states; refresh and loadMore return early while one is set, so
     * overlapping requests are dropped until a consumer sets a result state.
     */
    private boolean isLoading() {
        switch (mLoadingState) {
            case STATE_INIT_REFRESHING:
            case STATE_DOWN_REFRESHING:
            case STATE_LOADING_MORE:
                return true;
        }
        return false;
    }

    /** 下拉刷新 */
    @SuppressLint("CheckResult")
    public void refresh() {
        if (isLoading()) {
            return;
        }
        // First page with nothing shown is the initial load; otherwise it is a pull-down refresh
        // over existing items.
        if (model().getNextPage() == model().getFirstPage() && isListEmpty()) {
            setLoadingState(State.STATE_INIT_REFRESHING);
        } else {
            setLoadingState(State.STATE_DOWN_REFRESHING);
        }
        createRefreshObservable().subscribe(createDataConsumer(), createThrowableConsumer());
    }

    /** 上拉加载 */
    @SuppressLint("CheckResult")
    public void loadMore() {
        // Ignored while a load is running or after the last page reported no more data.
        if (isLoading() || !model().hasMore()) {
            return;
        }
        setLoadingState(State.STATE_LOADING_MORE);
        createLoadMoreObservable().compose(bindUntilDestroy()).subscribe(createDataConsumer(), createThrowableConsumer());
    }

    protected Observable<ListData<T>> createRefreshObservable() {
        return model().refresh();
    }

    protected Observable<ListData<T>> createLoadMoreObservable() {
        return model().loadMore();
    }

    protected void replaceList(List<T> list) {
        setBindingValue(DATA_LIST, list);
    }

    protected void addToList(List<T> list) {
        // Binds the page wrapped by ListSetUpdate.of instead of replacing the bound list with it.
        setBindingValue(DATA_LIST, ListSetUpdate.of(list));
    }

    /** 是否为空列表 */
    protected boolean isListEmpty() {
        return CollectionUtil.isEmpty((List<T>) getBindingValue(DATA_LIST));
    }

    protected List<T> getDataList() {
        return (List<T>) getBindingValue(DATA_LIST);
    }

    protected int getErrorType(Throwable t) {
        // Every throwable maps to ERROR_NETWORK unless a subclass overrides this.
        return ERROR_NETWORK;
    }

    protected void onDataListLoaded(List<T> list) {

    }

    protected abstract ListPageModel<T> model();
}
