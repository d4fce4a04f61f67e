package com.weltezo.android.discover;

import com.weltezo.android.base.ListPageModel;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ListData;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.polo.DiscoverShuoShuoInfo;
import com.weltezo.android.polo.FeatureShuoshuoComment;

public class DiscoverPageModel extends ListPageModel<DiscoverShuoShuoInfo> {
    /**
     * Separate from the page argument of fetchPage, which shadows it there. It is sent as the
     * third request argument.
     */
    private int page = 1;

    @Override
    protected io.reactivex.e<ListData<DiscoverShuoShuoInfo>> fetchPage(int page, int pageSize) {
        return ApiClient.getInstance()
                .getApiService()
                .getDiscoverDataList(page, pageSize, this.page)
                .b(io.reactivex.schedulers.a.b())
                .a(ResponseTransformers.unwrapData());
    }

    @Override
    protected void onDataLoaded(ListData<DiscoverShuoShuoInfo> data) {
        // Advances only once the current page equals the total page count, so the next request
        // carries the next value.
        if (currentPage == getTotalPages()){
            this.page++;
        }
    }

    public io.reactivex.e<ListData<FeatureShuoshuoComment>> getFeaturedReplyList(int shuoshuoId){
        return ApiClient.getInstance()
                .getApiService()
                .getShuoshuoFeaturedReplyList(shuoshuoId)
                .b(io.reactivex.schedulers.a.b())
                .a(ResponseTransformers.unwrapData());
    }
}
