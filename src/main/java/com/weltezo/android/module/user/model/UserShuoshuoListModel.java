/*
 * Fetches one page of a user's shuoshuo list from the API service, using the user id and list type
 * stored by setQuery. It unwraps the response data and subscribes on the IO scheduler.
 */
package com.weltezo.android.module.user.model;

import com.weltezo.android.base.ListPageModel;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ListData;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.polo.UserShuoshuoInfo;

import io.reactivex.Observable;

public class UserShuoshuoListModel extends ListPageModel<UserShuoshuoInfo> {

    private long userId;
    private int listType;

    /**
     * Call this before any page is requested; until then both fields hold 0 and are sent to the
     * service as is.
     */
    public void setQuery(long userId, int listType) {
        this.userId = userId;
        this.listType = listType;
    }

    @Override
    protected Observable<ListData<UserShuoshuoInfo>> requestPage(int pageIndex, int pageNum) {
        return ApiClient.getInstance().getApiService()
                .getUserShuoshuoList(userId, listType, pageIndex, pageNum)
                .compose(ResponseTransformers.unwrapData())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }
}
