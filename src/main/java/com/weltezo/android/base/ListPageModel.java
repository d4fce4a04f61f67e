/*
 * Tracks paging for a list: refresh() resets to the first page and loadMore() requests the next
 * one, both through loadPage. loadPage calls the subclass's requestPage. For each page delivered
 * on the main thread, it runs onPageLoaded, advances nextPage and reads the hasMore flag from the
 * page header. That bookkeeping runs in doOnNext, so downstream subscribers already see the
 * advanced page number and the updated hasMore.
 */
package com.weltezo.android.base;

import android.annotation.SuppressLint;

import com.weltezo.android.http.ListData;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 负责数据的加载.
 * 包括处理分页(需要提供子类的单页数据加载接口)
 */
public abstract class ListPageModel<T> {

    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorType {
    }

    /** 起始的页码 */
    private int firstPage = 1;
    /** 当前的页码 */
    protected int nextPage = firstPage;
    /** 每页数据的限制 */
    protected int pageSize2 = 20;
    /** 是否数据还有更多 */
    private boolean hasMore = true;

    protected int getFirstPage() {
        return firstPage;
    }

    public boolean isFirstPage() {
        // nextPage has already moved past the page just delivered, so this is true right after the
        // first page arrives: refresh sets nextPage to 1, the page loads, nextPage becomes 2, and
        // 2 - 1 == 1.
        return nextPage - 1 == firstPage;
    }

    public int getNextPage() {
        return nextPage;
    }

    /** 从返回的ListData中检查是否存在更多数据 */
    private boolean checkHasMore(final ListData<T> data) {
        // A missing header counts as no more data.
        return data.header != null && data.header.hasMore;
    }

    /** 是否还有更多数据页面 */
    public boolean hasMore() {
        return hasMore;
    }

    /** 下拉刷新 */
    public Observable<ListData<T>> refresh() {
        nextPage = firstPage;
        return loadPage(nextPage);
    }

    /** 加载下一页数据 */
    public Observable<ListData<T>> loadMore() {
        return loadPage(nextPage);
    }

    @SuppressLint("CheckResult")
    protected Observable<ListData<T>> loadPage(final int page) {
        return requestPage(page, pageSize2)
                .observeOn(AndroidSchedulers.mainThread())
                // records each loaded page and advances the paging state
                .doOnNext(new Consumer<ListData<T>>() {
                    @Override
                    public void accept(ListData<T> data) throws Exception {
                        onPageLoaded(data);
                        nextPage++;
                        hasMore = checkHasMore(data);
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {

                    }
                });
    }

    /** 加载页面数据. */
    protected abstract Observable<ListData<T>> requestPage(final int page, final int pageSize);

    /** 单页数据被加载完毕 */
    protected void onPageLoaded(ListData<T> data) {

    }
}
