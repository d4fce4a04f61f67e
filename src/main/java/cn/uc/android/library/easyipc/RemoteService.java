/*
 * Android Service base class whose binder carries out each incoming IPCMethod as a reflective call
 * on a registered object. onCreate builds an unbounded thread pool, registers the service itself,
 * and then calls onReady so subclasses can register more implementations. For each call, the
 * target comes from the interface name, or is the service itself when that name is null. Candidate
 * methods are looked up by name in a per-interface cache built with Class.forName, and overloads
 * are picked by comparing the arguments' runtime classes with boxed parameter types. Methods that
 * return a value run on the binder thread and their result comes back in an IPCArgs, while void
 * methods are handed to the pool and return null at once.
 */
package cn.uc.android.library.easyipc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service side of the IPC: register implementations and handle incoming
 * {@link IPCMethod} dispatches by reflection.
 */
public abstract class RemoteService extends Service {

    /**
     * Maps an interface's fully qualified name to the object that handles calls for it; a later
     * registration under the same name replaces the earlier one.
     */
    private final Map<String, Object> implementations = new ArrayMap<>();
    /**
     * Interface name to method name to every public method of that name, so overloads share one
     * list.
     */
    private final Map<String, Map<String, List<Method>>> methodCache = new ArrayMap<>();
    /**
     * Boxed parameter types per method, so overload matching does not rebuild them on every call.
     */
    private final Map<Method, Class[]> paramTypeCache = new ArrayMap<>();

    private ThreadPoolExecutor executor;

