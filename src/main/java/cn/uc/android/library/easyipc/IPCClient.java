/*
 * Binds to a RemoteService subclass when constructed and turns calls on interface proxies into
 * IPCMethod objects sent over the binder. Calls go out synchronously when the method returns a
 * value and asynchronously when it returns void. Calls made before the binding completes are
 * queued in pendingCalls and sent asynchronously once onServiceConnected runs. All connection
 * state is guarded by lock, and background threads making synchronous calls block on it until the
 * service connects. Messages the service pushes through the registered callback are fed into a
 * PublishProcessor, and subscribe filters them by key.
 */
package cn.uc.android.library.easyipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import cn.uc.android.library.easyipc.util.PrimitiveDefaults;
import cn.uc.android.library.log.Logger;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;
import io.reactivex.functions.Predicate;
import io.reactivex.processors.PublishProcessor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Client for a {@link RemoteService}. Bind, dispatch synchronous and
 * asynchronous calls, and subscribe to broadcast messages.
 */
public class IPCClient {

    private static final String TAG = "cn.uc.android.library.easyipc.a";

    /**
     * Shared read side of messages; every subscribe call filters this one stream rather than
     * registering a new remote callback.
     */
    private final Observable<IPCArgs> messageStream;
    private final PublishProcessor<IPCArgs> messages;

    private final Context context;
    private final Class<? extends RemoteService> serviceClass;
    private final boolean reconnect;

    /**
     * True from just before bindService until either connection callback runs, so a second caller
     * does not start another bind.
     */
    private boolean connecting;
    private boolean stopped;

    private IIPCRemoteCall remote;
    private ServiceConnection connection;

    /**
     * Calls made while unbound, guarded by lock; they are later sent asynchronously, so any return
     * value they would have had is dropped.
     */
    private final List<IPCMethod> pendingCalls = new ArrayList<>();
    private final Object lock = new Object();

    public IPCClient(Context context, Class<? extends RemoteService> clazz, boolean reconnectOnDisconnect) {
        if (context == null || clazz == null) {
            throw new IllegalArgumentException("unexpected args: " + context + ", " + clazz);
        }
        this.context = context.getApplicationContext();
        this.serviceClass = clazz;
        this.reconnect = reconnectOnDisconnect;

        messages = PublishProcessor.create();
        messageStream = Observable.fromPublisher(messages);

        // Passing true means the constructor never waits for the binding, even when built on a
        // background thread.
        tryConnect(true);
    }

    /**
     * Creates a dynamic proxy for {@code interfaceClass} whose calls are
     * forwarded to the remote service.
     */
    @SuppressWarnings("unchecked")
    public <T> T createProxy(Class<T> interfaceClass) {
        if (!interfaceClass.isInterface()) {
            throw new IllegalArgumentException("interfaceClass is not the Class of an interface");
        }
        return (T) Proxy.newProxyInstance(
                interfaceClass.getClassLoader(),
                new Class[]{interfaceClass},
                (proxy, method, args) -> {
                    IPCMethod ipcMethod = new IPCMethod(interfaceClass.getName(),
                            method.getName(), args);
                    Class returnType = method.getReturnType();
                    // A void return type selects the asynchronous path, while any other return
                    // type waits for the service's result.
                    Object result = dispatch(ipcMethod, returnType == void.class);
                    // A null result cannot be unboxed into a primitive return type, so for example
                    // an int method called before binding gets the value PrimitiveDefaults
                    // supplies instead.
                    if (result == null && returnType.isPrimitive() && returnType != void.class) {
                        return PrimitiveDefaults.defaultFor(returnType);
                    }
                    return result;
                }
        );
    }

    public synchronized <DataType> Disposable subscribe(String key, final IPCCallback<DataType> callbackFn) {
        if (key == null) {
            throw new IllegalArgumentException("key cannot be null");
        }
        return messageStream.filter((Predicate<IPCArgs>) args -> args.getKey().equals(key))
                .subscribe(resp -> {
                    // An empty argument list delivers null to the callback; otherwise only the
                    // first argument is delivered and any further ones are ignored.
                    if (resp.getArgs().size() == 0) {
                        callbackFn.onCallback(null);
                    } else {
                        callbackFn.onCallback((DataType) resp.getArgs().get(0));
                    }
                });
    }

