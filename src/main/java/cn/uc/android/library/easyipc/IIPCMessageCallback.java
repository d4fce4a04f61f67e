/*
 * Declares a one-method Binder callback that carries an IPCArgs message between processes, with a
 * Stub receiving side and a Proxy sending side. A caller turns an IBinder into this interface with
 * asInterface. The Proxy writes the interface token, a presence flag and the parcelled args. The
 * Stub's onTransact checks the token, rebuilds the args and calls ipcOnReceiveMessage on the
 * implementation. Both sides must agree on the descriptor and the transaction code.
 */
package cn.uc.android.library.easyipc;

public interface IIPCMessageCallback extends android.os.IInterface {
    void ipcOnReceiveMessage(IPCArgs args) throws android.os.RemoteException;

    abstract class Stub extends android.os.Binder implements IIPCMessageCallback {
        private static final String DESCRIPTOR = "cn.uc.android.library.easyipc.IIPCMessageCallback";
        static final int TRANSACTION_ipcOnReceiveMessage = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the local object itself when the binder lives in this process, so no parcelling
         * happens; otherwise it wraps the binder in a Proxy. A null binder yields null.
         */
        public static IIPCMessageCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IIPCMessageCallback))) {
                return ((IIPCMessageCallback) iin);
            }
            return new IIPCMessageCallback.Stub.Proxy(obj);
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
                case TRANSACTION_ipcOnReceiveMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    IPCArgs _arg0;
                    // The leading int is the null marker written by the Proxy: 0 means the caller
                    // passed null, and any other value means an IPCArgs follows.
                    if ((0 != data.readInt())) {
                        _arg0 = IPCArgs.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.ipcOnReceiveMessage(_arg0);
                    // Marks success in the reply so that the Proxy's readException returns
                    // normally.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IIPCMessageCallback {
            private android.os.IBinder remote;

            Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void ipcOnReceiveMessage(IPCArgs args) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((args != null)) {
                        _data.writeInt(1);
                        args.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Synchronous call with flags 0, so the caller blocks until the other side's
                    // onTransact returns.
                    remote.transact(Stub.TRANSACTION_ipcOnReceiveMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
