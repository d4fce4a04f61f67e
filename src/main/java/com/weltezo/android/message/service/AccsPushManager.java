/*
 * Manages one push connection for the app. init configures the ACCS client for the test or online
 * environment, binds the app, then registers Agoo and a brand-specific vendor channel. The
 * bind-app callback retries on failure and, once bound, binds any stored user id; the Agoo success
 * callback sets that same id as an alias. Messages sent before a user is bound are queued in
 * pendingMessages and trigger init again; the queue is flushed when onBindUser reports success.
 * Several of the shared flags are updated under lock.
 */
package com.weltezo.android.message.service;

import android.content.Context;
import android.os.Build;

import cn.uc.android.library.easyipc.util.IPCUtil;

import com.google.gson.GsonBuilder;
import com.weltezo.android.R;
import com.weltezo.android.app.AppContext;
import com.weltezo.android.common.gson.ExcludeFieldStrategy;
import com.weltezo.android.log.Logger2;
import com.weltezo.android.manager.AppKeyConfig;
import com.weltezo.android.message.pojo.RequestMessage;
import com.weltezo.android.util.MarketChannelUtils;
import com.taobao.accs.ACCSClient;
import com.taobao.accs.ACCSManager;
import com.taobao.accs.AccsClientConfig;
import com.taobao.accs.AccsException;
import com.taobao.accs.IAppReceiver;
import com.taobao.agoo.ICallback;
import com.taobao.agoo.TaobaoRegister;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.android.agoo.vivo.VivoRegister;

public class AccsPushManager {

    // 2: test environment, 0: online environment
    private static final int environment = AppContext.isDebug() ? 2 : 0;
    /**
     * Registered in serviceMap and used as the service id of every outgoing request; debug builds
     * use a separate tag.
     */
    private static final String serviceTag = AppContext.isDebug() ? "weltezo_android_test" : "weltezo";
    private static final String appKey = AppKeyConfig.ACCS_APP_KEY;

    private Context context;
    /**
     * Set by the app-bind callbacks, and true only after bindApp reported 200; bindUserId calls
     * accsClient.bindUser only while it is true.
     */
    private boolean appBound;
    /**
     * True once onBindUser reports 200; until then sendMessage queues instead of sending.
     */
    private boolean userBound;
    /**
     * Set by the Agoo registration callback; bindUserId sets the alias only when it is true.
     */
    private boolean agooRegistered;

    private String userId;
    private ACCSClient accsClient;
    /**
     * Stops init from running again while a bindApp result is outstanding; cleared by onBindApp
     * and by unbindUser.
     */
    private boolean initializing;
    /**
     * Holds messages until a user is bound; onBindUser sends them in insertion order and then
     * empties the list.
     */
    private List<RequestMessage> pendingMessages = new ArrayList<>();

    private final Object lock = new Object();
    /**
     * Maps the service tag to the class that receives its data; the ACCS client reads it through
     * getService and getAllServices.
     */
    private final Map<String, String> serviceMap = new HashMap<String, String>() {
        private static final long serialVersionUID = 2527336442338823324L;
        {
            put(serviceTag, DefaultAccsService.class.getCanonicalName());
        }
    };

    private static AccsPushManager instance;

    /**
     * Lazy singleton using double-checked locking on the class object.
     */
    public static AccsPushManager getInstance() {
        if (instance == null) {
            synchronized (AccsPushManager.class) {
                if (instance == null) {
                    instance = new AccsPushManager();
                }
            }
        }
        return instance;
    }

    public void init(Context ctx) {
        // Keeps the application context rather than the caller's, so an activity passed in is not
        // retained.
        context = ctx.getApplicationContext();
        synchronized (lock) {
            // Returns at once if a bind is in flight or already done, so sendMessage can call init
            // for every queued message.
            if (initializing || appBound) {
                return;
            }
            initializing = true;

            try {
                Logger2.i("initializing...");
                ACCSClient.setEnvironment(context, environment);

                // The same environment value selects both the client environment and, through the
                // host helpers, the test or online hosts.
                AccsClientConfig serviceConfig = new AccsClientConfig.Builder()
                        .setAppKey(appKey)
                        .setConfigEnv(environment)
                        .setTag("default")
                        .setInappHost(getInappHost())
                        .setChannelHost(getChannelHost())
                        .setKeepAlive(true)
                        .build();
                ACCSClient.init(context, serviceConfig);

                accsClient = ACCSClient.getAccsClient("default");
                // The outcome arrives in appReceiver.onBindApp; user binding waits for that
                // result.
                accsClient.bindApp(MarketChannelUtils.getMarketChannel(), appReceiver);

                // Reached only if nothing above threw, so a failed ACCS init also skips Agoo and
                // the vendor channel.
                registerAgooService();

            } catch (AccsException e) {
                Logger2.e("failed to init accs: %s", e);
            }
        }
    }

