/*
 * Declares a three-call Binder service interface. It has a blocking call that sends an IPCMethod
 * and gets an IPCArgs back, a one-way call that sends an IPCMethod with no result, and a one-way
 * registration of an IIPCMessageCallback for messages going the other way. Proxy methods write the
 * interface token and arguments into a Parcel and transact with the code matching the Stub's
 * switch. The Stub reads them back in the same order and invokes the implementation. Only ipcCall
 * uses a reply parcel, since the other two are sent with FLAG_ONEWAY.
 */
package cn.uc.android.library.easyipc;

public interface IIPCRemoteCall extends android.os.IInterface {
    IPCArgs ipcCall(IPCMethod method) throws android.os.RemoteException;

    void ipcCallAsync(IPCMethod method) throws android.os.RemoteException;

    void ipcSetCallback(IIPCMessageCallback callback) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements IIPCRemoteCall {
        private static final String DESCRIPTOR = "cn.uc.android.library.easyipc.IIPCRemoteCall";
        /**
         * Transaction codes must match between Proxy and Stub; the Stub's switch dispatches on
         * them and passes any unknown code to Binder's default handling.
         */
        static final int TRANSACTION_ipcCall = 1;
        static final int TRANSACTION_ipcCallAsync = 2;
        static final int TRANSACTION_ipcSetCallback = 3;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Same-process callers get the implementation directly from queryLocalInterface, others
         * get a Proxy, and null stays null.
         */
        public static IIPCRemoteCall asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IIPCRemoteCall))) {
                return ((IIPCRemoteCall) iin);
            }
            return new IIPCRemoteCall.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_ipcCall: {
                    data.enforceInterface(DESCRIPTOR);
                    IPCMethod _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = IPCMethod.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    IPCArgs _result = this.ipcCall(_arg0);
                    reply.writeNoException();
                    // Writes a presence flag before the result so the Proxy can return null.
                    // PARCELABLE_WRITE_RETURN_VALUE marks this write as a return value, and
                    // IPCArgs ignores its flags.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_ipcCallAsync: {
                    data.enforceInterface(DESCRIPTOR);
                    IPCMethod _arg0;
                    if ((0 != data.readInt())) {
                        _arg0 = IPCMethod.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.ipcCallAsync(_arg0);
                    // There is no writeNoException here because the Proxy sends this call one-way
                    // with a null reply parcel, so nothing is read back.
                    return true;
                }
                case TRANSACTION_ipcSetCallback: {
                    data.enforceInterface(DESCRIPTOR);
                    IIPCMessageCallback _arg0;
                    // The callback arrives as a raw binder and is wrapped by IIPCMessageCallback's
                    // asInterface. This gives a Proxy whose calls go back to the sender's process,
                    // or the local object when both sides share a process; a null binder gives
                    // null.
                    _arg0 = IIPCMessageCallback.Stub.asInterface(data.readStrongBinder());
                    this.ipcSetCallback(_arg0);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IIPCRemoteCall {
            private android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public IPCArgs ipcCall(IPCMethod method) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                IPCArgs _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((method != null)) {
                        _data.writeInt(1);
                        method.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_ipcCall, _data, _reply, 0);
                    // Rethrows any exception the Stub side reported before the result flag and
                    // body are read; the read order must mirror the Stub's writes.
                    _reply.readException();
                    if ((0 != _reply.readInt())) {
                        _result = IPCArgs.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void ipcCallAsync(IPCMethod method) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((method != null)) {
                        _data.writeInt(1);
                        method.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // One-way: the call returns as soon as the data is queued, with no reply
                    // parcel, so exceptions thrown by the remote implementation are not seen here.
                    remote.transact(Stub.TRANSACTION_ipcCallAsync, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void ipcSetCallback(IIPCMessageCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sends the callback's binder so the receiving side can call back into this
                    // process; a null callback is sent as a null binder.
                    _data.writeStrongBinder((((callback != null)) ? (callback.asBinder()) : (null)));
                    remote.transact(Stub.TRANSACTION_ipcSetCallback, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