    public void connect() {
        // On a background thread this passes true and does not wait; on the main thread it passes
        // false, but waitForConnection returns at once there, so connect never blocks.
        tryConnect(Looper.myLooper() != Looper.getMainLooper());
    }

    private Object dispatch(IPCMethod callInfo, boolean isAsync) {
        if (context == null || serviceClass == null) {
            throw new IllegalStateException("remember to call init() first");
        }

        synchronized (lock) {
            // If this blocks in waitForConnection, lock.wait releases the monitor held here,
            // letting onServiceConnected take the lock and notify.
            if (tryConnect(isAsync)) {
                // async call [ipcCallAsync] returns null soon after calling,
                // if [remoteCall] returns null in sync call [ipcCall],
                // then something is wrong
                IPCArgs rt = remoteCall(callInfo, isAsync);
                // The asynchronous path and a failed remote call both give null here.
                if (rt == null || rt.getArgs().size() <= 0) {
                    return null;
                }
                return rt.getArgs().get(0);
            } else {
                if (!isAsync) {
                    Log.w(TAG, "!!! Calling synchronous method before service is bound: "
                            + callInfo.getMethodName() + ", default value will be returned."
                            + " Call this method from background threads to have it truly synchronized.");
                }
                // Queued whether synchronous or not, so a synchronous caller gets null now and its
                // call runs later.
                pendingCalls.add(callInfo);
            }
        }

        return null;
    }

    private boolean tryConnect(boolean isAsync) {
        if (remote != null) {
            return true;
        }

        // This first wait lets a background synchronous caller join a bind that another thread
        // already started.
        waitForConnection(isAsync);

        // A bind is still in flight for a main-thread or asynchronous caller, so it returns false
        // and dispatch queues the call.
        if (connecting) {
            return false;
        }

        if (remote != null) {
            return true;
        }

        connecting = true;

        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger.log("Remote service connected: %s", name);
                // The callback runs on the main thread and takes lock so it cannot interleave with
                // dispatch adding to pendingCalls.
                synchronized (lock) {
                    remote = IIPCRemoteCall.Stub.asInterface(service);
                    connecting = false;
                    // The message callback is registered and queued calls are sent before waiters
                    // are notified, so those calls reach the service before the woken caller's own
                    // call.
                    subscribeMessages();
                    flushPending();
                    lock.notifyAll();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger.log("Remote service disconnected: %s", name);
                synchronized (lock) {
                    // Clearing remote makes the next dispatch start a fresh bind.
                    remote = null;
                    connection = null;
                    connecting = false;
                    lock.notifyAll();

                    try {
                        context.unbindService(this);
                    } catch (Exception ignore) {
                        // already unbinding/unbound, ignore
                    }
                    // connect never blocks, so reconnecting from inside this callback does not
                    // stall the main thread.
                    if (reconnect && !stopped) {
                        connect();
                    }
                }
            }
        };

        context.bindService(new Intent(context, serviceClass), connection, Context.BIND_AUTO_CREATE);

        // A background synchronous caller blocks here until a callback sets remote or reports a
        // disconnect.
        waitForConnection(isAsync);

        return remote != null;
    }

    private void waitForConnection(boolean isAsync) {
        // ServiceConnection callbacks are delivered on the main thread, so waiting there would
        // wait for a notify that can never run.
        if (isAsync || Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }

        synchronized (lock) {
            if (remote == null && connecting) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the wait early; tryConnect then reports remote as still
                    // null.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called with lock held from onServiceConnected, after remote is set.
     */
    private void flushPending() {
        for (IPCMethod calls : pendingCalls) {
            remoteCall(calls, true);
        }
        pendingCalls.clear();
    }

    /**
     * A RemoteException yields null, which dispatch turns into null or the primitive default for a
     * synchronous caller.
     */
    private IPCArgs remoteCall(IPCMethod callInfo, boolean isAsync) {
        try {
            if (!isAsync) {
                return remote.ipcCall(callInfo);
            } else {
                remote.ipcCallAsync(callInfo);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    private void subscribeMessages() {
        try {
            // Each IPCArgs the service sends is pushed into messages and reaches every matching
            // subscriber.
            remote.ipcSetCallback(new IIPCMessageCallback.Stub() {
                @Override
                public void ipcOnReceiveMessage(IPCArgs resp) throws RemoteException {
                    messages.onNext(resp);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