    /**
     * Stores the id even when nothing is bound yet, so onBindApp and the Agoo callback can bind it
     * later; it binds immediately where the app or Agoo is already ready.
     */
    void bindUserId(String id) {
        synchronized (lock) {
            userId = id;
            if (appBound) {
                accsClient.bindUser(id);
            }
            if (agooRegistered) {
                TaobaoRegister.setAlias(context, userId, new ICallback() {
                    @Override
                    public void onSuccess() {
                        Logger2.i("setAlias succeeded");
                    }

                    @Override
                    public void onFailure(String code, String message) {
                        Logger2.e("setAlias failed");
                    }
                });
            }
        }
    }

    /**
     * Drops queued messages and the stored id, then asks ACCS to unbind the user and Agoo to
     * remove the alias; both results are only logged. Resetting initializing lets a later init
     * run.
     */
    void unbindUser() {
        synchronized (lock) {
            Logger2.d("unbinding user: %s", userId);
            pendingMessages.clear();
            userBound = false;
            initializing = false;
            userId = null;
            accsClient.unbindUser();

            TaobaoRegister.removeAlias(context, new ICallback() {
                @Override
                public void onSuccess() {
                    Logger2.i("removeAlias succeeded");
                }

                @Override
                public void onFailure(String code, String message) {
                    Logger2.e("removeAlias failed");
                }
            });
        }
    }

    private static String getInappHost() {
        // 2 selects the test hosts; any other value selects the online ones.
        if (environment == 2) {
            return "msgacs.waptest.taobao.com";
        } else {
            return "openacs.m.taobao.com";
        }
    }

    private static String getChannelHost() {
        if (environment == 2) {
            return "acs.waptest.taobao.com";
        } else {
            return "openjmacs.m.taobao.com";
        }
    }

    /**
     * Receives ACCS lifecycle results; every handler that takes an error code treats 200 as
     * success.
     */
    private IAppReceiver appReceiver = new IAppReceiver() {

        // retryCount resets on success, so the limit counts consecutive failures: the first
        // failure makes it 1 and triggers a retry, the tenth makes it 10 and stops, giving one
        // bind plus nine retries.
        private final int maxRetryCount = 10;
        private int retryCount;

        @Override
        public void onBindApp(int errorCode) {
            synchronized (lock) {
                initializing = false;
                appBound = (errorCode == 200);
                if (appBound) {
                    retryCount = 0;
                    Logger2.i("accs bind app succeeded!");
                    // Binds the stored id only when no user is bound yet and the id is non-empty;
                    // bindUserId enters lock again, which a Java monitor allows on the same
                    // thread.
                    if (!userBound && !(userId == null || userId.length() == 0)) {
                        bindUserId(userId);
                    }
                } else {
                    Logger2.e("accs bind app failed, errorCode=%d", errorCode);
                    if (++retryCount < maxRetryCount) {
                        Logger2.i("retrying...");
                        accsClient.bindApp(MarketChannelUtils.getMarketChannel(), appReceiver);
                    }
                }
            }
        }

        @Override
        public void onUnbindApp(int errorCode) {
            appBound = false;
            if (errorCode == 200) {
                Logger2.i("errorCode=%d", errorCode);
            } else {
                Logger2.e("errorCode=%d", errorCode);
            }
        }

        @Override
        public void onBindUser(String userId, int errorCode) {
            userBound = (errorCode == 200);
            if (userBound) {
                Logger2.i("userId=%s, errorCode=%d", userId, errorCode);
                // Sends the queued messages now that a user is bound, then empties the queue.
                if (!pendingMessages.isEmpty()) {
                    for (RequestMessage message : pendingMessages) {
                        sendToAccs(message);
                    }
                    pendingMessages.clear();
                }
            } else {
                Logger2.e("userId=%s, errorCode=%d", userId, errorCode);
                // Retries with the manager's current id, not the callback's, so an id changed by
                // bindUserId wins, and one cleared by unbindUser stops the retry.
                Logger2.e("bindUser failed, will retry with userId: %s", AccsPushManager.this.userId);

                if (!(AccsPushManager.this.userId == null || AccsPushManager.this.userId.length() == 0)) {
                    accsClient.bindUser(AccsPushManager.this.userId);
                }
            }
        }

        @Override
        public void onUnbindUser(int errorCode) {
            userBound = false;
            if (errorCode == 200) {
                Logger2.i("errorCode=%d", errorCode);
            } else {
                Logger2.e("errorCode=%d", errorCode);
            }
        }

        @Override
        public void onSendData(String dataId, int errorCode) {
            // The result is only logged; a failed send is not queued again.
            boolean ok = (errorCode == 200);
            if (ok) {
                Logger2.i("dataId=%s, errorCode=%d", dataId, errorCode);
            } else {
                Logger2.e("dataId=%s, errorCode=%d", dataId, errorCode);
            }
        }

        @Override
        public void onData(String userId, String dataId, byte[] data) {
            // Incoming data is only logged here; a null payload is logged as length 0.
            Logger2.i("userId=%s, dataId=%s, data_len=%d", userId, dataId,
                    (data != null ? data.length : 0));
        }

        @Override
        public String getService(String dataId) {
            // Returns null for any id other than serviceTag.
            return serviceMap.get(dataId);
        }

        @Override
        public Map<String, String> getAllServices() {
            return serviceMap;
        }
    };

