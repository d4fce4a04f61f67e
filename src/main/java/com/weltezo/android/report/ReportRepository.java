/*
 * Sends a report through the shared API client's report call; the int business id widens to long,
 * and the request is subscribed on RxJava's io scheduler.
 */
package com.weltezo.android.report;

import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.Response;

import io.reactivex.Observable;

public class ReportRepository {

    public Observable<Response> reportContent(int businessId, int businessType, String reportReason) {
        return ApiClient.getInstance()
                .getApiService()
                .report(businessId, businessType, reportReason)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

}
