/*
 * Wraps the ACCS and Agoo push SDKs as one shared broker that sends request messages and keeps
 * device, user and alias bindings alive. init binds the app to ACCS and registers Agoo; a
 * successful app bind schedules a user bind, and bindUser schedules both the user bind and the
 * Agoo bind with alias. Messages sent before the user is bound wait in a pending list, which a
 * successful onBindUser flushes. Requests change each binding's BindingState and retry counter
 * under a shared lock, and SDK callbacks write results back into the same fields. unbind resets
 * state and drops pending messages.
 */
package com.weltezo.android.message.service;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.uc.android.library.easyipc.util.IPCUtil;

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

/**
 * 使用Accs推送服务实现的消息组件
 */
public class MessageBroker {
    // 2 为测试环境
    private static final int environment = AppContext.isDebug() ? 2 : 0;
    /**
     * Used both as the ACCS service id on every outgoing request and as the key under which
     * DefaultAccsService is registered in services.
     */
    private static final String serviceId = AppContext.isDebug() ? "weltezo_android_test" : "weltezo";
    private static final String appKey = AppKeyConfig.ACCS_APP_KEY;

    private static MessageBroker instance;

    private Context context;
    private ACCSClient accsClient;
    /**
     * Holds messages queued while ACCS has no client or the user is not bound; a successful
     * onBindUser sends them in order, and unbind discards them.
     */
    private List<RequestMessage> pendingMessages = new ArrayList<>();

    /**
     * Set by bindUser and cleared by unbind; used for the user bind, the Agoo alias and as the
     * user on each outgoing AccsRequest.
     */
    private String userId;

    /**
     * Guards the binding states, retry counters, userId and pending list for requests; several SDK
     * callbacks update state without taking it.
     */
    private final Object lock = new Object();
    /**
     * A request moves a binding from INITIAL to BINDING, and its callback then sets BOUND or
     * FAILED; BINDING and BOUND block a new request, while INITIAL and FAILED allow one.
     */
    private BindingState accsState = BindingState.INITIAL;
    private BindingState agooState = BindingState.INITIAL;
    private BindingState aliasState = BindingState.INITIAL;
    private BindingState userState = BindingState.INITIAL;
    // Failed tries of each binding since its last success, each capped at MAX_RETRY.
    private int agooRetry;
    private int aliasRetry;
    private int userRetry;

    private enum BindingState {
        INITIAL, BINDING, BOUND, FAILED;

        /**
         * Shared cap for user, agoo and alias retries; for example, after five failed user binds
         * userRetry is 5, and doBindUser stops until a successful onBindApp resets it.
         */
        public static final int MAX_RETRY = 5;
    }

