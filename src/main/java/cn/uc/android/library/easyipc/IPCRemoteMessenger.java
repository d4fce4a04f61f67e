/*
 * Process-wide singleton that publishes keyed messages to an in-process listener, a remote
 * listener, or both. Local delivery is posted to a dedicated HandlerThread, created when the local
 * listener is first set. Remote delivery calls the MessageListener directly on the caller's
 * thread. When the remote listener's process has died, it drops that listener, restarts the
 * configured service if configure was called, and retries the send once after three seconds
 * without a further restart.
 */
package cn.uc.android.library.easyipc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;

import cn.uc.android.library.log.Logger;
import io.reactivex.Completable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.TimeUnit;

public final class IPCRemoteMessenger {

    public interface MessageListener {
        void onMessage(IPCArgs msg) throws RemoteException;
    }

    public interface LocalMessageListener {
        void onMessage(String key, Object args);
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface PublishMessageType {
        /**
         * ALL delivers to both ends, while LOCAL_ONLY and REMOTE_ONLY deliver to one; any other
         * value delivers nowhere.
         */
        int ALL = 0;

        int LOCAL_ONLY = 1;

        int REMOTE_ONLY = 2;
    }

    private Class<? extends Service> serviceClass;
    private Context context;

    private MessageListener messageListener;
    private Handler localHandler;
    private LocalMessageListener localListener;

    private static IPCRemoteMessenger instance;
    public static IPCRemoteMessenger getInstance() {
        // Double-checked creation under the class lock, so concurrent first calls share one
        // instance.
        if (instance == null) {
            synchronized (IPCRemoteMessenger.class) {
                if (instance == null) {
                    instance = new IPCRemoteMessenger();
                }
            }
        }
        return instance;
    }

    // necessary configs
    public void configure(Class<? extends Service> remoteService, Context ctx) {
        if (remoteService == null || ctx == null) {
            throw new NullPointerException("serviceClass and context cannot be null");
        }
        serviceClass = remoteService;
        context = ctx;
    }

    // publish to the local and/or the remote end, depending on type
    public void send(final String key, final Object args, int type) {
        dispatch(key, args, type, false);
    }

    private void deliverLocal(String key, Object args) {
        localListener.onMessage(key, args);
    }

    private void dispatch(final String key, final Object args,
                          int type, final boolean viaRecovered) {
        // deliver to the local listener
        if ((type == PublishMessageType.LOCAL_ONLY ||
                type == PublishMessageType.ALL) &&
                localListener != null) {
            try {
                // Runs on the LocalMessageDispatcher thread, so the listener is called
                // asynchronously and in post order.
                localHandler.post(() -> {
                    deliverLocal(key, args);
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // post the message to the remote end
        if ((type == PublishMessageType.REMOTE_ONLY ||
                type == PublishMessageType.ALL) &&
                messageListener != null) {
            try {
                // Varargs wrap the single args object, so send("k", 5, ALL) yields an IPCArgs with
                // key "k" and args [5]; a null args gives [null].
                messageListener.onMessage(new IPCArgs(key, args));
            } catch (DeadObjectException e) {
                // remote message listener is no longer valid, drop it for gc
                e.printStackTrace();
                messageListener = null;
                // try to recover the remote service
                if (!viaRecovered && (serviceClass != null && context != null)) {
                    Logger.debug("recovering remote service: %s", serviceClass.getName());
                    try {
                        // start the remote service as a recovery task
                        Intent recovery = new Intent(context, serviceClass);
                        recovery.putExtra("REMOTE_RECOVERY", true);
                        context.startService(recovery);
                        // resend to the remote end after a delay, without another recovery
                        Completable.fromAction(() -> {
                            // The resend reaches the remote end only if setMessageListener has
                            // installed a new listener by then, since the old one was cleared;
                            // otherwise the remote branch is skipped.
                            sendRemoteOnly(key, args);
                        }).delay(3L, TimeUnit.SECONDS).subscribe();
                    } catch (Throwable ex) {
                        // failed to startService
                        Logger.error("failed to start service: %s", serviceClass);
                        ex.printStackTrace();
                    }
                } else {
                    Logger.debug("message with key [%s] will be dropped since the remote end is dead", key);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendRemoteOnly(String key, Object args) throws Exception {
        // Passing true marks this as the recovery retry, so dispatch will not start the service
        // again.
        dispatch(key, args, PublishMessageType.REMOTE_ONLY, true);
    }

    public void setMessageListener(MessageListener messageListener) {
        this.messageListener = messageListener;
    }

    public void setLocalMessageListener(LocalMessageListener localMessageListener) {
        // The dispatcher thread is created once and reused when the listener is replaced; it is
        // started before its looper is read.
        if (localHandler == null) {
            HandlerThread thread = new HandlerThread("LocalMessageDispatcher");
            thread.start();
            localHandler = new Handler(thread.getLooper());
        }

        this.localListener = localMessageListener;
    }
}
