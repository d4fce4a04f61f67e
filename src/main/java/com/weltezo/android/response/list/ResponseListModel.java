/*
 * Supplies the network calls for the response list: paged loading of user responses with the API
 * envelope unwrapped, deletion by reply id, and reporting. The list and delete requests are
 * subscribed on the IO scheduler, and the view model observes their results on the main thread.
 */
package com.weltezo.android.response.list;

import com.weltezo.android.base.ListPageModel;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ListData;
import com.weltezo.android.http.Response;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.polo.UserResponse;
import com.weltezo.android.report.ReportRepository;

import io.reactivex.Observable;

public class ResponseListModel extends ListPageModel<UserResponse> {
    @Override
    protected Observable<ListData<UserResponse>> requestPage(int pageNum, int pageItemCount) {
        return ApiClient.getInstance().getApiService()
                .getResponseList(pageNum, pageItemCount)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .compose(ResponseTransformers.unwrapData());
    }

    /**
     * The returned observable only subscribes on IO. Callers must add observeOn before touching UI
     * or the data list.
     */
    public Observable<Response> deleteResponse2(int replyId) {
        return ApiClient.getInstance().getApiService().deleteResponse(replyId).subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    public Observable<Response> reportResponse(UserResponse item, String reason) {
        // Reports the response by its first reply id, with the fixed argument 2 and the
        // user-chosen reason.
        return new ReportRepository().reportContent(item.getFirstReplyId(), 2, reason);
    }

}