    /**
     * Double-checked lazy creation: the first check skips locking once the instance exists, and
     * the second check inside the class lock keeps two racing callers from each creating a broker.
     */
    public static MessageBroker getInstance() {
        if (instance == null) {
            synchronized (MessageBroker.class) {
                if (instance == null) {
                    instance = new MessageBroker();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        // Uses the application context, which outlives any single component; later Agoo, alias and
        // send calls reuse it.
        this.context = context.getApplicationContext();

        synchronized (lock) {
            // A bind in progress or done turns repeated calls into no-ops, so send can call init
            // freely; INITIAL or FAILED starts a fresh attempt.
            if (accsState == BindingState.BINDING || accsState == BindingState.BOUND) {
                return;
            }
            // Marked before the SDK calls so that concurrent callers return early; onBindApp later
            // sets BOUND or FAILED.
            accsState = BindingState.BINDING;
            try {
                Logger2.info("initializing...");
                ACCSClient.setEnvironment(this.context, environment);
                // The environment value selects both the config environment and the in-app and
                // channel hosts, so debug builds use the test hosts.
                AccsClientConfig config = new AccsClientConfig.Builder()
                        .setAppKey(appKey)
                        .setConfigEnv(environment)
                        .setTag("default")
                        .setInappHost(getInappHost())
                        .setChannelHost(getChannelHost())
                        .setKeepAlive(true)
                        .build();
                ACCSClient.init(this.context, config);
                accsClient = ACCSClient.getAccsClient("default");
                // The result arrives in accsReceiver.onBindApp, which drives the user bind and app
                // bind retries.
                accsClient.bindApp(MarketChannelUtils.getMarketChannel(), accsReceiver);
                // Agoo registration starts right after the app bind request, without waiting for
                // its result.
                registerAgoo();
            } catch (AccsException e) {
                Logger2.error("failed to init accs: %s", e);
            }
        }
    }

    /**
     * Sets the current user; an empty id is rejected before any state changes.
     */
    void bindUser(String userId) {
        if (TextUtils.isEmpty(userId)) {
            Logger2.error("empty userId");
            return;
        }

        synchronized (lock) {
            this.userId = userId;
            // Both binds run after one second, and their guards skip work already pending or done,
            // so repeated calls do not start duplicate binds.
            scheduleBindUser();
            scheduleBindAgoo();
        }
    }

    /**
     * Resets the ACCS and Agoo states to INITIAL and clears pending messages before unbinding the
     * user from ACCS and removing the Agoo alias; the removal result is only logged.
     */
    void unbind() {
        synchronized (lock) {
            Logger2.debug("unbinding user: %s", userId);

            pendingMessages.clear();
            accsState = BindingState.INITIAL;
            agooState = BindingState.INITIAL;

            // With userId null, an already scheduled doBindUser skips its bind and doBindAgoo sets
            // no alias.
            userId = null;
            accsClient.unbindUser();

            TaobaoRegister.removeAlias(context, new ICallback() {
                @Override
                public void onSuccess() {
                    Logger2.info("removeAlias succeeded");

                }

                @Override
                public void onFailure(String s, String s1) {
                    Logger2.error("removeAlias failed");
                }
            });
        }
    }

    /**
     * Environment 2 is the debug setup and uses the test in-app host; any other value uses the
     * production host.
     */
    private static String getInappHost() {
        if (environment == 2) {
            return "msgacs.waptest.taobao.com";
        }

        return "openacs.m.taobao.com";
    }

    /**
     * Switches on the same environment value as getInappHost, so the two hosts always belong to
     * the same setup.
     */
    private static String getChannelHost() {
        if (environment == 2) {
            return "acs.waptest.taobao.com";
        }

        return "openjmacs.m.taobao.com";
    }

    /**
     * Maps serviceId to the class name of DefaultAccsService; the receiver hands this map to the
     * SDK through getService and getAllServices.
     */
    private final Map<String, String> services = new HashMap<String, String>() {
        private static final long serialVersionUID = 2527336442338823324L;

        {
            put(serviceId, DefaultAccsService.class.getCanonicalName());
        }
    };

    private IAppReceiver accsReceiver = new IAppReceiver() {
        // Counts consecutive bindApp failures; only a success resets it, so once it reaches
        // maxRetry, later failures, even after a fresh init, are not retried here.
        private int retryCount;
        private final int maxRetry = 10;

        @Override
        public void onBindApp(int errorCode) {
            synchronized (lock) {
                // Only code 200 counts as success.
                accsState = (errorCode == 200 ? BindingState.BOUND : BindingState.FAILED);

                if (accsState == BindingState.BOUND) {
                    retryCount = 0;
                    // A fresh app bind resets the user retry budget, so a user bind that had given
                    // up gets five new tries.
                    userRetry = 0;
                    Logger2.info("accs bind app succeeded!");
                    scheduleBindUser();
                } else {
                    Logger2.error("accs bind app failed, errorCode=%d", errorCode);
                    retryCount++;
                    // Example: the init call plus nine retries make ten attempts; the tenth
                    // failure leaves retryCount at 10 and stops, and accsState stays FAILED so
                    // that a later init or send can start over.
                    if (retryCount < maxRetry) {
                        Logger2.info("retrying...");
                        accsClient.bindApp(MarketChannelUtils.getMarketChannel(), accsReceiver);
                    }
                }
            }
        }

        @Override
        public void onUnbindApp(int errorCode) {
            // Runs without the lock; INITIAL lets the next init bind again.
            accsState = BindingState.INITIAL;

            if (errorCode == 200) {
                Logger2.info("errorCode=%d", errorCode);
            } else {
                Logger2.error("errorCode=%d", errorCode);
            }
        }

        @Override
        public void onBindUser(String userId, int errorCode) {
            userState = (errorCode == 200 ? BindingState.BOUND : BindingState.FAILED);

            if (userState == BindingState.BOUND) {
                Logger2.info("bindUser succeeded! userId=%s, errorCode=%d", userId, errorCode);
                userRetry = 0;

                // Each queued message goes to sendToAccs before the list is cleared.
                if (!pendingMessages.isEmpty()) {
                    for (RequestMessage message : pendingMessages) {
                        sendToAccs(message);
                    }
                    pendingMessages.clear();
                }
            } else {
                Logger2.error("userId=%s, errorCode=%d", userId, errorCode);
                // The retry uses the field userId, which can differ from the id in this callback
                // if bindUser was called again in the meantime.
                Logger2.error("bindUser failed! will retry with userId: %s", MessageBroker.this.userId);
                // After the fifth failure userRetry reaches MAX_RETRY, and the scheduled
                // doBindUser does nothing.
                userRetry++;
                scheduleBindUser();
            }
        }

        @Override
        public void onUnbindUser(int errorCode) {
            // INITIAL lets a later doBindUser bind again.
            userState = BindingState.INITIAL;

            if (errorCode == 200) {
                Logger2.info("errorCode=%d", errorCode);
            } else {
                Logger2.error("errorCode=%d", errorCode);
            }
        }

        @Override
        public void onSendData(String dataId, int errorCode) {
            if (errorCode == 200) {
                Logger2.info("dataId=%s, errorCode=%d", dataId, errorCode);
            } else {
                Logger2.error("dataId=%s, errorCode=%d", dataId, errorCode);
            }
        }

        @Override
        public void onData(String userId, String dataId, byte[] data) {
            // Incoming payloads are only logged, by length.
            Logger2.info("userId=%s, dataId=%s, data_len=%d", userId, dataId, data != null ? data.length : 0);
        }

        @Override
        public String getService(String dataId) {
            // Looks up the service class by the dataId argument; only serviceId has an entry, so
            // any other id yields null.
            return services.get(dataId);
        }

        @Override
        public Map<String, String> getAllServices() {
            return services;
        }
    };

    private com.taobao.agoo.IRegister agooCallback = new com.taobao.agoo.IRegister() {
        @Override
        public void onSuccess(String result) {
            Logger2.info("agoo: %s", result);
            // A registration success resets the alias retry budget and schedules the Agoo bind and
            // alias.
            aliasRetry = 0;
            scheduleBindAgoo();
        }

        @Override
        public void onFailure(String code, String error) {
            Logger2.error("agoo: %s, %s", code, error);
            // Does not retry here; a later bindUser still schedules doBindAgoo, which sees FAILED
            // and tries bindAgoo again while agooRetry allows.
            agooState = BindingState.FAILED;
        }
    };

    private void registerAgoo() {
        // Sets the class that receives Agoo messages before registering.
        TaobaoRegister.setAgooMsgReceiveService(DefaultAgooService.class.getCanonicalName());
        try {
            TaobaoRegister.register(context,
                    "default",
                    appKey,
                    null,
                    MarketChannelUtils.getMarketChannel(),
                    agooCallback);

            Logger2.info("init agoo: %s", DefaultAgooService.class.getCanonicalName());

            // Vendor channels start right after register returns, without waiting for
            // agooCallback.
            initPushChannel();
        } catch (Exception e) {
            // An exception from registration or the push channel call is logged and swallowed,
            // leaving accsState unchanged.
            Logger2.error("register agoo failed: %s", e.getMessage());
            e.printStackTrace();
        }
    }

    // 如果存在相应的Push通道，则在这启用
    private void initPushChannel() {
        // Hands initVendorPush to IPCUtil.runInMainProcess.
        IPCUtil.runInMainProcess(context, MessageBroker::initVendorPush);
    }

    private static void initVendorPush() {
        // Brand matching ignores case; oppo and meizu are matched but left empty, and any other
        // brand also gets no vendor channel.
        String phoneBrand = Build.BRAND;
        Logger2.debug("initAgoo start: phoneBrand=%s", phoneBrand);
        if ("huawei".equalsIgnoreCase(phoneBrand) || "honor".equalsIgnoreCase(phoneBrand)) {
            org.android.agoo.huawei.HuaWeiRegister.register(AppContext.getApplication());
        } else if ("xiaomi".equalsIgnoreCase(phoneBrand)) {
            // The Xiaomi credentials come from string resources.
            String appId = AppContext.getContext().getString(R.string.xiaomi_app_id);
            String appKey = AppContext.getContext().getString(R.string.xiaomi_app_key);
            org.android.agoo.xiaomi.MiPushRegistar.register(AppContext.getContext(), appId, appKey);
        } else if ("oppo".equalsIgnoreCase(phoneBrand) || "meizu".equalsIgnoreCase(phoneBrand)) {
            // 暂未接入厂商通道
        } else if ("vivo".equalsIgnoreCase(phoneBrand)) {
            VivoRegister.register(AppContext.getContext());
        }
    }

    /**
     * 发送消息，ACCS未就绪时先加入待发送列表
     */
    <T> void send(RequestMessage<T> request) {
        // A null request is rejected before anything is queued or sent.
        if (request == null) {
            throw new IllegalArgumentException("request cannot be null");
        }

        // Readiness is checked without the lock; a message is queued whenever ACCS has no client
        // or the user bind has not succeeded.
        if (accsClient == null || userState != BindingState.BOUND) {
            Logger2.debug("saved message into pending list, dataId=%s, cmd=%s",
                    request.header.id, request.header.cmd);
            synchronized (lock) {
                pendingMessages.add(request);
                // init is a no-op while ACCS is binding or bound, so this only restarts ACCS from
                // INITIAL or FAILED; either way the message waits for onBindUser.
                init(context);
            }
        } else {
            sendToAccs(request);
        }
    }

    private void sendToAccs(RequestMessage request) {
        // Serialized with Gson, skipping the fields that ExcludeFieldStrategy selects.
        String json = new com.google.gson.GsonBuilder()
                .setExclusionStrategies(new ExcludeFieldStrategy())
                .create()
                .toJson(request);

        // The payload is UTF-8 JSON sent with the current userId and serviceId, and the header id
        // serves as the ACCS dataId that onSendData reports back.
        ACCSManager.AccsRequest accsRequest = new ACCSManager.AccsRequest(userId, serviceId, json.getBytes(StandardCharsets.UTF_8), request.header.id);
        accsClient.sendData(accsRequest);
        Logger2.debug("sending message, dataId=%s, cmd=%s, %s", request.header.id, request.header.cmd, json);
    }

    private void scheduleBindUser() {
        // Posted with a one-second delay; doBindUser takes the lock itself when it runs.
        AppContext.postDelayed(this::doBindUser, 1000);
    }

    private void doBindUser() {
        synchronized (lock) {
            // Binds only with a non-empty userId, fewer than MAX_RETRY failures, and no bind
            // pending or done.
            if (userRetry < BindingState.MAX_RETRY
                    && !TextUtils.isEmpty(userId)
                    && userState != BindingState.BINDING
                    && userState != BindingState.BOUND) {
                // Marked BINDING first so overlapping scheduled runs skip; onBindUser later sets
                // BOUND or FAILED.
                userState = BindingState.BINDING;
                accsClient.bindUser(userId);
            }
        }
    }


    private void scheduleBindAgoo() {
        AppContext.postDelayed(this::doBindAgoo, 1000);
    }

    /**
     * 绑定agoo，并以userId设置别名
     */
    private void doBindAgoo() {
        // The Agoo bind and the alias are tried independently, each with its own state and retry
        // counter; failures are counted but not rescheduled here, so a retry needs another
        // scheduleBindAgoo call.
        synchronized (lock) {
            if (agooState != BindingState.BINDING && agooState != BindingState.BOUND && agooRetry < BindingState.MAX_RETRY) {
                agooState = BindingState.BINDING;
                TaobaoRegister.bindAgoo(context, new ICallback() {
                    @Override
                    public void onSuccess() {
                        Logger2.info("bindAgoo succeeded");
                        // Both callbacks update state without the lock.
                        agooState = BindingState.BOUND;
                        agooRetry = 0;
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        Logger2.error("bindAgoo failed: %s, %s", errorCode, errorMsg);
                        agooState = BindingState.FAILED;
                        agooRetry++;
                    }
                });
            }
            // The alias is set only while a user is set; for example, after three alias failures
            // aliasRetry is 3, which allows two more tries unless a successful Agoo registration
            // resets it to 0.
            if (userId != null && aliasState != BindingState.BINDING && aliasState != BindingState.BOUND && aliasRetry < BindingState.MAX_RETRY) {
                aliasState = BindingState.BINDING;
                TaobaoRegister.setAlias(context, userId, new ICallback() {
                    @Override
                    public void onSuccess() {
                        Logger2.info("setAlias succeeded");
                        aliasState = BindingState.BOUND;
                        aliasRetry = 0;
                    }

                    @Override
                    public void onFailure(String errorCode, String errorMsg) {
                        Logger2.error("setAlias failed: %s, %s", errorCode, errorMsg);
                        aliasState = BindingState.FAILED;
                        aliasRetry++;
                    }
                });
            }
        }
    }
}
