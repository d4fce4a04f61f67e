/*
 * Supplies the data for one post's detail page, all keyed by the publish id given at construction.
 * Comment pages and the post itself are requested on the io scheduler and unwrapped from the
 * response envelope. The report calls pass the comment id with type 2, or the post id with type 1,
 * to a new ReportRepository.
 */
package com.weltezo.android.discover.detail;

import com.weltezo.android.base.ListPageModel;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ListData;
import com.weltezo.android.http.Response;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.polo.ShuoshuoComment;
import com.weltezo.android.polo.ShuoshuoInfo;
import com.weltezo.android.report.ReportRepository;

import io.reactivex.Observable;

public class ShuoshuoDetailModel extends ListPageModel<ShuoshuoComment> {
	public int publishId;

	public ShuoshuoDetailModel(int publishId) {
		this.publishId = publishId;
	}

	/**
	 * ListPageModel calls this with the page index and size; unwrapData strips the response
	 * wrapper so subscribers receive the ListData itself.
	 */
	@Override
	protected Observable<ListData<ShuoshuoComment>> requestPage(int index, int pageSize) {
		return ApiClient.getInstance().getApiService()
				.getShuoshuoCommentList(publishId, index, pageSize)
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.compose(ResponseTransformers.unwrapData());
	}

	public Observable<ShuoshuoInfo> fetchShuoshuoInfo() {
		return ApiClient.getInstance().getApiService()
				.getShuoshuoDetail(publishId)
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.compose(ResponseTransformers.unwrapData());
	}

	public Observable<Response> reportComment(ShuoshuoComment comment, String reportItem) {
		// Report type 2 with the comment id; reportShuoshuo below uses type 1 with the post id.
		return new ReportRepository().reportContent(comment.commentId, 2, reportItem);
	}

	public Observable<Response> reportShuoshuo(ShuoshuoInfo data, String item) {
		return new ReportRepository().reportContent(data.publishId, 1, item);
	}
}
