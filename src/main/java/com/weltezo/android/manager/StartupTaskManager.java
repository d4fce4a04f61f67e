/*
 * Runs the app's startup requests on a background thread pool. start submits two independent tasks
 * that may run in parallel. One fetches the init config and caches it as JSON in preferences. The
 * other asks NlsTokenManager for a fresh token only when the cached one counts as expired.
 */
package com.weltezo.android.manager;

import android.annotation.SuppressLint;

import com.google.gson.Gson;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.http.ApiClient;
import com.weltezo.android.http.Response;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.polo.InitConfigData;
import com.weltezo.android.util.PrefsStore;

import io.reactivex.functions.Consumer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class StartupTaskManager {
    private static StartupTaskManager instance;

    private ExecutorService executor;

    private StartupTaskManager() {
        // Core size 0 with a SynchronousQueue hands each task straight to an idle thread or a new
        // one, so nothing waits in a queue. Threads idle for 60 seconds end.
        executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), StartupTaskManager::newThread);
    }

    private static Thread newThread(Runnable r) {
        return new Thread(r, "Launch task");
    }


    public static StartupTaskManager getInstance() {
        if(instance == null)
            instance = new StartupTaskManager();

        return instance;
    }

    public void start() {
        fetchInitConfig();
        fetchNlsToken();
    }

    //region   init config
    private void fetchInitConfig() {
        executor.execute(initConfigTask);
    }

    /**
     * The same Runnable object is resubmitted on every retry, so its retryCount persists across
     * runs and nothing resets it: at most two retries over the manager's lifetime.
     */
    private Runnable initConfigTask = new Runnable() {
        int retryCount = 0;

        @SuppressLint("CheckResult")
        @Override
        public void run() {
            // No scheduler is applied here, so both callbacks run on whichever thread the
            // observable emits on.
            ApiClient.getInstance().getApiService().getInitConfigList()
                    .subscribe(new Consumer<Response<InitConfigData>>() {
                        @Override
                        public void accept(Response<InitConfigData> response) throws Exception {
                            // Stores response.data only; the envelope's code is not inspected
                            // here.
                            PrefsStore.putString(AppContext.getContext(), "key_init_config_data", new Gson().toJson(response.data));
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            if (retryCount < 2) {
                                Logger2.error("Get init config error, retry");

                                // Retries by resubmitting the task to the executor rather than
                                // re-subscribing inline.
                                fetchInitConfig();
                                retryCount++;
                            }
                            else {
                                Logger2.error("Get init config error");
                            }
                        }
                    });
        }
    };

    //endregion




    //region nls token
    private void fetchNlsToken() {
        executor.execute(() -> refreshNlsToken());
    }

    /**
     * The expiry check reads preferences on the pool thread; the fetch itself then subscribes on
     * the io scheduler.
     */
    private static void refreshNlsToken() {
        if (NlsTokenManager.getInstance().isNlsTokenExpired()) {
            NlsTokenManager.getInstance().fetchNlsToken();
        }

    }




    //endregion

}
