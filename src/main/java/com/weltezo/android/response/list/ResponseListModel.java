package com.weltezo.android.response.list;

import com.weltezo.android.base.ListPageModel;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ListData;
import com.weltezo.android.http.Response;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.polo.UserResponse;
import com.weltezo.android.report.ReportRepository;

import io.reactivex.e;

/**
 * Pages the response list and sends delete and report calls for a response.
 */
public class ResponseListModel extends ListPageModel<UserResponse> {
    @Override
    protected e<ListData<UserResponse>> loadPage(int pageNum, int pageItemCount) {
        return ApiClient.getInstance().getApiService()
                .getResponseList(pageNum, pageItemCount)
                .b(io.reactivex.schedulers.a.b())
                .a(ResponseTransformers.unwrapData());
    }

    /**
     * Callers pass the response's first reply id.
     */
    public e<Response> deleteResponse2(int replyId) {
        return ApiClient.getInstance().getApiService().deleteResponse(replyId).b(io.reactivex.schedulers.a.b());
    }

    public e<Response> reportResponse(UserResponse item, String reason) {
        // The report is keyed by the response's first reply id.
        return new ReportRepository().reportContent(item.getFirstReplyId(), 2, reason);
    }

}
