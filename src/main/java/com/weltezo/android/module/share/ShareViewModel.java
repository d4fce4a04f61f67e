/*
 * Holds a fixed list of share platforms and turns a platform click into a short-link request. The
 * constructor fills the list and registers the click handler. ShareFragment binds the list to its
 * RecyclerView and supplies the ShareInfo under KEY_SHARE_INFO. On a click, generateShortLink
 * requests a short link for that ShareInfo on the io scheduler, handles the result on the main
 * thread, and fires VM_EVENT_SHARE_COMPLETE whether the request succeeds or fails.
 */
package com.weltezo.android.module.share;

import android.annotation.SuppressLint;
import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.uc.android.lib.valuebinding.event.ListItemViewEventHandler;

import com.weltezo.android.R;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.ResponseTransformers;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.polo.ShareInfo;
import com.weltezo.android.polo.ShortLink;
import com.weltezo.android.util.ToastUtils;
import com.melbelio.easylib.base.vm.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class ShareViewModel extends BaseViewModel {
    /**
     * Fired at the end of both consumers in generateShortLink; ShareFragment dismisses itself when
     * it receives it.
     */
    public static final String VM_EVENT_SHARE_COMPLETE = "vm_event_share_complete";
    public static final String KEY_SHARE_INFO = "KEY_SHARE_INFO";
    public static final String KEY_RECYCLER_VIEW = "key_recycler_view";
    public static final String VIEW_EVENT_ITEM_CLICK = "view_event_item_click";


    public ShareViewModel(@NonNull Application application) {
        super(application);
        // Field initializers run after super(application) returns and before the rest of this
        // body, so mPlatformInfoList already exists when initData runs, even though it is declared
        // further down.
        initData();
        registerViewEventHandler();
    }

    private List<PlatformInfo> mPlatformInfoList = new ArrayList<>();

    private void registerViewEventHandler() {
        // Receives the clicked PlatformInfo from the RecyclerViewBinding that ShareFragment set up
        // with this same key; the position and requestData arguments are not used.
        bindListItemViewEventHandler(VIEW_EVENT_ITEM_CLICK, new ListItemViewEventHandler<PlatformInfo>() {
            @Override
            public void onListItemViewEvent(String viewEventName, int position, PlatformInfo item, Object requestData) {
                generateShortLink(item);
            }
        });
    }

    /**
     * Clearing first keeps the list at exactly five entries if this runs again. The insertion
     * order is the order in which the platforms appear in the list.
     */
    private void initData() {
        mPlatformInfoList.clear();
        mPlatformInfoList.add(new PlatformInfo(PlatformInfo.Platform.WECHAT, R.drawable.ic_wechat, getString(R.string.platform_wechat)));
        mPlatformInfoList.add(new PlatformInfo(PlatformInfo.Platform.WECHAT_MOMENT, R.drawable.ic_wechat_moment, getString(R.string.platform_wechat_moment)));
        mPlatformInfoList.add(new PlatformInfo(PlatformInfo.Platform.QQ, R.drawable.ic_qq, getString(R.string.platform_qq)));
        mPlatformInfoList.add(new PlatformInfo(PlatformInfo.Platform.QZONE, R.drawable.ic_qzone, getString(R.string.platform_qzone)));
        mPlatformInfoList.add(new PlatformInfo(PlatformInfo.Platform.WEIBO, R.drawable.ic_weibo, getString(R.string.platform_weibo)));
    }

    /**
     * Returns the live list rather than a copy; ShareFragment binds this same instance.
     */
    public List<PlatformInfo> getPlatformInfoList() {
        return mPlatformInfoList;
    }

    @SuppressLint("CheckResult")
    private void generateShortLink(PlatformInfo platformInfo) {
        // Reads the value ShareFragment bound in onActivityCreated. The cast and the field
        // accesses below assume it is a non-null ShareInfo.
        ShareInfo shareInfo = (ShareInfo) getBindingValue(KEY_SHARE_INFO);
        // unwrapData reduces the response to its ShortLink payload. The request runs on the io
        // scheduler and both consumers run on the main thread. The returned subscription is not
        // kept, which is why the CheckResult warning is suppressed.
        ApiClient.getInstance().getApiService().generateShortLink(shareInfo.mType, shareInfo.shareUrl)
                .compose(ResponseTransformers.unwrapData())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ShortLink>() {
                    @Override
                    public void accept(ShortLink shortLink) throws Exception {
                        Logger2.info("platformInfo = %s,ShortLink = %s", platformInfo, shortLink.link);
                        ToastUtils.showToast("分享功能暂未实现");
                        fireEvent(VM_EVENT_SHARE_COMPLETE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failed request is logged with its stack trace and still ends in
                        // VM_EVENT_SHARE_COMPLETE, so the dialog is not left open after an error.
                        Logger2.error(Log.getStackTraceString(throwable));
                        fireEvent(VM_EVENT_SHARE_COMPLETE);
                    }
                });
    }
}
