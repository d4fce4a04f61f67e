package com.weltezo.android.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.weltezo.android.app.MainApplication;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The app as Robolectric runs it (robolectric.properties names this class): MainApplication itself, plus the
 * part that Android would play for the services that the manifest declares. A service that the app starts
 * or binds is created once, started or bound, and its binder handed to the caller's connection on the main
 * looper, as the system would do it.
 */
public class HostApplication extends MainApplication {

    private final Map<String, Service> services = new HashMap<>();

    @Override
    public void onCreate() {
        // The app drops a tap within 300 ms of the last one, timed by a static that outlives an earlier test of this
        // JVM, while Robolectric starts each test's clock near zero again: the last tap lies before this test.
        ReflectionHelpers.setStaticField(com.au.vm.Binding.class, "mLastClickTs", SystemClock.elapsedRealtime() - 1_000);
        ServerHost.ensure(serverPort());
        super.onCreate();
    }

    /** The port of the server stand-in: 0, a free port of this run's own server. */
    protected int serverPort() {
        return 0;
    }

    @Override
    public ComponentName startService(Intent intent) {
        ComponentName component = resolve(intent);
        if (component == null) {
            return super.startService(intent);
        }
        new Handler(Looper.getMainLooper()).post(() -> startHostedService(intent));
        return component;
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = resolve(intent);
        if (component == null) {
            return super.bindService(intent, connection, flags);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            IBinder binder = service(component).onBind(intent);
            connection.onServiceConnected(component, binder);
        });
        return true;
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        // The hosted services stay for the whole run, as a started service would.
    }

    /** Starts a service that the app asked for, creating it first if it is not running yet. */
    public void startHostedService(Intent intent) {
        ComponentName component = resolve(intent);
        if (component != null) {
            service(component).onStartCommand(intent, 0, services.size());
        }
    }

    private Service service(ComponentName component) {
        Service service = services.get(component.getClassName());
        if (service == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                service = Robolectric.buildService(cls, new Intent().setComponent(component)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), service);
        }
        return service;
    }

    /** The component of one of this app's manifest services that the intent names, or null. */
    private ComponentName resolve(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = getPackageManager().resolveService(intent, 0);
            if (info == null) {
                return null;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        return getPackageName().equals(component.getPackageName()) ? component : null;
    }
}
