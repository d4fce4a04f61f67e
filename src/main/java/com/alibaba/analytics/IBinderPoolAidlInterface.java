/*
 * Defines the binder pool contract, in which a named binder can be looked up and the core
 * initialised, in the standard Android AIDL shape. Stub is the receiving end: its constructor
 * attaches it under DESCRIPTOR, and onTransact decodes incoming Parcels by transaction code and
 * calls the implementation. Proxy is the calling end: it writes the descriptor token and arguments
 * into a Parcel, transacts synchronously and reads the reply. Both ends must agree on the
 * descriptor, on codes 1 and 2, and on the order in which values are written and read.
 */
package com.alibaba.analytics;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IBinderPoolAidlInterface extends IInterface{

    /**
     * The result is the binder for the given name, or null if none could be produced.
     */
    public IBinder queryBinder(String binderName) throws RemoteException;

    public void initUT() throws RemoteException;

    public static abstract class Stub extends Binder implements IBinderPoolAidlInterface {
        /**
         * The proxy writes this as the interface token, the stub enforces it, and
         * queryLocalInterface uses it as the key for in-process lookup.
         */
        private static final String DESCRIPTOR = "com.alibaba.analytics.IBinderPoolAidlInterface";

        /**
         * Proxy and Stub must use the same numbers; if they differ, a call reaches the wrong case
         * or falls to the default branch.
         */
        static final int TRANSACTION_queryBinder = 2;

        static final int TRANSACTION_initUT = 1;

        /**
         * Attaching under DESCRIPTOR lets asInterface, when called in the same process, return
         * this object itself instead of a Proxy.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an android.os.IInterface generated
         * interface, allowing you to call methods on that interface directly.
         */
        public static IBinderPoolAidlInterface asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process the stub is returned directly and calls skip Parcel marshalling;
            // a binder from another process is wrapped in a Proxy.
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (((iInterface != null) && (iInterface instanceof IBinderPoolAidlInterface))) {
                return ((IBinderPoolAidlInterface) iInterface);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                // This is the framework's descriptor query, answered with the interface name.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_queryBinder: {
                    // enforceInterface throws SecurityException if the caller's token does not
                    // match DESCRIPTOR.
                    data.enforceInterface(descriptor);
                    String _arg0;
                    _arg0 = data.readString();
                    IBinder _result = this.queryBinder(_arg0);
                    // The no-exception marker must come before the result, because the proxy calls
                    // readException before readStrongBinder.
                    reply.writeNoException();
                    reply.writeStrongBinder(_result);
                    return true;
                }
                case TRANSACTION_initUT: {
                    data.enforceInterface(descriptor);
                    this.initUT();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Any code not handled here goes to Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Marshals calls for a binder in another process; each method obtains fresh Parcels and
         * recycles them in finally, even when transact throws.
         */
        private static class Proxy implements IBinderPoolAidlInterface {

            private IBinder remote;

            Proxy(IBinder remoteBinder) {
                this.remote = remoteBinder;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void initUT() throws RemoteException {
                String descriptor = DESCRIPTOR;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(descriptor);
                    // Flag 0 makes the call synchronous, so it blocks until the remote side has
                    // replied.
                    this.remote.transact(TRANSACTION_initUT, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public IBinder queryBinder(String binderName) throws RemoteException {
                String descriptor = DESCRIPTOR;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IBinder _result;
                try {
                    _data.writeInterfaceToken(descriptor);
                    _data.writeString(binderName);
                    remote.transact(Stub.TRANSACTION_queryBinder, _data, _reply, 0);
                    // readException rethrows an exception that the remote side wrote into the
                    // reply.
                    _reply.readException();
                    _result = _reply.readStrongBinder();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