    /**
     * Hook invoked at the end of {@link #onCreate()}, after the service has
     * registered itself. Register further interface implementations here.
     */
    protected void onReady() {
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // With no core threads and a SynchronousQueue, each task gets an idle thread or a new one,
        // and idle threads end after 60 seconds.
        executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L,
                TimeUnit.SECONDS, new SynchronousQueue<>(),
                new ThreadFactory() {
                    // Gives threads the names RemoteService-pool-1, RemoteService-pool-2 and so
                    // on.
                    private final AtomicInteger counter = new AtomicInteger(1);

                    @Override
                    public Thread newThread(@NonNull Runnable r) {
                        Thread t = new Thread(r);
                        t.setName("RemoteService-pool-" + counter.getAndIncrement());
                        return t;
                    }
                });
        // Non-strict, so a service that implements no interfaces does not throw during onCreate.
        register(this, false);
        onReady();
    }

    /**
     * Register an instance under the names of the interfaces it implements.
     */
    protected final void register(Object obj) {
        register(obj, true);
    }

    /**
     * Only interfaces declared directly on the object's runtime class are registered, not those of
     * its superclasses; strict mode throws when there are none.
     */
    private void register(Object obj, boolean strict) {
        Class<?> interfaceClass = obj.getClass();
        Class[] interfaces = interfaceClass.getInterfaces();

        if (strict && interfaces.length == 0) {
            throw new IllegalArgumentException("obj '" + obj.getClass().getName() + "' not implementing any interfaces");
        }

        for (Class i : interfaces) {
            Class clz = i;
            // getSuperclass returns null for an interface, so the body runs once for each
            // interface.
            do {
                implementations.put(clz.getName(), obj);
                clz = clz.getSuperclass();
            } while (clz != null);
        }
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return new IIPCRemoteCall.Stub() {
            @Override
            public IPCArgs ipcCall(IPCMethod call) {
                return invoke(call);
            }

            @Override
            public void ipcCallAsync(IPCMethod call) {
                invoke(call);
            }

            @Override
            public void ipcSetCallback(cn.uc.android.library.easyipc.IIPCMessageCallback cb) {
                // Hands the client's callback to the IPCRemoteMessenger singleton as a method
                // reference.
                IPCRemoteMessenger.getInstance().setMessageListener(cb::ipcOnReceiveMessage);
            }
        };
    }

    private IPCArgs invoke(IPCMethod callInfo) {
        String methodName = callInfo.getMethodName();
        if (methodName == null) {
            return null;
        }
        // Throws IllegalArgumentException when no object is registered under the interface name.
        Object impl = resolveTarget(callInfo);
        List<Method> methods = findMethods(callInfo);
        if (methods == null) {
            throwNotFound(impl, methodName);
        }

        Method resolved = null;
        Object[] args = callInfo.getArgs().toArray();

        // A single candidate is used without checking its parameter types against the arguments.
        if (methods.size() == 1) {
            resolved = methods.get(0);
        } else {
            // Example: for a call with the argument Integer 5 and overloads foo(int) and
            // foo(String), foo(int) boxes to Integer and is the first match; ties go to the first
            // match in getMethods order.
            Class[] argTypes = typesOf(args);
            for (Method m : methods) {
                if (paramsMatch(argTypes, lookupParamTypes(m))) {
                    resolved = m;
                    break;
                }
            }
        }
        if (resolved != null) {
            // A void method runs on the pool and the caller gets null at once, so a synchronous
            // call does not wait for it.
            if (resolved.getReturnType() == void.class) {
                Method toRun = resolved;
                executor.execute(() -> invokeInBackground(impl, toRun, args));
            } else {
                // The result is wrapped with a null key as the single argument the client unpacks.
                return new IPCArgs(null, invokeReflective(impl, resolved, args));
            }
        } else {
            throwNotFound(impl, methodName);
        }
        return null;
    }

    private static void invokeInBackground(Object target, Method method, Object[] args) {
        invokeReflective(target, method, args);
    }

    private Class<?>[] lookupParamTypes(Method method) {
        Class[] cached = paramTypeCache.get(method);
        if (cached != null) {
            return cached;
        }
        // boxTypes rewrites the array from getParameterTypes in place, so primitives become their
        // wrapper classes.
        Class[] resolved = boxTypes(method.getParameterTypes());
        paramTypeCache.put(method, resolved);
        return resolved;
    }

    @NonNull
    private Object resolveTarget(IPCMethod callInfo) {
        String ifaceName = callInfo.getInterfaceName();
        if (ifaceName == null) {
            // A null interface name sends the call to the service itself.
            return this;
        }
        Object impl = implementations.get(ifaceName);
        if (impl == null) {
            throw new IllegalArgumentException(
                    "No implementation for interface '" + ifaceName + "' registered");
        }
        return impl;
    }

    /**
     * The method list is checked without the lock first; only on a miss does the code take the
     * lock, check again so concurrent callers build the cache once, and then build it.
     */
    private List<Method> findMethods(IPCMethod callInfo) {
        List<Method> result = cachedMethods(callInfo);
        if (result != null) {
            return result;
        }
        synchronized (this) {
            result = cachedMethods(callInfo);
            if (result != null) {
                return result;
            }
            Class<?> clazz;
            try {
                clazz = Class.forName(callInfo.getInterfaceName());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("interface not found: " + callInfo.getInterfaceName());
            }
            Map<String, List<Method>> bucket = new ArrayMap<>();
            methodCache.put(callInfo.getInterfaceName(), bucket);
            // getMethods includes inherited public methods, so those are callable by name as well.
            for (Method m : clazz.getMethods()) {
                List<Method> sameName = bucket.get(m.getName());
                if (sameName == null) {
                    sameName = new ArrayList<>();
                    bucket.put(m.getName(), sameName);
                }
                sameName.add(m);
            }
        }
        return cachedMethods(callInfo);
    }

    @Nullable
    private List<Method> cachedMethods(IPCMethod callInfo) {
        Map<String, List<Method>> byName = methodCache.get(callInfo.getInterfaceName());
        // An empty or absent bucket counts as not cached, so the caller builds it.
        if (byName != null && !byName.isEmpty()) {
            return byName.get(callInfo.getMethodName());
        }
        return null;
    }

    /**
     * A null runtime type, which comes from a null argument, matches any declared type at that
     * position.
     */
    private static boolean paramsMatch(Class[] actual, Class[] declared) {
        if (actual.length != declared.length) {
            return false;
        }
        if (actual.length == 0) {
            return true;
        }
        for (int j = 0; j < actual.length; j++) {
            Class c = actual[j];
            Class d = declared[j];
            if (c == null) {
                continue;
            }
            // The declared types are boxed, so an Integer argument matches an int parameter, and
            // subclasses of a parameter type also match.
            if (c != d && !d.isAssignableFrom(c)) {
                return false;
            }
        }
        return true;
    }

    private static Class[] typesOf(Object[] args) {
        Class[] types = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i] != null) {
                types[i] = args[i].getClass();
            }
        }
        return types;
    }

    /**
     * void is not among the primitives handled, so it would be left unchanged; it never appears as
     * a parameter type.
     */
    private static Class<?>[] boxTypes(Class<?>[] types) {
        for (int i = 0; i < types.length; i++) {
            if (types[i].isPrimitive()) {
                if (types[i] == int.class) {
                    types[i] = Integer.class;
                } else if (types[i] == short.class) {
                    types[i] = Short.class;
                } else if (types[i] == long.class) {
                    types[i] = Long.class;
                } else if (types[i] == double.class) {
                    types[i] = Double.class;
                } else if (types[i] == float.class) {
                    types[i] = Float.class;
                } else if (types[i] == byte.class) {
                    types[i] = Byte.class;
                } else if (types[i] == char.class) {
                    types[i] = Character.class;
                } else if (types[i] == boolean.class) {
                    types[i] = Boolean.class;
                }
            }
        }
        return types;
    }

    private static void throwNotFound(Object impl, String name) {
        throw new IllegalStateException("Remote method <" + impl.getClass().getSimpleName() + "." + name + "> not found");
    }

    /**
     * Any exception from the call is printed and null is returned, so a synchronous client
     * receives an IPCArgs holding null.
     */
    private static Object invokeReflective(Object target, Method method, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
