package com.weltezo.android.discover;

import com.weltezo.android.base.ListPageModel;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ListData;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.polo.DiscoverShuoShuoInfo;
import com.weltezo.android.polo.FeatureShuoshuoComment;

public class DiscoverPageModel extends ListPageModel<DiscoverShuoShuoInfo> {
    /**
     * Separate from the page argument of requestPage, which shadows it there. It is sent as the
     * third request argument.
     */
    private int page = 1;

    @Override
    protected io.reactivex.Observable<ListData<DiscoverShuoShuoInfo>> requestPage(int page, int pageSize) {
        return ApiClient.getInstance()
                .getApiService()
                .getDiscoverDataList(page, pageSize, this.page)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(ResponseTransformers.unwrapData());
    }

    @Override
    protected void onPageLoaded(ListData<DiscoverShuoShuoInfo> data) {
        // Advances only once the last page has loaded, so the next request carries the next
        // value.
        if (data.header == null || !data.header.hasMore){
            this.page++;
        }
    }

    public io.reactivex.Observable<ListData<FeatureShuoshuoComment>> getFeaturedReplyList(int shuoshuoId){
        return ApiClient.getInstance()
                .getApiService()
                .getShuoshuoFeaturedReplyList(shuoshuoId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(ResponseTransformers.unwrapData());
    }
}
