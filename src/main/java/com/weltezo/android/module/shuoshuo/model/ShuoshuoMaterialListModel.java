/*
 * A paged list of talk material items, loaded from the API service. Each page request runs on the
 * RxJava io scheduler, and its response is unwrapped into ListData. Paging state such as nextPage
 * comes from ListPageModel. createDefaultMaterial builds one local item of type 100, which
 * MaterialTopicItemBinding also claims as a topic row.
 */
package com.weltezo.android.module.shuoshuo.model;

import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.base.ListPageModel;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ListData;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.polo.MaterialDetailInfo;
import com.weltezo.android.polo.ShuoshuoMaterialInfo;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * 说说素材（话题）列表
 */
public class ShuoshuoMaterialListModel extends ListPageModel<ShuoshuoMaterialInfo> {


    /**
     * requestPage sends this field as the page size, not its limit argument, so changing this
     * value changes the size of every request.
     */
    protected int pageSize = 6;

    @Override
    protected Observable<ListData<ShuoshuoMaterialInfo>> requestPage(int nextPage, int limit) {
        // nextPage is passed as the page index. subscribeOn moves the network call off the
        // caller's thread; which thread observes the result is left to the subscriber.
        return ApiClient
                .getInstance()
                .getApiService()
                .getShuoshuoMaterialList(nextPage, pageSize)
                .compose(ResponseTransformers.unwrapData())
                .subscribeOn(Schedulers.io());
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageIndex() {
        // Returns the nextPage field inherited from ListPageModel; no separate counter is kept
        // here.
        return nextPage;
    }


    public ShuoshuoMaterialInfo createDefaultMaterial(){
        // The item is built locally, not fetched. Type 100 makes MaterialTopicItemBinding's type
        // teller claim it, and its hashtag name comes from a string resource.
        ShuoshuoMaterialInfo shuoshuoMaterialInfo = new ShuoshuoMaterialInfo();
        shuoshuoMaterialInfo.type = 100;
        MaterialDetailInfo tempMateialDetailInfo = new MaterialDetailInfo();
        tempMateialDetailInfo.hashTagName = AppContext.getContext().getString(R.string.shuoshuo_record_default_hash_name);
        shuoshuoMaterialInfo.talkMaterialInfo = tempMateialDetailInfo;
        return shuoshuoMaterialInfo;
    }

}
