/*
 * Keeps the NLS token cached in preferences as JSON and refreshes it from the API.
 * isNlsTokenExpired reads the cache through getCachedNlsToken. It counts a missing token, an empty
 * tk or appKey, or a token within 30 minutes of expiry as expired. fetchNlsToken requests a new
 * token and overwrites the cached entry on success, retrying on failure.
 */
package com.weltezo.android.manager;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.Response;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.polo.NlsToken;
import com.weltezo.android.util.PrefsStore;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class NlsTokenManager {
    private static NlsTokenManager instance;

    private NlsTokenManager() {

    }

    /**
     * Synchronized, so concurrent first callers still share one instance.
     */
    public synchronized static NlsTokenManager getInstance() {
        if (instance == null)
            instance = new NlsTokenManager();

        return instance;
    }


    public boolean isNlsTokenExpired() {
        NlsToken nlsToken = getCachedNlsToken();
        if (nlsToken == null || TextUtils.isEmpty(nlsToken.tk) || TextUtils.isEmpty(nlsToken.appKey)) {
            Logger2.info("Nls token or/and appKey is null");
            return true;
        }

        // expireTime is compared in seconds, so the millisecond clock is divided down first.
        long currentTime = System.currentTimeMillis() / 1000;
        Logger2.debug("currentTime: " + currentTime + "  , expireTime: " + nlsToken.expireTime + "   " + (nlsToken.expireTime - 1800));
        // Worked number: with expireTime 10000, the token stays valid up to currentTime 8200 and
        // counts as expired from 8201, a 1800-second margin.
        if (currentTime > nlsToken.expireTime - 30 * 60) {
            Logger2.info("Nls token is invalid");
            return true;
        }
        return false;
    }

    public NlsToken getCachedNlsToken() {
        Gson gson = new Gson();
        String content = PrefsStore.getString2(AppContext.getContext(), "key_nls_token");
        if (TextUtils.isEmpty(content))     return null;

        // An empty or missing entry yields null; content that is not valid JSON for NlsToken makes
        // fromJson throw.
        return gson.fromJson(content, NlsToken.class);
    }

    /**
     * Shared by every fetch on the singleton; a successful response resets it to 0.
     */
    private int retryCount = 0;
    @SuppressLint("CheckResult")
    public void fetchNlsToken() {
        // The request runs on the io scheduler and both callbacks on the main thread, so
        // retryCount is only read and written on the main thread.
        ApiClient.getInstance().getApiService().getNlsToken()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Response<NlsToken>>() {
                    @Override
                    public void accept(Response<NlsToken> response) throws Exception {
                        Logger2.debug("Get nls token done");

                        retryCount = 0;
                        NlsToken nlsToken = response.data;

                        PrefsStore.putString(AppContext.getContext(), "key_nls_token", new Gson().toJson(nlsToken));


                    }
                } , new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Logger2.error("Get nls token error: " + throwable);

                        // Trace: the first failure sees 0, retries and sets 1; the second sees 1,
                        // retries and sets 2; the third sees 2 and resets to 0. One call therefore
                        // makes at most three attempts. The increment follows the retry call but
                        // still happens before that retry's callback, which arrives later on the
                        // main thread.
                        if (retryCount < 2) {
                            fetchNlsToken();

                            retryCount++;
                        }
                        else retryCount = 0;
                    }
                });
    }
}
