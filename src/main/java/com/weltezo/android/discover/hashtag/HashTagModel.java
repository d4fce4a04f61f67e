/*
 * Fetches one page of posts for a hash tag from the API on the io scheduler and unwraps the
 * response to its list data. The id must be set through setHashTagId before paging, or requests
 * carry 0.
 */
package com.weltezo.android.discover.hashtag;

import com.weltezo.android.discover.DiscoverPageModel;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ListData;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.polo.DiscoverShuoShuoInfo;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

public class HashTagModel extends DiscoverPageModel {

    private int hashTagId;

    /**
     * Returns this so the call can be chained after construction.
     */
    public HashTagModel setHashTagId(int id) {
        hashTagId = id;
        return this;
    }

    @Override
    protected Observable<ListData<DiscoverShuoShuoInfo>> requestPage(int page, int perPage) {
        return ApiClient
                .getInstance()
                .getApiService()
                .getShuoshuoListByHashTag(page, perPage, hashTagId)
                .subscribeOn(Schedulers.io())
                .compose(ResponseTransformers.unwrapData());
    }
}