    private void registerAgooService() {
        // Names DefaultAgooService as the handler for Agoo messages, then registers.
        TaobaoRegister.setAgooMsgReceiveService(DefaultAgooService.class.getCanonicalName());
        initAgoo();
    }

    /**
     * Agoo的自有推送功能
     */
    private void initAgoo() {
        // Any exception from registration is logged and also skips the vendor channel setup that
        // follows it.
        try {
            TaobaoRegister.register(context, "default", appKey, null, MarketChannelUtils.getMarketChannel(), agooCallback);
            Logger2.i("init agoo: %s", DefaultAgooService.class.getCanonicalName());

            initVendorPushAsync();

        } catch (Exception ex) {
            Logger2.e("register agoo failed: %s", ex.getMessage());
            ex.printStackTrace();
        }
    }

    //初始化各品牌厂商通道
    private void initVendorPushAsync() {
        IPCUtil.runInMainProcess(context, () -> initVendorPush());
    }

    //初始化各品牌厂商通道
    private static void initVendorPush() {
        // Matching ignores case. Two brand names share one channel, two brands have empty
        // branches, and any brand not listed registers no vendor channel.
        String phoneBrand = Build.BRAND;
        Logger2.d("initAgoo start: phoneBrand=%s", phoneBrand);
        if ("huawei".equalsIgnoreCase(phoneBrand) || "honor".equalsIgnoreCase(phoneBrand)) {
            org.android.agoo.huawei.HuaWeiRegister.register(AppContext.getApplication());
        } else if ("xiaomi".equalsIgnoreCase(phoneBrand)) {
            // The vendor credentials come from string resources.
            String appId = AppContext.getContext().getString(R.string.xiaomi_app_id);
            String appKey = AppContext.getContext().getString(R.string.xiaomi_app_key);
            org.android.agoo.xiaomi.MiPushRegistar.register(AppContext.getContext(), appId, appKey);
        } else if ("oppo".equalsIgnoreCase(phoneBrand)) {
            // no vendor channel registered for oppo
        } else if ("meizu".equalsIgnoreCase(phoneBrand)) {
            // no vendor channel registered for meizu
        } else if ("vivo".equalsIgnoreCase(phoneBrand)) {
            VivoRegister.register(AppContext.getContext());
        }
    }

    /**
     * 注册回调函数
     */
    private com.taobao.agoo.IRegister agooCallback = new com.taobao.agoo.IRegister() {
        @Override
        public void onSuccess(String deviceToken) {
            Logger2.i("agoo: %s", deviceToken);
            agooRegistered = true;

            synchronized (lock) {
                TaobaoRegister.bindAgoo(context, new ICallback() {
                    @Override
                    public void onSuccess() {
                        Logger2.i("bindAgoo succeeded");
                    }

                    @Override
                    public void onFailure(String code, String message) {
                        Logger2.i("bindAgoo failed: %s, %s", code, message);
                    }
                });

                // Sets the alias for an id stored before registration finished; ids stored later
                // get it from bindUserId, since agooRegistered is now true.
                if (userId != null) {
                    TaobaoRegister.setAlias(context, userId, new ICallback() {
                        @Override
                        public void onSuccess() {
                            Logger2.i("setAlias succeeded");
                        }

                        @Override
                        public void onFailure(String code, String message) {
                            Logger2.e("setAlias failed");
                        }
                    });
                }
            }
        }

        @Override
        public void onFailure(String code, String info) {
            Logger2.e("agoo: %s, %s", code, info);
            // Leaves agooRegistered false, so bindUserId will not set an alias.
            agooRegistered = false;
        }
    };

    // ---------- Message Sending


    <T> void sendMessage(RequestMessage<T> msg) {
        // A null message fails fast with IllegalArgumentException instead of being queued.
        if (msg == null) {
            throw new IllegalArgumentException("request cannot be null");
        }

        // With no client or no bound user the message is queued and init is retried; init returns
        // at once if a bind is already in progress.
        if (accsClient == null|| !userBound) {
            Logger2.d("saved message into pending list, dataId=%s, cmd=%s", msg.header.id, msg.header.cmd);
            synchronized (lock) {
                pendingMessages.add(msg);
                init(context);
            }
        } else {
            sendToAccs(msg);
        }
    }

    private void sendToAccs(RequestMessage msg) {
        // Builds a new Gson for each message, with ExcludeFieldStrategy filtering which fields are
        // serialized.
        final String json = new GsonBuilder()
                .setExclusionStrategies(new ExcludeFieldStrategy())
                .create()
                .toJson(msg);

        // The request carries the current user id, the service tag, the UTF-8 JSON bytes and the
        // header id as dataId, which onSendData later logs back.
        final ACCSManager.AccsRequest request = new ACCSManager.AccsRequest(userId, serviceTag, json.getBytes(StandardCharsets.UTF_8), msg.header.id);
        accsClient.sendData(request);

        Logger2.d("sending message, dataId=%s, cmd=%s, %s", msg.header.id, msg.header.cmd, json);
    }
}
